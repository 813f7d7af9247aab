/*
 * Tests map drawing. The first level of the map pack is drawn at three scrolls, to show that cells
 * shift one for one and nothing appears past the map's far edges. SpriteDrawer is also shown to
 * draw nothing for picture-pack objects whose pack code does not exist. The draw helper binds
 * GameCanvas.graphics to a fresh white image, sets the scroll, draws and returns every pixel.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.MidpEnv;
import app.actor.Pickup;
import app.actor.Actor;
import app.data.StoryData;
import app.game.GameCanvas;

public class ViewportDrawTest {
    private static int[] draw(Viewport view, int scrollX, int scrollY) {
        Image image = Image.createImage(240, 320);
        GameCanvas.graphics = image.getGraphics();
        view.setScroll(scrollX, scrollY);
        view.draw(false);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** The first level of the real map pack: its cells move with the scroll, and none wraps past an edge. */
    @Test
    public void aMapWiderThanTheScreenDrawsTheSameCellsAtEveryScroll() throws Exception {
        MidpEnv.init(240, 320);
        Viewport view = new Viewport(new int[] {0, 0, 240, 320});
        view.loadMap(1, 0);
        // The row height serves as the cell size, so each scroll step below moves the picture by
        // exactly one cell.
        int cell = view.getRowHeight();
        int maxX = view.getMapWidth() - 240;
        int maxY = view.getMapHeight() - 320;
        assertTrue(maxX >= cell);
        // Worked trace: a pixel at column x of the end view was at x + cell in the view one cell
        // further left. In the view one cell past both edges, end's pixel at (x + cell, y + cell)
        // shows up at (x, y).
        int[] before = draw(view, maxX - cell, maxY);
        int[] end = draw(view, maxX, maxY);
        int[] past = draw(view, maxX + cell, maxY + cell);
        boolean drawn = false;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                if (x < 240 - cell) {
                    assertEquals(before[y * 240 + x + cell], end[y * 240 + x]);
                }
                // At the past scroll, the last cell's width of columns and rows lies beyond the
                // map, so it must stay white instead of wrapping to the opposite side.
                if (x >= 240 - cell || y >= 320 - cell) {
                    assertEquals(0xFFFFFFFF, past[y * 240 + x]);
                } else {
                    assertEquals(end[(y + cell) * 240 + x + cell], past[y * 240 + x]);
                }
                drawn |= end[y * 240 + x] != 0xFFFFFFFF;
            }
        }
        // Guards against a vacuous pass in which all three views are blank.
        assertTrue(drawn);
    }

    /** Map objects drawn from a picture pack (kinds 9, 32-36) whose pack is missing draw nothing. */
    @Test
    public void objectsWhosePicturePackIsMissingDrawNothing() throws Exception {
        MidpEnv.init(240, 320);
        new StoryData();
        Image image = Image.createImage(240, 320);
        // Each kind gets its own object and drawer, but all paint on one shared image, so a stray
        // pixel from any kind fails the check below.
        for (int kind : new int[] {9, 32, 33, 34, 35, 36}) {
            Pickup object = new Pickup();
            object.setValue(10);
            object.setKind(kind);
            // no pack has the code 99
            new SpriteDrawer(new Actor[] {object}).drawObject(image.getGraphics(), 99, 0, 0, 0, 0);
        }
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int pixel : rgb) {
            assertEquals(0xFFFFFFFF, pixel);
        }
    }
}
