/*
 * Stand-in for Flurry's ad sizes, which are not served here.
 */
package com.flurry.android;

public enum FlurryAdSize {
    BANNER_BOTTOM
}
