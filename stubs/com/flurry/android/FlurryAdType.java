/*
 * Stand-in for Flurry's ad types, which are not served here.
 */
package com.flurry.android;

public enum FlurryAdType {
    WEB_BANNER
}
