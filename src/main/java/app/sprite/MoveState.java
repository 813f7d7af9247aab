package app.sprite;

/**
 * step() slides x by 10 per call while timer is positive. Falling reverses the direction facing
 * would give.
 */
public final class MoveState {

  private int x;
  private int y;
  private int dy;
  private int duration;
  private boolean facing;
  private boolean falling;
  private int timer;
  private int height;
  private boolean enabled;

  public MoveState() {
    this.enabled = true;
  }

  /**
   * A facing, non-falling state moves right (+10). A facing, falling state moves left.
   */
  public final void step() {
    if (this.timer > 0) {
      if (this.falling) {
        if (!this.facing) {
          this.x += 10;
        } else {
          this.x -= 10;
        }
      } else if (this.facing) {
        this.x += 10;
      } else {
        this.x -= 10;
      }
      this.timer--;
    }
  }

  public final int getTimer() {
    return this.timer;
  }

  public final void setTimer(final int timer) {
    this.timer = timer;
  }

  public final boolean isFlipped() {
    return this.facing;
  }

  public final void setFacing(final boolean facing) {
    this.facing = facing;
  }

  public final int getHeight() {
    return this.height;
  }

  public final void setHeight(final int height) {
    this.height = height;
  }

  public final boolean isVisible() {
    return this.enabled;
  }

  public final void setVisible(final boolean enabled) {
    this.enabled = enabled;
  }

  public final int getX() {
    return this.x;
  }

  public final void setX(final int x) {
    this.x = x;
  }

  public final int getY() {
    return this.y;
  }

  public final void setY(final int y) {
    this.y = y;
  }

  /**
   * Reads the value stored by setDyValue.
   */
  public final int getDuration() {
    return this.dy;
  }

  public final void setDyValue(final int duration) {
    this.dy = duration;
  }

  /**
   * Reads the value stored by setDy.
   */
  public final int getId() {
    return this.duration;
  }

  public final void setDy(final int duration) {
    this.duration = duration;
  }

  public final boolean isFalling() {
    return this.falling;
  }

  public final void setFalling(final boolean falling) {
    this.falling = falling;
  }
}
