package app.actor;

import app.data.StoryData;
import app.game.ScrollingText;

public final class SummonLoader
{
    private static ScrollingText animTable;

    /**
     * Loads table 12 once and caches it. It returns the first row whose column 0 is type and
     * column 1 is "1", or null when no row matches. state is not used.
     */
    public static Animation loadAnimation(final int type, final int state)
    {
        if (SummonLoader.animTable == null)
        {
            SummonLoader.animTable = StoryData.getRecordTable(12);
        }

        final String[] records;
        if ((records = StoryData.filterRecords(SummonLoader.animTable, new int[] { 0, 1 }, new String[] { String.valueOf(type), String.valueOf(1) })) != null && records.length >= 1)
        {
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
