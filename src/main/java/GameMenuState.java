/*
 * Runs the front-end menus of a MIDP game as a numbered set of screens: an error screen, the
 * splash, the main menu, loading, stage select, exit, volume, language, help, two text screens, an
 * info screen and a quit confirm. updateLogic reads the keys for the current screen and either
 * calls changeState or changes a field and calls setSubState(0). renderState draws whichever
 * screen it is passed. Settings such as sound level, volume, language and the chosen stage live in
 * static MainGame fields, so the rest of the game sees them. Most screens show text from
 * MainGame.labels, which loadLabels fills from the resource all.txt.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import com.sellevan.microedition.game.GameState;
import com.sellevan.microedition.game.GameView;
import com.sellevan.microedition.game.StateContext;

/**
 * Each screen is a byte state from 0 to 12, and several screens share selectedIndex as their
 * cursor. enterRequestedState sets the cursor to the right start value before a screen is shown.
 */
public final class GameMenuState extends GameState {
	/**
	 * Font ids made in the constructor; the tags "o" and "b" map to them, so a string that starts
	 * with "<o>" is drawn in orange.
	 */
	private Integer colorOrange;
	private Integer colorBlue;
	/**
	 * Shown on screen 0. No shown code changes it from 0.
	 */
	private int errorCode;
	/**
	 * Holds milliseconds for the timers on the splash, loading and exit screens. Each timer
	 * subtracts its period rather than resetting to 0, so time past the limit carries over to the
	 * next period.
	 */
	private int tickCounter;
	/**
	 * The cursor for the main menu (0 to 6), stage select, volume (0 to 2) and language (0 to 4)
	 * screens.
	 */
	private int selectedIndex;
	/**
	 * Loading-bar step from 0 to 16; at 5 px per step, 16 fills the 80 px track.
	 */
	private int animFrame;
	/**
	 * Counts timer expiries on the splash and exit screens. The first expiry only redraws; the
	 * second one moves on.
	 */
	private int retryCount;
	Image logoImage;
	private static final String letters[] = { "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z", "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "0" };
	private static final String specials[] = { "\u00c7", "\u00c0", "\u00df",
			"\u00c8", "\u00e0", "\u00e1", "\u00e2", "\u00e4", "\u00e7",
			"\u00e8", "\u00ea", "\u00e9", "\u00ec", "\u00ed", "\u00ee",
			"\u00f1", "\u00f2", "\u00f3", "\u00f4", "\u00f9", "\u00fa",
			"\u00fc", "\u00a1", "\u00bf" };
	
	int scrollOffset = 0;
	private int optionIndex = 0;
	/**
	 * Entries 3 and 8 are drawn as they are. The other entries are drawn after the prefix
	 * MainGame.labels[47].
	 */
	String[] stageNames = new String[]{
			" 1", " 2", " 3", "SPIDER QUEEN", " 5", " 6", " 7", " 8", "SAND KING"
	};
	
	/**
	 * Indices into MainGame.labels for the three rows of the volume screen, in the order of
	 * MainGame.volume.
	 */
	int[] menuTextIds = new int[]{
			71,
			72,
			73,
	};
	/**
	 * Index into MainGame.labels for the hint under each main-menu item, by selectedIndex. Entry 1
	 * is not read, because item 1 shows the current sound level instead.
	 */
	int[] hintTextIds = new int[]{
			67,
			87,
			70,
			76,
			89,
			75,
			79,
	};
	/**
	 * The first five UTF strings of all.txt, listed on the language screen. loadLabels skips these
	 * five before it reads a language block.
	 */
	String[] textLines = new String[5];
	/**
	 * Number of lines the help text is scrolled up, in font heights.
	 */
	private int scrollPos;
	private int itemCount;
	/**
	 * The value drawString returned for the help text on the last draw of screen 8. The code
	 * treats anything above 0 as more text left to scroll.
	 */
	private int linesRemaining;
	String currentMusic;
	
	/**
	 * Bit flags that drawButtons checks, so they can be ORed together. Confirm draws at the bottom
	 * left, title draws at the top. Cancel, more, top and exit all draw at the same bottom-right
	 * spot, so only one of those should be passed at a time.
	 */
	private int flagConfirm = 1;
	private int flagCancel = 2;
	private int flagTitle = 8;
	private int flagMore = 16;
	private int flagTop = 32;
	private int flagExit = 64;

	/**
	 * Key masks for moving the main-menu cursor. The other screens move with masks 1 and 2
	 * instead.
	 */
	private static final int KEY_UP = 4;
	private static final int KEY_DOWN = 8;

    /**
     * Field initializers, including stateTransitions, run before this body even though they are
     * declared later. That is why the loop below can read the table.
     */
    public GameMenuState() {
        super("");
        
        this.colorOrange = GameView.makeFontId(8, 0, 0xFFCC00);
        this.colorBlue = GameView.makeFontId(8, 0, 0x3399FF);
        this.errorCode = 0;
        this.tickCounter = 0;
        this.selectedIndex = 0;
        this.animFrame = 0;
        this.retryCount = 0;
        this.scrollOffset = 0;
        this.optionIndex = 0;
        this.currentMusic = "";
        
        // Passes 4 to setStateFlags; enterRequestedState adds the same value again with
        // addStateFlags(4) each time a state is entered.
        this.setStateFlags(4);

        // Registers states 0 to 12 from the table, one entry each. Index i is state i, with its
        // allowed "from" list and "to" list.
        for (byte state = 0; state < this.stateTransitions.length; state++) {
            this.defineState(state, this.stateTransitions[state][0], this.stateTransitions[state][1]);
        }

        // MainGame.level is the three-step sound setting that main-menu item 1 cycles through.
        // Only 0 turns sound off; values outside 0 to 2 leave the sound setting unchanged.
        switch (MainGame.level) {
        case 0:
            GameView.setSoundEnabled(false);
            break;
        case 1:
            GameView.setSoundEnabled(true);
            break;
        case 2:
            GameView.setSoundEnabled(true);
            break;
        }

        // Plain text is drawn in blue. The "o" tag switches to orange, which is how the selected
        // row and the hints are highlighted.
        this.baseFontId = this.colorBlue;
        registerTag("o", this.colorOrange);
        registerTag("b", this.colorBlue);
        this.currentMusic = "";
        loadBitmapFont(this.colorOrange, "text_orange");
        loadBitmapFont(this.colorBlue, "text_blue");
        // If the logo fails to load, the error is only logged and logoImage stays null for the
        // splash screen.
        try {
            this.logoImage = Image.createImage("/logo.png");
        } catch (Exception e) {
            System.out.println("logo problem"+e);
        }

        // Image ids read later with getImage2 (82, 83, 85, 88 to 90, 74, 75) come from this set.
        loadSetOfImages2(new ImageData().tables[0], "img", 101, 116334);
        // Main-menu size. It must match hintTextIds and the seven branches of the selection switch
        // in updateLogic.
        this.itemCount = 7;
        
        // Reads the first five strings of all.txt in order. A read failure is only logged and
        // leaves the rest of textLines null.
        try {
            DataInputStream dis = new DataInputStream(getClass()
                    .getResourceAsStream("all.txt"));
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = dis.readUTF();
            }
            dis.close();
        } catch (Throwable t) {
            System.out.println("loading text " + t);
        }

        // The first menu instance publishes its userData as MainGame.settings. Later instances
        // take the shared object, so settings survive when the menu is built again.
        if (MainGame.settings == null) {
            MainGame.settings = userData;
        } else {
            userData = MainGame.settings;
        }

        // Starts at the splash screen (state 1).
        this.changeState((byte) 1);
        
        /*
         * Try to get the libray class for wireless messaging
         */
        try {
        	Class.forName("javax.wireless.messaging.Message");
        } catch (ClassNotFoundException e) {
        	System.out.println("Menu Error1: "+e);
        	e.printStackTrace();
        }
    }

