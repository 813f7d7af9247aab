package app.sprite;

import app.data.StoryData;
import app.game.ScrollingText;

public final class MoveStateLoader {

  private static ScrollingText moveStateTable;

  /**
   * Reads table 16 by group and type and returns null when no record matches. Only the first match
   * is used.
   */
  public static MoveState loadMoveState(final int group, final int type, final boolean slideIn) {
    if (MoveStateLoader.moveStateTable == null) {
      MoveStateLoader.moveStateTable = StoryData.getRecordTable(16);
    }
    final String[] records;
    if ((records = StoryData.filterRecords(MoveStateLoader.moveStateTable, new int[] {0, 1}, new String[] {String.valueOf(group), String.valueOf(type)})) != null) {
      if (records.length >= 1) {
        final String record = records[0];
        final MoveState moveState = new MoveState();
        moveState.setId(StoryData.parseIntField(record, 2));
        // Field 3 is stored one lower than the table value.
        moveState.setFrame(StoryData.parseIntField(record, 3) - 1);
        moveState.setFlipped(StoryData.parseIntField(record, 6) > 0);
        moveState.setSlidingIn(slideIn);
        moveState.setSlideDistance(StoryData.parseIntField(record, 7));
        // A state sliding in starts offset by its slide distance on the flipped side and then slides
        // back. With distance 45 and flipped true, x starts at field 4 + 45. Timer 4 then brings it
        // back to field 4 + 5.
        if (moveState.isSlidingIn()) {
          moveState.setX(StoryData.parseIntField(record, 4) + (moveState.isFlipped() ? moveState.getSlideDistance() : (-moveState.getSlideDistance())));
        } else {
          moveState.setX(StoryData.parseIntField(record, 4));
        }
        moveState.setY(StoryData.parseIntField(record, 5));
        // Integer division drops any remainder below 10.
        moveState.setTimer(moveState.getSlideDistance() / 10);
        // these groups are anchored to the screen edges rather than a 240-wide layout
        if (group == 3 || group == 12 || group == 20 || group == 31 || group == 101) {
          // Shifts x by half the width beyond 240. A width of 320 moves it 40 toward the flipped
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
