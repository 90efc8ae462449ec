package ElreRix;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts SSMIDlet in MicroEmulator's headless mode (record store in memory) and
 * reaches the game's classes through the MIDlet's class loader, which rewrites them. Once the title
 * is up, the game loop is held by a long frame time and each frame is painted here, so keys and
 * frames take turns on one thread.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_RIGHT = -7;
    private static Phone phone;

    final MIDlet midlet;
    final ClassLoader loader;
    final Class<?> core;
    final Class<?> enemies;
    private final Image screen = Image.createImage(96, 65);

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        loader = midlet.getClass().getClassLoader();
        core = loader.loadClass("ElreRix.GameCore");
        enemies = loader.loadClass("ElreRix.EnemyManager");
    }

    /** The started game on its title screen; the emulator is started once for all tests. */
    static synchronized Phone get() throws Exception {
        if (phone == null) {
            Headless.main(new String[] {"ElreRix.SSMIDlet"});
            phone = started(null);
        }
        phone.toTitle();
        return phone;
    }

    /** Starts the MIDlet anew in the same emulator, with the same record store, as after Exit. */
    static synchronized Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        phone = started(phone.midlet);
        return phone;
    }

    /** Waits for a MIDlet other than the previous one to show its title, then holds its loop. */
    private static Phone started(MIDlet previous) throws Exception {
        MIDlet midlet = null;
        for (int i = 0; i < 400; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != previous && midlet.getClass().getName().equals("ElreRix.SSMIDlet")) {
                break;
            }
            Thread.sleep(50);
        }
        Phone started = new Phone(midlet);
        for (int i = 0; i < 400 && !(started.instance(started.core) != null && started.num("screen") == 0); i++) {
            Thread.sleep(50);
        }
        started.set(started.loader.loadClass("ElreRix.SSMIDlet"), "frameMillis", Integer.MAX_VALUE);
        Thread.sleep(300);
        return started;
    }

    /** Back to the title with the menu closed, as the in-game Main Menu entry leaves it. */
    void toTitle() throws Exception {
        call("closeMenu");
        call("setScreen", 0);
    }

    Object get(String name) throws Exception {
        Field f = field(name);
        return f.get(owner(f));
    }

    int num(String name) throws Exception {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    boolean flag(String name) throws Exception {
        return (Boolean) get(name);
    }

    int at(String name, int index) throws Exception {
        return java.lang.reflect.Array.getInt(get(name), index);
    }

    void set(String name, Object value) throws Exception {
        Field f = field(name);
        f.set(owner(f), convert(value, f.getType()));
    }

    /** Calls a method of GameCore or EnemyManager, on its instance where it is not static. */
    Object call(String name, Object... args) throws Exception {
        for (Class<?> c : new Class<?>[] {core, enemies}) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    return invoke(Modifier.isStatic(m.getModifiers()) ? null : instance(c), m, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a method of any object of the game's. */
    Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return invoke(target, m, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of any object of the game's. */
    Object of(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The labels of the open menu, in order. */
    String menu() throws Exception {
        String[] labels = (String[]) get("menuLabels");
        StringBuilder text = new StringBuilder();
        for (byte entry : (byte[]) get("menuOrder")) {
            text.append(text.length() == 0 ? "" : ", ").append(labels[entry]);
        }
        return "[" + text + "]";
    }

    private static Object invoke(Object target, Method m, Object[] args) throws Exception {
        m.setAccessible(true);
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            converted[i] = convert(args[i], m.getParameterTypes()[i]);
        }
        try {
            return m.invoke(target, converted);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Presses and releases a key as the phone sends it. */
    void key(int code) throws Exception {
        call("keyPressed", code);
        call("keyReleased", code);
    }

    /** Paints n frames; each game frame runs inside paint. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            call("paint", screen.getGraphics());
        }
    }

    /** Paints frames until the screen id is the one given, at most limit frames; returns the count. */
    int framesUntilScreen(int id, int limit) throws Exception {
        for (int i = 0; i < limit; i++) {
            if (num("screen") == id) {
                return i;
            }
            frames(1);
        }
        throw new AssertionError("screen " + id + " not reached; screen is " + num("screen"));
    }

    /** Title → menu New Game → intro text → mode choice → map → caption → stage 0 (screen 1). */
    void newGame(boolean threeLives) throws Exception {
        key(SELECT);
        key(SELECT);
        frames(1);
        key(SELECT);
        if (flag("modeFlag") != threeLives) {
            key(LEFT);
        }
        frames(1);
        key(SELECT);
        frames(2);
        key(SELECT);
        framesUntilScreen(1, 40);
    }

    /** Runs the ship's fly-in and blink until it is active. */
    void launch() throws Exception {
        framesUntilScreen(2, 60);
        for (int i = 0; i < 80 && num("launchPhase") != 2; i++) {
            frames(1);
        }
    }

    /**
     * Replaces what is left of the stage script with the given entries (kind, trigger, offset), as
     * loadStage fills it; updateWorld spawns each once the view reaches its trigger.
     */
    void script(int[]... entries) throws Exception {
        byte[] kinds = new byte[entries.length];
        short[] triggers = new short[entries.length];
        short[] offsets = new short[entries.length];
        for (int i = 0; i < entries.length; i++) {
            kinds[i] = (byte) entries[i][0];
            triggers[i] = (short) entries[i][1];
            offsets[i] = (short) entries[i][2];
        }
        set("EnemyManager.spawnKinds", kinds);
        set("EnemyManager.spawnTriggers", triggers);
        set("EnemyManager.spawnOffsets", offsets);
        set("EnemyManager.sequenceLength", entries.length);
        set("EnemyManager.sequenceIndex", 0);
    }

    /** Leaves the stage script one entry that the view never reaches, so nothing spawns. */
    void emptyStage() throws Exception {
        script(new int[] {0, Short.MAX_VALUE, 0});
    }

    /** The lowest live enemy slot of the given type, or -1. */
    int slot(int type) throws Exception {
        for (int i = 0; i < 10; i++) {
            if (at("slotHp", i) > 0 && at("slotType", i) == type) {
                return i;
            }
        }
        return -1;
    }

    /** Puts a live slot's screen box on the ship's, where the next contact test finds it. */
    void moveOntoShip(int slot) throws Exception {
        java.lang.reflect.Array.setInt(get("slotScreenX"), slot, num("shipScreenX"));
        java.lang.reflect.Array.setInt(get("slotScreenY"), slot, num("shipScreenY"));
    }

    private Field field(String name) throws NoSuchFieldException {
        Class<?> c = core;
        if (name.startsWith("EnemyManager.")) {
            c = enemies;
            name = name.substring("EnemyManager.".length());
        }
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            Field f = (c == core ? enemies : core).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }
    }

    private Object owner(Field f) throws Exception {
        return Modifier.isStatic(f.getModifiers()) ? null : instance(f.getDeclaringClass());
    }

    private Object instance(Class<?> c) throws Exception {
        Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        return f.get(null);
    }

    private void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Character) {
            value = (int) (Character) value;
        }
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        if (type == byte.class) {
            return n.byteValue();
        } else if (type == short.class) {
            return n.shortValue();
        } else if (type == long.class) {
            return n.longValue();
        }
        return n.intValue();
    }
}
