package app.sprite.frame;

import app.resource.ImageResource;

/**
 * General Animation Class
 */
public final class SimpleGroups {
    /**
     * Up to frameCount parsed frames. Once every slot is used, slots are replaced in turn starting
     * at nextSlot.
     */
    private SpriteFrame[] frames; //All cached frames
    private SpriteFrame currentFrame; //The frame being displayed
    private int frameCount = 0; //Capacity of the frame cache
    private int nextSlot = 0; //Next Caching Position
    private ImageResource pack;//Animation Resource Files

    /**
     * A load failure is printed, and the frame cache is set up anyway.
     */
    public SimpleGroups(String fileName, int storeId) { //Load the resource file and set up the frame cache
        try {
            pack = new ImageResource(fileName);
            pack.load();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The array length and every loop bound in getFrame come from this value.
        frameCount = 50;
        frames = new SpriteFrame[frameCount];
        currentFrame = null;
    }

    //Draw the current frame
    public final void drawFrame(int x, int y, int transform, boolean limit) {
        if (currentFrame == null) {
            return;
        }
        // Always draws with transform 0, whatever transform holds.
        currentFrame.draw(x, y, 0, false);
    }

    //Draw the current frame with transformations and special effects control
    public final void drawFrameAt(int x, int y, int transform, boolean limit, int effect, int effectLevel) {
        if (currentFrame == null) {
            return;
        }
        currentFrame.drawWithParams(x, y, transform, false, effect, effectLevel);
    }

    public final void drawFramePainted(int x, int y, int transform, boolean limit, int effect, int effectLevel, HudPainter hud) {
        if (currentFrame == null) {
            return;
        }
        // Always passes effect -1 and level 100, whatever the arguments are.
        currentFrame.drawWithCallback(x, y, 0, false, -1, 100, hud);
    }

    //Get the width of the current frame
    public final int getWidth() {
        if (currentFrame != null) {
            return currentFrame.width;
        }
        // -1 means no frame is selected. The offsets fall back to 0 instead.
        return -1;
    }

    //Get the current frame height
    public final int getHeight() {
        if (currentFrame != null) {
            return currentFrame.height;
        }
        return -1;
    }

    //Gets the x-direction offset for the current frame
    public final int getOffsetX() {
        if (currentFrame != null) {
            return currentFrame.offsetX;
        }
        return 0;
    }

    //Gets the y-direction offset for the current frame
    public final int getOffsetY() {
        if (currentFrame != null) {
            return currentFrame.offsetY;
        }
        return 0;
    }

    /**
     * Looks in the current frame, then the cache, then a free slot, then evicts. The frame
     * returned becomes the current one.
     */
    public final SpriteFrame getFrame(int index) {
        if (currentFrame != null && currentFrame.id == index) //Check the current frame
        {
            return currentFrame;
        }

        for (int i = 0; i < frameCount; i++) //Check the cache
        {
            if (frames[i] != null && frames[i].id == index) {
                currentFrame = frames[i];
                return currentFrame;
            }
        }

        for (int i = 0; i < frameCount; i++) //Check if there is space left
        {
            if (frames[i] == null) {
                frames[i] = new SpriteFrame(index);
                frames[i].parse(pack.getData(), pack.getOffset(index));
                currentFrame = frames[i];
                return currentFrame;
            }
        }

        // Slots fill in order 0..49 and nextSlot starts at 0, so the oldest-filled slot goes
        // first: the 51st frame replaces slot 0 and the 52nd replaces slot 1.
        currentFrame = null; //Cache full read new frame data

        currentFrame = new SpriteFrame(index);
        currentFrame.parse(pack.getData(), pack.getOffset(index));

        // The evicted frame is cleared, so anyone still holding it sees partCount 0 and draws
        // nothing.
        frames[nextSlot].clear();
        frames[nextSlot] = null;
        frames[nextSlot] = currentFrame;

        nextSlot++;
        nextSlot %= frameCount;

        return currentFrame;
    }
}
