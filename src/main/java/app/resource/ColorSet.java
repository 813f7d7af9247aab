package app.resource;

import app.map.TileMap;

import javax.microedition.lcdui.Image;

/**
 * A colour effect for ImageResource: palette colours from[i] become to[i], or (one colour) every
 * palette entry becomes that colour.
 */
public final class ColorSet {
    private int[] from;
    private int[] to;
    private int color;

    public ColorSet(int[] from, int[] to) {
        this.from = from;
        this.to = to;
    }

    public ColorSet(int color) {
        this.color = color;
    }

    /** png is a palette PNG and is changed in place. */
    Image apply(byte[] png) {
        return from != null ? TileMap.remapPalette(png, from, to) : TileMap.toSolidImage(png, color);
    }
}
