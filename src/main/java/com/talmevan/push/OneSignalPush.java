/*
 * Wraps the OneSignal push SDK as an App Inventor non-visible component. It offers blocks for
 * setup, permission, subscription, user identity and tags, and for sending notifications through
 * OneSignal's REST endpoint. The app id passed to Init is saved in one TinyDB namespace, so the
 * constructor can re-initialize on the next start and register the foreground, click and
 * subscription listeners. Those listeners move onto the UI thread before raising
 * NotificationReceived, ActionButtonClicked or PushSubscriptionChanged. The send methods build or
 * take a JSON body on a background thread, post it through sendNotif, and report NotificationSent
 * or NotificationSendFailed back on the UI thread.
 */
package com.talmevan.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.PermissionResultHandler;
import com.google.appinventor.components.runtime.TinyDB;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.JsonUtil;
import com.google.appinventor.components.runtime.util.YailDictionary;
import com.google.appinventor.components.runtime.util.YailList;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.IDisplayableNotification;
import com.onesignal.notifications.INotification;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;
import com.onesignal.notifications.INotificationClickResult;
import com.onesignal.notifications.INotificationLifecycleListener;
import com.onesignal.notifications.INotificationWillDisplayEvent;
import com.onesignal.user.subscriptions.IPushSubscriptionObserver;
import com.onesignal.user.subscriptions.PushSubscriptionChangedState;
import com.onesignal.user.subscriptions.PushSubscriptionState;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared by all blocks: context opens connections and initializes the SDK, tagDb
 * mirrors tags for GetTags, appIdDb keeps the app id across starts, and listenersAdded guards
 * listener registration.
 */
