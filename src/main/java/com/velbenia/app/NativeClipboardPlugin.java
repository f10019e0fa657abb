package com.velbenia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeClipboard")
public class NativeClipboardPlugin extends Plugin {
    private ClipboardManager clipboard() {
        return (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @PluginMethod
    public void write(PluginCall call) {
        clipboard().setPrimaryClip(ClipData.newPlainText("text", call.getString("text", "")));
        call.resolve();
    }

    @PluginMethod
    public void read(PluginCall call) {
        ClipData clip = clipboard().getPrimaryClip();
        // An empty clipboard, or a clip with no text, reads as "".
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(getContext());
        call.resolve(new JSObject().put("text", text == null ? "" : text.toString()));
    }
}
