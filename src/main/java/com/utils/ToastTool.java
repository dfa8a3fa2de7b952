/*
 * Shows a long Toast from any thread. If the calling thread has no Looper, one is prepared and the
 * thread blocks in Looper.loop until a handler quits it 5 seconds later. makeText also finishes
 * the activity; makeTextNotCloseActivity leaves it open.
 */
package com.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 各種提示窗
 */
public class ToastTool {
    // LENGTH_LONG 約 3.5 秒，提示窗關閉後才結束自建的 Looper，讓執行緒返回
    private static final long QUIT_LOOPER_DELAY_MILLIS = 5000;

    /**
     * 在任意執行緒顯示 Toast（必要時建立 Looper），顯示後關閉畫面
     *
     * @param activity：Toast 的活動畫面
     * @param msg       : 提示信息內容
     */
    public static void makeText(Activity activity, CharSequence msg) {
        // Only a thread without a Looper gets one here. On the main thread, prepared is false and
        // the call returns right after the toast.
        boolean prepared = Looper.myLooper() == null;
        if (prepared) {
            Looper.prepare();
        }
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        //Toast 演示後，關閉畫面
        activity.finish();
        if (prepared) {
            new Handler().postDelayed(Looper.myLooper()::quitSafely, QUIT_LOOPER_DELAY_MILLIS);
            Looper.loop();
        }
    }
    // 同 makeText，但不關閉畫面
    public static void makeTextNotCloseActivity(Activity activity, CharSequence msg) {
        boolean prepared = Looper.myLooper() == null;
        if (prepared) {
            Looper.prepare();
        }
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        if (prepared) {
            new Handler().postDelayed(Looper.myLooper()::quitSafely, QUIT_LOOPER_DELAY_MILLIS);
            Looper.loop();
        }
    }
}
