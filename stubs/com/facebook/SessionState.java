/*
 * Stand-in for the Facebook SDK's session states (a sign-in service), which is not served here.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED
}
