/*
 * A pickup or hazard actor whose behaviour is chosen by kind. setKind loads its animation and
 * geometry and derives movement from value, so setValue must come before setKind for kinds 15, 16,
 * 33 and 35. update runs the kind's logic, then applies velocity and refreshes the body box. Kinds
 * 15 and 16 patrol, while others rewind or hide based on their animation's elapsed count.
 */
package app.actor;

public final class Pickup extends Actor {

  private int kind;
  private int value;
  private int range;
  /**
   * Distance moved since the last turn in a patrol.
   */
  private int travelled;
  private int speed;

  public final void draw(final int scrollX, final int scrollY) {
    int transform;
    // Kinds 15 and 16 are never mirrored; other kinds mirror when facing 2.
    switch (this.kind) {
      case 15:
      case 16: {
        transform = 0;
        break;
      }
      default: {
        transform = 0;
        if (this.facing == 2) {
          transform = 2;
          break;
        }
        break;
      }
    }
    if (this.getAnimation() != null && this.isAlive()) {
      this.getAnimation().draw(this.getX() - scrollX, this.getY() - scrollY, -1, 100, transform);
    }
  }

  public final void drawOverlay(final int scrollX, final int scrollY) {
    if (this.bulletPool != null) {
      this.bulletPool.render(scrollX, scrollY);
    }
  }

  public final void drawFront(final int scrollX, final int scrollY) {
    if (this.companion != null) {
      this.companion.render(scrollX, scrollY);
    }
  }

  @Override
  public final void update() {
    switch (this.kind) {
      case 16:
      case 15: {
        // patrol back and forth over the given range
        this.setSpeedX(this.isFacing(2) ? this.speed : (-this.speed));
        if (this.range == 0) {
          this.setSpeedX(0);
          break;
        }
        this.travelled += Math.abs(this.velX);
        switch (this.facing) {
          case 1: {
            if (this.travelled > this.range) {
              this.setSpeedX(this.velX + this.travelled - this.range);
              this.setFacing(2);
              this.travelled = 0;
              break;
            }
            break;
          }
          case 2: {
            if (this.travelled > this.range) {
              this.setSpeedX(this.velX - (this.travelled - this.range));
              this.setFacing(1);
              this.travelled = 0;
              break;
            }
            break;
          }
        }
        // This branch moves and returns itself, which keeps the shared tail below from moving the
        // pickup twice.
        this.posX += this.velX;
        this.posY += this.velY;
        this.setBody(this.posX - this.boxLeft, this.posY - this.boxTop, this.boxWidth, this.boxHeight);
        return;
      }
      case 14: {
        // Rewinds to frame 0 at elapsed 1 and again at 10.
        if (this.getAnimation().getElapsed() == 1) {
          this.getAnimation().setFrame(0);
          break;
        }
        if (this.getAnimation().getElapsed() == 10) {
          this.getAnimation().setFrame(0);
          break;
        }
        break;
      }
      case 7: {
        // Rewinds at elapsed 1 and hides the pickup once the animation finishes.
        if (this.getAnimation().getElapsed() == 1) {
          this.getAnimation().setFrame(0);
          break;
        }
        if (this.getAnimation().isFinished()) {
          this.setVisible(false);
          break;
        }
        break;
      }
      case 6: {
        if (this.getAnimation().getElapsed() == 1) {
          this.getAnimation().setFrame(0);
          break;
        }
        if (this.getAnimation().isFinished()) {
          this.setVisible(false);
          break;
        }
        break;
      }
      case 37: {
        // Cycles the stun timer through 0, 1, 2, 3.
        this.setStunTimer((this.getStunTimer() + 1) % 4);
        break;
      }
    }
    this.posX += this.velX;
    this.posY += this.velY;
    this.setBody(this.posX - this.boxLeft, this.posY - this.boxTop, this.boxWidth, this.boxHeight);
  }

  public final void setKind(final int kind) {
    this.kind = kind;
    switch (this.kind) {
      case 15:
      case 16:
      case 1:
      case 6:
      case 7:
      case 14:
      case 21:
      case 22:
      case 23:
      case 31: {
        // Only these kinds get an animation here. The others keep their current animation.
        this.setAnimation(ItemLoader.createAnimation(this.kind));
        break;
      }
    }
    // Item geometry is loaded for every kind, whether or not it got a new animation.
    ItemLoader.loadItem(this);
    switch (this.kind) {
      case 15:
      case 16: {
        // value packs speed in the thousands and patrol range below
        this.speed = this.value / 1000;
        this.range = this.value % 1000;
        return;
      }
      case 32: {
        this.setSpeedX(-1);
        return;
      }
      case 35:
      case 33: {
        // value is used directly as the horizontal speed.
        this.setSpeedX(this.value);
        break;
      }
      default:
        break;
    }
  }

  public final boolean isType(final int kind) {
    return this.kind == kind;
  }

  public final int getKind() {
    return this.kind;
  }

  public final int getValue() {
    return this.value;
  }

  public final void setValue(final int value) {
    this.value = value;
  }
}
