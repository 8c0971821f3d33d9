/*
 * Keeps one AppPrefs per process, made on the first getInstance call, so the Context passed first
 * fixes the prefs; it stores the rate-prompt flag in the app_prefs preferences file.
 */
package com.galsania.atomaticflashoncallsms.activites;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    private static AppPrefs instance;
    private SharedPreferences prefs;

    private AppPrefs(Context context) {
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    /**
     * Writes with commit, which is synchronous, so the flag is on disk when the call returns.
     */
    public void setAskToRate(boolean ask) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_app_rate", ask);
        editor.commit();
    }
}
