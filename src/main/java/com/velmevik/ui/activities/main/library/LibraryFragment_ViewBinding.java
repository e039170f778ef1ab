/*
 * Connects a LibraryFragment to the views of its inflated layout and later releases them. The
 * constructor looks up each field's view by resource id under one root view and writes it straight
 * into the fragment, so that root must contain every id listed. unbind sets the same fields back
 * to null, so the fragment no longer holds view references once its views are gone. The calls must
 * come in order: construct once per inflated layout, then unbind at most once, because a second
 * unbind throws.
 */
package com.velmevik.ui.activities.main.library;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmevik.R;
import com.velmevik.ui.controls.DateTextView;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.RemoteHintBar;
import com.velmevik.ui.controls.SectionMenuView;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.edittext.TVEditText;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.controls.keyboard.DrawnKeyboardView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;

/**
 * As an Unbinder, this object is the one handle the owner keeps to release all the view fields
 * with a single call.
 */
public class LibraryFragment_ViewBinding implements Unbinder {
  /**
   * Set from construction until unbind, and unbind uses null here to detect that the bindings were
   * already cleared.
   */
  private LibraryFragment target;

  /**
   * Each lookup searches the source subtree by id; a missing id throws IllegalStateException
   * naming the field, and so does a view of the wrong class. Lookups run top to bottom, so if one
   * fails, the fields above it are already assigned and the ones below are not.
   */
  public LibraryFragment_ViewBinding(LibraryFragment target, View source) {
    // Kept only so unbind can clear the same fragment later; the lookups below write through the
    // parameter, not this field.
    this.target = target;

    // The quoted description only feeds the exception message when the view is absent, so it
    // should keep naming the field it fills.
    target.mainLl = Utils.findRequiredViewAsType(source, R.id.mainLl_LibraryFrag, "field 'mainLl'", LinearLayout.class);
    // With no class argument, the view comes back as a plain View and no type check is made.
    target.panelScrimV = Utils.findRequiredView(source, R.id.panelScrimV, "field 'panelScrimV'");
    target.libraryPlateV = Utils.findRequiredView(source, R.id.libraryPlateV_LibraryFrag, "field 'libraryPlateV'");
    target.categoriesSlotFl = Utils.findRequiredViewAsType(source, R.id.categoriesSlotFl_LibraryFrag, "field 'categoriesSlotFl'", FrameLayout.class);
    target.categoriesV = Utils.findRequiredViewAsType(source, R.id.categoriesV_LibraryFrag, "field 'categoriesV'", ConstraintLayout.class);
    target.categoriesRail = Utils.findRequiredView(source, R.id.categoriesRailFl_LibraryFrag, "field 'categoriesRail'");
    // These ids carry a GroupsCategoriesView suffix but are looked up under the same source root,
    // so that categories layout must already be inside the fragment's hierarchy when this
    // constructor runs, or binding fails here.
    target.categoriesScrollIndicatorV =
        Utils.findRequiredViewAsType(source, R.id.groupsScrollIndicatorV_GroupsCategoriesView, "field 'categoriesScrollIndicatorV'", LiveScrollIndicator.class);
    target.categoriesHeaderInc = Utils.findRequiredView(source, R.id.headerInc_GroupsCategoriesView, "field 'categoriesHeaderInc'");
    // This id differs from the catalog list id bound into itemsRv further down only by its suffix;
    // swapping the two would put the categories list in the catalog field.
    target.categoriesRv = Utils.findRequiredViewAsType(source, R.id.itemsRv_GroupsCategoriesView, "field 'categoriesRv'", FastRecyclerView.class);
    target.nothingFoundCategoriesTv = Utils.findRequiredViewAsType(source, R.id.nothingFoundTv_GroupsCategoriesView, "field 'nothingFoundCategoriesTv'", TextView.class);
    // Bound as TimeTextView and DateTextView, so the layout must declare those classes at these
    // ids for the type check to pass.
    target.timeTv = Utils.findRequiredViewAsType(source, R.id.timeTv_GroupsCategoriesView, "field 'timeTv'", TimeTextView.class);
    target.dateTv = Utils.findRequiredViewAsType(source, R.id.dateTv_GroupsCategoriesView, "field 'dateTv'", DateTextView.class);
    target.channelEditorCl = Utils.findRequiredViewAsType(source, R.id.channelEditorCl_GroupsCategoriesView, "field 'channelEditorCl'", ConstraintLayout.class);
    target.groupsGradientTopCl = Utils.findRequiredViewAsType(source, R.id.groupsGradientTopCl_GroupsCategoriesView, "field 'groupsGradientTopCl'", ConstraintLayout.class);
    target.catalogSlotFl = Utils.findRequiredViewAsType(source, R.id.catalogSlotFl_LibraryFrag, "field 'catalogSlotFl'", FrameLayout.class);
    // Include headers are bound as plain Views, so code that needs their children must look them
    // up from this view itself.
    target.catalogHeaderInc = Utils.findRequiredView(source, R.id.catalogHeaderInc_LibraryFrag, "field 'catalogHeaderInc'");
    target.episodesPageHeaderLl = Utils.findRequiredView(source, R.id.episodesPageHeaderLl_LibraryFrag, "field 'episodesPageHeaderLl'");
    target.episodesPageEyebrowTv = Utils.findRequiredViewAsType(source, R.id.episodesPageEyebrowTv_LibraryFrag, "field 'episodesPageEyebrowTv'", TextView.class);
    target.episodesPageTitleTv = Utils.findRequiredViewAsType(source, R.id.episodesPageTitleTv_LibraryFrag, "field 'episodesPageTitleTv'", TextView.class);
    target.librarySeasonsSlotFl = Utils.findRequiredViewAsType(source, R.id.librarySeasonsSlotFl_LibraryFrag, "field 'librarySeasonsSlotFl'", FrameLayout.class);
    target.librarySeasonsRv = Utils.findRequiredViewAsType(source, R.id.librarySeasonsRv_LibraryFrag, "field 'librarySeasonsRv'", FastRecyclerView.class);
    target.searchFieldFl = Utils.findRequiredViewAsType(source, R.id.searchFieldFl_LibraryFrag, "field 'searchFieldFl'", FrameLayout.class);
    // The search text field must be a TVEditText in the layout, and the on-screen keyboard two
    // lines below must be a DrawnKeyboardView.
    target.searchEt = Utils.findRequiredViewAsType(source, R.id.searchQueryEt_LibraryFrag, "field 'searchEt'", TVEditText.class);
    target.searchFieldDividerV = Utils.findRequiredView(source, R.id.searchFieldDividerV_LibraryFrag, "field 'searchFieldDividerV'");
    target.searchKbdLl = Utils.findRequiredViewAsType(source, R.id.searchKbdLl_LibraryFrag, "field 'searchKbdLl'", LinearLayout.class);
    target.searchKbdKv = Utils.findRequiredViewAsType(source, R.id.searchKbdKv_LibraryFrag, "field 'searchKbdKv'", DrawnKeyboardView.class);
    target.searchDiaLl = Utils.findRequiredViewAsType(source, R.id.searchDiaLl_LibraryFrag, "field 'searchDiaLl'", LinearLayout.class);
    target.searchLangLl = Utils.findRequiredViewAsType(source, R.id.searchLangLl_LibraryFrag, "field 'searchLangLl'", LinearLayout.class);
    target.libPanelContentLl = Utils.findRequiredViewAsType(source, R.id.libPanelContentLl_LibraryFrag, "field 'libPanelContentLl'", LinearLayout.class);
    target.searchLangHeaderInc = Utils.findRequiredView(source, R.id.searchLangHeaderInc_LibraryFrag, "field 'searchLangHeaderInc'");
    target.searchLangRowsLl = Utils.findRequiredViewAsType(source, R.id.searchLangRowsLl_LibraryFrag, "field 'searchLangRowsLl'", LinearLayout.class);
    // This is the catalog list, separate from the categories list bound from
    // itemsRv_GroupsCategoriesView above.
    target.itemsRv = Utils.findRequiredViewAsType(source, R.id.itemsRv_LibraryFrag, "field 'itemsRv'", FastRecyclerView.class);
    target.catalogScrollIndicatorV = Utils.findRequiredViewAsType(source, R.id.catalogScrollIndicatorV_LibraryFrag, "field 'catalogScrollIndicatorV'", LiveScrollIndicator.class);
    target.nothingFoundCl = Utils.findRequiredViewAsType(source, R.id.nothingFoundCl_LibraryFrag, "field 'nothingFoundCl'", ConstraintLayout.class);
    target.nothingFoundTv = Utils.findRequiredViewAsType(source, R.id.nothingFoundTv_LibraryFrag, "field 'nothingFoundTv'", TextView.class);
    target.nothingFoundAdviceTv = Utils.findRequiredViewAsType(source, R.id.nothingFoundAdviceTv_LibraryFrag, "field 'nothingFoundAdviceTv'", TextView.class);
    target.nothingFoundClearBtnCl = Utils.findRequiredViewAsType(source, R.id.nothingFoundClearBtnCl_LibraryFrag, "field 'nothingFoundClearBtnCl'", ConstraintLayout.class);
    target.nothingFoundClearTv = Utils.findRequiredViewAsType(source, R.id.nothingFoundClearTv_LibraryFrag, "field 'nothingFoundClearTv'", TextView.class);
    target.libraryErrorGroupCl = Utils.findRequiredViewAsType(source, R.id.libraryErrorGroupCl_LibraryFrag, "field 'libraryErrorGroupCl'", ConstraintLayout.class);
    target.libraryErrorTitleTv = Utils.findRequiredViewAsType(source, R.id.libraryErrorTitleTv_LibraryFrag, "field 'libraryErrorTitleTv'", TextView.class);
    target.libraryErrorHintTv = Utils.findRequiredViewAsType(source, R.id.libraryErrorHintTv_LibraryFrag, "field 'libraryErrorHintTv'", TextView.class);
    target.libraryErrorRetryBtnCl = Utils.findRequiredViewAsType(source, R.id.libraryErrorRetryBtnCl_LibraryFrag, "field 'libraryErrorRetryBtnCl'", ConstraintLayout.class);
    target.libraryErrorRetryTv = Utils.findRequiredViewAsType(source, R.id.libraryErrorRetryTv_LibraryFrag, "field 'libraryErrorRetryTv'", TextView.class);
    target.libraryErrorBackBtnCl = Utils.findRequiredViewAsType(source, R.id.libraryErrorBackBtnCl_LibraryFrag, "field 'libraryErrorBackBtnCl'", ConstraintLayout.class);
    target.libraryErrorBackTv = Utils.findRequiredViewAsType(source, R.id.libraryErrorBackTv_LibraryFrag, "field 'libraryErrorBackTv'", TextView.class);
    // The filter views come from ids with a LibraryFiltersView suffix, so that filters layout also
    // has to be present under the same root.
    target.filtersCl = Utils.findRequiredViewAsType(source, R.id.filtersCl_LibraryFiltersView, "field 'filtersCl'", ConstraintLayout.class);
    target.filtersPanelCl = Utils.findRequiredViewAsType(source, R.id.filtersPanelCl_LibraryFiltersView, "field 'filtersPanelCl'", ConstraintLayout.class);
    target.titleFiltersTv = Utils.findRequiredViewAsType(source, R.id.titleFiltersTv_LibraryFiltersView, "field 'titleFiltersTv'", TextView.class);
    target.filtersHeaderInc = Utils.findRequiredView(source, R.id.headerInc_LibraryFiltersView, "field 'filtersHeaderInc'");
    target.filtersRv = Utils.findRequiredViewAsType(source, R.id.filtersRv_LibraryFiltersView, "field 'filtersRv'", FastRecyclerView.class);
    target.filtersScrollIndicatorV =
        Utils.findRequiredViewAsType(source, R.id.filtersScrollIndicatorV_LibraryFiltersView, "field 'filtersScrollIndicatorV'", LiveScrollIndicator.class);
    target.sectionMenuV = Utils.findRequiredViewAsType(source, R.id.sectionMenuV_LibraryFrag, "field 'sectionMenuV'", SectionMenuView.class);
    target.hintBar = Utils.findRequiredViewAsType(source, R.id.hintBar_LibraryFrag, "field 'hintBar'", RemoteHintBar.class);
    target.clockCl = Utils.findRequiredViewAsType(source, R.id.clockCl_LibraryFrag, "field 'clockCl'", ConstraintLayout.class);
    // The four clock fields come from ClockView ids and each must resolve to a TimeTextView.
    target.clock1Tv = Utils.findRequiredViewAsType(source, R.id.clock1Tv_ClockView, "field 'clock1Tv'", TimeTextView.class);
    target.clock2Tv = Utils.findRequiredViewAsType(source, R.id.clock2Tv_ClockView, "field 'clock2Tv'", TimeTextView.class);
    target.clock3Tv = Utils.findRequiredViewAsType(source, R.id.clock3Tv_ClockView, "field 'clock3Tv'", TimeTextView.class);
    target.clock4Tv = Utils.findRequiredViewAsType(source, R.id.clock4Tv_ClockView, "field 'clock4Tv'", TimeTextView.class);
    target.libPanelLl = Utils.findRequiredViewAsType(source, R.id.libPanelLl_LibraryFrag, "field 'libPanelLl'", FrameLayout.class);
    target.detailsHeaderInc = Utils.findRequiredView(source, R.id.detailsHeaderInc_LibraryFrag, "field 'detailsHeaderInc'");
    target.libPanelStatusTv = Utils.findRequiredViewAsType(source, R.id.libPanelStatusTv_LibraryFrag, "field 'libPanelStatusTv'", TextView.class);
    // Film and episode details each use their own NestedScrollView, with a separate
    // LiveScrollIndicator for each.
    target.libFilmSv = Utils.findRequiredViewAsType(source, R.id.libFilmSv_LibraryFrag, "field 'libFilmSv'", NestedScrollView.class);
    target.libPosterIv = Utils.findRequiredViewAsType(source, R.id.libPosterIv_LibraryFrag, "field 'libPosterIv'", ImageRView.class);
    target.libFilmFactsTv = Utils.findRequiredViewAsType(source, R.id.libFilmFactsTv_LibraryFrag, "field 'libFilmFactsTv'", TextView.class);
    target.libFilmAboutTv = Utils.findRequiredViewAsType(source, R.id.libFilmAboutTv_LibraryFrag, "field 'libFilmAboutTv'", TextView.class);
    target.libFilmDescTv = Utils.findRequiredViewAsType(source, R.id.libFilmDescTv_LibraryFrag, "field 'libFilmDescTv'", TextView.class);
    target.libFilmCrewTv = Utils.findRequiredViewAsType(source, R.id.libFilmCrewTv_LibraryFrag, "field 'libFilmCrewTv'", TextView.class);
    target.libEpisodesRv = Utils.findRequiredViewAsType(source, R.id.libEpisodesRv_LibraryFrag, "field 'libEpisodesRv'", FastRecyclerView.class);
    target.detailsScrollIndicatorV = Utils.findRequiredViewAsType(source, R.id.detailsScrollIndicatorV_LibraryFrag, "field 'detailsScrollIndicatorV'", LiveScrollIndicator.class);
    target.libEpisodeSlotLl = Utils.findRequiredViewAsType(source, R.id.libEpisodeSlotLl_LibraryFrag, "field 'libEpisodeSlotLl'", LinearLayout.class);
    target.episodeHeaderInc = Utils.findRequiredView(source, R.id.episodeHeaderInc_LibraryFrag, "field 'episodeHeaderInc'");
    target.libEpisodeSv = Utils.findRequiredViewAsType(source, R.id.libEpisodeSv_LibraryFrag, "field 'libEpisodeSv'", NestedScrollView.class);
    target.episodeScrollIndicatorV = Utils.findRequiredViewAsType(source, R.id.episodeScrollIndicatorV_LibraryFrag, "field 'episodeScrollIndicatorV'", LiveScrollIndicator.class);
    target.libEpisodeMetaTv = Utils.findRequiredViewAsType(source, R.id.libEpisodeMetaTv_LibraryFrag, "field 'libEpisodeMetaTv'", TextView.class);
    // The episode image sits in an androidx CardView, and the ImageRView on the next line is
    // looked up by its own id, not taken from the card.
    target.libEpisodeImgCv = Utils.findRequiredViewAsType(source, R.id.libEpisodeImgCv_LibraryFrag, "field 'libEpisodeImgCv'", CardView.class);
    target.libEpisodeImgIv = Utils.findRequiredViewAsType(source, R.id.libEpisodeImgIv_LibraryFrag, "field 'libEpisodeImgIv'", ImageRView.class);
    target.libEpisodeAboutTv = Utils.findRequiredViewAsType(source, R.id.libEpisodeAboutTv_LibraryFrag, "field 'libEpisodeAboutTv'", TextView.class);
    // Last lookup; a new field needs a line here, a matching reset in unbind, and its id in the
    // layout.
    target.libEpisodeDescTv = Utils.findRequiredViewAsType(source, R.id.libEpisodeDescTv_LibraryFrag, "field 'libEpisodeDescTv'", TextView.class);
  }

