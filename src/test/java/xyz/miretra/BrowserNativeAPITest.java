package xyz.miretra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import xyz.miretra.components.WebPageNativeAPI;

// the bridge as the top-menu page reaches it: miretra.call("<method>", "<param>")
@RunWith(RobolectricTestRunner.class)
public class BrowserNativeAPITest {

    MainActivity activity;
    ShadowWebView top;
    ShadowWebView main;
    WebPageNativeAPI miretra;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        top = shadowOf(activity.topmenuPage);
        main = shadowOf(activity.webPageView);
        miretra = (WebPageNativeAPI) top.getJavascriptInterface("miretra");
    }

    void assertStartedResult(String url, String title) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(title, intent.getStringExtra("title"));
    }

    @Test
    public void loadUrlLoadsInMainViewAndClearsHistoryWhenFinished() {
        String url = "https://www.mainsite.example/a";
        assertEquals("OK", miretra.call("loadUrl", "{\"url\":\"" + url + "\"}"));
        assertEquals(url, main.getLastLoadedUrl());

        main.pushEntryToHistory("https://www.mainsite.example/old");
        main.pushEntryToHistory(url);
        main.getWebViewClient().onPageFinished(activity.webPageView, url);
        assertFalse(activity.webPageView.canGoBack());

        miretra.call("loadUrl", "{\"url\":\"__home__\"}");
        assertEquals(BuildConfig.SERVER_URL, main.getLastLoadedUrl());
        assertEquals("INVALID JSON PARAM", miretra.call("loadUrl", "not json"));
    }

    @Test
    public void resultWindowsOpenResultActivity() {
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
        MainActivityTest.idle(8000);
        assertEquals("https://www.mainsite.example/first", main.getLastLoadedUrl());
    }

    @Test
    public void callRunsNamedMethodOrAnswersError() {
        assertEquals("OK", miretra.call("setActivityTitle", "Results"));
        assertEquals("Results", activity.getTitle().toString());
        assertEquals("ERR_NO_METHOD", miretra.call("noSuchMethod", ""));
    }

    @Test
    public void currentURLCallsBackIntoTopMenu() {
        activity.webPageView.loadUrl("https://www.mainsite.example/p");
        assertEquals("THREAD_PENDING", miretra.call("currentURL", "cb1"));
        // the url as a JS string literal, its slashes escaped
        assertEquals("DeviceAPI.__callbackResult(\"cb1\", \"https:\\/\\/www.mainsite.example\\/p\");",
                top.getLastEvaluatedJavascript());
    }

    @Test
    public void unreadCountsAddUpAndClear() {
        activity.addNotifResultCount();
        activity.addNotifResultCount();
        activity.addNotifNewsResultCount();
        assertEquals("2", miretra.call("notifResultCount", ""));
        assertEquals("1", miretra.call("notifNewsCount", ""));
        assertEquals("3", miretra.call("notifCount", ""));

        assertEquals("OK", miretra.call("clearResultCount", "clear_notif"));
        assertEquals("OK", miretra.call("clearNewsCount", ""));
        assertEquals("0", miretra.call("notifCount", ""));
    }
}