public class OneSignalPush extends AndroidNonvisibleComponent {
    private final Context context;
    /**
     * Local mirror of tags, keyed by tag name with the tag value. It is written only by SendTag
     * and RemoveTag, so GetTags sees only tags set through this component.
     */
    private final TinyDB tagDb;
    /**
     * Holds the single key "OneSignalappId". It is read by the constructor and by
     * SendToAllSubscribers and SendToSubsIDs to fill app_id, and written by Init.
     */
    private final TinyDB appIdDb;
    // Set once the listeners are registered, by the start or by the first Init, so none is added twice
    private boolean listenersAdded;
    public OneSignalPush(ComponentContainer container){
        super(container.$form());
        context = form.$context();
        tagDb = new TinyDB(container);
        // Its own namespace keeps tag entries apart from the app-id store, so GetTags never lists
        // the stored app id.
        tagDb.Namespace("OneSignalPush360"+context.getApplicationInfo().name);
        // Debug logging is switched on at construction, before any initialization, and is never
        // lowered.
        OneSignal.getDebug().setLogLevel(LogLevel.DEBUG);

        appIdDb = new TinyDB(container);
        appIdDb.Namespace("OneSignalappId"+context.getApplicationInfo().name);
        // Falls back to "" when nothing is stored. In that case the SDK is not initialized and no
        // listener is added until Init runs.
        String appid = (String) appIdDb.GetValue("OneSignalappId", "");
        // Re-initialize with the app id stored by a previous Init call
        if(!appid.isEmpty()){
            OneSignal.initWithContext(context, appid);
            // Set before the listeners are added, so a later Init in the same run only
            // re-initializes and saves the id.
            listenersAdded = true;

            // Reports notifications that arrive while the app is in the foreground
            OneSignal.getNotifications().addForegroundLifecycleListener(
                    new INotificationLifecycleListener() {
                        @Override
                        public void onWillDisplay(INotificationWillDisplayEvent event) {
                            IDisplayableNotification notification = event.getNotification();
                            final int id = notification.getAndroidNotificationId();
                            // A notification without additional data still yields an empty
                            // dictionary, never null. Unlike Init's listener, this one adds no
                            // title or body keys.
                            final JSONObject data = notification.getAdditionalData() != null ?
                                    notification.getAdditionalData() : new JSONObject();
                            // The event is raised on the UI thread, where App Inventor event
                            // handlers run.
                            form.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // If the conversion throws, the error is only printed and
                                        // no event fires for this notification.
                                        NotificationReceived(id, JsonUtil.getDictionaryFromJsonObject(data));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
            );

            // Click listener, registered only on this start-up path when a stored id exists.
            OneSignal.getNotifications().addClickListener(
                    new INotificationClickListener() {
                        @Override
                        public void onClick(INotificationClickEvent clickEvent) {
                            final INotificationClickResult result = clickEvent.getResult();
                            final INotification notification = clickEvent.getNotification();
                            final int id = notification.getAndroidNotificationId();
                            final JSONObject data = notification.getAdditionalData() != null ?
                                    notification.getAdditionalData() : new JSONObject();
                            form.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // String.valueOf turns a null action id into the text
                                        // "null", so handlers always receive a string.
                                        ActionButtonClicked(id, JsonUtil.getDictionaryFromJsonObject(data),String.valueOf(result.getActionId()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    }
            );

            OneSignal.getUser().getPushSubscription().addObserver(new IPushSubscriptionObserver() {
                @Override
                public void onPushSubscriptionChange(PushSubscriptionChangedState state) {
                    // Only the new state is reported; the previous state in the change object is
                    // ignored.
                    PushSubscriptionState current=state.getCurrent();
                    form.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PushSubscriptionChanged(current.getOptedIn(),current.getId(), current.getToken());
                        }
                    });


                }
            });

        }
    }





    /**
     * The first Init call (when the constructor found no stored id) registers the listeners. Later
     * calls only re-initialize the SDK and overwrite the stored id, so the listeners registered
     * earlier stay attached.
     */
    @SimpleFunction(
            description = "Initializes OneSignal with the given app id and reports its notifications and subscription.")
    public  void Init(String appid){
        //OneSignal Initialization
        OneSignal.initWithContext(context, appid);
        // Reached on repeat calls or after a start-up with a stored id. It saves the new id so the
        // next start and the send blocks use it.
        if (listenersAdded) {
            appIdDb.StoreValue("OneSignalappId", appid);
            return;
        }
        listenersAdded = true;

        // Reports notifications that arrive while the app is in the foreground, with title and body added
        OneSignal.getNotifications().addForegroundLifecycleListener(
                new INotificationLifecycleListener() {
                    @Override
                    public void onWillDisplay(INotificationWillDisplayEvent event) {
                        IDisplayableNotification notification = event.getNotification();
                        final int id = notification.getAndroidNotificationId();
                        final JSONObject data = notification.getAdditionalData() != null ?
                                notification.getAdditionalData() : new JSONObject();
                        form.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The title and body keys are written into the additional-data
                                    // object and replace any keys of the same name sent in the
                                    // payload. For example, data {"title":"x"} arrives with title
                                    // set to the notification's title.
                                    data.put("title", notification.getTitle());
                                    data.put("body", notification.getBody());
                                    NotificationReceived(id, JsonUtil.getDictionaryFromJsonObject(data));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
        );

        OneSignal.getNotifications().addClickListener(
                new INotificationClickListener() {
                    @Override
                    public void onClick(INotificationClickEvent clickEvent) {
                        // The result is captured here so the UI-thread runnable can read the
                        // action id later.
                        final INotificationClickResult result = clickEvent.getResult();
                        final INotification notification = clickEvent.getNotification();
                        final int id = notification.getAndroidNotificationId();
                        final JSONObject data = notification.getAdditionalData() != null ?
                                notification.getAdditionalData() : new JSONObject();
                        form.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Same title/body enrichment as the foreground listener, so
                                    // click events from this path carry the displayed text.
                                    data.put("title", notification.getTitle());
                                    data.put("body", notification.getBody());
                                    ActionButtonClicked(id, JsonUtil.getDictionaryFromJsonObject(data),String.valueOf(result.getActionId()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }
        );

        // Reports opt-in changes together with the current subscription id and token, which may
        // differ from what GetUserId returned earlier.
        OneSignal.getUser().getPushSubscription().addObserver(new IPushSubscriptionObserver() {
            @Override
            public void onPushSubscriptionChange(PushSubscriptionChangedState state) {
                PushSubscriptionState current=state.getCurrent();
                form.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PushSubscriptionChanged(current.getOptedIn(),current.getId(), current.getToken());
                    }
                });


            }
        });
        // Saved only after the first registration, so the constructor on the next start both
        // re-initializes and re-registers the listeners.
        appIdDb.StoreValue("OneSignalappId", appid);
    }


    @SimpleEvent
    public  void NotificationReceived(int id, YailDictionary data){
        // The id is the Android notification id, the same value RemoveNotification expects.
        EventDispatcher.dispatchEvent(this, "NotificationReceived",id, data);
    }

    @SimpleEvent
    public  void ActionButtonClicked(int id, YailDictionary data, String actionId){
        // The actionId string is passed through exactly as the click listeners formatted it.
        EventDispatcher.dispatchEvent(this, "ActionButtonClicked", id,data, actionId);
    }

    @SimpleFunction
    public  void RemoveNotification(int id){
        // Takes the Android notification id delivered by NotificationReceived or
        // ActionButtonClicked.
        OneSignal.getNotifications().removeNotification(id);
    }

    @SimpleFunction
    public  void ClearAllNotifications(){
        OneSignal.getNotifications().clearAllNotifications();
    }

    @SimpleFunction
    public void AskNotificationPermission(){
        // The handler is empty, so the result of this form-level request is not reported to the
        // app.
        form.askPermission("android.permission.POST_NOTIFICATIONS", new PermissionResultHandler() {
            @Override
            public void HandlePermissionResponse(String permission, boolean granted) {

            }
        });

        // OneSignal's own request follows. The flag lets it fall back to the system settings
        // screen, and Continue.none() discards the outcome, so callers must check
        // IsPermissionGranted afterwards.
        OneSignal.getNotifications().requestPermission(true, Continue.none());
    }
    @SimpleFunction
    public  boolean IsPermissionGranted(){
        // Reads the current permission state at call time; it does not prompt.
        return OneSignal.getNotifications().getPermission();
    }
    @SimpleFunction
    public  boolean IsInitialized(){
        // Reflects the SDK's state, which is true after the constructor's re-initialization even
        // if Init has not run yet in this session.
        return OneSignal.isInitialized();
    }
    @SimpleFunction
    public  void Login(String id){
        // Links this device's OneSignal user to the given external id. Logout undoes it.
        OneSignal.login(id);
    }

    @SimpleFunction
    public String GetUserId(){
        // Returns the push subscription id, which is the kind of id SendToSubsIDs sends in
        // include_subscription_ids.
        return  OneSignal.getUser().getPushSubscription().getId();
    }

    @SimpleFunction
    public String GetPushToken(){
        // The token comes from the push subscription, the same value passed to
        // PushSubscriptionChanged.
        return OneSignal.getUser().getPushSubscription().getToken();
    }

    @SimpleEvent
    public void PushSubscriptionChanged(boolean OptedIn, String id, String token){
        EventDispatcher.dispatchEvent(this, "PushSubscriptionChanged",OptedIn, id, token);
    }

    @SimpleFunction
    public  void SendTag(String key, String Value){
        // The tag is sent to OneSignal and then mirrored locally; a second call with the same key
        // replaces the stored value.
        OneSignal.getUser().addTag(key, Value);
        tagDb.StoreValue(key, Value);
    }

    @SimpleFunction
    public  void RemoveTag(String key){
        OneSignal.getUser().removeTag(key);
        // Clears only the local entry for this key; other mirrored tags stay.
        tagDb.ClearTag(key);
    }

    @SimpleFunction
    public YailList GetTags(){
        // TinyDB.GetTags lists the stored keys, so the result holds tag names without their
        // values.
        return YailList.makeList((List) tagDb.GetTags());
    }


    @SimpleFunction
    public  void PushOptIn(){
        // Any resulting change is reported through the PushSubscriptionChanged observer, if
        // listeners were registered.
        OneSignal.getUser().getPushSubscription().optIn();
    }

    @SimpleFunction
    public  void PushOptOut(){
        OneSignal.getUser().getPushSubscription().optOut();
    }

    @SimpleFunction
    public  boolean IsSubscribed(){
        // Reports the subscription's current opted-in flag, which PushOptIn and PushOptOut change.
        return OneSignal.getUser().getPushSubscription().getOptedIn();
    }

    @SimpleFunction
    public  void Logout(){
        // Ends the login session started by Login.
        OneSignal.logout();
    }

    @SimpleProperty
    public  void Email(String email){
        // An empty string is ignored, so setting the property to "" does not remove an email that
        // was added before.
        if (!email.isEmpty()) {
            OneSignal.getUser().addEmail(email);
        }
    }

    @SimpleProperty
    public  void Sms(String sms){
        // Same rule as Email: only non-empty values are added.
        if (!sms.isEmpty()) {
            OneSignal.getUser().addSms(sms);
        }
    }
    @SimpleFunction
    public void SendToAllSubscribers(final String apikey, final String title, final String Message, final String largaico,final YailDictionary data ){
        // Runs off the UI thread because sendNotif blocks on network I/O.
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                StringBuilder content = new StringBuilder();
                // app_id comes from the value Init stored in appIdDb. It is empty if Init has never
                // run. JSONObject.quote escapes the user text so quotes or newlines cannot break
                // the JSON body.
                content.append("{\"app_id\": " + JSONObject.quote(String.valueOf(appIdDb.GetValue("OneSignalappId", ""))) + ",\n");
                // For example, title "Hi" and Message "Sale" with no icon or data give {"app_id":
                // <stored id>, "contents": {"en": "Sale"}, "headings": {"en": "Hi"},
                // "included_segments": "Total Subscriptions"}.
                content.append("\"contents\": {\"en\": " + JSONObject.quote(Message) + "},\n");
                content.append("\"headings\": {\"en\": " + JSONObject.quote(title) + "},\n");
                content.append("\"included_segments\": \"Total Subscriptions\"");
                if(!largaico.isEmpty()){
                    content.append(",\n \"large_icon\":" + JSONObject.quote(largaico));
                }
                if(!data.isEmpty()){
                    // The dictionary is inserted through its own string form, unquoted, so that
                    // text becomes the data value as is.
                    content.append(",\n \"data\":" + data);
                }
                content.append("}");
                sendNotif(apikey, content.toString());
            }
        });

    }

    /**
     * Unlike SendToAllSubscribers, data here is a JSON text, and ids lists subscription ids such
     * as those from GetUserId.
     */
    @SimpleFunction
    public void SendToSubsIDs(final String apikey,final YailList ids, final String title, final String Message,final String largaico,final String data){
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                // An empty id list sends nothing and raises no event.
                if (!ids.isEmpty()) {
                    StringBuilder content = new StringBuilder();
                    content.append("{\"app_id\": " + JSONObject.quote(String.valueOf(appIdDb.GetValue("OneSignalappId", ""))) + ",\n");
                    content.append("\"contents\": {\"en\": " + JSONObject.quote(Message) + "},\n");
                    content.append("\"headings\": {\"en\": " + JSONObject.quote(title) + "},\n");
                    // Each id becomes its own quoted array element
                    content.append("\"include_subscription_ids\":[" + TextUtils.join(",", quoteAll(ids.toStringArray())) + "]\n");
                    if (!largaico.isEmpty()) {
                        content.append(",\"large_icon\":" + JSONObject.quote(largaico) + " ");
                    }
                    if (!data.isEmpty()) {
                        final String dataJson;
                        try {
                            // Parsing and re-serializing checks that data is a JSON object.
                            // Invalid text raises NotificationSendFailed and ends the run before
                            // any request is made.
                            dataJson = new JSONObject(data).toString();
                        } catch (final JSONException e) {
                            form.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NotificationSendFailed(e.getMessage());
                                }
                            });
                            return;
                        }
                        content.append( ",\n \"data\":" + dataJson);
                    }
                    content.append(" }");
                    sendNotif(apikey, content.toString());
                }
            }
        });
    }


    /**
     * Returns a new array of the same length, with each value wrapped in double quotes and escaped
     * by JSONObject.quote.
     */
    private static String[] quoteAll(String[] values) {
        String[] quoted = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            quoted[i] = JSONObject.quote(values[i]);
        }
        return quoted;
    }

    /**
     * The body is sent on a background thread like the other send blocks, and its result is
     * reported through the same two events.
     */
    @SimpleFunction
    public  void SendCustomNotif(final String apikey, final String jsonString){
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {

                    // The text is posted unchanged, so the caller must include app_id and every
                    // other field. Nothing from appIdDb is added here.
                    sendNotif(apikey, jsonString);

            }
        });
    }

    /**
     * Runs on the background thread started by a send block. It blocks until the server answers,
     * then raises exactly one of NotificationSent or NotificationSendFailed on the UI thread.
     */
    private void sendNotif(String apiKey, String content) {

        try {

            // 1. URL, set by the system property onesignal.api.url
            URL url = new URL(System.getProperty("onesignal.api.url", "https://onesignal.com/api/v1/notifications"));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            // 2. Enable input & output streams
            con.setDoInput(true);
            con.setDoOutput(true);

            // 3. Set some headers
            con.setRequestProperty("accept", "application/json");
            // The REST key is sent as given after "Basic ", with no encoding added here.
            con.setRequestProperty("Authorization", "Basic " + apiKey);
            con.setRequestProperty("content-type", "application/json");

            // 4. Set method
            con.setRequestMethod("POST");

            // 5. Add JSON data into POST request body
            byte[] outputInBytes = content.getBytes("UTF-8");
            // The length is counted in UTF-8 bytes, not characters: "é" counts as 2, so the
            // declared length matches what is written.
            con.setFixedLengthStreamingMode(outputInBytes.length);
            OutputStream os = con.getOutputStream();
            os.write(outputInBytes);

            // 6. Get the response
            int responseCode = con.getResponseCode();
            // Only 200 counts as success; any other status, including other 2xx codes, goes to the
            // failure path.
            if(responseCode == 200){
                form.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationSent();
                    }
                });
            } else {
                // A response with no body has no error stream. Its empty text is reported as not JSON.
                String responseContent = con.getErrorStream() == null ? "" : getResponseContent(con);
                Log.d("OneSignalPush",responseContent);

                // A body that is not JSON throws JSONException, which the catch below turns into
                // NotificationSendFailed.
                JSONObject responseJSON = new JSONObject(responseContent);

                // Only the first entry of the "errors" array is reported. A response without that
                // array throws JSONException and is reported through the catch instead.
                String errorText = responseJSON.getJSONArray("errors").getString(0);

                form.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationSendFailed(errorText);
                    }
                });
            }
        } catch (IOException | JSONException e) {
            form.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NotificationSendFailed(e.getMessage());
                }
            });
        }
    }

    private static String getResponseContent(HttpURLConnection connection) throws IOException {
        String encoding = connection.getContentEncoding();
        if (encoding == null) {
            encoding = "UTF-8";
        }

        // Reads the error stream, so this is only meant for non-success responses where that
        // stream exists.
        InputStreamReader reader = new InputStreamReader(connection.getErrorStream(), encoding);

        try {
            // The content length only sizes the builder up front; -1 means unknown and leaves the
            // default capacity.
            int contentLength = connection.getContentLength();
            StringBuilder sb = (contentLength != -1)
                    ? new StringBuilder(contentLength)
                    : new StringBuilder();

            char[] buf = new char[2048];
            int read;

            // Reads up to 2048 characters at a time until the end of the stream.
            while ((read = reader.read(buf)) != -1) {
                sb.append(buf, 0, read);
            }

            return sb.toString();
        } finally {
            // The reader is closed even when a read fails, and the IOException still reaches the
            // caller.
            reader.close();
        }
    }

    @SimpleEvent
    public  void NotificationSent(){
        // Raised on the UI thread by sendNotif after a 200 response.
        EventDispatcher.dispatchEvent(this, "NotificationSent");
    }

    @SimpleEvent
    public  void NotificationSendFailed(String reason){
        // The reason is the server's first error text, a JSON parse message, or an I/O error
        // message.
        EventDispatcher.dispatchEvent(this, "NotificationSendFailed", reason);
    }

}
