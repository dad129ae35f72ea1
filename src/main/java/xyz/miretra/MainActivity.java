/*
 * Hosts two WebPageViews, a top menu and a main browser page, and ties them to OneSignal push
 * notifications and a full-screen loading overlay. The top menu loads first with a
 * BrowserNativeAPI attached that acts on the main page; the main page is loaded once, either when
 * the menu calls loadMainURL or when an eight-second timer fires. Result and news notifications
 * arriving in the foreground bump counters in shared preferences and reload the menu, and opening
 * one starts ResultActivity. The overlay follows the main page's load progress and fades out one
 * second after it reaches 100.
 */
package xyz.miretra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

import xyz.miretra.components.WebLoaderProgressHandler;
import xyz.miretra.components.WebPageView;

public class MainActivity extends AppCompatActivity implements OneSignal.OSNotificationOpenedHandler, WebLoaderProgressHandler {

    public static final String TAG = "MIRETRA";
    /**
     * Keys of the counters that BrowserNativeAPI reads and clears; both live in the
     * shared-preference file chosen by Utils.
     */
    public static final String PREF_NOTIF_RESULT_COUNT = "notif_result_count";
    public static final String PREF_NOTIF_NEWS_COUNT = "notif_news_count";

    WebPageView topmenuPage;
    WebPageView webPageView;

    ConstraintLayout appLoaderView;
    ProgressBar loaderProgress;
    TextView progressText;

    /**
     * Gates onWebviewProgressChanged: cleared when progress reaches 100 and set again only when
     * showProgressView finishes fading in.
     */
    boolean showLoadProgress = true;