    /**
     * Reloads the stored "LPData" script from RMS each time the menu state is entered.
     */
    public final void enterState(StateContext context) {
        super.enterState(context);
        this.resetKeys();
        loadSaveData();
    }

    /**
     * Runs on each state change before the new state is entered. It clears the per-screen timer
     * and the line buffers, then asks the VM to collect garbage.
     */
    protected final boolean leaveState() {
        GameView.log("Leaving state: " + getStateName(this.currentState));
        GameView.log("##Free memory available: "
                + Runtime.getRuntime().freeMemory() + "/"
                + Runtime.getRuntime().totalMemory());
        
        this.stateTime = 0;
        
        switch (this.getCurrentState()) {
        
        case 1:
            this.resetKeys();
            break;
        }

        // STATE_ENTRY is the inherited entry state, which getStateName calls "entry" (-125).
        if (this.currentState == STATE_ENTRY) {
            this.setTickRate(10);
        }
        
        this.clearLineBuffers();
        System.gc();
        
        return true;
    }

    /**
     * Prepares fields for the requested state. Most branches end with setSubState(0). State 1
     * returns early after reloading save data, and any state outside 0 to 12 returns without
     * further work.
     */
    protected final boolean enterRequestedState() {
        this.addStateFlags(4);
        
        switch (this.requestedState) {
        
        case 0:
        case 3:
        case 4:
            // The error, loading and stage-select screens all start with the cursor, animation and
            // timer at 0.
            this.animFrame = 0;
            this.selectedIndex = 0;
            this.tickCounter = 0;
            break;

        case 1:
            this.setSubState((byte) 0);
            this.loadSaveData();
            return true;

        case 2:
            // Starts the looping "opening" track only if it is not already the current track, so
            // moving between menu screens does not restart the music.
            if (!this.currentMusic.equals("opening")) {
                GameView.playSound("opening", -1, 0);
                this.currentMusic = "opening";
            }
            MainGame.musicOn = true;
            this.selectedIndex = 0;
            break;
            
        case 5:
            this.tickCounter = 0;
            break;
            
        case 6:
            // The volume and language screens open with the cursor on the current setting.
            this.selectedIndex = MainGame.volume;
            break;

        case 7:
            this.selectedIndex = MainGame.bestScore;
            break;
            
        case 8:
            this.scrollPos = 0;
            break;

        case 9:
        case 10:
        case 11:
            break;

        case 12:
            // The quit confirm opens with the second option (labels[85]) selected. Choosing option
            // 0 is what leads to the exit screen.
            this.optionIndex = 1;
            break;

        default:
            return true;
        }
        
        this.setSubState((byte) 0);
        return true;
    }

