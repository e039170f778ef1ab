/*
 * Holds at most one listener in a volatile static field; deliver() reads it once and then either
 * calls it directly on the main thread or posts the call to a main-thread Handler.
 */
package com.velmevik.main.reminders;

import android.os.Handler;
import android.os.Looper;

/**
 * Latest-wins direct delivery of fired reminders to a single listener on the main thread.
 */
public final class ReminderBus {

    public interface Listener {
        void onReminderFired(Reminder reminder);
    }

    private static volatile Listener listener;

    private ReminderBus() {
    }

    public static void setListener(Listener value) {
        listener = value;
    }

    public static void clearListener(Listener value) {
        // Clears only if the given listener is still the registered one, so an old owner cannot
        // remove a newer listener.
        if (listener == value) listener = null;
    }

    public static boolean deliver(Reminder reminder) {
        // The local copy is the one the posted call uses, even if the field changes before that
        // call runs.
        Listener current = listener;
        if (current == null) return false;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            current.onReminderFired(reminder);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> current.onReminderFired(reminder));
        }
        // True means a listener was registered, not that a posted call has already run.
        return true;
    }
}
