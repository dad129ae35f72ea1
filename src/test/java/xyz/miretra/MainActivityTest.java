package xyz.miretra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.onesignal.Notifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTopMenuThenMainPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView top = shadowOf(activity.topmenuPage);
        ShadowWebView main = shadowOf(activity.webPageView);

        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(BuildConfig.ONESIGNAL_APPID, Notifications.appId());
        assertEquals(BuildConfig.MENU_SERVER_URL, top.getLastLoadedUrl());
        assertTrue(top.getJavascriptInterface("miretra") instanceof BrowserNativeAPI);
        assertNull(main.getLastLoadedUrl());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(BuildConfig.SERVER_URL, main.getLastLoadedUrl());
    }
}
