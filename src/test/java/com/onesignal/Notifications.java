package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

// Test helper: hands the app a notification as the SDK does, through the handlers it was given
public class Notifications {

    /**
     * Builds a payload with id test-id and title T. When data is given, it is placed under "a"
     * inside the custom JSON string.
     */
    public static OSNotification notification(JSONObject data) throws Exception {
        JSONObject custom = new JSONObject().put("i", "test-id");
        if(data != null) custom.put("a", data);
        return new OSNotification(new JSONObject().put("title", "T").put("custom", custom.toString()));
    }

    /**
     * Calls the app's registered foreground handler directly, which fails if none is registered.
     */
    public static void showInForeground(Context context, OSNotification n) throws Exception {
        OSNotificationController controller = new OSNotificationController(context, n, new JSONObject(n.getRawPayload()), false, false, 0L);
        OneSignal.notificationWillShowInForegroundHandler.notificationWillShowInForeground(
                new OSNotificationReceivedEvent(controller, n));
    }

    public static void open(OSNotification n) {
        OneSignal.notificationOpenedHandler.notificationOpened(new OSNotificationOpenedResult(n,
                new OSNotificationAction(OSNotificationAction.ActionType.Opened, null)));
    }

    /**
     * True while either handler is registered.
     */
    public static boolean handlersSet() {
        return OneSignal.notificationOpenedHandler != null || OneSignal.notificationWillShowInForegroundHandler != null;
    }

    // the app id that init was started with; here init waits for remote params that never come
    public static String appId() {
        return OneSignal.getDelayedInitParams().getAppId();
    }
}
