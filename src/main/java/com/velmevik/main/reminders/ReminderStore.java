/*
 * Keeps all reminders as one encoded string preference. Each operation decodes the whole list
 * through all(), which drops reminders whose stop time plus one minute has passed. all() writes
 * the list back only when it dropped something. The public methods that touch the preference are
 * synchronized on the class, so a read-modify-write cannot interleave with another; has and find
 * rely on the synchronized all().
 */
package com.velmevik.main.reminders;

import com.velmevik.main.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Persists reminders in preferences and drops expired ones on read.
 */
public final class ReminderStore {

    public static final String PREF_KEY = "anyplayer2_reminders";
    private static final long KEEP_AFTER_STOP_MS = 60_000L;

    private ReminderStore() {
    }

    public static synchronized List<Reminder> all(long nowAppMs) {
        List<Reminder> decoded = ReminderCodec.decode(Utils.getStringPref(PREF_KEY));
        List<Reminder> alive = new ArrayList<>(decoded.size());
        for (Reminder reminder : decoded) {
            // A reminder that stops at 20:00:00 is kept while now is before 20:01:00.
            if (nowAppMs < reminder.getStopMs() + KEEP_AFTER_STOP_MS) {
                alive.add(reminder);
            }
        }
        // Writes back only when something expired, so a plain read usually leaves the preference
        // untouched.
        if (alive.size() != decoded.size()) write(alive);
        return alive;
    }

    public static synchronized <T> T withRawHistory(RawHistoryReader<T> reader) {
        // Hands over the raw stored string under the class lock, with no decoding or pruning.
        return reader.read(Utils.getStringPref(PREF_KEY));
    }

    public static boolean has(int channelId, long startMs, long nowAppMs) {
        return find(channelId, startMs, nowAppMs) != null;
    }

    public static Reminder find(int channelId, long startMs, long nowAppMs) {
        String key = Reminder.key(channelId, startMs);
        for (Reminder reminder : all(nowAppMs)) {
            // Returns the first reminder whose key matches, or null.
            if (key.equals(reminder.getKey())) return reminder;
        }
        return null;
    }

    public static synchronized void add(Reminder reminder, long nowAppMs) {
        List<Reminder> reminders = all(nowAppMs);
        // An existing reminder with the same key is replaced, so a channel and start time are
        // stored at most once.
        removeByKey(reminders, reminder.getKey());
        reminders.add(reminder);
        write(reminders);
    }

    public static synchronized boolean remove(int channelId, long startMs, long nowAppMs) {
        List<Reminder> reminders = all(nowAppMs);
        boolean removed = removeByKey(reminders, Reminder.key(channelId, startMs));
        // The preference is rewritten only when something was removed.
        if (removed) write(reminders);
        return removed;
    }

    private static boolean removeByKey(List<Reminder> reminders, String key) {
        boolean removed = false;
        Iterator<Reminder> iterator = reminders.iterator();
        // Removes every match, not just the first.
        while (iterator.hasNext()) {
            if (key.equals(iterator.next().getKey())) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    private static void write(List<Reminder> reminders) {
        Utils.putStringPref(PREF_KEY, ReminderCodec.encode(reminders));
    }

    /** Reads the raw persisted reminder string. */
    @FunctionalInterface
    public interface RawHistoryReader<T> {
        T read(String encoded);
    }
}
