/*
 * Stand-in for Capacitor's native bridge, which is not served here: it holds the activity's web
 * view and runs scripts in it. Only the members that MainActivity calls.
 */
package com.getcapacitor;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public class Bridge {

    private final WebView webView;

    Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    public void eval(String js, ValueCallback<String> callback) {
        webView.evaluateJavascript(js, callback);
    }
}
