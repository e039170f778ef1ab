/*
 * Connects the OttIdFragment layout to the fragment's view fields and click handlers using
 * ButterKnife, then undoes that in unbind. The constructor looks up each view by id under the
 * given root, stores it on the fragment, and attaches listeners to the next, back and change-time
 * buttons. The three private View fields keep those clickable views so unbind can detach their
 * listeners after the fragment's fields are nulled. unbind may run only once per binding object; a
 * second call throws.
 */
package com.velmevik.ui.activities.main.home;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velmevik.R;
import com.velmevik.ui.controls.ChipFlowLayout;
import com.velmevik.ui.controls.edittext.TVEditText;
import com.velmevik.ui.controls.keyboard.DrawnKeyboardView;

public class OttIdFragment_ViewBinding implements Unbinder {
  private OttIdFragment target;

  /**
   * Holds the same view as target.nextBtnTv, so unbind can still remove its listener after the
   * target's fields have been cleared.
   */
  private View nextBtnTvView;

  private View backBtnTvView;

  private View changeTimeBtnTvView;

  /**
   * Every lookup is required, so a missing id or a view of the wrong class makes construction fail
   * instead of leaving a null field on the fragment.
   */
  public OttIdFragment_ViewBinding(final OttIdFragment target, View source) {
    this.target = target;

    target.stepTv = Utils.findRequiredViewAsType(source, R.id.setupHeaderStep, "field 'stepTv'", TextView.class);
    target.brandTv = Utils.findRequiredViewAsType(source, R.id.setupHeaderBrand, "field 'brandTv'", TextView.class);
    target.welcomeTv = Utils.findRequiredViewAsType(source, R.id.setupHeaderTitle, "field 'welcomeTv'", TextView.class);
    target.ottLabelTv = Utils.findRequiredViewAsType(source, R.id.ottLabelTv_OttIdFrag, "field 'ottLabelTv'", TextView.class);
    target.dpadHintTv = Utils.findRequiredViewAsType(source, R.id.dpadHintTv_OttIdFrag, "field 'dpadHintTv'", TextView.class);
    target.ottIdEt = Utils.findRequiredViewAsType(source, R.id.ottIdEt_OttIdFrag, "field 'ottIdEt'", TVEditText.class);
    target.keyboardView = Utils.findRequiredViewAsType(source, R.id.keyboardLl_OttIdFrag, "field 'keyboardView'", DrawnKeyboardView.class);
    // This one local is reused for each of the three clickable views; each is saved to its own
    // field before the next lookup overwrites it.
    View view;
    // The description names both the field and the handler method, so a failed lookup reports
    // both.
    view = Utils.findRequiredView(source, R.id.nextBtnTv_OttIdFrag, "field 'nextBtnTv' and method 'onNextBtnTvClick'");
    // castView checks that the found view is a TextView before it is assigned to the field.
    target.nextBtnTv = Utils.castView(view, R.id.nextBtnTv_OttIdFrag, "field 'nextBtnTv'", TextView.class);
    nextBtnTvView = view;
    // A debouncing listener filters out rapid repeat clicks, so one quick burst does not run
    // onNextBtnTvClick several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextBtnTvClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.backBtnTv_OttIdFrag, "field 'backBtnTv' and method 'onBackBtnTvClick'");
    target.backBtnTv = Utils.castView(view, R.id.backBtnTv_OttIdFrag, "field 'backBtnTv'", TextView.class);
    backBtnTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackBtnTvClick();
      }
    });
    // These ids end in _WelcomeAct but are still searched under this fragment's root view, so they
    // must exist in its layout.
    target.synchronizationTrackFl = Utils.findRequiredViewAsType(source, R.id.synchronizationIv_WelcomeAct, "field 'synchronizationTrackFl'", FrameLayout.class);
    // The field is a plain View, so no cast or type check is made here.
    target.synchronizationKnobV = Utils.findRequiredView(source, R.id.synchronizationKnobV_OttIdFrag, "field 'synchronizationKnobV'");
    target.synchronizationTv = Utils.findRequiredViewAsType(source, R.id.synchronizationTv_WelcomeAct, "field 'synchronizationTv'", TextView.class);
    target.synchronizationV = Utils.findRequiredView(source, R.id.synchronizationV_WelcomeAct, "field 'synchronizationV'");
    target.noteTitleTv = Utils.findRequiredViewAsType(source, R.id.noteTitleTv_OttIdFrag, "field 'noteTitleTv'", TextView.class);
    target.noteTv = Utils.findRequiredViewAsType(source, R.id.noteTv_OttIdFrag, "field 'noteTv'", TextView.class);
    target.langLl = Utils.findRequiredViewAsType(source, R.id.langLl_OttIdFrag, "field 'langLl'", ChipFlowLayout.class);
    target.langCapTv = Utils.findRequiredViewAsType(source, R.id.langCapTv_OttIdFrag, "field 'langCapTv'", TextView.class);
    target.timeTv = Utils.findRequiredViewAsType(source, R.id.timeTv_OttIdFrag, "field 'timeTv'", TextView.class);
    target.noteLl = Utils.findRequiredViewAsType(source, R.id.noteLl_OttIdFrag, "field 'noteLl'", LinearLayout.class);
    target.settingsLl = Utils.findRequiredViewAsType(source, R.id.settingsLl_OttIdFrag, "field 'settingsLl'", LinearLayout.class);
    target.syncNoteTv = Utils.findRequiredViewAsType(source, R.id.syncNoteTv_OttIdFrag, "field 'syncNoteTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.changeTimeBtnTv_OttIdFrag, "field 'changeTimeBtnTv' and method 'onChangeTimeBtnTvClick'");
    target.changeTimeBtnTv = Utils.castView(view, R.id.changeTimeBtnTv_OttIdFrag, "field 'changeTimeBtnTv'", TextView.class);
    changeTimeBtnTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeTimeBtnTvClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The binding is copied locally and this.target nulled first, so a later call sees null and
    // throws instead of clearing the fields twice.
    OttIdFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field stops the fragment from keeping references to views of a layout that has
    // been released.
    target.stepTv = null;
    target.brandTv = null;
    target.welcomeTv = null;
    target.ottLabelTv = null;
    target.dpadHintTv = null;
    target.ottIdEt = null;
    target.keyboardView = null;
    target.nextBtnTv = null;
    target.backBtnTv = null;
    target.synchronizationTrackFl = null;
    target.synchronizationKnobV = null;
    target.synchronizationTv = null;
    target.synchronizationV = null;
    target.noteTitleTv = null;
    target.noteTv = null;
    target.langLl = null;
    target.langCapTv = null;
    target.timeTv = null;
    target.noteLl = null;
    target.settingsLl = null;
    target.syncNoteTv = null;
    target.changeTimeBtnTv = null;

    // Listeners are removed through the saved views, because the target's button fields were
    // already set to null above.
    nextBtnTvView.setOnClickListener(null);
    nextBtnTvView = null;
    backBtnTvView.setOnClickListener(null);
    backBtnTvView = null;
    changeTimeBtnTvView.setOnClickListener(null);
    changeTimeBtnTvView = null;
  }
}
