// Stand-in for the OneSignal Android SDK type of the same name, written from OneSignalPush's calls.
package com.onesignal;

/** Takes the answer of an SDK call that answers later. */
public interface Continue<T> {
    void resume(T result);

    /** A continuation that does nothing with the answer. */
    static <T> Continue<T> none() {
        return result -> { };
    }
}
