/*
 * Drives a started Phone through the menus into a stage and checks the world from its private
 * fields, read by Phone.field, and from the screen pixels and the playing tune. Each test assigns
 * the phone field before anything else so that the @After method can stop it. The play method
 * needs a phone already at the main menu, and hold keeps a key down for a set time, which the
 * phone's single presses do not.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The stages, opened from the stage menu and played with keys. */
public class WorldTest {

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** from a new start to the world of a stage */
    private Object play(int stage) {
        // Menu entry 0 is opened, then stage − 1 DOWN presses move the selection, so stage 2 takes
        // one press.
        phone.open(0);
        for (int i = 1; i < stage; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        // The wait gives the world time to appear before the shown view is read.
        Phone.sleep(500);
        Object world = phone.view();
        assertEquals("GameWorld", world.getClass().getName());
        return world;
    }

    private void hold(int keyCode, long ms) {
        // The key is pressed and released through the display separately, so it stays held for ms,
        // and the pause after release lets the scrolling stop.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Phone.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Phone.sleep(200);
    }

    @Test
    public void choosingAStageOpensItsWorld() {
        phone = Phone.start();
        phone.set("MainGame", "score", 9);
        phone.toMainMenu();
        Object world = play(2);
        assertEquals(2, ((Number) phone.get("MainGame", "borderLevel")).intValue());

        // the tiles of LevelData's second row, with a walker and a wall property on tile 80
        Object tiles = Phone.field(world, "tiles");
        // Tile 57 has only the empty type flag 1, and tile 80's flags 10 = 8 | 2 match its bytes:
        // a graphic byte 68, the wall byte 2 and the walker's 2, 8, 60, 4.
        int[] flags = (int[]) Phone.field(tiles, "tileFlags");
        byte[][] data = (byte[][]) Phone.field(tiles, "tileData");
        assertEquals(84, flags.length);
        assertEquals(1, flags[57]);
        assertEquals(0, flags[58]);
        assertEquals(10, flags[80]);
        assertArrayEquals(new byte[]{68, 2, 2, 8, 60, 4}, data[80]);

        // the map, with special tiles drawn as their graphic
        int width = ((int[][]) Phone.field(tiles, "mapSizes"))[0][0];
        byte[] layer = ((byte[][]) Phone.field(tiles, "mapLayers"))[0];
        Image[] graphics = (Image[]) Phone.field(tiles, "tileImages");
        int[] screen = phone.screen();
        int checked = 0;
        for (int i = 0; i < layer.length; i++) {
            int x = i % width, y = i / width;
            // Only tiles within the 22 × 26 tiles on screen (352 and 416 pixels over 16) are
            // checked, skipping tiles with no graphic and tiles flagged 8 for walkers.
            if (x < 22 && y < 26 && data[layer[i]][0] >= 0 && (flags[layer[i]] & 8) == 0) {
                int[] pixel = new int[1];
                graphics[data[layer[i]][0]].getRGB(pixel, 0, 1, 8, 8, 1, 1);
                // The centre pixel of the tile's graphic must match the centre of its screen cell,
                // so tile (2, 1) is checked at pixel (40, 24), index 8488.
                assertEquals(pixel[0] & 0xFFFFFF, screen[(y * 16 + 8) * 352 + x * 16 + 8]);
                checked++;
            }
        }
        // This keeps the loop from passing without checking anything.
        assertTrue(checked > 0);

        // the walkers patrol: they move, pause, reach their target and turn back
        Vector walkers = (Vector) Phone.field(world, "walkers");
        assertEquals(3, walkers.size());
        Object walker = walkers.elementAt(0);
        int[] patrol = (int[]) Phone.field(walker, "pathBackup");
        boolean paused = false, reached = false, back = false;
        // The walker is polled for up to 150 × 100 ms = 15 s and stops once it has come back.
        for (int i = 0; i < 150 && !back; i++, Phone.sleep(100)) {
            int x = (Integer) Phone.field(walker, "x"), y = (Integer) Phone.field(walker, "y");
            paused |= (Boolean) Phone.field(walker, "pausing");
            reached |= x == patrol[0] && y == patrol[1];
            // Reaching the first point is required before the second one counts, so the walker's
            // position before it sets off does not end the loop.
            back = reached && x == patrol[2] && y == patrol[3];
        }
        assertTrue(paused);
        assertTrue(back);

        // the arrow keys scroll the view over the map, within its bounds
        hold(Phone.UP, 300);
        assertEquals(0, Phone.field(world, "scrollY"));
        hold(Phone.DOWN, 500);
        assertTrue((Integer) Phone.field(world, "scrollY") > 0);
        hold(Phone.RIGHT, 2500);
        // Scrolling right stops at the map's pixel width less the screen's, so a 30-tile map stops
        // at 480 − 352 = 128.
        assertEquals(width * 16 - 352, Phone.field(world, "scrollX"));
        hold(Phone.LEFT, 2500);
        assertEquals(0, Phone.field(world, "scrollX"));

        phone.press(Phone.SOFT_RIGHT);
        // The right soft key leaves the world, and waitState allows up to 2 s for state 2.
        assertTrue(phone.waitState(2, 2000));
    }

    @Test
    public void theStageTunePlaysWhenMusicIsOn() {
        phone = Phone.start().toMainMenu();
        play(1);
        Phone.sleep(300);
        assertEquals("world", phone.tune());
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitState(2, 2000));
        assertEquals("opening", phone.tune());

        phone.open(1);
        assertNull(phone.tune());
        // After menu entry 1 and a LEFT press, no tune plays either in the menu or in the stage.
        phone.press(Phone.LEFT);
        play(1);
        assertNull(phone.tune());
    }

    @Test
    public void walkersStepByTheDifficulty() {
        phone = Phone.start().toMainMenu();
        phone.open(2);
        // A different option is chosen in menu entry 2 before the stage opens, and it gives each
        // walker of stage 1 a step of 3.
        phone.press(Phone.DOWN, Phone.FIRE);
        Vector walkers = (Vector) Phone.field(play(1), "walkers");
        assertEquals(2, walkers.size());
        for (int i = 0; i < walkers.size(); i++) {
            assertEquals(3, Phone.field(walkers.elementAt(i), "step"));
        }
    }
}