    /**
     * Called once per tick. Each case reads keys only for the current screen. A key mask can match
     * in more than one check per tick, so the order of the checks decides which action wins.
     */
    protected final void updateLogic() {
        switch (this.getCurrentState()) {
        case 0:
            if (this.isKeyPressed(704659472)) {
                this.changeState((byte) 2);
            }
            return;

        // Splash: when MainGame.musicOn is true this goes straight to the main menu. Otherwise a
        // 1500 ms timer runs. For example, at 100 ms per tick the counter reaches 1500 after 15
        // ticks; the first expiry subtracts 1500 and redraws, and the second expiry opens the
        // language screen (7).
        case 1:
            if (!MainGame.musicOn) {
                // A stage number already set in MainGame.borderLevel sends the splash to the
                // loading screen and raises that number by one.
                if (MainGame.borderLevel > 0) {
                    this.changeState((byte) 3);
                    MainGame.borderLevel++;
                }
                if (this.tickCounter < 1500) {
                    this.tickCounter += this.getElapsedTime();
                } else {
                    this.retryCount++;
                    if (this.retryCount <= 1) {
                        this.tickCounter -= 1500;
                        this.setSubState((byte) 0);
                    } else {
                        this.changeState((byte) 7);
                    }
                }
                // Setting MainGame.state to 2 and the tick rate to 0 is the same pair of steps
                // used to leave after the exit screen and after a successful platform request.
                if (this.isKeyPressed(335544320)) {
                    MainGame.state = 2;
                    this.setTickRate(0);
                }
                
                if (this.isKeyPressed(704659472)) {
                    this.changeState((byte) 7);
                }
            } else {
                this.changeState((byte) 2);
            }
            return;

        case 2:
            if (this.isKeyPressed(704659472)) {
            	// The selected item picks the action: 0 stage select, 1 cycle sound level, 2
            	// volume, 3 help, 4 and 5 text screens, 6 platform request.
            	switch (this.selectedIndex) {
            	case 0:
                    this.changeState((byte) 4);
                    break;

            	case 1:
            		// Cycles 0, 1, 2, 0. Level 0 also stops the sound and clears currentMusic, so
            		// that moving to level 2 later starts the "opening" track again.
            		if (++MainGame.level > 2) {
            			MainGame.level = 0;
            		}
            		switch (MainGame.level) {
            		case 0:
            			GameView.setSoundEnabled(false);
            			GameView.stopSound();
            			this.currentMusic = "";
            			break;
            		case 1:
            			GameView.setSoundEnabled(true);
            			break;
            		case 2:
            			GameView.setSoundEnabled(true);
            			if (!this.currentMusic.equals("opening")) {
            				GameView.playSound("opening", -1, 0);
            				this.currentMusic = "opening";
            			}
            			break;
            		}
            		this.setSubState((byte) 0);
            		break;

            	case 2:
            		this.changeState((byte) 6);
            		break;

            	case 3:
            		this.changeState((byte) 8);
            		break;

            	case 4:
            		this.changeState((byte) 9);
            		break;

            	case 5:
            		this.changeState((byte) 10);
            		break;

            	case 6:
            		try {
	            		// If platformRequest returns true the menu is left at once. If it returns
	            		// false or throws, screen 11 is shown instead.
	            		if (this.canvas.midlet.platformRequest("http://store.example")){
	                       	// Exit the app here.
	                        MainGame.state = 2;
	                        this.setTickRate(0);
	                    } else {
	                    	this.changeState((byte) 11);
	                    }
	            	} catch (Exception e) {
	                    this.changeState((byte) 11);
	                    System.out.println("Game.midlet.platformRequest Error: "+e);
	            	}
	            	break;
            	}
            }
            
            // Up and down wrap within itemCount. For example, up from 0 gives 6, and down from 6
            // gives 0.
            if (this.isKeyPressed(KEY_UP)) {
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.itemCount - 1;
                }
                this.scrollOffset--;
                this.setSubState((byte) 0);
            }
            if (this.isKeyPressed(KEY_DOWN)) {
                this.selectedIndex++;
                if (this.selectedIndex > (this.itemCount - 1)) {
                    this.selectedIndex = 0;
                }
                this.scrollOffset++;
                this.setSubState((byte) 0);
            }
            if (this.isKeyPressed(335544320)) {
                this.changeState((byte) 12);
            }
            return;

        // Loading: every 300 ms the bar grows one step and wraps from 17 back to 0, so it loops
        // until another state is set.
        case 3:
            this.tickCounter += this.getElapsedTime();
            if (this.tickCounter > 300) {
                if (++this.animFrame > 16) {
                    this.animFrame = 0;
                }
                this.tickCounter -= 300;
                this.setSubState((byte) 0);
            }
            return;

        // Stage select: the list holds all nine stageNames when MainGame.soundOn is true,
        // otherwise MainGame.score entries.
        case 4:
            if (this.isKeyPressed(268435456)) {
                this.changeState((byte) 2);
            }
            if (this.isKeyPressed(1)) {
                // Moves up with wrap. With the full list of 9, pressing up at index 0 gives 9 - 1
                // = 8; otherwise the result is selectedIndex - 1.
                this.selectedIndex = ((MainGame.soundOn) ? ((this.selectedIndex == 0) ? this.stageNames.length : this.selectedIndex)
                        : ((this.selectedIndex == 0) ? MainGame.score
                                : this.selectedIndex)) - 1;
                this.setSubState((byte) 0);
            }
            if (this.isKeyPressed(2)) {
                // Moves down with wrap. At the last entry (8 for the full list, or score - 1) the
                // cursor goes back to 0.
                this.selectedIndex = (MainGame.soundOn ? ((this.selectedIndex == (this.stageNames.length - 1)) ? 0
                        : (this.selectedIndex + 1))
                        : ((this.selectedIndex == (MainGame.score - 1)) ? 0
                                : (this.selectedIndex + 1)));
                this.setSubState((byte) 0);
            }
            // Confirm is ignored for a stage name that starts with ".". Otherwise the 1-based
            // stage number goes to MainGame.borderLevel, MainGame.state becomes 1, and the menu
            // music stops.
            if (this.isKeyPressed(704659472) && !this.stageNames[this.selectedIndex].startsWith(".")) {
                MainGame.borderLevel = this.selectedIndex + 1;
                MainGame.state = 1;
                this.setTickRate(0);
                GameView.stopSound();
            }
            return;

        // Exit screen: it waits 2000 ms twice. The first expiry only redraws; the second sets
        // MainGame.state to 2.
        case 5:
            if (this.tickCounter < 2000) {
                this.tickCounter += this.getElapsedTime();
                return;
            }
            this.retryCount++;
            if (this.retryCount <= 1) {
                this.tickCounter -= 2000;
                this.setSubState((byte) 0);
                return;
            }
            MainGame.state = 2;
            this.setTickRate(0);
            return;

        // Volume: the cursor wraps over 0 to 2, and only confirm stores it in MainGame.volume.
        case 6:
            if (this.isKeyPressed(704659472)) {
                MainGame.volume = this.selectedIndex;
                this.changeState((byte) 2);
            }
            if (this.isKeyPressed(1)) {
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 2;
                }
                this.setSubState((byte) 0);
            }
            if (this.isKeyPressed(2)) {
                this.selectedIndex++;
                if (this.selectedIndex > 2) {
                    this.selectedIndex = 0;
                }

                this.setSubState((byte) 0);
            }

