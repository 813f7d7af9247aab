/*
 * Builds a SpriteHolder wrapping an Animation made from the first row of record table 15 that
 * matches the group and type in fields 0 and 1. It uses the same field layout as the other
 * animation loaders: fields 2 to 6 give the first frame, count, repeat flag, delay and sprite id.
 * Returns null when no row matches. The table is fetched once and then cached.
 */
package app.sprite;

import app.actor.Animation;
import app.data.StoryData;
import app.game.ScrollingText;

public final class EntityLoader {

  private static ScrollingText entityTable;

  public static SpriteHolder loadEntity(final int group, final int type) {
    if (EntityLoader.entityTable == null) {
      EntityLoader.entityTable = StoryData.getRecordTable(15);
    }
    final String[] records;
    if ((records = StoryData.filterRecords(EntityLoader.entityTable, new int[] {0, 1}, new String[] {String.valueOf(group), String.valueOf(type)})) != null) {
      if (records.length >= 1) {
        final String record = records[0];
        final SpriteHolder spriteHolder = new SpriteHolder();
        final Animation animation;
        (animation = new Animation(StoryData.parseIntField(record, 4) > 0)).addFrames(StoryData.parseIntField(record, 2), StoryData.parseIntField(record, 3));
        animation.setFrameDelay(StoryData.parseIntField(record, 5));
        animation.setSpriteId(StoryData.parseIntField(record, 6));
        spriteHolder.setAnimation(animation);
        return spriteHolder;
      }
    }
    return null;
  }
}
