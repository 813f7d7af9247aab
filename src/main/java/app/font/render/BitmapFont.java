package app.font.render;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a bitmap font. Each glyph is charHeight rows of charHeight bits, and bit k of a
 * row is column k.
 */
public final class BitmapFont {
    private char[] charTable; // The character table is a sequentially sorted array to hold all the characters' code points.
    private boolean isFixedWidth; // Do all characters share one width?
    private byte[] charWidths; // Width of each character, only loaded for a variable-width font.
    private int charHeight; // Height of each character.
    private byte fixedWidth; // The width of every character in a fixed-width font.
    private short[] shortPixels; // Bitwise bitmap buffer，short[] is used only when character height is no more than 16.
    private int[] intPixels; // Bitwise bitmap buffer used when character height is more than 16.
    private boolean shortFormat; // Whether the bitmap rows are kept in shortPixels rather than intPixels.
    private boolean loaded = false; // Turns true when the font data is loaded, nothing is drawn before that.
    private int[] rgbBuffer; // ARGB pixels of one character, charHeight * charHeight.
    private char lastChar; // Represents the character last got one, speed up the process of indexing.
    private int lastIndex; // The index of the last char, speed up the process of indexing.

    public final int getHeight() {
        return charHeight;
    }

    /**
     * Layout: skipped byte, flags byte (bit 0 = fixed width), int height, width byte, int count,
     * count width bytes (variable width only), count chars, count*height rows of 2 bytes (height
     * <= 16) or 4 bytes. Any exception is swallowed and leaves loaded false, so drawString draws
     * nothing.
     */
    public final void load(InputStream stream) throws IOException {
        byte[] data = new byte[stream.available()];
        stream.read(data);
        ByteReader reader = null;
        try {
            reader = new ByteReader(data);
            reader.readUnsignedByte(); // Skipped header byte.
            isFixedWidth = (reader.readUnsignedByte() & 1) != 0; // 字宽是否固定
            charHeight = reader.readInt();
            shortFormat = charHeight <= 16; // true used for short. false used for int.
            fixedWidth = (byte) reader.readUnsignedByte();
            int charCount = reader.readInt(); // The total number of characters in the font file.
            if (!isFixedWidth) { // If it's a variable-width font.
                charWidths = new byte[charCount]; // To store font width of each character.
                for (int i = 0; i < charCount; i++) {
                    charWidths[i] = (byte) reader.readUnsignedByte(); // Width of each character, in table order.
                }
            }
            // Must be in ascending order, because indexOf uses a binary search.
            charTable = new char[charCount];
            for (int i = 0; i < charCount; i++) {
                charTable[i] = reader.readChar();
            }
            int rowCount = charCount * charHeight; // Total number of bitmap rows, one row per pixel line of each character.
            if (shortFormat) { // Char height no more than 16.
                shortPixels = new short[rowCount]; // The left is 16 - charHeight bits will be ignored.
            } else {
                intPixels = new int[rowCount];
            }
            for (int line = 0; line < rowCount; line++) {
                if (shortFormat) {
                    shortPixels[line] = (short) reader.readChar();
                } else {
                    intPixels[line] = reader.readInt();
                }
            }
            // Square because every glyph is drawn as an h by h block, whatever its advance width.
            rgbBuffer = new int[charHeight * charHeight]; // The RGB buffer size is h * h.
            loaded = true;
        } catch (Exception e) {
        } finally {
            reader.data = null; // Recycle.
        }
    }

    /**
     * Returns the table index, or -(insertion point + 1) when the char is absent. With table
     * {'A','C'}, 'B' gives -2. The last char and its result are cached, misses included.
     */
    private int indexOf(char c) {
        int index;
        if (c != lastChar) { // Not the same character as last time.
            index = 0;
            int high = charTable.length - 1; // last index to search
            while (index <= high) {
                // + binds tighter than >>, so this is (index + high) / 2.
                int middle = index + high >> 1;
                char current;
                if ((current = charTable[middle]) < c) {
                    index = middle + 1;
                } else if (current > c) {
                    high = middle - 1;
                } else {
                    index = middle;
                    lastChar = c;
                    lastIndex = index;
                    return index;
                }
            }
            index = -(index + 1);
        } else {
            index = lastIndex;
        }
        lastChar = c;
        lastIndex = index;
        return index;
    }

