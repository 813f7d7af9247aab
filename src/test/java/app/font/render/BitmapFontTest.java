/*
 * Tests BitmapFont on a font stream built in memory. Loading it yields the given height and
 * per-character widths from its table, and a character absent from the table measures zero. A font
 * that was never loaded draws nothing and gives every character a width of 0.
 */
package app.font.render;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.MidpEnv;

public class BitmapFontTest {

    /** A variable-width font of 'A' (width 5) and 'C' (width 7), height 2. */
    private static BitmapFont load() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The bytes follow the order BitmapFont.load reads them. Widths 5 and 7 come in the same
        // order as the characters 'A' and 'C' that follow, which pairs each width with its
        // character, and four shorts end the stream.
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(2);
        out.writeByte(0);
        out.writeInt(2);
        out.writeByte(5);
        out.writeByte(7);
        out.writeChar('A');
        out.writeChar('C');
        for (int i = 0; i < 4; i++) {
            out.writeShort(1);
        }
        BitmapFont font = new BitmapFont();
        font.load(new ByteArrayInputStream(bytes.toByteArray()));
        return font;
    }

    @Test
    public void widthsComeFromTheTableAndMissingCharactersTakeNoRoom() throws Exception {
        BitmapFont font = load();
        assertEquals(2, font.getHeight());
        assertEquals(7, font.getCharWidth('C'));
        assertEquals(5, font.getCharWidth('A'));
        // 'B' is not in the table, so it measures 0 rather than failing.
        assertEquals(0, font.getCharWidth('B'));
    }

    /** Before its data is loaded a variable-width font draws nothing, and no character takes room. */
    @Test
    public void aFontNotYetLoadedDrawsNothing() throws Exception {
        MidpEnv.init(240, 320);
        Image image = Image.createImage(20, 20);
        BitmapFont font = new BitmapFont();
        font.drawString(image.getGraphics(), "AC", 0, 0, 20);
        assertEquals(0, font.getCharWidth('A'));
        int[] rgb = new int[20 * 20];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        // Every pixel must still be opaque white, the colour a new mutable MIDP image starts with.
        for (int pixel : rgb) {
            assertEquals(0xFFFFFFFF, pixel);
        }
    }
}
