package com.sellevan.microedition.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * View is an object representing a part of the application, with its own
 * update and render logic. Views have utility methods to draw bitmap or system
 * fonts with inline tags, load image bundles, play sounds and display debug
 * information (FPS/UPS, memory usage, phone properties) toggled by key
 * sequences.
 */
public abstract class GameView {

    /** reference back to the canvas */
    public GameCanvas canvas;
    public int frameTimeMs;

    /** a name to identify the view in logs and debug messages */
    public String viewName;

    // state flags
    /** set this flag to force a repaint on the next game loop */
    public final static int FLAG_REPAINT = 1;

    /** set when the canvas is not double buffered */
    public final static int FLAG_BUFFER_ALL = 2;

    /** set this flag to force tick rate change. You must set the tick rate value before */
    public final static int FLAG_SET_UPS = 8;

    /** set this flag to pause a view, which means no ticks and no renders */
    public final static int FLAG_PAUSE = 16;

    /** all keys stored in 32 bits */
    protected int currentKeys, previousKeys;

    // true while the tick method runs
    private boolean inTick;

    /** graphic object used during rendering */
    protected Graphics graphics;

    // Repaint granularity states
    protected byte repaintState = Byte.MIN_VALUE;
    /**
     * render sets repaintState to this value. tick requests a repaint only when it differs.
     */
    public final static byte REPAINT_ALL = Byte.MIN_VALUE;

    // screen size
    protected static short screenWidth = 352, screenHeight = 416;
    protected static short halfWidth = 176, halfHeight = 208;

    // debug key sequences, each one toggles the debug flag with the same index
    protected int[] urlSequence;
    protected int[] fpsSequence;
    protected int[] memorySequence;
    protected int[] gcSequence;
    protected int[] zeroOneTwoStarSequence;
    protected int[] zeroZeroZeroPoundSequence;
    protected int[] phoneInfoSequence;
    /** all debug key sequences */
    protected int[][] debugSequences;
    /** debug displays currently enabled */
    protected boolean[] debugFlags;
    /** progress of each debug key sequence */
    protected int[] sequenceProgress;

    // integrated font system
    protected Integer defaultFontId;
    protected int lineHeight;
    private int fontIndex;
    // the time in millisecond since the last tick
    private int elapsedTime;

    /** lets setCanvas choose the buffering flag from the canvas capabilities */
    protected boolean autoBuffering;
    /** requested tick rate, applied through FLAG_SET_UPS */
    public int tickRate;

    // state flags
    /** view state */
    public int stateFlags;
    /**
     * When it holds FONT_SYSTEM, every setFont uses the system font.
     */
    private static int globalFlags;

    protected static Hashtable fontCache = new Hashtable();
    protected byte fontType;
    private Integer currentFontId;
    private int currentFontFlags;
    private Font systemFont;
    private boolean useSystemFont;
    private byte currentLineHeight;
    private boolean caseSensitive;
    private String bitmapCharset;
    private byte[] charWidths;
    private short[] charOffsets;
    private Image fontImage;
    protected short offsetX, offsetY;
    protected short clipX, clipY, clipRight, clipBottom, clipWidth, clipHeight;
    protected Integer baseFontId;
    /**
     * Values are Integer font ids or Short shifts, stored under the tag name and its upper-case
     * form.
     */
    private Hashtable tagMap;

    protected short scrollLine;
    private byte lineSpacingExtra;
    protected static int defaultDrawFlags = 0;

    /**
     * Each pair is parallel: the metrics entry i, a Long, belongs to line i.
     */
    protected Vector backLines, backMetrics, lines, lineMetrics;
    private StringBuffer lineBuilder;

    protected Hashtable userData;

    // Sound
    private static boolean soundEnabled = true;
    protected static Hashtable soundCache = new Hashtable();
    private static Player currentPlayer;
    private static String currentSoundName = "";

    // flags
    /** forces the system font instead of the bitmap font */
    public static final int FONT_SYSTEM = 1;
    public final static byte TYPE_BMF = 1;

    // anchors
    public final static int FORMAT_HCENTER = 1;
    public final static int FORMAT_VCENTER = 2;
    public final static int FORMAT_LEFT = 4;
    public final static int FORMAT_RIGHT = 8;
    public final static int FORMAT_TOP = 16;
    public final static int FORMAT_BOTTOM = 32;

    // drawing flags
    /** draws the lines already split into the back buffers */
    public final static int FORMAT_PRESPLIT = 2;
    /** starts drawing at the scroll line */
    public final static int FORMAT_SCROLLED = 4;
    /** keeps the current font instead of restoring the base font */
    public final static int FORMAT_KEEP_FONT = 8;
    /** stops splitting once the available height is filled */
    public final static int FORMAT_STOP_WHEN_FULL = 16;

    public final static int CONTAINER_CLIP = 0;
    public final static int CONTAINER_NO_CLIP = 1;
    public static int lastStateFlags = 0;

    /**
     * Halves use an unsigned shift: 240×320 gives 120×160. Values wrap above 32767.
     */
    public static void setScreenSize(int pWidth, int pHeight) {
        screenWidth = (short) (pWidth);
        screenHeight = (short) (pHeight);
        halfWidth = (short) (pWidth >>> 1);
        halfHeight = (short) (pHeight >>> 1);
    }

    protected final int getFps() {
        if (frameTimeMs <= 0) {
            return 0;
        } else {
            // 1000 ms over the frame time; 40 ms gives 25. A time of zero or less returns 0.
            return 1000 / frameTimeMs;
        }
    }

    protected final int getUps() {
        if (elapsedTime <= 0) {
            return 0;
        } else {
            // Same formula over the tick interval, which is set only by tick.
            return 1000 / elapsedTime;
        }
    }

    /**
     * The low 24 bits are the RGB color, bits 24-28 the size and bits 29-31 the style. For
     * example, makeFontId(8, 1, 0xFF) gives 0x280000FF. A color wider than 24 bits spills into the
     * size bits.
     */
    protected static Integer makeFontId(int pSize, int pStyle, int pColor) {
        return new Integer((pSize << 24) | (pStyle << 29) | pColor);
    }

    /** toggles a debug flags on/off
     * @param pKeys key sequence received */
    protected final void toggleDebug(int[] pKeys) {
        for (int i = 0; i < sequenceProgress.length; i++) {
            // Matches by array identity, so only the array objects stored in debugSequences toggle
            // a flag.
            if (pKeys == debugSequences[i]) {
                debugFlags[i] = !debugFlags[i];
                setStateFlags(FLAG_REPAINT | stateFlags);
                break;
            }
        }
    }

    public synchronized void pause() {
        stateFlags = FLAG_PAUSE | stateFlags;
        lastStateFlags = FLAG_PAUSE | lastStateFlags;
    }

