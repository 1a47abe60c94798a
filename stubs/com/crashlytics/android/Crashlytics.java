// Stand-in for Crashlytics (Fabric crash reporting, an outside service): keeps nothing, sends nothing.
package com.crashlytics.android;

public class Crashlytics {
    public static void setBool(String key, boolean value) {
    }

    public static void setString(String key, String value) {
    }

    public static void log(String message) {
    }
}
