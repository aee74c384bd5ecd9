/*
 * Drives a windowless MicroEmulator for tests. start() launches it once, waits up to 20 s for the
 * cMIDlet to become current, and loads GameCanvas through that MIDlet's own class loader, so
 * reflection reaches the classes that are actually running. The other helpers read and write
 * GameCanvas's static fields, invoke its static methods and feed key events to the object in the
 * MIDlet's static canvas field. frames and waitPhase poll tickCounter and gamePhase, so start()
 * has to run before any of them.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no window, as README's start command does, and reaches
 * into the running MIDlet's classes (MicroEmulator loads them through its own class loader).
 */
public final class Harness {
    static MIDlet midlet;
    static Class<?> game;

    /**
     * Being synchronized and returning early once midlet is set, repeated calls from several tests
     * start the emulator only once.
     */
    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "cMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        // Early on the current MIDlet can be null or a different MIDlet, so the class name is
        // checked as well.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet.getClass().getName().indexOf("cMIDlet") < 0) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            // Only the name and the number of arguments are matched, so among overloads of the
            // same arity the first one reflection returns is invoked, as a static call with a null
            // receiver.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object canvas() throws Exception {
        return field(midlet.getClass(), "canvas").get(null);
    }

    static void key(String event, int keyCode) throws Exception {
        Method m = game.getDeclaredMethod(event, int.class);
        m.setAccessible(true);
        m.invoke(canvas(), keyCode);
    }

    // Presses and releases a key the way the phone does, with a frame or two between.
    static void press(int keyCode) throws Exception {
        key("keyPressed", keyCode);
        frames(2);
        key("keyReleased", keyCode);
        frames(2);
    }

    // A field of a unit, booleans as 0 or 1.
    static int of(Object unit, String name) throws Exception {
        Object value = field(unit.getClass(), name).get(unit);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static void frames(int n) throws Exception {
        int start = getInt("tickCounter");
        long end = System.currentTimeMillis() + 5000;
        // Waits for tickCounter to advance by n, but returns without error after 5 s even if the
        // game stalls, so callers cannot tell the two outcomes apart.
        while (getInt("tickCounter") < start + n && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    static boolean waitPhase(int phase, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // On timeout this returns false rather than throwing, which leaves the decision to the
        // caller.
        while (getInt("gamePhase") != phase) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
