/*
 * The start on this host: Android here is Robolectric, so the app starts as Android starts it,
 * Robolectric.buildActivity(MainActivity.class).setup(), with the host stand-ins beside this file
 * (robolectric.properties), and prints what came up. Run with: mvn -q test -Dtest=Start
 */
package com.velbenia.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.velbenia.app.MainActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        shadowOf(Looper.getMainLooper()).idle();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        WebView webView = bridge.getWebView();
        System.out.println("plugins:       " + ((Map<?, ?>) plugins.get(bridge)).keySet());
        System.out.println("page:          " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("chrome client: " + shadowOf(webView).getWebChromeClient().getClass().getName());
    }
}
