package app.draw;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.MidpEnv;
import app.game.GameCanvas;

public class ImageDrawerTest {
    private static final int A = 0xFFFF0000;
    private static final int B = 0xFF0000FF;
    private static final int W = 0xFFFFFFFF;

    @BeforeClass
    public static void device() throws Exception {
        MidpEnv.init(240, 320);
    }

    /** The 2x1 part (A, B) at x 2 of a 4x1 frame, drawn at (0, 0) on a white 4x4 canvas. */
    private static int[] draw(int partTransform, int frameTransform) {
        Image canvas = Image.createImage(4, 4);
        GameCanvas.graphics = canvas.getGraphics();
        ImageDrawer.drawImage(Image.createRGBImage(new int[] {A, B}, 2, 1, false), 2, 0, 0, 0, 4, 1, partTransform, frameTransform);
        int[] rgb = new int[16];
        canvas.getRGB(rgb, 0, 4, 0, 0, 4, 4);
        return rgb;
    }

    @Test
    public void framePartsFollowTheFrameTransform() {
        assertArrayEquals(new int[] {W, W, A, B, W, W, W, W, W, W, W, W, W, W, W, W}, draw(0, 0));
        // Mirrored frame: the part moves to the left end and is mirrored.
        assertArrayEquals(new int[] {B, A, W, W, W, W, W, W, W, W, W, W, W, W, W, W}, draw(0, 2));
        // A mirrored part in a mirrored frame is drawn plain.
        assertArrayEquals(new int[] {A, B, W, W, W, W, W, W, W, W, W, W, W, W, W, W}, draw(2, 2));
        // Frame turned 90 degrees clockwise: the 4x1 row becomes a 1x4 column, the part its lower half.
        assertArrayEquals(new int[] {W, W, W, W, W, W, W, W, A, W, W, W, B, W, W, W}, draw(0, 5));
    }
}
