// Stand-in for the OneSignal Android SDK type of the same name, written from OneSignalPush's calls.
package com.onesignal.notifications;

public interface INotificationClickEvent {
    INotification getNotification();

    INotificationClickResult getResult();
}
