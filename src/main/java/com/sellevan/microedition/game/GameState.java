package com.sellevan.microedition.game;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A view run as a state machine over byte states. Each state declares the
 * states it may be entered from and left to; changeState follows only those
 * transitions. Rendering is by layer: setSubState asks for a repaint of one
 * layer of the current state, and a full repaint is layer 0.
 */
public abstract class GameState extends GameView {

    /** the state before the first transition */
    public final static byte STATE_ENTRY = -125;

    protected byte currentState = STATE_ENTRY;
    protected byte requestedState = STATE_ENTRY;
    /** reset when a state is left */
    protected int stateTime;

    // state -> {states it may be entered from, states it may be left to}
    private Hashtable transitions = new Hashtable();

    public GameState(String pName) {
        super(pName);
    }

    /** runs the logic of the current state */
    protected abstract void updateLogic();

    /** draws a layer of a state */
    protected abstract void renderState(byte pState, byte pLayer);

    /** called in the current state before a transition */
    protected abstract boolean leaveState();

    /** called to enter requestedState */
    protected abstract boolean enterRequestedState();

    /** called when the view starts */
    public void enterState(StateContext pContext) {
    }

    /** records the states pState may be entered from and left to */
    protected final void defineState(byte pState, byte[] pFrom, byte[] pTo) {
        // Defining a state again replaces its lists.
        transitions.put(new Byte(pState), new byte[][]{pFrom, pTo});
    }

    /** moves to pState when both states allow the transition */
    protected final void changeState(byte pState) {
        // requestedState is set before the check so enterRequestedState can read it. It keeps the
        // asked-for state even when the transition is refused.
        requestedState = pState;
        byte[][] lTarget = (byte[][]) transitions.get(new Byte(pState));
        byte[][] lCurrent = (byte[][]) transitions.get(new Byte(currentState));
        // The target must be defined and list the current state among its sources. The current
        // state's exits are checked only when it is defined, as with STATE_ENTRY.
        if (lTarget != null && contains(lTarget[0], currentState)
                && (lCurrent == null || contains(lCurrent[1], pState))) {
            // currentState changes after both calls, so both still see the old state as current.
            leaveState();
            enterRequestedState();
            currentState = pState;
        }
    }

    private static boolean contains(byte[] pStates, byte pState) {
        for (int i = 0; i < pStates.length; i++) {
            if (pStates[i] == pState) {
                return true;
            }
        }
        return false;
    }

    /** @return the current state */
    protected final byte getCurrentState() {
        return currentState;
    }

    /** asks for a repaint of a layer of the current state */
    protected final void setSubState(byte pLayer) {
        repaintState = pLayer;
    }

    protected void onUpdate() {
        updateLogic();
    }

    protected void onRender(Graphics pGraphics) {
        // A full repaint draws layer 0.
        renderState(currentState, repaintState == REPAINT_ALL ? 0 : repaintState);
    }

    protected void onStart() {
        enterState(canvas);
    }
}
