/*
 * Binds the four view fields of the language-row holder to views in the inflated item layout and
 * sets them to null on unbind. The constructor must run before the holder's fields are used.
 * Unbind is allowed only once per binder.
 */
package com.velmevik.ui.activities.main.playlist.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmevik.R;

public class LanguagesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private LanguagesAdapter.ViewHolder target;

  public LanguagesAdapter$ViewHolder_ViewBinding(LanguagesAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each required lookup throws if the id is absent or the found view is not the requested
    // class, and names the field in the message.
    target.mainCl = Utils.findRequiredViewAsType(source, R.id.mainCl_LanguageItem, "field 'mainCl'", ConstraintLayout.class);
    target.flagIv = Utils.findRequiredViewAsType(source, R.id.flagIv_LanguageItem, "field 'flagIv'", ImageView.class);
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.titleTv_LanguageItem, "field 'titleTv'", TextView.class);
    target.arrowIv = Utils.findRequiredViewAsType(source, R.id.arrowIv_LanguageItem, "field 'arrowIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    LanguagesAdapter.ViewHolder target = this.target;
    // Calling unbind again finds the target already null and throws rather than clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainCl = null;
    target.flagIv = null;
    target.titleTv = null;
    target.arrowIv = null;
  }
}
