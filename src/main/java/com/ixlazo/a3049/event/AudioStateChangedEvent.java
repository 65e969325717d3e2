package com.ixlazo.a3049.event;

/**
 * Posted when the audio player's state changes.
 */
public class AudioStateChangedEvent {

    private final int state;

    public AudioStateChangedEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
