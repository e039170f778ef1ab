/*
 * Looks up each widget of the fragment's view tree by resource id and stores it in the matching
 * field of a LibraryVideoFragment, then clears those same fields again on request. The constructor
 * does every lookup at once, so the fragment's fields are filled only after it has run with the
 * inflated root view; unbind is the single teardown step and may run once. Both methods walk the
 * same field list, so a field added to one must be added to the other, and the layout must hold a
 * view for every id. Because fields are assigned directly as target.x, each one must be
 * non-private and visible from this package.
 */
package com.velmevik.ui.activities.main.library;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmevik.R;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.controls.progressbar.AnyPlayer2TimeBar;

public class LibraryVideoFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields this binding fills; unbind sets it to null, and that null is how a
   * second unbind call is detected.
   */
  private LibraryVideoFragment target;

  public LibraryVideoFragment_ViewBinding(LibraryVideoFragment target, View source) {
    // Kept so that unbind later clears the fields of this same fragment.
    this.target = target;

    // Every lookup searches below source, so source must be the inflated root that contains all
    // these ids. Butter Knife's required lookups throw IllegalStateException when an id is absent,
    // and the AsType variants also throw when the view is not of the given class; the quoted
    // string names the field in that message. If one lookup throws, the fields assigned above it
    // stay set on the fragment, and no binding object is returned that could unbind them.
    target.chromeLl = Utils.findRequiredViewAsType(source, R.id.chromeLl_LibraryVideoFrag, "field 'chromeLl'", LinearLayout.class);
    // Plain findRequiredView returns an uncast View, so the fragment field must be declared as
    // View, while the layout may use any view class at this id.
    target.chromePlateV = Utils.findRequiredView(source, R.id.chromePlateV_LibraryVideoFrag, "field 'chromePlateV'");
    target.chromeHintDividerV = Utils.findRequiredView(source, R.id.chromeHintDividerV_LibraryVideoFrag, "field 'chromeHintDividerV'");
    // Unlike its neighbours, this id carries no _LibraryVideoFrag suffix, so the layout must
    // declare it under exactly this name.
    target.panelScrimV = Utils.findRequiredView(source, R.id.panelScrimV, "field 'panelScrimV'");
    target.chromeHeaderDividerV = Utils.findRequiredView(source, R.id.chromeHeaderDividerV_LibraryVideoFrag, "field 'chromeHeaderDividerV'");
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.titleTv_LibraryVideoFrag, "field 'titleTv'", TextView.class);
    target.kindTv = Utils.findRequiredViewAsType(source, R.id.kindTv_LibraryVideoFrag, "field 'kindTv'", TextView.class);
    target.formatTv = Utils.findRequiredViewAsType(source, R.id.formatTv_LibraryVideoFrag, "field 'formatTv'", TextView.class);
    target.durationTv = Utils.findRequiredViewAsType(source, R.id.durationTv_LibraryVideoFrag, "field 'durationTv'", TextView.class);
    target.pauseBadgeTv = Utils.findRequiredViewAsType(source, R.id.pauseBadgeTv_LibraryVideoFrag, "field 'pauseBadgeTv'", TextView.class);
    // Cast to the app's AnyPlayer2TimeBar, so any other view class at this id fails the type check
    // unless it extends that class.
    target.timeBar = Utils.findRequiredViewAsType(source, R.id.timeBar_LibraryVideoFrag, "field 'timeBar'", AnyPlayer2TimeBar.class);
    target.elapsedTv = Utils.findRequiredViewAsType(source, R.id.elapsedTv_LibraryVideoFrag, "field 'elapsedTv'", TextView.class);
    target.remainingTv = Utils.findRequiredViewAsType(source, R.id.remainingTv_LibraryVideoFrag, "field 'remainingTv'", TextView.class);
    target.descriptionTv = Utils.findRequiredViewAsType(source, R.id.descriptionTv_LibraryVideoFrag, "field 'descriptionTv'", TextView.class);
    target.nextLl = Utils.findRequiredViewAsType(source, R.id.nextLl_LibraryVideoFrag, "field 'nextLl'", LinearLayout.class);
    target.nextCapTv = Utils.findRequiredViewAsType(source, R.id.nextCapTv_LibraryVideoFrag, "field 'nextCapTv'", TextView.class);
    target.nextTitleTv = Utils.findRequiredViewAsType(source, R.id.nextTitleTv_LibraryVideoFrag, "field 'nextTitleTv'", TextView.class);
    target.nextValueTv = Utils.findRequiredViewAsType(source, R.id.nextValueTv_LibraryVideoFrag, "field 'nextValueTv'", TextView.class);
    target.chromeHintLl = Utils.findRequiredViewAsType(source, R.id.chromeHintLl_LibraryVideoFrag, "field 'chromeHintLl'", LinearLayout.class);
    target.episodesLl = Utils.findRequiredViewAsType(source, R.id.episodesLl_LibraryVideoFrag, "field 'episodesLl'", LinearLayout.class);
    // The field name ends in Inc while the id ends in HeaderLl, and this line is the only place
    // they are paired; renaming either side must update it. The same holds for menuHeaderInc and
    // optionHeaderInc below.
    target.episodesHeaderInc = Utils.findRequiredView(source, R.id.episodesHeaderLl_LibraryVideoFrag, "field 'episodesHeaderInc'");
    // Cast to android.widget.ScrollView, so a HorizontalScrollView or NestedScrollView at this id
    // would fail, since neither extends ScrollView; the same applies to the other ScrollView
    // fields here.
    target.episodesSv = Utils.findRequiredViewAsType(source, R.id.episodesSv_LibraryVideoFrag, "field 'episodesSv'", ScrollView.class);
    target.episodeRowsLl = Utils.findRequiredViewAsType(source, R.id.episodeRowsLl_LibraryVideoFrag, "field 'episodeRowsLl'", LinearLayout.class);
    target.episodesEmptyTv = Utils.findRequiredViewAsType(source, R.id.episodesEmptyTv_LibraryVideoFrag, "field 'episodesEmptyTv'", TextView.class);
    // The view at this id must be a LiveScrollIndicator or a subclass of it, or the cast check
    // throws.
    target.episodesScrollIndicatorV = Utils.findRequiredViewAsType(source, R.id.episodesScrollIndicatorV_LibraryVideoFrag, "field 'episodesScrollIndicatorV'", LiveScrollIndicator.class);
    target.episodesHintTv = Utils.findRequiredViewAsType(source, R.id.episodesHintTv_LibraryVideoFrag, "field 'episodesHintTv'", TextView.class);
    target.menuHintTv = Utils.findRequiredViewAsType(source, R.id.menuHintTv_LibraryVideoFrag, "field 'menuHintTv'", TextView.class);
    target.optionHintTv = Utils.findRequiredViewAsType(source, R.id.optionHintTv_LibraryVideoFrag, "field 'optionHintTv'", TextView.class);
    target.menuLl = Utils.findRequiredViewAsType(source, R.id.menuLl_LibraryVideoFrag, "field 'menuLl'", LinearLayout.class);
    target.menuHeaderInc = Utils.findRequiredView(source, R.id.menuHeaderLl_LibraryVideoFrag, "field 'menuHeaderInc'");
    target.menuSv = Utils.findRequiredViewAsType(source, R.id.menuSv_LibraryVideoFrag, "field 'menuSv'", ScrollView.class);
    target.menuRowsLl = Utils.findRequiredViewAsType(source, R.id.menuRowsLl_LibraryVideoFrag, "field 'menuRowsLl'", LinearLayout.class);
    target.optionLl = Utils.findRequiredViewAsType(source, R.id.optionLl_LibraryVideoFrag, "field 'optionLl'", LinearLayout.class);
    target.optionHeaderInc = Utils.findRequiredView(source, R.id.optionHeaderLl_LibraryVideoFrag, "field 'optionHeaderInc'");
    target.optionSv = Utils.findRequiredViewAsType(source, R.id.optionSv_LibraryVideoFrag, "field 'optionSv'", ScrollView.class);
    target.optionRowsLl = Utils.findRequiredViewAsType(source, R.id.optionRowsLl_LibraryVideoFrag, "field 'optionRowsLl'", LinearLayout.class);
    target.optionEmptyTv = Utils.findRequiredViewAsType(source, R.id.optionEmptyTv_LibraryVideoFrag, "field 'optionEmptyTv'", TextView.class);
    target.clockCl = Utils.findRequiredViewAsType(source, R.id.clockCl_LibraryVideoFrag, "field 'clockCl'", ConstraintLayout.class);
    // The four clock ids use the _ClockView suffix rather than this fragment's, yet they are still
    // searched under source, so the views carrying them must sit inside this fragment's view tree.
    // Each one is cast to TimeTextView.
    target.clock1Tv = Utils.findRequiredViewAsType(source, R.id.clock1Tv_ClockView, "field 'clock1Tv'", TimeTextView.class);
    target.clock2Tv = Utils.findRequiredViewAsType(source, R.id.clock2Tv_ClockView, "field 'clock2Tv'", TimeTextView.class);
    target.clock3Tv = Utils.findRequiredViewAsType(source, R.id.clock3Tv_ClockView, "field 'clock3Tv'", TimeTextView.class);
    target.clock4Tv = Utils.findRequiredViewAsType(source, R.id.clock4Tv_ClockView, "field 'clock4Tv'", TimeTextView.class);
    target.mobileVodCl = Utils.findRequiredViewAsType(source, R.id.mobileVodCl_LibraryVideoFrag, "field 'mobileVodCl'", ConstraintLayout.class);
    // The mobileVod group is looked up with the same required calls as the rest, so every layout
    // bound here must contain these views too, even if a given screen never shows them.
    target.mobileVodZonesV = Utils.findRequiredView(source, R.id.mobileVodZonesV_LibraryVideoFrag, "field 'mobileVodZonesV'");
    target.mobileVodBigIconTv = Utils.findRequiredViewAsType(source, R.id.mobileVodBigIconTv_LibraryVideoFrag, "field 'mobileVodBigIconTv'", TextView.class);
    target.mobileVodPlateV = Utils.findRequiredView(source, R.id.mobileVodPlateV_LibraryVideoFrag, "field 'mobileVodPlateV'");
    target.mobileVodBarCl = Utils.findRequiredViewAsType(source, R.id.mobileVodBarCl_LibraryVideoFrag, "field 'mobileVodBarCl'", ConstraintLayout.class);
    target.mobileVodTitleTv = Utils.findRequiredViewAsType(source, R.id.mobileVodTitleTv_LibraryVideoFrag, "field 'mobileVodTitleTv'", TextView.class);
    target.mobileVodKindTv = Utils.findRequiredViewAsType(source, R.id.mobileVodKindTv_LibraryVideoFrag, "field 'mobileVodKindTv'", TextView.class);
    target.mobileVodDividerV = Utils.findRequiredView(source, R.id.mobileVodDividerV_LibraryVideoFrag, "field 'mobileVodDividerV'");
    target.mobileVodPauseBadgeTv = Utils.findRequiredViewAsType(source, R.id.mobileVodPauseBadgeTv_LibraryVideoFrag, "field 'mobileVodPauseBadgeTv'", TextView.class);
    target.mobileVodSublineTv = Utils.findRequiredViewAsType(source, R.id.mobileVodSublineTv_LibraryVideoFrag, "field 'mobileVodSublineTv'", TextView.class);
    target.mobileVodElapsedTv = Utils.findRequiredViewAsType(source, R.id.mobileVodElapsedTv_LibraryVideoFrag, "field 'mobileVodElapsedTv'", TextView.class);
    target.mobileVodTotalTv = Utils.findRequiredViewAsType(source, R.id.mobileVodTotalTv_LibraryVideoFrag, "field 'mobileVodTotalTv'", TextView.class);
    target.mobileVodBar = Utils.findRequiredViewAsType(source, R.id.mobileVodBar_LibraryVideoFrag, "field 'mobileVodBar'", AnyPlayer2TimeBar.class);
    target.mobileVodLeftCapTv = Utils.findRequiredViewAsType(source, R.id.mobileVodLeftCapTv_LibraryVideoFrag, "field 'mobileVodLeftCapTv'", TextView.class);
    target.mobileVodLeftValueTv = Utils.findRequiredViewAsType(source, R.id.mobileVodLeftValueTv_LibraryVideoFrag, "field 'mobileVodLeftValueTv'", TextView.class);
    target.mobileVodLeftEndsTv = Utils.findRequiredViewAsType(source, R.id.mobileVodLeftEndsTv_LibraryVideoFrag, "field 'mobileVodLeftEndsTv'", TextView.class);
    target.mobileVodBlockTitleTv = Utils.findRequiredViewAsType(source, R.id.mobileVodBlockTitleTv_LibraryVideoFrag, "field 'mobileVodBlockTitleTv'", TextView.class);
    target.mobileVodBlockCountTv = Utils.findRequiredViewAsType(source, R.id.mobileVodBlockCountTv_LibraryVideoFrag, "field 'mobileVodBlockCountTv'", TextView.class);
    target.mobileVodBlockDividerV = Utils.findRequiredView(source, R.id.mobileVodBlockDividerV_LibraryVideoFrag, "field 'mobileVodBlockDividerV'");
    // Only the poster container is bound as a plain View; the image inside it is cast to
    // ImageRView on the next line.
    target.mobileVodPosterCv = Utils.findRequiredView(source, R.id.mobileVodPosterCv_LibraryVideoFrag, "field 'mobileVodPosterCv'");
    target.mobileVodPosterIv = Utils.findRequiredViewAsType(source, R.id.mobileVodPosterIv_LibraryVideoFrag, "field 'mobileVodPosterIv'", ImageRView.class);
    target.mobileVodTextTv = Utils.findRequiredViewAsType(source, R.id.mobileVodTextTv_LibraryVideoFrag, "field 'mobileVodTextTv'", TextView.class);
    target.mobileVodCreditsTv = Utils.findRequiredViewAsType(source, R.id.mobileVodCreditsTv_LibraryVideoFrag, "field 'mobileVodCreditsTv'", TextView.class);
    target.mobileVodTracksTv = Utils.findRequiredViewAsType(source, R.id.mobileVodTracksTv_LibraryVideoFrag, "field 'mobileVodTracksTv'", TextView.class);
    target.mobileVodEpisodesSv = Utils.findRequiredViewAsType(source, R.id.mobileVodEpisodesSv_LibraryVideoFrag, "field 'mobileVodEpisodesSv'", ScrollView.class);
    target.mobileVodEpisodeRowsLl = Utils.findRequiredViewAsType(source, R.id.mobileVodEpisodeRowsLl_LibraryVideoFrag, "field 'mobileVodEpisodeRowsLl'", LinearLayout.class);
    target.mobileVodActionsBgV = Utils.findRequiredView(source, R.id.mobileVodActionsBgV_LibraryVideoFrag, "field 'mobileVodActionsBgV'");
    target.mobileVodActionsDividerV = Utils.findRequiredView(source, R.id.mobileVodActionsDividerV_LibraryVideoFrag, "field 'mobileVodActionsDividerV'");
    target.mobileVodActionsLl = Utils.findRequiredViewAsType(source, R.id.mobileVodActionsLl_LibraryVideoFrag, "field 'mobileVodActionsLl'", LinearLayout.class);
    // The five action views are bound as plain View, so any view class can stand at these ids in
    // the layout.
    target.mobileVodActPause = Utils.findRequiredView(source, R.id.mobileVodActPause_LibraryVideoFrag, "field 'mobileVodActPause'");
    target.mobileVodActBack = Utils.findRequiredView(source, R.id.mobileVodActBack_LibraryVideoFrag, "field 'mobileVodActBack'");
    target.mobileVodActForward = Utils.findRequiredView(source, R.id.mobileVodActForward_LibraryVideoFrag, "field 'mobileVodActForward'");
    target.mobileVodActEpisodes = Utils.findRequiredView(source, R.id.mobileVodActEpisodes_LibraryVideoFrag, "field 'mobileVodActEpisodes'");
    target.mobileVodActMore = Utils.findRequiredView(source, R.id.mobileVodActMore_LibraryVideoFrag, "field 'mobileVodActMore'");
    // The panel views from here to the end follow the same rules: TextView casts for the title,
    // count and season labels, and ScrollView plus LinearLayout for the row list.
    target.mobileVodPanelCl = Utils.findRequiredViewAsType(source, R.id.mobileVodPanelCl_LibraryVideoFrag, "field 'mobileVodPanelCl'", ConstraintLayout.class);
    target.mobileVodPanelTitleTv = Utils.findRequiredViewAsType(source, R.id.mobileVodPanelTitleTv_LibraryVideoFrag, "field 'mobileVodPanelTitleTv'", TextView.class);
    target.mobileVodPanelCountTv = Utils.findRequiredViewAsType(source, R.id.mobileVodPanelCountTv_LibraryVideoFrag, "field 'mobileVodPanelCountTv'", TextView.class);
    target.mobileVodSeasonPrevTv = Utils.findRequiredViewAsType(source, R.id.mobileVodSeasonPrevTv_LibraryVideoFrag, "field 'mobileVodSeasonPrevTv'", TextView.class);
    target.mobileVodSeasonTv = Utils.findRequiredViewAsType(source, R.id.mobileVodSeasonTv_LibraryVideoFrag, "field 'mobileVodSeasonTv'", TextView.class);
    target.mobileVodSeasonNextTv = Utils.findRequiredViewAsType(source, R.id.mobileVodSeasonNextTv_LibraryVideoFrag, "field 'mobileVodSeasonNextTv'", TextView.class);
    target.mobileVodPanelDividerV = Utils.findRequiredView(source, R.id.mobileVodPanelDividerV_LibraryVideoFrag, "field 'mobileVodPanelDividerV'");
    target.mobileVodPanelSv = Utils.findRequiredViewAsType(source, R.id.mobileVodPanelSv_LibraryVideoFrag, "field 'mobileVodPanelSv'", ScrollView.class);
    // This is the last lookup. The constructor returns only after all of them succeed, and a
    // required lookup never yields null, so a constructed binding means every field is non-null.
    target.mobileVodPanelRowsLl = Utils.findRequiredViewAsType(source, R.id.mobileVodPanelRowsLl_LibraryVideoFrag, "field 'mobileVodPanelRowsLl'", LinearLayout.class);
  }

  /**
   * Drops every view reference the constructor set, leaving those fields null; a second call
   * throws.
   */
  @Override
  public void unbind() {
    // Read into a local so the field can be cleared before the fragment's fields are reset.
    LibraryVideoFragment target = this.target;
    // A null target would already have failed at the constructor's first assignment, so null here
    // can only mean unbind already ran; the repeat call is rejected rather than ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding itself stops referencing the fragment.
    this.target = null;

    // Fields are nulled in the order the constructor assigns them. After this, any fragment code
    // that reads one of them gets null and must either check for it or not run.
    target.chromeLl = null;
    target.chromePlateV = null;
    target.chromeHintDividerV = null;
    target.panelScrimV = null;
    target.chromeHeaderDividerV = null;
    target.titleTv = null;
    target.kindTv = null;
    target.formatTv = null;
    target.durationTv = null;
    target.pauseBadgeTv = null;
    target.timeBar = null;
    target.elapsedTv = null;
    target.remainingTv = null;
    target.descriptionTv = null;
    target.nextLl = null;
    target.nextCapTv = null;
    target.nextTitleTv = null;
    target.nextValueTv = null;
    target.chromeHintLl = null;
    target.episodesLl = null;
    target.episodesHeaderInc = null;
    target.episodesSv = null;
    target.episodeRowsLl = null;
    target.episodesEmptyTv = null;
    target.episodesScrollIndicatorV = null;
    target.episodesHintTv = null;
    target.menuHintTv = null;
    target.optionHintTv = null;
    target.menuLl = null;
    target.menuHeaderInc = null;
    target.menuSv = null;
    target.menuRowsLl = null;
    target.optionLl = null;
    target.optionHeaderInc = null;
    target.optionSv = null;
    target.optionRowsLl = null;
    target.optionEmptyTv = null;
    target.clockCl = null;
    target.clock1Tv = null;
    target.clock2Tv = null;
    target.clock3Tv = null;
    target.clock4Tv = null;
    // The mobile group is cleared like the rest. A field bound in the constructor but left out
    // here would keep its view referenced after unbind.
    target.mobileVodCl = null;
    target.mobileVodZonesV = null;
    target.mobileVodBigIconTv = null;
    target.mobileVodPlateV = null;
    target.mobileVodBarCl = null;
    target.mobileVodTitleTv = null;
    target.mobileVodKindTv = null;
    target.mobileVodDividerV = null;
    target.mobileVodPauseBadgeTv = null;
    target.mobileVodSublineTv = null;
    target.mobileVodElapsedTv = null;
    target.mobileVodTotalTv = null;
    target.mobileVodBar = null;
    target.mobileVodLeftCapTv = null;
    target.mobileVodLeftValueTv = null;
    target.mobileVodLeftEndsTv = null;
    target.mobileVodBlockTitleTv = null;
    target.mobileVodBlockCountTv = null;
    target.mobileVodBlockDividerV = null;
    target.mobileVodPosterCv = null;
    target.mobileVodPosterIv = null;
    target.mobileVodTextTv = null;
    target.mobileVodCreditsTv = null;
    target.mobileVodTracksTv = null;
    target.mobileVodEpisodesSv = null;
    target.mobileVodEpisodeRowsLl = null;
    target.mobileVodActionsBgV = null;
    target.mobileVodActionsDividerV = null;
    target.mobileVodActionsLl = null;
    target.mobileVodActPause = null;
    target.mobileVodActBack = null;
    target.mobileVodActForward = null;
    target.mobileVodActEpisodes = null;
    target.mobileVodActMore = null;
    target.mobileVodPanelCl = null;
    target.mobileVodPanelTitleTv = null;
    target.mobileVodPanelCountTv = null;
    target.mobileVodSeasonPrevTv = null;
    target.mobileVodSeasonTv = null;
    target.mobileVodSeasonNextTv = null;
    target.mobileVodPanelDividerV = null;
    target.mobileVodPanelSv = null;
    // This is the last field, so once it is cleared the fragment holds no reference to any view
    // bound by this class.
    target.mobileVodPanelRowsLl = null;
  }
}
