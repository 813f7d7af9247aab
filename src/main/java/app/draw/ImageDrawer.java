package app.draw;

import app.game.GameCanvas;
import app.game.ScrollingText;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing on GameCanvas.graphics. Transforms are the MIDP Sprite.TRANS_* codes 0..7.
 */
public final class ImageDrawer {
    // Mirror bit and clockwise quarter turns of each transform code, and the code of (mirror, turns).
    private static final int[] MIRROR = {0, 1, 1, 0, 1, 0, 0, 1};
    private static final int[] TURNS = {0, 2, 0, 2, 3, 1, 3, 1};
    private static final int[] CODE = {0, 5, 3, 6, 2, 7, 1, 4};
    private static int[] rgb;

    public static void init() {
        rgb = new int[240 * 320];
    }

    /** The whole image, transformed; the anchor applies to the transformed size. */
    public static void drawTransformed(Image image, int x, int y, int anchor, int transform) {
        GameCanvas.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * One part of a frame: the part lies at (partX, partY) in a frameWidth x frameHeight box drawn
     * with top-left (x, y); the part is turned by partTransform, then the whole box by
     * frameTransform.
     */
    public static void drawImage(Image image, int partX, int partY, int x, int y, int frameWidth, int frameHeight, int partTransform, int frameTransform) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (partTransform >= 4) {
            w = image.getHeight();
            h = image.getWidth();
        }
        int left = partX;
        int top = partY;
        switch (frameTransform) {
            case 1: top = frameHeight - partY - h; break;
            case 2: left = frameWidth - partX - w; break;
            case 3: left = frameWidth - partX - w; top = frameHeight - partY - h; break;
            case 4: left = partY; top = partX; break;
            case 5: left = frameHeight - partY - h; top = partX; break;
            case 6: left = partY; top = frameWidth - partX - w; break;
            case 7: left = frameHeight - partY - h; top = frameWidth - partX - w; break;
        }
        int turns = MIRROR[frameTransform] == 0 ? TURNS[partTransform] + TURNS[frameTransform] : TURNS[frameTransform] - TURNS[partTransform];
        int transform = CODE[(MIRROR[partTransform] ^ MIRROR[frameTransform]) * 4 + (turns & 3)];
        GameCanvas.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + left, y + top, Graphics.TOP | Graphics.LEFT);
    }

    public static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /** A width x height fill of color at alpha percent over what is drawn. */
    public static void fillAlpha(int x, int y, int width, int height, int color, int alpha) {
        int argb = (Math.min(alpha, 100) * 255 / 100) << 24 | color & 0xffffff;
        for (int i = 0; i < width * height; i++)
            rgb[i] = argb;
        // An RGB image rather than drawRGB: MicroEmulator's drawRGB replaces pixels instead of blending.
        GameCanvas.graphics.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Text in color, outlined in outlineColor. */
    public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        ScrollingText.drawOutlinedText(g, text, x, y, anchor, true, color, outlineColor);
    }
}