    public synchronized void resume() {
        stateFlags = ~FLAG_PAUSE & stateFlags;
        lastStateFlags = ~FLAG_PAUSE & lastStateFlags;
    }

    public GameView(String pName) {
        urlSequence = new int[]{1024 * 1024,
                    1024 * 1024,
                    1024 * 1024,
                    1024 * 1024
                };
        fpsSequence = new int[]{1024 * 512,
                    1024 * 512,
                    1024 * 512,
                    1024 * 512
                };
        memorySequence = new int[]{512,
                    1024 * 1024,
                    1024 * 512,
                    512
                };
        gcSequence = new int[]{512,
                    512,
                    512,
                    512
                };
        zeroOneTwoStarSequence = new int[]{1024,
                    2048,
                    4096,
                    512
                };
        zeroZeroZeroPoundSequence = new int[]{1024,
                    1024,
                    1024,
                    1024 * 1024
                };
        phoneInfoSequence = new int[]{4096,
                    4096,
                    4096,
                    1024 * 512
                };
        // now add all sequences
        debugSequences = new int[][]{urlSequence,
                    fpsSequence,
                    memorySequence,
                    gcSequence,
                    zeroOneTwoStarSequence,
                    zeroZeroZeroPoundSequence,
                    phoneInfoSequence
                };
        // The index order sets the meaning of each flag: render shows text for 0, 1, 2 and 6, runs
        // a collection for 3, and shows nothing for 4 and 5.
        sequenceProgress = new int[debugSequences.length];
        debugFlags = new boolean[debugSequences.length];

        defaultFontId = GameView.makeFontId(0, 0, 0);
        // Flag 1 is FONT_SYSTEM, so systemFont is set before any bitmap font exists and
        // getFontHeight has a font to measure.
        lineHeight = setFontAndGetHeight(defaultFontId, 1);
        fontIndex = 0;
        autoBuffering = true;
        tickRate = 0;
        stateFlags = 0;
        // lastStateFlags is static, so constructing any view clears it for all views.
        lastStateFlags = 0;
        // default font properties
        fontType = GameView.TYPE_BMF;
        currentFontId = null;
        offsetX = 0;
        offsetY = 0;
        clipX = clipY = clipRight = clipBottom = 0;
        // The container takes the screen size at construction time, so call setScreenSize before
        // creating views.
        clipWidth = GameView.screenWidth;
        clipHeight = GameView.screenHeight;
        baseFontId = GameView.makeFontId(0, 1, 0xBB00);
        tagMap = new Hashtable();
        scrollLine = 0;
        lineSpacingExtra = 0;
        backLines = new Vector();
        backMetrics = new Vector();
        lines = new Vector();
        lineMetrics = new Vector();
        lineBuilder = new StringBuffer();
        userData = new Hashtable();

        // standard
        viewName = pName;
        graphics = null;
        // init debug flags
        for (int i = 0; i < sequenceProgress.length; i++) {
            sequenceProgress[i] = 0;
            debugFlags[i] = false;
        }
    }

    /** attaches the view to its canvas. With autoBuffering, the buffering flag
     * is set when the canvas is not double buffered */
    public void setCanvas(GameCanvas pCanvas) {
        canvas = pCanvas;
        inTick = false;
        if (autoBuffering) {
            // With double buffering the flag is cleared; without it, it is set.
            setStateFlags(pCanvas.isDoubleBuffered() ? stateFlags & ~FLAG_BUFFER_ALL : stateFlags | FLAG_BUFFER_ALL);
        }
    }

    /** do here all the critical rendering logic */
    protected abstract void onRender(Graphics pGraphics);

    /** do here all the critical game logic */
    protected abstract void onUpdate();

    /** called when the view starts; does nothing by default */
    protected void onStart() {
    }

    /** runs one update of the view with the given key state, then advances the debug key sequences */
    public final void tick(int pTime, int pElapsedTime, int pKeys, int pPreviousKeys) {
        currentKeys = pKeys;
        previousKeys = pPreviousKeys;
        elapsedTime = pElapsedTime;
        inTick = true;
        onUpdate();
        // Must run before inTick is cleared, because matchKeySequence calls isKeyPressed, which
        // throws outside a tick.
        for (int i = 0; i < sequenceProgress.length; i++) {
            sequenceProgress[i] = matchKeySequence(debugSequences[i], sequenceProgress[i]);
        }
        inTick = false;
        // repaintState starts at REPAINT_ALL and render puts it back. A tick requests a repaint
        // only after the subclass has changed repaintState.
        if (repaintState != REPAINT_ALL) {
            setStateFlags(stateFlags | FLAG_REPAINT);
        }
    }

    /** renders the view, then the enabled debug information on top of it */
    public final void render(Graphics pGraphics) {
        graphics = pGraphics;
        onRender(pGraphics);
        String lDebugText = "";
        for (int i = 0; i < debugFlags.length; i++) {
            if (debugFlags[i]) {
                if (lDebugText.length() > 0) {
                    lDebugText = lDebugText + "\n";
                }
                switch (i) {
                    case 0:
                        lDebugText = lDebugText + "URL: ";
                        break;
                    case 1:
                        lDebugText = lDebugText + "FPS: " + getFps() + " / UPS: " + getUps();
                        break;
                    case 2:
                        lDebugText = lDebugText + "Mem F/T(U): " + Runtime.getRuntime().freeMemory() + " / "
                                + Runtime.getRuntime().totalMemory() + " ("
                                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + ")";
                        break;
                    case 3:
                        // one-shot garbage collection
                        System.gc();
                        debugFlags[i] = false;
                        break;
                    case 6:
                        lDebugText = lDebugText + "Phone informations:\nplatform: "
                                + System.getProperty("microedition.platform") + "\n" + "midp: "
                                + System.getProperty("microedition.profiles") + "\n" + "cldc: "
                                + System.getProperty("microedition.configuration") + "\n"
                                + "encoding: " + System.getProperty("microedition.encoding") + "\n"
                                + "locale: " + System.getProperty("microedition.locale");
                        break;
                    default:
                        break;
                }
            }
        }
        if (lDebugText.length() > 0) {
            // The overlay draws with the default system font, zero offset and a full-screen
            // container. All of these are saved here and put back afterwards.
            Integer lBaseFont = baseFontId;
            baseFontId = defaultFontId;
            short lOffsetX = offsetX, lOffsetY = offsetY, lClipX = clipX, lClipY = clipY, lClipWidth = clipWidth, lClipHeight = clipHeight;
            // The offset is reset before setContainer for the same reason.
            setOffset(0, 0);
            setContainer(0, 0, GameView.screenWidth, GameView.screenHeight);
            Vector lBackLines = backLines;
            Vector lBackMetrics = backMetrics;
            splitStringIntoLines(lDebugText, 0, 0, FORMAT_TOP | FORMAT_LEFT, FORMAT_STOP_WHEN_FULL | FORMAT_PRESPLIT | FONT_SYSTEM);
            // After the swap the debug lines sit in the back buffers, which FORMAT_PRESPLIT draws
            // from.
            swapLineBuffers();
            // Uses the height of the font set in the constructor, capped at the screen height.
            int lHeight = lineHeight * backLines.size();
            if (lHeight > GameView.screenHeight) {
                lHeight = GameView.screenHeight;
            }
            setContainer(0, 0, GameView.screenWidth, lHeight);
            pGraphics.setColor(0xFFFFFF);
            pGraphics.fillRect(0, 0, GameView.screenWidth, lHeight);
            drawStringWithFlags(lDebugText, 0, 0, FORMAT_TOP | FORMAT_LEFT, FORMAT_STOP_WHEN_FULL | FORMAT_PRESPLIT | FONT_SYSTEM);
            // The same two buffer objects return to their original roles. The front pair now holds
            // the debug lines and the back pair keeps the view's content.
            lines = backLines;
            lineMetrics = backMetrics;
            backLines = lBackLines;
            backMetrics = lBackMetrics;
            baseFontId = lBaseFont;
            // The offset is restored before the container because setContainer adds the offset to
            // the clip.
            setOffset(lOffsetX, lOffsetY);
            setContainer(lClipX, lClipY, lClipWidth, lClipHeight);
        }
        repaintState = REPAINT_ALL;
        graphics = null;
    }

