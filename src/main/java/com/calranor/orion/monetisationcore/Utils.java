/*
 * Keeps one process-wide Houston environment in a static, unsynchronised field that every client
 * reads, and writes debug and error lines to the Android log under one tag.
 */
package com.calranor.orion.monetisationcore;

public class Utils {
    private static final String TAG = "MonetisationCore";

    // 0 production, 1 sandbox, 2 preview
    private static int houstonEnv = 0;

    public static int getHoustonEnv() {
        return houstonEnv;
    }

    public static void setHoustonEnv(int env) {
        houstonEnv = env;
    }

    public static void Log(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void LogError(String message) {
        android.util.Log.e(TAG, message);
    }
}
