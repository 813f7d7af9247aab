package app.sprite;

/**
 * step() slides x by 10 per call while timer is positive. Sliding in reverses the direction
 * flipped would give.
 */
public final class MoveState {

  private int x;
  private int y;
  private int frame;
  private int id;
  private boolean flipped;
  private boolean slidingIn;
  private int timer;
  private int slideDistance;
  private boolean visible;

  public MoveState() {
    this.visible = true;
  }

  /**
   * A flipped state that is not sliding in moves right (+10). A flipped state sliding in moves
   * left.
   */
  public final void step() {
    if (this.timer > 0) {
      if (this.slidingIn) {
        if (!this.flipped) {
          this.x += 10;
        } else {
          this.x -= 10;
        }
      } else if (this.flipped) {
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
    return this.flipped;
  }

  public final void setFlipped(final boolean flipped) {
    this.flipped = flipped;
  }

  public final int getSlideDistance() {
    return this.slideDistance;
  }

  public final void setSlideDistance(final int slideDistance) {
    this.slideDistance = slideDistance;
  }

  public final boolean isVisible() {
    return this.visible;
  }

  public final void setVisible(final boolean visible) {
    this.visible = visible;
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
   * The portrait frame, counted from 0.
   */
  public final int getFrame() {
    return this.frame;
  }

  public final void setFrame(final int frame) {
    this.frame = frame;
  }

  /**
   * The actor id, 0 to 17.
   */
  public final int getId() {
    return this.id;
  }

  public final void setId(final int id) {
    this.id = id;
  }

  public final boolean isSlidingIn() {
    return this.slidingIn;
  }

  public final void setSlidingIn(final boolean slidingIn) {
    this.slidingIn = slidingIn;
  }
}