    /**
     * Set by the first loadMainURL call; nothing here resets it, so later calls are ignored.
     */
    public boolean mainURLCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the light theme before the layout is inflated below.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        OneSignal.initWithContext(this);
        OneSignal.setAppId(BuildConfig.ONESIGNAL_APPID);
        OneSignal.sendTag("MIRETRA_ID", BuildConfig.APPLICATION_ID);
        OneSignal.sendTag("MIRETRA_BUILD", "" + BuildConfig.VERSION_CODE);
        OneSignal.setNotificationOpenedHandler(this);
        // The menu reload below is posted with runOnUiThread because views must be touched on the
        // UI thread.
        OneSignal.setNotificationWillShowInForegroundHandler(notificationEvent -> {
            OSNotification notif = notificationEvent.getNotification();
            JSONObject notifData = notif.getAdditionalData();
            String title = notif.getTitle();
            String mode = notifData != null ? notifData.optString("mode", "") : "";

            Log.d("NOTIFX", title + " - " + mode);

            // Mode is matched after trimming and lowercasing, so " News " counts as news; any
            // other mode, or none, leaves both counters unchanged.
            mode = mode.trim().toLowerCase();
            if(mode.equals("result") || mode.equals("news")) {
                if(mode.equals("result")) addNotifResultCount(); else addNotifNewsCount();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Failures, such as topmenuPage still being null because initLayout
                            // has not yet run, are swallowed.
                            topmenuPage.reload();

                        } catch(Exception e) {}
                    }
                });
            }

            // Completing with the notification itself lets it be displayed; this happens for every
            // mode, not only result and news.
            notificationEvent.complete(notif);
            Log.d("NOTIFX", "notif completed: " + title);
        });

        setContentView(R.layout.activity_main);
        // initLayout must run before handleLoaderPercentage, which calls into the webPageView that
        // initLayout assigns.
        initLayout();

        handleLoaderPercentage();
    }

    protected void handleLoaderPercentage() {

        this.appLoaderView = this.findViewById(R.id.app_loader_mask);
        this.loaderProgress = this.findViewById(R.id.mask_progressbar);
        this.progressText = this.findViewById(R.id.progress_text);
        // Registers this activity for the main page's progress only; the top menu's progress is
        // not tracked.
        this.webPageView.setProgressHandler(this);
    }

    protected void hideProgressView() {
        // Fades out over 800 ms, then hides the overlay and resets it to 0% so the next showing
        // starts from zero.
        this.appLoaderView.animate()
                .alpha(0f)
                .setDuration(800)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        appLoaderView.setVisibility(View.INVISIBLE);
                        progressText.setText("0%");
                        loaderProgress.setProgress(0);
                    }
                })
                .start();
    }

    /**
     * The 50 dp height applies only on screens wider than 400 dp; narrower screens keep the
     * layout's height. For example 1080 pixels at density 2.625 is about 411 dp, so the menu
     * becomes 131 pixels tall.
     */
    protected void adjustTopmenuHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        float dpWidth = width / metrics.density;
        if(dpWidth > 400) {
            ConstraintLayout.LayoutParams topmenuLayoutParams = (ConstraintLayout.LayoutParams) topmenuPage.getLayoutParams();
            topmenuLayoutParams.height =(int) (50 * metrics.density);
            topmenuPage.setLayoutParams(topmenuLayoutParams);
        }
    }

    /**
     * height is in dp and converted with the current density; posted to the UI thread because
     * callers such as the JavaScript bridge may be on another thread.
     */
    public void forceTopmenuHeight(final int height) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                ConstraintLayout.LayoutParams topmenuLayoutParams = (ConstraintLayout.LayoutParams) topmenuPage.getLayoutParams();
                topmenuLayoutParams.height =(int) (height * metrics.density);
                topmenuPage.setLayoutParams(topmenuLayoutParams);
            }
        });

    }

    protected void showProgressView() {
        // Starting from alpha 0 makes the fade-in visible even if the overlay was left faded out.
        appLoaderView.setAlpha(0.0f);
        appLoaderView.setVisibility(View.VISIBLE);
        appLoaderView.animate()
                .alpha(1f)
                .setDuration(500)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        showLoadProgress = true;
                    }
                })
                .start();
    }

    @Override
    public void onWebviewProgressChanged(WebView webView, int progress) {
        // Progress is ignored while the overlay is hidden or still fading in.
        if(!showLoadProgress) return;

        // Clamped to 100 and shown with at least two digits, so 7 becomes 07%.
        progress = Math.min(progress, 100);
        progressText.setText(String.format("%02d%%", progress));
        loaderProgress.setProgress(progress);

        // The flag drops first so repeated 100 callbacks schedule only one hide, one second later.
        if(progress >= 100) {
            this.showLoadProgress = false;
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressView();
                        }
                    }, 1000);
        }
    }


    private void initLayout() {
        this.topmenuPage = findViewById(R.id.top_browser);
        this.webPageView = findViewById(R.id.browser);

        this.adjustTopmenuHeight();

        // The bridge acts on the main page but is attached to, and calls back into, the top menu.
        BrowserNativeAPI nativeAPI = new BrowserNativeAPI(this, webPageView);
        nativeAPI.setTopView(topmenuPage);
        this.topmenuPage.addJavascriptInterface(nativeAPI, "miretra");
        this.topmenuPage.loadUrl(BuildConfig.MENU_SERVER_URL);

        // the main page is loaded after a fixed delay unless the top menu requested it earlier
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadMainURL(BuildConfig.SERVER_URL);
                    }
                }, 8000);
    }

    public void loadMainURL(String safeURL) {
        if(mainURLCalled) {
            return;
        }

        mainURLCalled = true;
        this.webPageView.loadUrl(safeURL);
    }

    @Override
    public void onBackPressed() {
        // Back walks the main page's history first and leaves the activity only when it has none;
        // the top menu's history is never used.
        if (this.webPageView != null && this.webPageView.canGoBack()) {
            this.webPageView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Passes the page to show in the url and title extras; each call starts a new ResultActivity.
     */
    protected void showResultPage(String url, String title) {
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the first one right after onCreate, so the menu page is
        // fetched again each time the activity returns.
        this.topmenuPage.reload();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregisters both handlers so OneSignal keeps no reference to this activity after it is
        // destroyed.
        OneSignal.setNotificationOpenedHandler(null);
        OneSignal.setNotificationWillShowInForegroundHandler(null);
        super.onDestroy();
    }

    @Override
    public void notificationOpened(OSNotificationOpenedResult result) {
        OSNotification n = result.getNotification();
        JSONObject nData = n.getAdditionalData();
        String mode;

        // Notifications without additional data are ignored.
        if(nData == null) return;

        Log.d(MainActivity.TAG, "Notification data: " + nData.toString());

        // Unlike the foreground handler, mode is compared exactly, without trimming or
        // lowercasing; only result and news open ResultActivity, with url and title empty when
        // missing, and the counters are not touched here.
        mode = nData.optString("mode", "");
        switch (mode) {
            case "result":
            case "news": {
                String url = nData.optString("url", "");
                String title = nData.optString("title", "");
                showResultPage(url, title);
            }
            break;
        }
    }

    /**
     * Reads then writes the stored count; a key never written reads as 0, so the first call stores
     * 1.
     */
    public void addNotifResultCount() {
        Utils.savePrefLong(this, PREF_NOTIF_RESULT_COUNT, getNotifResultCount() + 1);
    }

    public long getNotifResultCount() {
        return Utils.getPrefLong(this, PREF_NOTIF_RESULT_COUNT);
    }

    public void addNotifNewsCount() {
        Utils.savePrefLong(this, PREF_NOTIF_NEWS_COUNT, getNotifNewsCount() + 1);
    }

    public long getNotifNewsCount() {
        return Utils.getPrefLong(this, PREF_NOTIF_NEWS_COUNT);
    }
}
