// Stand-in for the OneSignal Android SDK type of the same name, written from OneSignalPush's calls.
package com.onesignal.user.subscriptions;

/**
 * Holds only current; the SDK class also carries previous.
 */
public class PushSubscriptionChangedState {
    private final PushSubscriptionState current;

    public PushSubscriptionChangedState(PushSubscriptionState current) {
        this.current = current;
    }

    public PushSubscriptionState getCurrent() {
        return current;
    }
}
