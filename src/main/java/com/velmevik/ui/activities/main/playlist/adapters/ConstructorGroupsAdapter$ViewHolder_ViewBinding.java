/*
 * Binds the three view fields of the group-row holder to views found in an inflated item layout,
 * and sets them back to null on unbind. The constructor has to run before the holder's fields are
 * used. Unbind may run only once.
 */
package com.velmevik.ui.activities.main.playlist.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmevik.R;

public class ConstructorGroupsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ConstructorGroupsAdapter.ViewHolder target;

  public ConstructorGroupsAdapter$ViewHolder_ViewBinding(ConstructorGroupsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has a different class, and names the
    // field in the message.
    target.rowLl = Utils.findRequiredViewAsType(source, R.id.rowLl_ConstructorGroupItem, "field 'rowLl'", LinearLayout.class);
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.titleTv_ConstructorGroupItem, "field 'titleTv'", TextView.class);
    target.ownTv = Utils.findRequiredViewAsType(source, R.id.ownTv_ConstructorGroupItem, "field 'ownTv'", TextView.class);
  }

  @Override
  public void unbind() {
    ConstructorGroupsAdapter.ViewHolder target = this.target;
    // A second unbind finds the target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rowLl = null;
    target.titleTv = null;
    target.ownTv = null;
  }
}