            if (this.isKeyPressed(335544320)) {
                this.changeState((byte) 2);
            }

            return;

        // Language: the cursor wraps over 0 to 4, one per textLines entry. Confirm stores it as
        // MainGame.bestScore and reloads the labels for that language before returning to the main
        // menu.
        case 7:
            if (this.isKeyPressed(704659472)) {
                MainGame.bestScore = this.selectedIndex;
                this.loadLabels();
                this.changeState((byte) 2);
            }
            if (this.isKeyPressed(1)) {
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 4;
                }
                this.setSubState((byte) 0);
            }
            if (this.isKeyPressed(2)) {
                this.selectedIndex++;
                if (this.selectedIndex > 4) {
                    this.selectedIndex = 0;
                }
                this.setSubState((byte) 0);
            }
            return;

        case 8:
            if (this.isKeyPressed(704659472)) {
                this.changeState((byte) 2);
            }
            if (this.isKeyPressed(335544320)) {
                // While text remains, this key scrolls one line further. Once the end is reached
                // it jumps back to the top, matching the "more" and "top" button labels drawn for
                // screen 8.
                this.scrollPos = ((this.linesRemaining == 0) ? 0
                        : (this.scrollPos + 1));
                this.setSubState((byte) 0);
            }
            if (this.isKeyPressed(1)) {
                if (this.scrollPos > 0) {
                    this.scrollPos--;
                }
                this.setSubState((byte) 0);
            }
            if (this.isKeyPressed(2)) {
                if (this.linesRemaining > 0) {
                    this.scrollPos++;
                }
                this.setSubState((byte) 0);
            }

            return;

        case 9:
            if (this.isKeyPressed(335544320)) {
                this.changeState((byte) 2);
            }
            return;

        case 10:
            if (this.isKeyPressed(335544320)) {
                this.changeState((byte) 2);
            }
            return;

        case 11:
            if (this.isKeyPressed(335544320)) {
                this.changeState((byte) 2);
            }
            return;

        // Quit confirm: confirm on option 0 opens the exit screen and saves the settings; confirm
        // on option 1 returns to the main menu.
        case 12:
            if (this.isKeyPressed(704659472)) {
                if (this.optionIndex == 0) {
                    this.changeState((byte) 5);
                    MainGame.saveSettings();
                } else {
                    this.changeState((byte) 2);
                }
            }
            if (this.isKeyPressed(1) || this.isKeyPressed(2)) {
                // Either key toggles between the two options, since there are only two.
                this.optionIndex = ((this.optionIndex == 1) ? 0 : 1);
                this.setSubState((byte) 0);
            }
            if (this.isKeyPressed(335544320)) {
                this.changeState((byte) 2);
            }
            return;

        default:
            this.setTickRate(-190);
            return;
        }
    }

    /**
     * all.txt holds the five language names, then one block of 92 strings per language. The start
     * index skips to the chosen block; for example, language 2 skips 2 * 92 + 5 = 189 strings
     * before reading 92. A read error leaves the remaining entries of the new array null.
     */
    private void loadLabels() {
        MainGame.labels = new String[92];

        int start = MainGame.bestScore * 92 + 5;

        try {
            DataInputStream dis = new DataInputStream(getClass()
                    .getResourceAsStream("all.txt"));
            for (int i = 0; i < start; i++) {
                dis.readUTF();
            }
            for (int i = 0; i < 92; i++) {
                MainGame.labels[i] = dis.readUTF();
            }
            dis.close();
        } catch (Throwable t) {
            System.out.println("loading text " + t);
        }

    }

    protected final void resetMenu() {
        this.setTickRate(-5);
    }

    /**
     * Draws one screen. Each screen resets the offset, sets the container to the area it uses and
     * fills it with 0 before drawing. Anchors 17, 3, 36 and 40 equal the MIDP Graphics values
     * TOP|HCENTER, HCENTER|VCENTER, BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    protected final void renderState(byte state, byte layer) {
        GameView.log("Rendering State: " + this.getStateName(state)
                + ", layer: " + layer);
        switch (state) {
        case 0:
            this.setOffset(0, 0);
            this.setContainer(0, 0, GameView.screenWidth,
                    GameView.screenHeight);
            this.fillContainer(0);
            this.drawButtons(this.flagConfirm, "Error:" + this.errorCode);
            this.drawString(
                    "Sorry an error has occured\n Please try again\nError Code:"
                            + this.errorCode, 0, 0, 20);
            break;

        case 1:
            System.out.println("splash");
            this.setOffset(0, 0);
            this.setContainer(0, 0, GameView.screenWidth,
                    GameView.screenHeight);
            this.fillContainer(0);
            this.drawImage(this.logoImage, GameView.halfWidth,
                    GameView.halfHeight, (byte) 3);
            break;

        case 2:
            System.out.println("Quit E");
            // Only layer 0 draws the main menu; other layers draw nothing for this state.
            switch (layer) {
            case 0:
                this.setOffset(0, 0);
                this.setContainer(0, 0,
                        GameView.screenWidth,
                        GameView.screenHeight);
                this.fillContainer(0);
                this.drawImage(this.getImage2(83),
                        GameView.halfWidth, 20, (byte) 17);
                graphics.setClip(0, 0, GameView.screenWidth,
                        GameView.screenHeight);
                this.drawImage(this.getImage2(82),
                        GameView.halfWidth,
                        GameView.halfHeight + 18,
                        (byte) 17);
                // Item 1 shows the current sound level: level 0 uses labels[86], 1 uses labels[88]
                // and 2 uses labels[87]. Other items show their hint from hintTextIds.
                if (this.selectedIndex == 1) {
                    switch (MainGame.level) {
                    case 0:
                        this.drawString("<o>"
                                        + MainGame.labels[86],
                                GameView.halfWidth,
                                GameView.halfHeight + 20,
                                17);
                        break;

                    case 1:
                        this.drawString("<o>"
                                        + MainGame.labels[88],
                                GameView.halfWidth,
                                GameView.halfHeight + 20,
                                17);
                        break;

                    case 2:
                        this.drawString("<o>"
                                        + MainGame.labels[87],
                                GameView.halfWidth,
                                GameView.halfHeight + 20,
                                17);
                        break;
                    }
                } else {
                    this.drawString(
                            "<o>"
                                    + MainGame.labels[this.hintTextIds[this.selectedIndex]],
                            GameView.halfWidth,
                            GameView.halfHeight + 20,
                            17);
                }

                this.drawImage(this.getImage2(88), 20,
                        GameView.halfHeight + 19,
                        (byte) 17);
                this.drawImage(this.getImage2(89),
                        GameView.screenWidth - 20,
                        GameView.halfHeight + 19,
                        (byte) 17);
                this.drawButtons(this.flagConfirm | this.flagExit, null);
            }
            break;

        case 3: {
            this.setOffset(0, 0);
            this.setContainer(0, 0, GameView.screenWidth,
                    GameView.screenHeight);
            this.fillContainer(0);
            
            // Centers the 80 px track; for example, on a 240 px wide screen the track starts at x
            // = 80. The blue fill is animFrame * 5 px wide, so step 16 covers all 80 px.
            int offset = (GameView.screenWidth - 80) >> 1;
            
            this.graphics.setColor(0x66);
            this.graphics.fillRect(
                    offset, GameView.halfHeight + 12, 80, 2);
            this.graphics.setColor(0x66CC);
            this.graphics.fillRect(
                    offset, GameView.halfHeight + 12, this.animFrame * 5, 2);
            this.drawString("LOADING",
                    GameView.halfWidth,
                    GameView.halfHeight, 3);
            break;
        }

        case 4: {
            this.setOffset(0, 0);
            this.setContainer(0, 0,
                    GameView.screenWidth,
                    GameView.screenHeight);
            this.fillContainer(0);
            this.drawButtons(this.flagConfirm | this.flagCancel | this.flagTitle,
                    MainGame.labels[68]);
            int max = MainGame.score;
            if (MainGame.soundOn) {
                max = this.stageNames.length;
            }
            // Rows are 25 px apart, starting at y = 40. The highlight image is drawn 2 px higher
            // (38 + i * 25) so it sits behind the orange text of the selected row.
            for (int i = 0; i < max; i++) {
                if (this.selectedIndex == i) {
                    this.graphics.setColor(0xFF0000);
                    this.graphics.setClip(
                            0, 0, GameView.screenWidth,
                            GameView.screenHeight);
                    this.drawImage(this.getImage2(82),
                            GameView.halfWidth, 38 + i
                                    * 25, (byte) 17);

                    if ((i == 3) || (i == 8)) {
                        this.drawString("<o>" + this.stageNames[i],
                                GameView.halfWidth, 40 + i
                                        * 25, 17);
                    } else {
                        this.drawString("<o>"
                                        + MainGame.labels[47]
                                        + this.stageNames[i],
                                GameView.halfWidth, 40 + i
                                        * 25, 17);
                    }

                } else {
                    if ((i == 3) || (i == 8)) {
                        this.drawString(this.stageNames[i],
                                GameView.halfWidth, 40 + i
                                        * 25, 17);
                    } else {
                        this.drawString(
                                MainGame.labels[47]
                                        + this.stageNames[i],
                                GameView.halfWidth, 40 + i
                                        * 25, 17);
                    }
                }
            }
            break;
        }

        case 5:
            this.setOffset(0, 0);
            this.setContainer(0, 0,
                    GameView.screenWidth,
                    GameView.screenHeight);
            this.fillContainer(0);
            this.drawString(
                    MainGame.labels[77] + ": ",
                    GameView.halfWidth,
                    GameView.halfHeight - 100, 17);
            this.drawImage(this.getImage2(90),
                    GameView.halfWidth,
                    GameView.halfHeight, (byte) 3);
            this.drawString("www.site.example",
                    GameView.halfWidth,
                    GameView.screenHeight - 40,
                    17);
            break;

        case 6:
        	this.setOffset(0, 0);
            this.setContainer(0, 0, GameView.screenWidth,
                    GameView.screenHeight);
            this.fillContainer(0);
        	 for (int i = 0; i < this.menuTextIds.length; i++) {
                 if (this.selectedIndex == i) {
                     this.graphics.setColor(0xFF0000);
                     this.graphics.setClip(
                    		 0, 0, GameView.screenWidth,
                    		 GameView.screenHeight);
                     this.drawImage(this.getImage2(82),
                         GameView.halfWidth, 38 + i
                                 * 25, (byte) 17);
                     this.drawString("<o>"
                    		 + MainGame.labels[this.menuTextIds[i]],
                    		 GameView.halfWidth, 40 + i
                    		 * 25, 17);
                 } else {
                	 this.drawString(
                 			MainGame.labels[this.menuTextIds[i]],
                     		GameView.halfWidth, 40 + i
                                 * 25, 17);
                 }
             }
             this.drawButtons(this.flagConfirm | this.flagCancel | this.flagTitle,
            		 MainGame.labels[70]);
        	break;
        
        case 7:
        	this.setOffset(0, 0);
            this.setContainer(0, 0, GameView.screenWidth,
                    GameView.screenHeight);
            this.fillContainer(0);
            
            for (int i = 0; i < this.textLines.length; i++) {
                if (this.selectedIndex == i) {
                    this.graphics.setColor(0xFF0000);
                    this.graphics.setClip(
                    		0, 0, GameView.screenWidth,
                    		GameView.screenHeight);
                    this.drawImage(this.getImage2(82),
                        GameView.halfWidth, 38 + i
                                * 25, (byte) 17);
                    this.drawString("<o>"
                    		+ this.textLines[i],
                    		GameView.halfWidth, 40 + i
                    		* 25, 17);
                } else {
                	this.drawString(
                			this.textLines[i],
                    		GameView.halfWidth, 40 + i
                                * 25, 17);
                }
            }
            
            this.drawButtons(
                    this.flagConfirm, null);
            break;
            
        case 8:
            this.setOffset(0, 0);
            // The text area runs from y = 31 to 35 px above the bottom. Shifting the offset up by
            // scrollPos font heights scrolls the text inside it.
            this.setContainer(0, 31,
                    GameView.screenWidth,
                    ((GameView.screenHeight - 30))
                            - 35);
            this.fillContainer(0);
            this.setOffset(0, -(this.scrollPos * this.getFontHeight()));
            this.linesRemaining = this.drawString(
                    MainGame.labels[91],
                    GameView.halfWidth,
                    GameView.halfHeight, 3);
            
            System.out.println("linesRemaining= "+this.linesRemaining);
            
            // The top band is refilled after the text so the title bar covers any text that
            // overlaps it.
            this.setOffset(0, 0);
            this.setContainer(0, 0,
                    GameView.screenWidth, 34);
            this.fillContainer(0);
            
            // The right button shows "more" while text remains. At the end it shows "top", or
            // nothing if the text fits without scrolling.
            if (this.linesRemaining == 0) {
                if (this.scrollPos == 0) {
                	this.drawButtons(this.flagConfirm | this.flagTitle,
                            MainGame.labels[76]);
                } else {
                	this.drawButtons(this.flagConfirm | this.flagTop | this.flagTitle,
                            MainGame.labels[76]);
                }
                
            } else {
            	this.drawButtons(this.flagConfirm| this.flagMore | this.flagTitle, MainGame.labels[76]);
            }

            break;

        case 9: {

            this.setOffset(0, 0);
            this.setContainer(0, 0,
                    GameView.screenWidth,
                    GameView.screenHeight);
            this.fillContainer(0);
            
            // the second character holds the line count, the '#'-terminated lines start at index 2
            int screens = Integer.parseInt(""
                    + MainGame.labels[90].charAt(1));
            // Lines start after the two leading characters. For example, a count of 4 on a 320 px
            // screen gives a gap of 80, so lines are drawn at y = 5, 85, 165 and 245. Only one
            // digit is read, so the count can be 1 to 9.
            int offset = 2;
            int gap = GameView.screenHeight
                    / screens;
            int y = 5;
            for (int i = 0; i < screens; i++) {
                int nextSem = MainGame.labels[90]
                        .indexOf("#", offset);
                this.drawString(MainGame.labels[90]
                        .substring(offset, nextSem),
                        GameView.halfWidth, y, 17);
                y += gap;
                offset = nextSem + 1;
            }

        	this.drawButtons(this.flagCancel,
                    MainGame.labels[89]);
        	break;
        }
        	
        case 10:
        	this.setOffset(0, 0);
            this.setContainer(0, 0,
                    GameView.screenWidth,
                    GameView.screenHeight);
            this.fillContainer(0);
            
            this.drawString("Lost Planet: Trag Zero",
                            GameView.halfWidth,
                            GameView.halfHeight - 30,
                            17);
            this.drawString(MainGame.labels[78]+": "+ this.canvas.midlet.getAppProperty("MIDlet-Version"),
                    GameView.halfWidth,
                    GameView.halfHeight,
                    17);
            this.drawString(
            		"(c) Publisher 2007",
            		GameView.halfWidth,
            		GameView.screenHeight - 50,
                    17);
            
            this.drawButtons(this.flagCancel | this.flagTitle,
                MainGame.labels[75]);
        	break;
        
        case 11:
        	this.setOffset(0, 0);
            this.setContainer(0, 0,
                    GameView.screenWidth,
                    GameView.screenHeight);
            this.fillContainer(0);

            this.drawString("Plus de jeux sur ton mobile? Envoie PLUS au 0 00 00.",
                            GameView.halfWidth,
                            GameView.halfHeight - 20,
                            17);
            
        	this.drawButtons(this.flagCancel, null);
        	
            break;

        case 12:
        	this.setOffset(0, 0);
            this.setContainer(0, 0,
                    GameView.screenWidth,
                    GameView.screenHeight);
            this.fillContainer(0);

            this.drawString(MainGame.labels[83],
                    GameView.halfWidth,
                    GameView.halfHeight - 45,
                    17);
        	
        	this.drawString(MainGame.labels[84],
                    GameView.halfWidth,
                    GameView.halfHeight + 20,
                    17);
        	
           	this.drawString(MainGame.labels[85],
                    GameView.halfWidth,
                    GameView.halfHeight + 40,
                    17);
        	
           	// The highlight image is drawn 2 px above the selected option's text, which is then
           	// redrawn in orange on top of it.
           	switch(this.optionIndex) {
           	    case 0:
           	    	this.drawImage(this.getImage2(82),
							GameView.halfWidth, 
							GameView.halfHeight + 18, 
							(byte) 17);
           	    	
           	    	this.drawString("<o>"+MainGame.labels[84],
                    GameView.halfWidth,
                    GameView.halfHeight + 20,
                    17);
           	  
           	    break;
           	
           	    case 1:
           	    	this.drawImage(this.getImage2(82),
							GameView.halfWidth,
							GameView.halfHeight + 38,
							(byte) 17);
           	    	
           	    	this.drawString("<o>"+MainGame.labels[85],
                    GameView.halfWidth,
                    GameView.halfHeight + 40,
                    17);
           	    break;
           	}
           	
            this.drawButtons(this.flagConfirm, null);
        	break;

        }
    }

    /**
     * Checks each flag bit separately. Confirm draws "Ok" at the bottom left; cancel, more, top
     * and exit each draw their label at the bottom right; title draws a header image at the top
     * center with the optional text.
     */
    private void drawButtons(int buttons, String top) {

        if ((buttons & this.flagConfirm) == this.flagConfirm) {
            this.drawImage(this.getImage2(74),
                    0, GameView.screenHeight,
                    (byte) 36);
            this.drawString("Ok",
                    15,
                    GameView.screenHeight,
                    36);
        }
        
        if ((buttons & this.flagCancel) == this.flagCancel) {
            this.drawImage(this.getImage2(75), GameView.screenWidth,
                    GameView.screenHeight,
                    (byte) 40);
            this.drawString(MainGame.labels[69],
                    GameView.screenWidth - 4,
                    GameView.screenHeight,
                    40);
        }
        if ((buttons & this.flagMore) == this.flagMore) {
            this.drawImage(this.getImage2(75), GameView.screenWidth,
                    GameView.screenHeight,
                    (byte) 40);
            this.drawString(MainGame.labels[81],
                    GameView.screenWidth - 4,
                    GameView.screenHeight,
                    40);
        }
        if ((buttons & this.flagTop) == this.flagTop) {
            this.drawImage(this.getImage2(75), GameView.screenWidth,
                    GameView.screenHeight,
                    (byte) 40);
            this.drawString(MainGame.labels[82],
                    GameView.screenWidth - 4,
                    GameView.screenHeight,
                    40);
        }
        if ((buttons & this.flagExit) == this.flagExit) {
            this.drawImage(this.getImage2(75), GameView.screenWidth,
                    GameView.screenHeight,
                    (byte) 40);
            this.drawString(
                    MainGame.labels[58],
                    GameView.screenWidth - 4,
                    GameView.screenHeight,
                    40);
        }
        if ((buttons & this.flagTitle) == this.flagTitle) {
            this.drawImage(this.getImage2(85),
                    GameView.halfWidth, 0, (byte) 17);
            // A null top draws only the header image.
            if (top != null) {
                this.drawString(top,
                        GameView.halfWidth, 0, 17);
            }
        }
    }

    private void loadSaveData() {
        // A return value of -92 is only logged as "no RMS data"; the menu continues either way.
        if (GameView.loadScriptFromRms(
                "LPData", 1) == -92) {
            System.out.println("no RMS data");
        }

    }

    /**
     * Clears held keys and redraws. It restarts the "opening" track unless that track is already
     * marked as current.
     */
    public final void resumeGame() {
        this.resetKeys();
        this.setSubState((byte) 0);
        if (!this.currentMusic.equals("opening")) {
            GameView.playSound("opening", -1, 0);
            this.currentMusic = "opening";
        }
    }

    /**
     * Clearing currentMusic makes the next resumeGame or main-menu entry start the "opening" track
     * again.
     */
    public final void resetMusicState() {
        this.currentMusic = "";
    }
    
    /**
     * Used only for log messages. Any number without a name is returned as its decimal string.
     */
    public final String getStateName(byte b) {
        switch (b) {

        case -125:
            return "entry";

        case -124:
            return "exit";

        case 1:
            return "splash";

        case 2:
            return "main menu";

        case 11:
        	return "Validate Game Room";
        	
        case 12:
            return "Game Room Menu";
            
        case 13:
        	return "M7 LeaderBoard Menu";

        case 14:
        	return "M7 LeaderBoard Results";
        	
        case 15:
            return "M7 Games Ratings";
            
        case 16:
        	return "M7 Games Recommendation";
        	
        case 17:
        	return "M7 Enter Name";
        	
        case 18:
        	return "M7 Enter MSISDN";
        	
        case 19:
        	return "M7 Message";
        }
        
        return String.valueOf(b);
    }

    // one entry per state: the states it may be entered from and left to, passed to defineState
    private final byte[][][] stateTransitions = new byte[][][] {
			{{-125, 2, 5, 3}, {-124, 5, 2}},
			{{5, -125}, {-124, 5, 7, 2, 3, 0}},
			{{3, 1, 10, 12, 11, 8, 9, 6, 4, 7, 0}, {-124, 6, 10, 12, 3, 0, 8, 9, 11, 4}},
			{{-125, 5, 1, -124, 2, 4, 0}, {-125, 1, 5, -124, 2, 4, 0}},
			{{2, 5, 3}, {3, 5, 2, 0}},
			{{3, 12}, {3, 2, 12, 4}},
			{{3, 2}, {3, 2}},
			{{-125, 1, 3, 2}, {3, 2}},
			{{3, 2}, {3, 2}},
			{{3, 2}, {3, 2}},
			{{3, 2}, {3, 2}},
			{{3, 2}, {3, 2}},
			{{3, 2, 5}, {3, 2, 5}}
		};
}
