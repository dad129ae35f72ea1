/*
 * Serves as the Java side of a JavaScript bridge: MainActivity attaches an instance to its
 * top-menu page under the name miretra, while the view it loads pages into is the main browser
 * page. Each js_ method takes one string argument, often JSON, and returns a short status string
 * at once. Work that touches views is posted to the UI thread and runs after that status is
 * returned. The counters it reads and clears are the same shared-preference keys that MainActivity
 * increments when result or news notifications arrive.
 */
package xyz.miretra;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.miretra.components.WebPageNativeAPI;
import xyz.miretra.components.WebPageView;

public class BrowserNativeAPI extends WebPageNativeAPI {

    /**
     * Computed once in the constructor; guards the methods that cast activity to MainActivity.
     */
    public boolean isFromMainActivity = false;

    public BrowserNativeAPI(Activity activity, WebView webView) {
        super(activity, webView);
        // The page that loads and history calls act on; the page that receives callback scripts is
        // set separately through setTopView.
        this.view = webView;
        isFromMainActivity = (activity instanceof MainActivity);
    }

    /**
     * Expects JSON with url, optional title, new_window (default false) and clear_history (default
     * true); a missing url becomes an empty string. The literal url __home__ is replaced by
     * SERVER_URL and always clears history, so {"url":"__home__","clear_history":false} still
     * loads SERVER_URL with history cleared.
     */
    public String js_loadUrl(String paramText) {
        Log.d("BNA", "loadurl param: " + paramText);
        JSONObject params = null;
        try {
            params = new JSONObject(paramText);

        } catch (JSONException e) {
            return "INVALID JSON PARAM";
        }

        String title = params.optString("title");
        String url = params.optString("url");
        boolean newWindow = params.optBoolean("new_window", false);
        boolean clearHistory = params.optBoolean("clear_history", true);
        boolean isHomeUrl = url.equals("__home__");

        if(isHomeUrl) {
            url = BuildConfig.SERVER_URL;
            clearHistory = true;
        }

        // Copied into finals so the UI-thread runnable can capture them, since url and
        // clearHistory are reassigned above.
        final String finalUrl = url;
        final boolean flClearHistory = clearHistory;

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new window opens ResultActivity and is only possible from MainActivity;
                // elsewhere, even with new_window true, the URL loads in place.
                if(newWindow && isFromMainActivity) {
                    MainActivity ma = (MainActivity) activity;
                    ma.showResultPage(finalUrl, title);

                } else {
                    view.stopLoading();
                    // History is only cleared on a WebPageView, which is also flagged to clear
                    // again once the new page finishes.
                    if(flClearHistory && (view instanceof WebPageView)) {
                        Log.d("BNA", "clear history");
                        view.clearHistory();
                        ((WebPageView) view).setClearHistoryOnFinished(true);
                    }
                    view.loadUrl(finalUrl);
                }
            }
        });

        // Returned before the runnable runs, so OK only means the JSON parsed and the load was
        // queued.
        return "OK";
    }

    /**
     * Only the first call to MainActivity.loadMainURL takes effect, so this does nothing if the
     * eight-second timer in initLayout has already fired.
     */
    public String js_loadMainURL(final String url) {
        if(!isFromMainActivity) {
            return "NOT_SUPPORTED_ACT";
        }

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity ma = (MainActivity) activity;
                ma.loadMainURL(url);
            }
        });

        return "OK";
    }

    /**
     * Exceptions from setTitle are logged on the UI thread and never reach the caller, who has
     * already been given OK.
     */
    public String js_setActivityTitle(final String title) {
        if(this.activity == null) return "FAIL_NOT_SUPPORTED";

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.setTitle(title);
                } catch(Exception e) {
                    Log.e("BNA", "ERROR SET TITLE", e);
                }
            }
        });

        return "OK";
    }

    /**
     * Same JSON shape as js_loadUrl but always opens ResultActivity; the literal url __result__ is
     * replaced by RESULT_SERVER_URL.
     */
    public String js_openResultWindow(String paramText) {
        if(!(this.activity instanceof MainActivity)) {
            return "FAIL_UNSUPPORTED_ACTIVITY";
        }

        JSONObject params = null;
        try {
            params = new JSONObject(paramText);

        } catch (JSONException e) {
            return "INVALID JSON PARAM";
        }

        String title = params.optString("title");
        String url = params.optString("url");

        if(url != null && url.equals("__result__")) {
            url = BuildConfig.RESULT_SERVER_URL;
        }

        final String finalUrl = url;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).showResultPage(finalUrl, title);
            }
        });

        return "OK";
    }

    /**
     * The argument is ignored; the count comes from shared preferences, 0 when never stored,
     * returned as decimal text.
     */
    public String js_notifResultCount(String param) {
        return "" + Utils.getPrefLong(this.activity, MainActivity.PREF_NOTIF_RESULT_COUNT);
    }

    public String js_notifNewsCount(String param) {
        return "" + Utils.getPrefLong(this.activity, MainActivity.PREF_NOTIF_NEWS_COUNT);
    }

    /**
     * Sums both counters, so 3 results and 2 news give 5.
     */
    public String js_notifCount(String param) {
        return "" + (
                Utils.getPrefLong(this.activity, MainActivity.PREF_NOTIF_RESULT_COUNT)
                + Utils.getPrefLong(this.activity, MainActivity.PREF_NOTIF_NEWS_COUNT)
            );
    }

    /**
     * Only the exact argument clear_notif also clears displayed OneSignal notifications; any
     * exception there, including from a null argument, is printed and the counter is still reset
     * to 0.
     */
    public String js_clearResultCount(String param) {

        try {
            if(param.equals("clear_notif")) {
                OneSignal.clearOneSignalNotifications();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }


        Utils.savePrefLong(this.activity, MainActivity.PREF_NOTIF_RESULT_COUNT, 0);
        return "OK";
    }

    /**
     * Same as js_clearResultCount but resets the news counter.
     */
    public String js_clearNewsCount(String param) {
        try {
            if(param.equals("clear_notif")) {
                OneSignal.clearOneSignalNotifications();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }


        Utils.savePrefLong(this.activity, MainActivity.PREF_NOTIF_NEWS_COUNT, 0);
        return "OK";
    }

    /**
     * The argument is a decimal integer that MainActivity multiplies by the screen density, so 56
     * at density 2.0 gives a 112-pixel top menu; text that does not parse, such as 12.5 or null,
     * returns ERR_INVALID_PARAM.
     */
    public String js_topMenuHeight(String param) {

        if(!isFromMainActivity) {
            return "ERR_NOT_SUPPORTED";
        }

        int pixels;
        try {
            pixels = Integer.parseInt(param);
        } catch(Exception e) {
            return "ERR_INVALID_PARAM";
        }

        MainActivity ma = (MainActivity) this.activity;
        ma.forceTopmenuHeight(pixels);

        return "OK";
    }

    /**
     * Answers later: it returns THREAD_PENDING at once, then on the UI thread reads the main
     * view's URL and sends DeviceAPI.__callbackResult with the callback name and that URL to
     * topView; a null URL arrives as the text null.
     */
    public String js_currentURL(final String threadCallbackFn) {
        if(this.view == null) return "NO_VIEW";

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = view.getUrl();
                // arguments are quoted as JS string literals so they cannot break out of the call
                String script = String.format("DeviceAPI.__callbackResult(%s, %s);",
                        JSONObject.quote(String.valueOf(threadCallbackFn)), JSONObject.quote(String.valueOf(url)));
                sendJavascript(script, topView);
            }
        });

        return "THREAD_PENDING";
    }
}
