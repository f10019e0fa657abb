/*
 * Drives the NativeClipboard plugin through Page: a read before any write gives empty text under
 * data, a write reports success, and a later read returns the written text, Chinese characters
 * included.
 */
package com.velbenia.app;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeClipboardPluginTest {
    @Test
    public void readGivesWhatWriteStoredAndEmptyWithoutAClip() throws Exception {
        Page page = new Page();
        assertEquals("", page.call("NativeClipboard", "read", new JSObject()).getJSObject("data").getString("text"));
        assertEquals(true, page.call("NativeClipboard", "write", new JSObject().put("text", "复制 this")).getBool("success"));
        assertEquals("复制 this", page.call("NativeClipboard", "read", new JSObject()).getJSObject("data").getString("text"));
    }
}
