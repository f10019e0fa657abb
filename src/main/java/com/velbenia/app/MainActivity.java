/*
 * Hosts the Capacitor web app and registers its native plugins. It clears the WebView cache when
 * the installed build changes and routes the system back button through page script; the version
 * check, chrome client and back handling are set up only when the bridge exists.
 */
package com.velbenia.app;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge that exposes them to
    // the page.
    registerPlugin(NativeClipboardPlugin.class);
    registerPlugin(DirectVideoPlugin.class);
    registerPlugin(LocalVideoPlugin.class);
    registerPlugin(AppUpdatePlugin.class);
    super.onCreate(savedInstanceState);
    if (bridge != null) {
      SharedPreferences releaseState = getSharedPreferences("web_release", MODE_PRIVATE);
      try {
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        int versionCode = info.versionCode;
        // The default -1 makes the first launch count as a change. A new version code clears
        // cached web assets and reloads, so the page from the new build is used; if the package
        // lookup fails, nothing is cleared.
        if (releaseState.getInt("version", -1) != versionCode) {
          bridge.getWebView().clearCache(true);
          releaseState.edit().putInt("version", versionCode).apply();
          bridge.getWebView().reload();
        }
      } catch (PackageManager.NameNotFoundException ignored) {}
      bridge.getWebView().setWebChromeClient(new VideoSelectionChromeClient(bridge));
      getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
          WebView webView = bridge == null ? null : bridge.getWebView();
          if (webView == null) {
            moveTaskToBack(true);
          } else {
            // The script result arrives JSON-encoded, so the check uses contains rather than
            // equals. Any result that does not contain back, including a missing handler or a
            // thrown error, sends the task to the background instead of finishing the activity.
            webView.evaluateJavascript("(function(){try{return window.__luoboBack?window.__luoboBack():'exit'}catch(e){return 'exit'}})()", value -> {
              if (value == null || !value.contains("back")) moveTaskToBack(true);
            });
          }
        }
      });
    }
  }
}
