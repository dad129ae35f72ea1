/*
 * Static helpers for the app: typed access to one shared-preference file, stock dialogs built on a
 * common builder, app version lookup, URL and user-agent strings, date formatting, recursive cache
 * deletion and logging. They keep no state of their own; persistent values all go through
 * getSharedPreferences, so every reader and writer uses the same file.
 */
package xyz.miretra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import xyz.miretra.components.IStringCallback;

public class Utils {

    /**
     * The file is named after MainActivity's full class name, so the same file is used whatever
     * context is passed.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    public static String getPrefString(Context context, String name) {
        return getPrefString(context, name, "");
    }
    public static String getPrefString(Context context, String name, String defaultValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString(name, defaultValue);
    }

    /**
     * Missing keys read as 0, which lets the notification counters start from zero.
     */
    public static long getPrefLong(Context context, String name) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getLong(name, 0);
    }

    /**
     * commit writes synchronously and returns whether it succeeded, so the calling thread waits
     * for the write.
     */
    public static boolean savePrefLong(Context context, String name, long value) {
        SharedPreferences longPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = longPreferences.edit();

        editor.putLong(name, value);
        return editor.commit();
    }

    public static boolean savePrefString(Context context, String name, String value) {
        SharedPreferences stringPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = stringPreferences.edit();

        editor.putString(name, value);
        return editor.commit();
    }

    /**
     * The dialog is not cancelable, so touching outside does nothing, but the key listener still
     * dismisses it on the back key and consumes that key; other keys pass through.
     */
    public static AlertDialog.Builder createDialogBuilder(Context c) {
        AlertDialog.Builder ad = new AlertDialog.Builder(c);
        ad.setTitle(c.getString(R.string.app_name))
                .setCancelable(false);
        ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        return ad;
    }

    public static void alert(Context context, String message) {
        Utils.alert(context, message, null);
    }

    /**
     * The callback, when given, runs before the dialog is dismissed and receives the positive
     * button's arguments.
     */
    public static void alert(Context context, String message, DialogInterface.OnClickListener callback) {
        AlertDialog.Builder alert = Utils.createDialogBuilder(context);

        alert.setMessage(message).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(callback != null) callback.onClick(dialog, which);
                dialog.dismiss();
            }
        })
        .show();
    }

    /**
     * Only the positive button runs yesCallback; cancel just dismisses.
     */
    public static void confirm(Context context, String message, DialogInterface.OnClickListener yesCallback) {
        AlertDialog.Builder alert = Utils.createDialogBuilder(context);

        alert.setMessage(message)
                .setPositiveButton(R.string.okay, yesCallback)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The input sits in a FrameLayout so its side margins apply; those margins are 20 raw pixels,
     * not dp. The callback gets the text only on OK, after dismissal; cancel and back never call
     * it.
     */
    public static void prompt(Context context, String message, IStringCallback callback) {
        final AppCompatEditText editText = new AppCompatEditText(context);
        FrameLayout container = new FrameLayout(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
        params.setMargins(20, 0, 20, 0);
        editText.setLayoutParams(params);
        container.addView(editText);

        AlertDialog.Builder alert = Utils.createDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if(callback != null) {
                            String value = editText.getText().toString();
                            callback.onCallback(value);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.setView(container);
        alert.show();
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Appends subpath to SERVER_URL as given, with no separator added.
     */
    public static String endpointURL(String subpath) {
        String serverURL = BuildConfig.SERVER_URL;
        return String.format("%s%s", serverURL, subpath);
    }
    public static boolean urlIsOnDomain(String url) {
        // A prefix test only: url is lowercased but SERVER_URL is compared exactly as written, and
        // null gives false.
        return (url != null) && url.toLowerCase().startsWith(BuildConfig.SERVER_URL);
    }

    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url.trim().toLowerCase());
        String domain = uri.getHost();

        return domain != null && domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    /**
     * Appends Miretra-WV/ and the installed version code after a space, so ua X with version code
     * 11 gives X Miretra-WV/11.
     */
    public static String HttpUserAgent(Context context, String ua) {
        String appVersion = "Miretra-WV/" + getAppVersionCode(context);
        return String.format("%s %s", ua, appVersion);
    }

    /**
     * With an empty ua the result begins with the space before Miretra-WV.
     */
    public static String HttpUserAgent(Context context) {
        return HttpUserAgent(context, "");
    }

    /**
     * Copies each entry as a string value under the same key.
     */
    public static Bundle mapToBundle(Map<String, String> map){
        Bundle bundle = new Bundle();
        Set<String> keys  = map.keySet();
        for(String key: keys){
            bundle.putString(key, map.get(key));
        }
        return bundle;
    }

    /**
     * Each pair is written as key=value followed by &, so a map of a to x y gives a=x+y& with a
     * trailing ampersand. Only values are URL-encoded as UTF-8; keys go in raw. A pair whose value
     * cannot be encoded, such as null, is skipped without notice, and pair order follows the map's
     * key order.
     */
    public static String mapToUrlQuery(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        Set<String> keys = map.keySet();

        for(String key: keys) {
            try {
                String value = URLEncoder.encode(map.get(key), "UTF8" );
                sb.append(key);
                sb.append("=");
                sb.append(value);
                sb.append("&");
            } catch(Exception e) {}
        }
        return sb.toString();
    }

    /**
     * Returns an empty string when some app accepts the view intent and ERR_NOT_SUPPORTED when
     * none does.
     */
    public static String openURL(Activity a, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            a.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            return "ERR_NOT_SUPPORTED";
        }
        return "";
    }

    /**
     * Returns null when nothing is stored under ongoing_shipment, since the empty default is not
     * valid JSON, or when the stored text fails to parse.
     */
    public static JSONObject getOnGoingShipment(Context context) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(Utils.getPrefString(context, "ongoing_shipment"));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Current local time formatted in the default locale, with the zone offset appended.
     */
    public static String timestampWithTz() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZZ", Locale.getDefault());
        Date date = new Date();

        return sdf.format(date);
    }

    /**
     * dateStr must match yyyy-MM-dd HH:mm:ss in the default time zone; text that fails to parse
     * gives INVALID DATE instead of an exception.
     */
    public static String formatDate(String dateStr, String format) throws ParseException {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = sdf.parse(dateStr);

            return formatDate(date, format);
        } catch(java.text.ParseException e) {
            e.printStackTrace();
        }

        return "INVALID DATE";
    }

    public static String formatDate(String dateStr) throws ParseException {
        return formatDate(dateStr, "dd MMM yyyy HH:mm");
    }

    public static String formatDate(Date date) {
        return formatDate(date, "dd MMM yyyy HH:mm");
    }

    /**
     * The pattern is read by Android's DateFormat.format, not by SimpleDateFormat.
     */
    public static String formatDate(Date date, String format) {
        return DateFormat.format(format, date).toString();
    }

    /**
     * Deletes the cache directory itself along with its contents; errors are printed and not
     * reported to the caller.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first and stops at the first entry that cannot be deleted, returning false and
     * leaving the rest in place; null, or a path that is neither file nor directory, gives false.
     */
    public static boolean deleteDir(File dir) {
        if(dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for(int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if(!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Logs at info level under tag app.utils; o must not be null, since toString is called on it.
     */
    public static void stdout(Object o) {
        Log.i("app.utils", o.toString());
    }

    /**
     * Logs at error level, under a different tag than stdout.
     */
    public static void stderr(Object o) {
        Log.e("lex.utils", o.toString());
    }

    /**
     * Returns the same trace text printStackTrace would print, causes included.
     */
    public static String exceptionStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Goes through stdout, so it logs at info level.
     */
    public static void log(String text) {
        stdout(text);
    }

    /**
     * Logs the whole stack trace as one info entry, not at error level.
     */
    public static void logException(Exception e) {
        log(exceptionStackTrace(e));
    }
}
