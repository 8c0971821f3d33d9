/*
 * Holds shared text constants: the font file name, the addresses of the app's store listing and
 * developer page, and the message offered when the app is shared.
 */
package com.galsania.atomaticflashoncallsms.activites;

public class AppStrings {
    public static String fontName= "FallingSky.otf";
    public static String storeUrl = "https://play.google.com/store/apps/details?id="
            + "com.galsania.atomaticflashoncallsms";
    public static String shareText = "Hey! Check Out Auto Flash Alert on Call SMS;"
            + "This Flash on call and SMS will notify you via mobile phone\u2019s back light flash alerts!!";
    public static String developerUrl = "https://play.google.com/store/apps/developer?id=Example+Apps";
}
