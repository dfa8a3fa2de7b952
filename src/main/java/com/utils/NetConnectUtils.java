/*
 * Sends form-encoded POSTs asynchronously through one OkHttpClient, held by a lazily created
 * instance shared across the process. Each outcome reaches the caller's MyNetCall: a transport
 * error goes to failed, and a response with any HTTP status goes to success. An IOException or
 * JSONException thrown from success goes back to failed, with the JSON error wrapped in an
 * IOException. The response is closed once success returns, so success must read the body before
 * it returns.
 */
package com.utils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

/**
 * 網路連線工具
 */
public class NetConnectUtils {
    private static NetConnectUtils instance;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Synchronized so that threads racing on the first call share one instance and one client.
     */
    public static synchronized NetConnectUtils getInstance() {
        if (instance == null) {
            instance = new NetConnectUtils();
        }
        return instance;
    }

    /**
     * 以表單非同步 POST 資料，結果交給 myNetCall
     */
    public void postDataAsynToNet(String url, Map<String, String> params, final MyNetCall myNetCall) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        // enqueue returns at once. OkHttp runs these callbacks on its own worker thread, not on
        // the Android main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                myNetCall.failed(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    myNetCall.success(call, response);
                } catch (IOException e) {
                    myNetCall.failed(call, e);
                } catch (JSONException e) {
                    myNetCall.failed(call, new IOException(e));
                } finally {
                    response.close();
                }
            }
        });
    }

    public interface MyNetCall {
        void success(Call call, Response response) throws IOException, JSONException;

        void failed(Call call, IOException e);
    }
}
