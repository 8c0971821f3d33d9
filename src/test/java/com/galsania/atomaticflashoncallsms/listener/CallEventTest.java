/*
 * Robolectric tests of the call-triggered alert, driven by real broadcasts and the shadowed phone
 * state. Tests send a PHONE_STATE broadcast and change the TelephonyManager call state: ringing
 * starts FlashService and the shared FlashController, and answering or ending the call stops them.
 * setUp resets TorchLog and posts a sticky 80 % battery reading for the battery threshold checks.
 * flashing() reads the static controller, which stays null until something first starts it.
 */
package com.galsania.atomaticflashoncallsms.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.galsania.atomaticflashoncallsms.TorchLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Call alert, volume key and lock-only alerts, each started by the broadcast Android sends. */
@RunWith(RobolectricTestRunner.class)
public class CallEventTest {
    private Application app;
    private ShadowApplication shadowApp;
    private SharedPreferences data;

    @Before
    public void setUp() throws Exception {
        TorchLog.reset();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        data = app.getSharedPreferences("data1", 0);
        battery(80);
    }

    private void battery(int level) {
        // Level 80 on scale 100 is 80 %; the broadcast is sticky, so a receiver registered later
        // still reads it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so idling delivers the broadcast before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void ringer(int mode) {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(mode);
    }

    private void call(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    private boolean flashing() {
        return FlashController.instance != null && FlashController.instance.isRunning();
    }

    private String nextStartedService() {
        Intent started = shadowApp.getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void ringingFlashesUntilAnsweredOnFreshInstall() throws Exception {
        data.edit().putInt("sms_on", 100).putInt("sms_off", 150).commit();
        send(new Intent("android.intent.action.PHONE_STATE"));
        call(TelephonyManager.CALL_STATE_RINGING);
        // Ringing starts FlashService, and the controller picks up the stored 100/150 timings.
        assertEquals(FlashService.class.getName(), nextStartedService());
        TorchLog.waitFor(this::flashing);
        assertEquals(100, FlashController.instance.onDuration);
        assertEquals(150, FlashController.instance.offDuration);
        TorchLog.waitFor(() -> TorchLog.torchOn.get() > 0);

        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(flashing());
        // Answering stops the loop and FlashService and releases the one camera.
        assertEquals(FlashService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        TorchLog.settle();
        assertEquals(1, TorchLog.released.get());
    }

    @Test
    public void nothingFlashesWhenASwitchIsOffOrBatteryAtLevel() throws Exception {
        // A threshold equal to the battery level (80) blocks the alert. The loop below runs with
        // 79, so in each case only the cleared switch can block it.
        data.edit().putInt("battery", 80).commit();
        send(new Intent("android.intent.action.PHONE_STATE"));
        call(TelephonyManager.CALL_STATE_RINGING);
        call(TelephonyManager.CALL_STATE_IDLE);
        data.edit().putInt("battery", 79).commit();

        // Each row pairs a ringer mode with the switch that must block it: the master flag, the
        // call switch, and the switch for normal, vibrate or silent mode. The switch is cleared, a
        // call rings and ends, and the switch is restored.
        Object[][] cases = {
                {AudioManager.RINGER_MODE_NORMAL, "flash_alert"},
                {AudioManager.RINGER_MODE_NORMAL, "call"},
                {AudioManager.RINGER_MODE_NORMAL, "nomal"},
                {AudioManager.RINGER_MODE_VIBRATE, "vibrate"},
                {AudioManager.RINGER_MODE_SILENT, "silent"},
        };
        for (Object[] off : cases) {
            ringer((Integer) off[0]);
            data.edit().putBoolean((String) off[1], false).commit();
            call(TelephonyManager.CALL_STATE_RINGING);
            call(TelephonyManager.CALL_STATE_IDLE);
            data.edit().putBoolean((String) off[1], true).commit();
        }
        assertNull(nextStartedService());
        assertNull(FlashController.instance);

        // Silent mode still flashes with the normal and vibrate switches off, so each mode checks
        // only its own switch.
        ringer(AudioManager.RINGER_MODE_SILENT);
        data.edit().putBoolean("nomal", false).putBoolean("vibrate", false).commit();
        call(TelephonyManager.CALL_STATE_RINGING);
        TorchLog.waitFor(this::flashing);
    }

    @Test
    public void lockOnlyStartsServiceAloneUntilAnswered() throws Exception {
        // With lock on, a ringing call only starts FlashService and creates no controller;
        // flashing waits for the screen to turn on.
        data.edit().putBoolean("lock", true).commit();
        call(TelephonyManager.CALL_STATE_RINGING);
        send(new Intent("android.intent.action.PHONE_STATE"));
        assertEquals(FlashService.class.getName(), nextStartedService());
        assertNull(FlashController.instance);
        // Robolectric only records the start request, so the service is created by hand to receive
        // the screen broadcast.
        Robolectric.buildService(FlashService.class).create();
        send(new Intent(Intent.ACTION_SCREEN_ON));
        TorchLog.waitFor(this::flashing);

        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(flashing());
        assertEquals(FlashService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // After the call ends and the phone rings again, FlashService is requested exactly once.
        send(new Intent("android.intent.action.PHONE_STATE"));
        call(TelephonyManager.CALL_STATE_IDLE);
        send(new Intent("android.intent.action.PHONE_STATE"));
        call(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(FlashService.class.getName(), nextStartedService());
        assertNull(nextStartedService());
    }

    @Test
    public void volumeKeyStopsFlashUnlessNormalMode() throws Exception {
        send(new Intent("android.intent.action.PHONE_STATE"));
        call(TelephonyManager.CALL_STATE_RINGING);
        TorchLog.waitFor(this::flashing);
        // In normal mode a volume key press leaves the flash running; in vibrate mode below it
        // stops it.
        send(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        assertTrue(FlashController.instance.isRunning());
        call(TelephonyManager.CALL_STATE_IDLE);
        TorchLog.settle();

        ringer(AudioManager.RINGER_MODE_VIBRATE);
        call(TelephonyManager.CALL_STATE_RINGING);
        TorchLog.waitFor(this::flashing);
        send(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        assertFalse(FlashController.instance.isRunning());
    }

    @Test
    public void flashServiceFlashesWhileScreenOnWithLockOnly() throws Exception {
        ServiceController<FlashService> service = Robolectric.buildService(FlashService.class).create();
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(FlashController.instance);

        // Without lock, the screen turning on starts nothing; with lock it flashes in normal mode
        // until the screen goes off.
        data.edit().putBoolean("lock", true).commit();
        send(new Intent(Intent.ACTION_SCREEN_ON));
        TorchLog.waitFor(this::flashing);
        assertTrue(FlashController.instance.isNormalMode());
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(flashing());
        TorchLog.settle();

        send(new Intent(Intent.ACTION_SCREEN_ON));
        TorchLog.waitFor(this::flashing);
        // An offhook state in a PHONE_STATE broadcast stops the flash and FlashService itself.
        send(new Intent("android.intent.action.PHONE_STATE").putExtra("state", TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertFalse(flashing());
        assertEquals(FlashService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        // Destroying the service must unregister its screen receiver.
        service.destroy();
        assertTrue(shadowApp.getRegisteredReceivers().stream().noneMatch(r -> r.getBroadcastReceiver() instanceof ScreenOffReceiver));
    }
}
