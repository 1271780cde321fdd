// Stand-in for the OneSignal Android SDK type of the same name, written from OneSignalPush's calls.
package com.onesignal.notifications;

import org.json.JSONObject;

/**
 * The SDK interface declares many more getters, such as getNotificationId.
 */
public interface INotification {
    int getAndroidNotificationId();

    String getTitle();

    String getBody();

    JSONObject getAdditionalData();
}
