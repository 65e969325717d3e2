/*
 * Callback that receives player metadata as key and value string pairs.
 */
package com.ixlazo.stream;

public interface MetadataCallback {
    void playerMetadata(String key, String value);
}
