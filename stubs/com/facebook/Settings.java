/*
 * Stand-in for the Facebook SDK's settings (a sign-in service), which is not served here.
 */
package com.facebook;

public final class Settings {

    private static String applicationId;

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setApplicationId(String applicationId) {
        Settings.applicationId = applicationId;
    }
}
