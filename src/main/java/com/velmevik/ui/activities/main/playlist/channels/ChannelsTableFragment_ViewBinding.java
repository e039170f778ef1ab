/*
 * Binds the table layout's views onto a ChannelsTableFragment and clears them again. The
 * constructor runs the base binding first, so the shared views are set before the table-specific
 * ones, such as the table list, its scroll indicator, the four clock text views and the
 * empty-state texts. unbind runs in reverse order: it clears the table fields, then hands off to
 * the base to clear the shared ones. Each binding instance can be unbound only once.
 */
package com.velmevik.ui.activities.main.playlist.channels;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.internal.Utils;

import com.velmevik.R;
import com.velmevik.ui.activities.main.playlist.channels.base.ChannelsBaseFragment_ViewBinding;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.NicePlayerGuideCommandBar;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;

/**
 * Binding for the table layout. Inherits the shared refs from
 * {@link ChannelsBaseFragment_ViewBinding} and only binds the table-specific view IDs.
 */
public class ChannelsTableFragment_ViewBinding extends ChannelsBaseFragment_ViewBinding {
  /**
   * Same fragment as the base holds, kept in this class's own field so that unbind can detect a
   * repeated call before reaching the base.
   */
  private ChannelsTableFragment target;

  /**
   * Every lookup is required: if any ID is absent from source or has another type, Utils throws,
   * and the message names the field given in the quoted string. Because super(...) runs first, a
   * missing shared view fails before any table view is bound.
   */
  public ChannelsTableFragment_ViewBinding(ChannelsTableFragment target, View source) {
    super(target, source);
    this.target = target;

    target.channelsTableRv = Utils.findRequiredViewAsType(source, R.id.channelsTableRv_ChannelsTableFrag, "field 'channelsTableRv'", FastRecyclerView.class);
    target.tableScrollIndicatorV = Utils.findRequiredViewAsType(source, R.id.tableScrollIndicatorV_ChannelsTableFrag, "field 'tableScrollIndicatorV'", LiveScrollIndicator.class);
    target.tableHeaderInc = Utils.findRequiredViewAsType(source, R.id.tableHeaderInc_ChannelsTableFrag, "field 'tableHeaderInc'", ConstraintLayout.class);
    target.liveHintTv = Utils.findRequiredViewAsType(source, R.id.liveHintTv_ChannelsTableFrag, "field 'liveHintTv'", NicePlayerGuideCommandBar.class);
    target.clockCl = Utils.findRequiredViewAsType(source, R.id.clockCl_ChannelsTableFrag, "field 'clockCl'", ConstraintLayout.class);
    // The clock IDs carry a different layout suffix from the rest, but the lookup searches the
    // whole source hierarchy, so views inside an included layout still resolve.
    target.clock1Tv = Utils.findRequiredViewAsType(source, R.id.clock1Tv_ClockView, "field 'clock1Tv'", TimeTextView.class);
    target.clock2Tv = Utils.findRequiredViewAsType(source, R.id.clock2Tv_ClockView, "field 'clock2Tv'", TimeTextView.class);
    target.clock3Tv = Utils.findRequiredViewAsType(source, R.id.clock3Tv_ClockView, "field 'clock3Tv'", TimeTextView.class);
    target.clock4Tv = Utils.findRequiredViewAsType(source, R.id.clock4Tv_ClockView, "field 'clock4Tv'", TimeTextView.class);
    target.mainLl = Utils.findRequiredViewAsType(source, R.id.mainLl_ChannelsTableFrag, "field 'mainLl'", LinearLayout.class);
    target.nothingFoundTv = Utils.findRequiredViewAsType(source, R.id.nothingFoundTv_ChannelsTableFrag, "field 'nothingFoundTv'", TextView.class);
    target.emptyHintTv = Utils.findRequiredViewAsType(source, R.id.emptyHintTv_ChannelsTableFrag, "field 'emptyHintTv'", TextView.class);
    target.programsOverlay = Utils.findRequiredViewAsType(source, R.id.programsOverlayLl_ChannelsTableFrag, "field 'programsOverlay'", LinearLayout.class);
  }

  /**
   * Nulls the fields of this class and then those of the base. A second call throws instead of
   * silently doing nothing.
   */
  @Override
  public void unbind() {
    ChannelsTableFragment target = this.target;
    // A null target means this binding was already cleared, so a repeated unbind fails here before
    // the base's own check is reached.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // The reference is dropped before the fields are cleared, so the guard above trips on any
    // later call.
    this.target = null;

    target.channelsTableRv = null;
    target.tableScrollIndicatorV = null;
    target.tableHeaderInc = null;
    target.liveHintTv = null;
    target.clockCl = null;
    target.clock1Tv = null;
    target.clock2Tv = null;
    target.clock3Tv = null;
    target.clock4Tv = null;
    target.mainLl = null;
    target.nothingFoundTv = null;
    target.emptyHintTv = null;
    target.programsOverlay = null;

    // The base call comes last and checks its own separate target reference, which is still set at
    // this point, so the shared fields are cleared as well.
    super.unbind();
  }
}
