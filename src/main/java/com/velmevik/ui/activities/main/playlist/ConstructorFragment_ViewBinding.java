/*
 * Connects the constructor fragment's fields to views in its inflated layout, and later
 * disconnects them. The constructor searches the source view tree by id for each field and writes
 * the result straight into the fragment, checking the class of each field that needs a specific
 * widget type. unbind writes null back into the same fields. Both methods share the one target
 * reference, which unbind clears first so the bindings can be released only once.
 */
package com.velmevik.ui.activities.main.playlist;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmevik.R;
import com.velmevik.ui.controls.edittext.TVEditText;
import com.velmevik.ui.controls.keyboard.DrawnKeyboardView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;

public class ConstructorFragment_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by the first unbind, so null means the fields were
     * already released.
     */
    private ConstructorFragment target;

    /**
     * Every id below must exist under source, or ButterKnife throws an IllegalStateException whose
     * message uses the field description passed as the third argument. Construction then stops
     * part way, leaving the earlier fields of the fragment assigned, and no binding object comes
     * back that could unbind them.
     */
    public ConstructorFragment_ViewBinding(ConstructorFragment target, View source) {
        this.target = target;

        // findRequiredView only checks that a view exists and stores it as a plain View.
        // findRequiredViewAsType also casts it to the given class, and throws if the layout puts a
        // different widget type under that id.
        target.rootCl = Utils.findRequiredView(source, R.id.rootCl_ConstructorFrag, "field 'rootCl'");
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.setupHeaderTitle, "field 'titleTv'", TextView.class);
        target.stepTv = Utils.findRequiredViewAsType(source, R.id.setupHeaderStep, "field 'stepTv'", TextView.class);
        target.bodyLl = Utils.findRequiredViewAsType(source, R.id.bodyLl_ConstructorFrag, "field 'bodyLl'", LinearLayout.class);
        // Groups and channels follow the same pattern: a LinearLayout card, a header bound as a
        // plain View, and a FastRecyclerView list.
        target.groupsCard = Utils.findRequiredViewAsType(source, R.id.groupsCard_ConstructorFrag, "field 'groupsCard'", LinearLayout.class);
        target.groupsHeader = Utils.findRequiredView(source, R.id.groupsHeader_ConstructorFrag, "field 'groupsHeader'");
        target.groupsRv = Utils.findRequiredViewAsType(source, R.id.groupsRv_ConstructorFrag, "field 'groupsRv'", FastRecyclerView.class);
        // Back and save are bound as TextViews with no listeners attached here, so any click or
        // key handling for them has to be set up by the fragment.
        target.backBtn = Utils.findRequiredViewAsType(source, R.id.backBtn_ConstructorFrag, "field 'backBtn'", TextView.class);
        target.saveBtn = Utils.findRequiredViewAsType(source, R.id.saveBtn_ConstructorFrag, "field 'saveBtn'", TextView.class);
        target.channelsCard = Utils.findRequiredViewAsType(source, R.id.channelsCard_ConstructorFrag, "field 'channelsCard'", LinearLayout.class);
        target.channelsHeader = Utils.findRequiredView(source, R.id.channelsHeader_ConstructorFrag, "field 'channelsHeader'");
        target.channelsRv = Utils.findRequiredViewAsType(source, R.id.channelsRv_ConstructorFrag, "field 'channelsRv'", FastRecyclerView.class);
        target.emptyTv = Utils.findRequiredViewAsType(source, R.id.emptyTv_ConstructorFrag, "field 'emptyTv'", TextView.class);
        target.footerTv = Utils.findRequiredViewAsType(source, R.id.footerTv_ConstructorFrag, "field 'footerTv'", TextView.class);
        target.toastLl = Utils.findRequiredViewAsType(source, R.id.toastLl_ConstructorFrag, "field 'toastLl'", LinearLayout.class);
        target.toastTv = Utils.findRequiredViewAsType(source, R.id.toastTv_ConstructorFrag, "field 'toastTv'", TextView.class);
        target.actionsLl = Utils.findRequiredViewAsType(source, R.id.actionsLl_ConstructorFrag, "field 'actionsLl'", LinearLayout.class);
        target.actionsHeader = Utils.findRequiredView(source, R.id.actionsHeader_ConstructorFrag, "field 'actionsHeader'");
        target.actionsSv = Utils.findRequiredViewAsType(source, R.id.actionsSv_ConstructorFrag, "field 'actionsSv'", ScrollView.class);
        target.actionsRowsLl = Utils.findRequiredViewAsType(source, R.id.actionsRowsLl_ConstructorFrag, "field 'actionsRowsLl'", LinearLayout.class);
        // The name and search areas share one shape: a container, a FrameLayout field, a
        // TVEditText, a keyboard LinearLayout holding a DrawnKeyboardView, and a side LinearLayout
        // with a plain-View header.
        target.nameLl = Utils.findRequiredViewAsType(source, R.id.nameLl_ConstructorFrag, "field 'nameLl'", LinearLayout.class);
        target.nameCapTv = Utils.findRequiredViewAsType(source, R.id.nameCapTv_ConstructorFrag, "field 'nameCapTv'", TextView.class);
        target.nameFieldFl = Utils.findRequiredViewAsType(source, R.id.nameFieldFl_ConstructorFrag, "field 'nameFieldFl'", FrameLayout.class);
        target.nameEt = Utils.findRequiredViewAsType(source, R.id.nameEt_ConstructorFrag, "field 'nameEt'", TVEditText.class);
        target.nameKbdLl = Utils.findRequiredViewAsType(source, R.id.nameKbdLl_ConstructorFrag, "field 'nameKbdLl'", LinearLayout.class);
        target.nameKbdKv = Utils.findRequiredViewAsType(source, R.id.nameKbdKv_ConstructorFrag, "field 'nameKbdKv'", DrawnKeyboardView.class);
        target.nameSideLl = Utils.findRequiredViewAsType(source, R.id.nameSideLl_ConstructorFrag, "field 'nameSideLl'", LinearLayout.class);
        target.nameSideHeader = Utils.findRequiredView(source, R.id.nameSideHeader_ConstructorFrag, "field 'nameSideHeader'");
        target.nameNote1Tv = Utils.findRequiredViewAsType(source, R.id.nameNote1Tv_ConstructorFrag, "field 'nameNote1Tv'", TextView.class);
        target.nameNote2Tv = Utils.findRequiredViewAsType(source, R.id.nameNote2Tv_ConstructorFrag, "field 'nameNote2Tv'", TextView.class);
        // Beyond that shared shape, search also binds an icon ImageView, a FastRecyclerView, a
        // rows container, an empty-state text and the searchDiaLl container.
        target.searchLl = Utils.findRequiredViewAsType(source, R.id.searchLl_ConstructorFrag, "field 'searchLl'", LinearLayout.class);
        target.searchFieldFl = Utils.findRequiredViewAsType(source, R.id.searchFieldFl_ConstructorFrag, "field 'searchFieldFl'", FrameLayout.class);
        target.searchIconIv = Utils.findRequiredViewAsType(source, R.id.searchIconIv_ConstructorFrag, "field 'searchIconIv'", ImageView.class);
        target.searchEt = Utils.findRequiredViewAsType(source, R.id.searchEt_ConstructorFrag, "field 'searchEt'", TVEditText.class);
        target.searchKbdLl = Utils.findRequiredViewAsType(source, R.id.searchKbdLl_ConstructorFrag, "field 'searchKbdLl'", LinearLayout.class);
        target.searchKbdKv = Utils.findRequiredViewAsType(source, R.id.searchKbdKv_ConstructorFrag, "field 'searchKbdKv'", DrawnKeyboardView.class);
        target.searchSideLl = Utils.findRequiredViewAsType(source, R.id.searchSideLl_ConstructorFrag, "field 'searchSideLl'", LinearLayout.class);
        target.searchSideHeader = Utils.findRequiredView(source, R.id.searchSideHeader_ConstructorFrag, "field 'searchSideHeader'");
        target.searchRv = Utils.findRequiredViewAsType(source, R.id.searchRv_ConstructorFrag, "field 'searchRv'", FastRecyclerView.class);
        target.searchRowsLl = Utils.findRequiredViewAsType(source, R.id.searchRowsLl_ConstructorFrag, "field 'searchRowsLl'", LinearLayout.class);
        target.searchEmptyTv = Utils.findRequiredViewAsType(source, R.id.searchEmptyTv_ConstructorFrag, "field 'searchEmptyTv'", TextView.class);
        target.searchDiaLl = Utils.findRequiredViewAsType(source, R.id.searchDiaLl_ConstructorFrag, "field 'searchDiaLl'", LinearLayout.class);
        target.helpOverlayFl = Utils.findRequiredViewAsType(source, R.id.helpOverlayFl_ConstructorFrag, "field 'helpOverlayFl'", FrameLayout.class);
        target.helpCardLl = Utils.findRequiredViewAsType(source, R.id.helpCardLl_ConstructorFrag, "field 'helpCardLl'", LinearLayout.class);
        target.helpTitleIv = Utils.findRequiredViewAsType(source, R.id.helpTitleIv_ConstructorFrag, "field 'helpTitleIv'", ImageView.class);
        target.helpStepsLl = Utils.findRequiredViewAsType(source, R.id.helpStepsLl_ConstructorFrag, "field 'helpStepsLl'", LinearLayout.class);
        target.helpOkTv = Utils.findRequiredViewAsType(source, R.id.helpOkTv_ConstructorFrag, "field 'helpOkTv'", TextView.class);
        // Unlike the other ids, this one has no _ConstructorFrag suffix, so whichever view under
        // source carries the shared progressBar id is the one bound.
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        // Reading into a local lets this.target be cleared right after the check, so a second call
        // sees null and throws instead of touching the fragment again.
        ConstructorFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each field drops the fragment's references to the released views, and any
        // fragment code that reads these fields afterwards gets null. Keep this list in step with
        // the constructor: a field bound above but missing here would keep holding its view after
        // unbind.
        target.rootCl = null;
        target.titleTv = null;
        target.stepTv = null;
        target.bodyLl = null;
        target.groupsCard = null;
        target.groupsHeader = null;
        target.groupsRv = null;
        target.backBtn = null;
        target.saveBtn = null;
        target.channelsCard = null;
        target.channelsHeader = null;
        target.channelsRv = null;
        target.emptyTv = null;
        target.footerTv = null;
        target.toastLl = null;
        target.toastTv = null;
        target.actionsLl = null;
        target.actionsHeader = null;
        target.actionsSv = null;
        target.actionsRowsLl = null;
        target.nameLl = null;
        target.nameCapTv = null;
        target.nameFieldFl = null;
        target.nameEt = null;
        target.nameKbdLl = null;
        target.nameKbdKv = null;
        target.nameSideLl = null;
        target.nameSideHeader = null;
        target.nameNote1Tv = null;
        target.nameNote2Tv = null;
        target.searchLl = null;
        target.searchFieldFl = null;
        target.searchIconIv = null;
        target.searchEt = null;
        target.searchKbdLl = null;
        target.searchKbdKv = null;
        target.searchSideLl = null;
        target.searchSideHeader = null;
        target.searchRv = null;
        target.searchRowsLl = null;
        target.searchEmptyTv = null;
        target.searchDiaLl = null;
        target.helpOverlayFl = null;
        target.helpCardLl = null;
        target.helpTitleIv = null;
        target.helpStepsLl = null;
        target.helpOkTv = null;
        target.progressBar = null;
    }
}
