import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in MicroEmulator and reaches the running game's classes through the
 * emulator's class loader.
 */
final class Emulator {

    /**
     * Negative key codes passed to keyPressed for the direction, fire and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final ClassLoader loader;
    final DisplayAccess display;

    /** Starts the MIDlet; each line of jadProperties is a "name: value" app property. */
    Emulator(String... jadProperties) throws Exception {
        // With no properties the default descriptor is used; otherwise a temporary JAD holds them.
        if (jadProperties.length == 0) {
            Headless.main(new String[] {"MainMidlet"});
        } else {
            File jad = File.createTempFile("racer", ".jad");
            jad.deleteOnExit();
            // The JAD needs the MIDlet name and the MIDlet-1 entry for MainMidlet before the extra
            // properties.
            StringBuilder text = new StringBuilder("MIDlet-Name: Racer\nMIDlet-1: Racer,,MainMidlet\n");
            for (String line : jadProperties) {
                text.append(line).append('\n');
            }
            try (FileOutputStream out = new FileOutputStream(jad)) {
                out.write(text.toString().getBytes("UTF-8"));
            }
            Headless.main(new String[] {"MainMidlet", "--propertiesjad", jad.getPath()});
        }
        // Game classes must be loaded through this loader, or their static fields are not those of
        // the running game.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // waitFor compares with equals, so a byte field needs a Byte: an Integer 5 would never
        // match.
        waitFor("GameMidlet", "state", (byte) 5);
    }

    /** Starts the MIDlet and chooses a language; returns once the main menu shows. */
    static Emulator atMainMenu(int language, String... jadProperties) throws Exception {
        Emulator e = new Emulator(jadProperties);
        // Each DOWN moves one language down the list.
        for (int i = 0; i < language; i++) {
            e.key(DOWN);
        }
        e.key(FIRE);
        e.waitFor("GameMidlet", "screen", 10);
        // Lets the menu paint its first frame, which picks the first entry.
        Thread.sleep(100);
        return e;
    }

    /** From the main menu, picks a track and a car by their places in the lists; returns once the race runs. */
    void startRace(int track, int car) throws Exception {
        key(FIRE);
        waitFor("GameMidlet", "subState", 20111);
        for (int i = 0; i < track; i++) {
            key(RIGHT);
        }
        key(FIRE);
        waitFor("GameMidlet", "subState", 20121);
        for (int i = 0; i < car; i++) {
            key(RIGHT);
        }
        key(FIRE);
        waitFor("GameMidlet", "state", (byte) 3);
    }

    void key(int code) throws InterruptedException {
        // A full press and release, so the game sees one key event and no held key.
        display.keyPressed(code);
        display.keyReleased(code);
        // Two frames of the game loop.
        Thread.sleep(80);
    }

    Object get(String cls, String field) throws Exception {
        return field(cls, field).get(null);
    }

    Object get(Object target, String field) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Calls a method of the running game's object by its name and number of arguments. */
    Object invoke(Object target, String method, Object... args) throws Exception {
        // Takes the first declared method that matches the name and argument count. Overloads with
        // the same count are not told apart, and inherited methods are not searched.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    Object call(String cls, String method, Class<?>[] types, Object... args) throws Exception {
        Method m = loader.loadClass(cls).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** The running game's canvas, GameMidlet. */
    Object canvas() throws Exception {
        return get(get("GameMidlet", "midlet"), "canvas");
    }

    /** The running game's menu screen. */
    Object view() throws Exception {
        return get(canvas(), "view");
    }

    /** Waits up to 40 s for a static field to hold the value. */
    void waitFor(String cls, String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        // Polls every 20 ms until the boxed value matches or 40 s pass.
        while (!value.equals(get(cls, field))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + field + " is " + get(cls, field) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    private Field field(String cls, String field) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }
}
