/*
 * Assigns each view field of a DataFragment from an inflated layout, and clears those fields
 * again. The constructor looks up seventeen views by id under the source view and casts each to
 * its declared type. Unbind nulls the stored target and every field, and it may run only once per
 * binding.
 */
package com.velmevik.ui.activities.main.settings;

import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmevik.R;

/** Butter Knife view binding for {@link DataFragment}. */
public class DataFragment_ViewBinding implements Unbinder {
    /**
     * Kept so that unbind can reach the fragment. Setting it to null also marks the bindings as
     * cleared.
     */
    private DataFragment target;

    /**
     * Every lookup is required. findRequiredViewAsType throws if the id is missing under source or
     * if the view is not of the given class. The quoted text names the field in that error.
     */
    public DataFragment_ViewBinding(DataFragment target, View source) {
        this.target = target;
        target.contentSv = Utils.findRequiredViewAsType(source, R.id.contentSv_DataFrag, "field 'contentSv'", ScrollView.class);
        target.backLl = Utils.findRequiredViewAsType(source, R.id.backLl_DataFrag, "field 'backLl'", LinearLayout.class);
        target.statusLl = Utils.findRequiredViewAsType(source, R.id.statusLl_DataFrag, "field 'statusLl'", LinearLayout.class);
        target.statusChipsLl = Utils.findRequiredViewAsType(source, R.id.statusChipsLl_DataFrag, "field 'statusChipsLl'", LinearLayout.class);
        target.cacheLl = Utils.findRequiredViewAsType(source, R.id.cacheLl_DataFrag, "field 'cacheLl'", LinearLayout.class);
        target.cacheTitleTv = Utils.findRequiredViewAsType(source, R.id.cacheTitleTv_DataFrag, "field 'cacheTitleTv'", TextView.class);
        target.cacheHintTv = Utils.findRequiredViewAsType(source, R.id.cacheHintTv_DataFrag, "field 'cacheHintTv'", TextView.class);
        target.refreshLl = Utils.findRequiredViewAsType(source, R.id.refreshLl_DataFrag, "field 'refreshLl'", LinearLayout.class);
        target.refreshIconTv = Utils.findRequiredViewAsType(source, R.id.refreshIconTv_DataFrag, "field 'refreshIconTv'", TextView.class);
        target.refreshTv = Utils.findRequiredViewAsType(source, R.id.refreshTv_DataFrag, "field 'refreshTv'", TextView.class);
        target.clearLl = Utils.findRequiredViewAsType(source, R.id.clearLl_DataFrag, "field 'clearLl'", LinearLayout.class);
        target.clearFullLl = Utils.findRequiredViewAsType(source, R.id.clearFullLl_DataFrag, "field 'clearFullLl'", LinearLayout.class);
        target.diagBtnLl = Utils.findRequiredViewAsType(source, R.id.diagBtnLl_DataFrag, "field 'diagBtnLl'", LinearLayout.class);
        target.diagIconTv = Utils.findRequiredViewAsType(source, R.id.diagIconTv_DataFrag, "field 'diagIconTv'", TextView.class);
        target.diagBtnTv = Utils.findRequiredViewAsType(source, R.id.diagBtnTv_DataFrag, "field 'diagBtnTv'", TextView.class);
        target.diagHintTv = Utils.findRequiredViewAsType(source, R.id.diagHintTv_DataFrag, "field 'diagHintTv'", TextView.class);
        target.diagGl = Utils.findRequiredViewAsType(source, R.id.diagGl_DataFrag, "field 'diagGl'", GridLayout.class);
    }

    @Override
    public void unbind() {
        // The local copy lets this.target be cleared while the fields are still nulled through it.
        DataFragment target = this.target;
        // A second call throws here instead of passing silently, because the first call set target
        // to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields, so the guard above trips on any later call.
        this.target = null;
        // Nulling each field means the fragment no longer holds references to the views it was
        // bound to.
        target.contentSv = null;
        target.backLl = null;
        target.statusLl = null;
        target.statusChipsLl = null;
        target.cacheLl = null;
        target.cacheTitleTv = null;
        target.cacheHintTv = null;
        target.refreshLl = null;
        target.refreshIconTv = null;
        target.refreshTv = null;
        target.clearLl = null;
        target.clearFullLl = null;
        target.diagBtnLl = null;
        target.diagIconTv = null;
        target.diagBtnTv = null;
        target.diagHintTv = null;
        target.diagGl = null;
    }
}
