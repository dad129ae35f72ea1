/*
 * Robolectric test that opens ResultActivity with url and title extras. It checks the title, the
 * loaded page, the bridge's refusal of main-screen commands, and back navigation within the page.
 */
package xyz.miretra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import xyz.miretra.components.WebPageNativeAPI;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    @Test
    public void showsPageWithTitleBridgeAndBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("url", "https://api.appserver.example/inapp/results/7").putExtra("title", "Result 7");
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        ShadowWebView view = shadowOf(activity.webPageView);

        assertEquals("Result 7", activity.getTitle().toString());
        assertEquals("https://api.appserver.example/inapp/results/7", view.getLastLoadedUrl());

        WebPageNativeAPI miretra = (WebPageNativeAPI) view.getJavascriptInterface("miretra");
        // Each command tied to the main screen is refused with its own error string.
        assertEquals("NOT_SUPPORTED_ACT", miretra.call("loadMainURL", "https://www.mainsite.example/"));
        assertEquals("FAIL_UNSUPPORTED_ACTIVITY", miretra.call("openResultWindow", "{}"));
        assertEquals("ERR_NOT_SUPPORTED", miretra.call("topMenuHeight", "80"));

        // With two history entries, back goes back once in the page instead of finishing.
        view.pushEntryToHistory("https://api.appserver.example/inapp/results/6");
        view.pushEntryToHistory("https://api.appserver.example/inapp/results/7");
        activity.onBackPressed();
        assertEquals(1, view.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
