package com.talmevan.push;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.YailList;
import com.onesignal.OneSignal;
import com.onesignal.api.NotificationsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the host's part, as App Inventor does: a screen creates OneSignalPush1 and its blocks take its
 * events. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** The app's screen, as App Inventor's Screen1: it creates OneSignalPush1 and prints each event. */
    public static class Screen extends Form {
        /**
         * Assigned in onCreate, so it exists once Robolectric's setup() has created the activity.
         */
        OneSignalPush OneSignalPush1;
        /**
         * Events that await has not taken yet; each entry is the event name followed by its
         * arguments.
         */
        final List<List<Object>> events = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            OneSignalPush1 = new OneSignalPush(this);
        }

        @Override
        public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object[] args) {
            System.out.println("event " + eventName + " " + Arrays.toString(args));
            List<Object> event = new ArrayList<>(Arrays.asList(args));
            // The name goes first so await can match on element 0 and return the rest.
            event.add(0, eventName);
            events.add(event);
            return true;
        }

        /** Idles the main looper until the event comes, for 10 seconds at most; takes it and returns its arguments. */
        List<Object> await(String eventName) throws InterruptedException {
            // 1000 rounds with a 10 ms sleep each give the ten-second limit.
            for (int i = 0; i < 1000; i++) {
                // Runs tasks posted to the main looper, such as the subscription registration and
                // notifications delivered by the local server.
                shadowOf(Looper.getMainLooper()).idle();
                for (List<Object> event : events) {
                    if (event.get(0).equals(eventName)) {
                        // The method returns right after removing, so the list it walks is never
                        // stepped again and no ConcurrentModificationException arises.
                        events.remove(event);
                        return event.subList(1, event.size());
                    }
                }
                // Lets background threads, such as an HTTP send, make progress before the next
                // round.
                Thread.sleep(10);
            }
            throw new AssertionError("no " + eventName + " came; events: " + events);
        }
    }

    @Test
    public void run() throws Exception {
        NotificationsServer server = new NotificationsServer("example-app-id", "example-rest-key");
        // Points the component's sends at the local server instead of OneSignal's.
        System.setProperty("onesignal.api.url", server.url());
        // setup() runs the activity through creation, so onCreate has already built
        // OneSignalPush1.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        OneSignalPush push = screen.OneSignalPush1;

        push.Init("example-app-id");
        screen.await("PushSubscriptionChanged");
        System.out.println("IsInitialized: " + push.IsInitialized());
        push.AskNotificationPermission();
        // The device's user grants it.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Hands the system's answer to the Form, which passes it on to the handler the component
        // left waiting.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("IsPermissionGranted: " + push.IsPermissionGranted());
        System.out.println("GetUserId: " + push.GetUserId());
        push.SendTag("level", "3");
        System.out.println("GetTags: " + push.GetTags());

        // The only target is this device's own subscription id, so the notification comes back
        // here.
        push.SendToSubsIDs("example-rest-key", YailList.makeList(List.of(push.GetUserId())),
                "Hello", "A message from the example", "", "{\"level\":\"3\"}");
        screen.await("NotificationSent");
        // The first argument of NotificationReceived is the Android notification id, which the tap
        // below needs.
        int id = (Integer) screen.await("NotificationReceived").get(0);
        // The user taps the notification that arrived.
        OneSignal.getNotifications().click(id, null);
        // A null action id stands for a tap on the body, which the component still reports as
        // ActionButtonClicked.
        screen.await("ActionButtonClicked");
        server.stop();
    }
}
