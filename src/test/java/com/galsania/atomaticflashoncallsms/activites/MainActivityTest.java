/*
 * Robolectric tests of the main screen, each building MainActivity from the launcher intent. They
 * check the status text and background, and the stored "flash_alert" flag with the CallEvent
 * service the power toggle starts or stops. They also check the torch toggle against the TorchLog
 * counters, and the share, store, settings, menu and back-dialog actions through the intents
 * ShadowApplication records. setUp calls TorchLog.reset first, so singletons and counters from an
 * earlier test do not leak in; preferences are in "data1", except the rate flag, which is in
 * "app_prefs".
 */
package com.galsania.atomaticflashoncallsms.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.galsania.atomaticflashoncallsms.R;
import com.galsania.atomaticflashoncallsms.TorchLog;
import com.galsania.atomaticflashoncallsms.listener.CallEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() throws Exception {
        TorchLog.reset();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    /**
     * Uses the launcher intent rather than a bare one, so the activity receives the same action
     * and categories a phone's launcher sends.
     */
    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private void assertStatus(MainActivity activity, String text, int background) {
        assertEquals(text, ((TextView) activity.findViewById(R.id.status)).getText().toString());
        // Compares the resource id the background drawable was created from, which is what tells
        // the enabled shape from the disabled one.
        assertEquals(background, shadowOf(activity.findViewById(R.id.rlstatus).getBackground()).getCreatedFromResId());
    }

    /**
     * Asserts the started intent is a chooser and returns the target intent it wraps under
     * EXTRA_INTENT.
     */
    private Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void launcherOpensMainScreenEnabledOnFreshInstall() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = launch();
        TextView title = (TextView) activity.findViewById(R.id.toolbar).findViewById(R.id.toolbar_title);
        assertEquals("Flash Alert On Call SMS", title.getText().toString());
        assertNotNull(title.getTypeface());
        assertStatus(activity, "Flash Alert is Enabled", R.drawable.roundshape);
        assertTrue(((ToggleButton) activity.findViewById(R.id.btPower)).isChecked());
        assertNotNull(activity.findViewById(R.id.ad_view));
    }

    @Test
    public void storedDisabledShowsDisabled() {
        // Writing false before launch shows the screen reads the stored flag on create; a fresh
        // install has no key and shows Enabled.
        app.getSharedPreferences("data1", 0).edit().putBoolean("flash_alert", false).commit();
        MainActivity activity = launch();
        assertStatus(activity, "Flash Alert is Disabled", R.drawable.roundshapeoff);
        assertFalse(((ToggleButton) activity.findViewById(R.id.btPower)).isChecked());
    }

    @Test
    public void powerToggleStoresAndStopsOrStartsCallEvent() {
        MainActivity activity = launch();
        ToggleButton power = activity.findViewById(R.id.btPower);
        // The first click stores false, shows Disabled and stops CallEvent; the second click
        // reverses each of these.
        power.performClick();
        assertFalse(app.getSharedPreferences("data1", 0).getBoolean("flash_alert", true));
        assertStatus(activity, "Flash Alert is Disabled", R.drawable.roundshapeoff);
        assertEquals(CallEvent.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        power.performClick();
        assertTrue(app.getSharedPreferences("data1", 0).getBoolean("flash_alert", false));
        assertStatus(activity, "Flash Alert is Enabled", R.drawable.roundshape);
        assertEquals(CallEvent.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void torchToggleTurnsTorchOnAndReleasesCamera() {
        // Kept as a controller, not just an activity, so the test can later drive pause, stop and
        // destroy.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ToggleButton torch = screen.get().findViewById(R.id.torch);
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, TorchLog.flashMode);
        // With the torch on the camera stays open, so nothing is released; turning it off releases
        // it and the count becomes 1.
        assertEquals(0, TorchLog.released.get());
        torch.performClick();
        assertEquals(1, TorchLog.released.get());

        // The torch is left on here, so destroying the activity must release this second camera,
        // making the count 2.
        torch.performClick();
        screen.pause().stop().destroy();
        assertEquals(2, TorchLog.released.get());
    }

    @Test
    public void likeOpensStorePageForRunningPackage() {
        MainActivity activity = launch();
        activity.findViewById(R.id.ibLike).performClick();
        Intent store = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the suffix is checked, so the store host may vary but the package id must be the
        // running app's.
        assertTrue(store.getDataString().endsWith("details?id=" + app.getPackageName()));
        assertEquals("Thank for your rating and comment :)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensChooserWithStoreLink() {
        MainActivity activity = launch();
        activity.findViewById(R.id.ibShare).performClick();
        Intent share = chosen(shadowApp.getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
    }

    @Test
    public void settingsButtonOpensSettings() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btSetting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuSharesAndOpensStoreLinksOrToasts() {
        MainActivity activity = launch();
        // Idling the main looper lets the toolbar menu be built; clearing afterwards drops
        // activities started during launch, so the lookups below see only the menu's intents.
        shadowOf(Looper.getMainLooper()).idle();
        shadowApp.clearNextStartedActivities();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.share_app, 0);
        Intent share = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(AppStrings.shareText + AppStrings.storeUrl, share.getStringExtra(Intent.EXTRA_TEXT));
        toolbar.getMenu().performIdentifierAction(R.id.moreapp, 0);
        assertEquals(AppStrings.developerUrl, shadowApp.getNextStartedActivity().getDataString());
        toolbar.getMenu().performIdentifierAction(R.id.rate_us, 0);
        assertEquals(AppStrings.storeUrl, shadowApp.getNextStartedActivity().getDataString());

        // checkActivities(true) makes startActivity fail when no activity resolves the intent, as
        // on a device without a store app; the screen then shows a toast and starts nothing.
        shadowApp.checkActivities(true);
        toolbar.getMenu().performIdentifierAction(R.id.rate_us, 0);
        assertNull(shadowApp.getNextStartedActivity());
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses back, checks the title and message of the latest AlertDialog, and returns it so the
     * caller can press a button.
     */
    private AlertDialog backDialog(MainActivity activity) {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Flash Alert On Call SMS", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.rate_app_message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post work to the main looper; idling runs it before the caller's
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backShowsRateDialogAndEachButtonActs() {
        MainActivity activity = launch();
        // The rate flag is set true first, so the positive button's write of false can be seen.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("pref_app_rate", true).commit();
        press(backDialog(activity), DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppStrings.storeUrl, shadowApp.getNextStartedActivity().getDataString());
        assertFalse(app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("pref_app_rate", true));

        // The negative button opens an email chooser whose text includes the app version, and
        // leaves the activity running.
        press(backDialog(activity), DialogInterface.BUTTON_NEGATIVE);
        Intent email = chosen(shadowApp.getNextStartedActivity());
        assertEquals("message/rfc822", email.getType());
        assertEquals("feedback@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0"));
        assertFalse(activity.isFinishing());

        // The neutral button sends an ACTION_CLOSE broadcast and finishes the activity.
        press(backDialog(activity), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("ACTION_CLOSE", shadowApp.getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());
    }
}
