/*
 * A timer task that on each tick, on the UI thread, compares the player's decoded audio and
 * decoded video output buffer counts and, when they drift apart, stops its own timer and asks the
 * owner to play the stopped video again.
 */
package com.velmevik.main.player;

import android.app.Activity;
import android.util.Log;

import com.velmevik.main.L;

import java.util.TimerTask;

class ReconnectCheckTask extends TimerTask {
    final APPlayerError owner;
    final Activity activity;

    ReconnectCheckTask(APPlayerError owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            // A tick queued before the player was released finds no player.
            if (owner.player == null) return;
            final int audioVsVideoDiff = Math.abs(owner.player.decodedAudioOutputBufferCount()
                    - owner.player.decodedVideoOutputBufferCount());
            // Example: 1500 decoded audio buffers against 1250 decoded video buffers gives a
            // difference of 250, which is over 200, so the video is restarted. The timer is
            // stopped first so later ticks do not trigger the restart again.
            if (audioVsVideoDiff > 200) {
                owner.stopReconnectTimer();

                L.log("APPlayerError", "startReconnectTimer(): -> playStoppedVideo()",
                        "Video Errors", Log.INFO);

                Log.w("TEST_RECONNECT", "playStoppedVideo: audio decoded: "
                        + owner.player.decodedAudioOutputBufferCount() + ", video decoded: "
                        + owner.player.decodedVideoOutputBufferCount());

                owner.playStoppedVideo(false, false, false);
            }
        });
    }
}