  @Override
  public void unbind() {
    // A local copy lets the member be cleared first while the fields can still be reset through
    // this reference.
    LibraryFragment target = this.target;
    // A second unbind throws instead of doing nothing, so owners must call it once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the member also releases this binding's own reference to the fragment, not just the
    // fragment's view fields.
    this.target = null;

    // Resets follow the same order and set of fields as the constructor; a field left out here
    // would keep its view reachable after unbind.
    target.mainLl = null;
    target.panelScrimV = null;
    target.libraryPlateV = null;
    target.categoriesSlotFl = null;
    target.categoriesV = null;
    target.categoriesRail = null;
    target.categoriesScrollIndicatorV = null;
    target.categoriesHeaderInc = null;
    target.categoriesRv = null;
    target.nothingFoundCategoriesTv = null;
    target.timeTv = null;
    target.dateTv = null;
    target.channelEditorCl = null;
    target.groupsGradientTopCl = null;
    target.catalogSlotFl = null;
    target.catalogHeaderInc = null;
    target.episodesPageHeaderLl = null;
    target.episodesPageEyebrowTv = null;
    target.episodesPageTitleTv = null;
    target.librarySeasonsSlotFl = null;
    target.librarySeasonsRv = null;
    target.searchFieldFl = null;
    // After this, fragment code that touches searchEt or any other bound view gets null and must
    // check for it or not run after unbind.
    target.searchEt = null;
    target.searchFieldDividerV = null;
    target.searchKbdLl = null;
    target.searchKbdKv = null;
    target.searchDiaLl = null;
    target.searchLangLl = null;
    target.libPanelContentLl = null;
    target.searchLangHeaderInc = null;
    target.searchLangRowsLl = null;
    target.itemsRv = null;
    target.catalogScrollIndicatorV = null;
    target.nothingFoundCl = null;
    target.nothingFoundTv = null;
    target.nothingFoundAdviceTv = null;
    target.nothingFoundClearBtnCl = null;
    target.nothingFoundClearTv = null;
    target.libraryErrorGroupCl = null;
    target.libraryErrorTitleTv = null;
    target.libraryErrorHintTv = null;
    target.libraryErrorRetryBtnCl = null;
    target.libraryErrorRetryTv = null;
    target.libraryErrorBackBtnCl = null;
    target.libraryErrorBackTv = null;
    // The filter fields are cleared the same way, even though they were looked up by
    // LibraryFiltersView ids.
    target.filtersCl = null;
    target.filtersPanelCl = null;
    target.titleFiltersTv = null;
    target.filtersHeaderInc = null;
    target.filtersRv = null;
    target.filtersScrollIndicatorV = null;
    target.sectionMenuV = null;
    target.hintBar = null;
    target.clockCl = null;
    // All four clock fields are cleared so that none of the TimeTextViews stays referenced.
    target.clock1Tv = null;
    target.clock2Tv = null;
    target.clock3Tv = null;
    target.clock4Tv = null;
    target.libPanelLl = null;
    target.detailsHeaderInc = null;
    target.libPanelStatusTv = null;
    target.libFilmSv = null;
    target.libPosterIv = null;
    target.libFilmFactsTv = null;
    target.libFilmAboutTv = null;
    target.libFilmDescTv = null;
    target.libFilmCrewTv = null;
    // Resetting the RecyclerView fields drops only the fragment's references; adapters attached to
    // those views are not touched here.
    target.libEpisodesRv = null;
    target.detailsScrollIndicatorV = null;
    target.libEpisodeSlotLl = null;
    target.episodeHeaderInc = null;
    target.libEpisodeSv = null;
    target.episodeScrollIndicatorV = null;
    target.libEpisodeMetaTv = null;
    target.libEpisodeImgCv = null;
    target.libEpisodeImgIv = null;
    target.libEpisodeAboutTv = null;
    // Final reset; by now the binding holds no fragment and the fragment's bound view fields are
    // all null.
    target.libEpisodeDescTv = null;
  }
}
