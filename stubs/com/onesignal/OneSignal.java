// Stand-in for the OneSignal Android SDK, written from OneSignalPush's calls. It does the SDK's work on
// the device (notifications on Android's NotificationManager, the user and the push subscription)
// without Google Play services, Firebase or OneSignal's servers. receive and click play the device's
// part: a notification arriving from the push service, and the user's tap on it.
package com.onesignal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.IDisplayableNotification;
import com.onesignal.notifications.INotification;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;
import com.onesignal.notifications.INotificationClickResult;
import com.onesignal.notifications.INotificationLifecycleListener;
import com.onesignal.user.subscriptions.IPushSubscriptionObserver;
import com.onesignal.user.subscriptions.PushSubscriptionChangedState;
import com.onesignal.user.subscriptions.PushSubscriptionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class OneSignal {
    private static final Debug debug = new Debug();
    // The SDK's state belongs to the app process: a call from another Application starts it afresh.
    private static Context app;
    private static String appId;
    private static Notifications notifications;
    private static User user;

    public static Debug getDebug() {
        return debug;
    }

    public static void initWithContext(Context context, String appId) {
        Context application = context.getApplicationContext();
        if (application != app) {
            app = application;
            notifications = new Notifications();
            user = new User();
        }
        OneSignal.appId = appId;
        // The subscription registers after this call returns, as the real one answers later.
        new Handler(Looper.getMainLooper()).post(user.pushSubscription::register);
    }

    public static boolean isInitialized() {
        return app != null;
    }

    public static String getAppId() {
        return appId;
    }

    public static Notifications getNotifications() {
        return notifications;
    }

    public static User getUser() {
        return user;
    }

    public static void login(String externalId) {
        // This stub only sets the external id on the same User; the SDK's login with a different
        // external id switches to that user.
        user.externalId = externalId;
    }

    public static void logout() {
        // This stub keeps the same User with its tags, emails and SMS numbers, whereas the SDK's
        // logout starts a new anonymous user.
        user.externalId = null;
    }

    public static final class Debug {
        /**
         * Starts at NONE in this stub, whereas the SDK's default log level is WARN.
         */
        private LogLevel logLevel = LogLevel.NONE;

        public LogLevel getLogLevel() {
            return logLevel;
        }

        public void setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
        }
    }

    public static final class Notifications {
        private final List<INotificationLifecycleListener> lifecycleListeners = new ArrayList<>();
        private final List<INotificationClickListener> clickListeners = new ArrayList<>();
        private final Map<Integer, Shown> shown = new HashMap<>();
        private int lastId;

        public void addForegroundLifecycleListener(INotificationLifecycleListener listener) {
            lifecycleListeners.add(listener);
        }

        public void addClickListener(INotificationClickListener listener) {
            clickListeners.add(listener);
        }

        public void removeNotification(int id) {
            manager().cancel(id);
            shown.remove(id);
        }

        public void clearAllNotifications() {
            for (int id : shown.keySet()) {
                manager().cancel(id);
            }
            shown.clear();
        }

        public boolean getPermission() {
            return app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }

        public void requestPermission(boolean fallbackToSettings, Continue<Boolean> continuation) {
            // This stub never shows the system prompt and ignores fallbackToSettings; it answers
            // at once with the current grant, while the SDK asks the user.
            continuation.resume(getPermission());
        }

        /** The device: a notification arrives from the push service. Returns its Android id. */
        public int receive(String title, String body, JSONObject data) {
            int id = ++lastId;
            NotificationManager manager = manager();
            manager.createNotificationChannel(new NotificationChannel("onesignal", "OneSignal", NotificationManager.IMPORTANCE_DEFAULT));
            manager.notify(id, new Notification.Builder(app, "onesignal").setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title).setContentText(body).build());
            shown.put(id, new Shown(id, title, body, data));
            for (INotificationLifecycleListener listener : lifecycleListeners) {
                Shown notification = shown.get(id).copy();
                listener.onWillDisplay(() -> notification);
            }
            return id;
        }

        /** The device's user taps a shown notification: its body when actionId is null, else that button. */
        public void click(int id, String actionId) {
            for (INotificationClickListener listener : clickListeners) {
                Shown notification = shown.get(id).copy();
                listener.onClick(new INotificationClickEvent() {
                    @Override
                    public INotification getNotification() {
                        return notification;
                    }

                    @Override
                    public INotificationClickResult getResult() {
                        return () -> actionId;
                    }
                });
            }
        }

        private static NotificationManager manager() {
            return app.getSystemService(NotificationManager.class);
        }
    }

    /** A shown notification; each listener gets its own copy, so one listener's changes stay its own. */
    private static final class Shown implements IDisplayableNotification {
        private final int id;
        private final String title;
        private final String body;
        private final JSONObject data;

        Shown(int id, String title, String body, JSONObject data) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.data = data;
        }

        Shown copy() {
            try {
                return new Shown(id, title, body, data == null ? null : new JSONObject(data.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int getAndroidNotificationId() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public JSONObject getAdditionalData() {
            return data;
        }
    }

    public static final class User {
        private final PushSubscription pushSubscription = new PushSubscription();
        private final Map<String, String> tags = new HashMap<>();
        public final List<String> emails = new ArrayList<>();
        public final List<String> smsNumbers = new ArrayList<>();
        private String externalId;

        public PushSubscription getPushSubscription() {
            return pushSubscription;
        }

        public String getExternalId() {
            return externalId;
        }

        public Map<String, String> getTags() {
            return tags;
        }

        public void addTag(String key, String value) {
            tags.put(key, value);
        }

        public void removeTag(String key) {
            tags.remove(key);
        }

        public void addEmail(String email) {
            emails.add(email);
        }

        public void addSms(String sms) {
            smsNumbers.add(sms);
        }
    }

    public static final class PushSubscription {
        private final List<IPushSubscriptionObserver> observers = new ArrayList<>();
        private String id;
        private String token;
        private boolean optedIn;

        public String getId() {
            return id;
        }

        public String getToken() {
            return token;
        }

        public boolean getOptedIn() {
            return optedIn;
        }

        public void addObserver(IPushSubscriptionObserver observer) {
            observers.add(observer);
        }

        public void optIn() {
            // This stub does not ask for notification permission, whereas the SDK's optIn prompts
            // for it when it is not yet granted.
            change(true);
        }

        public void optOut() {
            change(false);
        }

        private void register() {
            if (id == null) {
                id = UUID.randomUUID().toString();
                token = "token-" + UUID.randomUUID();
                change(true);
            }
        }

        private void change(boolean optedIn) {
            this.optedIn = optedIn;
            PushSubscriptionChangedState state = new PushSubscriptionChangedState(new PushSubscriptionState(id, token, optedIn));
            for (IPushSubscriptionObserver observer : observers) {
                observer.onPushSubscriptionChange(state);
            }
        }
    }
}
