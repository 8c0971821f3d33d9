/*
 * Receives phone-state and volume-change broadcasts to drive the call flash alert. A phone-state
 * broadcast reads the battery percent and swaps in a fresh CallStateListener. When that listener
 * sees ringing, it checks the ringer mode against the settings and, if allowed, starts
 * FlashService and runs the shared FlashController on a new thread. Going off-hook or idle stops
 * the controller and the service, and a volume change stops a flash that is not in normal mode.
 * The listener reads the settings, audio manager and battery level that onReceive stored on this
 * receiver.
 */
package com.galsania.atomaticflashoncallsms.listener;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.util.AppLog;
import app.util.SettingsStore;

public class CallEvent extends BroadcastReceiver {

    // Static, as Android makes a new receiver for each broadcast, and the listener registered by
    // the last one stops the flash that an earlier one started.
    private static FlashController flashController;
    private static PhoneStateListener callStateListener;
    private AudioManager audioManager;
    /**
     * Set on each phone-state broadcast and compared by the listener with the battery threshold
     * when the phone rings.
     */
    private int batteryLevel;
    private SettingsStore settings;
    private Context context;

    private void startFlashService() {
        if (context != null) {
            context.startService(new Intent(context, FlashService.class));
        }
    }

    private void stopFlashService() {
        if (context != null) {
            context.stopService(new Intent(context, FlashService.class));
        }
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED only returns the last
     * battery intent, so no receiver stays registered.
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
        // The float division keeps the fraction until the final cast truncates it: level 45 of
        // scale 100 gives 45, level 2 of scale 3 gives 66.
        return (int) ((float) level / scale * 100.0f);
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onReceive(Context context, Intent intent) {

        // The settings are fetched on every broadcast, because Android makes a new receiver object
        // for each one.
        this.settings = SettingsStore.getInstance(context);

        this.context  = context;
        audioManager  = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String action = intent.getAction();
        if (action.equals("android.intent.action.PHONE_STATE")) {
            try {
                batteryLevel                = getBatteryPercent(context);
                TelephonyManager telephony  = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Log.d("TEST","PHONE batery: " +  batteryLevel + " " + settings.getBattery());

                // The listener of the previous broadcast is removed, so that listeners do not pile up.
                if (callStateListener != null) {
                    telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
                }
                callStateListener = new CallStateListener();
                // LISTEN_CALL_STATE reports the current call state at registration and then every
                // change, so the new listener also handles the state that triggered this
                // broadcast.
                telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else  if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
            try {
                Log.d("TEST","Volume Press STOP FLASH");

                // getInstance creates the shared controller if none exists yet, so stop is always
                // called on a real object.
                flashController =  FlashController.getInstance();

                // volume keys stop the flash unless it runs in normal mode
                if (!flashController.isNormalMode()) {
                    try {
                        flashController.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {

                case TelephonyManager.CALL_STATE_RINGING:
                    int ringerMode = audioManager.getRingerMode();

                    boolean isAlert = false;
                    boolean isNormalMode = false;
                    switch (ringerMode) {
                        case AudioManager.RINGER_MODE_SILENT:
                            AppLog.logMessage("Phone slient mode");
                            isAlert = settings.isSilentEnabled();
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            AppLog.logMessage("Phone vibrate mode");
                            isAlert = settings.isVibrateEnabled();
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            AppLog.logMessage("Phone normal mode");
                            isAlert = settings.isNormalEnabled();
                            // Normal mode is set only for the normal ringer with its alert
                            // enabled; the volume handler then leaves that flash running.
                            isNormalMode = isAlert;
                            break;
                    }

                    AppLog.logMessage("isOnOff: " + settings.isFlashAlertEnabled()
                            + " isCall " + settings.isCallEnabled()
                            + " battery " + (batteryLevel > settings.getBattery()));

                    // All five must hold: the master switch, call alerts, the alert for this
                    // ringer mode, battery strictly above the threshold, and lock-only alerts off.
                    // Example: threshold 20 and battery 20 gives no flash.
                    if (settings.isFlashAlertEnabled() && settings.isCallEnabled() && isAlert  && (batteryLevel > settings.getBattery()) && !settings.isLockEnabled()) {
                        startFlashService();
                        // The single shared controller is reconfigured with the SMS on and off
                        // delays and this normal-mode flag before its thread starts.
                        flashController = FlashController.startFlash(settings.getSmsOnDelay(), settings.getSmsOffDelay(),0 ,isNormalMode);
                        // If a loop is already flashing, run returns at once, so repeated ringing
                        // states do not start a second loop.
                        new Thread(flashController).start();
                    } else {
                        // with lock-only alerts the service is started so it can flash when the screen turns on
                        if ( settings.isLockEnabled() ) {
                            try {
                                AppLog.logMessage("alert when lock only ON");
                                startFlashService();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;

                // Answering or ending the call stops the flash and the helper service, if a flash
                // is running or lock-only alerts started the service alone.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_IDLE:

                    // isRunning is true from the moment a loop starts until stop sets the stopped
                    // flag.
                    if ((flashController != null) && flashController.isRunning()) {
                        flashController.stop();
                        stopFlashService();
                    } else if (settings.isLockEnabled()) {
                        // the service's own screen-on flash runs on the shared FlashController
                        FlashController.getInstance().stop();
                        stopFlashService();
                    }
                    break;
            }
        }
    }
}
