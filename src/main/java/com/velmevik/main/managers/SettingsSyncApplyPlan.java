/*
 * Decides whether a synced settings snapshot is applied, and merges cloud settings with those kept
 * local. accepted() turns a snapshot whose six sections are all null or empty into an ignored
 * plan, and rejected() marks a malformed one. dispatch() hands the sections to a Receiver, first
 * replace and then completion, only when the plan applies. The static helpers filter items by name
 * through a LocalSetting predicate.
 */
package com.velmevik.main.managers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SettingsSyncApplyPlan {
    private static final String REASON_ALL_EMPTY = "all synchronized sections are empty";
    private static final String REASON_MALFORMED = "malformed settings snapshot";

    public interface Sections {
        Collection<?> settings();
        Collection<?> favorites();
        Collection<?> groupsShow();
        Collection<?> groupsNum();
        Collection<?> channelsShow();
        Collection<?> channelsNum();
    }

    public interface Name<T> {
        String get(T item);
    }

    public interface LocalSetting {
        boolean matches(String key);
    }

    /**
     * Cloud items whose names match a local setting are dropped, then existing items whose names
     * are local settings are appended after them. Local values survive, and nothing is de-duplicated.
     */
    public static <T> List<T> settingsAfterReplacement(Collection<T> fromCloud,
                                                        Collection<T> existingItems,
                                                        Name<T> name,
                                                        LocalSetting localSetting) {
        // Example: cloud [a, theme] and existing [theme, b], with only theme local, give [a,
        // theme]. The cloud theme is dropped, the existing theme is appended and b is dropped.
        List<T> result = new ArrayList<>();
        for (T item : fromCloud) {
            if (!localSetting.matches(name.get(item))) {
                result.add(item);
            }
        }
        result.addAll(localEntries(existingItems, name, localSetting));
        return result;
    }

    /**
     * Keeps, in iteration order, the values whose names the predicate matches.
     */
    public static <T> List<T> localEntries(Collection<T> values,
                                            Name<T> name,
                                            LocalSetting localSetting) {
        List<T> result = new ArrayList<>();
        for (T value : values) {
            if (localSetting.matches(name.get(value))) {
                result.add(value);
            }
        }
        return result;
    }

    public interface Receiver {
        void replace(Sections sections);
        void settingsReplacementCompleted();
    }

    /**
     * Exactly one of sections and ignoredReason is non-null: a non-empty accepted plan carries
     * sections, and every other plan carries only a reason.
     */
    private final Sections sections;
    private final String ignoredReason;

    private SettingsSyncApplyPlan(Sections sections, String ignoredReason) {
        this.sections = sections;
        this.ignoredReason = ignoredReason;
    }

    public static SettingsSyncApplyPlan accepted(Sections sections) {
        // A null snapshot throws instead of returning a rejected plan.
        if (sections == null) {
            throw new IllegalArgumentException(REASON_MALFORMED);
        }
        // A section is empty when it is null or has no elements; one non-empty section is enough
        // to apply all six.
        boolean empty = carriesNothing(sections.settings())
                && carriesNothing(sections.favorites())
                && carriesNothing(sections.groupsShow())
                && carriesNothing(sections.groupsNum())
                && carriesNothing(sections.channelsShow())
                && carriesNothing(sections.channelsNum());
        return empty
                ? new SettingsSyncApplyPlan(null, REASON_ALL_EMPTY)
                : new SettingsSyncApplyPlan(sections, null);
    }

    private static boolean carriesNothing(Collection<?> section) {
        return section == null || section.isEmpty();
    }

    public static SettingsSyncApplyPlan rejected() {
        return new SettingsSyncApplyPlan(null, REASON_MALFORMED);
    }

    public boolean shouldApply() {
        return sections != null;
    }

    public String ignoredReason() {
        return ignoredReason;
    }

    public Sections sections() {
        return sections;
    }

    /**
     * Does nothing for ignored plans; otherwise replace always runs before
     * settingsReplacementCompleted.
     */
    public void dispatch(Receiver receiver) {
        if (!shouldApply()) {
            return;
        }
        receiver.replace(sections);
        receiver.settingsReplacementCompleted();
    }
}
