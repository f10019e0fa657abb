package com.velbenia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does and plays the page: its messages reach the plugins through the
 * bridge that MainActivity builds, and every reply is kept as the page would receive it.
 */
final class Page {
    final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = app.get();
    final Bridge bridge = activity.getBridge();
    private final Map<String, List<JSObject>> replies = new ConcurrentHashMap<>();
    private final MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
            JSObject reply = new JSObject();
            try {
                reply.put("success", error == null);
                reply.put(error == null ? "data" : "error", new JSObject(error != null ? error.toString() : success != null ? success.toString() : "{}"));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            replies.computeIfAbsent(call.getCallbackId(), id -> new CopyOnWriteArrayList<>()).add(reply);
            super.sendResponseMessage(call, success, error);
        }
    };
    private int ids;

    /** Sends the message {pluginId, methodName, options} and returns its callback id. */
    String send(String plugin, String method, JSObject options) {
        String id = String.valueOf(++ids);
        bridge.callPluginMethod(plugin, method, new PluginCall(handler, plugin, id, method, options));
        return id;
    }

    /** Subscribes to a plugin's event; the events arrive as replies to the returned id. */
    String listen(String plugin, String event) {
        return send(plugin, "addListener", new JSObject().put("eventName", event));
    }

    /** Runs the main looper until the call has replied: {success, data} or {success, error}. */
    JSObject reply(String id) {
        await(180_000, () -> !replies(id).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return replies(id).get(0);
    }

    List<JSObject> replies(String id) {
        return replies.getOrDefault(id, List.of());
    }

    JSObject call(String plugin, String method, JSObject options) {
        return reply(send(plugin, method, options));
    }

    /** Runs the main looper, with its clock moving, until the condition holds. */
    static void await(BooleanSupplier condition) {
        await(60_000, condition);
    }

    private static void await(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            if (System.currentTimeMillis() > end) fail("timed out");
            LockSupport.parkNanos(1_000_000);
        }
    }
}
