package app.actor;

import app.data.StoryData;
import app.game.ScrollingText;

public final class MobLoader {

  private static ScrollingText characterTable;
  private static ScrollingText playerTable;

  /**
   * Same lookup as AnimationLoader but over table 6.
   */
  public static Animation loadAnimation(final int group, final int type) {
    if (MobLoader.characterTable == null) {
      MobLoader.characterTable = StoryData.getRecordTable(6);
    }
    final String[] records;
    if ((records = StoryData.filterRecords(MobLoader.characterTable, new int[] { 0, 1 }, new String[] { String.valueOf(group), String.valueOf(type) })) != null && records.length >= 1) {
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
   * Reads table 7 by kind. A missing record leaves the player unchanged.
   */
  public static void loadPlayer(final Mob player2) {
    if (MobLoader.playerTable == null) {
      MobLoader.playerTable = StoryData.getRecordTable(7);
    }
    final String[] records;
    if ((records = StoryData.filterRecords(MobLoader.playerTable, new int[] { 0 }, new String[] { String.valueOf(player2.getKind()) })) != null && records.length >= 1) {
      final String record = records[0];
      player2.setMaxHealth(StoryData.parseIntField(record, 1));
      // Health starts full.
      player2.setHealth(player2.getMaxHealth());
      player2.setSpeed(StoryData.parseIntField(record, 2));
      player2.setRange(StoryData.parseIntField(record, 3));
      player2.setCooldown(StoryData.parseIntField(record, 4));
      player2.setExtraA(StoryData.parseShortField(record, 5));
      player2.setExtraB(StoryData.parseShortField(record, 6));
      // setBox receives fields 9 and 10 before 7 and 8.
      player2.setBox(StoryData.parseIntField(record, 9), StoryData.parseIntField(record, 10), StoryData.parseIntField(record, 7), StoryData.parseIntField(record, 8));
      // field 11 lists projectile kinds, field 12 how many of each
      int total = 0;
      // Pairs past the end of the shorter list are ignored.
      for (int i = 0; i < StoryData.parseIntArray(StoryData.getField(record, 11)).length && i < StoryData.parseIntArray(StoryData.getField(record, 12)).length; ++i) {
        total += StoryData.parseIntArray(StoryData.getField(record, 12))[i];
      }
      // Kinds "20,21" with counts "3,1" give four projectiles: three of kind 20, then one of kind
      // 21.
      final Drop[] frames = new Drop[total];
      int index = 0;
      for (int j = 0; j < StoryData.parseIntArray(StoryData.getField(record, 11)).length && j < StoryData.parseIntArray(StoryData.getField(record, 12)).length; ++j) {
        for (int k = 0; k < StoryData.parseIntArray(StoryData.getField(record, 12))[j]; ++k) {
          frames[index] = new Drop(StoryData.parseIntArray(StoryData.getField(record, 11))[j]);
          ++index;
        }
      }
      player2.setFrames(frames);
      player2.setOffsetX(StoryData.parseIntField(record, 13));
      player2.setOffsetY(StoryData.parseIntField(record, 14));
      return;
    }
  }
}
