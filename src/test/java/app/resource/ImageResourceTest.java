/*
 * Tests ImageResource on the test_pack resource. A text entry loads into ScrollingText lines, and
 * a palette picture decodes with its exact colours. The theme and alpha forms of getImage recolour
 * that picture. A released pack with a cleared cache reloads on demand, and indexes outside the
 * pack return the image already loaded.
 */
package app.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.MidpEnv;
import app.game.ScrollingText;

/** test_pack: entry 0 a 2x1 palette PNG (0x002A3C, 0x00131C), entry 1 the text record "ab", "\u6b63cd". */
public class ImageResourceTest {
    @BeforeClass
    public static void device() throws Exception {
        MidpEnv.init(240, 320);
    }

    /**
     * Reads the single ARGB pixel at column x of row 0.
     */
    private static int argb(Image image, int x) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, 0, 1, 1);
        return rgb[0];
    }

    @Test
    public void readsATextEntry() throws Exception {
        ScrollingText text = new ScrollingText();
        text.loadText(new ImageResource("test_pack", 1, 0).openStream(1));
        assertEquals(2, text.getLineCount());
        assertEquals("ab", text.getLine(0));
        assertEquals("\u6b63cd", text.getLine(1));
    }

    @Test
    public void readsAPicturePlainAndWithEffects() throws Exception {
        ImageResource pack = new ImageResource("test_pack", true, false);
        Image plain = pack.getImage(0);
        assertEquals(0xFF002A3C, argb(plain, 0));
        assertEquals(0xFF00131C, argb(plain, 1));
        Image purple = pack.getImage(0, (byte) 0, 100); // themes[0]: palette remap
        // The recoloured picture is also left in the pack's image field as the very object
        // returned.
        assertSame(purple, pack.image);
        assertEquals(0xFF400078, argb(purple, 0));
        assertEquals(0xFF1D0136, argb(purple, 1));
        assertEquals(0xFFFFFFFF, argb(pack.getImage(0, (byte) 5, 100), 1)); // themes[5]: solid white
        // Theme -1 keeps the colour and scales alpha: the expected 0x7F is 127, the integer result
        // of 255 * 50 / 100.
        assertEquals(0x7F002A3C, argb(pack.getImage(0, (byte) -1, 50), 0));
    }

    @Test
    public void aReleasedPackReloadsAndAnIndexOutsideKeepsTheImage() throws Exception {
        ImageResource pack = new ImageResource("test_pack");
        pack.release();
        pack.clearCache();
        Image plain = pack.getImage(0);
        assertEquals(0xFF002A3C, argb(plain, 0));
        // Indexes -1 and 2 both lie outside the two entries. Each returns the same object as entry
        // 0's image rather than loading anything or failing.
        assertSame(plain, pack.getImage(-1));
        assertSame(plain, pack.getImage(2));
    }
}
