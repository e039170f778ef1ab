/*
 * Binds the six views of one constructor channel row to its ViewHolder fields, and clears them
 * again. The constructor looks up each id under the row view and assigns the result directly into
 * the holder, casting all but markV to their widget types. unbind nulls the same six fields once;
 * after the target reference is cleared, a second call throws.
 */
package com.velmevik.ui.activities.main.playlist.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmevik.R;

public class ConstructorChannelsAdapter$ViewHolder_ViewBinding implements Unbinder {
    private ConstructorChannelsAdapter.ViewHolder target;

    public ConstructorChannelsAdapter$ViewHolder_ViewBinding(ConstructorChannelsAdapter.ViewHolder target, View source) {
        this.target = target;

        target.rowLl = Utils.findRequiredViewAsType(source, R.id.rowLl_ConstructorChannelsItem, "field 'rowLl'", LinearLayout.class);
        // markV is bound as a plain View because the adapter only ever sets its background.
        target.markV = Utils.findRequiredView(source, R.id.markV_ConstructorChannelsItem, "field 'markV'");
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.titleTv_ConstructorChannelsItem, "field 'titleTv'", TextView.class);
        target.favoriteStateIv = Utils.findRequiredViewAsType(source, R.id.favoriteStateIv_ConstructorChannelsItem, "field 'favoriteStateIv'", ImageView.class);
        target.hiddenStateIv = Utils.findRequiredViewAsType(source, R.id.hiddenStateIv_ConstructorChannelsItem, "field 'hiddenStateIv'", ImageView.class);
        target.lockedStateIv = Utils.findRequiredViewAsType(source, R.id.lockedStateIv_ConstructorChannelsItem, "field 'lockedStateIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        ConstructorChannelsAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rowLl = null;
        target.markV = null;
        target.titleTv = null;
        target.favoriteStateIv = null;
        target.hiddenStateIv = null;
        target.lockedStateIv = null;
    }
}
