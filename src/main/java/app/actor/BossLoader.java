package app.actor;

import app.data.StoryData;
import app.game.ScrollingText;

public final class BossLoader
{
    private static ScrollingText spriteTable;
    private static ScrollingText tileTable;

    /**
     * Loads table 0 once and matches column 0 against state2 and column 1 against state. With no
     * match the animation is cleared and all other fields are left alone.
     */
    public static void applySpriteData(final Boss char_p)
    {
        if (BossLoader.spriteTable == null)
        {
            BossLoader.spriteTable = StoryData.getRecordTable(0);
        }
        final String[] temp;
        if ((temp = StoryData.filterRecords(BossLoader.spriteTable, new int[] { 0, 1 }, new String[] { String.valueOf(char_p.getState2()), String.valueOf(char_p.getState()) })) != null && temp.length >= 1)
        {
            final String temp_p = temp[0];
            final Animation anim;
            final int stun;

            anim = new Animation(StoryData.parseIntField(temp_p, 4) > 0);
            anim.addFrames(StoryData.parseIntField(temp_p, 2), StoryData.parseIntField(temp_p, 3));

            anim.setFrameDelay(StoryData.parseIntField(temp_p, 5));
            // The sprite id is read from field 7 here, where SummonLoader reads it from field 6.
            anim.setSpriteId(StoryData.parseIntField(temp_p, 7));
            char_p.setCollider(anim);
            
            // A stun of 0 or less leaves any current stun timer unchanged.
            if ((stun = StoryData.parseIntField(temp_p, 6)) > 0)
            {
                char_p.setStunTimer(stun);
            }
            
            final int offH, offW, offX, offY;
            
            offW = StoryData.parseIntField(temp_p, 10);
            offH = StoryData.parseIntField(temp_p, 11);			
            offX = StoryData.parseIntField(temp_p, 8);
            offY = StoryData.parseIntField(temp_p, 9);
            
        	char_p.spriteW = offW;
        	char_p.spriteH = offH;
        	char_p.spriteOffX = offX;
        	char_p.spriteOffY = offY;
        }
        else
        {
            char_p.setCollider((Animation)null);
        }
    }

    /**
     * Loads table 1 once and uses the first row keyed by state2. With no match nothing is changed.
     */
    public static void loadSpriteDetails(final Boss char_p)
    {
        if (BossLoader.tileTable == null)
        {
            BossLoader.tileTable = StoryData.getRecordTable(1);
        }
        final String[] temp;
        if ((temp = StoryData.filterRecords(BossLoader.tileTable, new int[] { 0 }, new String[] { String.valueOf(char_p.getState2()) })) != null && temp.length >= 1)
        {
            final String temp_p = temp[0];
            char_p.setMaxHealth(StoryData.parseIntField(temp_p, 1));
            char_p.setHealth(char_p.getMaxHealth());
            char_p.setExtraA(StoryData.parseShortField(temp_p, 3));
            char_p.setExtraB(StoryData.parseShortField(temp_p, 4));
            // The fields are passed out of column order: 7 and 8 become boxWidth and boxHeight, and 5 and 6
            // become boxLeft and boxTop.
            char_p.setBox(StoryData.parseIntField(temp_p, 7), StoryData.parseIntField(temp_p, 8), StoryData.parseIntField(temp_p, 5), StoryData.parseIntField(temp_p, 6));
            char_p.setRotation(StoryData.parseIntField(temp_p, 2));
            int i = 0;
            // Field 9 lists projectile types and field 10 lists how many of each. They are paired
            // up to the shorter list. For example, counts "2 1" give three projectiles.
            for (int j = 0; j < StoryData.parseIntArray(StoryData.getField(temp_p, 9)).length && j < StoryData.parseIntArray(StoryData.getField(temp_p, 10)).length; j++)
            {
                i += StoryData.parseIntArray(StoryData.getField(temp_p, 10))[j];
            }
            // The array is sized from the summed counts before it is filled, so both loops must
            // pair the lists the same way.
            final Drop[] bullets = new Drop[i];
            int b_idx = 0;
            for (int j = 0; j < StoryData.parseIntArray(StoryData.getField(temp_p, 9)).length && j < StoryData.parseIntArray(StoryData.getField(temp_p, 10)).length; j++)
            {
                for (int k = 0; k < StoryData.parseIntArray(StoryData.getField(temp_p, 10))[j]; k++)
                {
                    bullets [b_idx]  = new Drop(StoryData.parseIntArray(StoryData.getField(temp_p, 9))[j]);
                    b_idx++;
                }
            }
            char_p.setFrames(bullets);
            StoryData.parseIntField(temp_p, 11);
            StoryData.parseIntField(temp_p, 12);
        }
    }
}
