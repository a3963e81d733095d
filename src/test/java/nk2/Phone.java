package nk2;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host as a user's start would, presses its keys and
 * reads the canvas, which the MIDlet's own class loader loads, by reflection.
 */
public class Phone {

    /**
     * Negative codes for the keys without characters; the others are the ASCII codes of '3', '7'
     * and '*'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int KEY_3 = 51, KEY_7 = 55, STAR = 42;

    private static Object midlet;
    private static Object canvas;
    private static DisplayAccess display;

    /** Ends the running MIDlet, if any, and starts a new one, with the host's options if given. */
    public static void start(String... options) {
        if (running()) {
            set("running", false);
            waitUntil("the MIDlet ends", () -> !running());
        }
        // The MIDlet class name goes last, after the host's options.
        String[] args = java.util.Arrays.copyOf(options, options.length + 1);
        args[options.length] = "nk2.nk2_2";
        // Kept so the wait below ignores the MIDlet that was current before this start.
        Object before = midlet;
        Headless.main(args);
        waitUntil("the canvas shows", () -> {
            Object now = MIDletBridge.getCurrentMIDlet();
            if (now == before || now == null || !now.getClass().getName().equals("nk2.nk2_2")) {
                return false;
            }
            display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            // The display or its current screen can be null until startApp has run, so the wait
            // goes on.
            canvas = display == null ? null : display.getCurrent();
            midlet = now;
            return canvas != null;
        });
    }

    /** Starts the MIDlet and waits for the intro to reach the main menu. */
    public static void startToMenu(String... options) {
        start(options);
        waitUntil("the menu shows over the title", () -> num("screenState") == 105 && get("logoImage") != null, 15000);
    }

    /** Starts the MIDlet and a new game from the menu, and waits for level 0 in play. */
    public static void play() {
        startToMenu();
        press(FIRE);
        waitFor("screenState", 1, 15000);
    }

    /** Loads level n the way the game loads the next level, and waits for it in play. */
    public static void load(int n) {
        // A new TILE_FLAGS array marks the new level; screen 1 alone could still be the old level.
        Object before = get("TILE_FLAGS");
        set("LEVEL_NUMBER", n);
        set("screenState", 24);
        waitUntil("level " + n + " is in play", () -> get("TILE_FLAGS") != before && num("screenState") == 1);
    }

    /** Moves the player to x px, standing on the given tile row, at rest. */
    public static void place(int x, int groundRow) {
        // Written twice, 60 ms apart, so that if a running frame writes back its old position, the
        // second write still holds.
        for (int i = 0; i < 2; i++) {
            set("playerX", x);
            set("playerY", (groundRow * 16 - 30) << 12);
            set("velocityY", 0);
            set("knockbackVelX", 0);
            sleep(60);
        }
    }

    /** The logic code of the map tile at column x, row y. */
    public static int tile(int x, int y) {
        // The map is stored row by row; masking with 0x7f drops the top bit and leaves the logic
        // code.
        return num("TILE_FLAGS", y * num("MAP_WIDTH") + x) & 0x7f;
    }

    /** How many of the game's objects are of the given type. */
    public static int objectsOfType(int type) {
        int found = 0;
        for (int i = 0; i < num("objCount"); i++) {
            found += num("objType", i) == type ? 1 : 0;
        }
        return found;
    }

    /** Whether the MIDlet that start() started is still the host's current one. */
    public static boolean running() {
        // False once the MIDlet has ended or another MIDlet is current.
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Presses a key long enough for the game loop to see it, then lets it go. */
    public static void press(int key) {
        // 150 ms spans several loop steps, so the game sees the key as down.
        hold(key, 150);
    }

    public static void hold(int key, long ms) {
        display.keyPressed(key);
        sleep(ms);
        display.keyReleased(key);
        // The pause after release keeps the next press from running into this one.
        sleep(100);
    }

    /** Another screen takes the display, as an incoming call would, then the game gets it back. */
    public static void interrupt() {
        // Taking the display away hides the canvas, which the game treats as a pause.
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        sleep(300);
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
    }

    public static void keyDown(int key) {
        display.keyPressed(key);
    }

    public static void keyUp(int key) {
        display.keyReleased(key);
    }

    public static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static int num(String name) {
        Object value = get(name);
        // Booleans read as 1 or 0, so any field can be compared as an int.
        return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
    }

    public static int num(String array, int index) {
        Object value = java.lang.reflect.Array.get(get(array), index);
        return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
    }

    /**
     * The int is fitted to the array's type: a byte keeps the low 8 bits, a long is widened and a
     * boolean is true when nonzero.
     */
    public static void setAt(String array, int index, int value) {
        Object a = get(array);
        Class<?> type = a.getClass().getComponentType();
        if (type == byte.class) {
            java.lang.reflect.Array.setByte(a, index, (byte) value);
        } else if (type == long.class) {
            java.lang.reflect.Array.setLong(a, index, value);
        } else if (type == boolean.class) {
            java.lang.reflect.Array.setBoolean(a, index, value != 0);
        } else {
            java.lang.reflect.Array.setInt(a, index, value);
        }
    }

    public static void set(String name, Object value) {
        try {
            Field f = field(name);
            Class<?> type = f.getType();
            if (type == byte.class) {
                f.setByte(canvas, ((Number) value).byteValue());
            } else if (type == int.class) {
                f.setInt(canvas, ((Number) value).intValue());
            } else if (type == long.class) {
                f.setLong(canvas, ((Number) value).longValue());
            } else if (type == boolean.class && value instanceof Number) {
                f.setBoolean(canvas, ((Number) value).intValue() != 0);
            } else {
                f.set(canvas, value);
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The canvas class comes from the MIDlet's own class loader, so its fields, private ones
     * included, are reached by name through reflection.
     */
    private static Field field(String name) {
        try {
            Field f = canvas.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(String name, int value) {
        waitFor(name, value, 10000);
    }

    public static void waitFor(String name, int value, long ms) {
        waitUntil(name + " = " + value, () -> num(name) == value, ms);
    }

    public static void waitUntil(String what, Condition condition) {
        waitUntil(what, condition, 10000);
    }

    public static void waitUntil(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before the clock, so one that already holds returns at once,
        // even with a wait of 0.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public interface Condition {
        boolean holds();
    }
}
