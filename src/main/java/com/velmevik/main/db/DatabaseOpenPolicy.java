/*
 * Maps whether a database handle is already cached to reusing it or opening a writable one;
 * DatabaseManager.getDB opens the database only when opensWritableDatabase is true.
 */
package com.velmevik.main.db;

public final class DatabaseOpenPolicy {

    private DatabaseOpenPolicy() {
    }

    public static Plan plan(boolean hasCachedDatabase) {
        return new Plan(hasCachedDatabase ? Action.REUSE_CACHED_DATABASE : Action.OPEN_WRITABLE_DATABASE);
    }

    public enum Action {
        REUSE_CACHED_DATABASE,
        OPEN_WRITABLE_DATABASE
    }

    public static final class Plan {
        private final Action action;

        private Plan(Action action) {
            this.action = action;
        }

        public Action getAction() {
            return action;
        }

        public boolean opensWritableDatabase() {
            return action == Action.OPEN_WRITABLE_DATABASE;
        }
    }
}
