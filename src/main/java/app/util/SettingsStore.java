/*
 * Reads app settings from the "data1" shared preferences through one lazily created instance.
 * getInstance builds the store on its first call and keeps that first context, so later calls
 * ignore their argument. On Honeycomb and later the file opens with MODE_MULTI_PROCESS, otherwise
 * with MODE_PRIVATE. Each getter reads one key and returns a fixed default when that key is
 * absent. MainActivity opens the same file name and writes "flash_alert", the key read by
 * isFlashAlertEnabled.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class SettingsStore
{
    /**
     * Holds the single instance; it stays null until the first getInstance call.
     */
    private static SettingsStore instance = null;
    private Context context;

    private SharedPreferences prefs;

    private SettingsStore(Context context)
    {
        this.context = context;
        int mode;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mode = Context.MODE_MULTI_PROCESS;
        else
            mode = Context.MODE_PRIVATE;
        prefs = context.getSharedPreferences("data1", mode);
        prefs.edit();
    }

    public static SettingsStore getInstance(Context context)
    {
        if(instance == null)
            instance = new SettingsStore(context);
        return instance;
    }


    /**
     * Every boolean here but "lock" defaults to true, so on a fresh install each alert reads as
     * enabled until a value is stored; lock-only alerts default to off, as the settings screen shows.
     */
    public boolean isLockEnabled()
    {
        return prefs.getBoolean("lock", false);
    }


    public int getBattery()
    {
        return prefs.getInt("battery", 0);
    }

    public boolean isVibrateEnabled()
    {
        return prefs.getBoolean("vibrate", true);
    }

    public boolean isSilentEnabled() {
        return prefs.getBoolean("silent", true);
    }

    public boolean isNormalEnabled()
    {
        // The key is read exactly as spelled here, "nomal", so a writer must store the value under
        // that same spelling to change the result.
        return prefs.getBoolean("nomal", true);
    }

    public boolean isCallEnabled()
    {
        return prefs.getBoolean("call", true);
    }

    public boolean isSmsEnabled() {
        return prefs.getBoolean("sms", true);
    }

    public int getSmsOffDelay() {
        return prefs.getInt("sms_off", 500);
    }

    public int getSmsOnDelay()
    {
        return prefs.getInt("sms_on", 500);
    }

    public int getTimes()
    {
        return prefs.getInt("times", 3);
    }

    public boolean isFlashAlertEnabled()
    {
        return prefs.getBoolean("flash_alert", true);
    }
}
