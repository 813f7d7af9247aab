package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.MidpEnv;
import app.stage.STA;

public class ScrollingTextTest {

    @BeforeClass
    public static void font() throws Exception {
        MidpEnv.init(240, 320);
        new STA();
        ScrollingText.loadFont();
        GameCanvas.graphics = Image.createImage(240, 320).getGraphics();
    }

    /** A popup text breaks at the two characters backslash-n, then each piece wraps to the width. */
    @Test
    public void popupTextBreaksAtBackslashNAndWrapsToTheWidth() {
        ScrollingText box = new ScrollingText();
        box.setText("Back to the title?\\nProgress since the last save is lost.");
        int width = ScrollingText.stringWidth("Back to the title?", true);
        box.layoutText(width, "\\n");
        assertEquals("Back to the title?", box.getLine(0));
        assertTrue(box.getLineCount() > 2);
        String rest = "";
        for (int i = 1; i < box.getLineCount(); i++) {
            assertTrue(ScrollingText.stringWidth(box.getLine(i), true) <= width);
            rest = rest.concat(box.getLine(i));
        }
        assertEquals("Progress since the last save is lost.", rest);
    }

    /** A dialogue bubble shows two lines a page; 5 turns the page and the last page ends the text. */
    @Test
    public void fiveTurnsTwoLinePagesUntilTheTextEnds() {
        ScrollingText box = new ScrollingText();
        box.setText("one\ntwo\nthree");
        box.showTextWithMarker(94, 45, "\n", "|", false, true);
        assertEquals(3, box.getLineCount());
        box.drawPage(0, 0, 20, true, 5, true, false, false, 1);
        assertFalse(box.isDone());
        GameCanvas.lastKey = -5;
        box.pageScroll(false, 1);
        box.drawPage(0, 0, 20, true, 5, true, false, false, 1);
        assertTrue(box.isDone());
    }

    /** Help and About scroll while down is held, stop at the last line, and scroll back to the top. */
    @Test
    public void helpTextScrollsToItsLastLineAndBack() {
        ScrollingText box = new ScrollingText();
        String text = "line";
        for (int i = 1; i < 20; i++) {
            text = text.concat("\nline");
        }
        box.setText(text);
        box.showText(168, 200, "\n", true);
        GameCanvas.framesSinceKey = 0;
        GameCanvas.lastKey = 268435455;
        box.paint(36, 60, 20, true, 5, true, false, 1, null);
        assertFalse(box.isShifted());
        assertTrue(box.isOverflowing());
        scroll(box, -2);
        assertTrue(box.isShifted());
        assertFalse(box.isOverflowing());
        scroll(box, -1);
        assertFalse(box.isShifted());
        assertTrue(box.isOverflowing());
    }

    /** A text record loads whole from a stream that hands over one byte a read. */
    @Test
    public void aTextRecordLoadsWholeFromAStreamThatReadsOneByteAtATime() {
        byte[] record = {0, 2, 3, 3, 0, 0, 0, 6, 'o', 'n', 'e', 't', 'w', 'o'};
        ScrollingText box = new ScrollingText();
        box.loadText(new DataInputStream(new ByteArrayInputStream(record) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertEquals("one", box.getLine(0));
        assertEquals("two", box.getLine(1));
    }

    /** Page mode before any size is set has no line in view: it draws nothing and does not fail. */
    @Test
    public void pageModeWithNoRoomForALineDrawsNothing() {
        ScrollingText box = new ScrollingText();
        box.setText("one");
        assertEquals(-1, leftmost(box, 3));
    }

    /** Centred text with a colour code stands where the same text without the code stands. */
    @Test
    public void centredTextIsPlacedByTheWidthOfWhatIsDrawn() {
        ScrollingText plain = new ScrollingText();
        plain.setText("abcd");
        plain.showText(168, 200, "\n", true);
        ScrollingText coloured = new ScrollingText();
        coloured.setText("ab|FF0000cd");
        coloured.showTextWithMarker(168, 200, "\n", "|", false, true);
        assertTrue(leftmost(plain, 0) > 0);
        assertEquals(leftmost(plain, 0), leftmost(coloured, 0));
    }

    /** The leftmost column the text paints when centred on x 120 in the mode, or -1. */
    private static int leftmost(ScrollingText box, int mode) {
        Image image = Image.createImage(240, 320);
        GameCanvas.graphics = image.getGraphics();
        box.paint(120, 0, 17, true, 5, true, false, mode, null);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 320; y++) {
                if (rgb[y * 240 + x] != 0xFFFFFFFF) {
                    return x;
                }
            }
        }
        return -1;
    }

    private static void scroll(ScrollingText box, int key) {
        GameCanvas.lastKey = key;
        for (int i = 0; i < 100; i++) {
            box.paint(36, 60, 20, true, 5, true, false, 1, null);
        }
        GameCanvas.lastKey = 268435455;
        box.paint(36, 60, 20, true, 5, true, false, 1, null);
    }
}
