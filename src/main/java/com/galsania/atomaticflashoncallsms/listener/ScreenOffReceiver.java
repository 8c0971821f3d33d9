/*
 * Handles the broadcasts FlashService receives when lock-only alerts are on. Screen off stops the
 * shared FlashController, and screen on starts it flashing in normal mode with the SMS delays. A
 * phone-state extra of idle or off-hook stops a flash this receiver started and stops
 * FlashService. Nothing happens when lock-only alerts are off.
 */
package com.galsania.atomaticflashoncallsms.listener;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.util.SettingsStore;

public class ScreenOffReceiver extends BroadcastReceiver {

    private FlashController flashController;

    String lastAction;
    Context context;
    private SettingsStore settings;

    @SuppressLint("WrongConstant")
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        lastAction = intent.getAction();

        settings = SettingsStore.getInstance(context);

        if (settings.isLockEnabled()) {
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                try {
                    Log.d("TEST", "screen OFF , STOP FLASH");
                    flashController = FlashController.getInstance();
                    flashController.stop();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Each screen-on starts a new thread; FlashController.run returns at once if a loop is
            // already flashing.
            if (lastAction.equals("android.intent.action.SCREEN_ON") && settings.isLockEnabled()) {
                try {
                    Log.d("TEST", "Screen On, Starting FLASH");
                    flashController = FlashController.startFlash(settings.getSmsOnDelay(), settings.getSmsOffDelay(),0,true);
                    new Thread(flashController).start();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra("state")) ||
                    TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra("state"))) {
                // Screen broadcasts carry no "state" extra, so only phone-state broadcasts reach
                // this branch.
                try {
                    Log.d("TEST", "call has been CUT");
                    // The service registers one instance for every broadcast, so this field still
                    // holds the controller from an earlier screen broadcast, or null if there was
                    // none.
                    if ((flashController != null) && flashController.isRunning()) {
                        flashController.stop();
                        this.context.stopService(new Intent(this.context, FlashService.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
