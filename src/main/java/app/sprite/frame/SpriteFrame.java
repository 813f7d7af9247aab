package app.sprite.frame;

import app.data.ResourceLoader;
import app.game.GameCanvas;
import app.draw.ImageDrawer;
import app.resource.ImageResource;

/**
 * General frame structure
 */
public final class SpriteFrame {
    /**
     * A frame is a list of parts positioned relative to the frame.
     */
    private int partCount; //The number of parts to a frame
    protected int width; //The width of a frame
    protected int height; //The height of a frame
    protected int offsetX; //The offset value in the X direction for a frame
    protected int offsetY; //The offset value in the y-direction for a frame
    /**
     * Low 12 bits select the image, or the fill kind for type 99. Bits 12-14 are the transform
     * passed to ImageDrawer, so flags 0x300F mean image 15, transform 3.
     */
    private int[] partFlags; //The special information bits of each part
    private int[] partX; //The x coordinate of each part
    private int[] partY; //The y coordinate of each part
    //Resource store id of each part, 98 and 99 mark special parts
    private int[] partType;
    protected int id = 0; //ID corresponding to this frame
    private ImageResource store = null; //Managing Actor Animation Resources

    protected SpriteFrame(int id) {
        this.id = id;
    }

    /**
     * With partCount 0 every draw loop does nothing. id and the offsets are kept.
     */
    protected final void clear() //Release Frame, cache removal
    {
        partCount = 0;
        width = 0;
        height = 0;
        partFlags = null;
        partX = null;
        partY = null;
        store = null;

        partType = null;
    }

