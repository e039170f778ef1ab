/*
 * Fills the view fields of a ChannelsListFragment from its root view and clears them again, on top
 * of the base channels fragment binding. The constructor lets the base class bind its own fields
 * first and then looks up sixteen more views. unbind clears these and then calls the base unbind,
 * so the two layers run in mirror order.
 */
package com.velmevik.ui.activities.main.playlist.channels;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.internal.Utils;

import com.velmevik.R;
import com.velmevik.ui.activities.main.playlist.channels.base.ChannelsBaseFragment_ViewBinding;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.NicePlayerGuideCommandBar;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;

public class ChannelsListFragment_ViewBinding extends ChannelsBaseFragment_ViewBinding {
  /**
   * This layer's own reference to the fragment; null after unbind.
   */
  private ChannelsListFragment target;

  public ChannelsListFragment_ViewBinding(ChannelsListFragment target, View source) {
    super(target, source);

    this.target = target;

    // Lookups search the whole tree under source, which is how ids named for other layouts, such
    // as the clock and header views, are found. A missing id or a view of the wrong class throws
    // here.
    target.channelsRv = Utils.findRequiredViewAsType(source, R.id.channelsRv_ChannelsListFrag, "field 'channelsRv'", FastRecyclerView.class);
    target.channelsScrollIndicatorV = Utils.findRequiredViewAsType(source, R.id.channelsScrollIndicatorV_ChannelsListFrag, "field 'channelsScrollIndicatorV'", LiveScrollIndicator.class);
    target.channelsHeaderInc = Utils.findRequiredViewAsType(source, R.id.channelsHeaderInc_ChannelsListFrag, "field 'channelsHeaderInc'", ConstraintLayout.class);
    target.liveHintTv = Utils.findRequiredViewAsType(source, R.id.liveHintTv_ChannelsListFrag, "field 'liveHintTv'", NicePlayerGuideCommandBar.class);
    target.clockCl = Utils.findRequiredViewAsType(source, R.id.clockCl_ChannelsListFrag, "field 'clockCl'", ConstraintLayout.class);
    target.clock1Tv = Utils.findRequiredViewAsType(source, R.id.clock1Tv_ClockView, "field 'clock1Tv'", TimeTextView.class);
    target.clock2Tv = Utils.findRequiredViewAsType(source, R.id.clock2Tv_ClockView, "field 'clock2Tv'", TimeTextView.class);
    target.clock3Tv = Utils.findRequiredViewAsType(source, R.id.clock3Tv_ClockView, "field 'clock3Tv'", TimeTextView.class);
    target.clock4Tv = Utils.findRequiredViewAsType(source, R.id.clock4Tv_ClockView, "field 'clock4Tv'", TimeTextView.class);
    target.frameChannelsRv = Utils.findRequiredViewAsType(source, R.id.frame_channelsRv_ChannelsListFrag, "field 'frameChannelsRv'", FrameLayout.class);
    target.nothingFoundTv = Utils.findRequiredViewAsType(source, R.id.nothingFoundTv_ChannelsListFrag, "field 'nothingFoundTv'", TextView.class);
    target.emptyHintTv = Utils.findRequiredViewAsType(source, R.id.emptyHintTv_ChannelsListFrag, "field 'emptyHintTv'", TextView.class);
    target.editIv = Utils.findRequiredViewAsType(source, R.id.editIv_HeaderChannelsView, "field 'editIv'", ImageView.class);
    target.menuIv = Utils.findRequiredViewAsType(source, R.id.menuIv_ChannelsListFrag, "field 'menuIv'", ImageView.class);
    target.mainLl = Utils.findRequiredViewAsType(source, R.id.mainLl_ChannelsListFrag, "field 'mainLl'", LinearLayout.class);
    target.tvProgramLoadingPb = Utils.findRequiredViewAsType(source, R.id.tvProgramLoadingPb_ChannelsListFrag, "field 'tvProgramLoadingPb'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ChannelsListFragment target = this.target;
    // A second unbind throws here, before any field or the base class is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.channelsRv = null;
    target.channelsScrollIndicatorV = null;
    target.channelsHeaderInc = null;
    target.liveHintTv = null;
    target.clockCl = null;
    target.clock1Tv = null;
    target.clock2Tv = null;
    target.clock3Tv = null;
    target.clock4Tv = null;
    target.frameChannelsRv = null;
    target.nothingFoundTv = null;
    target.emptyHintTv = null;
    target.editIv = null;
    target.menuIv = null;
    target.mainLl = null;
    target.tvProgramLoadingPb = null;

    // The base unbind runs last, after this layer's fields are cleared.
    super.unbind();
  }
}
