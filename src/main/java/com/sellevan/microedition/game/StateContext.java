package com.sellevan.microedition.game;

/**
 * What a state machine view is handed when it starts: the canvas that runs it.
 */
public interface StateContext {
}
