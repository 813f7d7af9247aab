package app.data;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.MidpEnv;
import app.game.GameCanvas;
import app.sprite.frame.SimpleGroups;

public class TileSetArtTest {
    /** Draws frame f of tile set id on a white screen; returns whether any pixel changed. */
    private static boolean draws(int id, int f) {
        Image screen = Image.createImage(240, 320);
        GameCanvas.graphics = screen.getGraphics();
        SimpleGroups set = ImageLoader.getTileSet(id);
        set.getFrame(f);
        set.drawFrameAt(120 - set.getOffsetX(), 160 - set.getOffsetY(), 0, false, -1, 100);
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0xffffff) {
                return true;
            }
        }
        return false;
    }

    /** Every record-14 tile set loads and draws its pictures from the picture packs: actors and menu frames. */
    @Test
    public void everyTileSetOfRecord14DrawsItsPictures() throws Exception {
        MidpEnv.init(240, 320);
        new StoryData();
        int[][] frames = {{1, 0}, {1, 39}, {2, 15}, {3, 39}, {4, 1}, {5, 3}, {6, 15}, {7, 1}, {7, 13}, {8, 7}, {9, 15},
                {81, 0}, {81, 54}, {82, 19}, {82, 66}, {82, 82}, {82, 117}, {83, 0}, {83, 2}};
        for (int i = 0; i < frames.length; i++) {
            assertTrue("tile set " + frames[i][0] + " frame " + frames[i][1], draws(frames[i][0], frames[i][1]));
        }
    }
}
