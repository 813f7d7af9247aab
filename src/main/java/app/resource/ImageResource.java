package app.resource;

import app.stage.GameEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A pack: the class-path file "/" + name, big-endian: u16 N | u32 off[N + 1] | data. Offsets are
 * relative to the data area and off[N] is its length; entry n is data[off[n] .. off[n + 1]).
 * Picture entries are PNG files (palette PNGs where an effect recolours them). The whole file is
 * read on first use; a released pack reads it again on its next use.
 */
public class ImageResource {
    /** The image picked by the last getImage call. */
    public Image image;
    private String name;
    private byte[] data;
    private Hashtable cache = new Hashtable();

    public ImageResource(String name) throws IOException {
        this.name = name;
        load();
    }

    // The flags change nothing: every pack is read whole.
    public ImageResource(String name, int keepIndex, int preload) throws IOException {
        this(name);
    }

    public ImageResource(String name, boolean keepIndex, boolean preload) throws IOException {
        this(name);
    }

    public void load() throws IOException {
        if (data != null)
            return;
        InputStream in = ImageResource.class.getResourceAsStream("/" + name);
        if (in == null)
            throw new IOException("no pack " + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int k; (k = in.read(buf)) != -1; )
            out.write(buf, 0, k);
        in.close();
        data = out.toByteArray();
    }

    public byte[] getData() {
        try {
            load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Index in getData() where entry n starts; entry n + 1 starts where it ends. An n outside the
     * pack gives the end of the data, where nothing can be read.
     */
    public int getOffset(int n) {
        byte[] d = getData();
        int count = (d[0] & 0xff) << 8 | d[1] & 0xff;
        if (n < 0 || n > count)
            return d.length;
        int p = 2 + 4 * n;
        return 2 + 4 * count + 4
                + ((d[p] & 0xff) << 24 | (d[p + 1] & 0xff) << 16 | (d[p + 2] & 0xff) << 8 | d[p + 3] & 0xff);
    }

    public DataInputStream openStream(int n) throws IOException {
        load();
        int start = getOffset(n);
        return new DataInputStream(new ByteArrayInputStream(data, start, getOffset(n + 1) - start));
    }

    /** Entries are served from memory: no stream is held open. */
    public void closeStream() {
    }

    public Image getImage(int n) {
        return getImage(n, (byte) -1, 100);
    }

    /**
     * Entry n as an Image, also left in image. effect -1 is none, else an index into
     * GameEngine.themes; level is the opacity in percent. An n outside the pack keeps the old image.
     */
    public Image getImage(int n, byte effect, int level) {
        byte[] d = getData();
        if (n < 0 || n >= ((d[0] & 0xff) << 8 | d[1] & 0xff))
            return image;
        Integer key = new Integer(n << 16 | (effect & 0xff) << 8 | level);
        Image img = (Image) cache.get(key);
        if (img == null) {
            int start = getOffset(n);
            int length = getOffset(n + 1) - start;
            if (effect < 0) {
                img = Image.createImage(d, start, length);
            } else {
                byte[] png = new byte[length];
                System.arraycopy(d, start, png, 0, length);
                img = GameEngine.themes[effect].apply(png);
            }
            if (level < 100) {
                int w = img.getWidth();
                int h = img.getHeight();
                int[] rgb = new int[w * h];
                img.getRGB(rgb, 0, w, 0, 0, w, h);
                for (int i = 0; i < rgb.length; i++)
                    rgb[i] = ((rgb[i] >>> 24) * level / 100) << 24 | rgb[i] & 0xffffff;
                img = Image.createRGBImage(rgb, w, h, true);
            }
            cache.put(key, img);
        }
        return image = img;
    }

    public void clearCache() {
        cache.clear();
    }

    public void release() {
        data = null;
    }
}
