/*
 * Keeps boolean flags in the Application's private "share-setting" preferences, and every call
 * needs PositionService.onCreate to have set PositionService.app first.
 */
package com.pelmelix.zy.truckbroker.service;

import android.app.Activity;
import android.content.SharedPreferences;

public class Utils {
    // 应用设置
    private static SharedPreferences getShareSetting() {
        return PositionService.app.getSharedPreferences("share-setting", Activity.MODE_PRIVATE);
    }

    public static boolean getShareSettingBool(String key) {
        // Keys never written read as false.
        return getShareSetting().getBoolean(key, false);
    }

    public static void setShareSettingBool(String key, boolean value) {
        getShareSetting().edit().putBoolean(key, value).apply();
    }
}
