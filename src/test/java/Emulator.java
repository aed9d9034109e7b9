// Test helper (not a test): runs game.jar in headless MicroEmulator in this JVM and reaches the emulator-loaded classes by reflection.
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

final class Emulator {
    private static ClassLoader midletLoader; // the emulator's MIDletClassLoader that loaded GameCanvas from the jar

    /** Starts the emulator once per JVM (memory RMS, 240x320) and waits until GameCanvas is the current Displayable. */
    static synchronized void start() {
        if (midletLoader != null) return;
        final String jar = System.getProperty("game.jar");
        Assert.assertNotNull("system property game.jar is not set", jar);
        System.setProperty("java.awt.headless", "true");
        // Headless.main itself adds "--rms memory"; it runs startApp on the calling thread, so give it its own.
        Thread t = new Thread(() -> Headless.main(new String[] {"--resizableDevice", "240", "320", jar}), "emulator-start");
        t.setDaemon(true);
        t.start();
        waitFor("GameCanvas to become current", () -> current() != null && current().getClass().getName().equals("GameCanvas"), 60000);
        midletLoader = current().getClass().getClassLoader();
    }

    static DisplayAccess display() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        return a == null ? null : a.getDisplayAccess();
    }

    /** The current Displayable (an object of the emulator's class loader), or null. */
    static Object current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    static Class<?> cls(String name) {
        start();
        try {
            return Class.forName(name, true, midletLoader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("class not in game.jar: " + name, e);
        }
    }

    private static Field field(String cls, String name) {
        try {
            Field f = cls(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError("no field " + cls + "." + name, e);
        }
    }

    static Object getOf(String cls, String field) {
        try {
            return field(cls, field).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getIntOf(String cls, String field) { return ((Number) getOf(cls, field)).intValue(); }

    static void setOf(String cls, String field, Object value) {
        Field f = field(cls, field);
        try {
            f.set(null, coerce(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a (possibly private) static method by name; the first overload whose parameter count and types fit the args wins. */
    static Object callOf(String cls, String method, Object... args) {
        for (Method m : cls(cls).getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (!m.getName().equals(method) || p.length != args.length) continue;
            Object[] a = new Object[args.length];
            for (int i = 0; i < a.length; i++) a[i] = coerce(args[i], p[i]);
            m.setAccessible(true);
            try {
                // A method handle, not Method.invoke: after 15 reflective calls the JDK makes an accessor
                // class that the emulator's class loader cannot load.
                return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(a);
            } catch (ClassCastException | WrongMethodTypeException e) {
                continue; // wrong overload
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no static method " + cls + "." + method + " taking " + args.length + " args");
    }

    static Object get(String field) { return getOf("GameCanvas", field); }
    static int getInt(String field) { return getIntOf("GameCanvas", field); }
    static void set(String field, Object value) { setOf("GameCanvas", field, value); }
    static Object call(String method, Object... args) { return callOf("GameCanvas", method, args); }

    /** Narrows a Number to the primitive type the field/parameter needs (reflection only widens). */
    private static Object coerce(Object v, Class<?> t) {
        if (!(v instanceof Number) || !t.isPrimitive()) return v;
        Number n = (Number) v;
        if (t == byte.class) return n.byteValue();
        if (t == short.class) return n.shortValue();
        if (t == char.class) return (char) n.intValue();
        if (t == int.class) return n.intValue();
        if (t == long.class) return n.longValue();
        return t == float.class ? (Object) n.floatValue() : (Object) n.doubleValue();
    }

    /** MIDP key codes: '0'..'9', '*'=42, '#'=35, UP -1, DOWN -2, LEFT -3, RIGHT -4, FIRE -5, soft left -6, soft right -7. */
    static void keyDown(int keyCode) { start(); display().keyPressed(keyCode); sync(); }
    static void keyUp(int keyCode) { start(); display().keyReleased(keyCode); sync(); }
    /** keyPressed then keyReleased through the emulator's event queue; returns once both were delivered to the canvas. */
    static void press(int keyCode) {
        // A key pressed while the game locks its keys (resetInput) is dropped, so wait that out first.
        for (long end = System.currentTimeMillis() + 1000; getInt("keyLockCount") > 0 && System.currentTimeMillis() < end;)
            Thread.yield();
        int tick = getInt("frameTick");
        keyDown(keyCode);
        keyUp(keyCode);
        // One key a frame, as a player types: wait (at most a second) until the game has read it.
        for (long end = System.currentTimeMillis() + 1000; getInt("frameTick") < tick + 3 && System.currentTimeMillis() < end;)
            Thread.yield();
    }

    /** Waits until the event thread has handled everything queued before this call. */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        Display d = display().getDisplay();
        d.callSerially(done::countDown);
        try {
            Assert.assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitState(final int state) {
        waitFor("game state " + state, () -> getInt("screenState") == state, 60000);
    }

    /** Answers the sound question (left soft key: on) and presses a key at "press a key", as a player does. */
    static void toMainMenu(boolean sound) {
        start();
        waitState(5);
        press(sound ? -6 : -7);
        waitFor("press a key", () -> getInt("loadProgress") == -2, 60000);
        press('5');
        waitState(2);
    }

    /** The opcode of the menu item under the cursor. */
    static int item() {
        return ((int[]) get("currentMenu"))[getInt("menuCursor")] & 0xffff;
    }

    // Moves the cursor with DOWN onto the item with this opcode and selects it, as a player does.
    static void choose(final int opcode) {
        waitFor("menu idle", () -> getInt("selectDelay") == 0, 10000);
        for (int i = 0; i < 20 && item() != opcode; i++)
            press(-2);
        Assert.assertEquals("cursor on item", opcode, item());
        press(-5);
    }

    static void waitMenu(final Object menu) {
        waitFor("menu " + menu, () -> get("currentMenu") == menu && getInt("selectDelay") == 0, 10000);
    }

    /** Waits through the room loading screen, skipping its last seconds with a key, into the room. */
    static void loadRoom() {
        waitState(10);
        waitFor("room loaded", () -> getInt("screenState") == 4 || getInt("screenState") == 10 && getInt("stage") == 14, 60000);
        if (getInt("screenState") == 10)
            press('5');
        waitState(4);
    }

    /** Polls cond every 10 ms; fails with the description on timeout (exceptions from cond count as false). */
    static void waitFor(String description, Callable<Boolean> cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        Throwable last = null;
        while (true) {
            try {
                if (Boolean.TRUE.equals(cond.call())) return;
            } catch (Throwable e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + description, last);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Copy of the last frame the emulator painted (240x320). */
    static BufferedImage screenshot() {
        start();
        java.awt.Image img = ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img, 0, 0, null);
        return copy;
    }
}
