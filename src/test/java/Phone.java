import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, headless and in-process, as the phone runs it:
 * the host loads MainGame with its own MIDlet class loader, so the game's
 * classes and statics are reached through the running MIDlet.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final String VIEW = "com.sellevan.microedition.game.GameView";

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** starts MainGame on a 352x416 phone with an empty memory RMS */
    static Phone start() {
        // A resizable device of 352x416. LostPlanet.jad supplies the MIDlet's properties.
        Headless.main(new String[]{"--resizableDevice", "352", "416", "MainGame", "--propertiesjad", "LostPlanet.jad"});
        return new Phone(MIDletBridge.getCurrentMIDlet()).splash();
    }

    private Phone splash() {
        // The splash, menu state 1, must show within 3 s or the test fails here.
        if (!waitState(1, 3000)) {
            throw new IllegalStateException("no splash");
        }
        return this;
    }

    /** starts MainGame again on the same phone, which keeps its RMS */
    Phone restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone(MIDletBridge.getCurrentMIDlet()).splash();
    }

    /** ends the game as the host does, closing its players */
    void stop() {
        // Only the MIDlet this Phone started is destroyed, so stopping after the game ended or
        // after a restart does nothing.
        if (running()) {
            MIDletBridge.notifyDestroyed();
        }
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** presses and releases a key, then lets the game tick */
    void press(int... keyCodes) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int keyCode : keyCodes) {
            display.keyPressed(keyCode);
            // Pressed and released at once. The canvas keeps the tap until its next tick, and 250
            // ms covers several ticks.
            display.keyReleased(keyCode);
            sleep(250);
        }
    }

    /** from the splash to the main menu, in the language of the list's first entry */
    Phone toMainMenu() {
        // The first FIRE passes the splash, and the second chooses the first language.
        press(FIRE);
        press(FIRE);
        if (!waitState(2, 3000)) {
            throw new IllegalStateException("no main menu");
        }
        return this;
    }

    /** opens the main menu's entry i, turning the carousel right */
    void open(int entry) {
        for (int i = 0; i < entry; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private Field staticField(String className, String name) throws Exception {
        // The class must come from the MIDlet's loader, since a class loaded otherwise would have
        // statics of its own.
        Field f = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** a static of the game, such as MainGame.level */
    Object get(String className, String name) {
        try {
            return staticField(className, name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void set(String className, String name, Object value) {
        try {
            staticField(className, name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    String label(int index) {
        return ((String[]) get("MainGame", "labels"))[index];
    }

    /** a field of an object, looked up in its class and superclasses */
    static Object field(Object o, String name) {
        // Fields such as currentState are declared in superclasses of the view.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** the view the game runs */
    Object view() {
        return field(midlet, "currentView");
    }

    int intOf(String viewField) {
        return ((Number) field(view(), viewField)).intValue();
    }

    /** the menu's state, or -1 when the view is not the menu */
    int state() {
        Object v = view();
        // Compared by name, since the game's classes are only reached through the MIDlet's loader.
        return v != null && v.getClass().getName().equals("GameMenuState") ? intOf("currentState") : -1;
    }

    /** waits up to ms for the menu to reach a state */
    boolean waitState(int state, long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(20)) {
            if (state() == state) {
                return true;
            }
        }
        return false;
    }

    /** waits up to ms for the MIDlet to end */
    boolean waitEnd(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(20)) {
            if (!running()) {
                return true;
            }
        }
        return false;
    }

    /** the tune the host plays, or null */
    String tune() {
        Player player = (Player) get(VIEW, "currentPlayer");
        // A tune counts only while its player is started.
        return player != null && player.getState() == Player.STARTED ? (String) get(VIEW, "currentSoundName") : null;
    }

    /** the screen as the phone shows it, as 0xRRGGBB pixels */
    int[] screen() {
        Image image = Image.createImage(352, 416);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
        int[] rgb = new int[352 * 416];
        image.getRGB(rgb, 0, 352, 0, 0, 352, 416);
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is dropped so pixels compare with 0xRRGGBB colours.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** counts the pixels of a colour in a band of rows of the screen */
    static int count(int[] screen, int color, int top, int bottom) {
        int n = 0;
        // Rows top to bottom - 1, 352 pixels each.
        for (int i = top * 352; i < bottom * 352; i++) {
            if (screen[i] == color) {
                n++;
            }
        }
        return n;
    }
}
