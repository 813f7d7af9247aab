package app.font.render;

/**
 * Recolours a glyph's opaque pixels one row at a time, so each row's colour shifts from the row
 * above by a step of 8 per channel.
 */
final class PixelEffect {
    private static int tick = 0; // Time counter of rainbow gradient.

    static {
        System.currentTimeMillis();
    }

    /**
     * Steps one 8-bit channel by 8 and leaves it unchanged rather than going past 0 or 255. The
     * channel is returned at its bit position so the caller can OR the three channels back with
     * the alpha.
     */
    private static int adjustChannel(int color, int shift, boolean up) {
        int channel = color >> shift & 0xff; // Get the current component from color.
        if (up) { // We want to increase the value.
            if (channel + 8 <= 255) { // This channel has enough room for change.
                channel += 8;
            }
        } else { // The opposite.
            if (channel >= 8) {
                channel -= 8;
            }
        }
        return channel << shift; // Return only the modified component, not the whole color.
    }

    private static boolean hasBit(int flags, int bit) {
        if ((flags & bit) != 0) {
            return true; // At least one of the bits is set.
        }
        return false; // None of the bits is set.
    }

    public static void applyEffect(int[] pixels, int width, int height, int color, int rainbow) {
        // With bit 4096 set, the row where the direction flips advances by one on each call and
        // wraps at height. Otherwise it is the row just above the middle, e.g. row 7 when height
        // is 16.
        int pixel = 0, rowColor = color, flipRow = hasBit(rainbow, 4096) ? tick++ % height : (height >> 1) - 1, rowStart = 0;
        boolean up = !hasBit(rainbow, 1) && !hasBit(rainbow, 4); // Is up by default.
        for (int y = 0; y < height; y++) { // Y line
            for (int x = 0; x < width; x++) { // X line
                pixel = pixels[rowStart + x]; // Get the pixel from the array.
                // Alpha alone decides: a pixel with any alpha takes the current row's colour, and
                // any other pixel becomes 0.
                pixels[rowStart + x] = (pixel & 0xff000000) == 0 ? 0 : rowColor;
            }
            rowColor = rowColor & 0xff000000 | adjustChannel(rowColor, 16, up) | adjustChannel(rowColor, 8, up) | adjustChannel(rowColor, 0, up);
            if ((hasBit(rainbow, 4096) || hasBit(rainbow, 4) || hasBit(rainbow, 8)) && y == flipRow) {
                up = !up; // Changes the value of up from true to false, or from false to true on the flipRow.
            }
            rowStart += width; // Next row.
        }
    }
}
