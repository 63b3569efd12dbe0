/*
 * Runs the game loop on its own thread. Each pass takes the MIDlet's current view and asks
 * createScreen for a new one when there is none, or when the view has set its rate flag with a
 * rate of zero or less; it then ticks the view with the key bits gathered by the key callbacks and
 * repaints it when the view sets its repaint flag. The key callbacks and the loop share the key
 * fields under the canvas lock, and tick and paint both lock the view, so a tick and a render
 * never overlap.
 */
package com.sellevan.microedition.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and its game loop: ticks the MIDlet's current view
 * with the key state at the view's update rate, repaints it when asked, and
 * asks the MIDlet for the next view when one ends.
 */
public class GameCanvas extends Canvas implements Runnable, StateContext {

    // key bits
    private final static int BIT_UP = 1;
    private final static int BIT_DOWN = 2;
    private final static int BIT_LEFT = 4;
    private final static int BIT_RIGHT = 8;
    private final static int BIT_FIRE = 16;
    private final static int BIT_STAR = 1 << 9;
    private final static int BIT_NUM0 = 1 << 10;
    private final static int BIT_POUND = 1 << 20;
    /**
     * Same value as GameWorld's back key, so the right soft key is the key that view checks in
     * order to leave.
     */
    private final static int BIT_SOFT_RIGHT = 0x10000000;
    private final static int BIT_SOFT_LEFT = 0x20000000;

    // error codes given to the MIDlet
    private final static int ERROR_TICK = 1;
    private final static int ERROR_RENDER = 2;

    public GameEngine midlet;
    public int updatesPerSecond = 20;

    // keys held now, keys pressed since the last tick, keys of the last tick
    private int heldKeys, pressedKeys, lastKeys;
    private long lastPaint;
    /**
     * Written by stop from the host's thread and read by the loop thread, hence volatile; the loop
     * ends at its next pass once this is false.
     */
    private volatile boolean running = true;

    public GameCanvas(GameEngine pMidlet) {
        midlet = pMidlet;
        // The full-screen switch comes first, so the size handed to GameView is read after it.
        setFullScreenMode(true);
        GameView.setScreenSize(getWidth(), getHeight());
    }

    public final void setUpdatesPerSecond(int pUps) {
        updatesPerSecond = pUps;
    }

    public final synchronized void resetKeysState() {
        heldKeys = pressedKeys = lastKeys = 0;
    }

    final void stop() {
        running = false;
    }

    public void run() {
        long lLastTick = System.currentTimeMillis();
        while (running) {
            long lStart = System.currentTimeMillis();
            GameView lView = midlet.currentView;
            if (lView == null || GameView.hasFlag(lView.stateFlags, GameView.FLAG_SET_UPS)) {
                if (lView != null && lView.tickRate > 0) {
                    setUpdatesPerSecond(lView.tickRate);
                    lView.maskStateFlags(~GameView.FLAG_SET_UPS);
                } else {
                    lView = midlet.currentView = midlet.createScreen();
                    // A null view ends the MIDlet from inside the loop, and the return skips the
                    // sleep.
                    if (lView == null) {
                        running = false;
                        midlet.notifyDestroyed();
                        return;
                    }
                    // setCanvas must come before onStart, because GameState.onStart hands the
                    // canvas to enterState.
                    lView.setCanvas(this);
                    lView.onStart();
                }
            }
            if (!GameView.hasFlag(lView.stateFlags, GameView.FLAG_PAUSE)) {
                int lKeys, lPressed;
                synchronized (this) {
                    // Or-ing in pressedKeys keeps a key that was pressed and released between two
                    // ticks visible for one tick.
                    lKeys = heldKeys | pressedKeys;
                    lPressed = pressedKeys;
                    pressedKeys = 0;
                }
                try {
                    synchronized (lView) {
                        // a key pressed again since the last tick is new, not held
                        lView.tick((int) lStart, (int) (lStart - lLastTick), lKeys, lastKeys & ~lPressed);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    // A throwing tick is reported, and the loop goes on with the same view.
                    midlet.reportError(ERROR_TICK);
                }
                lastKeys = lKeys;
                if (GameView.hasFlag(lView.stateFlags, GameView.FLAG_REPAINT)) {
                    lView.maskStateFlags(~GameView.FLAG_REPAINT);
                    repaint();
                    // serviceRepaints blocks until paint has run, so the frame is drawn before the
                    // wait below is measured.
                    serviceRepaints();
                }
            }
            // The delta passed to the next tick is the time between tick starts, not the tick's
            // own length.
            lLastTick = lStart;
            // The wait fills the rest of one period. At 20 updates a second, a 30 ms tick leaves
            // 50 - 30 = 20 ms; a tick longer than 50 ms gives a negative wait and the 1 ms minimum
            // sleep. Math.max(1, ...) keeps a rate of 0 from dividing by zero.
            long lWait = 1000 / Math.max(1, updatesPerSecond) - (System.currentTimeMillis() - lStart);
            try {
                Thread.sleep(Math.max(1, lWait));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        GameView lView = midlet.currentView;
        if (lView == null) {
            return;
        }
        long lNow = System.currentTimeMillis();
        lView.frameTimeMs = (int) (lNow - lastPaint);
        lastPaint = lNow;
        try {
            synchronized (lView) {
                lView.render(g);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            midlet.reportError(ERROR_RENDER);
        }
    }

    protected void sizeChanged(int pWidth, int pHeight) {
        GameView.setScreenSize(pWidth, pHeight);
    }

    protected synchronized void keyPressed(int pKeyCode) {
        int lBit = getKeyBit(pKeyCode);
        heldKeys |= lBit;
        pressedKeys |= lBit;
    }

    protected synchronized void keyReleased(int pKeyCode) {
        heldKeys &= ~getKeyBit(pKeyCode);
    }

    /** @return the key bit of a key code, 0 for a key the game does not use */
    private int getKeyBit(int pKeyCode) {
        if (pKeyCode >= KEY_NUM0 && pKeyCode <= KEY_NUM9) {
            // Digit keys take consecutive bits from BIT_NUM0, so '9' gives 1 << 19, between
            // BIT_STAR (1 << 9) and BIT_POUND (1 << 20).
            return BIT_NUM0 << (pKeyCode - KEY_NUM0);
        }
        switch (pKeyCode) {
            case KEY_STAR:
                return BIT_STAR;
            case KEY_POUND:
                return BIT_POUND;
            // The raw codes -6 and -7 are matched before getGameAction, so they map to the
            // soft-key bits whatever game action the device gives them.
            case -6:
                return BIT_SOFT_LEFT;
            case -7:
                return BIT_SOFT_RIGHT;
        }
        switch (getGameAction(pKeyCode)) {
            case UP:
                return BIT_UP;
            case DOWN:
                return BIT_DOWN;
            case LEFT:
                return BIT_LEFT;
            case RIGHT:
                return BIT_RIGHT;
            case FIRE:
                return BIT_FIRE;
        }
        return 0;
    }
}
