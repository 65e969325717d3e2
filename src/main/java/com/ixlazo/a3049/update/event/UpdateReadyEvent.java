package com.ixlazo.a3049.update.event;

/**
 * UpdateReadyEvent is propagated when update
 * is ready
 */
public class UpdateReadyEvent {
    private final boolean silent;

    public UpdateReadyEvent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSilent() {
        return silent;
    }
}
