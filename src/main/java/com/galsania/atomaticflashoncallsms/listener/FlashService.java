/*
 * Runs only to keep a ScreenOffReceiver registered for screen-on, screen-off and phone-state
 * broadcasts, which drive lock-only alerts. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the service. The service cannot be
 * bound.
 */
package com.galsania.atomaticflashoncallsms.listener;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import app.util.AppLog;

public class FlashService extends Service {
    private BroadcastReceiver screenOffReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.logMessage("Start Stop Flash Service");

        IntentFilter ifilter = new IntentFilter("android.intent.action.SCREEN_OFF");
        ifilter.addAction("android.intent.action.SCREEN_ON");
        ifilter.addAction("android.intent.action.PHONE_STATE"); // to notice when a call is answered or ends

        screenOffReceiver = new ScreenOffReceiver();
        // Screen-on and screen-off broadcasts reach only receivers registered in code, so this
        // running service keeps one registered.
        this.registerReceiver(screenOffReceiver, ifilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(screenOffReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logMessage("onStartCommand Stop Flash Service");

        return super.onStartCommand(intent, flags, startId);
    }
}