    /** changes the canvas update rate
     * @return the previous rate */
    protected final int setUpdatesPerSecond(int pTick) {
        if (canvas == null) {
            throw new IllegalStateException(formatError("setUpdatesPerSecond", "this method can't be called in the constructor"));
        }
        int lPreviousTicks = canvas.updatesPerSecond;
        canvas.setUpdatesPerSecond(pTick);
        return lPreviousTicks;
    }

    /** Set the number of ticks per second */
    protected final void setTickRate(int pTickRate) {
        try {
            tickRate = pTickRate;
            // The rate is stored before the flag is raised, as FLAG_SET_UPS requires.
            addStateFlags(FLAG_SET_UPS);
        } catch (Exception ex) {
            System.out.println("Error2: " + ex);
        }
    }

    /** @return the number of ms between two adjacent ticks */
    protected final int getElapsedTime() {
        // elapsedTime is only meaningful during tick.
        if (!inTick) {
            throw new IllegalStateException(formatError(
                    "getElapsedTime", "call outside the tick method"));
        }
        return elapsedTime;
    }

    /** sets the view and global state flags */
    public final synchronized void setStateFlags(int pFlags) {
        stateFlags = pFlags;
        // lastStateFlags is shared by all views and mirrors whichever view changed its flags last.
        lastStateFlags = pFlags;
    }

    /**
     * Keeps only the bits set in pFlags. Pass ~FLAG_X to clear FLAG_X.
     */
    public final synchronized void maskStateFlags(int pFlags) {
        stateFlags = stateFlags & pFlags;
        lastStateFlags = lastStateFlags & pFlags;
    }

    /** adds a flag */
    public final synchronized void addStateFlags(int pFlags) {
        try {
            stateFlags |= pFlags;
            lastStateFlags |= pFlags;
        } catch (Exception ex) {
            System.out.println("Error4: " + ex);
        }
    }

    /** checks if the given value has any of the bits specified by pFlag
     * @return True if one of the flags is part of pVal, False otherwise */
    public static boolean hasFlag(int pVal, int pFlag) {
        return (pVal & pFlag) != 0;
    }

    /** resets the key state of the canvas */
    protected final void resetKeys() {
        if (canvas == null) {
            throw new IllegalStateException(formatError("resetKeysState", "cannot call in the constructor"));
        }
        canvas.resetKeysState();
    }

    /** @return true if the key went down since the previous tick. Call it ONLY from the tick */
    protected final boolean isKeyPressed(int pKey) {
        if (!inTick) {
            throw new IllegalStateException(formatError("keyPressed", "call outside the tick method"));
        }
        // True only on the tick the key goes down.
        return (hasFlag(currentKeys, pKey) && !hasFlag(previousKeys, pKey));
    }

    /** @return true if the key is held down on this tick and the previous one */
    protected final boolean isKeyRepeated(int pKey) {
        if (!inTick) {
            throw new IllegalStateException(formatError("keyRepeated", "call outside the tick method"));
        }
        return hasFlag(currentKeys, pKey) && hasFlag(previousKeys, pKey);
    }

    /** formats some useful information for error formating */
    protected final String formatError(String pMethod, String pMessage) {
        return "View " + viewName + "@" + this + ": " + pMethod + ": " + pMessage;
    }

    /** advances a key sequence by the keys pressed this tick
     * @return the new position in the sequence, 0 when it failed or completed */
    protected final int matchKeySequence(int[] pSequence, int pCount) {
        // handle sequence
        if (pCount >= pSequence.length) {
            toggleDebug(pSequence);
            return 0;
        }
        // -1 matches any key: nothing pressed keeps the position
        if (isKeyPressed(-1)) {
            // a wrong key resets the sequence
            if (!isKeyPressed(pSequence[pCount])) {
                return 0;
            } else // otherwise, step further the sequence counter
            {
                pCount++;
                if (pCount >= pSequence.length) {
                    toggleDebug(pSequence);
                    return 0;
                }
            }
        }
        return pCount;
    }

    protected static int getGlobalFlags() {
        return globalFlags;
    }

