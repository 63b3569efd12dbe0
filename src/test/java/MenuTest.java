/*
 * Drives the menu through its screens with key presses on a headless phone. The tests check
 * selection indexes, menu state numbers, MainGame statics and pixel colours of the drawn screen.
 * Several trace how a choice in one screen is expected in a MainGame static, saved on quit and
 * read back at the next start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** The menu screens, driven with keys as a player drives them. */
public class MenuTest {

    /**
     * The two text colours the tests count: the carousel label and the stage rows are looked for
     * in them.
     */
    private static final int BLUE = 0x3399FF;
    private static final int ORANGE = 0xFFCC00;

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private int selected() {
        return phone.intOf("selectedIndex");
    }

    /**
     * Read as a Number so the static may be of any numeric type.
     */
    private int mainGame(String name) {
        return ((Number) phone.get("MainGame", name)).intValue();
    }

    @Test
    public void languageMenuLoadsTheChosenLanguage() {
        phone = Phone.start();
        phone.press(Phone.FIRE);
        assertArrayEquals(new String[]{"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"},
                (String[]) Phone.field(phone.view(), "textLines"));
        // From entry 0, UP wraps to the last of the five languages, and DOWN wraps back to 0.
        phone.press(Phone.UP);
        assertEquals(4, selected());
        phone.press(Phone.DOWN);
        assertEquals(0, selected());
        // Two DOWNs from 0 choose index 2, the third language; the test expects that index in
        // bestScore and a table of 92 labels.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.waitState(2, 2000));
        assertEquals(2, mainGame("bestScore"));
        assertEquals(92, ((String[]) phone.get("MainGame", "labels")).length);
        assertEquals("SPIELEN", phone.label(67));
        assertEquals("SCHWIERIGKEIT", phone.label(70));
    }

    @Test
    public void mainMenuCarouselTurnsThroughItsSevenEntries() {
        phone = Phone.start().toMainMenu();
        phone.press(Phone.LEFT);
        assertEquals(6, selected());
        phone.press(Phone.RIGHT);
        assertEquals(0, selected());
        // Each entry's label band, rows 228 to 245, is hashed. Seven distinct hashes show that
        // every entry draws a different label, and seven RIGHT presses bring the selection back to
        // 0.
        Set<Integer> labels = new HashSet<Integer>();
        for (int entry = 0; entry < 7; entry++) {
            assertEquals(entry, selected());
            int[] screen = phone.screen();
            assertTrue(Phone.count(screen, ORANGE, 228, 246) > 0);
            labels.add(Arrays.hashCode(Arrays.copyOfRange(screen, 228 * 352, 246 * 352)));
            phone.press(Phone.RIGHT);
        }
        assertEquals(7, labels.size());
        assertEquals(0, selected());
    }

    @Test
    public void soundEntryCyclesTheModesAndTheOpeningTune() {
        phone = Phone.start().toMainMenu();
        assertEquals(2, mainGame("level"));
        assertEquals("opening", phone.tune());
        // open(1) turns to entry 1 and presses FIRE once, so over the three presses the sound mode
        // goes 2, 0, 1, 2. The tune plays only at 2, the value GameWorld.resumeMusic also checks.
        phone.open(1);
        assertEquals(0, mainGame("level"));
        assertNull(phone.tune());
        phone.press(Phone.FIRE);
        assertEquals(1, mainGame("level"));
        assertNull(phone.tune());
        phone.press(Phone.FIRE);
        assertEquals(2, mainGame("level"));
        assertEquals("opening", phone.tune());
    }

    @Test
    public void difficultyStoresTheChoice() {
        phone = Phone.start().toMainMenu();
        phone.open(2);
        assertEquals(6, phone.state());
        assertEquals(1, selected());
        // From the stored 1, two DOWNs wrap through 2 to 0 in the three-entry list, and FIRE
        // stores 0 in volume.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, phone.state());
        assertEquals(0, mainGame("volume"));

        phone.open(2);
        assertEquals(0, selected());
        phone.press(Phone.UP);
        assertEquals(2, selected());
        // The right soft key leaves without storing, so volume keeps 0 even though the selection
        // moved to 2.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
        assertEquals(0, mainGame("volume"));
    }

    /** the right soft key's label, as drawn */
    private int softKeyLabel() {
        int[] screen = phone.screen();
        // The 110-pixel-wide strip in rows 392 to 415, starting at column 242, is copied into a
        // buffer laid out with the screen's 352-pixel stride. The rest of the buffer stays 0, so
        // two hashes differ only when the strip does.
        int[] label = new int[352 * 24];
        for (int y = 392; y < 416; y++) {
            System.arraycopy(screen, y * 352 + 242, label, (y - 392) * 352, 110);
        }
        return Arrays.hashCode(label);
    }

