/*
 * Intercepts WebView file choosers that ask for several videos without capture, and swaps in
 * parameters that open the system document picker limited to video. All other requests go to the
 * base Capacitor handler with their original parameters.
 */
package com.velbenia.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/** Narrows multi-select video file choosers to video documents; other choosers go to Capacitor unchanged. */
public class VideoSelectionChromeClient extends BridgeWebChromeClient {
    public VideoSelectionChromeClient(final Bridge bridge) {
        super(bridge);
    }

    @Override
    public boolean onShowFileChooser(
            final WebView webView,
            final ValueCallback<Uri[]> filePathCallback,
            final WebChromeClient.FileChooserParams params
    ) {
        // A single accept type starting with "video/" is enough to count as a video request, even
        // when other types are also listed.
        boolean hasVideo = false;
        for (final String type : params.getAcceptTypes()) {
            if (type.startsWith("video/")) hasVideo = true;
        }
        // Single-file choosers, choosers with no video type, and capture requests pass through
        // unchanged.
        if (params.getMode() != FileChooserParams.MODE_OPEN_MULTIPLE
                || !hasVideo
                || params.isCaptureEnabled()) {
            return super.onShowFileChooser(webView, filePathCallback, params);
        }
        return super.onShowFileChooser(webView, filePathCallback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() {
                return FileChooserParams.MODE_OPEN_MULTIPLE;
            }

            @Override public String[] getAcceptTypes() {
                return new String[] { "video/*" };
            }

            @Override public boolean isCaptureEnabled() {
                return false;
            }

            @Override public CharSequence getTitle() {
                return params.getTitle();
            }

            @Override public String getFilenameHint() {
                return params.getFilenameHint();
            }

            @Override public Intent createIntent() {
                // An openable ACTION_OPEN_DOCUMENT intent with EXTRA_ALLOW_MULTIPLE lets the user
                // choose several video documents in one pass.
                return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("video/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        });
    }
}
