package com.velbenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The video hosts are a local HTTPS server on port 443: the test JVM's hosts file
 * (src/test/resources/hosts) points their names at this machine, and a key store made here for
 * those names is the one the connections trust.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectVideoPluginTest {
    private static SSLContext tls;
    private static byte[] video;
    private HttpsServer server;
    private volatile String referer;

    @Before
    public void serve() throws Exception {
        if (tls == null) {
            File dir = Files.createTempDirectory("video-host").toFile();
            File store = new File(dir, "host.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret", "-alias", "host", "-keyalg", "RSA",
                "-dname", "CN=videos.example", "-validity", "3650",
                "-ext", "SAN=dns:videos.example,dns:v1.douyinvod.com,dns:cdn.elsewhere.example").inheritIO().start();
            assertEquals(0, keytool.waitFor());
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "secret".toCharArray()); }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "secret".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            video = Files.readAllBytes(TestMedia.video(new File(dir, "clip.mp4"), 1, 320, 240).toPath());
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        referer = exchange.getRequestHeaders().getFirst("Referer");
        byte[] body = video;
        if (path.equals("/hop") || path.equals("/off")) {
            exchange.getResponseHeaders().add("Location", path.equals("/hop") ? "/clip.mp4" : "https://cdn.elsewhere.example/clip.mp4");
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/clip.mp4")) {
            exchange.getResponseHeaders().add("Content-Range", "bytes 0-" + (video.length - 1) + "/" + video.length);
            exchange.sendResponseHeaders(206, video.length);
        } else if (path.equals("/short.mp4")) {
            // The whole file is announced, but the connection closes after half of it.
            exchange.getResponseHeaders().add("Content-Range", "bytes 0-" + (video.length - 1) + "/" + video.length);
            exchange.sendResponseHeaders(206, video.length / 2);
            body = Arrays.copyOf(video, video.length / 2);
        } else if (path.equals("/page.html")) {
            body = "<html><body>not a video</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
        } else {
            exchange.sendResponseHeaders(200, video.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void downloadFollowsRedirectsIntoACacheFileWithItsDurationAndProgress() throws Exception {
        Page page = new Page();
        String events = page.listen("DirectVideo", "progress");
        JSObject reply = page.call("DirectVideo", "download", new JSObject().put("url", "https://v1.douyinvod.com/hop").put("id", "d1"));
        JSObject data = reply.getJSObject("data");
        File file = new File(new URI(data.getString("path")));
        assertEquals(page.activity.getCacheDir().getCanonicalFile(), file.getParentFile().getCanonicalFile());
        assertTrue(file.getName().startsWith("luobo-direct-"));
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        assertEquals(video.length, (long) data.getLong("bytes"));
        assertEquals(1.0, data.getDouble("duration"), 0.1);
        assertEquals("https://www.douyin.com/", referer);
        JSObject progress = page.replies(events).get(0).getJSObject("data");
        assertEquals("d1", progress.getString("id"));
        assertEquals(video.length, (long) progress.getLong("total"));
    }

    @Test
    public void downloadRejectsOffListRedirectsNonMp4BodiesAndShortBodiesLeavingNoFile() {
        Page page = new Page();
        String[][] cases = {
            {"https://v1.douyinvod.com/off", "NETWORK_ERROR", "DIRECT_UNAVAILABLE"},
            {"https://v1.douyinvod.com/page.html", "INVALID_MP4", "DIRECT_UNAVAILABLE"},
            {"https://v1.douyinvod.com/short.mp4", "INCOMPLETE_DOWNLOAD", "DIRECT_UNAVAILABLE"},
        };
        for (String[] item : cases) {
            JSObject error = page.call("DirectVideo", "download", new JSObject().put("url", item[0])).getJSObject("error");
            assertEquals(item[0], item[1], error.getJSObject("data").getString("reason"));
            assertEquals(item[0], item[2], error.getString("code"));
        }
        // The partial file goes in the transfer's finally block, just after the rejection.
        page.await(() -> page.activity.getCacheDir().list((dir, name) -> name.startsWith("luobo-direct-")).length == 0);
    }

    @Test
    public void downloadProxyTakesOnlyTheWatermarkEndpoint() {
        Page page = new Page();
        JSObject refused = page.call("DirectVideo", "downloadProxy", new JSObject().put("url", "https://v1.douyinvod.com/clip.mp4"));
        assertEquals("INVALID_URL", refused.getJSObject("error").getString("code"));
        JSObject taken = page.call("DirectVideo", "downloadProxy", new JSObject().put("url", "https://videos.example/api/jevideo/v2/watermark/media"));
        assertTrue(taken.getBool("success"));
    }

    @Test
    public void saveGeneratedPublishesTheVideoInTheAlbum() throws Exception {
        MediaStoreProvider store = MediaStoreProvider.install();
        Page page = new Page();
        JSObject data = page.call("DirectVideo", "saveGenerated",
            new JSObject().put("url", "https://videos.example/files/video/gen.mp4").put("fileName", "a/b.mp4")).getJSObject("data");
        assertTrue(data.getBool("savedToAlbum"));
        long id = android.content.ContentUris.parseId(Uri.parse(data.getString("path")));
        ContentValues row = store.rows.get(id);
        assertEquals(0, (int) row.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        assertEquals("Movies/金钥匙AI", row.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertEquals("a_b.mp4", row.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertArrayEquals(video, Files.readAllBytes(store.file(id).toPath()));

        JSObject refused = page.call("DirectVideo", "saveGenerated", new JSObject().put("url", "https://videos.example/api/jevideo/v2/watermark/media"));
        assertEquals("INVALID_URL", refused.getJSObject("error").getString("code"));
    }

    @Test
    public void removeDeletesOnlyDownloadedCacheFiles() throws Exception {
        Page page = new Page();
        File cache = page.activity.getCacheDir();
        File downloaded = File.createTempFile("luobo-direct-", ".mp4", cache);
        File other = new File(cache, "other.mp4");
        File outside = new File(cache.getParentFile(), "luobo-direct-outside.mp4");
        assertTrue(other.createNewFile() && outside.createNewFile());
        assertTrue(page.call("DirectVideo", "remove", new JSObject().put("path", downloaded.toURI().toString())).getBool("success"));
        assertFalse(downloaded.exists());
        for (String path : List.of(other.toURI().toString(), "file://" + cache.getAbsolutePath() + "/../luobo-direct-outside.mp4")) {
            assertEquals(path, "Invalid temporary file", page.call("DirectVideo", "remove", new JSObject().put("path", path)).getJSObject("error").getString("message"));
        }
        assertTrue(other.exists() && outside.exists());
    }
}
