/*
 * Builds mob animations and stats from two record tables that StoryData supplies. Each table is
 * fetched lazily on first use and cached in a static field. loadAnimation filters table 6 by group
 * and type and builds an Animation from the first matching record. loadStats filters table 7 by
 * the mob's kind and copies health, movement, combat, box and drop fields onto the mob. The kind
 * must already be stored on the mob, because it is the lookup key.
 */
package app.actor;

import app.data.StoryData;
import app.game.ScrollingText;

public final class MobLoader {

  /**
   * Once loaded, these cached tables are shared by every later call.
   */
  private static ScrollingText animTable;
  private static ScrollingText statsTable;

  /**
   * Same lookup as AnimationLoader but over table 6.
   */
  public static Animation loadAnimation(final int group, final int type) {
    if (MobLoader.animTable == null) {
      MobLoader.animTable = StoryData.getRecordTable(6);
    }
    final String[] records;
    // Only the first record whose fields 0 and 1 match the group and type is used. If nothing
    // matches, the method returns null.
    if ((records = StoryData.filterRecords(MobLoader.animTable, new int[] { 0, 1 }, new String[] { String.valueOf(group), String.valueOf(type) })) != null && records.length >= 1) {
      final String record = records[0];
      final Animation animation;
      (animation = new Animation(StoryData.parseIntField(record, 4) > 0)).addFrames(StoryData.parseIntField(record, 2), StoryData.parseIntField(record, 3));
      animation.setFrameDelay(StoryData.parseIntField(record, 5));
      animation.setSpriteId(StoryData.parseIntField(record, 6));
      return animation;
    }
    return null;
  }

  /**
   * Reads table 7 by kind. A missing record leaves the mob unchanged.
   */
  public static void loadStats(final Mob mob) {
    if (MobLoader.statsTable == null) {
      MobLoader.statsTable = StoryData.getRecordTable(7);
    }
    final String[] records;
    if ((records = StoryData.filterRecords(MobLoader.statsTable, new int[] { 0 }, new String[] { String.valueOf(mob.getKind()) })) != null && records.length >= 1) {
      final String record = records[0];
      // Max health is set first because the next step copies it into health.
      mob.setMaxHealth(StoryData.parseIntField(record, 1));
      // Health starts full.
      mob.setHealth(mob.getMaxHealth());
      mob.setSpeed(StoryData.parseIntField(record, 2));
      mob.setRange(StoryData.parseIntField(record, 3));
      mob.setCooldown(StoryData.parseIntField(record, 4));
      mob.setSpawnOffX(StoryData.parseShortField(record, 5));
      mob.setSpawnOffY(StoryData.parseShortField(record, 6));
      // setBox receives fields 9 and 10 before 7 and 8.
      mob.setBox(StoryData.parseIntField(record, 9), StoryData.parseIntField(record, 10), StoryData.parseIntField(record, 7), StoryData.parseIntField(record, 8));
      // field 11 lists drop kinds, field 12 how many of each
      int total = 0;
      // Pairs past the end of the shorter list are ignored.
      for (int i = 0; i < StoryData.parseIntArray(StoryData.getField(record, 11)).length && i < StoryData.parseIntArray(StoryData.getField(record, 12)).length; ++i) {
        total += StoryData.parseIntArray(StoryData.getField(record, 12))[i];
      }
      // Kinds "20,21" with counts "3,1" give four drops: three of kind 20, then one of kind
      // 21.
      final Drop[] drops = new Drop[total];
      // index advances once per created drop, so it ends at total, because both loops use the same
      // bounds and counts.
      int index = 0;
      for (int j = 0; j < StoryData.parseIntArray(StoryData.getField(record, 11)).length && j < StoryData.parseIntArray(StoryData.getField(record, 12)).length; ++j) {
        for (int k = 0; k < StoryData.parseIntArray(StoryData.getField(record, 12))[j]; ++k) {
          drops[index] = new Drop(StoryData.parseIntArray(StoryData.getField(record, 11))[j]);
          ++index;
        }
      }
      // When every count is zero, the mob gets an empty array, not null, and the drop loops in Mob
      // run zero times.
      mob.setDrops(drops);
      mob.setDropOffX(StoryData.parseIntField(record, 13));
      mob.setDropOffY(StoryData.parseIntField(record, 14));
      return;
    }
  }
}
