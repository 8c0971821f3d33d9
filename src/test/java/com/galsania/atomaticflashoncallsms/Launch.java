/*
 * Resolves the launcher intent for the installed package and builds that activity through its
 * Robolectric lifecycle with the same intent. It then prints the toolbar title, the status text
 * and the labels of both toggles, and asserts nothing.
 */
package com.galsania.atomaticflashoncallsms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone's launcher would and prints what the main screen shows. Run it with
 * mvn -B test -Dtest=Launch; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by the name the launcher intent resolves to, so whichever activity
        // is the launcher entry is run; asSubclass throws ClassCastException if that class is not
        // an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        System.out.println("Screen:  " + screen.getSimpleName());
        System.out.println("Toolbar: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        System.out.println("Status:  " + ((TextView) activity.findViewById(R.id.status)).getText());
        System.out.println("Power:   " + ((ToggleButton) activity.findViewById(R.id.btPower)).getText());
        System.out.println("Torch:   " + ((ToggleButton) activity.findViewById(R.id.torch)).getText());
    }
}
