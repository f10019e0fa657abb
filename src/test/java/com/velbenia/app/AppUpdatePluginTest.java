package com.velbenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    private final byte[] apk = "PK\3\4 update package".getBytes();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(apk); }
        });
        server.createContext("/missing.apk", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void getInfoGivesTheManifestVersion() throws Exception {
        Page page = new Page();
        PackageInfo info = page.activity.getPackageManager().getPackageInfo(page.activity.getPackageName(), 0);
        JSObject data = page.call("AppUpdate", "getInfo", new JSObject()).getJSObject("data");
        assertEquals(info.versionName, data.getString("versionName"));
        assertEquals(1, (int) data.getInteger("versionCode"));
    }

    @Test
    public void installOpensTheInstallerOnTheDownloadedApk() throws Exception {
        Page page = new Page();
        assertTrue(page.call("AppUpdate", "install", new JSObject().put("url", url("/app.apk"))).getBool("success"));
        Intent installer = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = page.activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void aFailedDownloadRejectsAndLeavesNoFile() {
        Page page = new Page();
        JSObject reply = page.call("AppUpdate", "install", new JSObject().put("url", url("/missing.apk")));
        assertFalse(reply.getBool("success"));
        assertTrue(reply.getJSObject("error").getString("message").contains("404"));
        assertFalse(new File(page.activity.getCacheDir(), "update.apk").exists());
        assertEquals(null, shadowOf(page.activity.getApplication()).getNextStartedActivity());
    }
}
