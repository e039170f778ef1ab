/*
 * Connects MainActivity's view fields to views in a layout tree and later detaches them. The
 * one-argument constructor uses the activity window's decor view as the root, and the two-argument
 * constructor looks up each id under that root and assigns the typed view to the matching field.
 * unbind() then sets the same fields back to null exactly once, and it throws on any second call.
 * The fields can be read only after a constructor has run and until unbind() is called.
 */
package com.velmevik.ui.activities.main;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmevik.R;
import com.velmevik.ui.controls.PlaybackCenterRingView;
import com.velmevik.ui.controls.progressbar.NVProgressBarShort2;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Holds the bound activity until unbind(); null marks the bindings as cleared, which is the
     * state unbind() checks for.
     */
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target) {
        // The decor view is the root of the whole window hierarchy, so the activity's content must
        // already be in place for the lookups in the other constructor to find their ids.
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        // Each required lookup throws, quoting its description string, if the id is absent under
        // source or the view has another type. The layout must therefore contain every id below,
        // or construction fails at the first missing one.
        target.mainCl = Utils.findRequiredViewAsType(source, R.id.mainCl_MainAct, "field 'mainCl'", ConstraintLayout.class);
        target.playerView = Utils.findRequiredViewAsType(source, R.id.playerView_MainAct, "field 'playerView'", LinearLayout.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.startScreenCl = Utils.findRequiredViewAsType(source, R.id.startScreenCl_MainAct, "field 'startScreenCl'", ConstraintLayout.class);
        target.tvProgramLoadingLl = Utils.findRequiredViewAsType(source, R.id.tvProgramLoadingLl_MainAct, "field 'tvProgramLoadingLl'", LinearLayout.class);
        target.tvProgramLoadingTv = Utils.findRequiredViewAsType(source, R.id.tvProgramLoadingTv_MainAct, "field 'tvProgramLoadingTv'", TextView.class);
        target.tvProgramLoading2Tv = Utils.findRequiredViewAsType(source, R.id.tvProgramLoading2Tv_MainAct, "field 'tvProgramLoading2Tv'", TextView.class);
        target.serverUpdatingLl = Utils.findRequiredViewAsType(source, R.id.serverUpdatingLl_MainAct, "field 'serverUpdatingLl'", LinearLayout.class);
        target.serverUpdatingPb = Utils.findRequiredViewAsType(source, R.id.serverUpdatingPb_MainAct, "field 'serverUpdatingPb'", ProgressBar.class);
        target.serverUpdatingTv = Utils.findRequiredViewAsType(source, R.id.serverUpdatingTv_MainAct, "field 'serverUpdatingTv'", TextView.class);
        target.bufferingPb = Utils.findRequiredViewAsType(source, R.id.bufferingPb_MainAct, "field 'bufferingPb'", NVProgressBarShort2.class);
        target.statusOverlayLl = Utils.findRequiredViewAsType(source, R.id.statusOverlayLl_MainAct, "field 'statusOverlayLl'", LinearLayout.class);
        target.statusRowsLl = Utils.findRequiredViewAsType(source, R.id.statusRowsLl_MainAct, "field 'statusRowsLl'", LinearLayout.class);
        target.toastStackLl = Utils.findRequiredViewAsType(source, R.id.toastStackLl_MainAct, "field 'toastStackLl'", LinearLayout.class);
        target.playbackCenterLl = Utils.findRequiredViewAsType(source, R.id.playbackCenterLl_MainAct, "field 'playbackCenterLl'", LinearLayout.class);
        target.playbackCenterRing = Utils.findRequiredViewAsType(source, R.id.playbackCenterRingV_MainAct, "field 'playbackCenterRing'", PlaybackCenterRingView.class);
        target.playbackCenterCaptionTv = Utils.findRequiredViewAsType(source, R.id.playbackCenterCaptionTv_MainAct, "field 'playbackCenterCaptionTv'", TextView.class);
        target.playbackCenterHintTv = Utils.findRequiredViewAsType(source, R.id.playbackCenterHintTv_MainAct, "field 'playbackCenterHintTv'", TextView.class);
        target.settingsDrawerHost = Utils.findRequiredViewAsType(source, R.id.settingsDrawerHost_MainAct, "field 'settingsDrawerHost'", FrameLayout.class);
        target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragmentContainerRl, "field 'fragmentContainer'", RelativeLayout.class);
        target.tabletPlayerHost = Utils.findRequiredViewAsType(source, R.id.tabletPlayerHostFl_MainAct, "field 'tabletPlayerHost'", FrameLayout.class);
        // Bound as a plain View with no type cast, so any view type under this id satisfies the
        // lookup.
        target.tabletBackdrop = Utils.findRequiredView(source, R.id.tabletBackdropV_MainAct, "field 'tabletBackdrop'");
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // Raising here makes a second unbind fail loudly instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so that the guard above catches every later call.
        this.target = null;

        // Nulling each field releases the views from the activity, so any use after unbind shows
        // up as a null reference; this list mirrors the assignments in the constructor.
        target.mainCl = null;
        target.playerView = null;
        target.progressBar = null;
        target.startScreenCl = null;
        target.tvProgramLoadingLl = null;
        target.tvProgramLoadingTv = null;
        target.tvProgramLoading2Tv = null;
        target.serverUpdatingLl = null;
        target.serverUpdatingPb = null;
        target.serverUpdatingTv = null;
        target.bufferingPb = null;
        target.statusOverlayLl = null;
        target.statusRowsLl = null;
        target.toastStackLl = null;
        target.playbackCenterLl = null;
        target.playbackCenterRing = null;
        target.playbackCenterCaptionTv = null;
        target.playbackCenterHintTv = null;
        target.settingsDrawerHost = null;
        target.fragmentContainer = null;
        target.tabletPlayerHost = null;
        target.tabletBackdrop = null;
    }
}