    @Test
    public void helpScrollsItsWrappedText() {
        phone = Phone.start().toMainMenu();
        phone.open(3);
        assertEquals(8, phone.state());
        assertTrue(phone.intOf("linesRemaining") > 0);
        int more = softKeyLabel();
        phone.press(Phone.UP);
        assertEquals(0, phone.intOf("scrollPos"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.intOf("scrollPos"));
        phone.press(Phone.UP);
        assertEquals(0, phone.intOf("scrollPos"));

        // At most 40 pages are turned, stopping once no lines remain, so a text longer than
        // expected cannot loop forever.
        for (int i = 0; i < 40 && phone.intOf("linesRemaining") > 0; i++) {
            phone.press(Phone.SOFT_RIGHT);
        }
        int end = phone.intOf("scrollPos");
        assertTrue(end > 0);
        assertFalse(more == softKeyLabel());
        phone.press(Phone.DOWN);
        assertEquals(end, phone.intOf("scrollPos"));
        // At the end of the text, the right soft key goes back to the top, and its label returns
        // to the first one.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.intOf("scrollPos"));
        assertEquals(more, softKeyLabel());
        phone.press(Phone.FIRE);
        assertEquals(2, phone.state());
    }

    @Test
    public void creditsShowTheirLines() {
        phone = Phone.start().toMainMenu();
        phone.open(4);
        assertEquals(9, phone.state());
        int[] screen = phone.screen();
        // four lines, a quarter of the screen apart
        for (int line = 0; line < 4; line++) {
            // The bands are rows 5 to 24, 109 to 128, 213 to 232 and 317 to 336.
            assertTrue(Phone.count(screen, BLUE, 5 + line * 104, 25 + line * 104) > 0);
        }
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
    }

    @Test
    public void aboutShowsTheNameVersionAndCopyright() {
        phone = Phone.start().toMainMenu();
        phone.open(5);
        assertEquals(10, phone.state());
        assertEquals("1.0.0", phone.midlet.getAppProperty("MIDlet-Version"));
        int[] screen = phone.screen();
        assertTrue(Phone.count(screen, BLUE, 178, 198) > 0);
        assertTrue(Phone.count(screen, BLUE, 208, 228) > 0);
        assertTrue(Phone.count(screen, BLUE, 366, 386) > 0);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
    }

    @Test
    public void moreGamesFallsBackWhereTheHostRefusesTheStore() {
        phone = Phone.start().toMainMenu();
        phone.open(6);
        assertTrue(phone.waitState(11, 1000));
        assertTrue(Phone.count(phone.screen(), BLUE, 188, 228) > 0);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
    }

    @Test
    public void quitAsksWithNoPreselectedAndNoReturns() {
        phone = Phone.start().toMainMenu();
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(12, phone.state());
        // The confirmation opens on option 1, and FIRE on it returns to the menu with the MIDlet
        // still running.
        assertEquals(1, phone.intOf("optionIndex"));
        phone.press(Phone.FIRE);
        assertEquals(2, phone.state());
        assertTrue(phone.running());
    }

    @Test
    public void settingsSavedOnQuitAreLoadedAtTheNextStart() {
        phone = Phone.start();
        assertEquals(2, mainGame("level"));
        assertEquals(1, mainGame("score"));
        assertEquals(1, mainGame("volume"));
        assertEquals(0, mainGame("bestScore"));
        // UP on the language list wraps to 4, which bestScore is expected to hold after the
        // restart.
        phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertTrue(phone.waitState(2, 2000));
        phone.open(1);
        phone.set("MainGame", "score", 5);
        // After the sound entry, RIGHT reaches the difficulty entry, whose list opens at the
        // stored 1; DOWN moves to 2, and FIRE stores it in volume.
        phone.press(Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(2, mainGame("volume"));

        // SOFT_RIGHT opens the quit question at option 1, and UP moves to 0. FIRE then leads to
        // state 5, and the MIDlet is expected to end after 3 s but before 6 s.
        phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
        assertEquals(5, phone.state());
        assertFalse(phone.waitEnd(3000));
        assertTrue(phone.waitEnd(3000));

        phone = phone.restart();
        assertEquals(0, mainGame("level"));
        assertEquals(5, mainGame("score"));
        assertEquals(2, mainGame("volume"));
        assertEquals(4, mainGame("bestScore"));
        phone.press(Phone.FIRE);
        assertEquals(4, selected());
    }

    @Test
    public void stageMenuListsTheUnlockedStagesAndStartsTheChosenOne() {
        phone = Phone.start();
        // Set before the menu is reached. With a score of 3, the rows for stages 0 to 2 are
        // expected to hold text and the fourth row none.
        phone.set("MainGame", "score", 3);
        phone.toMainMenu().open(0);
        assertEquals(4, phone.state());
        int[] screen = phone.screen();
        for (int stage = 0; stage < 4; stage++) {
            int text = Phone.count(screen, BLUE, 40 + stage * 25, 58 + stage * 25) + Phone.count(screen, ORANGE, 40 + stage * 25, 58 + stage * 25);
            assertEquals(stage < 3, text > 0);
        }
        // In the three-stage list, UP wraps from 0 to 2 and DOWN from 2 back to 0.
        phone.press(Phone.UP);
        assertEquals(2, selected());
        phone.press(Phone.DOWN);
        assertEquals(0, selected());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());

        phone.open(0);
        // Choosing index 1 sets borderLevel to 2, one more than the index. GameWorld reads its
        // stage data at borderLevel - 1 and loads the map resource named with borderLevel.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(2, mainGame("borderLevel"));
        assertEquals(1, mainGame("state"));
        Phone.sleep(500);
        assertEquals("GameWorld", phone.view().getClass().getName());
    }

    @Test
    public void aListOfOneStageKeepsItsSelection() {
        phone = Phone.start().toMainMenu();
        phone.open(0);
        // With the default score of 1 the list is expected to hold one row, so both keys keep
        // index 0.
        phone.press(Phone.UP);
        assertEquals(0, selected());
        phone.press(Phone.DOWN);
        assertEquals(0, selected());
    }
}
