/*
 * Drives MainGame on a headless phone to check the splash timing, the soft keys on the splash,
 * pausing and resuming, and the debug displays toggled by digit sequences. It also checks the
 * transition rules of GameState through a small local subclass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sellevan.microedition.game.GameState;
import com.sellevan.microedition.game.StateContext;

/** The MIDlet in its host: start, pause and resume, the debug displays, the state machine. */
public class FrameworkTest {

    /**
     * Each test assigns a started phone here, and the method run after each test stops only the
     * last one assigned.
     */
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void startShowsTheSplashThenTheLanguageMenuAfterTwoWaits() {
        phone = Phone.start();
        assertTrue(phone.waitState(1, 2000));
        // the logo, centred
        assertEquals(0x224466, phone.screen()[208 * 352 + 176]);
        // The first wait must time out and the second must succeed: the language menu, state 7, is
        // expected after 2.2 s and within the 2.5 s that follow.
        assertFalse(phone.waitState(7, 2200));
        assertTrue(phone.waitState(7, 2500));
    }

    @Test
    public void confirmPassesTheSplashAtOnceAndRightSoftEndsTheMidlet() {
        phone = Phone.start();
        phone.press(Phone.SOFT_LEFT);
        assertEquals(7, phone.state());
        // Stopped here because the method run after the test stops only the second phone.
        phone.stop();

        phone = Phone.start();
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitEnd(1000));
    }

    @Test
    public void pauseStopsTheTicksAndResumeResetsTheKeysAndPlaysTheTune() throws Exception {
        phone = Phone.start();
        phone.press(Phone.FIRE);
        assertTrue(phone.waitState(7, 1000));
        assertNull(phone.tune());

        // The host's pause reaches GameEngine.onPause, and the DOWN press sent while paused must
        // leave the selection at 0.
        MIDletBridge.getMIDletAccess().pauseApp();
        phone.press(Phone.DOWN);
        assertEquals(0, phone.intOf("selectedIndex"));

        // A second startApp finds the canvas already built, so it resumes the view instead of
        // starting another loop.
        MIDletBridge.getMIDletAccess().startApp();
        Phone.sleep(500);
        assertEquals(0, phone.intOf("selectedIndex"));
        assertEquals("opening", phone.tune());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.intOf("selectedIndex"));
    }

    private boolean shown(int display) {
        return ((boolean[]) Phone.field(phone.view(), "debugFlags"))[display];
    }

    @Test
    public void keySequencesToggleTheDebugDisplays() {
        phone = Phone.start().toMainMenu();
        phone.press('9', '9', '9', '9');
        assertTrue(shown(1));
        // The pixel at row 5, column 300 is white while display 1 is shown and black once it is
        // toggled off.
        assertEquals(0xFFFFFF, phone.screen()[5 * 352 + 300]);

        phone.press('9', '9', '9', '9');
        assertFalse(shown(1));
        assertEquals(0, phone.screen()[5 * 352 + 300]);

        // a wrong key restarts a sequence
        phone.press('2', '2', '5', '2', '2', '2', '9');
        assertTrue(shown(6));
        phone.press('*', '#', '9', '*');
        assertTrue(shown(2));
        // memory and phone information: seven lines over the menu
        assertEquals(0xFFFFFF, phone.screen()[100 * 352 + 300]);
    }

    /** three states: 0 is entered from the entry or 1 and left to 1; 1 and 2 are entered from 0 */
    static final class Machine extends GameState {
        final StringBuffer calls = new StringBuffer();

        Machine() {
            super("machine");
            defineState((byte) 0, new byte[]{STATE_ENTRY, 1}, new byte[]{1});
            defineState((byte) 1, new byte[]{0}, new byte[]{0});
            defineState((byte) 2, new byte[]{0}, new byte[]{});
        }

        int go(int state) {
            // Returns the state after the attempt, so a refused change shows up as the old state.
            changeState((byte) state);
            return currentState;
        }

        protected boolean leaveState() {
            calls.append("leave " + currentState + ", ");
            return true;
        }

        protected boolean enterRequestedState() {
            calls.append("enter " + requestedState + "; ");
            return true;
        }

        protected void updateLogic() {
        }

        protected void renderState(byte state, byte layer) {
        }

        public void enterState(StateContext context) {
        }
    }

    @Test
    public void changeStateFollowsOnlyTheDeclaredTransitions() {
        // The phone is started so that the method run after the test has one to stop.
        phone = Phone.start();
        Machine machine = new Machine();
        // Traced: 1 is entered only from 0, so it is refused from the entry state. 0 accepts the
        // entry state, which has no rules of its own. 2 is refused because 0 may be left only to
        // 1. Then 0 to 1 and back are both declared.
        assertEquals(GameState.STATE_ENTRY, machine.go(1));
        assertEquals(0, machine.go(0));
        assertEquals(0, machine.go(2));
        assertEquals(1, machine.go(1));
        assertEquals(0, machine.go(0));
        // Refused changes call neither hook, and changeState does not consult the values the hooks
        // return.
        assertEquals("leave -125, enter 0; leave 0, enter 1; leave 1, enter 0; ", machine.calls.toString());
    }
}
