/*
 * Drives StartPlayerActivity under Robolectric and checks what it hands on, reading it back from
 * ShadowLog. Lifecycle calls are logged under ActivityManager, channel calls under ChannelAgent,
 * and the app-events activation under AppEventsLogger. The login tests call LoginSDK with
 * login_type 0 (Google) or 1 (Facebook), then answer the sign-in screen through
 * Launcher.answerSignIn or by hand. Finally they compare the login results the activity reported,
 * in order.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartPlayerActivityTest {

    /**
     * Returns the message text of each entry under one tag, in logging order.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The JSON of each ChannelAgent.login, with its keys sorted. */
    private static List<String> logins() throws JSONException {
        List<String> logins = new ArrayList<>();
        for (String message : logs("ChannelAgent")) {
            if (message.startsWith("login ")) {
                // Strips the "login " prefix. The rest must parse as a JSON object; otherwise the
                // JSONException fails the test.
                JSONObject json = new JSONObject(message.substring("login ".length()));
                Map<String, Object> sorted = new TreeMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    sorted.put(key, json.get(key));
                }
                // TreeMap sorts the keys and prints them as {key=value, ...}. For example,
                // {"result":true,"login_type":0} becomes {login_type=0, result=true} whatever the
                // JSON key order was.
                logins.add(sorted.toString());
            }
        }
        return logins;
    }

    @Test
    public void mainScreenHandsItselfAndItsLifecycleToTheChannel() throws Exception {
        // launch runs the start through resume, and this chain ends the lifecycle. ActivityManager
        // therefore gets six entries in order, with setActivity first.
        ActivityController<? extends Activity> main = Launcher.launch();
        assertTrue(main.get() instanceof StartPlayerActivity);
        main.pause().stop().destroy();
        String name = " " + StartPlayerActivity.class.getName();
        assertEquals(List.of("setActivity" + name, "onStart" + name, "onResume" + name, "onPause" + name,
                "onStop" + name, "onDestroy" + name), logs("ActivityManager"));
        assertEquals(List.of("onCreate"), logs("ChannelAgent"));
        assertEquals(List.of("activateApp com.evvenor.xsml"), logs("AppEventsLogger"));
    }

    @Test
    public void googleLoginAnswersTheChannel() throws Exception {
        StartPlayerActivity game = (StartPlayerActivity) Launcher.launch().get();
        // First attempt: the screen is cancelled with no account, which gives a false result with
        // the cancel message.
        game.LoginSDK("{\"login_type\":0}");
        assertTrue(Launcher.answerSignIn(game, null));
        game.LoginSDK("{\"login_type\":0}");
        Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
        // Second attempt, answered by hand: RESULT_OK carries only status code 7 and no account,
        // and the activity reports this as a failure that includes the code.
        shadowOf(game).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 7));
        game.LoginSDK("{\"login_type\":0}");
        // Third attempt signs in as g-42. The fourth finds that account already signed in, so it
        // reports success again without a screen.
        assertTrue(Launcher.answerSignIn(game, "g-42"));
        game.LoginSDK("{\"login_type\":0}");
        assertFalse("a signed-in account opens no screen", Launcher.answerSignIn(game, null));

        String success = "{login_type=0, msg=success, result=true, user_id=g-42}";
        assertEquals(List.of("{login_type=0, msg=用戶取消登錄。, result=false}",
                "{login_type=0, msg=獲取Google登錄資料異常:7: Sign in failed, result=false}", success, success), logins());
    }

    @Test
    public void facebookLoginAnswersTheChannel() throws Exception {
        StartPlayerActivity game = (StartPlayerActivity) Launcher.launch().get();
        game.LoginSDK("{\"login_type\":1}");
        assertTrue(Launcher.answerSignIn(game, null));
        game.LoginSDK("{\"login_type\":1}");
        Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
        // The Facebook stub turns an EXTRA_ERROR answer into onError with a FacebookException,
        // whose message "boom" appears in the reported failure.
        shadowOf(game).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "boom"));
        game.LoginSDK("{\"login_type\":1}");
        assertTrue(Launcher.answerSignIn(game, "fb-7"));
        game.LoginSDK("{\"login_type\":1}");
        // The third attempt stored a token lasting sixty days, so the fourth is still signed in.
        assertFalse("a valid token opens no screen", Launcher.answerSignIn(game, null));

        String success = "{login_type=1, msg=success, result=true, user_id=fb-7}";
        assertEquals(List.of("{login_type=1, msg=用戶取消登錄。, result=false}",
                "{login_type=1, msg=登錄Facebook異常:boom, result=false}", success, success), logins());
    }

    @Test
    public void loginWithBadInputShowsAToastOnly() throws Exception {
        StartPlayerActivity game = (StartPlayerActivity) Launcher.launch().get();
        // Input that is not JSON only shows an error toast; no login result reaches the channel.
        game.LoginSDK("not json");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登錄異常，請重試。錯誤資訊:"));
        assertEquals(List.of(), logins());
    }
}
