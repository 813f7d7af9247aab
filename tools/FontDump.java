/*
 * Draws each printable ASCII character from 32 to 126 in white on black into a 12x12 image, using
 * a 10 px SansSerif font with all anti-aliasing off. It then writes data/font.txt: a height line,
 * then for each character a "char CODE WIDTH" line followed by 12 rows of '#' for lit pixels and
 * '.' for dark ones.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;

/**
 * Rasterises the printable ASCII characters (32..126) once, without anti-aliasing, into the
 * readable font source data/font.txt, which tools/mkdata.py turns into the /font resource.
 * Run from the repo root: java tools/FontDump.java
 */
public class FontDump {
    static final int H = 12; // glyph cell is H x H, as BitmapFont draws it

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Font font = new Font("SansSerif", Font.PLAIN, 10);
        BufferedImage img = new BufferedImage(H, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        // Text is drawn with its baseline on row 9, which leaves rows 9 to 11 for descenders;
        // pixels that fall outside the cell are lost.
        int base = 9;
        try (PrintWriter out = new PrintWriter("data/font.txt", "UTF-8")) {
            out.println(";; Bitmap font source for /font (tools/mkdata.py). Made once by tools/FontDump.java");
            out.println(";; from AWT SansSerif 10 px, no anti-aliasing. Height " + H + "; each glyph: a line");
            out.println(";; \"char CODE WIDTH\" (CODE decimal, WIDTH = advance in px), then " + H + " rows, '#' = set.");
            out.println("height " + H);
            for (int c = 32; c < 127; c++) {
                g.setColor(java.awt.Color.BLACK);
                // The cell is cleared to black for every character, so no pixels carry over from
                // the previous glyph.
                g.fillRect(0, 0, H, H);
                g.setColor(java.awt.Color.WHITE);
                g.drawString(String.valueOf((char) c), 0, base);
                // The width is the advance plus one, capped at the cell size: an advance of 6
                // gives 7, while 14 would give 12.
                int w = Math.min(H, fm.charWidth((char) c) + 1);
                out.println("char " + c + " " + w);
                for (int y = 0; y < H; y++) {
                    StringBuilder sb = new StringBuilder();
                    for (int x = 0; x < H; x++) {
                        // Any non-black pixel counts as set, since the alpha byte is masked off.
                        sb.append((img.getRGB(x, y) & 0xFFFFFF) != 0 ? '#' : '.');
                    }
                    out.println(sb);
                }
            }
        }
    }
}
