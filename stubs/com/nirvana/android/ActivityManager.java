// Stand-in for the channel SDK's ActivityManager: keeps the activity and logs each event it is handed (tag ActivityManager).
package com.nirvana.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class ActivityManager {
    public static final String TAG = "ActivityManager";
    private static Activity activity;

    private static void log(String event) {
        Log.i(TAG, event + " " + (activity == null ? null : activity.getClass().getName()));
    }

    public static void setActivity(Activity a) {
        activity = a;
        log("setActivity");
    }

    public static void onStart() { log("onStart"); }

    public static void onResume() { log("onResume"); }

    public static void onPause() { log("onPause"); }

    public static void onStop() { log("onStop"); }

    public static void onRestart() { log("onRestart"); }

    public static void onDestroy() { log("onDestroy"); }

    public static void onBackPressed() { log("onBackPressed"); }

    public static void onNewIntent(Intent intent) { log("onNewIntent"); }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) { log("onActivityResult " + requestCode); }

    public static void onConfigurationChanged(Configuration newConfig) { log("onConfigurationChanged"); }

    public static void onSaveInstanceState(Bundle outState) { log("onSaveInstanceState"); }

    public static void onRestoreInstanceState(Bundle savedInstanceState) { log("onRestoreInstanceState"); }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult " + requestCode);
    }

    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        log("onKeyDown " + keyCode);
        return false;
    }
}
