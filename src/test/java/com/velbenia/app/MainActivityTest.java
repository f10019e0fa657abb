/*
 * Robolectric tests that set up MainActivity fully and check what the started app does: the
 * plugins its Capacitor bridge holds, the page its WebView loads, the chrome client it installs, a
 * cache clear done once per stored version, back presses answered by the page's script, and how
 * file choosers are rewritten. Each test builds its own Page and reads the outcome through
 * Robolectric shadows.
 */
package com.velbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersThePluginsLoadsTheBundledPageAndClearsTheCacheOncePerVersion() throws Exception {
        Page page = new Page();
        // Each name is the id a plugin is reached by; getPlugin gives null for one the bridge does
        // not hold, and the name doubles as the failure message.
        for (String plugin : new String[] {"NativeClipboard", "DirectVideo", "LocalVideo", "AppUpdate"}) {
            assertNotNull(plugin, page.bridge.getPlugin(plugin));
        }
        WebView webView = page.bridge.getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // The page comes from the app's assets under public/, so this checks that the packaged
        // index.html contains the app name.
        try (InputStream bundled = page.activity.getAssets().open("public/index.html")) {
            assertTrue(new String(bundled.readAllBytes(), "UTF-8").contains("金钥匙AI"));
        }
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof VideoSelectionChromeClient);
        // On a first start with empty preferences, the cache is cleared and the page reloaded
        // exactly once, and version 1 is stored under "version" in web_release.
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(1, page.activity.getSharedPreferences("web_release", 0).getInt("version", -1));
        // R.java's ids name the resources they say.
        assertEquals("金钥匙AI", page.activity.getString(R.string.app_name));
        assertEquals("xml", page.activity.getResources().getResourceTypeName(R.xml.file_paths));

        // A second activity in the same test shares those preferences and finds version 1 already
        // stored, so it neither clears nor reloads.
        WebView second = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        assertFalse(shadowOf(second).wasClearCacheCalled());
        assertEquals(0, shadowOf(second).getReloadInvocations());
    }

    @Test
    public void backAsksThePageAndOnlyBackKeepsTheTask() {
        // Answers come JSON-encoded, as evaluateJavascript hands them over, so a string keeps its
        // quotes; null covers a missing answer.
        for (String answer : new String[] {"\"back\"", "\"exit\"", null}) {
            Page page = new Page();
            page.activity.getOnBackPressedDispatcher().onBackPressed();
            ShadowWebView web = shadowOf(page.bridge.getWebView());
            assertTrue(web.getLastEvaluatedJavascript().contains("window.__luoboBack"));
            web.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            // Only "\"back\"" keeps the task (expected false); "\"exit\"" and null both move it to
            // the background (expected true). The answer is the failure message.
            assertEquals(answer, answer == null || !answer.contains("back"), shadowOf(page.activity).isTaskMovedToBack());
        }
    }

    @Test
    public void multiSelectVideoChooserOpensAVideoDocumentPickerAndOthersPassUnchanged() {
        Page page = new Page();
        WebView webView = page.bridge.getWebView();
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        ValueCallback<Uri[]> callback = uris -> {};

        client.onShowFileChooser(webView, callback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "video/mp4"));
        // getNextStartedActivityForResult takes the intent off the shadow's queue, so the read
        // below sees only the second chooser's intent.
        Intent picker = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        WebChromeClient.FileChooserParams single = chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "video/mp4");
        client.onShowFileChooser(webView, callback, single);
        Intent passed = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, passed.getAction());
        assertEquals("video/mp4", passed.getType());
        assertFalse(passed.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
    }

    /**
     * createIntent here returns ACTION_GET_CONTENT typed with the first accept type, so an intent
     * like that being started shows the client used the params' own intent; at least one type is
     * needed because types[0] is read.
     */
    private static WebChromeClient.FileChooserParams chooser(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(types[0]); }
        };
    }
}
