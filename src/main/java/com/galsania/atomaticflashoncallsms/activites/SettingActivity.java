/*
 * Settings screen for the flash alerts: it loads each option from the data1 preferences file into
 * six switches, three seek bars and a battery text, and writes every change straight back through
 * the set methods, which commit at once. onCreate opens prefs and editor before initViews, because
 * seeding the widgets can fire their listeners, which call those setters. A toggle runs a test
 * flash with the stored on and off lengths, and the on and off bars retune a running test. The
 * battery row opens BatterySettingDialog, which reports back through setBatteryLevel and
 * setBatteryPercentText; banner and interstitial ads load alongside.
 */
package com.galsania.atomaticflashoncallsms.activites;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.galsania.atomaticflashoncallsms.R;
import com.galsania.atomaticflashoncallsms.listener.FlashController;

public class SettingActivity extends AppCompatActivity {

    private SeekBar onLengthSeekBar, offLengthSeekBar, timeSeekBar;
    private TextView callText, smsText, onLengthText, lockText,
            offLengthText, timeText, silentText, vibrateText, normalModeText;
    /**
     * Raised by the switch listener each time any switch turns off.
     */
    private int changeCount = 0;
    /**
     * Assigned in initViews and static, so they hold the fonts of the most recently created
     * instance.
     */
    public static Typeface mediumTypeface, regularTypeface;
    /**
     * Editor on prefs, opened once in onCreate and reused by every set method.
     */
    private SharedPreferences.Editor editor;
    private SwitchCompat callSwitch, smsSwitch, silentSwitch;
    private SwitchCompat vibrateSwitch, normalModeSwitch, lockSwitch;
    private RelativeLayout callRow, smsRow, silentRow, lockRow;
    private RelativeLayout vibrateRow, normalModeRow;
    private TextView batteryText, batteryPercentText;
    private AdView adView, adView2;
    private InterstitialAd interstitialAd;
    private ToggleButton testCallToggle;
    /**
     * Cached copies of the stored flags; each is refreshed by its is method and updated by its set
     * method.
     */
    private boolean callOn, silentOn, smsOn, vibrateOn, normalModeOn, lockOn;
    /**
     * The flash on and off lengths in ms and the flash count, cached the same way as the flags.
     */
    private int smsOnLength;
    private int smsOffLength;
    private int times;
    private int batteryLevel = 0;
    /**
     * Static, so it holds the preferences handle from the most recent onCreate.
     */
    private static SharedPreferences prefs;
    /**
     * True while no test flash is running; the test toggle flips it on each change and uses it,
     * not the checked state, to choose between start and stop.
     */
    private boolean testCallReady = true;

    /**
     * The runnable test flash started by the test toggle, or null when none is running; the seek
     * listener and the stop code in onBackPressed and onDestroy share it.
     */
    FlashController flashCycler;

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        public void onStopTrackingTouch(SeekBar arg0) {

        }

        public void onStartTrackingTouch(SeekBar arg0) {

        }

