// Stand-in for the OneSignal Android SDK type of the same name, written from OneSignalPush's calls.
package com.onesignal.notifications;

/**
 * The SDK interface also declares getUrl.
 */
public interface INotificationClickResult {
    /** The id of the button tapped, or null for a tap on the notification's body. */
    String getActionId();
}