    protected final void loadBitmapFont(Integer pFontSize, String pName) {
        Object[] lFontData = null;

        // The cache is static and keyed by font id, with equals lookups. A font is loaded once for
        // all views; an IOException leaves nothing cached, so a later call reads the file again.
        if ((lFontData = (Object[]) fontCache.get(pFontSize)) == null) {
            try {
                lFontData = new Object[5];
                InputStream lInputStream = fontCache.getClass().getResourceAsStream("/" + pName + ".bmf");
                DataInputStream lDataInput = new DataInputStream(lInputStream);

                // read case sensibility
                Boolean lCaseSensitive = new Boolean(lDataInput.readBoolean());

                // read whole character set
                String lCharset = lDataInput.readUTF();

                // read the width of the available characters
                int lCharCount = lCharset.length();
                byte[] lCharWidths = new byte[lCharCount];
                short[] lCharOffsets = new short[lCharCount];
                short lCharOffsetTemp = 0;

                for (int i = 0; i < lCharCount; i++) {
                    lCharWidths[i] = lDataInput.readByte();
                    lCharOffsets[i] = lCharOffsetTemp;
                    // Offsets are cumulative widths. Widths 5, 3 and 6 give offsets 0, 5 and 8
                    // into the font strip. Widths are signed bytes, so only 0..127 measure
                    // correctly.
                    lCharOffsetTemp += lCharWidths[i];
                }

                // load the font image
                ByteArrayOutputStream lOutInput = new ByteArrayOutputStream();
                for (int i; (i = lInputStream.read()) != -1;) {
                    lOutInput.write((byte) i);
                }
                byte[] lData = lOutInput.toByteArray();

                try {
                    lOutInput.close();
                    lDataInput.close();
                } catch (IOException ex) {
                    System.out.println("addBMF Error1: " + ex);
                }

                Image lFontImage = null;

                if (this.fontType == GameView.TYPE_BMF) {
                    try {
                        lFontImage = Image.createImage(lData, 0, lData.length);
                    } catch (Exception ex) {
                        System.out.println("error creating image for bmf: " + pName);
                    }
                } else {
                    lFontImage = null;
                }

                // Slot 3 holds a decoded Image for TYPE_BMF and raw bytes otherwise. getFontImage
                // casts it according to the current view's fontType, so views sharing a cached
                // entry need the same fontType.
                lFontData[3] = (this.fontType == GameView.TYPE_BMF ? lFontImage : (Object) lData);

                lFontData[0] = lCaseSensitive;
                lFontData[1] = lCharset;
                lFontData[2] = lCharWidths;
                lFontData[4] = lCharOffsets;

                fontCache.put(pFontSize, lFontData);
            } catch (IOException ex) {
                System.out.println("can't load bmf: " + pName);
                return;
            }
        }
    }

    private Image getFontImage(Object[] lFontData) {
        Image lImage = null;
        if (fontType == GameView.TYPE_BMF) {
            lImage = (Image) lFontData[3];
        } else {
            byte[] lData = (byte[]) lFontData[3];
            try {
                lImage = Image.createImage(lData, 0, lData.length);
            } catch (Exception ex) {
                System.out.println("getBMFFontImage: error while trying to convert the font byte data to an Image");
            }
        }
        return lImage;
    }

    protected final void setFont(Integer pFontId, int pFlags) {
        // Ids are compared by reference, so an equal id from another makeFontId call still
        // reloads. Flags that differ only in drawing bits also reload.
        if (currentFontId == pFontId && pFlags == currentFontFlags) {
            return;
        }

        Object[] lFontData = null;
        // use the system font until a bitmap font is found
        useSystemFont = true;
        if ((GameView.getGlobalFlags() & GameView.FONT_SYSTEM) == GameView.FONT_SYSTEM) {
            pFlags = pFlags | GameView.FONT_SYSTEM;   // global flag forces the system font
        }

        // if it's not a system font
        if ((pFlags & GameView.FONT_SYSTEM) != GameView.FONT_SYSTEM) {
            // try to use a bitmap font, determined by the current font
            if ((lFontData = (Object[]) fontCache.get(pFontId)) == null) {
                // if we can't find the font, do not try using it
                System.out.println(formatError("setFontVariables: ", "invalid font: " + pFontId + ". Did you load it ? Will display with system calls instead."));
                // This drops every other flag bit for the stored currentFontFlags.
                pFlags = GameView.FONT_SYSTEM;
            } else {
                caseSensitive = ((Boolean) lFontData[0]).booleanValue();
                bitmapCharset = (String) lFontData[1];
                charWidths = (byte[]) lFontData[2];
                charOffsets = (short[]) lFontData[4];

                fontImage = getFontImage(lFontData);
                if (fontImage != null) {
                    useSystemFont = false;
                }
            }
        }

        // use native font
        if (useSystemFont) {
            // creating the system font
            int lFontId = pFontId.intValue();
            // Style and size are decoded from the same bits makeFontId packs, always with face 0.
            // setColor uses only the low 24 bits, so the size and style bits do not affect the
            // color.
            systemFont = Font.getFont(0, (lFontId & 0xE0000000) >> 29, (lFontId & 0x1F000000) >> 24);
            if (graphics != null) {
                graphics.setFont(systemFont);
                graphics.setColor(lFontId);
            }
        }

        // update the current font info
        currentLineHeight = (byte) this.getFontHeight();
        currentFontId = pFontId;
        currentFontFlags = pFlags;
    }

    /** sets the font
     * @return the height of the font */
    protected final int setFontAndGetHeight(Integer pFontId, int pFlags) {
        setFont(pFontId, pFlags);
        return this.getFontHeight();
    }

    /** @return the current font height. Convenience function */
    public final int getFontHeight() {
        if (useSystemFont) {
            return systemFont.getHeight();
        } else {
            return fontImage.getHeight();
        }
    }

    /** changes the draw position in the screen with the given x/y offsets, much like "translation" */
    protected final void setOffset(int pX, int pY) {
        offsetX = (short) pX;
        offsetY = (short) pY;
    }

    /** defines the rectangular area of the screen to clip, and where forthcoming draws will be
     * limited
     */
    protected final void setContainer(int pX, int pY, int pWidth, int pHeight) {
        setContainerWithOptions(pX, pY, pWidth, pHeight, GameView.CONTAINER_CLIP);
    }

    protected final void setContainerWithOptions(int pX, int pY, int pWidth, int pHeight, int pFlags) {
        // clipping container
        clipX = (short) pX;
        clipY = (short) pY;
        clipWidth = (short) pWidth;
        clipHeight = (short) pHeight;

        // Right and bottom are short sums, so they wrap past 32767.
        clipRight = (short) (clipX + clipWidth);
        clipBottom = (short) (clipY + clipHeight);

        // clip the screen unless NO_CLIP is specified
        if ((pFlags & GameView.CONTAINER_NO_CLIP) == 0) {
            // Applying the clip needs the graphics of render. With NO_CLIP only the layout bounds
            // change.
            if (graphics == null) {
                throw new IllegalStateException(formatError("setContainer", "calls outside render are not allowed. Specify NO_CLIP option to call outside."));
            }
            // The container is kept relative to the offset; the device clip is in screen
            // coordinates.
            graphics.setClip(clipX + offsetX, clipY + offsetY, clipWidth, clipHeight);
        }
    }

    /** draws an image relative to the current offset
     * @param pImage image to draw
     * @param pX x coordinate
     * @param pY y coordinate
     * @param pAnchor anchor point for drawing
     */
    protected final void drawImage(Image pImage, int pX, int pY, byte pAnchor) {
        if (graphics == null) {
            throw new IllegalStateException(formatError("clear", "calls outside the render method are not allowed"));
        }
        // pAnchor takes Graphics anchor constants, not the FORMAT_ values.
        graphics.drawImage(pImage, pX + offsetX, pY + offsetY, pAnchor);
    }

