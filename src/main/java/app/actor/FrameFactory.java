/*
 * Builds an animation from the first record in record table 3 whose field 0 equals the id. The
 * table is loaded once and cached. With no matching record it returns null.
 */
package app.actor;

import app.data.StoryData;
import app.game.ScrollingText;

public final class FrameFactory {
    private static ScrollingText frameTable;

    public static Animation createAnimation(int id) {
        if (frameTable == null) {
            frameTable = StoryData.getRecordTable(3);
        }

        String[] records;
        String record;
        if ((records = StoryData.filterRecords(frameTable, new int[]{0}, new String[]{String.valueOf(id)})) != null && records.length >= 1) {
            record = records[0];
            // Field 3 above 0 sets the constructor flag, fields 1 and 2 give the frames, field 4
            // the delay and field 5 the sprite.
            Animation animation = new Animation(StoryData.parseIntField(record, 3) > 0);
            animation.addFrames(StoryData.parseIntField(record, 1), StoryData.parseIntField(record, 2));
            animation.setFrameDelay(StoryData.parseIntField(record, 4));
            animation.setSpriteId(StoryData.parseIntField(record, 5));
            return animation;
        } else {
            return null;
        }
    }
}
