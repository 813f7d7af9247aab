/*
 * Runs the game's frame loop on a full-screen canvas and holds shared helpers that other code
 * calls statically: key state, drawing, music, random numbers, table-based trigonometry and a
 * 120-byte save record. run asks for a repaint every 70 ms. Each paint shows the pause screen,
 * advances loading through GameLogic, or runs one engine frame and then updates the key bits. Key
 * events set pending values and bit fields that paint consumes, and the static graphics field is
 * valid only during paint. loadTables must run before sin, cos or atan2Degrees, and loadRecord
 * must run before readRecord or writeRecord.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import app.stage.GameEngine;
import app.stage.GameLogic;
import app.stage.STA;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Created by the constructor; the key handlers and paint forward to it.
     */
    private static GameEngine engine;
    /**
     * Set at the start of paint and cleared at its end, so fillScreen and drawRotated work only
     * while a paint is in progress.
     */
    public static Graphics graphics;
    public static Font font;
    public static int fontHeight;
    /**
     * The key that was pending when the current frame began, or the reset value 268435455 when
     * there was none.
     */
    public static int lastKey;
    public static int pressedKey;
    private static int releasedKey;
    private static int pendingKey;
    /**
     * Holds one bit per key index from GameEngine.keyToIndex. A bit is set on press and cleared in
     * the frame that sees the release.
     */
    public static int heldKeys;
    private static int pressedBits;
    private static int releasedBits;
    private static boolean paused;
    private static boolean foreground;
    /**
     * Holds entries for 0 to 90 degrees, read by loadTables.
     */
    private static int[] sinTable;
    /**
     * Entry 90 is set to Integer.MAX_VALUE rather than read from the stream.
     */
    private static int[] tanTable;
    /**
     * The 120-byte record kept in memory; writeRecord edits it and saveRecord stores it.
     */
    private static byte[] saveData;
    private static Sprite sprite;
    private static Image spriteImage;
    private static Random random;
    private static SoundPlayer currentMusic;
    /**
     * Passed directly to VolumeControl.setLevel. A value of 0 also keeps playMusic from starting
     * anything.
     */
    public static int soundVolume = 50;
    private static boolean stopRequested;
    /**
     * Reset by each key press and incremented once per engine frame.
     */
    public static int framesSinceKey;
    
    public GameCanvas() {
        GameCanvas.engine = new GameEngine(this);
        // 268435455 is the empty value for every key field; paint compares against it and resets
        // the fields to it.
        GameCanvas.lastKey = 268435455;
        GameCanvas.pressedKey = 268435455;
        GameCanvas.releasedKey = 268435455;
        GameCanvas.pendingKey = 268435455;
        GameCanvas.framesSinceKey = 0;
        GameCanvas.heldKeys = 0;
        GameCanvas.pressedBits = 0;
        GameCanvas.releasedBits = 0;
        GameCanvas.stopRequested = false;
        // Seeded from the clock, so the sequence differs between runs.
        GameCanvas.random = new Random(System.currentTimeMillis());
        setForeground(true);
        this.getWidth();
        this.getHeight();
    }
    
    public static void requestStop() {
        GameCanvas.stopRequested = true;
    }
    
    /**
     * The loop ends when requestStop is called or when it throws, and the app is then closed
     * through notifyDestroyed.
     */
    public final synchronized void run() {
        try {
            while (!GameCanvas.stopRequested) {
                // Repaint, then busy-wait until the 70 ms frame is over
                final long frameEnd = System.currentTimeMillis() + 70L;
                this.repaint();
                while (frameEnd > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        }
        catch (Exception ex) {}
        STA.instance.notifyDestroyed();
    }
    
    public final void showNotify() {
    }
    
    public static void setForeground(final boolean foreground) {
        GameCanvas.foreground = foreground;
        GameCanvas.paused = false;
    }
    
    /**
     * Pauses once and saves the engine's page. Later calls while still paused return early, so the
     * page is not saved twice.
     */
    public final void hideNotify() {
        if (GameCanvas.paused) {
            return;
        }
        // The assignment always yields true, so this line only checks that the engine exists.
        if ((GameCanvas.paused = true) && GameCanvas.engine != null) {
            GameCanvas.engine.savePage();
        }
    }
    
    /**
     * The engine gets the key at once, while the bit fields and pendingKey wait for the next
     * paint.
     */
    protected final void keyPressed(final int keyCode) {
        GameCanvas.pendingKey = keyCode;
        GameCanvas.pressedKey = keyCode;
        GameCanvas.framesSinceKey = 0;
        GameCanvas.engine.dispatchKey(keyCode);
        final int keyIndex;
        // A key with a negative index from keyToIndex still reaches the engine but sets no bits.
        if ((keyIndex = GameEngine.keyToIndex(keyCode)) > -1) {
            GameCanvas.pressedBits |= 1 << keyIndex;
            GameCanvas.heldKeys |= 1 << keyIndex;
        }
    }
    
    /**
     * Release only records the key; paint clears pressedKey and the held bit afterward. So a key
     * pressed and released within one frame still reads as held for that frame.
     */
    protected final void keyReleased(final int keyCode) {
        GameCanvas.releasedKey = keyCode;
        final int keyIndex;
        if ((keyIndex = GameEngine.keyToIndex(keyCode)) > -1) {
            GameCanvas.releasedBits |= 1 << keyIndex;
        }
    }
    
    public final void paint(final Graphics graphics) {
        GameCanvas.graphics = graphics;
        if (GameCanvas.sprite == null) {
            // A blank 10 by 10 image serves as the sprite's idle frame; drawRotated swaps real
            // images in and out.
            GameCanvas.sprite = new Sprite(GameCanvas.spriteImage = Image.createImage(10, 10));
        }
        // The clip is fixed at 240 by 320, whatever size the canvas reports.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.setFont(GameCanvas.font);
        // While paused in the foreground, only the pause screen is drawn. Key code -6 resumes and
        // restores the engine's page. Every key field is reset, so the resuming key does not reach
        // the game.
        if (GameCanvas.paused && GameCanvas.foreground) {
            GameLogic.drawPauseScreen();
            if (GameCanvas.pendingKey == -6) {
                GameCanvas.paused = false;
                if (GameCanvas.engine != null) {
                    GameCanvas.engine.restorePage();
                }
            }
            GameCanvas.pendingKey = 268435455;
            GameCanvas.releasedKey = 268435455;
            GameCanvas.pressedKey = 268435455;
            return;
        }
        // A negative loadStep runs a normal engine frame; otherwise each paint performs one
        // loading step.
        if (GameLogic.loadStep < 0) {
            GameCanvas.engine.applyPendingState();
            GameCanvas.lastKey = GameCanvas.pendingKey;
            GameCanvas.pendingKey = 268435455;
            // Only bits 0 to 19 are cleared, so key indices must stay below 20.
            for (int i = 0; i < 20; ++i) {
                GameCanvas.pressedBits &= ~(1 << i);
            }
            GameCanvas.engine.paint(GameCanvas.graphics);
            ++GameCanvas.framesSinceKey;
            if (GameCanvas.releasedKey != 268435455) {
                GameCanvas.releasedKey = 268435455;
                GameCanvas.pressedKey = 268435455;
            }
            // Held bits are dropped only for keys whose release has arrived, and only after the
            // engine has painted this frame.
            for (int j = 0; j < 20; ++j) {
                if ((GameCanvas.releasedBits >> j & 0x1) > 0) {
                    GameCanvas.releasedBits &= ~(1 << j);
                    GameCanvas.heldKeys &= ~(1 << j);
                }
            }
        }
        else {
            GameCanvas.lastKey = GameCanvas.pendingKey;
            GameCanvas.pendingKey = 268435455;
            try {
                GameLogic.loadNext();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (GameCanvas.releasedKey != 268435455) {
                GameCanvas.releasedKey = 268435455;
                GameCanvas.pressedKey = 268435455;
            }
        }
        // Prevents drawing through a graphics object after paint has returned.
        GameCanvas.graphics = null;
    }
    
    public static void fillScreen(final int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
    }
    
    /**
     * With no transform, the image is drawn directly with anchor 20, which is top-left. Other
     * transforms go through the shared sprite, which is then reset to its blank image and
     * TRANS_NONE so the next call starts untransformed.
     */
    public static void drawRotated(final Image image, final int x, final int y, final int transform) {
        if (transform == Sprite.TRANS_NONE) {
            GameCanvas.graphics.drawImage(image, x, y, 20);
            return;
        }
        GameCanvas.sprite.setImage(image, image.getWidth(), image.getHeight());
        GameCanvas.sprite.setTransform(transform);
        GameCanvas.sprite.setPosition(x, y);
        GameCanvas.sprite.paint(GameCanvas.graphics);
        GameCanvas.sprite.setImage(GameCanvas.spriteImage, 10, 10);
        GameCanvas.sprite.setTransform(Sprite.TRANS_NONE);
    }
    
    /**
     * Does nothing at volume 0. Otherwise it stops the current track and plays the given one once,
     * and records it as currentMusic only if starting did not throw.
     */
    public static void playMusic(final SoundPlayer currentMusic, final boolean b) {
        if (GameCanvas.soundVolume == 0) {
            return;
        }
        stopMusic();
        if (currentMusic == null) {
            return;
        }
        try {
            currentMusic.play();
            currentMusic.playOnce();
            GameCanvas.currentMusic = currentMusic;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Stops the shared player only when a track was recorded here.
     */
    public static void stopMusic() {
        if (GameCanvas.currentMusic != null) {
            try {
                SoundPlayer.stopAll();
            }
            catch (Exception ex) {}
            GameCanvas.currentMusic = null;
        }
    }
    
    /**
     * Returns a value from min to max inclusive. For example, min 3 and max 5 take the remainder
     * modulo 3 and add 3, giving 3, 4 or 5.
     */
    public static int randomRange(final int min, final int max) {
        return Math.abs(GameCanvas.random.nextInt()) % (max - min + 1) + min;
    }
    
    public static int random() {
        return Math.abs(GameCanvas.random.nextInt());
    }
    
    public static int randomSmall(final int n) {
        // The mask 0x3E7 keeps the result between 0 and 999.
        return Math.abs(GameCanvas.random.nextInt()) & 0x3E7;
    }
    
    /**
     * Reads 91 unsigned shorts for sin and then 90 for tan, in that order. Any failure is rethrown
     * unchecked.
     */
    public static void loadTables(final DataInputStream dataInputStream) {
        try {
            GameCanvas.sinTable = new int[91];
            GameCanvas.tanTable = new int[91];
            for (int i = 0; i < 91; ++i) {
                GameCanvas.sinTable[i] = dataInputStream.readUnsignedShort();
            }
            for (int j = 0; j < 90; ++j) {
                GameCanvas.tanTable[j] = dataInputStream.readUnsignedShort();
            }
            GameCanvas.tanTable[90] = Integer.MAX_VALUE;
        }
        catch (Throwable thrown) {
            throw GameCanvas.<RuntimeException>rethrow(thrown);
        }
    }
    
    /**
     * For example, -30 becomes 330 and 725 becomes 5.
     */
    public static int normalizeAngle(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        return angle % 360;
    }
    
    /**
     * Expects an angle from 0 to 359. The quadrant selects a mirrored table index and a sign, so
     * 200 gives -sinTable[20]. Angles of 360 or more return 0, so callers normalize first.
     */
    public static int sin(final int angle) {
        switch (angle / 90) {
            case 0: {
                return GameCanvas.sinTable[angle];
            }
            case 1: {
                return GameCanvas.sinTable[180 - angle];
            }
            case 2: {
                return -GameCanvas.sinTable[angle - 180];
            }
            case 3: {
                return -GameCanvas.sinTable[360 - angle];
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Uses the same quadrant scheme as sin, shifted by 90 degrees. For example, 100 gives
     * -sinTable[10] and 300 gives sinTable[30].
     */
    public static int cos(final int angle) {
        switch (angle / 90) {
            case 0: {
                return GameCanvas.sinTable[90 - angle];
            }
            case 1: {
                return -GameCanvas.sinTable[angle - 90];
            }
            case 2: {
                return -GameCanvas.sinTable[270 - angle];
            }
            case 3: {
                return GameCanvas.sinTable[angle - 270];
            }
            default: {
                return 0;
            }
        }
    }
    
    // Angle in degrees of the vector (x, y), found by searching the tangent table
    public static int atan2Degrees(final int x, final int y) {
        if (x == 0) {
            if (y >= 0) {
                return 90;
            }
            return 270;
        }
        else {
            // The ratio |y/x| times 1024 is compared with each tan entry in turn. The first index
            // not below it is mapped to its quadrant; for example, x < 0 and y >= 0 gives 180
            // minus that index.
            final int abs = Math.abs((y << 10) / x);
            for (int i = 0; i < 90; ++i) {
                if (abs <= GameCanvas.tanTable[i]) {
                    if (y >= 0) {
                        if (x > 0) {
                            return i;
                        }
                        return 180 - i;
                    }
                    else {
                        if (x > 0) {
                            return 360 - i;
                        }
                        return i + 180;
                    }
                }
            }
            // When no entry up to index 89 is large enough, the vector is treated as vertical.
            if (y >= 0) {
                return 90;
            }
            return 270;
        }
    }
    
    // Bitwise integer square root of n shifted left by 20 bits
    public static final long isqrt(long n) {
        // Scaling by 2^20 makes the result the square root times 1024, so n = 4 gives 2048. Each
        // of the 32 passes takes the next two bits from the top and decides one bit of the result.
        n <<= 20;
        long root = 0L;
        long remainder = 0L;
        for (int i = 0; i < 32; ++i) {
            root <<= 1;
            remainder = (remainder << 2) + (n >>> 62);
            n <<= 2;
            if (root + root + 1L <= remainder) {
                remainder -= root + root + 1L;
                ++root;
            }
        }
        return (int)root;
    }
    
    /**
     * Moving past the end goes to 0 when wrap is set and otherwise stays at count - 1. For
     * example, (4, 5, true) gives 0.
     */
    public static int nextIndex(int i, final int count, final boolean wrap) {
        if (++i >= count) {
            i = (wrap ? 0 : (count - 1));
        }
        return i;
    }
    
    /**
     * Going below 0 moves to count - 1 with wrap and otherwise stays at 0.
     */
    public static int previousIndex(int i, final int count, final boolean wrap) {
        if (--i < 0) {
            i = (wrap ? (count - 1) : 0);
        }
        return i;
    }
    
    /**
     * Overwrites record 1 with the whole buffer, so loadRecord must have created that record
     * first. Failures are ignored.
     */
    public static void saveRecord() {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("SteelTroops_v1.0", true)) == null) {
                return;
            }
            recordStore.setRecord(1, GameCanvas.saveData, 0, GameCanvas.saveData.length);
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }
    
    public static void loadRecord() {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("SteelTroops_v1.0", true)) == null) {
                return;
            }
            if (recordStore.getNumRecords() == 0) {
                GameCanvas.saveData = null;
                // A new store gets 120 zero bytes as its first record, which RMS numbers 1, the ID
                // that saveRecord and the else branch use.
                recordStore.addRecord(GameCanvas.saveData = new byte[120], 0, 120);
            }
            else {
                GameCanvas.saveData = null;
                GameCanvas.saveData = recordStore.getRecord(1);
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }
    
    // Field descriptor: low 4 bits are the byte width, the rest the base offset; index picks the entry
    public static int readRecord(final int field, final int index) {
        // For example, field 0x52 has width 2 and offset 5, so index 3 reads bytes 11 and 12, low
        // byte first.
        final int width = field & 0xF;
        final int offset = field >> 4;
        // A start at or past byte 120 reads as 0, and a field that runs past the end is cut off
        // there.
        if (offset + index * width >= 120) {
            return 0;
        }
        int i = offset + index * width;
        int value = 0;
        int byteCount = 0;
        while (i < 120 && byteCount < width) {
            value |= (GameCanvas.saveData[i] & 0xFF) << (byteCount << 3);
            ++byteCount;
            ++i;
        }
        return value;
    }
    
    /**
     * Stores the value low byte first, with the same layout as readRecord. High bytes beyond the
     * width are dropped, so 0x1234 with width 1 stores 0x34. Only memory changes until saveRecord
     * runs.
     */
    public static void writeRecord(int value, final int field, final int index) {
        final int width = field & 0xF;
        final int offset = field >> 4;
        if (offset + index * width >= 120) {
            return;
        }
        int i = offset + index * width;
        int byteCount = 0;
        while (i < 120 && byteCount < width) {
            GameCanvas.saveData[i] = (byte)(value & 0xFF);
            value >>= 8;
            ++byteCount;
            ++i;
        }
    }
    
    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
    
    static {
        // One small plain system font is shared by all text drawing, and its height is cached.
        GameCanvas.fontHeight = (GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
    }
}
