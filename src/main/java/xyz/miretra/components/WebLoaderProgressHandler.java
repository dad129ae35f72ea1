/*
 * Receives a web view's load progress as a percentage.
 */
package xyz.miretra.components;

import android.webkit.WebView;

public interface WebLoaderProgressHandler {
    void onWebviewProgressChanged(WebView webView, int progress);
}
