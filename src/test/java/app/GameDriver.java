package app;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the game in MicroEmulator's headless device, in this JVM, and presses its keys. */
public final class GameDriver {
    private MIDlet midlet;

    /** Starts the MIDlet with the properties of the given JAD file. One start per JVM. */
    public GameDriver(final String jad) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--logCallLocation", "false", "--appclassloader", "system",
                "--rms", "memory", "--propertiesjad", jad, "--resizableDevice", "240", "320", "app.stage.STA"});
        Displayable current = null;
        for (int i = 0; i < 200 && current == null; i++) {
            this.midlet = MIDletBridge.getCurrentMIDlet();
            if (this.midlet != null) {
                current = Display.getDisplay(this.midlet).getCurrent();
            }
            Thread.sleep(50);
        }
        if (current == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    /** Waits until the condition holds, at most the given milliseconds; returns whether it held. */
    public boolean waitFor(final Condition condition, final long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.holds();
    }

    /** Presses and releases a MIDP key code, then lets a few frames pass. */
    public void press(final int keyCode) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
        da.keyPressed(keyCode);
        Thread.sleep(150);
        da.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Holds a key down for the given milliseconds. */
    public void hold(final int keyCode, final long millis) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
        da.keyPressed(keyCode);
        Thread.sleep(millis);
        da.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** The current 240x320 frame. */
    public BufferedImage frame() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /** Saves the current frame as a PNG when the system property game.frames names a folder. */
    public void save(final String name) throws Exception {
        String dir = System.getProperty("game.frames");
        if (dir != null) {
            ImageIO.write(frame(), "png", new File(dir, name + ".png"));
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