    protected final void draw(int x, int y, int transform, boolean diff) //Draw a frame
    {
        // Parts are drawn from last to first, so part 0 ends up on top.
        for (int i = partCount - 1; i >= 0; i--) {
            int flag = partFlags[i] & 0xfff;
            //Processing special tiles
            if (partType[i] == 99) {
                switch (flag) {
                    case 0: //Fill a 100x100 black rectangle
                    {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.fillRect(partX[i] + x, partY[i] + y, 100, 100);
                        break;
                    }
                    case 1: //Fill the full screen with black
                    {
                        GameCanvas.fillScreen(0);
                        break;
                    }
                    case 2: //Fill a 100x100 red rectangle
                    {
                        GameCanvas.graphics.setColor(0xff0000);
                        GameCanvas.graphics.fillRect(partX[i] + x, partY[i] + y, 100, 100);
                        break;
                    }
                    case 3: //Fill the full screen with red
                    {
                        GameCanvas.fillScreen(0xff0000);
                        break;
                    }
                    case 4: //Fill a 100x100 white rectangle
                    {
                        GameCanvas.graphics.setColor(0xffffff);
                        GameCanvas.graphics.fillRect(partX[i] + x, partY[i] + y, 100, 100);
                        break;
                    }
                    case 5: //Fill the full screen with white
                    {
                        GameCanvas.fillScreen(0xffffff);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // A store that returns null makes this part be skipped. The store field only
                // holds the last store used.
                store = ResourceLoader.getStore(partType[i]);
                if (store != null) {
                    // Store 11 image 15 always gets effect -1 at level 70.
                    if (partType[i] == 11 && flag == 15) {
                        store.getImage(flag, (byte) -1, 70);
                    } else {
                        store.getImage(flag);
                    }
                    // The part offset and the frame origin are passed separately, together with
                    // the frame size and transform.
                    ImageDrawer.drawImage(store.image, partX[i], partY[i], x, y, width, height, partFlags[i] >> 12 & 7, transform);
                }
            }
        }
    }

    /**
     * Same as draw, except normal parts use the given effect and level. Store 11 image 15 still
     * keeps effect -1 at 70.
     */
    protected final void drawWithParams(int x, int y, int transform, boolean diff, int effect, int effectLevel) //Drawing frames Adding special control (overloading)
    {
        for (int i = partCount - 1; i >= 0; i--) {
            int flag = partFlags[i] & 0xfff;
            //Processing special tiles
            if (partType[i] == 99) {
                switch (flag) {
                    case 0: //Fill a 100x100 black rectangle
                    {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.fillRect(partX[i] + x, partY[i] + y, 100, 100);
                        break;
                    }
                    case 1: //Fill the full screen with black
                    {
                        GameCanvas.fillScreen(0);
                        break;
                    }
                    case 2: //Fill a 100x100 red rectangle
                    {
                        GameCanvas.graphics.setColor(0xff0000);
                        GameCanvas.graphics.fillRect(partX[i] + x, partY[i] + y, 100, 100);
                        break;
                    }
                    case 3: //Fill the full screen with red
                    {
                        GameCanvas.fillScreen(0xff0000);
                        break;
                    }
                    case 4: //Fill a 100x100 white rectangle
                    {
                        GameCanvas.graphics.setColor(0xffffff);
                        GameCanvas.graphics.fillRect(partX[i] + x, partY[i] + y, 100, 100);
                        break;
                    }
                    case 5: //Fill the full screen with white
                    {
                        GameCanvas.fillScreen(0xffffff);
                        break;
                    }
                }
            } else {
                store = ResourceLoader.getStore(partType[i]);
                if (store != null) {
                    if (partType[i] == 11 && flag == 15) {
                        store.getImage(flag, (byte) -1, 70);
                    } else {
                        store.getImage(flag, (byte) effect, effectLevel);
                    }
                    ImageDrawer.drawImage(store.image, partX[i], partY[i], x, y, width, height, partFlags[i] >> 12 & 7, transform);
                }
            }
        }
    }

    //Widget rendering
    protected final void drawWithCallback(int x, int y, int transform, boolean diff, int effect, int effectLevel, HudPainter callback) {
        // Type 98 parts go to callback at absolute positions, so callback must be non-null for
        // frames that have them. This method has no store 11 image 15 special case.
        for (int i = partCount - 1; i >= 0; i--) {
            int flag = partFlags[i] & 0xfff;
            //Processing special tiles
            if (partType[i] == 99) {
                switch (flag) {
                    case 0: //Fill a 100x100 black rectangle
                    {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.fillRect(partX[i] + x, partY[i] + y, 100, 100);
                        break;
                    }
                    case 1: //Fill the full screen with black
                    {
                        GameCanvas.fillScreen(0);
                        break;
                    }
                    case 2: //Fill a 100x100 red rectangle
                    {
                        GameCanvas.graphics.setColor(0xff0000);
                        GameCanvas.graphics.fillRect(partX[i] + x, partY[i] + y, 100, 100);
                        break;
                    }
                    case 3: //Fill the full screen with red
                    {
                        GameCanvas.fillScreen(0xff0000);
                        break;
                    }
                    case 4: //Fill a 100x100 white rectangle
                    {
                        GameCanvas.graphics.setColor(0xffffff);
                        GameCanvas.graphics.fillRect(partX[i] + x, partY[i] + y, 100, 100);
                        break;
                    }
                    case 5: //Fill the full screen with white
                    {
                        GameCanvas.fillScreen(0xffffff);
                        break;
                    }
                }
            } else if (partType[i] == 98) {
                callback.drawHud(flag, x + partX[i], y + partY[i]);
            } else //Normal drawing
            {
                store = ResourceLoader.getStore(partType[i]);
                if (store != null) {
                    store.getImage(flag, (byte) effect, effectLevel);
                    ImageDrawer.drawImage(store.image, partX[i], partY[i], x, y, width, height, partFlags[i] >> 12 & 7, transform);
                }
            }
        }
    }

    /**
     * Layout: part count byte, then width, height, offsetX, offsetY as shorts (9 bytes). Each part
     * adds flags short, type byte, x short, y short (7 bytes), so 2 parts take 23 bytes. Errors
     * are swallowed and leave whatever was already read.
     */
    protected final void parse(byte[] buffer, int offset) //Frame data acquisition
    {
        try {
            int index = offset; //Array access subscripts
            // Unsigned, 0-255 parts.
            partCount = buffer[index++] & 0xff; //Number of parts
            width = readSignedShort(buffer, index);
            index += 2;
            height = readSignedShort(buffer, index);
            index += 2;
            offsetX = readShort(buffer, index);
            index += 2;
            offsetY = readShort(buffer, index);
            index += 2;
            partFlags = new int[partCount];
            partX = new int[partCount];
            partY = new int[partCount];
            partType = new int[partCount];
            for (int i = 0; i < partCount; i++) {
                partFlags[i] = readSignedShort(buffer, index);
                index += 2;
                // Unsigned, 0-255, so the markers 98 and 99 fit.
                partType[i] = buffer[index++] & 0xff;
                partX[i] = readShort(buffer, index);
                index += 2;
                partY[i] = readShort(buffer, index);
                index += 2;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Big-endian signed. The low byte is masked so its sign does not spread into the high byte:
     * 0xFF 0xFE gives -2.
     */
    private static short readShort(byte[] data, int start) {
        return (short) (data[start] << 8 | data[start + 1] & 0xFF);
    }

    /**
     * Same value as readShort, widened to int, so sizes and flags can come out negative.
     */
    private static int readSignedShort(byte[] data, int start) {
        return readShort(data, start);
    }

}
