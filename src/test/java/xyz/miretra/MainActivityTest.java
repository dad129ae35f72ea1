/*
 * Robolectric tests for MainActivity's two web views: the top-menu view, which carries the miretra
 * bridge, and the main view, observed through its shadow. Notifications are fed in through the
 * registered handlers, and bridge commands are called directly, as a page would call them, with
 * their string answers asserted.
 */
package xyz.miretra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;

import androidx.appcompat.app.AppCompatDelegate;

import com.onesignal.Notifications;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import xyz.miretra.components.WebPageNativeAPI;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowWebView top;
    ShadowWebView main;
    // the bridge as the top-menu page reaches it: miretra.call("<method>", "<param>")
    WebPageNativeAPI miretra;

    @Before
    public void start() {
        // setup() runs create, start and resume, so both views exist. The bridge is read from the
        // top-menu view, not from the main one.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        top = shadowOf(activity.topmenuPage);
        main = shadowOf(activity.webPageView);
        miretra = (WebPageNativeAPI) top.getJavascriptInterface("miretra");
    }

    static void idle(long millis) {
        // Moves the paused main looper clock forward and runs every posted task that falls due in
        // that time; delayed loads and fades are reached this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startLoadsTopMenuThenMainPage() {
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(BuildConfig.ONESIGNAL_APPID, Notifications.appId());
        assertEquals(BuildConfig.MENU_SERVER_URL, top.getLastLoadedUrl());
        assertTrue(miretra instanceof BrowserNativeAPI);
        assertTrue(activity.topmenuPage.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webPageView.getSettings().getUserAgentString().endsWith(" Miretra-WV/11"));
        // Right after start only the top menu has loaded; the main page arrives on a delay that
        // the 8000 ms idle covers.
        assertNull(main.getLastLoadedUrl());

        idle(8000);
        assertEquals(BuildConfig.SERVER_URL, main.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInMainViewThenLeaves() {
        // One goBack on two entries leaves a single entry, so the second press finds nothing to go
        // back to and finishes the activity.
        main.pushEntryToHistory("https://www.mainsite.example/1");
        main.pushEntryToHistory("https://www.mainsite.example/2");
        activity.onBackPressed();
        assertEquals(1, main.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingMaskShowsProgressThenFades() {
        WebChromeClient chrome = main.getWebChromeClient();
        // Progress is pushed through the main view's chrome client, as the WebView would push it.
        // A value of 42 shows as "42%" and as the bar's value.
        chrome.onProgressChanged(activity.webPageView, 42);
        assertEquals("42%", activity.progressText.getText().toString());
        assertEquals(42, activity.loaderProgress.getProgress());

        chrome.onProgressChanged(activity.webPageView, 100);
        // At 100 the mask is still up at 900 ms and gone by 1900 ms, so it hides after a delay
        // within that window.
        idle(900);
        assertEquals(View.VISIBLE, activity.appLoaderView.getVisibility());
        idle(1000);
        assertEquals(View.INVISIBLE, activity.appLoaderView.getVisibility());
    }

    @Test
    @Config(qualifiers = "w480dp")
    public void topMenuIs50dpOnWideScreensAndTakesBridgeHeight() {
        // The w480dp qualifier makes a wide screen, where the top menu starts at 50 dp. Heights
        // are compared in pixels as (int)(dp * density).
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (50 * density), activity.topmenuPage.getLayoutParams().height);

        assertEquals("OK", miretra.call("topMenuHeight", "80"));
        assertEquals((int) (80 * density), activity.topmenuPage.getLayoutParams().height);
        // A non-numeric height is refused.
        assertEquals("ERR_INVALID_PARAM", miretra.call("topMenuHeight", "abc"));
    }

    @Test
    public void foregroundNotificationCountsResultsAndNews() throws Exception {
        // Reloads are compared with this starting count, so reloads made during setup don't
        // matter.
        int reloads = top.getReloadInvocations();
        Notifications.showInForeground(activity, Notifications.notification(new JSONObject().put("mode", "result")));
        assertEquals(1, activity.getNotifResultCount());
        assertEquals(reloads + 1, top.getReloadInvocations());

        // " News ", with its spaces and capital, still counts as news, while "promo" counts
        // nothing and triggers no reload. Three notifications therefore give one result, one news
        // and two reloads.
        Notifications.showInForeground(activity, Notifications.notification(new JSONObject().put("mode", " News ")));
        Notifications.showInForeground(activity, Notifications.notification(new JSONObject().put("mode", "promo")));
        assertEquals(1, activity.getNotifResultCount());
        assertEquals(1, activity.getNotifNewsCount());
        assertEquals(reloads + 2, top.getReloadInvocations());
    }

    @Test
    public void openedNotificationOpensResultPage() throws Exception {
        // An opened notification whose data holds a url and a title starts ResultActivity with
        // both.
        Notifications.open(Notifications.notification(new JSONObject()
                .put("mode", "news").put("url", "https://api.appserver.example/n/1").put("title", "News 1")));
        assertStartedResult("https://api.appserver.example/n/1", "News 1");

        // Without custom data nothing starts. The null also relies on the earlier intent having
        // been taken off the queue.
        Notifications.open(Notifications.notification(null));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Destroying the activity must unregister both notification handlers.
        controller.destroy();
        assertFalse(Notifications.handlersSet());
    }

    void assertStartedResult(String url, String title) {
        // getNextStartedActivity removes the intent it returns, so each call checks a new start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(title, intent.getStringExtra("title"));
    }

    @Test
    public void loadUrlLoadsInMainViewAndClearsHistoryWhenFinished() {
        String url = "https://www.mainsite.example/a";
        // loadUrl takes JSON with a url field; without new_window, the url goes to the main view.
        assertEquals("OK", miretra.call("loadUrl", "{\"url\":\"" + url + "\"}"));
        assertEquals(url, main.getLastLoadedUrl());

        main.pushEntryToHistory("https://www.mainsite.example/old");
        main.pushEntryToHistory(url);
        // Finishing the page that the bridge asked for clears the history, so there is no entry
        // left to go back to.
        main.getWebViewClient().onPageFinished(activity.webPageView, url);
        assertFalse(activity.webPageView.canGoBack());

        // The name __home__ maps to the main server URL, and text that is not JSON gets INVALID
        // JSON PARAM.
        miretra.call("loadUrl", "{\"url\":\"__home__\"}");
        assertEquals(BuildConfig.SERVER_URL, main.getLastLoadedUrl());
        assertEquals("INVALID JSON PARAM", miretra.call("loadUrl", "not json"));
    }

    @Test
    public void resultWindowsOpenResultActivity() {
        // With new_window true, the url and title go to a new ResultActivity instead of the main
        // view. openResultWindow does the same and maps __result__ to the result server URL.
        miretra.call("loadUrl", "{\"url\":\"https://x.example/r\",\"title\":\"R\",\"new_window\":true}");
        assertStartedResult("https://x.example/r", "R");

        assertEquals("OK", miretra.call("openResultWindow", "{\"url\":\"__result__\",\"title\":\"T\"}"));
        assertStartedResult(BuildConfig.RESULT_SERVER_URL, "T");
        assertEquals("INVALID JSON PARAM", miretra.call("openResultWindow", "{"));
    }

    @Test
    public void loadMainURLLoadsOnlyOnce() {
        assertEquals("OK", miretra.call("loadMainURL", "https://www.mainsite.example/first"));
        miretra.call("loadMainURL", "https://www.mainsite.example/second");
        // After the idle the first URL is still the last one loaded, so neither the second call
        // nor the delayed start load replaced it.
        idle(8000);
        assertEquals("https://www.mainsite.example/first", main.getLastLoadedUrl());
    }

    @Test
    public void callRunsNamedMethodOrAnswersError() {
        // setActivityTitle runs through call's reflection, and an unknown name gets ERR_NO_METHOD.
        assertEquals("OK", miretra.call("setActivityTitle", "Results"));
        assertEquals("Results", activity.getTitle().toString());
        assertEquals("ERR_NO_METHOD", miretra.call("noSuchMethod", ""));
    }

    @Test
    public void currentURLCallsBackIntoTopMenu() {
        activity.webPageView.loadUrl("https://www.mainsite.example/p");
        // currentURL answers THREAD_PENDING at once. It then delivers the main view's URL by
        // evaluating DeviceAPI.__callbackResult in the top-menu view, with the callback id passed
        // first.
        assertEquals("THREAD_PENDING", miretra.call("currentURL", "cb1"));
        // the url as a JS string literal, its slashes escaped
        assertEquals("DeviceAPI.__callbackResult(\"cb1\", \"https:\\/\\/www.mainsite.example\\/p\");",
                top.getLastEvaluatedJavascript());
    }

    @Test
    public void unreadCountsAddUpAndClear() {
        activity.addNotifResultCount();
        activity.addNotifResultCount();
        activity.addNotifNewsCount();
        // Two result increments and one news increment give 2, 1 and a total of 3, each returned
        // as a decimal string.
        assertEquals("2", miretra.call("notifResultCount", ""));
        assertEquals("1", miretra.call("notifNewsCount", ""));
        assertEquals("3", miretra.call("notifCount", ""));

        assertEquals("OK", miretra.call("clearResultCount", "clear_notif"));
        assertEquals("OK", miretra.call("clearNewsCount", ""));
        assertEquals("0", miretra.call("notifCount", ""));
    }
}
