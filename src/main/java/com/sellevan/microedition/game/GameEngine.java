package com.sellevan.microedition.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: shows the game canvas, whose loop asks createScreen for
 * each view in turn, and pauses and resumes the current view with the host.
 */
public abstract class GameEngine extends MIDlet {

    /** the view the canvas runs */
    protected GameView currentView;
    private GameCanvas canvas;

    /** @return the next view to run, or null to end the MIDlet */
    public abstract GameView createScreen();

    /** reports an error thrown by a view */
    public abstract void reportError(int pErrorCode);

    /** pauses the current view */
    public void onPause() {
        if (currentView != null) {
            currentView.pause();
        }
    }

    /** resumes the current view */
    public void onResume() {
        if (currentView != null) {
            currentView.resume();
        }
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            onResume();
        }
    }

    protected void pauseApp() {
        onPause();
    }

    protected void destroyApp(boolean pUnconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