    /** fills the container area with the given color */
    protected final void fillContainer(int pColor) {
        if (graphics == null) {
            throw new IllegalStateException(formatError("clear", "calls outside the render method are not allowed"));
        }
        graphics.setColor(pColor);
        graphics.fillRect(clipX + offsetX, clipY + offsetY, clipWidth, clipHeight);
    }

    /** allows to log any element to the logger.
     * @param pMessage any string
     */
    public final static void log(String pMessage) {
        System.out.println(pMessage);
    }

    /** register a tag as a font id, so it can be used in strings
     * like <pTag> string... </pTag>
     * @param pTag the key name of the tag to recall on a string (WITHOUT '<'/'</' and '> symboles)
     * @param pValue the font id to switch to
     */
    protected final void registerTag(String pTag, Integer pValue) {
        tagMap.put(pTag, pValue);
        // an upper-case only bitmap font upper-cases the tags of the string too
        tagMap.put(pTag.toUpperCase(), pValue);
    }

    /** draws a string on a graphics
     * @return the count of lines that did not fit, if any
     */
    protected final int drawString(String pText, int pX, int pY, int pAnchor) {
        return drawStringWithFlags(pText, pX, pY, pAnchor, GameView.defaultDrawFlags);
    }

    /** draws a string on a graphics
     * @return the count of lines that did not fit, if any
     */
    protected final int drawStringWithFlags(String pText, int pX, int pY, int pAnchor, int pFlags) {
        // check graphics
        if (graphics == null) {
            throw new IllegalStateException(formatError("drawString", "calls outside the render method are not allowed"));
        }
        int lUnbufferedLines = 0;
        if (pText != null && pText.length() > 0) {
            // restore common font
            if ((pFlags & GameView.FORMAT_KEEP_FONT) == 0) {
                // Drawing flags share this int with the font flags: bit 0 is FONT_SYSTEM, so the
                // FORMAT_ drawing flags start at 2.
                setFont(baseFontId, pFlags);
            }
            // only uppercase if the font is upper-case only
            if (!useSystemFont && !caseSensitive) {
                // Text is upper-cased for a bitmap font without lower case.
                pText = pText.toUpperCase();
            }
            // process lines
            Vector lLines;
            Vector lLinesMetrics; // line params
            if ((pFlags & GameView.FORMAT_PRESPLIT) != GameView.FORMAT_PRESPLIT) {
                splitStringIntoLines(pText, pX, pY, pAnchor, pFlags | GameView.FORMAT_KEEP_FONT);
                lLines = lines;
                lLinesMetrics = lineMetrics;
            } else {
                lLines = backLines;
                lLinesMetrics = backMetrics;
            }
            // draw if we have something to draw
            int lLinesCount = lLines.size();
            if (lLinesCount > 0) {
                // the line on wich to start actually drawing
                short lFirstLine = (pFlags & GameView.FORMAT_SCROLLED) != GameView.FORMAT_SCROLLED ? (short) 0 : scrollLine;
                // graphic tags
                byte lShiftY = 0;
                byte lShiftX = 0;
                int lX = pX + offsetX;
                int lY = pY + offsetY;
                if (useSystemFont) {
                    graphics.setFont(systemFont);
                    graphics.setColor(currentFontId.intValue());
                }
                int lClipX = graphics.getClipX();
                int lClipY = graphics.getClipY();
                int lClipWidth = graphics.getClipWidth();
                int lClipHeight = graphics.getClipHeight();
                // bottom of the clip area
                int lClipOffset = lClipY + lClipHeight;
                int lTextHeight = 0;

                // vertical placement
                if ((pAnchor & GameView.FORMAT_TOP) == 0) {
                    int lBottomRegion;
                    if ((pAnchor & GameView.FORMAT_BOTTOM) == GameView.FORMAT_BOTTOM) {
                        lBottomRegion = lY - clipY - offsetY;
                    } else {
                        lBottomRegion = clipBottom - lY + offsetY;
                        lBottomRegion += lBottomRegion;
                    }
                    if (lFirstLine <= 0) {
                        for (int i = 0; i < lLinesMetrics.size(); i++) {
                            long lLineMetrics = ((Long) lLinesMetrics.elementAt(i)).longValue();
                            byte lAddedHeight = (byte) (lLineMetrics >>> 16);
                            // if we would overflow, take the maximum
                            if (lTextHeight + lAddedHeight > lBottomRegion) {
                                lTextHeight = lBottomRegion;
                                break;
                            }
                            lTextHeight += lAddedHeight;
                        }
                    } else {
                        // A scrolled text uses the whole region as its height.
                        lTextHeight = lBottomRegion;
                    }
                    if ((pAnchor & GameView.FORMAT_VCENTER) != 0) {
                        lY -= ((lTextHeight >>> 1) + (lTextHeight & 1));
                    } else {
                        lY -= lTextHeight;
                    }
                }
                int lStartX = lX;

                // when scrolled, find the font and shift still open from the skipped lines
                if (lFirstLine > 0) {
                    Short lPreviousShift = null;
                    Integer lPreviousFont = null;
                    boolean lStop = false;
                    for (int i = lFirstLine - 1; i >= 0 && !lStop && (lPreviousShift == null || lPreviousFont == null); i--) {
                        long lLineMetrics = ((Long) lLinesMetrics.elementAt(i)).longValue();
                        byte lTagCount = (byte) (lLineMetrics >>> 24);
                        String lLine = (String) lLines.elementAt(i);
                        int lLastIndex = lLine.length() - 1;
                        int j;
                        for (j = 0; j < lLastIndex && lTagCount > 0; j++) {
                            if (lLine.charAt(j) == '<') {
                                // "<<" is an escaped '<'
                                if (lLine.charAt(j + 1) != '<') {
                                    lTagCount--;
                                    String lTag = "";
                                    while (++j < lLastIndex && lLine.charAt(j) != '>') {
                                        lTag += lLine.charAt(j);
                                    }
                                    Object lShift = tagMap.get(lTag);
                                    if (lShift == null) {
                                        continue;
                                    }
                                    if (lShift instanceof Integer && lPreviousFont == null) {
                                        lPreviousFont = (Integer) lShift;
                                        continue;
                                    }
                                    if (lShift instanceof Short && lPreviousShift == null) {
                                        lPreviousShift = (Short) lShift;
                                    }
                                    continue;
                                }
                                j++;
                            }
                        }
                        if (lTagCount <= 0) {
                            // a closing tag after the last opening one cancels it
                            for (; j < lLastIndex && !lStop; j++) {
                                if (lLine.charAt(j) == '<' && lLine.charAt(j + 1) == '/') {
                                    lPreviousShift = null;
                                    lPreviousFont = null;
                                    lStop = true;
                                }
                            }
                        }
                    }
                    if (lPreviousFont != null) {
                        setFont(lPreviousFont, pFlags);
                    }
                    if (lPreviousShift != null) {
                        short lShiftValue = lPreviousShift.shortValue();
                        lShiftX = (byte) (lShiftValue & 0xFF);
                        lShiftY = (byte) (lShiftValue >>> 8);
                    }
                }

                for (int i = lFirstLine; i < lLinesCount; i++) {
                    int lLineX = lStartX;
                    // line params: tag count, height, width and baseline
                    long lLineMetrics = ((Long) lLinesMetrics.elementAt(i)).longValue();
                    byte lTagCount = (byte) (lLineMetrics >>> 24);
                    byte lAddedHeight = (byte) (lLineMetrics >>> 16);
                    int lLineWidth = (int) (lLineMetrics & 0xFFFF);
                    byte lBaseLine = (byte) (lLineMetrics >>> 32);
                    // Marks a line whose bottom passes the clip bottom; drawing stops at the first
                    // line starting at or below it.
                    if (lY + lAddedHeight > lClipOffset) {
                        lUnbufferedLines = lLinesCount - i + 1;
                    }
                    if (lY >= lClipOffset) {
                        break;
                    }
                    // A system font line is drawn on its baseline. A bitmap glyph is drawn
                    // bottom-anchored, so its ascent is the full line height. Either way the next
                    // line starts at lY + lAddedHeight.
                    byte lLineAscent = useSystemFont ? lBaseLine : lAddedHeight;
                    int lEffectiveTextPosition = lY + lLineAscent;
                    // Without FORMAT_LEFT, HCENTER shifts the line by half its width. Otherwise it
                    // shifts by the full width, as for right alignment.
                    if ((pAnchor & GameView.FORMAT_LEFT) == 0) {
                        if ((pAnchor & GameView.FORMAT_HCENTER) != 0) {
                            lLineX -= lLineWidth >>> 1;
                        } else {
                            lLineX -= lLineWidth;
                        }
                    }
                    String lLine = (String) lLines.elementAt(i);
                    int lLastChar = lLine.length();
                    if (useSystemFont && lTagCount == 0) {
                        boolean lHasClosingTag = false;
                        if (lShiftX != 0 || lShiftY != 0 || baseFontId != currentFontId) {
                            for (int k = 0; k < lLastChar - 1 && !lHasClosingTag; k++) {
                                if (lLine.charAt(k) == '<' && lLine.charAt(k + 1) == '/') {
                                    lHasClosingTag = true;
                                }
                            }
                        }
                    }
                    String lGroupText = "";
                    int lGroupX = lLineX;
                    for (int j = 0; j < lLastChar; j++) {
                        char lChar = lLine.charAt(j);
                        if (lChar == '<') {
                            String lTag = "";
                            boolean lTagFound = true;
                            // A '<' before the closing '>' cancels the tag, so "<<" draws a single
                            // '<'. An empty "<>" draws nothing.
                            while (++j < lLastChar && (lChar = lLine.charAt(j)) != '>') {
                                // a second '<' means this was not a tag
                                if (lChar == '<') {
                                    lTagFound = false;
                                    break;
                                }
                                lTag += lChar;
                            }
                            if (lTagFound) {
                                if (lTag.length() < 1) {
                                    continue;
                                }
                                // flush the text drawn with the previous font
                                if (useSystemFont) {
                                    graphics.drawString(lGroupText, lGroupX + lShiftX, lEffectiveTextPosition + lShiftY, Graphics.BASELINE | Graphics.LEFT);
                                    lGroupText = "";
                                    lGroupX = lLineX;
                                }
                                // we found a closing tag
                                if (lTag.charAt(0) == '/') {
                                    setFont(baseFontId, pFlags);
                                    lShiftY = 0;
                                    lShiftX = 0;
                                    continue;
                                }
                                Object lShift = tagMap.get(lTag);
                                if (lShift == null) {
                                    continue;
                                }
                                if (lShift instanceof Integer) {
                                    setFont((Integer) lShift, pFlags);
                                    continue;
                                }
                                if (lShift instanceof Short) {
                                    // A Short tag value packs the x shift in its low byte and the
                                    // y shift in its high byte, each signed. For example, 0x0203
                                    // gives x 3, y 2.
                                    short lShiftValue = ((Short) lShift).shortValue();
                                    lShiftX = (byte) (lShiftValue & 0xFF);
                                    lShiftY = (byte) (lShiftValue >>> 8);
                                }
                                continue;
                            }
                        }
                        if (useSystemFont) {
                            lGroupText += lChar;
                            lLineX += systemFont.charWidth(lChar);
                        } else {
                            int lIndex = bitmapCharset.indexOf(lChar);
                            if (lIndex >= 0) {
                                // draw only the glyph part of the font image
                                graphics.clipRect(lLineX + lShiftX + 1, lEffectiveTextPosition + lShiftY - lLineAscent, charWidths[lIndex], lLineAscent);
                                graphics.drawImage(fontImage, lLineX + lShiftX - charOffsets[lIndex] + 1, lEffectiveTextPosition + lShiftY, Graphics.BOTTOM | Graphics.LEFT);
                                lLineX += charWidths[lIndex];
                                // Restores the clip saved before the line loop, so the next
                                // glyph's clipRect does not intersect this narrower one.
                                graphics.setClip(lClipX, lClipY, lClipWidth, lClipHeight);
                            }
                        }
                    }
                    if (useSystemFont) {
                        graphics.drawString(lGroupText, lGroupX + lShiftX, lEffectiveTextPosition + lShiftY, Graphics.BASELINE | Graphics.LEFT);
                    }
                    // update text position
                    lY = lEffectiveTextPosition + (lAddedHeight - lLineAscent);
                }
            }
        } else {
            System.out.println("drawString: skipping drawing, received a null string");
        }
        // The clip always ends at full screen, even for empty text, so a container clip does not
        // survive a drawString call. Call setContainer again before the next clipped draw.
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        // finish
        return lUnbufferedLines;
    }

