/*
 * Stand-in for the device's installed WebView package (Robolectric shadow of WebView): Robolectric
 * has none, and Capacitor's bridge checks its version at start.
 */
package com.velbenia.app.host;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "135.0.7049.0";
        return info;
    }
}
