// Stand-in for the OneSignal Android SDK type of the same name, written from OneSignalPush's calls.
package com.onesignal.notifications;

public interface INotificationClickListener {
    void onClick(INotificationClickEvent event);
}
