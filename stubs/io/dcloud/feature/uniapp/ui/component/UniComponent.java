// Stand-in for the app host's SDK: the base of a native component shown in a page.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class UniComponent<T extends View> {

    private final UniSDKInstance mInstance;
    private final Set<String> mEvents = new HashSet<>();
    private T mHost;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mInstance = instance;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    protected abstract T initComponentHostView(@NonNull Context context);

    /** The host has the view made once, then keeps it as the component's host view. */
    public T getHostView() {
        if (mHost == null) mHost = initComponentHostView(getContext());
        return mHost;
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    /** The page listens for this event. */
    public void addEvent(String type) {
        mEvents.add(type);
    }

    public void fireEvent(String type, Map<String, Object> params) {
        if (mEvents.contains(type)) mInstance.onEvent(type, params);
    }
}
