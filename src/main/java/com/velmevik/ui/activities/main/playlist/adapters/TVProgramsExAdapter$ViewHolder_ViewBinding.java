/*
 * Connects a TVProgramsExAdapter.ViewHolder to the views of one inflated row. The constructor
 * looks up sixteen views by id under the row's root and stores each one in a field of the holder.
 * unbind later sets every one of those fields back to null. The holder keeps the views between
 * these two calls, and unbind may run only once per binding.
 */
package com.velmevik.ui.activities.main.playlist.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmevik.R;

public class TVProgramsExAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled; kept so that unbind can reach it, and null once unbind has run.
   */
  private TVProgramsExAdapter.ViewHolder target;

  public TVProgramsExAdapter$ViewHolder_ViewBinding(TVProgramsExAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup searches the tree under source and throws if the id is missing or the view is
    // not of the given class. The quoted field name goes into that error message, so a layout that
    // drops one of these ids fails here at bind time instead of later.
    target.mainCl = Utils.findRequiredViewAsType(source, R.id.mainLl_VideoTVProgramItem, "field 'mainCl'", LinearLayout.class);
    target.liveCl = Utils.findRequiredViewAsType(source, R.id.liveCl_VideoTVProgramItem, "field 'liveCl'", ConstraintLayout.class);
    target.liveTv = Utils.findRequiredViewAsType(source, R.id.liveTv_VideoTVProgramItem, "field 'liveTv'", TextView.class);
    target.statusTv = Utils.findRequiredViewAsType(source, R.id.statusTv_VideoTVProgramItem, "field 'statusTv'", TextView.class);
    target.dateTimeTv = Utils.findRequiredViewAsType(source, R.id.dateTimeTv_VideoTVProgramItem, "field 'dateTimeTv'", TextView.class);
    target.channelTv = Utils.findRequiredViewAsType(source, R.id.channelTv_VideoTVProgramItem, "field 'channelTv'", TextView.class);
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.titleTv_VideoTVProgramItem, "field 'titleTv'", TextView.class);
    target.lineLl = Utils.findRequiredViewAsType(source, R.id.lineLl_VideoTVProgramItem, "field 'lineLl'", LinearLayout.class);
    target.countryTv = Utils.findRequiredViewAsType(source, R.id.countryTv_VideoTVProgramItem, "field 'countryTv'", TextView.class);
    target.yearTv = Utils.findRequiredViewAsType(source, R.id.yearTv_VideoTVProgramItem, "field 'yearTv'", TextView.class);
    target.categoryTv = Utils.findRequiredViewAsType(source, R.id.categoryTv_VideoTVProgramItem, "field 'categoryTv'", TextView.class);
    target.ageTv = Utils.findRequiredViewAsType(source, R.id.ageTv_VideoTVProgramItem, "field 'ageTv'", TextView.class);
    target.detailsInfTv = Utils.findRequiredViewAsType(source, R.id.detailsInfTv_VideoTVProgramItem, "field 'detailsInfTv'", TextView.class);
    target.detailsTv = Utils.findRequiredViewAsType(source, R.id.detailsTv_VideoTVProgramItem, "field 'detailsTv'", TextView.class);
    target.watchFirstTv = Utils.findRequiredViewAsType(source, R.id.watchFirstTv_VideoTVProgramItem, "field 'watchFirstTv'", TextView.class);
    // lineV only has to exist, so it stays a plain View with no cast.
    target.lineV = Utils.findRequiredView(source, R.id.lineV_VideoTVProgramItem, "field 'lineV'");
  }

  @Override
  public void unbind() {
    TVProgramsExAdapter.ViewHolder target = this.target;
    // Clearing this.target before the fields means a second call finds null and throws, rather
    // than clearing the holder twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainCl = null;
    target.liveCl = null;
    target.liveTv = null;
    target.statusTv = null;
    target.dateTimeTv = null;
    target.channelTv = null;
    target.titleTv = null;
    target.lineLl = null;
    target.countryTv = null;
    target.yearTv = null;
    target.categoryTv = null;
    target.ageTv = null;
    target.detailsInfTv = null;
    target.detailsTv = null;
    target.watchFirstTv = null;
    target.lineV = null;
  }
}
