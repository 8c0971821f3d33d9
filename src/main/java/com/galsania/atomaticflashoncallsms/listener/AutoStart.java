/*
 * On a broadcast, reads the on/off switches from the "data1" preferences and calls startService
 * with CallEvent and SMSEvent for each alert type that is switched on. It then posts an ongoing
 * notification that says whether alerts are enabled and opens MainActivity when touched. The
 * preferences are held in a static field shared by every instance, and that field is reloaded on
 * each broadcast before it is read.
 */
package com.galsania.atomaticflashoncallsms.listener;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.galsania.atomaticflashoncallsms.R;
import com.galsania.atomaticflashoncallsms.activites.MainActivity;

public class AutoStart extends BroadcastReceiver {

    private static SharedPreferences prefs;

    @SuppressLint("WrongConstant")
    @Override
    public void onReceive(Context context, Intent receivedIntent) {

        // API 11 and up open "data1" with MODE_MULTI_PROCESS so values written by another
        // process are read fresh.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                prefs = context.getSharedPreferences("data1", Context.MODE_MULTI_PROCESS);
            } else {
                prefs = context.getSharedPreferences("data1", Context.MODE_PRIVATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationCompat.Builder
                builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_flash_on_white_24dp);

        builder.setContentText("Touch for other options.");
        Intent intent = new Intent(context, MainActivity.class);
        // addParentStack puts the parent activities declared for MainActivity under it, so leaving
        // MainActivity returns through them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT gives every broadcast the same pending intent,
        // updated in place rather than added again.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Not auto-cancelled and marked ongoing, so neither touching it nor swiping clears the
        // notification.
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        try {
            // Missing keys default to true, so before any setting is saved the master switch and
            // both alert types count as on.
            if (prefs.getBoolean("flash_alert", true)) {
                if (prefs.getBoolean("call", true)) {
                    context.startService(new Intent(context, CallEvent.class));
                }
                if (prefs.getBoolean("sms", true)) {
                    context.startService(new Intent(context, SMSEvent.class));
                }
                builder.setContentTitle(context.getResources().getString(R.string.app_name) + " is Enabled");
            } else {
                builder.setContentTitle(context.getResources().getString(R.string.app_name) + " is Disabled");
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The fixed id 100 makes each broadcast replace the earlier notification instead of adding
        // another.
        notificationManager.notify(100, builder.build());
    }
}
