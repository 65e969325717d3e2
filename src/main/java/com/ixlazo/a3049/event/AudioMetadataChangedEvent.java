package com.ixlazo.a3049.event;

import android.os.Bundle;

/**
 * Posted when the played stream's metadata changes.
 */
public class AudioMetadataChangedEvent {

    private final Bundle metadata;

    public AudioMetadataChangedEvent(Bundle metadata) {
        this.metadata = metadata;
    }

    public Bundle getMetadata() {
        return metadata;
    }
}
