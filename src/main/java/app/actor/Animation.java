/*
 * Plays a list of tile-set frame indices over time and draws the current one with its anchor
 * offset adjusted for the draw transform. Loaders fill it with addFrames, setFrameDelay and
 * setSpriteId. Each draw call then advances one tick through advance, looks up the tile set by
 * sprite id and draws the chosen frame. Boss and Pickup read getElapsed and isFinished to time
 * their actions and rewind with setFrame, so the counters they see move only when draw is called.
 */
package app.actor;

import app.data.ImageLoader;
import app.sprite.frame.SimpleGroups;

/**
 * isFinished reports the finished flag. A non-repeating animation sets it after one pass and then
 * stops drawing.
 */
public final class Animation {

  /**
   * Frame indices in play order. Only the first frameCount entries are meaningful; the rest of the
   * capacity stays zero.
   */
  private int[] frames;
  /**
   * The index picked by the last advance, which draw passes to the tile set.
   */
  private int frame;
  private int frameCount;
  /**
   * Position in frames of the frame the next advance will pick.
   */
  private int current;
  /**
   * Extra ticks each frame is held; 0 moves one frame per tick.
   */
  private int frameDelay;
  private int delayCounter;
  /**
   * Unpaused advances since construction or the last setFrame; it keeps counting across wraps.
   */
  private int elapsed;
  private int spriteId;
  private boolean finished;
  private boolean repeating;
  private boolean paused;

  /**
   * repeating defaults to false here, so this animation plays once.
   */
  public Animation() {
    this.frames = new int[10];
  }

  public Animation(final boolean repeating) {
    this.frames = new int[10];
    this.finished = false;
    this.repeating = repeating;
  }

  /**
   * Appends count consecutive indices starting at firstFrame; for example, (4, 3) appends 4, 5, 6.
   * A count of zero or less appends nothing.
   */
  public final void addFrames(final int firstFrame, final int count) {
    for (int i = 0; i < count; ++i) {
      final int frameIndex = firstFrame + i;
      ++this.frameCount;
      // grow the frame list by 5 when full
      if (this.frameCount > this.frames.length) {
        // frameCount rises by one per step, so growing by 5 always leaves room for the new slot.
        final int[] frames = this.frames;
        this.frames = new int[frames.length + 5];
        for (int j = 0; j < frames.length; ++j) {
          this.frames[j] = frames[j];
        }
      }
      this.frames[this.frameCount - 1] = frameIndex;
    }
  }

  public final boolean advance() {
    if (this.finished) {
      return false;
    }
    // The frame is read before current moves, so this tick shows the frame at current and the step
    // below selects the next one.
    this.frame = this.frames[this.current];
    if (this.paused) {
      return true;
    }
    // delayCounter runs from 0 to frameDelay before current steps, so each frame is held
    // frameDelay + 1 ticks; with delay 2 that is three ticks.
    if (this.frameDelay > 0) {
      if (this.delayCounter >= this.frameDelay) {
        ++this.current;
        this.delayCounter = 0;
      } else {
        ++this.delayCounter;
      }
    } else {
      ++this.current;
    }
    // On a non-repeating wrap the last frame is still drawn this tick; the next call sees finished
    // and returns false.
    if (this.current >= this.frameCount) {
      this.current = 0;
      if (!this.repeating) {
        this.finished = true;
      }
    }
    ++this.elapsed;
    return true;
  }

  public final void draw(final int x, final int y, int effect, final int percent, final int transform) {
    if (this.advance()) {
      final SimpleGroups tileSet;
      (tileSet = ImageLoader.getTileSet(this.spriteId)).getFrame(this.frame);
      int offsetX = 0;
      int offsetY = 0;
      // anchor offsets depend on the flip/rotation transform
      switch (transform) {
        // Transforms 4 to 7 swap the axes, so the X offset is built from the Y anchor or height
        // and the Y offset from the X anchor or width.
        case 4: {
          offsetX = tileSet.getOffsetY();
          offsetY = tileSet.getOffsetX();
          break;
        }
        case 0: {
          offsetX = tileSet.getOffsetX();
          offsetY = tileSet.getOffsetY();
          break;
        }
        case 5: {
          offsetX = tileSet.getHeight() - tileSet.getOffsetY();
          offsetY = tileSet.getOffsetX();
          break;
        }
        case 6: {
          offsetX = tileSet.getOffsetY();
          offsetY = tileSet.getWidth() - tileSet.getOffsetX();
          break;
        }
        // 1 mirrors the Y anchor against the height, 2 mirrors the X anchor against the width, and
        // 3 does both; width 32 with offsetX 10 under transform 2 gives offsetX 22.
        case 1: {
          offsetX = tileSet.getOffsetX();
          offsetY = tileSet.getHeight() - tileSet.getOffsetY();
          break;
        }
        case 2: {
          offsetX = tileSet.getWidth() - tileSet.getOffsetX();
          offsetY = tileSet.getOffsetY();
          break;
        }
        case 3: {
          offsetX = tileSet.getWidth() - tileSet.getOffsetX();
          offsetY = tileSet.getHeight() - tileSet.getOffsetY();
          break;
        }
        case 7: {
          offsetX = tileSet.getHeight() - tileSet.getOffsetY();
          offsetY = tileSet.getWidth() - tileSet.getOffsetX();
          break;
        }
        default: {
          offsetX = tileSet.getOffsetX();
          offsetY = tileSet.getOffsetY();
          break;
        }
      }
      // Subtracting the offsets puts the frame's anchor point on (x, y).
      tileSet.drawFrameAt(x - offsetX, y - offsetY, transform, false, effect, 100);
    }
  }

  public final boolean isFinished() {
    return this.finished;
  }

  public final void setPaused(final boolean paused) {
    this.paused = paused;
  }

  /**
   * elapsed is set as if play had run from frame 0 without pauses: with delay 2, frame 3 gives
   * elapsed 9.
   */
  public final void setFrame(final int current) {
    this.current = current;
    this.delayCounter = 0;
    this.elapsed = this.current * (this.frameDelay + 1);
  }

  public final void setFrameDelay(final int frameDelay) {
    this.frameDelay = frameDelay;
  }

  public final int getElapsed() {
    return this.elapsed;
  }

  public final void setSpriteId(final int spriteId) {
    this.spriteId = spriteId;
  }
}