    protected final void swapLineBuffers() {
        Vector lLines = lines;
        Vector lMetrics = lineMetrics;
        lines = backLines;
        lineMetrics = backMetrics;
        backLines = lLines;
        backMetrics = lMetrics;
    }

    /** splits the text into lines fitting the container
     * @return the count of lines exceeding the available height */
    protected final int splitStringIntoLines(String pText, int pX, int pY, int pAnchor, int pFormat) {
        int lUnbufferedLines = 0;
        // setup
        if ((pFormat & GameView.FORMAT_KEEP_FONT) == 0) {
            setFont(baseFontId, pFormat);
        }
        lines.removeAllElements();
        lineMetrics.removeAllElements();
        int lMaxWidth;
        // For FORMAT_RIGHT the room is to the left of pX; otherwise it is to the right. HCENTER
        // doubles it. For example, a clip of 0..240 with pX 120 gives 240.
        if ((pAnchor & GameView.FORMAT_RIGHT) == GameView.FORMAT_RIGHT) {
            lMaxWidth = pX - clipX;
        } else {
            lMaxWidth = clipRight - pX;
            if ((pAnchor & GameView.FORMAT_HCENTER) == GameView.FORMAT_HCENTER) {
                lMaxWidth += lMaxWidth;
            }
        }
        int lMaxHeight;
        // The height limit follows the same rule vertically, using clipY and clipBottom.
        if ((pAnchor & GameView.FORMAT_BOTTOM) == GameView.FORMAT_BOTTOM) {
            lMaxHeight = pY - clipY;
        } else {
            lMaxHeight = clipBottom - pY;
            if ((pAnchor & GameView.FORMAT_VCENTER) == GameView.FORMAT_VCENTER) {
                lMaxHeight += lMaxHeight;
            }
        }

        if (lMaxWidth <= 0 || lMaxHeight <= 0 || pText == null) {
            return lUnbufferedLines;
        }

        // The fallback width is used when the bitmap charset has no space. Trimmed characters are
        // all counted at this width.
        int lSpaceWidth = 4;
        if (useSystemFont) {
            lSpaceWidth = systemFont.charWidth(' ');
        } else {
            int i = bitmapCharset.indexOf(' ');
            if (i >= 0) {
                lSpaceWidth = charWidths[i];
            }
        }

        int lTextLength = pText.length();
        int lWordStart = 0;
        int lPos = 0;
        int lTextHeight = 0;

        // UPPERCASE the string if the bitmap font has no lowercase
        if (!useSystemFont && !caseSensitive) {
            pText = pText.toUpperCase();
        }

        while (lPos < lTextLength) {
            // reset line text
            lineBuilder.delete(0, lineBuilder.length());

            int lCurrentWidth = 0;
            // active line height
            byte lMaxLineHeight = currentLineHeight;
            byte lBaseLineHeight = (byte) (useSystemFont ? systemFont.getBaselinePosition() : currentLineHeight);
            byte lTagCount = 0;

            // try to fill the line word by word
            boolean lFirst = true;
            while (true) {
                boolean lFirstWord = lFirst;
                if (lCurrentWidth > lMaxWidth || lWordStart >= lTextLength) {
                    break;
                }
                int lWordWidth = 0;
                int lWordEnd = lWordStart;
                boolean lNewLine = false;
                boolean lOverflow = false;
                // scan until found a delimiter
                while (lWordEnd < lTextLength) {
                    char lChar = pText.charAt(lWordEnd);
                    // if we get a new line char, stop here and go to the next line
                    if (lChar == '\n') {
                        lNewLine = true;
                        break;
                    }
                    // tags process
                    if (lChar == '<') {
                        String lCurrentTag = "";
                        boolean lTagFound = true;
                        while (++lWordEnd < lTextLength && (lChar = pText.charAt(lWordEnd)) != '>') {
                            // a second '<' means this was not a tag
                            if (lChar == '<') {
                                lTagFound = false;
                                lTagCount++;
                                break;
                            }
                            lCurrentTag += lChar;
                        }
                        if (lTagFound) {
                            if (lCurrentTag.length() < 1) {
                                System.out.println("invalid tag syntax found at position " + lWordEnd + " in string " + pText);
                            } else {
                                // we found a closing tag
                                if (lCurrentTag.charAt(0) == '/') {
                                    setFont(baseFontId, pFormat);
                                } else {
                                    Object lShift = tagMap.get(lCurrentTag);
                                    if (lShift == null) {
                                        System.out.println("invalid tag supplied: " + lCurrentTag + " at position " + lWordEnd + " in string " + pText);
                                    } else {
                                        if (lShift instanceof Integer) {
                                            Integer lFontId = (Integer) lShift;
                                            // only a change of size or style affects the metrics
                                            if ((currentFontId.intValue() & ~0xFFFFFF) != (lFontId.intValue() & ~0xFFFFFF)) {
                                                setFont(lFontId, pFormat);
                                            }
                                        }
                                        lTagCount++;
                                    }
                                }
                                // update max line height to adjust the leading
                                if (currentLineHeight > lMaxLineHeight) {
                                    lMaxLineHeight = currentLineHeight;
                                    if (useSystemFont) {
                                        lBaseLineHeight = (byte) systemFont.getBaselinePosition();
                                    }
                                }
                            }
                            lWordEnd++;
                            continue;
                        }
                    }
                    // if not a tag, get the correct font metrics
                    int lCurrentCharWidth = 0;
                    if (useSystemFont) {
                        lCurrentCharWidth = systemFont.charWidth(lChar);
                    } else {
                        int i = bitmapCharset.indexOf(lChar);
                        if (i < 0) {
                            System.out.println(formatError("splitStringIntoLinesByFont", "can't find the character " + lChar + " in the bmf"));
                        } else {
                            lCurrentCharWidth = charWidths[i];
                        }
                    }
                    // the word alone is wider than the line
                    if (lWordWidth + lCurrentCharWidth > lMaxWidth) {
                        lOverflow = true;
                        break;
                    }
                    lWordEnd++;
                    lWordWidth += lCurrentCharWidth;
                    // we stop word wrap after the first space we find
                    if (lCurrentWidth + lWordWidth > lMaxWidth || lChar == ' ') {
                        break;
                    }
                }
                // the word doesn't fit: keep it for the next line, unless it is the first word
                if (lCurrentWidth + lWordWidth > lMaxWidth && !lFirstWord && !lNewLine) {
                    break;
                } else {
                    lineBuilder.append(pText.substring(lWordStart, lWordEnd));
                    lCurrentWidth += lWordWidth;
                    // lPos counts the consumed characters, including a consumed '\n'.
                    if ((lPos += lWordEnd - lWordStart + (lNewLine ? 1 : 0)) >= lTextLength) {
                        break;
                    }
                    if (lCurrentWidth >= lMaxWidth || lNewLine || lFirstWord) {
                        // When the line ends here, the next line must start past the newline.
                        lWordStart = lWordEnd + (lNewLine ? 1 : 0);
                    }
                    if (lCurrentWidth >= lMaxWidth || lNewLine || lOverflow) {
                        break;
                    }
                }
                lWordStart = lWordEnd;
                lFirst = false;
            }
            // trim result line and recalculate width
            byte lAddedHeight = (byte) (lMaxLineHeight + lineSpacingExtra);
            String lLine = lineBuilder.toString().trim();
            // For example, "HELLO " measuring 30 with a space width of 4 becomes 26 after
            // trimming.
            lCurrentWidth = lCurrentWidth - (lineBuilder.length() - lLine.length()) * lSpaceWidth;

            // metrics: width in bits 0-15, height 16-23, tag count 24-31, baseline 32-39
            long lMetrics = lCurrentWidth + (lAddedHeight << 16) + (lTagCount << 24) + (useSystemFont ? ((long) lBaseLineHeight << 32) : 0L);
            lineMetrics.addElement(new Long(lMetrics));
            lines.addElement(lLine);
            // does it fit into total allowed height ?
            if ((lTextHeight += lAddedHeight) >= lMaxHeight) {
                if ((pFormat & GameView.FORMAT_STOP_WHEN_FULL) != 0) {
                    return lUnbufferedLines;
                }
                if (lTextHeight != lMaxHeight) {
                    lUnbufferedLines++;
                }
            }
        }
        return lUnbufferedLines;
    }

