/*
 * Maps an HDMI event to a player action: only a source disconnect stops the player, and the
 * playing flag does not change the result.
 */
package com.velmevik.main.services;

public final class HdmiEventPolicy {

    private HdmiEventPolicy() {
    }

    public static Action action(Event event, boolean playing) {
        if (event == Event.SOURCE_DISCONNECTED) {
            return Action.STOP_PLAYER;
        }
        return Action.NONE;
    }

    public enum Event {
        SOURCE_CONNECTED,
        SOURCE_DISCONNECTED,
        OTHER
    }

    public enum Action {
        STOP_PLAYER,
        NONE
    }
}
