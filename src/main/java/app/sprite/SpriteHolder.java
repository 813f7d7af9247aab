/*
 * Wraps an optional Animation so callers can draw it at a point and ask whether it has finished.
 */
package app.sprite;

import app.actor.Animation;

public final class SpriteHolder {

  private Animation animation;

  public final boolean isFinished() {
    // With no animation, the holder counts as finished and draw does nothing.
    if (this.animation == null) {
      return true;
    }
    return this.animation.isFinished();
  }

  public final void draw(final int x, final int y) {
    if (this.animation != null) {
      this.animation.draw(x, y, -1, 100, 0);
    }
  }

  public final Animation getAnimation() {
    return this.animation;
  }

  public final void setAnimation(final Animation animation) {
    this.animation = animation;
  }
}
