/*
 * Switches the game's screens and stores four integer settings. The constructor loads score,
 * level, best score and volume from a record store into static fields, which saveSettings later
 * writes back in the same order. createScreen builds the view picked by the static state byte, and
 * the pause and resume hooks forward to the current screen when it is a menu or a world.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import com.sellevan.microedition.game.GameEngine;
import com.sellevan.microedition.game.GameView;

public class MainGame extends GameEngine {
    /**
     * Picks the screen that createScreen builds: 0 gives the menu, 1 the world, and any other
     * value gives null.
     */
    public static byte state = 0;
    public static Hashtable settings = null;
    public static int score = 0;

    public static int counter = 0;
    public static boolean soundOn = false;
    public static int level;
    public static int volume = 1;
    public static boolean musicOn = false;
    public static int bestScore = 0;
    public static String[] labels = null;
    public static int borderLevel = 0;

    public MainGame() {
        loadSettings();
    }

    public final GameView createScreen() {
        GameWorld world = null;
        try {
            // Drops the reference to the old view before asking for collection, so it can be
            // reclaimed before the new screen is allocated.
            super.currentView = null;
            System.gc();
            switch (state) {
                case 0:
                    System.out.println("Quit B");
                    return new GameMenuState();
                // Falls through to default, which returns the world just built; other states reach
                // default with world still null.
                case 1:
                    world = new GameWorld("World");
                default:
                    return world;
            }
        } catch (Exception e) {
            System.out.println("Error: " + e);
            return null;
        }
    }

    public final void reportError(int errorCode) {
        System.out.println("error in game.java: error code:" + errorCode);
    }

    /*
     * save score, level, best score and volume
     */
    public static void saveSettings() {
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("LP3", true);

                // Packs four ints into 16 bytes; the write order must match the read order in
                // loadSettings or the fields get swapped.
                ByteArrayOutputStream temp = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(temp);
                data.writeInt(score);
                data.writeInt(level);
                data.writeInt(bestScore);
                data.writeInt(volume);

                byte[] flush = temp.toByteArray();
                // The first save adds the record, which gets id 1 in a fresh store; later saves
                // overwrite record 1.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(flush, 0, flush.length);
                } else {
                    rs.setRecord(1, flush, 0, flush.length);
                }
            } finally {
                // Closing here also runs when a write fails; the outer catch then logs the error,
                // so callers never see a failed save.
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
        } catch (Exception ex) {
            System.out.println("saveSettings: " + ex);
        }
    }

    private static void loadSettings() {
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("LP3", true);
                if (rs.getNumRecords() == 0) {
                    // An empty store yields these defaults, which are not stored until
                    // saveSettings runs.
                    level = 2;
                    bestScore = 0;
                    score = 1;
                    volume = 1;
                    System.out.println("no RS, defaults used");
                } else {
                    byte[] flush;
                    flush = rs.getRecord(1);
                    DataInputStream data = new DataInputStream(new ByteArrayInputStream(flush));
                    score = data.readInt();
                    level = data.readInt();
                    bestScore = data.readInt();
                    volume = data.readInt();
                    data.close();
                }
            } catch (Exception ex) {
                // A short or unreadable record is logged here, so fields read before the failure
                // keep their new values and the rest keep their old ones; the store is still
                // closed below.
                System.out.println("loadScoresAndSettings inner: " + ex);
            } finally {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
        } catch (Exception ex) {
            System.out.println("loadScoresAndSettings: " + ex);
        }
    }

    public final void onResume() {
        super.onResume();

        if (super.currentView instanceof GameMenuState) {
            GameMenuState screen = (GameMenuState) super.currentView;
            screen.resumeGame();

        }
    }

    public final void onPause() {
        super.onPause();

        if (super.currentView instanceof GameWorld) {
            GameWorld screen = (GameWorld) super.currentView;
            screen.resumeMusic();
        }
    }

}
