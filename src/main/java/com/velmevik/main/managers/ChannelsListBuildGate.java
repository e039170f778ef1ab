package com.velmevik.main.managers;

/**
 * Bridge between one tapped channel and one list rebuild.
 */
public final class ChannelsListBuildGate {
    /**
     * 0 means unarmed, and armFor with channel 0 only disarms.
     */
    private int channelId;
    private long playlistRevision;

    public void armFor(int channelId, long playlistRevision) {
        if (channelId == 0) {
            invalidate();
            return;
        }
        this.channelId = channelId;
        this.playlistRevision = playlistRevision;
    }

    public void invalidate() {
        channelId = 0;
        playlistRevision = 0L;
    }

    /** True only for the immediately preceding matching tap. Always one-shot. */
    public boolean consume(int channelId, long playlistRevision) {
        boolean allowed = channelId != 0
                && this.channelId == channelId
                && this.playlistRevision == playlistRevision;
        // Cleared on every call, matching or not, so one tap allows at most one rebuild.
        invalidate();
        return allowed;
    }
}
