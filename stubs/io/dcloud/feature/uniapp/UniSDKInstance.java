// Stand-in for the app host's SDK (not served by any registry): the page instance that loads the plug-in.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {

    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** The host's page gets here each event that a component fires and the page listens for. */
    public void onEvent(String type, Map<String, Object> params) {
    }
}
