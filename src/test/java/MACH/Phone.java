package MACH;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator's headless launcher (org.microemu.app.Headless) inside the test JVM,
 * on the same 240x320 device as the phone window. The system class loader is used, so a test can cast
 * the MIDlet to its class. The emulator's event thread calls paint, keyPressed and keyReleased.
 */
public final class Phone {
    /** Key codes of MicroEmulator's devices; the keys '0'..'9', '*' and '#' send their character code. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private final String midletClass;
    private final Common emulator;
    private MIDlet midlet;

    /** The game MACH.MACH_2; rmsDir as in the other constructor. */
    public Phone(File rmsDir) {
        this("MACH.MACH_2", rmsDir);
    }

    /** rmsDir null: record stores are kept in memory as long as this Phone lives; else they are files in rmsDir. */
    public Phone(String midletClass, final File rmsDir) {
        this.midletClass = midletClass;
        new Headless(); // its constructor makes the emulator (Common) with a display-less context
        emulator = (Common) MIDletBridge.getMicroEmulator();
        emulator.initParams(new ArrayList<>(Arrays.asList("--appclassloader", "system", "--rms", "memory",
                "--resizableDevice", "240", "320", midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (rmsDir != null) {
            emulator.setRecordStoreManager(new FileRecordStoreManager() {
                protected File getSuiteFolder() {
                    return rmsDir;
                }
            });
        }
    }

    /** Stops the MIDlet if it runs, then constructs a new one and calls its startApp, on this thread. */
    @SuppressWarnings("unchecked")
    public <T extends MIDlet> T start() throws Exception {
        stop();
        emulator.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || m == midlet || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException(midletClass + " did not start (see the log above)");
        }
        midlet = m;
        return (T) m;
    }

    /** True once the MIDlet called notifyDestroyed or was ended by stop(). */
    public boolean destroyed() {
        return midlet == null || MIDletBridge.getMIDletContext(midlet) == null;
    }

    /**
     * Calls the MIDlet's destroyApp(true) while its screen still paints, then waits up to 3 s for it to
     * call notifyDestroyed; if it does not, the emulator destroys it (destroyApp(true) again, screen closed).
     */
    public void stop() throws Exception {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context == null) {
            return;
        }
        Method destroyApp = MIDlet.class.getDeclaredMethod("destroyApp", boolean.class);
        destroyApp.setAccessible(true);
        destroyApp.invoke(midlet, true);
        try {
            waitUntil(this::destroyed, 3000);
        } catch (AssertionError e) {
            context.getMIDletAccess().destroyApp(true);
        }
    }

    /** Queues the key event for the Display's event thread, as the emulator's input method does. */
    public void press(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    public void release(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    public void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** The device screen as last painted (the live image, not a copy); null before the first paint. */
    public BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }

    public static void waitUntil(Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            Thread.sleep(5);
        }
    }
}
