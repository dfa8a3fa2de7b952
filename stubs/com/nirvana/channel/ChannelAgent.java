// Stand-in for the channel SDK's ChannelAgent: logs what it is handed (tag ChannelAgent).
package com.nirvana.channel;

import android.os.Bundle;
import android.util.Log;

public class ChannelAgent {
    public static final String TAG = "ChannelAgent";
    private static final ChannelAgent INSTANCE = new ChannelAgent();

    public static ChannelAgent getInstance() {
        return INSTANCE;
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
    }

    public void login(String result) {
        Log.i(TAG, "login " + result);
    }
}
