package app.actor;

import app.data.StoryData;
import app.game.ScrollingText;

public final class BossLoader
{
    private static ScrollingText animTable;
    private static ScrollingText statsTable;

    /**
     * Loads table 0 once and matches column 0 against type and column 1 against state. With no
     * match the animation is cleared and all other fields are left alone.
     */
    public static void loadAnimation(final Boss boss)
    {
        if (BossLoader.animTable == null)
        {
            BossLoader.animTable = StoryData.getRecordTable(0);
        }
        final String[] records;
        if ((records = StoryData.filterRecords(BossLoader.animTable, new int[] { 0, 1 }, new String[] { String.valueOf(boss.getType()), String.valueOf(boss.getState()) })) != null && records.length >= 1)
        {
            final String record = records[0];
            final Animation anim;
            final int stun;

            anim = new Animation(StoryData.parseIntField(record, 4) > 0);
            anim.addFrames(StoryData.parseIntField(record, 2), StoryData.parseIntField(record, 3));

            anim.setFrameDelay(StoryData.parseIntField(record, 5));
            // The sprite id is read from field 7 here, where SummonLoader reads it from field 6.
            anim.setSpriteId(StoryData.parseIntField(record, 7));
            boss.setAnimation(anim);
            
            // A stun of 0 or less leaves any current stun timer unchanged.
            if ((stun = StoryData.parseIntField(record, 6)) > 0)
            {
                boss.setStunTimer(stun);
            }
            
            boss.attackW = StoryData.parseIntField(record, 10);
            boss.attackH = StoryData.parseIntField(record, 11);
            boss.attackOffX = StoryData.parseIntField(record, 8);
            boss.attackOffY = StoryData.parseIntField(record, 9);
        }
        else
        {
            boss.setAnimation(null);
        }
    }

    /**
     * Loads table 1 once and uses the first row keyed by type. With no match nothing is changed.
     */
    public static void loadStats(final Boss boss)
    {
        if (BossLoader.statsTable == null)
        {
            BossLoader.statsTable = StoryData.getRecordTable(1);
        }
        final String[] records;
        if ((records = StoryData.filterRecords(BossLoader.statsTable, new int[] { 0 }, new String[] { String.valueOf(boss.getType()) })) != null && records.length >= 1)
        {
            final String record = records[0];
            boss.setMaxHealth(StoryData.parseIntField(record, 1));
            boss.setHealth(boss.getMaxHealth());
            boss.setSpawnOffX(StoryData.parseShortField(record, 3));
            boss.setSpawnOffY(StoryData.parseShortField(record, 4));
            // The fields are passed out of column order: 7 and 8 become boxWidth and boxHeight, and 5 and 6
            // become boxLeft and boxTop.
            boss.setBox(StoryData.parseIntField(record, 7), StoryData.parseIntField(record, 8), StoryData.parseIntField(record, 5), StoryData.parseIntField(record, 6));
            boss.setAttackPower(StoryData.parseIntField(record, 2));
            int total = 0;
            // Field 9 lists drop kinds and field 10 lists how many of each. They are paired
            // up to the shorter list. For example, counts "2 1" give three drops.
            for (int j = 0; j < StoryData.parseIntArray(StoryData.getField(record, 9)).length && j < StoryData.parseIntArray(StoryData.getField(record, 10)).length; j++)
            {
                total += StoryData.parseIntArray(StoryData.getField(record, 10))[j];
            }
            // The array is sized from the summed counts before it is filled, so both loops must
            // pair the lists the same way.
            final Drop[] drops = new Drop[total];
            int index = 0;
            for (int j = 0; j < StoryData.parseIntArray(StoryData.getField(record, 9)).length && j < StoryData.parseIntArray(StoryData.getField(record, 10)).length; j++)
            {
                for (int k = 0; k < StoryData.parseIntArray(StoryData.getField(record, 10))[j]; k++)
                {
                    drops[index] = new Drop(StoryData.parseIntArray(StoryData.getField(record, 9))[j]);
                    index++;
                }
            }
            boss.setDrops(drops);
            StoryData.parseIntField(record, 11);
            StoryData.parseIntField(record, 12);
        }
    }
}
