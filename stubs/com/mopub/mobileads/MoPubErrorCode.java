/*
 * Stand-in for MoPub's ad error codes, which are not served here.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
