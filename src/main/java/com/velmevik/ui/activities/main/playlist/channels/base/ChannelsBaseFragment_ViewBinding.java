/*
 * Binds the channel screens' shared views onto a ChannelsBaseFragment and clears them again. These
 * are the groups/categories column, search field, clock and date, section menu, live search and
 * number entry, and the programme list with its loading, empty, no-archive and details panes. The
 * constructor resolves each field by view ID from the given source. unbind nulls the same set
 * once, and subclasses such as the table binding call it last, after clearing their own fields. A
 * binding serves one unbind; a second call throws.
 */
package com.velmevik.ui.activities.main.playlist.channels.base;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmevik.R;
import com.velmevik.ui.controls.ChannelNumberEntryView;
import com.velmevik.ui.controls.DateTextView;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.LiveSearchView;
import com.velmevik.ui.controls.SectionMenuView;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.edittext.TVEditText;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;

/**
 * As the Unbinder at the root of the binding chain, this class has no super call in unbind.
 */
public class ChannelsBaseFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled at the start of unbind; its null state is the only record
   * that the bindings have been cleared.
   */
  private ChannelsBaseFragment target;

  /**
   * The target's fields are assigned in place, one required lookup each. A missing ID or wrong
   * view type throws from Utils, with the quoted field name in the message, so construction either
   * binds every field or fails partway through.
   */
  public ChannelsBaseFragment_ViewBinding(ChannelsBaseFragment target, View source) {
    this.target = target;

    target.groupsV = Utils.findRequiredViewAsType(source, R.id.groupsV_ChannelsListFrag, "field 'groupsV'", ConstraintLayout.class);
    // Bound with an untyped lookup, so the field receives a plain View without a cast check.
    target.livePlateV = Utils.findRequiredView(source, R.id.livePlateV_ChannelsFrag, "field 'livePlateV'");
    // Some of these IDs belong to the groups/categories layout rather than the fragment's own.
    // They are still found because the lookup searches the full source view tree.
    target.groupsHeaderInc = Utils.findRequiredViewAsType(source, R.id.headerInc_GroupsCategoriesView, "field 'groupsHeaderInc'", ConstraintLayout.class);
    target.groupsHandleTv = Utils.findRequiredViewAsType(source, R.id.groupsHandleTv_ChannelsFrag, "field 'groupsHandleTv'", TextView.class);
    target.groupsRv = Utils.findRequiredViewAsType(source, R.id.itemsRv_GroupsCategoriesView, "field 'groupsRv'", FastRecyclerView.class);
    target.groupsScrollIndicatorV = Utils.findRequiredViewAsType(source, R.id.groupsScrollIndicatorV_GroupsCategoriesView, "field 'groupsScrollIndicatorV'", LiveScrollIndicator.class);
    target.nothingFoundCategoriesTv = Utils.findRequiredViewAsType(source, R.id.nothingFoundTv_GroupsCategoriesView, "field 'nothingFoundCategoriesTv'", TextView.class);
    target.searchEt = Utils.findRequiredViewAsType(source, R.id.searchEt_GroupsCategoriesView, "field 'searchEt'", TVEditText.class);
    target.searchErrorTv = Utils.findRequiredViewAsType(source, R.id.searchErrorTv_GroupsCategoriesView, "field 'searchErrorTv'", TextView.class);
    target.timeTv = Utils.findRequiredViewAsType(source, R.id.timeTv_GroupsCategoriesView, "field 'timeTv'", TimeTextView.class);
    target.dateTv = Utils.findRequiredViewAsType(source, R.id.dateTv_GroupsCategoriesView, "field 'dateTv'", DateTextView.class);
    target.channelEditorCl = Utils.findRequiredViewAsType(source, R.id.channelEditorCl_GroupsCategoriesView, "field 'channelEditorCl'", ConstraintLayout.class);
    target.groupsGradientTopCl = Utils.findRequiredViewAsType(source, R.id.groupsGradientTopCl_GroupsCategoriesView, "field 'groupsGradientTopCl'", ConstraintLayout.class);
    target.sectionMenuV = Utils.findRequiredViewAsType(source, R.id.sectionMenuV_ChannelsFrag, "field 'sectionMenuV'", SectionMenuView.class);
    target.liveSearchV = Utils.findRequiredViewAsType(source, R.id.liveSearchV_ChannelsFrag, "field 'liveSearchV'", LiveSearchView.class);
    target.channelNumberEntryV = Utils.findRequiredViewAsType(source, R.id.channelNumberEntryV_ChannelsFrag, "field 'channelNumberEntryV'", ChannelNumberEntryView.class);
    target.tvProgramsLl = Utils.findRequiredViewAsType(source, R.id.tvProgramsLl_ChannelsListFrag, "field 'tvProgramsLl'", LinearLayout.class);
    target.programHeaderCategoryTv = Utils.findRequiredViewAsType(source, R.id.programHeaderCategoryTv_ChannelsListFrag, "field 'programHeaderCategoryTv'", TextView.class);
    target.programHeaderSepTv = Utils.findRequiredViewAsType(source, R.id.programHeaderSepTv_ChannelsListFrag, "field 'programHeaderSepTv'", TextView.class);
    target.programHeaderNameTv = Utils.findRequiredViewAsType(source, R.id.programHeaderNameTv_ChannelsListFrag, "field 'programHeaderNameTv'", TextView.class);
    target.programHeaderArchiveTv = Utils.findRequiredViewAsType(source, R.id.programHeaderArchiveTv_ChannelsListFrag, "field 'programHeaderArchiveTv'", TextView.class);
    // The binding goes by view ID, not by field name: the field smartProgramsRv receives the view
    // whose ID is tvProgramsRv.
    target.smartProgramsRv = Utils.findRequiredViewAsType(source, R.id.tvProgramsRv_ChannelsListFrag, "field 'smartProgramsRv'", FastRecyclerView.class);
    target.programsScrollIndicatorV = Utils.findRequiredViewAsType(source, R.id.programsScrollIndicatorV_ChannelsListFrag, "field 'programsScrollIndicatorV'", LiveScrollIndicator.class);
    // Typed as a plain RecyclerView, unlike the other lists here, which are bound as
    // FastRecyclerView.
    target.dateRailRv = Utils.findRequiredViewAsType(source, R.id.dateRailRv_ChannelsListFrag, "field 'dateRailRv'", RecyclerView.class);
    // A second untyped lookup, like livePlateV, so no type check is applied.
    target.dateRailLineV = Utils.findRequiredView(source, R.id.dateRailLineV_ChannelsListFrag, "field 'dateRailLineV'");
    target.tvProgramLoadingLl = Utils.findRequiredViewAsType(source, R.id.tvProgramLoadingLl_ChannelsListFrag, "field 'tvProgramLoadingLl'", LinearLayout.class);
    target.tvProgramLoadingTv = Utils.findRequiredViewAsType(source, R.id.tvProgramLoadingTv_ChannelsListFrag, "field 'tvProgramLoadingTv'", TextView.class);
    target.tvProgramLoading2Tv = Utils.findRequiredViewAsType(source, R.id.tvProgramLoading2Tv_ChannelsListFrag, "field 'tvProgramLoading2Tv'", TextView.class);
    target.noArchiveLl = Utils.findRequiredViewAsType(source, R.id.noArchiveLl_ChannelsListFrag, "field 'noArchiveLl'", LinearLayout.class);
    target.noArchiveTitleTv = Utils.findRequiredViewAsType(source, R.id.noArchiveTitleTv_ChannelsListFrag, "field 'noArchiveTitleTv'", TextView.class);
    target.noArchiveHintTv = Utils.findRequiredViewAsType(source, R.id.noArchiveHintTv_ChannelsListFrag, "field 'noArchiveHintTv'", TextView.class);
    target.tvNoProgramsLl = Utils.findRequiredViewAsType(source, R.id.tvNoProgramsLl_ChannelsListFrag, "field 'tvNoProgramsLl'", LinearLayout.class);
    target.tvNoProgramsTv = Utils.findRequiredViewAsType(source, R.id.tvNoProgramsTv_ChannelsListFrag, "field 'tvNoProgramsTv'", TextView.class);
    target.tvProgramDetailsSv = Utils.findRequiredViewAsType(source, R.id.tvProgramDetailsSv_ChannelsListFrag, "field 'tvProgramDetailsSv'", NestedScrollView.class);
    target.imageTvpCv = Utils.findRequiredViewAsType(source, R.id.imageTvpCv_ChannelsListFrag, "field 'imageTvpCv'", CardView.class);
    target.imageTvpIv = Utils.findRequiredViewAsType(source, R.id.imageTvpIv_ChannelsListFrag, "field 'imageTvpIv'", ImageRView.class);
    target.dateTimeTvpTv = Utils.findRequiredViewAsType(source, R.id.dateTimeTvpTv_ChannelsListFrag, "field 'dateTimeTvpTv'", TextView.class);
    target.detailsHeaderInc = Utils.findRequiredViewAsType(source, R.id.detailsHeaderInc_ChannelsListFrag, "field 'detailsHeaderInc'", ConstraintLayout.class);
    target.detailsInfTvpTv = Utils.findRequiredViewAsType(source, R.id.detailsInfTvpTv_ChannelsListFrag, "field 'detailsInfTvpTv'", TextView.class);
    target.detailsTvpTv = Utils.findRequiredViewAsType(source, R.id.detailsTvpTv_ChannelsListFrag, "field 'detailsTvpTv'", TextView.class);
  }

  /**
   * Clears every field set in the constructor. Subclasses reach this through super.unbind() after
   * clearing their own views.
   */
  @Override
  public void unbind() {
    ChannelsBaseFragment target = this.target;
    // If target is already null, the bindings were cleared before, so a second unbind throws
    // rather than nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so the guard above trips on any
    // later call.
    this.target = null;

    // The fields are nulled in the same order they were bound. Each one the constructor assigns
    // has a matching null here, and a field added there needs a line here too.
    target.groupsV = null;
    target.livePlateV = null;
    target.groupsHeaderInc = null;
    target.groupsHandleTv = null;
    target.groupsRv = null;
    target.groupsScrollIndicatorV = null;
    target.nothingFoundCategoriesTv = null;
    target.searchEt = null;
    target.searchErrorTv = null;
    target.timeTv = null;
    target.dateTv = null;
    target.channelEditorCl = null;
    target.groupsGradientTopCl = null;
    target.sectionMenuV = null;
    target.liveSearchV = null;
    target.channelNumberEntryV = null;
    target.tvProgramsLl = null;
    target.programHeaderCategoryTv = null;
    target.programHeaderSepTv = null;
    target.programHeaderNameTv = null;
    target.programHeaderArchiveTv = null;
    target.smartProgramsRv = null;
    target.programsScrollIndicatorV = null;
    target.dateRailRv = null;
    target.dateRailLineV = null;
    target.tvProgramLoadingLl = null;
    target.tvProgramLoadingTv = null;
    target.tvProgramLoading2Tv = null;
    target.noArchiveLl = null;
    target.noArchiveTitleTv = null;
    target.noArchiveHintTv = null;
    target.tvNoProgramsLl = null;
    target.tvNoProgramsTv = null;
    target.tvProgramDetailsSv = null;
    target.imageTvpCv = null;
    target.imageTvpIv = null;
    target.dateTimeTvpTv = null;
    target.detailsHeaderInc = null;
    target.detailsInfTvpTv = null;
    target.detailsTvpTv = null;
  }
}
