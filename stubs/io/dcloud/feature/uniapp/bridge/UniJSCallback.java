// Stand-in for the app host's SDK: the page's callback for one call.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
