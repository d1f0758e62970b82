import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the game from target/prison.jad in MicroEmulator's headless host (no window, record
 * stores in memory, device/prison/device.xml), once per test JVM. The emulator loads the MIDlet
 * class from prison.jar with its own class loader, so field() reads the class it runs, found
 * through the running MIDlet, never the copy in target/classes.
 */
public final class EmulatorHarness {
    public static final String JAD = "target/prison.jad";
    public static final long TIMEOUT = 20000;
    private static boolean started;
    private static Class<?> gameClass;

    private EmulatorHarness() {
    }

    /** Starts the emulator on the JAD (first call only) and waits until the MIDlet is started. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            final String[] args = {"--classpath", new File("device").toURI().toString(),
                    "--device", "prison/device.xml", new File(JAD).getAbsolutePath()};
            Thread t = new Thread(() -> Headless.main(args), "microemu-start");
            t.setDaemon(true);
            t.start();
        }
        waitFor("the MIDlet of " + JAD + " to start", TIMEOUT, () -> gameClass() != null);
    }

    /** The MIDlet class the emulator loaded, kept once seen (it stays after the MIDlet ends). */
    public static synchronized Class<?> gameClass() {
        if (gameClass == null && midlet() != null) {
            gameClass = midlet().getClass();
        }
        return gameClass;
    }

    /** Polls cond every 10 ms until it holds; fails after timeoutMillis. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what);
            }
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The game MIDlet the emulator runs (set just before its startApp), or null. */
    public static MIDlet midlet() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m instanceof Launcher ? null : m;
    }

    /** A static field of the running MIDlet class, by reflection. */
    public static Object field(String name) {
        try {
            Field f = gameClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers a key press by key code, as the device's input method does. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    /** Delivers a key release by key code, as the device's input method does. */
    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    private static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }
}