    private Image[] bundleImages = null;
    private int[] bundleOffsets = null;

    protected final void loadImageBundleOffsets2(int[] offsets, String resourceName, int size, int lastOffset) {
        DataInputStream dis = null;
        
        try{
            dis = new DataInputStream( getClass().getResourceAsStream( resourceName ) );
            
            for (int j=0; j< size; j++){             
                offsets[j] = dis.readInt();
            }
            // The sentinel closes the last image: image i spans offsets[i] up to offsets[i+1], as
            // byte positions from the start of the resource.
            offsets[size] = lastOffset;
            
        }
        catch(Exception e) {System.out.println("Error in View:loadImageBundleOffsets()");}
        
        try {
            dis.close();
        } catch(Exception e) {System.out.println("loadImage bundless: " + e);}
        
    }
    
    protected final void loadSetOfImages2( int[] ind, String resourceName, int size, int lastOffset) {
        
        //Image First Call -> Do Load offsets 
        if (bundleOffsets == null)
             loadImageBundleOffsets2(bundleOffsets = new int[size+1], resourceName, size,lastOffset);
        
        // Each call replaces the whole array. Only the indices in ind are set and the rest stay
        // null.
        bundleImages = new Image[size];
        
        int imageSize = 0;
        int garbageSize = 0;
        int garbageAccumulator = 0;
        
        DataInputStream dis = null;
        try{
            dis = new DataInputStream(getClass().getResourceAsStream(resourceName));
            for (int i=0; i < ind.length; i++) {

                // The stream only moves forward, so ind must be ascending with no duplicates. For
                // example, with offsets {0,100,250,400} and ind {0,2}, it skips 0 and reads 100
                // bytes, then skips 150 and reads 150 bytes.
                garbageSize = bundleOffsets[ind[i]] - garbageAccumulator;
                dis.skipBytes(garbageSize);

                imageSize = bundleOffsets[ind[i] + 1] - bundleOffsets[ind[i]];
                byte[] byteArray = new byte[imageSize];
                for (int j=0; j< imageSize; j++) {
                    byteArray[j] = dis.readByte();
                }

                bundleImages[ind[i]] = Image.createImage(byteArray,0,imageSize);

                garbageAccumulator = bundleOffsets[ind[i] + 1];
            }
            System.gc();
        }
        catch(Exception e) {System.out.println("Error in View:loadSetOfImages()");}
        
        try {
            dis.close();
            System.gc();
        } catch(Exception e) {System.out.println("loadSetOfImages Error1: " + e);}
    }