    /**
     * Advance width. In a fixed-width font even missing characters advance by fixedWidth.
     */
    public final int getCharWidth(char c) {
        if (isFixedWidth) { // Every character has the same width.
            return fixedWidth; // Pure constant return. Fixed-width font only.
        }
        if (loaded && indexOf(c) >= 0) { // Found! Before a load there is no table to search.
            // The second indexOf call returns from the cache.
            return charWidths[indexOf(c)]; // Get from width array. This is a variable-width font.
        }
        return 0; // Okay, the character we need is not in the font, so return zero to skip!
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        char[] chars = text.toCharArray(); // Spilt and store the individual characters.
        int i, textWidth = 0;
        for (i = 0; i < chars.length; i++) { // Get the total length of string to be draw.
            textWidth += getCharWidth(chars[i]); // Fixed-width font will return always the same value, but it's okay.
        }
        // Bits as in Graphics: RIGHT 8, HCENTER 1, BOTTOM 32, VCENTER 2. RIGHT wins if both
        // horizontal bits are set, and any other value means left and top.
        if ((anchor & 8) > 0) { // Anchor text to RIGHT_SIDE. Rather than the LEFT_SIDE of text.
            x -= textWidth; // Do left shift for the length of the string.
        } else if ((anchor & 1) > 0) { // Anchor the text to HORIZONTAL_CENTER. Drawn in center of the origin point.
            x = x - (textWidth >> 1); // Do left shift for the half of the string length.
        }
        if ((anchor & 32) > 0) { // Anchor text to BOTTOM_SIDE, rather than TOP_SIDE of text.
            y -= charHeight; // Do top shift for the char height.
        } else if ((anchor & 2) > 0) { // Anchor text to VERTICAL_CENTER, draw in center of origin point.
            y -= charHeight >> 1; // Do top shift for half the char height.
        }
        int p = 0; // Position buffer for each char's width.
        for (i = 0; i < chars.length; i++) { // Draw each character.
            char ch = chars[i]; // Get the current character per frame loop.
            int charY = y, charX = x + p; // Used for specify the position to draw the char.
            int index;
            // A missing character is skipped, but p still advances by its width below.
            if (loaded && (index = indexOf(ch)) >= 0) { // Nothing is drawn before the font is loaded; cached binary search for the character.
                index *= charHeight; // Index of the character's first bitmap row.
                try {
                    int edges = -1; // Outline edges, -1 turns the outline off.
                    int transparent = 0, rainbow = 0;
                    // Forces full alpha so set bits are opaque, while transparent pixels (0) stay
                    // unpainted when drawRGB processes alpha.
                    int color = g.getColor() | 0xff000000;
                    int end = index + charHeight;
                    int rowStart = 0;
                    for (int j = index; j < end; j++) { // Every row of the bitmap.
                        int b = 0;
                        if (shortFormat) {
                            // A short row is sign-extended, but only bits below charHeight (at
                            // most 16) are read, so the extra bits do no harm.
                            b |= shortPixels[j]; // Bits of this row.
                        } else {
                            b |= intPixels[j];
                        }
                        for (int k = 0; k < charHeight; k++) { // Every bit of the row.
                            // A row value of 0b101 colours columns 0 and 2.
                            rgbBuffer[rowStart + k] = (b & 1 << k) != 0 ? color : transparent; // Shift 0x00000001 left for k step(s).
                        }
                        rowStart += charHeight; // Start of the next row in rgbBuffer.
                    }
                    int[] buf = rgbBuffer;
                    int bufWidth = charHeight;
                    if (rainbow > 0) {
                        PixelEffect.applyEffect(rgbBuffer, charHeight, charHeight, color, rainbow);
                    }
                    if (edges > -1) {
                        EdgeOutline.drawOutline(rgbBuffer, charHeight, edges);
                        buf = EdgeOutline.buffer;
                        bufWidth = EdgeOutline.width;
                    }
                    // Draw the char: an RGB image rather than drawRGB, which MicroEmulator does not blend.
                    g.drawImage(Image.createRGBImage(buf, bufWidth, bufWidth, true), charX, charY, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
            }
            // Advance uses the character width, not charHeight, so neighbouring blocks may
            // overlap. Their transparent pixels keep the overlap from showing.
            p += getCharWidth(chars[i]); // Jump to the new start position.
        }
    }
}
