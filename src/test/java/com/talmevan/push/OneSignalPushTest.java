package com.talmevan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.os.Looper;

import com.google.appinventor.components.runtime.util.YailDictionary;
import com.google.appinventor.components.runtime.util.YailList;
import com.onesignal.OneSignal;
import com.onesignal.api.NotificationsServer;
import com.onesignal.debug.LogLevel;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneSignalPushTest {
    private static final String APP = "test-app-id";
    private static final String KEY = "test-rest-key";
    /**
     * The data {"k":"v"} as NotificationReceived and ActionButtonClicked report it, with the
     * notification's title and body added after its own key.
     */
    private static final String RECEIVED = "{\"k\":\"v\",\"title\":\"Title\",\"body\":\"Message\"}";
    private NotificationsServer server;
    private Example.Screen screen;
    private OneSignalPush push;

    @Before
    public void start() throws Exception {
        // A new server on a free port for each test; the property is set again because
        // sendFailures points it elsewhere.
        server = new NotificationsServer(APP, KEY);
        System.setProperty("onesignal.api.url", server.url());
        screen = Robolectric.buildActivity(Example.Screen.class).setup().get();
        push = screen.OneSignalPush1;
    }

    @After
    public void stop() {
        server.stop();
    }

    private List<Object> init() throws Exception {
        push.Init(APP);
        // Its arguments are the opted-in flag, the subscription id and the push token, in that
        // order.
        return screen.await("PushSubscriptionChanged");
    }

    private List<Object> received(String title, String body, String data) throws Exception {
        OneSignal.getNotifications().receive(title, body, data == null ? null : new JSONObject(data));
        return screen.await("NotificationReceived");
    }

    @Test
    public void initReportsTheSubscription() throws Exception {
        List<Object> changed = init();
        assertTrue(push.IsInitialized());
        assertNotNull(push.GetUserId());
        assertEquals(Arrays.asList(true, push.GetUserId(), push.GetPushToken()), changed);
    }

    @Test
    public void startWithAStoredAppIdInitializesAndPassesTheDataAlone() throws Exception {
        init();
        // Lowered so that the next assertion can see the new screen's component raise it again
        // before any Init on that screen.
        OneSignal.getDebug().setLogLevel(LogLevel.NONE);
        Example.Screen next = Robolectric.buildActivity(Example.Screen.class).setup().get();
        assertEquals(LogLevel.DEBUG, OneSignal.getDebug().getLogLevel());
        next.OneSignalPush1.Init(APP);
        received("Title", "Message", "{\"k\":\"v\"}");
        // On this screen the data arrives alone, without the title and body keys that RECEIVED
        // has.
        assertEquals("{\"k\":\"v\"}", next.await("NotificationReceived").get(1).toString());
        // Despite creation and an explicit Init, exactly one event reached this screen.
        assertTrue(next.events.isEmpty());
    }

    @Test
    public void notificationReceivedAddsTitleAndBody() throws Exception {
        init();
        push.Init(APP);
        List<Object> event = received("Title", "Message", "{\"k\":\"v\"}");
        assertEquals(1, event.get(0));
        assertEquals(RECEIVED, event.get(1).toString());
        assertEquals("{\"title\":\"T\",\"body\":\"B\"}", received("T", "B", null).get(1).toString());
    }

    @Test
    public void actionButtonClickedOnTheBodyAndOnAButton() throws Exception {
        init();
        int id = (Integer) received("Title", "Message", "{\"k\":\"v\"}").get(0);
        OneSignal.getNotifications().click(id, null);
        List<Object> event = screen.await("ActionButtonClicked");
        assertEquals(id, event.get(0));
        assertEquals(RECEIVED, event.get(1).toString());
        // For a tap on the body, the button id arrives as the text "null", not as a null value.
        assertEquals("null", event.get(2));
        OneSignal.getNotifications().click(id, "reply");
        assertEquals("reply", screen.await("ActionButtonClicked").get(2));
    }

    @Test
    public void removeAndClearNotifications() throws Exception {
        init();
        NotificationManager manager = screen.getSystemService(NotificationManager.class);
        int first = (Integer) received("1", "1", null).get(0);
        received("2", "2", null);
        received("3", "3", null);
        push.RemoveNotification(first);
        // Three shown, one removed by its id: two remain.
        assertEquals(2, manager.getActiveNotifications().length);
        push.ClearAllNotifications();
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void notificationPermission() throws Exception {
        init();
        assertFalse(push.IsPermissionGranted());
        push.AskNotificationPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // IsPermissionGranted reads the grant when called, so no permission result has to arrive
        // first.
        assertTrue(push.IsPermissionGranted());
    }

    @Test
    public void loginAndLogout() throws Exception {
        init();
        push.Login("user-7");
        assertEquals("user-7", OneSignal.getUser().getExternalId());
        push.Logout();
        assertNull(OneSignal.getUser().getExternalId());
    }

    @Test
    public void tagsAreMirroredWithoutTheAppId() throws Exception {
        init();
        push.SendTag("a", "1");
        push.SendTag("b", "2");
        push.RemoveTag("a");
        // GetTags lists only b, and the SDK's own map must agree with it.
        assertEquals(List.of("b"), push.GetTags());
        assertEquals(Map.of("b", "2"), OneSignal.getUser().getTags());
    }

    @Test
    public void pushOptOutAndOptIn() throws Exception {
        init();
        push.PushOptOut();
        assertFalse(push.IsSubscribed());
        assertEquals(false, screen.await("PushSubscriptionChanged").get(0));
        push.PushOptIn();
        assertTrue(push.IsSubscribed());
        assertEquals(true, screen.await("PushSubscriptionChanged").get(0));
    }

    @Test
    public void emailAndSmsAddNothingWhenEmpty() throws Exception {
        init();
        // Empty text never reaches the SDK, so each list holds only the real entry.
        push.Email("");
        push.Sms("");
        push.Email("user@example.com");
        push.Sms("+15550100");
        assertEquals(List.of("user@example.com"), OneSignal.getUser().emails);
        assertEquals(List.of("+15550100"), OneSignal.getUser().smsNumbers);
    }

    @Test
    public void sendToSubsIDsDeliversWithTheData() throws Exception {
        init();
        push.SendToSubsIDs(KEY, YailList.makeList(List.of(push.GetUserId())), "Title", "Message", "", "{\"k\":\"v\"}");
        // NotificationSent follows the server's answer; NotificationReceived follows once the main
        // looper runs the delivery the server posted.
        screen.await("NotificationSent");
        assertEquals(RECEIVED, screen.await("NotificationReceived").get(1).toString());
    }

    @Test
    public void sendToAllSubscribersDeliversTheDictionary() throws Exception {
        init();
        YailDictionary data = new YailDictionary();
        data.put("k", "v");
        push.SendToAllSubscribers(KEY, "Title", "Message", "icon.png", data);
        screen.await("NotificationSent");
        assertEquals(RECEIVED, screen.await("NotificationReceived").get(1).toString());
    }

    @Test
    public void sendCustomNotifPostsTheTextUnchanged() throws Exception {
        init();
        // The raw body names a segment, which the local server treats as targeting this device; it
        // has no data key, so only title and body come back.
        push.SendCustomNotif(KEY, "{\"app_id\":\"" + APP + "\",\"contents\":{\"en\":\"Message\"},"
                + "\"headings\":{\"en\":\"Title\"},\"included_segments\":[\"Total Subscriptions\"]}");
        screen.await("NotificationSent");
        assertEquals("{\"title\":\"Title\",\"body\":\"Message\"}", screen.await("NotificationReceived").get(1).toString());
    }

    @Test
    public void sendFailures() throws Exception {
        init();
        YailList ids = YailList.makeList(List.of(push.GetUserId()));
        push.SendToSubsIDs("wrong-key", ids, "Title", "Message", "", "");
        assertTrue(screen.await("NotificationSendFailed").get(0).toString().startsWith("Access denied"));

        // Counted now, to show that the next two sends never reach the server.
        int requests = server.requests();
        // Data that is JSON but not an object fails before any request, with org.json's conversion
        // message.
        push.SendToSubsIDs(KEY, ids, "Title", "Message", "", "[1]");
        assertTrue(screen.await("NotificationSendFailed").get(0).toString().startsWith("Value [1] "));
        push.SendToSubsIDs(KEY, YailList.makeList(List.of()), "Title", "Message", "", "");
        // Waits for any background send and its posted event before checking that nothing came.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.events.isEmpty());
        assertEquals(requests, server.requests());

        // A path the server does not serve returns HttpServer's HTML 404 page, which fails to
        // parse as JSON; the new URL takes effect on the very next send.
        System.setProperty("onesignal.api.url", server.url().replace("/api/v1/notifications", "/elsewhere"));
        push.SendToSubsIDs(KEY, ids, "Title", "Message", "", "");
        assertTrue(screen.await("NotificationSendFailed").get(0).toString().startsWith("Value <h1>404 "));

        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 500 answer with no body leaves empty text to parse, hence End of input.
        empty.createContext("/", exchange -> exchange.sendResponseHeaders(500, -1));
        empty.start();
        System.setProperty("onesignal.api.url", "http://127.0.0.1:" + empty.getAddress().getPort() + "/");
        push.SendToSubsIDs(KEY, ids, "Title", "Message", "", "");
        assertTrue(screen.await("NotificationSendFailed").get(0).toString().startsWith("End of input"));
        empty.stop(0);

        // The right URL, but the server is closed, so the connection itself fails and the event
        // carries just that message.
        System.setProperty("onesignal.api.url", server.url());
        server.stop();
        push.SendToSubsIDs(KEY, ids, "Title", "Message", "", "");
        assertEquals("Connection refused", screen.await("NotificationSendFailed").get(0));
    }
}
