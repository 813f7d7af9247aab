/*
 * Sets up MicroEmulator's device, display size, fonts and record stores once per JVM, so that MIDP
 * classes can be used with no MIDlet running. The context gives a display with no window, the
 * desktop input method and font manager, and resources taken from the test class path.
 */
package app;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** The MicroEmulator device, fonts and record stores, without a running MIDlet. */
public final class MidpEnv {
    private static boolean done;

    /**
     * Being synchronized with the done flag makes repeated or concurrent calls set up only once;
     * the sizes of any later call are ignored.
     */
    public static synchronized void init(final int w, final int h) throws Exception {
        if (done) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            // Every platformRequest returns false, so no request is ever carried out.
            public InputStream getResourceAsStream(String name) { return MidpEnv.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        // Record stores are kept in memory only, so nothing written lasts past this JVM.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceImpl dev = DeviceImpl.create(ctx, MidpEnv.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        common.setDevice(dev);
        ((DeviceDisplayImpl) dev.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
        done = true;
    }
}
