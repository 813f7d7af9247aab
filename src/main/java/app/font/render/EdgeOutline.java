/*
 * Copies a square ARGB glyph into a static buffer that has a one-pixel transparent border on every
 * side, then marks chosen neighbours of each non-zero pixel with opaque black to form an outline
 * or drop shadow. Callers read buffer and width after drawOutline returns, and both are sized from
 * the size of the first call only.
 */
package app.font.render;

final class EdgeOutline {
    static int[] buffer;
    static int width;
    private static int outlineColor = -16777216; // Set to black.

    public static void drawOutline(int[] pixels, int size, int edges) {
        if (buffer == null) {
            buffer = new int[(width = size + 2) * width];
        }
        for (int i = 0; i < buffer.length; i++) { // Clear the buffer, make sure we have no fault pixels.
            buffer[i] = 0;
        }
        // Starting one row and one column in skips the border; size 16 gives width 18 and a first
        // target index of 19.
        int srcRow = 0, destRow = width + 1;
        for (int h = 0; h < size; h++) {
            for (int w = 0; w < size; w++) {
                if (pixels[srcRow + w] != 0) { // Found one!
                    buffer[destRow + w] = pixels[srcRow + w];
                    // Edges 4 marks all four side neighbours and 0 to 3 mark one diagonal each;
                    // any other value copies the glyph without an outline.
                    if (edges == 4) { // All four edges
                        outlinePixel(destRow + w - 1);
                        outlinePixel(destRow + w + 1);
                        outlinePixel(destRow + w - width);
                        outlinePixel(destRow + w + width);
                    } else if (edges == 0) { // RIGHT_DOWN
                        outlinePixel(destRow + w + width + 1);
                    } else if (edges == 1) { // LEFT_DOWN
                        outlinePixel(destRow + w + width - 1);
                    } else if (edges == 2) { // LEFT_TOP
                        outlinePixel(destRow + w - width - 1);
                    } else if (edges == 3) { // RIGHT_TOP
                        outlinePixel(destRow + w - width + 1);
                    }
                }
            }
            srcRow += size;
            destRow += width;
        }
    }

    private static void outlinePixel(int pixel) { // If the edge pixel is transparent, set it to black (outline).
        if ((buffer[pixel] & 0xff000000) == 0) {
            buffer[pixel] = outlineColor;
        }
    }
}
