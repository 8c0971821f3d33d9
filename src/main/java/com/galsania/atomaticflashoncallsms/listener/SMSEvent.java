/*
 * On an incoming SMS broadcast, checks the master and SMS switches, the ringer mode against its
 * per-mode setting, and the battery against the threshold. If all pass, it blinks the torch
 * through the shared FlashBlinker on a new thread. Blinks use the SMS on and off delays and the
 * configured number of times, so with a positive count the blinking ends by itself.
 */
package com.galsania.atomaticflashoncallsms.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import app.util.SettingsStore;

public class SMSEvent extends BroadcastReceiver {

    private int batteryLevel;
    private SettingsStore settings;

    /**
     * Returns the battery as a whole percent, truncated, and 50 when the sticky battery intent
     * lacks level or scale. Example: level 180 of scale 200 gives 90.
     */
    public int getBatteryPercent(Context context) {
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra("level", -1);
        int scale = batteryIntent.getIntExtra("scale", -1);
        Log.d("TEST", "Get battery " + level + " / " + scale);

        // Fall back to 50 when the battery level is unknown.
        if (level == -1 || scale == -1) {
            return 50;
        }
        return (int) ((float) level / scale * 100.0f);
    }
    FlashBlinker flashBlinker;

    @Override
    public void onReceive(Context context, Intent intent) {

            this.settings = SettingsStore.getInstance(context);

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                if (settings.isFlashAlertEnabled() && settings.isSmsEnabled()) {

                    batteryLevel = getBatteryPercent(context);
                    Log.d("TEST","SMS "+audioManager.getRingerMode()+" "+settings.isVibrateEnabled()+"batery: "+batteryLevel+" "+settings.getBattery());
                    boolean isAlert = false;
                    // A ringer mode outside these three cases leaves isAlert false, so there is no
                    // flash.
                    switch (audioManager.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            if (settings.isSilentEnabled()) {
                                isAlert = true;
                                Log.d("TEST", "Silent");
                            }
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            if (settings.isVibrateEnabled()) {
                                isAlert = true;
                                Log.d("TEST", "Vibrate");
                            }
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            if (settings.isNormalEnabled()) {
                                isAlert = true;
                                Log.d("TEST", "Normal");
                            }
                            break;
                    }
                    // The battery must be strictly above the threshold: with threshold 15 and
                    // battery 15 the flash is skipped.
                    if (isAlert && (batteryLevel > settings.getBattery())) {
                        try {
                            Log.d("TEST", "Start Flash SMS");
                            // startBlinking reuses one instance, so a message that arrives
                            // mid-blink changes the durations and count of the running blink,
                            // while its own thread returns at once.
                            flashBlinker = FlashBlinker.startBlinking(settings.getSmsOnDelay(), settings.getSmsOffDelay(),settings.getTimes(),false);
                            new Thread(flashBlinker).start();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

    }
}
