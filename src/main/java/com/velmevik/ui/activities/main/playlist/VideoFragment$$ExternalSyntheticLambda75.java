/*
 * Defers one call to VideoFragment. It holds a fragment, three long values and a ProgressItem, all
 * fixed at construction. When run, it passes the four values in the same order to the fragment's
 * _lambda$setVideoTimeProgress$30$com_velmevik_ui_activities_main_playlist_VideoFragment method,
 * so the call uses the captured values even if newer ones arrive before it runs.
 */
package com.velmevik.ui.activities.main.playlist;

import com.velmevik.main.dto.ProgressItem;

public final /* synthetic */ class VideoFragment$$ExternalSyntheticLambda75 implements Runnable {
    public final /* synthetic */ VideoFragment f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ ProgressItem f$4;

    public /* synthetic */ VideoFragment$$ExternalSyntheticLambda75(VideoFragment fragment, long first, long second, long third, ProgressItem progressItem) {
        this.f$0 = fragment;
        this.f$1 = first;
        this.f$2 = second;
        this.f$3 = third;
        this.f$4 = progressItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$setVideoTimeProgress$30$com_velmevik_ui_activities_main_playlist_VideoFragment(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
