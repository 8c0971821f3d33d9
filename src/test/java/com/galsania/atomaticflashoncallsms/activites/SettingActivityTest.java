/*
 * Robolectric tests of the settings screen. ROWS, SWITCHES and KEYS are parallel arrays: clicking
 * ROWS[i] flips SWITCHES[i] and stores the new value under KEYS[i] in "data1", and both a reopened
 * screen and SettingsStore read it back. Other tests check how seek bar positions map to stored
 * timings, that the battery dialog stores only on OK, and that the test-flash toggle starts and
 * stops the shared FlashController thread. That includes rapid toggling against a slow camera.
 * setUp resets TorchLog so the singletons bind to this test's application.
 */
package com.galsania.atomaticflashoncallsms.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galsania.atomaticflashoncallsms.R;
import com.galsania.atomaticflashoncallsms.TorchLog;
import com.galsania.atomaticflashoncallsms.listener.FlashController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.util.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Index i ties a row, its switch and its preference key, so a new setting must sit at the same
     * index in all three arrays.
     */
    private static final int[] ROWS = {R.id.rlCallOnOff, R.id.rlSMSOnOff, R.id.rllock, R.id.rlNomarlMode, R.id.rlVibrateMode, R.id.rlSilentMode};
    private static final int[] SWITCHES = {R.id.ivCallOnOff, R.id.ivSMSOnOff, R.id.ivlock, R.id.ivNormalMode, R.id.ivVibrateMode, R.id.ivSilentMode};
    private static final String[] KEYS = {"call", "sms", "lock", "nomal", "vibrate", "silent"};

    private Application app;
    private SharedPreferences data;

    @Before
    public void setUp() throws Exception {
        TorchLog.reset();
        app = RuntimeEnvironment.getApplication();
        data = app.getSharedPreferences("data1", 0);
    }

    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean[] switches(SettingActivity activity) {
        boolean[] checked = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            checked[i] = ((SwitchCompat) activity.findViewById(SWITCHES[i])).isChecked();
        }
        return checked;
    }

    @Test
    public void rowsFlipSwitchesAndStoreThem() {
        SettingActivity activity = open();
        // Fresh-install switch states in ROWS order; lock is the only one off.
        boolean[] defaults = {true, true, false, true, true, true};
        assertTrue(java.util.Arrays.equals(defaults, switches(activity)));
        for (int i = 0; i < ROWS.length; i++) {
            activity.findViewById(ROWS[i]).performClick();
            // The default given to getBoolean is the unflipped value, so this passes only if the
            // click actually wrote the key.
            assertEquals(KEYS[i], !defaults[i], data.getBoolean(KEYS[i], defaults[i]));
        }
        // A second screen and SettingsStore must both read the flipped values from storage.
        boolean[] flipped = switches(open());
        SettingsStore store = SettingsStore.getInstance(app);
        boolean[] read = {store.isCallEnabled(), store.isSmsEnabled(), store.isLockEnabled(),
                store.isNormalEnabled(), store.isVibrateEnabled(), store.isSilentEnabled()};
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(KEYS[i], !defaults[i], flipped[i]);
            assertEquals(KEYS[i], !defaults[i], read[i]);
        }
    }

    @Test
    public void seekBarsStoreTimingsAndAreRestored() {
        SettingActivity activity = open();
        assertEquals("500 ms", text(activity, R.id.tvOnLength));
        assertEquals("3 time(s)", text(activity, R.id.tvTime));
        ((SeekBar) activity.findViewById(R.id.sbOnLength)).setProgress(0);
        ((SeekBar) activity.findViewById(R.id.sbOffLength)).setProgress(5);
        ((SeekBar) activity.findViewById(R.id.sbTime)).setProgress(10);
        // On and off lengths go up 50 ms per step from 50: progress 0 stores 50 and progress 5
        // stores 50 + 5 * 50 = 300. Times is progress plus one; the bar clamps 10 to its maximum,
        // which the reopened bar shows as 6, so 7 is stored.
        assertEquals(50, data.getInt("sms_on", 0));
        assertEquals(300, data.getInt("sms_off", 0));
        assertEquals(7, data.getInt("times", 0));
        assertEquals("50 ms", text(activity, R.id.tvOnLength));
        assertEquals("300 ms", text(activity, R.id.tvOffLength));
        assertEquals("7 time(s)", text(activity, R.id.tvTime));

        // Reopening must restore the bar positions from storage and leave the stored times
        // unchanged.
        SettingActivity reopened = open();
        assertEquals(0, ((SeekBar) reopened.findViewById(R.id.sbOnLength)).getProgress());
        assertEquals(5, ((SeekBar) reopened.findViewById(R.id.sbOffLength)).getProgress());
        assertEquals(6, ((SeekBar) reopened.findViewById(R.id.sbTime)).getProgress());
        assertEquals("50 ms", text(reopened, R.id.tvOnLength));
        assertEquals(7, data.getInt("times", 0));
    }

    @Test
    public void batteryDialogStoresFiveTimesProgressOnOkOnly() {
        // The preset 15 shows the dialog reads the stored level; the bar moves 5 per step, so
        // progress 4 shows and stores 20.
        data.edit().putInt("battery", 15).commit();
        SettingActivity activity = open();
        activity.findViewById(R.id.rlBattery).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("15 %", ((TextView) dialog.findViewById(R.id.battery_setting_onlength_count)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.battery_setting_onlength_seekbar)).setProgress(4);
        // Cancel closes the dialog without storing, so the value stays 15.
        dialog.findViewById(R.id.battery_setting_bt_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(15, data.getInt("battery", 0));

        activity.findViewById(R.id.rlBattery).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.battery_setting_onlength_seekbar)).setProgress(4);
        assertEquals("20 %", ((TextView) dialog.findViewById(R.id.battery_setting_onlength_count)).getText().toString());
        dialog.findViewById(R.id.battery_setting_bt_ok).performClick();
        assertEquals(20, data.getInt("battery", 0));
        assertEquals(20, SettingsStore.getInstance(app).getBattery());
        assertEquals("20 %", text(activity, R.id.tvBatteryPercent));
    }

    @Test
    public void testFlashRunsWithStoredTimingsUntilToggledOrBack() throws Exception {
        // Stored timings of 100 ms on and 150 ms off must reach the running controller.
        data.edit().putInt("sms_on", 100).putInt("sms_off", 150).commit();
        SettingActivity activity = open();
        activity.findViewById(R.id.testcall).performClick();
        FlashController flash = FlashController.getInstance();
        // The flash loop runs on another thread, so its state is polled rather than asserted at
        // once.
        TorchLog.waitFor(flash::isRunning);
        assertEquals(100, flash.onDuration);
        assertEquals(150, flash.offDuration);
        TorchLog.waitFor(() -> TorchLog.torchOn.get() > 0);
        ((SeekBar) activity.findViewById(R.id.sbOnLength)).setProgress(3);
        // Moving the on-length bar while flashing updates the live controller: progress 3 gives 50
        // + 3 * 50 = 200 ms.
        assertEquals(200, flash.onDuration);
        // The second click stops the loop; once the camera is released, the last flash mode
        // written is off.
        activity.findViewById(R.id.testcall).performClick();
        assertFalse(flash.isRunning());
        TorchLog.settle();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, TorchLog.flashMode);

        activity.findViewById(R.id.testcall).performClick();
        TorchLog.waitFor(flash::isRunning);
        // Back also stops the loop and finishes the screen; each of the two runs released one
        // camera.
        activity.onBackPressed();
        assertFalse(flash.isRunning());
        assertTrue(activity.isFinishing());
        TorchLog.settle();
        assertEquals(2, TorchLog.released.get());

        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        View toggle = screen.get().findViewById(R.id.testcall);
        // A 100 ms setParameters makes stop and restart overlap the loop still running. After
        // three clicks and a 700 ms wait, exactly one thread may be inside FlashController.run, so
        // a restart must never leave an older loop alive.
        TorchLog.slow = 100;
        toggle.performClick();
        TorchLog.waitFor(flash::isRunning);
        toggle.performClick();
        toggle.performClick();
        Thread.sleep(700);
        // Counts live threads with a FlashController.run frame on their stack.
        long loops = Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().equals(FlashController.class.getName()) && frame.getMethodName().equals("run"))).count();
        assertEquals(1, loops);
        // Up followed by destroy must still stop the loop the third click started.
        shadowOf(screen.get()).clickMenuItem(android.R.id.home);
        screen.pause().stop().destroy();
        assertFalse(flash.isRunning());
    }

    @Test
    public void upReturnsToMainAndMenuActsAsOnMain() {
        SettingActivity activity = open();
        ShadowApplication shadowApp = shadowOf(app);
        // The menu items fire the same share, more-apps and rate intents as on the main screen.
        shadowOf(activity).clickMenuItem(R.id.share_app);
        assertEquals(AppStrings.shareText + AppStrings.storeUrl, shadowApp.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.moreapp);
        assertEquals(AppStrings.developerUrl, shadowApp.getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.rate_us);
        assertEquals(AppStrings.storeUrl, shadowApp.getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Up starts MainActivity with CLEAR_TOP, so an existing main screen is brought back, and
        // finishes the settings screen.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(activity.isFinishing());
    }
}
