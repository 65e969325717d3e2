/*
 * Stand-in for Google's ad sizes (DoubleClick for Publishers), which are not served here.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
