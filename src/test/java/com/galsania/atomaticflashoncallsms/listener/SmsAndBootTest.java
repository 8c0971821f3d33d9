/*
 * Robolectric tests of the SMS alert and the boot notification, driven by broadcasts. setUp resets
 * TorchLog, stores SMS timings of 20 ms on and 30 ms off with 4 blinks, and posts a sticky battery
 * reading of level 40 on scale 50, which is 80 %. The SMS tests read the TorchLog counters: each
 * blink writes torch mode once, and the camera is released once after the last blink.
 */
package com.galsania.atomaticflashoncallsms.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;

import com.galsania.atomaticflashoncallsms.R;
import com.galsania.atomaticflashoncallsms.TorchLog;
import com.galsania.atomaticflashoncallsms.activites.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** SMS alert and boot notification, each started by the broadcast Android sends. */
@RunWith(RobolectricTestRunner.class)
public class SmsAndBootTest {
    private Application app;
    private SharedPreferences data;

    @Before
    public void setUp() throws Exception {
        TorchLog.reset();
        app = RuntimeEnvironment.getApplication();
        data = app.getSharedPreferences("data1", 0);
        data.edit().putInt("sms_on", 20).putInt("sms_off", 30).putInt("times", 4).commit();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 50));
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsBlinksTorchTimesThenReleasesCamera() throws Exception {
        long start = System.currentTimeMillis();
        send("android.provider.Telephony.SMS_RECEIVED");
        TorchLog.waitFor(() -> TorchLog.released.get() == 1);
        assertEquals(4, TorchLog.torchOn.get());
        // Four blinks of 20 ms on and 30 ms off take at least 4 * (20 + 30) = 200 ms before the
        // release.
        assertTrue(System.currentTimeMillis() - start >= 4 * (20 + 30));
    }

    @Test
    public void smsBlinksAgainOnceCameraIsFree() throws Exception {
        // While busy, opening the camera throws, so the first SMS blinks nothing. The second, sent
        // once the camera is free, blinks all four times and releases once.
        TorchLog.busy = true;
        send("android.provider.Telephony.SMS_RECEIVED");
        Thread.sleep(100);
        TorchLog.busy = false;
        send("android.provider.Telephony.SMS_RECEIVED");
        TorchLog.waitFor(() -> TorchLog.released.get() == 1);
        assertEquals(4, TorchLog.torchOn.get());
    }

    @Test
    public void smsDoesNotBlinkWhenSwitchOffOrBatteryAtLevel() throws Exception {
        // Three blocked cases in turn: the SMS switch off, silent mode with the silent switch off,
        // and a threshold of 80 equal to the 80 % battery. The sleep gives any started thread time
        // to blink before torchOn is checked.
        data.edit().putBoolean("sms", false).commit();
        send("android.provider.Telephony.SMS_RECEIVED");
        data.edit().putBoolean("sms", true).putBoolean("silent", false).commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        send("android.provider.Telephony.SMS_RECEIVED");
        data.edit().putBoolean("silent", true).putInt("battery", 80).commit();
        send("android.provider.Telephony.SMS_RECEIVED");
        Thread.sleep(300);
        assertEquals(0, TorchLog.torchOn.get());
    }

    @Test
    public void bootPostsNotificationAndStartsReceivers() {
        send(Intent.ACTION_BOOT_COMPLETED);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Boot posts an ongoing notification under id 100 that opens MainActivity when tapped,
        // then starts CallEvent and SMSEvent in that order.
        Notification notification = notifications.getNotification(100);
        assertEquals(R.drawable.ic_flash_on_white_24dp, notification.getSmallIcon().getResId());
        assertEquals("Flash Alert On Call SMS is Enabled", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Touch for other options.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
        assertEquals(CallEvent.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SMSEvent.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the alert off, boot replaces notification 100 with a Disabled title and starts no
        // service.
        data.edit().putBoolean("flash_alert", false).commit();
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, notifications.size());
        assertEquals("Flash Alert On Call SMS is Disabled", notifications.getNotification(100).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
