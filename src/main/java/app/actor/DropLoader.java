package app.actor;

import app.data.StoryData;
import app.game.ScrollingText;

public final class DropLoader {
    private static ScrollingText dropTable;

    /**
     * The table is loaded once and cached. Only the first record whose field 0 equals the kind is
     * used. With no match, the drop is left unchanged.
     */
    public static void loadDrop(Drop drop) {
        if (dropTable == null) {
            dropTable = StoryData.getRecordTable(8);
        }

        String[] records;
        String record;
        if ((records = StoryData.filterRecords(dropTable, new int[]{0}, new String[]{String.valueOf(drop.getKind())})) != null && records.length >= 1) {
            record = records[0];
            Animation animation = new Animation(StoryData.parseIntField(record, 3) > 0);
            animation.addFrames(StoryData.parseIntField(record, 1), StoryData.parseIntField(record, 2));
            animation.setFrameDelay(StoryData.parseIntField(record, 4));
            animation.setSpriteId(StoryData.parseIntField(record, 5));
            drop.setAnimation(animation);
            // The box is passed fields 8 and 9 first, then 6 and 7. The record order differs from
            // the argument order.
            drop.setBox(StoryData.parseIntField(record, 8), StoryData.parseIntField(record, 9), StoryData.parseIntField(record, 6), StoryData.parseIntField(record, 7));
        }
    }
}
