/*
 * Hosts the Unity player activity and also runs Google and Facebook sign-in for LoginSDK.
 * Lifecycle, key, activity-result, configuration, saved-state and permission callbacks go to
 * ActivityManager. LoginSDK parses a JSON string whose login_type is 0 for Google or 1 for
 * Facebook. If a session already exists, it reports at once; otherwise it opens the provider's
 * sign-in screen and reports later from onActivityResult or the Facebook callback. Every report
 * writes the keys result, login_type, user_id and msg into the shared static JSONObject result and
 * passes it to ChannelAgent login as a string.
 */
package com.utils;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.nirvana.android.ActivityManager;
import com.nirvana.channel.ChannelAgent;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class StartPlayerActivity extends UnityPlayerActivity {
    /**
     * Set in onCreate to the latest instance. It is the activity that Facebook login starts from
     * and the context for error toasts.
     */
    public static StartPlayerActivity currentActivity;
    /**
     * Request code for the Google sign-in screen; onActivityResult compares against it.
     */
    private static final int RC_SIGN_IN = 0;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Stays null until a Facebook login is started without a valid token. Each such LoginSDK call
     * creates a new manager here and registers a new callback on it.
     */
    private CallbackManager callbackManager;

    /**
     * One object is reused for every report, so each put overwrites the earlier value. Putting a
     * null user_id removes that key, so failure reports carry only result, login_type and msg.
     */
    private static JSONObject result = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, then the channel is given this activity and initialised.
        super.onCreate(savedInstanceState);
        // 渠道初始化
        ActivityManager.setActivity(this);
        // 初始化渠道
        ChannelAgent.getInstance().onCreate(savedInstanceState);
        currentActivity = this;
        // Google 登入數據設定。
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // App events are sent only if the Facebook SDK was already initialised; otherwise this
        // step is skipped.
        if (FacebookSdk.isInitialized()) {
            // Logs 'app activate' App Event.
            AppEventsLogger.activateApp(getApplication());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityManager.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityManager.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ActivityManager.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityManager.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RC_SIGN_IN is handled here. Every result still goes on to the Facebook
        // callbackManager, if one exists, and to ActivityManager.
        switch (requestCode) {
            //Google
            case RC_SIGN_IN:
                // The Task returned from this call is always completed, no need to attach a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // Turns the sign-in task into a success or failure report.
                handleSignInResult(task);
                break;
        }
        //Facebook
        if (callbackManager != null) {
            // Lets the Facebook SDK match results from its own login screen.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        ActivityManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActivityManager.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActivityManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ActivityManager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityManager.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ActivityManager sees the key first. If it returns true, the event is consumed and the
        // superclass never gets it.
        if (ActivityManager.onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Input example: {"login_type":1}. A missing or non-integer login_type throws JSONException,
     * which is logged and shown as a toast. Values other than 0 and 1 do nothing.
     */
    public void LoginSDK(final String str) {
        try {
            //獲取unity調用的數據
            JSONObject selectObject = new JSONObject(str);
            int login_type = selectObject.getInt("login_type");
            //Google
            if (login_type == 0) {
                // Check for existing Google Sign In account, if the user is already signed in the GoogleSignInAccount will be non-null.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                // An account is already signed in, so no screen opens. Unity gets
                // {"result":true,"login_type":0,"user_id":<id>,"msg":"success"} at once.
                if (account != null) {
                    /**
                     * 成功 true
                     * 登入手段 0(Google)
                     * 登入返回的用戶ID
                     * 錯誤MSG
                     */
                    result.put("result", true);
                    result.put("login_type", 0);
                    result.put("user_id", account.getId());
                    result.put("msg", "success");
                    ChannelAgent.getInstance().login(result.toString());
                } else {
                    // No account: the sign-in screen opens, and its result comes back through
                    // onActivityResult with RC_SIGN_IN.
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            }
            //Facebook
            else if (1 == login_type) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // A stored token counts only if it exists and has not expired.
                boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
                if (isLoggedIn) {
                    /**
                     * 成功 true
                     * 登入手段 1(Facebook)
                     * 登入返回的用戶ID
                     * 錯誤MSG
                     */
                    result.put("result", true);
                    result.put("login_type", 1);
                    result.put("user_id", accessToken.getUserId());
                    result.put("msg", "success");
                    ChannelAgent.getInstance().login(result.toString());
                } else {
                    //建立CallbackManger,callback會收到登入成功與否的結果
                    callbackManager = CallbackManager.Factory.create();
                    //註冊Facebook登入回調
                    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        //5.若登入成功
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // The current token is read again here, because login has just
                            // replaced it.
                            AccessToken accessToken = AccessToken.getCurrentAccessToken();
                            try {
                                /**
                                 * 成功 true
                                 * 登入手段 1(Facebook)
                                 * 登入返回的用戶ID
                                 * 錯誤MSG
                                 */
                                result.put("result", true);
                                result.put("login_type", 1);
                                result.put("user_id", accessToken.getUserId());
                                result.put("msg", "success");
                                ChannelAgent.getInstance().login(result.toString());
                            } catch (JSONException e) {
                                Log.e("登錄Facebook異常:", e.getMessage(), e);
                            }
                        }

                        //6.若用戶取消登入
                        @Override
                        public void onCancel() {
                            try {
                                /**
                                 * 成功 true
                                 * 登入手段 1(Facebook)
                                 * 登入返回的用戶ID
                                 * 錯誤MSG
                                 */
                                result.put("result", false);
                                result.put("login_type", 1);
                                // A null value removes user_id from the shared object, so this
                                // report has no user_id key.
                                result.put("user_id", null);
                                result.put("msg", "用戶取消登錄。");
                                ChannelAgent.getInstance().login(result.toString());
                            } catch (JSONException e) {
                                Log.e("登錄Facebook異常:", e.getMessage(), e);
                            }
                        }

                        //7.若登入發生錯誤
                        @Override
                        public void onError(FacebookException error) {
                            //8.若仍有登入狀態則登出，清除FB的API快取資料。
                            if (AccessToken.getCurrentAccessToken() != null) {
                                // Logs out only if a token is present, so stale session data does
                                // not remain after the error.
                                LoginManager.getInstance().logOut();
                            }
                            try {
                                /**
                                 * 成功 true
                                 * 登入手段 1(Facebook)
                                 * 登入返回的用戶ID
                                 * 錯誤MSG
                                 */
                                result.put("result", false);
                                result.put("login_type", 1);
                                result.put("user_id", null);
                                result.put("msg", "登錄Facebook異常:" + error.getMessage());
                                ChannelAgent.getInstance().login(result.toString());
                            } catch (JSONException e) {
                                Log.e("登錄Facebook異常:", e.getMessage(), e);
                            }
                        }
                    });
                    //啟動Facebook登入動作
                    LoginManager.getInstance().logInWithReadPermissions(currentActivity, Arrays.asList("public_profile"));
                }
            }
        } catch (JSONException e) {
            // Catches only JSON errors from parsing the input or from the put calls on this path.
            Log.e("登錄異常:", e.getMessage(), e);
            Toast.makeText(currentActivity, "登錄異常，請重試。錯誤資訊:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * 處理GOOGLE登入對應事件
     *
     * @param completedTask
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed. The catch below takes any
            // Exception.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            /**
             * 成功 true
             * 登入手段 0(Google)
             * 登入返回的用戶ID
             * 錯誤MSG
             */
            result.put("result", true);
            result.put("login_type", 0);
            result.put("user_id", account.getId());
            result.put("msg", "success");
            ChannelAgent.getInstance().login(result.toString());
        } catch (Exception e) {
            // If the exception message contains this code, a cancel report with result false is
            // sent and no toast is shown. Any other failure is logged, shown as a toast and
            // reported with its message.
            if (e.getMessage().contains("12501")) {
                try {
                    /**
                     * 成功 false
                     * 登入手段 0(Google)
                     * 登入返回的用戶ID
                     * 錯誤MSG
                     */
                    result.put("result", false);
                    result.put("login_type", 0);
                    result.put("user_id", null);
                    result.put("msg", "用戶取消登錄。");
                    ChannelAgent.getInstance().login(result.toString());
                } catch (JSONException ee) {
                    Log.e("獲取Google登錄資料異常:", e.getMessage(), e);
                }
                //用戶按下取消登入按鈕
            } else {
                Log.e("獲取Google登錄資料異常:", e.getMessage(), e);
                // The ApiException status code indicates the detailed failure reason. Please refer to the GoogleSignInStatusCodes class reference for more information.
                Toast.makeText(currentActivity, "獲取Google登錄資料異常，請重試。錯誤資訊" + e.getMessage(), Toast.LENGTH_LONG).show();
                try {
                    result.put("result", false);
                    result.put("login_type", 0);
                    result.put("user_id", null);
                    result.put("msg", "獲取Google登錄資料異常:" + e.getMessage());
                    ChannelAgent.getInstance().login(result.toString());
                } catch (JSONException ee) {
                    Log.e("獲取Google登錄資料異常:", ee.getMessage(), ee);
                }
            }

        }
    }


}
