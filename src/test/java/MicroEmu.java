import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test support: sets up MicroEmulator's 130x130 device headless, once per JVM, without starting a MIDlet
 * (what org.microemu.app.Headless.main does, minus starting the MIDlet). RecordStores live in memory.
 */
final class MicroEmu {
    private static boolean ready;

    private MicroEmu() {}

    /** Device only: enough for Image, Font, Graphics, Canvas.paint, RecordStore, Manager.playTone. */
    static synchronized void setUp() {
        if (ready) return;
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return MicroEmu.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context); // registers itself with MIDletBridge
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "130", "130")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        ready = true;
    }

    /**
     * Makes midlet MicroEmulator's current MIDlet (needed by Image.createImage("/x.png") and by
     * Display.getDisplay(midlet).setCurrent(..)). Construct the MIDlet after setUp(); its startApp is not called.
     */
    static <M extends MIDlet> M use(M midlet) {
        setUp();
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }
}
