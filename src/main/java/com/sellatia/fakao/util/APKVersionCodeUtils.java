/*
 * Reads the installed app's own package info with flags 0. A NameNotFoundException is printed and
 * turned into 0 for the code or an empty string for the name, so callers never receive the
 * exception.
 */
package com.sellatia.fakao.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version name and code of the installed app, read from the package manager.
 */
public class APKVersionCodeUtils {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
