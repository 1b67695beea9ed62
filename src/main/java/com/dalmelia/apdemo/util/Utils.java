/*
 * Static helpers used across the app: resource lookup by name through reflection on the generated
 * R classes, a locale switch for Taiwan and Hong Kong, keyboard hiding, a foreground check over
 * running processes, and hex formatting of byte frames. None of them keep state between calls.
 */
package com.dalmelia.apdemo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Looks up a resource id by its name as written in code, e.g. "R.layout.activity_c0".
     * Returns 0 when there is no such resource.
     */
    public static int getResourceIdByName(String name) {
        // For "R.string.add_robot_error" the parts are R, string and add_robot_error; parts[0] is
        // never checked.
        String[] parts = name.split("\\.");
        try {
            // Loads the nested class R$string, then reads its static int field; any failure,
            // including a name with fewer than three parts, lands in the catch and gives 0.
            Class<?> type = Class.forName("com.dalmelia.apdemo.R$" + parts[1]);
            return type.getField(parts[2]).getInt(null);
        } catch (Exception e) {
            LogMgr.e("no resource " + name);
            return 0;
        }
    }

    /**
     * Taiwan and Hong Kong show traditional Chinese; other countries keep the configuration.
     */
    public static void updateLanguage(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Only the default locale's country decides; the configuration's current language is not
        // consulted.
        String country = Locale.getDefault().getCountry();
        if ("TW".equals(country) || "HK".equals(country)) {
            // Locale.TAIWAN is zh_TW, so resources loaded after this pick traditional Chinese;
            // other countries leave the configuration untouched.
            config.locale = Locale.TAIWAN;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    public static void closeKeyboard(Activity activity) {
        // peekDecorView gives null before the window's decor exists, in which case nothing is
        // hidden.
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // True only when a process with this app's process name has foreground importance.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getApplicationInfo().processName)) {
                return true;
            }
        }
        return false;
    }

    public static String bytesToString(byte[] bytes) {
        // Null gives an empty string.
        return bytes == null ? "" : bytesToString(bytes, bytes.length);
    }

    /** The first length bytes as hex, e.g. "AA 55 00". */
    public static String bytesToString(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        // Stops at length or at the array's end, whichever comes first: bytes AA 55 00 with length
        // 5 give "AA 55 00", with length 2 give "AA 55".
        for (int i = 0; bytes != null && i < length && i < bytes.length; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        // trim drops the space left after the last byte.
        return sb.toString().trim();
    }
}
