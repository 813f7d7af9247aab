package app.sprite;

import app.data.StoryData;
import app.game.ScrollingText;

public final class MoveStateLoader {

  private static ScrollingText moveStateTable;

  /**
   * Reads table 16 by group and type and returns null when no record matches. Only the first match
   * is used.
   */
  public static MoveState loadMoveState(final int group, final int type, final boolean falling) {
    if (MoveStateLoader.moveStateTable == null) {
      MoveStateLoader.moveStateTable = StoryData.getRecordTable(16);
    }
    final String[] records;
    if ((records = StoryData.filterRecords(MoveStateLoader.moveStateTable, new int[] {0, 1}, new String[] {String.valueOf(group), String.valueOf(type)})) != null) {
      if (records.length >= 1) {
        final String record = records[0];
        final int base = 0;
        final MoveState moveState = new MoveState();
        moveState.setDy(StoryData.parseIntField(record, 2));
        // Field 3 is stored one lower than the table value.
        moveState.setDyValue(StoryData.parseIntField(record, 3) - 1);
        moveState.setFacing(StoryData.parseIntField(record, 6) > 0);
        moveState.setFalling(falling);
        moveState.setHeight(StoryData.parseIntField(record, 7));
        // A falling state starts offset by its height on the facing side and then slides back.
        // With height 45 and facing true, x starts at field 4 + 45. Timer 4 then brings it back to
        // field 4 + 5.
        if (moveState.isFalling()) {
          moveState.setX(base + StoryData.parseIntField(record, 4) + (moveState.isFlipped() ? moveState.getHeight() : (-moveState.getHeight())));
        } else {
          moveState.setX(base + StoryData.parseIntField(record, 4));
        }
        moveState.setY(base + StoryData.parseIntField(record, 5));
        // Integer division drops any remainder below 10.
        moveState.setTimer(moveState.getHeight() / 10);
        // these groups are anchored to the screen edges rather than a 240-wide layout
        if (group == 3 || group == 12 || group == 20 || group == 31 || group == 101) {
          // Shifts x by half the width beyond 240. A width of 320 moves it 40 toward the facing
          // side. The shift applies after the subtraction, so this is (w - 240) / 2.
          moveState.setX(moveState.getX() + (moveState.isFlipped() ? (StoryData.getScreenRect()[2] - 240 >> 1) : (-(StoryData.getScreenRect()[2] - 240 >> 1))));
          moveState.setY(StoryData.getScreenRect()[1] + StoryData.getScreenRect()[3] - 60);
        }
        return moveState;
      }
    }
    return null;
  }
}
