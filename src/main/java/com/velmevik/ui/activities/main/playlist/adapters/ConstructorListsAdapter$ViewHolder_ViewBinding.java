/*
 * Binds the four view fields of the constructor-list row holder to views in the inflated item
 * layout and sets them to null again on unbind.
 */
package com.velmevik.ui.activities.main.playlist.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmevik.R;

public class ConstructorListsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ConstructorListsAdapter.ViewHolder target;

  public ConstructorListsAdapter$ViewHolder_ViewBinding(ConstructorListsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each required lookup throws if the id is missing or the view is not of the requested class,
    // and names the field in the message.
    target.rowLl = Utils.findRequiredViewAsType(source, R.id.rowLl_ConstructorListItem, "field 'rowLl'", LinearLayout.class);
    target.iconIv = Utils.findRequiredViewAsType(source, R.id.iconIv_ConstructorListItem, "field 'iconIv'", ImageView.class);
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.titleTv_ConstructorListItem, "field 'titleTv'", TextView.class);
    target.countTv = Utils.findRequiredViewAsType(source, R.id.countTv_ConstructorListItem, "field 'countTv'", TextView.class);
  }

  @Override
  public void unbind() {
    ConstructorListsAdapter.ViewHolder target = this.target;
    // A second unbind finds the target already null and throws, so the binder may be released only
    // once. Clearing the fields lets the holder drop its view references.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rowLl = null;
    target.iconIv = null;
    target.titleTv = null;
    target.countTv = null;
  }
}
