package obtevio;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator headless, once per JVM, and reaches the game's statics by
 * reflection: its classes belong to the MIDlet class loader, not to the test's.
 */
final class Harness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    static MIDlet midlet;
    static Displayable canvas;
    static Class<?> game, utils;

    static synchronized void start() throws Exception {
        if (midlet != null) return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"obtevio.Obtevio"});
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the game's canvas", () -> Display.getDisplay(midlet).getCurrent() != null, 10000);
        canvas = Display.getDisplay(midlet).getCurrent();
        game = canvas.getClass();
        utils = game.getClassLoader().loadClass("obtevio.GameUtils");
        waitFor("the main menu", () -> num("gameState") == 16, 5000);
    }

    static Field field(String name) throws Exception {
        Class<?> c = game;
        if (name.startsWith("GameUtils.")) {
            c = utils;
            name = name.substring(10);
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static void set(String name, Object value) {
        try {
            synchronized (canvas) {
                Field f = field(name);
                if (f.getType() == byte.class) value = ((Number) value).byteValue();
                f.set(canvas, value);
            }
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Calls a method of GameCanvas (or of GameUtils, as "GameUtils.name") between two frames. */
    static Object call(String name, Object... args) {
        try {
            Class<?> c = name.startsWith("GameUtils.") ? utils : game;
            String m = name.startsWith("GameUtils.") ? name.substring(10) : name;
            for (Method method : c.getDeclaredMethods())
                if (method.getName().equals(m) && method.getParameterTypes().length == args.length) {
                    // Through a method handle: Method.invoke would, after some calls, generate an
                    // accessor class that the MIDlet class loader cannot load.
                    method.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(method);
                    if (!Modifier.isStatic(method.getModifiers())) h = h.bindTo(c == game ? canvas : get("gameUtils"));
                    synchronized (canvas) {
                        return h.invokeWithArguments(args);
                    }
                }
            throw new NoSuchMethodException(name);
        } catch (Throwable ex) {
            throw new AssertionError(ex);
        }
    }

    static String text(int id) {
        return (String) call("GameUtils.getText", id);
    }

    /** The text as a text screen wraps it. */
    static String[] wrapped(int id) {
        return (String[]) call("GameUtils.wrapText", text(id), 120);
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Looks the display access up once: a key such as the exit item's may end the MIDlet. */
    static void press(int key) {
        DisplayAccess keys = keys();
        keys.keyPressed(key);
        keys.keyReleased(key);
    }

    /** A key in a menu or on a text screen, which ignore keys for 500 ms after the last one. */
    static void menuKey(int key) throws InterruptedException {
        Thread.sleep(550);
        press(key);
        Thread.sleep(50);
    }

    /** Select on a text screen, which ignores it for 2 s after the screen opens. */
    static void closeText() throws InterruptedException {
        Thread.sleep(2100);
        menuKey(SELECT);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Slow frames on a busy machine; a wait ends as soon as its state holds, so idle runs lose nothing. */
    static final long ROOM = 10000;

    /** Waits for a state that the game reaches by itself within ms at its own pace, plus ROOM. */
    static void waitFor(String what, Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms + ROOM;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static String[] menu() {
        return (String[]) get("menuItems");
    }

    static String currentItem() {
        return menu()[num("menuIndex")];
    }

    /** Steps left or right through the main menu to the item with that text id. */
    static void chooseItem(int id) throws Exception {
        String wanted = text(id);
        for (int i = 0; i < 8 && !currentItem().equals(wanted); i++) menuKey(RIGHT);
        if (!currentItem().equals(wanted)) throw new AssertionError("no menu item " + wanted);
        menuKey(SELECT);
    }

    /** A key held for ms in play, where handleInput reads a press only on its next update. */
    static void hold(int key, long ms) throws InterruptedException {
        keys().keyPressed(key);
        Thread.sleep(ms);
        keys().keyReleased(key);
        Thread.sleep(60);
    }

    static int actor(int base, int field) {
        return ints("actors")[base + field];
    }

    static void setActor(int base, int field, int value) {
        synchronized (canvas) {
            ints("actors")[base + field] = value;
        }
    }

    /**
     * Starts level index through the splash state, as the story screen's select does, and waits
     * for its first update: until then the hero's frame is -1, and that update puts the hero back
     * at its anchor, over any x a test sets.
     */
    static void loadLevel(int index) throws Exception {
        set("levelIndex", index);
        set("levelStarting", false);
        set("screenState", 15);
        set("gameState", 19);
        waitFor("level " + index, () -> num("gameState") == 14 && num("screenState") == 14 && actor(0, 8) != -1, 5000);
    }

    /** Removes the script's enemies and effects, so that a test sets up its own. */
    static void clearField() {
        synchronized (canvas) {
            for (int a = 24; a < 240; a += 24) ints("actors")[a] = -1;
            for (int e = 0; e < 600; e += 15) ints("effects")[e + 7] = -1;
            for (int q = 0; q < 15; q += 3) ints("effectSlots")[q] = -1;
            set("enemyAlive", 0);
        }
    }

    /** Spawns an enemy through spawnActor, awake and idle for 100 s; returns its base index. */
    static int spawnIdle(int type, int x, int y) {
        synchronized (canvas) {
            call("spawnActor", type, x, y, 0, 0, 0);
            for (int a = 240 - 24; a >= 24; a -= 24)
                if (ints("actors")[a] == -2) {
                    call("setActorState", a, 0);
                    setActor(a, 14, num("gameTime") + 100000);
                    return a;
                }
        }
        throw new AssertionError("no free actor slot");
    }
}
