/*
 * Loads item visuals and pickup geometry from record tables keyed by kind in field 0, fetching
 * each table once and caching it. createAnimation reads table 4 with the same field layout as the
 * other animation loaders: fields 2 to 6 give the first frame, count, repeat flag, delay and
 * sprite id. It returns null when no row matches. loadItem reads table 5 into a Pickup and leaves
 * the pickup unchanged when no row matches.
 */
package app.actor;

import app.data.StoryData;
import app.game.ScrollingText;

public final class ItemLoader {

  private static ScrollingText itemTable;
  private static ScrollingText pickupTable;

  public static Animation createAnimation(final int kind) {
    if (ItemLoader.itemTable == null) {
      ItemLoader.itemTable = StoryData.getRecordTable(4);
    }
    final String[] records;
    if ((records = StoryData.filterRecords(ItemLoader.itemTable, new int[] { 0 }, new String[] { String.valueOf(kind) })) != null && records.length >= 1) {
      final String record = records[0];
      final Animation animation;
      (animation = new Animation(StoryData.parseIntField(record, 4) > 0)).addFrames(StoryData.parseIntField(record, 2), StoryData.parseIntField(record, 3));
      animation.setFrameDelay(StoryData.parseIntField(record, 5));
      animation.setSpriteId(StoryData.parseIntField(record, 6));
      return animation;
    }
    return null;
  }

  public static void loadItem(final Pickup pickup) {
    if (ItemLoader.pickupTable == null) {
      ItemLoader.pickupTable = StoryData.getRecordTable(5);
    }
    final String[] records;
    if ((records = StoryData.filterRecords(ItemLoader.pickupTable, new int[] { 0 }, new String[] { String.valueOf(pickup.getKind()) })) != null && records.length >= 1) {
      final String record = records[0];
      // Fields 1 and 2 are read as shorts for the spawn offsets.
      pickup.setSpawnOffX(StoryData.parseShortField(record, 1));
      pickup.setSpawnOffY(StoryData.parseShortField(record, 2));
      // setBox takes fields 5 and 6 first, then 3 and 4.
      pickup.setBox(StoryData.parseIntField(record, 5), StoryData.parseIntField(record, 6), StoryData.parseIntField(record, 3), StoryData.parseIntField(record, 4));
      return;
    }
  }
}
