/*
 * Main screen that switches a stored flash alert flag, drives a torch toggle on the camera flash,
 * and offers rate, share, feedback and settings actions. The power toggle writes "flash_alert" to
 * the "data1" preferences through setFlashAlert and starts or stops the CallEvent service.
 * onCreate restores the toggle and status banner from that key. The torch toggle opens the camera
 * and sets torch mode, and turning it off releases the camera. The settings button shows a loaded
 * interstitial first and opens SettingActivity when it closes, and pressing back shows a rate
 * dialog instead of leaving.
 */
package com.galsania.atomaticflashoncallsms.activites;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.galsania.atomaticflashoncallsms.R;
import com.galsania.atomaticflashoncallsms.listener.CallEvent;

import app.util.AppLog;

import java.io.IOException;

@SuppressLint("WrongConstant")
public class MainActivity extends AppCompatActivity
{

    /**
     * Launch count read in onCreate from "launchtimes3", defaulting to 1 when the key is absent.
     */
    public static int launchTimes;
    /**
     * Medium and regular Roboto faces, loaded from assets by initViews and held statically so they
     * outlive this instance.
     */
    public static Typeface mediumFont;
    public static Typeface regularFont;
    RelativeLayout statusLayout;
    Camera.Parameters cameraParams;
    /**
     * Opened in onCreate with MODE_PRIVATE on the same "data1" file that SettingsStore reads, so
     * values written here are the ones the store returns.
     */
    private static SharedPreferences prefs;
    /**
     * Mirrors the flag last read by readFlashAlertState or written by setFlashAlert.
     */
    private boolean flashOn;
    /**
     * True while this screen holds no lit torch. The torch listener flips it, and onDestroy uses
     * it to decide whether to release the camera.
     */
    private boolean torchOff = true;
    private FrameLayout likeButton;
    private FrameLayout shareButton;
    private ToggleButton torchToggle;
    private SharedPreferences.Editor prefsEditor;
    private TextView settingsButton;
    private TextView statusText;
    private ToggleButton powerToggle;
    private Camera camera;
    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * No ActivityNotFoundException is caught here, so a device with no app for the store URL makes
     * the caller's click throw.
     */
    public static void openRatePage(Context context)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppStrings.storeUrl)));
    }

    /**
     * Builds a send intent addressed to the feedback address, with a body listing the OS version,
     * app version, brand, model and manufacturer. Any failure is logged under "OpenFeedback" and
     * no chooser is shown.
     */
    public static void sendFeedback(Context context)
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] recipients = new String[]{"feedback@support.example"};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, "");
        try
        {
            // getPackageInfo can throw NameNotFoundException, which is why the intent is finished
            // and sent inside the try.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback for Flash Alert On Call SMS");
            emailIntent.putExtra(
                    android.content.Intent.EXTRA_TEXT, "\n\n----------------------------------\n "
                            + "Device OS: Android \n "
                            + "Device OS version: " +
                            Build.VERSION.RELEASE + "\n "
                            + "App Version: " + version + "\n "
                            + "Device Brand: " + android.os.Build.BRAND + "\n "
                            + "Device Model: " + android.os.Build.MODEL + "\n "
                            + "Device Manufacturer: " + android.os.Build.MANUFACTURER);
            // The "message/rfc822" type limits the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            context.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
        }
        catch (Exception e)
        {
            Log.d("OpenFeedback", e.getMessage());
        }
    }

    /**
     * Rate and feedback both call setAskToRate(false) and leave this screen open. Ask later
     * instead broadcasts "ACTION_CLOSE" and finishes.
     */
    private AlertDialog buildRateDialog(String title, String message)
    {
        // Positive, negative and neutral buttons map to rate, feedback and ask later. AlertDialog
        // dismisses itself after any of these clicks.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(getString(R.string.dialog_app_rate), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di, int i)
            {
                openRatePage(MainActivity.this);
                AppPrefs.getInstance(getApplicationContext()).setAskToRate(false);
            }
        }).setNegativeButton(getString(R.string.dialog_your_feedback), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di, int i)
            {

                sendFeedback(MainActivity.this);
                AppPrefs.getInstance(getApplicationContext()).setAskToRate(false);
            }
        }).setNeutralButton(getString(R.string.dialog_ask_later), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di, int i)
            {
                di.dismiss();
                sendBroadcast(new Intent("ACTION_CLOSE"));
                finish();
            }
        }).setMessage(message).setTitle(title);

        return builder.create();
    }

    /**
     * Shared by the like, share, settings and power buttons and dispatched by view id. initViews
     * attaches it to the first three and onCreate attaches it to the power toggle.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.ibLike:
                {
                    // Opens this package's Play Store page. Unlike the menu items, nothing catches
                    // a missing store app.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                            + MainActivity.this.getPackageName())));
                    Toast.makeText(MainActivity.this, "Thank for your rating and comment :)", Toast.LENGTH_LONG).show();
                    // Applies the custom enter and exit animations to the activity transition just
                    // started.
                    overridePendingTransition(R.anim.in, R.anim.main_activity_out);

                    break;
                }
                case R.id.ibShare:
                {

                    Intent iShare = new Intent();
                    iShare.setAction(Intent.ACTION_SEND);
                    iShare.putExtra(Intent.EXTRA_TEXT,
                            "#share Good Apps :D https://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName());
                    iShare.setType("text/plain");
                    startActivity(Intent.createChooser(iShare, "Share via"));
                    break;
                }
                case R.id.btSetting:
                {
                    try
                    {
                        // The try keeps a failure in showing the ad or starting settings from
                        // crashing the click.
                        showAdThenSettings();

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                }
                case R.id.btPower:
                {
                    // ToggleButton flips its checked state before running click listeners, so
                    // isChecked already holds the new state the user chose.
                    if (powerToggle.isChecked())
                    {
                        // The flag is committed before the service starts or stops, so the stored
                        // value and the service change together on each click.
                        setFlashAlert(true);
                        startService(new Intent(MainActivity.this, CallEvent.class));
                        statusLayout.setBackgroundResource(R.drawable.roundshape);
                        statusText.setText("Flash Alert is Enabled");
                    }
                    else
                    {
                        setFlashAlert(false);
                        stopService(new Intent(MainActivity.this, CallEvent.class));
                        statusLayout.setBackgroundResource(R.drawable.roundshapeoff);
                        statusText.setText("Flash Alert is Disabled");
                    }
                    break;
                }
            }
        }
    };

    /**
     * Skips the request while one is pending or an ad is already loaded, so repeated calls never
     * stack requests. It is called from onCreate.
     */
    private void loadInterstitialAd()
    {
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded())
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Starts SettingActivity for result with request code 1000. Any exception from the launch is
     * printed and the screen stays as it is.
     */
    private void openSettings()
    {
        try
        {
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            startActivityForResult(intent, 1000);
            overridePendingTransition(R.anim.in, R.anim.main_activity_out);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Releases any held camera before opening a new one, because a second Camera.open while this
     * process holds the camera fails. If release throws, camera stays non-null and no new open is
     * tried.
     */
    private void openCamera()
    {
        AppLog.logMessage("Get camera");
        if (camera != null)
        {
            try
            {
                camera.release();
                camera = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (camera == null)
        {
            try
            {
                // Camera.open throws RuntimeException when the camera is busy or absent. The catch
                // below then leaves camera null, so turnOnTorch only logs.
                camera = Camera.open();
                cameraParams = camera.getParameters();
                // On models whose name contains "Nexus", a preview texture is attached before
                // startPreview. An IOException from that step is ignored and preview still starts.
                if (Build.MODEL.contains("Nexus"))
                {
                    try
                    {
                        camera.setPreviewTexture(new SurfaceTexture(0));
                    }
                    catch (IOException ioe)
                    {
                    }
                }
                // Preview is started here; the flash mode itself is set afterwards by turnOnTorch.
                camera.startPreview();


            }
            catch (RuntimeException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * When isLoaded() is true, show() is called and settings open later from the onAdClosed()
     * callback set in onCreate. Otherwise settings open at once.
     */
    private void showAdThenSettings()
    {
        // The null check covers calls before onCreate has created the ad object.
        if (interstitialAd != null && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
        else
        {
            openSettings();
        }
    }

    private void showRateDialog()
    {
        AlertDialog dialog = buildRateDialog(getString(R.string.app_name), getString(R.string.rate_app_message));
        dialog.show();
    }

    /**
     * Writes through the editor made in onCreate, so it must not run before onCreate. commit
     * writes synchronously, and its boolean result is not checked.
     */
    public void setFlashAlert(boolean on)
    {
        flashOn = on;
        Log.d("TEST", "set on off: " + flashOn);
        prefsEditor.putBoolean("flash_alert", on);
        prefsEditor.commit();
    }

    /**
     * Must run after setContentView, since every view is looked up in the inflated layout. It
     * wires the shared click listener to the settings, like and share buttons.
     */
    public void initViews()
    {
        Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        mediumFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        settingsButton = findViewById(R.id.btSetting);
        statusText = findViewById(R.id.status);
        statusLayout = findViewById(R.id.rlstatus);
        likeButton = findViewById(R.id.ibLike);
        shareButton = findViewById(R.id.ibShare);
        settingsButton.setOnClickListener(clickListener);
        likeButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);


    }

    /**
     * Defaults to true, so on a fresh install the alert reads as enabled. The result is also kept
     * in flashOn.
     */
    public boolean readFlashAlertState()
    {
        flashOn = prefs.getBoolean("flash_alert", true);
        Log.d("TEST", "on off: " + flashOn);
        return flashOn;
    }

    /**
     * The torch goes out by releasing the camera, not by setting a flash mode. The camera field
     * keeps pointing to the released object, and the next openCamera call releases it again first.
     */
    public void turnOffTorch()
    {
        if (camera != null && cameraParams != null)
        {
            try
            {
                camera.release();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            AppLog.logMessage("camera off == null");
        }
    }

    /**
     * Needs the camera and cameraParams set by openCamera. setParameters throws RuntimeException
     * when the device rejects torch mode, and that is caught and printed.
     */
    public void turnOnTorch()
    {
        if (camera != null && cameraParams != null)
        {
            try
            {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParams);
            }
            catch (RuntimeException ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {


            AppLog.logMessage("camera on == null");
        }
    }

    /**
     * super is not called, so back never closes the screen directly. Only the dialog's ask later
     * button finishes it.
     */
    @Override
    public void onBackPressed()
    {
        showRateDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runtime permission requests exist only from Marshmallow on; older versions grant these
        // at install. The result comes back under request code 101.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.FLASHLIGHT}, 101);
        prefs = getSharedPreferences("data1", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        setContentView(R.layout.main_activity);
        powerToggle = findViewById(R.id.btPower);
        torchToggle = findViewById(R.id.torch);
        powerToggle.setOnClickListener(clickListener);
        // setChecked does not fire the click listener, so restoring the state here neither starts
        // nor stops the service.
        powerToggle.setChecked(readFlashAlertState());

        // Both branches write back the value just read, which stores the default. Example: on a
        // fresh install with no key, readFlashAlertState returns true, the toggle is checked, and
        // setFlashAlert(true) commits "flash_alert" = true.
        if (powerToggle.isChecked())
        {
            try
            {
                setFlashAlert(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                setFlashAlert(false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Must run before the banner update below, because statusLayout and statusText are
        // assigned in initViews.
        initViews();
        boolean isFlashAlert = readFlashAlertState();
        try
        {
            if (isFlashAlert)
            {
                statusLayout.setBackgroundResource(R.drawable.roundshape);
                statusText.setText("Flash Alert is Enabled");
            }
            else
            {
                statusLayout.setBackgroundResource(R.drawable.roundshapeoff);
                statusText.setText("Flash Alert is Disabled");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        prefs.getBoolean("rate_key", false);

        launchTimes = prefs.getInt("launchtimes3", 1);
        Log.d("TEST", "Launch times: " + launchTimes);
        // torchOff flips on every change and ignores the checked value. The torch therefore follows
        // the toggle only if both start in step: toggle unchecked and torchOff true.
        torchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Torch on: openCamera must come first, since turnOnTorch needs the camera and
                // cameraParams it sets.
                if (torchOff)
                {
                    openCamera();
                    turnOnTorch();
                    torchOff = false;
                }
                else
                {
                    torchOff = true;
                    turnOffTorch();
                }

            }

        });
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        TextView tv = toolbar.findViewById(R.id.toolbar_title);
        tv.setTypeface(Typeface.createFromAsset(getAssets(), AppStrings.fontName));
        // After setSupportActionBar, getSupportActionBar returns this toolbar's action bar.
        setSupportActionBar(toolbar);

        // Clearing the action bar title removes the default title text that setTitle put on the
        // toolbar above.
        getSupportActionBar().setTitle(null);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        // Elevation is applied only from Lollipop, where view elevation was introduced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ab.setElevation(25f);
        }
        interstitialAd = new InterstitialAd(MainActivity.this);
        interstitialAd.setAdUnitId(getString(R.string.ad_id_interstitial));
        // Closing the interstitial opens settings. This pairs with showAdThenSettings, which shows
        // the ad instead of opening settings directly.
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                openSettings();
            }
        });
        loadInterstitialAd();
        adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Set an AdListener for the AdView
        adView.setAdListener(
                new AdListener()
                {
                    @Override
                    public void onAdFailedToLoad(int errorCode)
                    {
                        super.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdLoaded()
                    {
                        super.onAdLoaded();
                        // The banner is made visible only once an ad has loaded. A failed load
                        // only calls the base handler and changes nothing here.
                        adView.setVisibility(View.VISIBLE);
                    }
                });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A torch left on is put out, so the camera is free again once the screen is gone.
        if (!torchOff)
        {
            turnOffTorch();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Share sends plain text with no chooser and no catch. The two store items below catch
        // ActivityNotFoundException and show a toast instead.
        if (item.getItemId() == R.id.share_app)
        {
            String msg = AppStrings.shareText+AppStrings.storeUrl;
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(i);
        }
        else if (item.getItemId() == R.id.moreapp)
        {
            Uri uri = Uri.parse(AppStrings.developerUrl);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            try
            {
                startActivity(goToMarket);
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(getApplicationContext(),
                        " unable to find market app", Toast.LENGTH_LONG).show();
            }
        }

        else if (item.getItemId() == R.id.rate_us)
        {
            Uri uri = Uri.parse(AppStrings.storeUrl);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            try
            {
                startActivity(goToMarket);
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(getApplicationContext(),
                        " unable to find market app", Toast.LENGTH_LONG).show();
            }
        }

        // Every branch falls through to the base call, so its result is returned even when an item
        // was handled here.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume()
    {
        // Does nothing beyond the base call. The toggle and banner state are set only in onCreate.
        super.onResume();
    }


}
