package app.actor;

import app.data.StoryData;
import app.game.ScrollingText;

public final class SummonLoader
{
    private static ScrollingText statsTable;

    /**
     * Loads table 12 once and caches it. It returns the first row whose column 0 is state and
     * column 1 is "1", or null when no row matches. state2 is not used.
     */
    public static Animation loadStats(final int state, final int state2)
    {
        if (SummonLoader.statsTable == null)
        {
            SummonLoader.statsTable = StoryData.getRecordTable(12);
        }

        final String[] temp;
        if ((temp = StoryData.filterRecords(SummonLoader.statsTable, new int[] { 0, 1 }, new String[] { String.valueOf(state), String.valueOf(1) })) != null && temp.length >= 1)
        {
            final String temp_p = temp[0];
            final Animation temp_a;
            (temp_a = new Animation(StoryData.parseIntField(temp_p, 4) > 0)).addFrames(StoryData.parseIntField(temp_p, 2), StoryData.parseIntField(temp_p, 3));
            temp_a.setFrameDelay(StoryData.parseIntField(temp_p, 5));
            temp_a.setSpriteId(StoryData.parseIntField(temp_p, 6));
            
            return temp_a;
        }
        return null;
    }
}
