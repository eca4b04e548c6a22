import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the Engine once, shows it and sets it going.
 */
public class SummerHot extends MIDlet {

    private static SummerHot instance;
    private Engine engine;

    public SummerHot() {
        instance = this;
    }

    protected void startApp() {
        if (engine == null) {
            engine = new Engine(this);
            Display.getDisplay(this).setCurrent(engine);
            engine.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.stop();
        }
    }

    public static void vibrate(int ms) {
        if (instance != null) {
            Display.getDisplay(instance).vibrate(ms);
        }
    }
}
