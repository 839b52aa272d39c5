/*
 * Holds app-wide static state: shared-preference handles, the light/dark flag that AutoUpdate
 * passes to its progress dialog, and a database path fixed at class load.
 */
package com.altavel.util;

import android.content.SharedPreferences;
import android.os.Environment;

public class Constants {

    public static SharedPreferences SystemSetting;
    public static SharedPreferences.Editor editor;

    /**
     * 判断全局状态为白天或黑夜
     */
    public static boolean isLight = true;
    public static String dataBasePath = Environment.getExternalStorageDirectory()+"/altavel4/data.db3";

}
