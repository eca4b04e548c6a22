import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drives an Engine as the phone does: ticks at a chosen clock, paints, and presses keys. */
final class Play {
    final Engine engine;
    final Image screen;
    long clock = 1000000L;

    Play() {
        MicroEmu.use(new SummerHot());
        screen = Image.createImage(130, 130);
        engine = new Engine(null);
        step(0);
    }

    /** Advances the real clock by ms in ticks of 50 ms, updating and painting each time. */
    void step(long ms) {
        long end = clock + ms;
        do {
            clock = Math.min(clock + 50, end);
            engine.tick(clock);
            Graphics g = screen.getGraphics();
            engine.paint(g);
        } while (clock < end);
    }

    /** Presses and releases a device key, then lets one tick pass. */
    void press(int code) {
        engine.keyPressed(code);
        engine.keyReleased(code);
        step(50);
    }

    /** From the main menu: the game's level menu, then the level (100: the last entry). */
    void startGame(int game, int level) {
        for (int i = 0; i < game; i++) press(-2);
        press(-5);
        int entry = level == 100 ? Engine.LEVELS[game] : level;
        for (int i = 0; i < entry; i++) press(-2);
        press(-5);
    }

    /** A game's private field; target is the game, or its class for a static field. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex.toString());
        }
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex.toString());
        }
    }

    private static Field field(Object target, String name) {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException ex) {
            throw new IllegalStateException(ex.toString());
        }
    }
}
