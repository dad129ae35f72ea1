/*
 * WebView with JavaScript on, whose user agent is the default one extended through
 * Utils.HttpUserAgent. It forwards load progress to an optional handler and can clear its back
 * history once the next page finishes loading.
 */
package xyz.miretra.components;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import xyz.miretra.Utils;

public class WebPageView extends WebView {

    WebLoaderProgressHandler progressHandler;
    boolean clearHistoryOnFinished = false;

    public WebPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUserAgentString(Utils.HttpUserAgent(context, getSettings().getUserAgentString()));

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // With no handler set, progress is dropped.
                if(progressHandler != null) {
                    progressHandler.onWebviewProgressChanged(view, newProgress);
                }
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This is a one-shot flag, reset before clearing. Only the first page finish after
                // setClearHistoryOnFinished(true) wipes history, which leaves the page that just
                // loaded as the only entry.
                if(clearHistoryOnFinished) {
                    clearHistoryOnFinished = false;
                    view.clearHistory();
                }
            }
        });
    }

    public void setProgressHandler(WebLoaderProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public void setClearHistoryOnFinished(boolean clearHistoryOnFinished) {
        this.clearHistoryOnFinished = clearHistoryOnFinished;
    }
}
