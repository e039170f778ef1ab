/*
 * Decides whether an update installer may be launched for a given path and file-existence flag,
 * and returns an immutable Plan holding one of three actions; callers check launchesInstaller and
 * log the action otherwise.
 */
package com.velmevik.main.autoupdate.services;

public final class UpdateDownloadPlanPolicy {

    private UpdateDownloadPlanPolicy() {
    }

    public static Plan plan(String filepath, boolean fileExists) {
        // A null, empty or whitespace-only path such as "  " is refused before the existence flag
        // is looked at.
        if (filepath == null || filepath.trim().isEmpty()) {
            return new Plan(Action.REFUSE_MISSING_PATH);
        }
        if (!fileExists) {
            return new Plan(Action.REFUSE_MISSING_FILE);
        }
        return new Plan(Action.LAUNCH_INSTALLER);
    }

    public enum Action {
        LAUNCH_INSTALLER,
        REFUSE_MISSING_PATH,
        REFUSE_MISSING_FILE
    }

    public static final class Plan {
        private final Action action;

        private Plan(Action action) {
            this.action = action;
        }

        public Action getAction() {
            return action;
        }

        public boolean launchesInstaller() {
            return action == Action.LAUNCH_INSTALLER;
        }
    }
}