    /**
     * An index out of range or not loaded returns null.
     */
    public final Image getImage2( int ind ) {
        try{
            return bundleImages[ind];
        } catch(Exception e) {
            System.out.println("Error in View:getImage(int ind)");
            return null;
        }
    }

    /** enables or disables sounds */
    public static void setSoundEnabled(boolean onOff) {
        soundEnabled = onOff;
    }

    /** control the audio in the game */
    public static void playSound(String soundName, int loopCount, int soundType) {
        if (!soundEnabled) {
            return;
        }

        // Stop playing any unmatching sounds
        try {
            if (currentPlayer != null) {
                // Only one sound plays at a time, and the player is static and shared by all
                // views. The same name reuses the player, which is rewound below.
                if (!soundName.equals(currentSoundName)) {
                    currentPlayer.stop();
                    currentPlayer.close();
                    currentPlayer = null;
                }
            }
        } catch (Exception e) {
        }

        // Load sound into a Player
        if (currentPlayer == null) {
            try {
                switch (soundType) {

                    case 0: // midi
                        currentPlayer = Manager.createPlayer(soundCache.getClass().getResourceAsStream("/snd/" + soundName + ".mid"), "audio/midi");
                        break;
                    case 1: // wav
                        currentPlayer = Manager.createPlayer(soundCache.getClass().getResourceAsStream("/snd/" + soundName + ".wav"), "audio/x-wav");
                        break;
                }
            } catch (Exception e) {
                System.out.println("load sound: " + e);
            }
        }

        // Start playing the player
        if (currentPlayer != null) {
            currentSoundName = soundName;
            try {
                // A started player rejects a loop count, so a replayed sound keeps its earlier
                // one.
                currentPlayer.setLoopCount(loopCount);
            } catch (Exception e) {
            }
            try {
                currentPlayer.setMediaTime(0);
            } catch (Exception ex) {
            }
            try {
                currentPlayer.realize();
                int ch = 0;
                // wait a little for the player to reach the REALIZED state
                while (ch < 10 && currentPlayer.getState() != Player.REALIZED) {
                    Thread.sleep(5);
                    ch++;
                }
                currentPlayer.start();
            } catch (Exception e) {
            }
        } else {
            // An unknown soundType or a failed load clears the name, so the next call loads again.
            currentSoundName = "";
        }
    }

    public static void stopSound() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.close();
                // Clearing the name makes the next playSound create a new player.
                currentSoundName = "";
                currentPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    protected static int loadScriptFromRms(String pScriptName, int pRecordId) {
        try {
            // load based the name and number of the record
            RecordStore lRecordStore = RecordStore.openRecordStore(pScriptName, false);
            // The store is opened without creating it, and the record is read only when the id is
            // within the record count. Returns 0 on success, -92 for a missing store, and -90 for
            // any other failure.
            if (lRecordStore.getNumRecords() >= pRecordId) {
                lRecordStore.getRecord(pRecordId);
            }
            lRecordStore.closeRecordStore();
            return 0;
        } catch (RecordStoreNotFoundException re) {
            System.out.println("loadRMSScript Error1 ");
            return -92;
        } catch (Exception e) {
            System.out.println("Exception while trying load script from RMS: " + e);
            return -90;
        }
    }


    /** clears LINE buffers */
    protected final void clearLineBuffers() {
        // New vectors drop the old contents and any references held to them, before the
        // collection.
        backLines = new Vector();
        backMetrics = new Vector();
        lines = new Vector();
        lineMetrics = new Vector();
        lineBuilder = new StringBuffer();
        System.gc();
    }

}