        // Each bar maps progress p to p + 1 units, so progress 0 still means one unit: 50 ms steps
        // for the on and off lengths and single steps for the flash count.
        public void onProgressChanged(SeekBar seekBar, int value, boolean arg2) {
            switch (seekBar.getId()) {
                case R.id.sbOnLength:
                    if (flashCycler != null) {
                        try {
                            // Progress 9 gives (9 + 1) * 50 = 500 ms; a running test flash takes
                            // the new length at once, and any exception is only logged.
                            flashCycler.setOnDuration((value + 1) * 50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    onLengthText.setText((value + 1) * 50 + " ms");
                    // The stored value is the length in ms, not the bar progress.
                    setSmsOnLength((value + 1) * 50);
                    break;
                case R.id.sbOffLength:
                    if (flashCycler != null) {
                        flashCycler.setOffDuration((value + 1) * 50);
                    }
                    offLengthText.setText((value + 1) * 50 + " ms");
                    // Saved on every change, including changes caused by setProgress in initViews.
                    setSmsOffLength((value + 1) * 50);
                    break;
                case R.id.sbTime:
                    timeText.setText((value + 1) + " time(s)");
                    // Progress 2 saves 3 flashes.
                    setTimes(value + 1);
                    break;
            }

        }
    };

    /**
     * Asks for a new ad only when none is loading or loaded, so repeated calls do not stack
     * requests.
     */
    private void loadInterstitial() {
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    private void onInterstitialClosed() {

    }

    /**
     * Shows the ad if one is ready; otherwise it runs the same close hook the listener uses, so
     * callers get one path either way.
     */
    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            onInterstitialClosed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The same file that the setters write and the getters read; MODE_PRIVATE keeps it to this
        // app.
        prefs = getSharedPreferences("data1", Context.MODE_PRIVATE);
        editor = prefs.edit();
        setContentView(R.layout.setting_activity);
        initViews();


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        TextView toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        // The title font comes from the asset path in AppStrings.fontName.
        Typeface font = Typeface.createFromAsset(getAssets(), AppStrings.fontName);
        toolbar_title.setTypeface(font);
        setSupportActionBar(toolbar);
        // Clearing the action bar title leaves the toolbar_title view as the only title text.
        getSupportActionBar().setTitle(null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation is set only on API 21 and up, where the platform supports it.
            actionBar.setElevation(25.0F);
        }
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_id_interstitial));
        // When the interstitial closes, the same hook runs as on the not-ready path in
        // showInterstitial.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                onInterstitialClosed();
            }
        });
        // prepare for next time
        loadInterstitial();
        // Each banner is made visible only from its listener's onAdLoaded() callback. A banner
        // that fails to load keeps the layout's visibility.
        adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        adView2 = findViewById(R.id.ad_view2);
        // The second banner follows the same pattern as the first: load, then show it on
        // onAdLoaded.
        AdRequest adRequest2 = new AdRequest.Builder().build();
        adView2.loadAd(adRequest2);
        adView2.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView2.setVisibility(View.VISIBLE);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_main; its share, more apps and rate us items are handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            try {
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP brings back an existing MainActivity and closes the activities above
                // it instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                // No enter animation, and R.anim.out for the screen that is leaving.
                overridePendingTransition(0, R.anim.out);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Home returns here; the other items fall through to the superclass call below.
            return true;
        } else if (item.getItemId() == R.id.share_app) {
            // The message is the share text followed by the store link, sent as plain text to any
            // app that accepts ACTION_SEND.
            String shareMessage = AppStrings.shareText + AppStrings.storeUrl;
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(shareIntent);

        } else if (item.getItemId() == R.id.moreapp) {
            Uri uri = Uri.parse(AppStrings.developerUrl);
            Intent moreapp = new Intent(Intent.ACTION_VIEW, uri);
            try {
                // If no app can open the link, startActivity throws and a toast is shown instead.
                startActivity(moreapp);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), " unable to find market app", Toast.LENGTH_LONG).show();
            }
        } else if (item.getItemId() == R.id.rate_us) {
            Uri uri = Uri.parse(AppStrings.storeUrl);
            Intent rate_us = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(rate_us);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), " unable to find market app", Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Stops and drops a running test flash before the screen closes.
        if (flashCycler != null) {
            flashCycler.stop();
            flashCycler = null;
        }
        finish();
        overridePendingTransition(0, R.anim.out);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving by the up button or a rotation also stops a running test flash.
        if (flashCycler != null) {
            flashCycler.stop();
            flashCycler = null;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void initViews() {

        Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Bold.ttf");
        mediumTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Medium.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Regular.ttf");
        callRow = findViewById(R.id.rlCallOnOff);
        smsRow = findViewById(R.id.rlSMSOnOff);
        lockRow = findViewById(R.id.rllock);
        normalModeRow = findViewById(R.id.rlNomarlMode);
        vibrateRow = findViewById(R.id.rlVibrateMode);
        silentRow = findViewById(R.id.rlSilentMode);
        // Each whole row toggles its switch through clickListener, so taps outside the switch also
        // work.
        callRow.setOnClickListener(clickListener);
        smsRow.setOnClickListener(clickListener);
        lockRow.setOnClickListener(clickListener);
        normalModeRow.setOnClickListener(clickListener);
        vibrateRow.setOnClickListener(clickListener);
        silentRow.setOnClickListener(clickListener);
        callText = findViewById(R.id.tvCallOnOff);
        smsText = findViewById(R.id.tvSMSOnOff);
        lockText = findViewById(R.id.tvlock);
        normalModeText = findViewById(R.id.tvNormalMode);
        vibrateText = findViewById(R.id.tvVibrateMode);
        silentText = findViewById(R.id.tvSilentMode);
        batteryText = findViewById(R.id.tvBattery);
        batteryPercentText = findViewById(R.id.tvBatteryPercent);

        TextView statusTitle = findViewById(R.id.tvStatus);
        statusTitle.setTypeface(mediumTypeface);

        TextView flashModeText = findViewById(R.id.tvModeSetting);
        flashModeText.setTypeface(mediumTypeface);

        TextView batteryTitle = findViewById(R.id.tvBatteryTitle);
        batteryTitle.setTypeface(mediumTypeface);


        TextView speedText = findViewById(R.id.tvSpeed);
        speedText.setTypeface(mediumTypeface);
        TextView onLengthTitle = findViewById(R.id.tvOnLengthTitle);
        onLengthTitle.setTypeface(regularTypeface);
        TextView offLengthTitle = findViewById(R.id.tvOffLengthTitle);
        offLengthTitle.setTypeface(regularTypeface);
        TextView timesTitle = findViewById(R.id.tvTimeTitle);
        timesTitle.setTypeface(regularTypeface);
        callText.setTypeface(regularTypeface);
        smsText.setTypeface(regularTypeface);
        lockText.setTypeface(regularTypeface);
        normalModeText.setTypeface(regularTypeface);
        vibrateText.setTypeface(regularTypeface);
        silentText.setTypeface(regularTypeface);
        batteryText.setTypeface(regularTypeface);
        batteryPercentText.setTypeface(regularTypeface);


        callSwitch = findViewById(R.id.ivCallOnOff);
        smsSwitch = findViewById(R.id.ivSMSOnOff);
        lockSwitch = findViewById(R.id.ivlock);
        normalModeSwitch = findViewById(R.id.ivNormalMode);
        vibrateSwitch = findViewById(R.id.ivVibrateMode);
        silentSwitch = findViewById(R.id.ivSilentMode);


        // The listeners are attached before the switches are seeded, so a stored value that
        // differs from the layout's start state fires checkedListener, which writes the same value
        // back; a stored false on a switch that starts checked also raises changeCount.
        callSwitch.setOnCheckedChangeListener(checkedListener);
        smsSwitch.setOnCheckedChangeListener(checkedListener);
        lockSwitch.setOnCheckedChangeListener(checkedListener);
        normalModeSwitch.setOnCheckedChangeListener(checkedListener);
        vibrateSwitch.setOnCheckedChangeListener(checkedListener);
        silentSwitch.setOnCheckedChangeListener(checkedListener);

        // When nothing is stored, every switch is on except lock.
        callSwitch.setChecked(isCallOn());
        smsSwitch.setChecked(isSmsOn());
        lockSwitch.setChecked(isLockMode());
        normalModeSwitch.setChecked(isNormalMode());
        vibrateSwitch.setChecked(isVibrateMode());
        silentSwitch.setChecked(isSilentMode());

        onLengthSeekBar = findViewById(R.id.sbOnLength);
        offLengthSeekBar = findViewById(R.id.sbOffLength);
        timeSeekBar = findViewById(R.id.sbTime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Draws the track unbroken under the thumb, on API 21 and up.
            onLengthSeekBar.setSplitTrack(false);
            offLengthSeekBar.setSplitTrack(false);
            timeSeekBar.setSplitTrack(false);
        }
        onLengthSeekBar.setOnSeekBarChangeListener(seekListener);
        offLengthSeekBar.setOnSeekBarChangeListener(seekListener);
        timeSeekBar.setOnSeekBarChangeListener(seekListener);

        onLengthText = findViewById(R.id.tvOnLength);
        offLengthText = findViewById(R.id.tvOffLength);
        timeText = findViewById(R.id.tvTime);

        onLengthText.setTypeface(regularTypeface);
        offLengthText.setTypeface(regularTypeface);
        timeText.setTypeface(regularTypeface);

        RelativeLayout rlBatteryLevel = findViewById(R.id.rlBattery);
        rlBatteryLevel.setOnClickListener(clickListener);

        // These calls refresh smsOnLength, smsOffLength and times from prefs; their return values
        // are not needed here.
        getSmsOnLength();
        getSmsOffLength();
        getTimes();

        // seek bar progress p stands for (p + 1) * 50 ms and (p + 1) flashes
        onLengthSeekBar.setProgress((smsOnLength / 50) - 1);
        // The default 500 ms gives progress 500 / 50 - 1 = 9, and the listener maps 9 back to 500,
        // so stored multiples of 50 survive the round trip.
        offLengthSeekBar.setProgress((smsOffLength / 50) - 1);
        timeSeekBar.setProgress(times - 1);
        // With a max of 6 the flash count runs from 1 to 7; the default 3 gives progress 2.
        timeSeekBar.setMax(6);

        onLengthText.setText(smsOnLength + " ms");
        offLengthText.setText(smsOffLength + " ms");

        timeText.setText(times + " time(s)");
        // Shows the stored battery level, 0 by default.
        batteryPercentText.setText(getBatteryLevel() + "%");
        // test call
        testCallToggle = findViewById(R.id.testcall);
        testCallToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isCheck) {
                // The first change starts the test on its own thread with the stored on and off
                // lengths, so the UI thread is not blocked; the next change stops it and clears
                // the field.
                if (testCallReady) {
                    flashCycler = FlashController.startFlash(getSmsOnLength(), getSmsOffLength(), 0, false);
                    new Thread(flashCycler).start();
                    testCallReady = false;
                } else {
                    testCallReady = true;
                    if (flashCycler != null) {
                        flashCycler.stop();
                        flashCycler = null;
                    }
                }
            }
        });

    }

    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean isCheck) {
            // Dispatches by view id; each case saves its switch's new state under its own key.
            switch (arg0.getId()) {
                case R.id.ivCallOnOff:
                    setCallOn(isCheck);
                    break;
                case R.id.ivSMSOnOff:
                    setSmsOn(isCheck);
                    break;
                case R.id.ivlock:
                    setLockMode(isCheck);
                    break;
                case R.id.ivNormalMode:
                    setNormalMode(isCheck);
                    break;
                case R.id.ivVibrateMode:
                    setVibrateMode(isCheck);
                    break;
                case R.id.ivSilentMode:
                    setSilentMode(isCheck);
                    break;
            }
            // Only turning a switch off adds to changeCount.
            if (!isCheck) {
                changeCount++;
            }
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.rlCallOnOff:
                    // Flipping the switch fires checkedListener, which does the saving.
                    callSwitch.setChecked(!callSwitch.isChecked());
                    break;
                case R.id.rlSMSOnOff:
                    smsSwitch.setChecked(!smsSwitch.isChecked());
                    break;
                case R.id.rllock:
                    lockSwitch.setChecked(!lockSwitch.isChecked());
                    break;
                case R.id.rlNomarlMode:
                    normalModeSwitch.setChecked(!normalModeSwitch.isChecked());
                    break;
                case R.id.rlVibrateMode:
                    vibrateSwitch.setChecked(!vibrateSwitch.isChecked());
                    break;
                case R.id.rlSilentMode:
                    silentSwitch.setChecked(!silentSwitch.isChecked());
                    break;
                case R.id.rlBattery:
                    // Shows a ready interstitial first, then the battery dialog over this
                    // activity.
                    showInterstitial();
                    // The dialog gets this activity, so its OK button can call setBatteryLevel and
                    // setBatteryPercentText directly.
                    final Dialog dialog = new BatterySettingDialog(SettingActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface arg0) {
                            arg0.dismiss();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Called by BatterySettingDialog after OK, with text such as "35 %".
     */
    public void setBatteryPercentText(String str) {
        this.batteryPercentText.setText(str);
    }

    // ////////////////////Inside the edit manager/////////

    public void setCallOn(boolean callOn) {
        // Each setter updates its cached field, writes its key, and commits synchronously, so the
        // value is on disk when the call returns.
        this.callOn = callOn;
        editor.putBoolean("call", callOn);
        editor.commit();
    }

    public void setBatteryLevel(int level) {
        // Stored as a plain percent in steps of 5 from the dialog, for example 35.
        this.batteryLevel = level;
        editor.putInt("battery", level);
        editor.commit();
    }

    public void setNormalMode(boolean normalMode) {
        this.normalModeOn = normalMode;
        // Saved under "nomal", the same key that isNormalMode reads; the two strings must stay
        // equal.
        editor.putBoolean("nomal", normalMode);
        editor.commit();
    }

    public void setSmsOffLength(int smsOffLength) {
        this.smsOffLength = smsOffLength;

        editor.putInt("sms_off", smsOffLength);
        editor.commit();
    }

    public void setSmsOn(boolean smsOn) {
        this.smsOn = smsOn;
        editor.putBoolean("sms", smsOn);
        editor.commit();
    }

    public void setSmsOnLength(int smsOnLength) {
        this.smsOnLength = smsOnLength;

        // Read back by getSmsOnLength, which also supplies the test flash.
        editor.putInt("sms_on", smsOnLength);
        editor.commit();
    }

    public void setSilentMode(boolean silentMode) {
        this.silentOn = silentMode;
        editor.putBoolean("silent", silentMode);
        editor.commit();
    }

    public void setTimes(int times) {
        // Stored as the flash count itself, 1 to 7 from the seek bar.
        this.times = times;
        editor.putInt("times", times);
        editor.commit();
    }

    public void setVibrateMode(boolean vibrateMode) {
        this.vibrateOn = vibrateMode;
        editor.putBoolean("vibrate", vibrateMode);
        editor.commit();
    }

    public void setLockMode(boolean lockMode) {
        this.lockOn = lockMode;
        editor.putBoolean("lock", lockOn);
        editor.commit();
    }

    // /////////////////////////Inside the Preference Manager///////////////////

    public int getBatteryLevel() {
        // Each getter rereads prefs, overwrites its cached field and returns it, so the field
        // matches the file after the call.
        batteryLevel = prefs.getInt("battery", 0);
        return batteryLevel;

    }

    public int getSmsOffLength() {
        // 500 ms when nothing is stored.
        smsOffLength = prefs.getInt("sms_off", 500);
        return smsOffLength;

    }

    public int getSmsOnLength() {
        smsOnLength = prefs.getInt("sms_on", 500);
        return smsOnLength;

    }

    public int getTimes() {
        // Three flashes when nothing is stored.
        times = prefs.getInt("times", 3);
        return times;

    }

    public boolean isCallOn() {
        callOn = prefs.getBoolean("call", true);
        return callOn;

    }

    public boolean isNormalMode() {
        normalModeOn = prefs.getBoolean("nomal", true);
        return normalModeOn;

    }

    public boolean isSmsOn() {
        smsOn = prefs.getBoolean("sms", true);
        return smsOn;

    }

    public boolean isSilentMode() {
        silentOn = prefs.getBoolean("silent", true);
        return silentOn;

    }

    public boolean isVibrateMode() {
        vibrateOn = prefs.getBoolean("vibrate", true);
        return vibrateOn;

    }

    public boolean isLockMode() {
        // Lock is the only flag that defaults to false.
        lockOn = prefs.getBoolean("lock", false);
        return lockOn;

    }
}
