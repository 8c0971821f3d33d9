/*
 * Writes a debug-level message to the Android log under the tag "MainActivity".
 */
package app.util;

import android.util.Log;

public class AppLog
{

    public static void logMessage(String message)
    {
        Log.d("MainActivity",message);
    }

}
