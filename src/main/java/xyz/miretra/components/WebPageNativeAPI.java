/*
 * Bridges page scripts and native code. call maps a command name to a public js_<name>(String)
 * method, looked up by reflection on the runtime class, so subclasses add commands by declaring
 * such methods. sendJavascript pushes script back into a web view.
 */
package xyz.miretra.components;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class WebPageNativeAPI {

    protected Activity activity;
    protected WebView view;
    protected WebView topView;

    public WebPageNativeAPI(Activity activity, WebView webView) {
        this.activity = activity;
        this.view = webView;
    }

    public void setTopView(WebView topView) {
        this.topView = topView;
    }

    /**
     * A null target means the view given to the constructor, and the script's result is discarded.
     */
    public void sendJavascript(String script, WebView target) {
        (target != null ? target : this.view).evaluateJavascript(script, null);
    }

    // the page calls miretra.call("<method>", "<param>") to run js_<method>(param)
    @JavascriptInterface
    public String call(String method, String param) {
        try {
            return (String) getClass().getMethod("js_" + method, String.class).invoke(this, param);
        } catch(NoSuchMethodException e) {
            return "ERR_NO_METHOD";
        } catch(Exception e) {
            // Exceptions thrown inside a js_ method arrive here wrapped by invoke, as does a
            // result that fails the String cast.
            Log.e("WPNA", "ERROR CALL " + method, e);
            return "ERR_CALL_FAILED";
        }
    }
}
