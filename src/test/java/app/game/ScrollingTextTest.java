package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        box.drawBob(0, 0, 20, true, 5, true, false, false, 1);
        assertFalse(box.isDone());
        GameCanvas.lastKey = -5;
        box.pageScroll(false, 1);
        box.drawBob(0, 0, 20, true, 5, true, false, false, 1);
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
        GameCanvas.frameCount = 0;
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

    private static void scroll(ScrollingText box, int key) {
        GameCanvas.lastKey = key;
        for (int i = 0; i < 100; i++) {
            box.paint(36, 60, 20, true, 5, true, false, 1, null);
        }
        GameCanvas.lastKey = 268435455;
        box.paint(36, 60, 20, true, 5, true, false, 1, null);
    }
}
