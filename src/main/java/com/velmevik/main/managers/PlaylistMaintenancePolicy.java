/*
 * Pure transition function for the maintenance pass: from the current stage and generation and an
 * event tagged with its own generation, it returns the next stage and whether the event is ignored
 * or starts a new pass. PlaylistMaintenanceCoordinator calls it under its lock and applies the
 * result itself; this class keeps no state.
 */
package com.velmevik.main.managers;

public final class PlaylistMaintenancePolicy {
    public enum Event { START_OR_JOIN, PLAYLIST_SUCCEEDED, PLAYLIST_FAILED, PLAYLIST_WARNING,
        CACHE_CLEARED }

    /**
     * ignored means the caller must change nothing; startsNewTransaction is set only for a
     * START_OR_JOIN that begins a fresh pass.
     */
    public static final class Transition {
        public final long generation;
        public final PlaylistMaintenanceCoordinator.Stage stage;
        public final boolean ignored;
        public final boolean startsNewTransaction;
        private Transition(long generation, PlaylistMaintenanceCoordinator.Stage stage, boolean ignored,
                boolean startsNewTransaction) {
            this.generation = generation; this.stage = stage; this.ignored = ignored;
            this.startsNewTransaction = startsNewTransaction;
        }
    }

    public static Transition transition(PlaylistMaintenanceCoordinator.Stage stage, long currentGeneration,
            long eventGeneration, Event event) {
        if (event == Event.START_OR_JOIN) {
            // START_OR_JOIN skips the generation check. At stage DONE and generation 3 it starts
            // generation 4 in PLAYLIST; at stage CACHE and generation 3 it joins, returning
            // generation 3 and CACHE.
            if (isRunning(stage)) return joined(currentGeneration, stage);
            return started(currentGeneration + 1L, PlaylistMaintenanceCoordinator.Stage.PLAYLIST);
        }
        // Any other event from a different generation is ignored, and the current stage and
        // generation are returned.
        if (eventGeneration != currentGeneration) return ignored(currentGeneration, stage);
        // Each event is accepted from one stage only: the three playlist outcomes from PLAYLIST,
        // leading to CACHE, ERROR or WARNING, and CACHE_CLEARED from CACHE, leading to
        // GUIDE_DOWNLOAD.
        switch (event) {
            case PLAYLIST_SUCCEEDED:
                return stage == PlaylistMaintenanceCoordinator.Stage.PLAYLIST
                        ? accepted(currentGeneration, PlaylistMaintenanceCoordinator.Stage.CACHE)
                        : ignored(currentGeneration, stage);
            case PLAYLIST_FAILED:
                return stage == PlaylistMaintenanceCoordinator.Stage.PLAYLIST
                        ? accepted(currentGeneration, PlaylistMaintenanceCoordinator.Stage.ERROR)
                        : ignored(currentGeneration, stage);
            case PLAYLIST_WARNING:
                return stage == PlaylistMaintenanceCoordinator.Stage.PLAYLIST
                        ? accepted(currentGeneration, PlaylistMaintenanceCoordinator.Stage.WARNING)
                        : ignored(currentGeneration, stage);
            case CACHE_CLEARED:
                return stage == PlaylistMaintenanceCoordinator.Stage.CACHE
                        ? accepted(currentGeneration,
                        PlaylistMaintenanceCoordinator.Stage.GUIDE_DOWNLOAD)
                        : ignored(currentGeneration, stage);
            default: return ignored(currentGeneration, stage);
        }
    }

    private static boolean isRunning(PlaylistMaintenanceCoordinator.Stage stage) {
        return stage == PlaylistMaintenanceCoordinator.Stage.PLAYLIST
                || stage == PlaylistMaintenanceCoordinator.Stage.CACHE
                || stage == PlaylistMaintenanceCoordinator.Stage.GUIDE_DOWNLOAD
                || stage == PlaylistMaintenanceCoordinator.Stage.GUIDE_PREPARE;
    }

    private static Transition accepted(long generation, PlaylistMaintenanceCoordinator.Stage stage) {
        return new Transition(generation, stage, false, false);
    }

    private static Transition ignored(long generation, PlaylistMaintenanceCoordinator.Stage stage) {
        return new Transition(generation, stage, true, false);
    }
    private static Transition joined(long generation, PlaylistMaintenanceCoordinator.Stage stage) {
        // Same flags as accepted; the separate name only marks the join case.
        return new Transition(generation, stage, false, false);
    }
    private static Transition started(long generation, PlaylistMaintenanceCoordinator.Stage stage) {
        return new Transition(generation, stage, false, true);
    }

    private PlaylistMaintenancePolicy() { }
}
