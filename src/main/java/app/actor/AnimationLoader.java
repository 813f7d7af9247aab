/*
 * Builds an Animation from the first row of record table 13 whose fields 0 and 1 match the group
 * and type. Field 2 gives the first frame, 3 the count, 4 the repeat flag (above 0), 5 the frame
 * delay and 6 the sprite id. Returns null when no row matches. The table is fetched once and then
 * cached.
 */
package app.actor;

import app.data.StoryData;
import app.game.ScrollingText;

public final class AnimationLoader {

  private static ScrollingText animTable;

  public static Animation loadAnimation(final int group, final int type) {
    if (AnimationLoader.animTable == null) {
      AnimationLoader.animTable = StoryData.getRecordTable(13);
    }
    final String[] records;
    if ((records = StoryData.filterRecords(AnimationLoader.animTable, new int[] { 0, 1 }, new String[] { String.valueOf(group), String.valueOf(type) })) != null && records.length >= 1) {
      final String record = records[0];
      final Animation animation;
      (animation = new Animation(StoryData.parseIntField(record, 4) > 0)).addFrames(StoryData.parseIntField(record, 2), StoryData.parseIntField(record, 3));
      animation.setFrameDelay(StoryData.parseIntField(record, 5));
      animation.setSpriteId(StoryData.parseIntField(record, 6));
      return animation;
    }
    return null;
  }
}
