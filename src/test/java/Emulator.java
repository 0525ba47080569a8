/*
 * Launches the suite jar once per JVM and lets tests drive it. start boots the emulator and waits
 * for the first screen, press sends a key down and then up, and waitFor polls a condition until a
 * deadline. The remaining helpers read, write or call members of the MIDlet's objects by name,
 * walking up the superclass chain so that private and inherited members such as FighterBody's x
 * are reached too.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite jar in MicroEmulator (its Headless launcher, through its own MIDlet class loader)
 * in this JVM, and reaches the running MIDlet. Its classes come from that class loader, so tests
 * reach them by reflection.
 */
public final class Emulator {

    /**
     * Negative key codes for the arrows, fire and the two soft keys; number keys are sent as their
     * character, such as '5'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static Object midlet;

    public static synchronized Object start() {
        // Only the first call boots the emulator, so every test shares one running MIDlet whose
        // screen is wherever the last test left it.
        if (midlet == null) {
            Headless.main(new String[]{"target/arena-fighters.jar"});
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 30000);
            midlet = MIDletBridge.getCurrentMIDlet();
            waitScreen(11);
        }
        return get(midlet, "session");
    }

    public static Object menu() {
        Object session = start();
        // Key '1' is sent only while screen 11 still shows, so menu works both on a fresh launch
        // and after earlier tests.
        if (screen() == 11) {
            press('1');
        }
        waitScreen(12);
        return session;
    }

    public static int screen() {
        Object session = get(midlet, "session");
        // -1 while the MIDlet has no session yet.
        return session == null ? -1 : (Integer) get(session, "screen");
    }

    public static void waitScreen(int screen) {
        // A screen counts as reached only once inputEnabled is also true, so the keys sent next
        // meet a screen that takes them.
        waitFor("screen " + screen, () -> screen() == screen
                && (Boolean) get(get(midlet, "session"), "inputEnabled"), 30000);
    }

    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(keyCode);
        // The 150 ms gives the MIDlet time to handle the key before callers read its fields.
        pause(150);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        // The condition is tested before each 50 ms sleep, so one already true returns at once;
        // the timeout throws AssertionError so that it fails a test like an assertion.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); pause(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    public static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches by name and argument count only, so the first such overload found wins,
                // and a boxed Integer is unboxed for an int parameter.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new IllegalArgumentException(name);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
