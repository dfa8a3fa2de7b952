package com.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/**
 * The start, as the host would do it: launches the manifest's launcher activity under Robolectric and, when asked,
 * logs in (-Dlogin, answered with -Daccount or cancelled) and pays (-DgoodsId -DroleId -DareaId -DroleName, -Dpay_url).
 * Run by name: mvn -B test -Dtest=Launcher [-D...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final List<String> CHANNEL_TAGS = Arrays.asList("ActivityManager", "ChannelAgent", "AppEventsLogger");

    @Test
    public void run() throws Exception {
        StartPlayerActivity activity = (StartPlayerActivity) launch().get();

        String login = System.getProperty("login");
        if (login != null) {
            activity.LoginSDK(login);
            answerSignIn(activity, System.getProperty("account"));
        }

        PayServer server = null;
        if (System.getProperty("goodsId") != null) {
            String payUrl = System.getProperty("pay_url");
            if (payUrl == null) {
                server = new PayServer();
                payUrl = server.getUrl();
            }
            pay(activity, payUrl, System.getProperty("goodsId"), System.getProperty("roleId"),
                    System.getProperty("areaId"), System.getProperty("roleName"));
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (CHANNEL_TAGS.contains(item.tag)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        if (server != null) {
            for (String request : server.getReceived()) {
                System.out.println("pay server received " + request);
            }
            server.stop();
        }
    }

    /** Launches the manifest's launcher activity as the system does, through its whole start. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(main, launch).setup();
    }

    /** Answers the sign-in screen that the activity opened, if any, as the user would: signs in the account, or cancels. */
    static boolean answerSignIn(Activity activity, String account) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        if (screen == null) {
            return false;
        }
        String key = LoginManager.ACTION_LOGIN.equals(screen.intent.getAction())
                ? LoginManager.EXTRA_USER_ID : GoogleSignIn.EXTRA_ACCOUNT_ID;
        System.out.println("sign-in screen " + screen.intent.getAction() + ": " + (account == null ? "cancelled" : account));
        shadowOf(activity).receiveResult(screen.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                account == null ? null : new Intent().putExtra(key, account));
        return true;
    }

    /** Starts PayActivity from the game's activity with the game's extras, waits (bounded) until it closes, then destroys it. */
    static PayActivity pay(Activity game, String payUrl, String goodsId, String roleId, String areaId, String roleName)
            throws InterruptedException {
        game.startActivity(new Intent(game, PayActivity.class).putExtra("pay_url", payUrl).putExtra("goodsId", goodsId)
                .putExtra("roleId", roleId).putExtra("areaId", areaId).putExtra("roleName", roleName));
        ActivityController<PayActivity> pay = Robolectric.buildActivity(PayActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        long deadline = System.currentTimeMillis() + 20000;
        while (!pay.get().isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println(pay.get().isFinishing() ? "PayActivity closed" : "PayActivity still open after 20 s");
        return pay.pause().stop().destroy().get();
    }
}
