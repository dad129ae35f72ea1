/*
 * Robolectric tests for the static helpers in Utils: preferences, dialogs, app identity, URL
 * helpers, dates, cache deletion and logging. Dialog tests take the latest dialog from
 * ShadowDialog and click its buttons, idling the main looper so that the click listeners run.
 */
package xyz.miretra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesAreReadBack() {
        Utils.savePrefString(context, "name", "Ann");
        Utils.savePrefLong(context, "count", 7);
        assertEquals("Ann", Utils.getPrefString(context, "name"));
        assertEquals(7, Utils.getPrefLong(context, "count"));

        // getOnGoingShipment returns null until the ongoing_shipment preference holds JSON, and
        // then parses it.
        assertNull(Utils.getOnGoingShipment(context));
        Utils.savePrefString(context, "ongoing_shipment", "{\"id\":5}");
        assertEquals(5, Utils.getOnGoingShipment(context).optInt("id"));
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void click(AlertDialog dialog, int button) {
        // AlertDialog delivers button clicks through a handler message, so idling runs the
        // listener before answers are checked.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogsAreTitledAndAnswer() {
        Activity activity = Robolectric.setupActivity(ResultActivity.class);
        List<String> answers = new ArrayList<>();

        Utils.alert(activity, "Saved", (dialog, which) -> answers.add("alert"));
        AlertDialog alert = latestDialog();
        // alert shows a fixed title, the given message and an OK button, whose click adds "alert".
        assertEquals("Miretra", text(alert, androidx.appcompat.R.id.alertTitle));
        assertEquals("Saved", text(alert, android.R.id.message));
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(alert, DialogInterface.BUTTON_POSITIVE);

        Utils.confirm(activity, "Delete?", null);
        AlertDialog confirm = latestDialog();
        assertEquals("Cancel", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // confirm accepts a null listener, and the back key dismisses it.
        confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(confirm.isShowing());

        Utils.prompt(activity, "Name?", answers::add);
        AlertDialog prompt = latestDialog();
        // The prompt's EditText is the first child of a container inside the dialog's custom
        // panel; the typed text reaches the callback on OK.
        ViewGroup container = (ViewGroup) ((ViewGroup) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) container.getChildAt(0)).setText("Ann");
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("alert", "Ann"), answers);
    }

    @Test
    public void appIdentityComesFromManifest() {
        // Values come from the build's version name and code, and the user agent is the given
        // string plus a suffix ending in the version code.
        assertEquals("1.0.5", Utils.getAppVersion(context));
        assertEquals(11, Utils.getAppVersionCode(context));
        assertEquals("UA Miretra-WV/11", Utils.HttpUserAgent(context, "UA"));
    }

    @Test
    public void urlHelpers() throws Exception {
        assertEquals(BuildConfig.SERVER_URL + "&p=1", Utils.endpointURL("&p=1"));
        assertTrue(Utils.urlIsOnDomain(BuildConfig.SERVER_URL.toUpperCase() + "&p=1"));
        assertFalse(Utils.urlIsOnDomain("https://other.example/"));
        assertFalse(Utils.urlIsOnDomain(null));
        assertEquals("mainsite.example", Utils.getDomainName(" https://WWW.mainsite.example/m "));

        Map<String, String> map = new LinkedHashMap<>();
        map.put("q", "a b&c");
        map.put("n", "1");
        // LinkedHashMap keeps insertion order. Values are form-encoded, so a space becomes + and &
        // becomes %26, and every pair, including the last, is followed by &.
        assertEquals("q=a+b%26c&n=1&", Utils.mapToUrlQuery(map));
        // mapToBundle keeps the raw value, not the encoded one.
        assertEquals("a b&c", Utils.mapToBundle(map).getString("q"));

        Activity activity = Robolectric.setupActivity(ResultActivity.class);
        Utils.openURL(activity, "https://other.example/x");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://other.example/x", intent.getDataString());

        // With activity checking on, no handler resolves the mailto intent, and openURL answers
        // ERR_NOT_SUPPORTED.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("ERR_NOT_SUPPORTED", Utils.openURL(activity, "mailto:ann@mail.example"));
    }

    @Test
    public void datesAreFormatted() {
        assertTrue(Utils.timestampWithTz().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d [+-]\\d\\d:?\\d\\d"));
        // The default format drops the seconds, a pattern can replace it, and input in a
        // day/month/year layout yields INVALID DATE.
        assertEquals("05 Mar 2024 14:07", Utils.formatDate("2024-03-05 14:07:09"));
        assertEquals("2024/03/05", Utils.formatDate("2024-03-05 14:07:09", "yyyy/MM/dd"));
        assertEquals("INVALID DATE", Utils.formatDate("05/03/2024"));
    }

    @Test
    public void cacheIsDeletedAndExceptionsLogged() throws Exception {
        File file = new File(context.getCacheDir(), "pages/page.html");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // deleteCache removes nested files, and deleteDir returns false for a missing directory.
        Utils.deleteCache(context);
        assertFalse(file.exists());
        assertFalse(Utils.deleteDir(new File(context.getCacheDir(), "missing")));

        Utils.logException(new IllegalStateException("boom"));
        // logException logs under the app.utils tag, with the exception's class name and message
        // in the text.
        assertTrue(ShadowLog.getLogsForTag("app.utils").get(0).msg.contains("IllegalStateException: boom"));
    }
}
