/*
 * Binds a VideoFragment to the views of its inflated layout and later releases them. The
 * constructor looks up each view id under the source view and writes the result straight into a
 * field of the fragment, so those fields cannot be private. Views of the main panels are required:
 * construction stops with an exception when one is missing or has the wrong type. The
 * mobile-layout views are optional and become null when the inflated layout lacks them. unbind()
 * may run once per binding and nulls the same fields in the same order as the constructor fills
 * them.
 */
package com.velmevik.ui.activities.main.playlist;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velmevik.R;
import com.velmevik.ui.controls.ChannelNumberEntryView;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.controls.progressbar.AnyPlayer2TimeBar;
import com.velmevik.ui.controls.progressbar.NVProgressBarShort;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.mobile.MobileChoiceSheetView;

/**
 * Unbinder declares only unbind(), so whoever constructs this binding keeps the instance in order
 * to call unbind() when the fragment's views go away.
 */
public class VideoFragment_ViewBinding implements Unbinder {
    /**
     * The only state this object keeps. unbind() reads it and then sets it to null, and that null
     * is how a second unbind() call is detected.
     */
    private VideoFragment target;

    /**
     * Each lookup searches source and all of its descendants, so source must be the inflated root,
     * or an ancestor of every id used here. A failed required lookup does not roll anything back.
     * If badgeTitleTv were missing, the throw at its line would leave rootCl through badgeNumberTv
     * already set on the fragment, the later fields unchanged, and no binding returned to unbind
     * them.
     */
    public VideoFragment_ViewBinding(VideoFragment target, View source) {
        // Stored before any lookup. If a lookup below throws, this object is never returned, so
        // the stored reference is simply dropped with it.
        this.target = target;

        // findRequiredViewAsType throws IllegalStateException when the id is absent under source
        // or the view found cannot be cast to the given class. The quoted string names the field
        // in that message. For example, if rootCl_VideoFrag held a FrameLayout, the
        // ConstraintLayout cast would fail and construction would stop here.
        target.rootCl = Utils.findRequiredViewAsType(source, R.id.rootCl_VideoFrag, "field 'rootCl'", ConstraintLayout.class);
        // findRequiredView checks only that the id exists. It applies no type check, so a view of
        // any View class under this id is accepted.
        target.panelScrimV = Utils.findRequiredView(source, R.id.panelScrimV, "field 'panelScrimV'");
        target.badgeLl = Utils.findRequiredViewAsType(source, R.id.badgeLl_VideoFrag, "field 'badgeLl'", LinearLayout.class);
        target.badgeNumberTv = Utils.findRequiredViewAsType(source, R.id.badgeNumberTv_VideoFrag, "field 'badgeNumberTv'", TextView.class);
        target.badgeTitleTv = Utils.findRequiredViewAsType(source, R.id.badgeTitleTv_VideoFrag, "field 'badgeTitleTv'", TextView.class);
        target.badgeProgramTv = Utils.findRequiredViewAsType(source, R.id.badgeProgramTv_VideoFrag, "field 'badgeProgramTv'", TextView.class);
        // A presence-only lookup like panelScrimV. The plate may be any kind of View, but it must
        // exist.
        target.chromePlateV = Utils.findRequiredView(source, R.id.chromePlateV_VideoFrag, "field 'chromePlateV'");
        target.chromeLl = Utils.findRequiredViewAsType(source, R.id.chromeLl_VideoFrag, "field 'chromeLl'", LinearLayout.class);
        target.seekLl = Utils.findRequiredViewAsType(source, R.id.seekLl_VideoFrag, "field 'seekLl'", LinearLayout.class);
        target.elapsedTv = Utils.findRequiredViewAsType(source, R.id.elapsedTv_VideoFrag, "field 'elapsedTv'", TextView.class);
        // The view under this id must be an AnyPlayer2TimeBar or a subclass of it. Any other view
        // type fails the cast and stops construction.
        target.timeBar = Utils.findRequiredViewAsType(source, R.id.timeBar_VideoFrag, "field 'timeBar'", AnyPlayer2TimeBar.class);
        target.totalTv = Utils.findRequiredViewAsType(source, R.id.totalTv_VideoFrag, "field 'totalTv'", TextView.class);
        target.logoFl = Utils.findRequiredViewAsType(source, R.id.logoFl_VideoFrag, "field 'logoFl'", FrameLayout.class);
        target.programInfoLl = Utils.findRequiredViewAsType(source, R.id.programInfoLl_VideoFrag, "field 'programInfoLl'", LinearLayout.class);
        target.programEndTv = Utils.findRequiredViewAsType(source, R.id.programEndTv_VideoFrag, "field 'programEndTv'", TextView.class);
        target.programTimeRowLl = Utils.findRequiredViewAsType(source, R.id.programTimeRowLl_VideoFrag, "field 'programTimeRowLl'", LinearLayout.class);
        // A presence-only lookup: any View type passes, as long as the id is present under source.
        target.chromeHeaderDividerV = Utils.findRequiredView(source, R.id.chromeHeaderDividerV_VideoFrag, "field 'chromeHeaderDividerV'");
        target.logoIv = Utils.findRequiredViewAsType(source, R.id.logoIv_VideoFrag, "field 'logoIv'", ImageRView.class);
        target.logoNumberTv = Utils.findRequiredViewAsType(source, R.id.logoNumberTv_VideoFrag, "field 'logoNumberTv'", TextView.class);
        target.channelTv = Utils.findRequiredViewAsType(source, R.id.channelTv_VideoFrag, "field 'channelTv'", TextView.class);
        target.formatTv = Utils.findRequiredViewAsType(source, R.id.formatTv_VideoFrag, "field 'formatTv'", TextView.class);
        target.modeBadgeTv = Utils.findRequiredViewAsType(source, R.id.modeBadgeTv_VideoFrag, "field 'modeBadgeTv'", TextView.class);
        target.programTv = Utils.findRequiredViewAsType(source, R.id.programTv_VideoFrag, "field 'programTv'", TextView.class);
        target.programTimeTv = Utils.findRequiredViewAsType(source, R.id.programTimeTv_VideoFrag, "field 'programTimeTv'", TextView.class);
        target.descTv = Utils.findRequiredViewAsType(source, R.id.descTv_VideoFrag, "field 'descTv'", TextView.class);
        // The cast to NVProgressBarShort is checked here. Any view under this id that is not of
        // that type stops construction with IllegalStateException.
        target.epgPb = Utils.findRequiredViewAsType(source, R.id.epgPb_VideoFrag, "field 'epgPb'", NVProgressBarShort.class);
        target.nextLl = Utils.findRequiredViewAsType(source, R.id.nextLl_VideoFrag, "field 'nextLl'", LinearLayout.class);
        target.nextCapTv = Utils.findRequiredViewAsType(source, R.id.nextCapTv_VideoFrag, "field 'nextCapTv'", TextView.class);
        target.nextTitleTv = Utils.findRequiredViewAsType(source, R.id.nextTitleTv_VideoFrag, "field 'nextTitleTv'", TextView.class);
        target.nextTimeTv = Utils.findRequiredViewAsType(source, R.id.nextTimeTv_VideoFrag, "field 'nextTimeTv'", TextView.class);
        target.recentHintIconTv = Utils.findRequiredViewAsType(source, R.id.recentHintIconTv_VideoFrag, "field 'recentHintIconTv'", TextView.class);
        target.recentHintTv = Utils.findRequiredViewAsType(source, R.id.recentHintTv_VideoFrag, "field 'recentHintTv'", TextView.class);
        target.liveHintsLl = Utils.findRequiredViewAsType(source, R.id.liveHintsLl_VideoFrag, "field 'liveHintsLl'", LinearLayout.class);
        target.archiveHintsLl = Utils.findRequiredViewAsType(source, R.id.archiveHintsLl_VideoFrag, "field 'archiveHintsLl'", LinearLayout.class);
        target.archiveBackHintTv = Utils.findRequiredViewAsType(source, R.id.archiveBackHintTv_VideoFrag, "field 'archiveBackHintTv'", TextView.class);
        // Another presence-only divider lookup. Its type is never checked.
        target.chromeHintDividerV = Utils.findRequiredView(source, R.id.chromeHintDividerV_VideoFrag, "field 'chromeHintDividerV'");
        target.chromeHintSlotFl = Utils.findRequiredViewAsType(source, R.id.chromeHintSlotFl_VideoFrag, "field 'chromeHintSlotFl'", FrameLayout.class);
        // The view must be a ChannelNumberEntryView or a subclass of it. Being present with
        // another type is as fatal as being absent.
        target.channelNumberEntryV = Utils.findRequiredViewAsType(source, R.id.channelNumberEntryV_VideoFrag, "field 'channelNumberEntryV'", ChannelNumberEntryView.class);
        // The all-channels hint fields are bound to the programHint* views.
        target.allChannelsUpHintIconTv = Utils.findRequiredViewAsType(source, R.id.programHintIconTv_VideoFrag, "field 'allChannelsUpHintIconTv'", TextView.class);
        // As on the line above, the field name and the lookup id differ. A failure message quotes
        // the field name, not the id, and renaming either one means editing this call by hand.
        target.allChannelsHintTv = Utils.findRequiredViewAsType(source, R.id.programHintTv_VideoFrag, "field 'allChannelsHintTv'", TextView.class);
        target.menuHintIconTv = Utils.findRequiredViewAsType(source, R.id.menuHintIconTv_VideoFrag, "field 'menuHintIconTv'", TextView.class);
        target.menuHintTv = Utils.findRequiredViewAsType(source, R.id.menuHintTv_VideoFrag, "field 'menuHintTv'", TextView.class);
        target.channelsHintIconTv = Utils.findRequiredViewAsType(source, R.id.channelsHintIconTv_VideoFrag, "field 'channelsHintIconTv'", TextView.class);
        target.groupHintIconTv = Utils.findRequiredViewAsType(source, R.id.groupHintIconTv_VideoFrag, "field 'groupHintIconTv'", TextView.class);
        target.groupHintTv = Utils.findRequiredViewAsType(source, R.id.groupHintTv_VideoFrag, "field 'groupHintTv'", TextView.class);
        target.backHintTv = Utils.findRequiredViewAsType(source, R.id.backHintTv_VideoFrag, "field 'backHintTv'", TextView.class);
        target.menuLl = Utils.findRequiredViewAsType(source, R.id.menuLl_VideoFrag, "field 'menuLl'", LinearLayout.class);
        target.menuTitleTv = Utils.findRequiredViewAsType(source, R.id.menuTitleTv_VideoFrag, "field 'menuTitleTv'", TextView.class);
        target.menuPositionTv = Utils.findRequiredViewAsType(source, R.id.menuPositionTv_VideoFrag, "field 'menuPositionTv'", TextView.class);
        // menuSv and menuRowsLl are each searched from source, so menuRowsLl is found wherever it
        // sits under source, whether or not it is inside menuSv.
        target.menuSv = Utils.findRequiredViewAsType(source, R.id.menuSv_VideoFrag, "field 'menuSv'", ScrollView.class);
        target.menuRowsLl = Utils.findRequiredViewAsType(source, R.id.menuRowsLl_VideoFrag, "field 'menuRowsLl'", LinearLayout.class);
        target.menuArchiveStateTv = Utils.findRequiredViewAsType(source, R.id.menuArchiveStateTv_VideoFrag, "field 'menuArchiveStateTv'", TextView.class);
        target.optionLl = Utils.findRequiredViewAsType(source, R.id.optionLl_VideoFrag, "field 'optionLl'", LinearLayout.class);
        target.optionTitleTv = Utils.findRequiredViewAsType(source, R.id.optionTitleTv_VideoFrag, "field 'optionTitleTv'", TextView.class);
        target.optionCloseTv = Utils.findRequiredViewAsType(source, R.id.optionCloseTv_VideoFrag, "field 'optionCloseTv'", TextView.class);
        target.optionSv = Utils.findRequiredViewAsType(source, R.id.optionSv_VideoFrag, "field 'optionSv'", ScrollView.class);
        target.optionRowsLl = Utils.findRequiredViewAsType(source, R.id.optionRowsLl_VideoFrag, "field 'optionRowsLl'", LinearLayout.class);
        target.optionEmptyTv = Utils.findRequiredViewAsType(source, R.id.optionEmptyTv_VideoFrag, "field 'optionEmptyTv'", TextView.class);
        target.confirmLl = Utils.findRequiredViewAsType(source, R.id.confirmLl_VideoFrag, "field 'confirmLl'", LinearLayout.class);
        target.confirmTitleTv = Utils.findRequiredViewAsType(source, R.id.confirmTitleTv_VideoFrag, "field 'confirmTitleTv'", TextView.class);
        target.confirmTextTv = Utils.findRequiredViewAsType(source, R.id.confirmTextTv_VideoFrag, "field 'confirmTextTv'", TextView.class);
        target.confirmButtonsLl = Utils.findRequiredViewAsType(source, R.id.confirmButtonsLl_VideoFrag, "field 'confirmButtonsLl'", LinearLayout.class);
        target.confirmYesTv = Utils.findRequiredViewAsType(source, R.id.confirmYesTv_VideoFrag, "field 'confirmYesTv'", TextView.class);
        target.confirmNoTv = Utils.findRequiredViewAsType(source, R.id.confirmNoTv_VideoFrag, "field 'confirmNoTv'", TextView.class);
        target.channelsLl = Utils.findRequiredViewAsType(source, R.id.channelsLl_VideoFrag, "field 'channelsLl'", LinearLayout.class);
        target.channelsTitleTv = Utils.findRequiredViewAsType(source, R.id.channelsTitleTv_VideoFrag, "field 'channelsTitleTv'", TextView.class);
        target.channelsPositionTv = Utils.findRequiredViewAsType(source, R.id.channelsPositionTv_VideoFrag, "field 'channelsPositionTv'", TextView.class);
        // The view must be a LiveScrollIndicator or a subclass of it. Any other type fails the
        // cast.
        target.channelsScrollIndicatorV = Utils.findRequiredViewAsType(source, R.id.channelsScrollIndicatorV_VideoFrag, "field 'channelsScrollIndicatorV'", LiveScrollIndicator.class);
        target.channelsListFrame = Utils.findRequiredViewAsType(source, R.id.channelsListFrame_VideoFrag, "field 'channelsListFrame'", FrameLayout.class);
        // Bound with the FastRecyclerView type. The mobile guide list near the end is bound only
        // as RecyclerView, so the two ids do not need to hold the same class.
        target.channelsRv = Utils.findRequiredViewAsType(source, R.id.channelsRv_VideoFrag, "field 'channelsRv'", FastRecyclerView.class);
        target.menuPanelHintTv = Utils.findRequiredViewAsType(source, R.id.menuPanelHintTv_VideoFrag, "field 'menuPanelHintTv'", TextView.class);
        target.optionPanelHintTv = Utils.findRequiredViewAsType(source, R.id.optionPanelHintTv_VideoFrag, "field 'optionPanelHintTv'", TextView.class);
        target.channelsPanelHintTv = Utils.findRequiredViewAsType(source, R.id.channelsPanelHintTv_VideoFrag, "field 'channelsPanelHintTv'", TextView.class);
        target.confirmPanelHintTv = Utils.findRequiredViewAsType(source, R.id.confirmPanelHintTv_VideoFrag, "field 'confirmPanelHintTv'", TextView.class);
        // The four panel hint dividers are presence-only lookups, like the other divider views.
        // Their types are never checked.
        target.menuHintDividerV = Utils.findRequiredView(source, R.id.menuHintDividerV_VideoFrag, "field 'menuHintDividerV'");
        target.optionHintDividerV = Utils.findRequiredView(source, R.id.optionHintDividerV_VideoFrag, "field 'optionHintDividerV'");
        target.channelsHintDividerV = Utils.findRequiredView(source, R.id.channelsHintDividerV_VideoFrag, "field 'channelsHintDividerV'");
        target.confirmHintDividerV = Utils.findRequiredView(source, R.id.confirmHintDividerV_VideoFrag, "field 'confirmHintDividerV'");
        target.clockCl = Utils.findRequiredViewAsType(source, R.id.clockCl_VideoFrag, "field 'clockCl'", ConstraintLayout.class);
        // The clock ids carry a ClockView suffix instead of VideoFrag. They are still required,
        // and they are found as long as they lie anywhere under source. Each must be a
        // TimeTextView.
        target.clock1Tv = Utils.findRequiredViewAsType(source, R.id.clock1Tv_ClockView, "field 'clock1Tv'", TimeTextView.class);
        target.clock2Tv = Utils.findRequiredViewAsType(source, R.id.clock2Tv_ClockView, "field 'clock2Tv'", TimeTextView.class);
        target.clock3Tv = Utils.findRequiredViewAsType(source, R.id.clock3Tv_ClockView, "field 'clock3Tv'", TimeTextView.class);
        target.clock4Tv = Utils.findRequiredViewAsType(source, R.id.clock4Tv_ClockView, "field 'clock4Tv'", TimeTextView.class);
        // From here on, lookups are optional. findOptionalViewAsType returns null when the id is
        // absent, but still throws IllegalStateException when a view is present with the wrong
        // type. A layout without these views binds every such field to null, so fragment code must
        // check these fields for null before use.
        target.mobileRootCl = Utils.findOptionalViewAsType(source, R.id.mobileRootCl_VideoFrag, "field 'mobileRootCl'", ConstraintLayout.class);
        target.mobileVideoStageFl = Utils.findOptionalViewAsType(source, R.id.mobileVideoStageFl_VideoFrag, "field 'mobileVideoStageFl'", FrameLayout.class);
        target.mobileActionsLl = Utils.findOptionalViewAsType(source, R.id.mobileActionsLl_VideoFrag, "field 'mobileActionsLl'", LinearLayout.class);
        target.mobileActionsSv = Utils.findOptionalViewAsType(source, R.id.mobileActionsSv_VideoFrag, "field 'mobileActionsSv'", HorizontalScrollView.class);
        target.mobileInfoLl = Utils.findOptionalViewAsType(source, R.id.mobileInfoLl_VideoFrag, "field 'mobileInfoLl'", LinearLayout.class);
        target.mobileBandCl = Utils.findOptionalViewAsType(source, R.id.mobileBandCl_VideoFrag, "field 'mobileBandCl'", ConstraintLayout.class);
        target.mobileEpgHeadLl = Utils.findOptionalViewAsType(source, R.id.mobileEpgHeadLl_VideoFrag, "field 'mobileEpgHeadLl'", LinearLayout.class);
        // A plain findViewById lookup: it yields null when the id is absent and carries no field
        // description. If the field's declared type is narrower than View, a type mismatch
        // surfaces as ClassCastException from the assignment, not as IllegalStateException.
        target.mobileEpgDividerV = source.findViewById(R.id.mobileEpgDividerV_VideoFrag);
        target.mobileEpgBoxFl = Utils.findOptionalViewAsType(source, R.id.mobileEpgBoxFl_VideoFrag, "field 'mobileEpgBoxFl'", FrameLayout.class);
        // The same plain lookup as mobileEpgDividerV: null when the id is missing, with no field
        // name in any error.
        target.mobileActionsDividerV = source.findViewById(R.id.mobileActionsDividerV_VideoFrag);
        target.mobileSheetV = Utils.findOptionalViewAsType(source, R.id.mobileSheetV_VideoFrag, "field 'mobileSheetV'", MobileChoiceSheetView.class);
        // A plain lookup, so this field is null on any layout without this id.
        target.mobilePinFl = source.findViewById(R.id.mobilePinFl_VideoFrag);
        // Also a plain findViewById lookup. Absence gives null, not an exception.
        target.mobileFailureFl = source.findViewById(R.id.mobileFailureFl_VideoFrag);
        // Each button lookup is independent, so one button being bound says nothing about the
        // others. Every mobile*BtnLl field must be null-checked on its own.
        target.mobilePauseBtnLl = Utils.findOptionalViewAsType(source, R.id.mobilePauseBtnLl_VideoFrag, "field 'mobilePauseBtnLl'", LinearLayout.class);
        target.mobileLiveBtnLl = Utils.findOptionalViewAsType(source, R.id.mobileLiveBtnLl_VideoFrag, "field 'mobileLiveBtnLl'", LinearLayout.class);
        target.mobileChannelsBtnLl = Utils.findOptionalViewAsType(source, R.id.mobileChannelsBtnLl_VideoFrag, "field 'mobileChannelsBtnLl'", LinearLayout.class);
        target.mobileCategoriesBtnLl = Utils.findOptionalViewAsType(source, R.id.mobileCategoriesBtnLl_VideoFrag, "field 'mobileCategoriesBtnLl'", LinearLayout.class);
        target.mobileGuideBtnLl = Utils.findOptionalViewAsType(source, R.id.mobileGuideBtnLl_VideoFrag, "field 'mobileGuideBtnLl'", LinearLayout.class);
        target.mobileHistoryBtnLl = Utils.findOptionalViewAsType(source, R.id.mobileHistoryBtnLl_VideoFrag, "field 'mobileHistoryBtnLl'", LinearLayout.class);
        target.mobileSearchBtnLl = Utils.findOptionalViewAsType(source, R.id.mobileSearchBtnLl_VideoFrag, "field 'mobileSearchBtnLl'", LinearLayout.class);
        target.mobileFullscreenBtnLl = Utils.findOptionalViewAsType(source, R.id.mobileFullscreenBtnLl_VideoFrag, "field 'mobileFullscreenBtnLl'", LinearLayout.class);
        target.mobileMoreBtnLl = Utils.findOptionalViewAsType(source, R.id.mobileMoreBtnLl_VideoFrag, "field 'mobileMoreBtnLl'", LinearLayout.class);
        // mobileFullscreenBtnLl and mobileFullscreenBtnFl are separate ids with different types.
        // Either, both or neither may be bound, depending on the layout.
        target.mobileFullscreenBtnFl = Utils.findOptionalViewAsType(source, R.id.mobileFullscreenBtnFl_VideoFrag, "field 'mobileFullscreenBtnFl'", FrameLayout.class);
        target.mobileFullscreenIconTv = Utils.findOptionalViewAsType(source, R.id.mobileFullscreenIconTv_VideoFrag, "field 'mobileFullscreenIconTv'", TextView.class);
        target.mobileModeTv = Utils.findOptionalViewAsType(source, R.id.mobileModeTv_VideoFrag, "field 'mobileModeTv'", TextView.class);
        target.mobileChannelTv = Utils.findOptionalViewAsType(source, R.id.mobileChannelTv_VideoFrag, "field 'mobileChannelTv'", TextView.class);
        target.mobileFormatTv = Utils.findOptionalViewAsType(source, R.id.mobileFormatTv_VideoFrag, "field 'mobileFormatTv'", TextView.class);
        target.mobileLogoFl = Utils.findOptionalViewAsType(source, R.id.mobileLogoFl_VideoFrag, "field 'mobileLogoFl'", FrameLayout.class);
        target.mobileLogoIv = Utils.findOptionalViewAsType(source, R.id.mobileLogoIv_VideoFrag, "field 'mobileLogoIv'", ImageRView.class);
        target.mobileProgramTv = Utils.findOptionalViewAsType(source, R.id.mobileProgramTv_VideoFrag, "field 'mobileProgramTv'", TextView.class);
        target.mobileProgramTimeTv = Utils.findOptionalViewAsType(source, R.id.mobileProgramTimeTv_VideoFrag, "field 'mobileProgramTimeTv'", TextView.class);
        target.mobileProgramEndTv = Utils.findOptionalViewAsType(source, R.id.mobileProgramEndTv_VideoFrag, "field 'mobileProgramEndTv'", TextView.class);
        target.mobileProgramPb = Utils.findOptionalViewAsType(source, R.id.mobileProgramPb_VideoFrag, "field 'mobileProgramPb'", NVProgressBarShort.class);
        target.mobileSeekLl = Utils.findOptionalViewAsType(source, R.id.mobileSeekLl_VideoFrag, "field 'mobileSeekLl'", LinearLayout.class);
        target.mobileElapsedTv = Utils.findOptionalViewAsType(source, R.id.mobileElapsedTv_VideoFrag, "field 'mobileElapsedTv'", TextView.class);
        // Parallel to timeBar, but optional. timeBar is non-null once the constructor returns,
        // while this field may be null.
        target.mobileTimeBar = Utils.findOptionalViewAsType(source, R.id.mobileTimeBar_VideoFrag, "field 'mobileTimeBar'", AnyPlayer2TimeBar.class);
        target.mobileTotalTv = Utils.findOptionalViewAsType(source, R.id.mobileTotalTv_VideoFrag, "field 'mobileTotalTv'", TextView.class);
        target.mobileDescTv = Utils.findOptionalViewAsType(source, R.id.mobileDescTv_VideoFrag, "field 'mobileDescTv'", TextView.class);
        target.mobileNextLl = Utils.findOptionalViewAsType(source, R.id.mobileNextLl_VideoFrag, "field 'mobileNextLl'", LinearLayout.class);
        target.mobileNextTitleTv = Utils.findOptionalViewAsType(source, R.id.mobileNextTitleTv_VideoFrag, "field 'mobileNextTitleTv'", TextView.class);
        target.mobileNextTimeTv = Utils.findOptionalViewAsType(source, R.id.mobileNextTimeTv_VideoFrag, "field 'mobileNextTimeTv'", TextView.class);
        target.mobileEpgDayTv = Utils.findOptionalViewAsType(source, R.id.mobileEpgDayTv_VideoFrag, "field 'mobileEpgDayTv'", TextView.class);
        // Checked only against RecyclerView, so any RecyclerView subclass under this id passes the
        // cast.
        target.mobileEpgRv = Utils.findOptionalViewAsType(source, R.id.mobileEpgRv_VideoFrag, "field 'mobileEpgRv'", RecyclerView.class);
        target.mobileEpgEmptyTv = Utils.findOptionalViewAsType(source, R.id.mobileEpgEmptyTv_VideoFrag, "field 'mobileEpgEmptyTv'", TextView.class);
    }

    /**
     * May run at most once per binding. It does not change the views themselves; it only drops the
     * fragment's references to them.
     */
    @Override
    public void unbind() {
        // Copied to a local so the field can be cleared before the writes below, while the
        // fragment is still reachable through the local.
        VideoFragment target = this.target;
        // A second call finds the field already null and fails here, before touching the fragment
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the field writes. Even if a write below threw, a later call would stop at
        // the check above instead of running a second time.
        this.target = null;

        // After these writes, any fragment code that uses a bound view without a null check throws
        // NullPointerException. Such code must not run between unbind() and the next binding.
        target.rootCl = null;
        target.panelScrimV = null;
        target.badgeLl = null;
        target.badgeNumberTv = null;
        target.badgeTitleTv = null;
        target.badgeProgramTv = null;
        target.chromePlateV = null;
        target.chromeLl = null;
        target.seekLl = null;
        target.elapsedTv = null;
        target.timeBar = null;
        target.totalTv = null;
        target.logoFl = null;
        target.programInfoLl = null;
        target.programEndTv = null;
        target.programTimeRowLl = null;
        target.chromeHeaderDividerV = null;
        target.logoIv = null;
        target.logoNumberTv = null;
        target.channelTv = null;
        target.formatTv = null;
        target.modeBadgeTv = null;
        target.programTv = null;
        target.programTimeTv = null;
        target.descTv = null;
        target.epgPb = null;
        target.nextLl = null;
        target.nextCapTv = null;
        target.nextTitleTv = null;
        target.nextTimeTv = null;
        target.recentHintIconTv = null;
        target.recentHintTv = null;
        target.liveHintsLl = null;
        target.archiveHintsLl = null;
        target.archiveBackHintTv = null;
        target.chromeHintDividerV = null;
        target.chromeHintSlotFl = null;
        target.channelNumberEntryV = null;
        // Cleared by field name, so the difference between field name and lookup id in the
        // constructor plays no part here.
        target.allChannelsUpHintIconTv = null;
        target.allChannelsHintTv = null;
        target.menuHintIconTv = null;
        target.menuHintTv = null;
        target.channelsHintIconTv = null;
        target.groupHintIconTv = null;
        target.groupHintTv = null;
        target.backHintTv = null;
        target.menuLl = null;
        target.menuTitleTv = null;
        target.menuPositionTv = null;
        target.menuSv = null;
        target.menuRowsLl = null;
        target.menuArchiveStateTv = null;
        target.optionLl = null;
        target.optionTitleTv = null;
        target.optionCloseTv = null;
        target.optionSv = null;
        target.optionRowsLl = null;
        target.optionEmptyTv = null;
        target.confirmLl = null;
        target.confirmTitleTv = null;
        target.confirmTextTv = null;
        target.confirmButtonsLl = null;
        target.confirmYesTv = null;
        target.confirmNoTv = null;
        target.channelsLl = null;
        target.channelsTitleTv = null;
        target.channelsPositionTv = null;
        // The scroll indicator and the channel list below are released the same way: only the
        // field is nulled, and any adapter or listener set on the views is left untouched.
        target.channelsScrollIndicatorV = null;
        target.channelsListFrame = null;
        target.channelsRv = null;
        target.menuPanelHintTv = null;
        target.optionPanelHintTv = null;
        target.channelsPanelHintTv = null;
        target.confirmPanelHintTv = null;
        target.menuHintDividerV = null;
        target.optionHintDividerV = null;
        target.channelsHintDividerV = null;
        target.confirmHintDividerV = null;
        target.clockCl = null;
        target.clock1Tv = null;
        target.clock2Tv = null;
        target.clock3Tv = null;
        target.clock4Tv = null;
        // Optional mobile fields are nulled as well, even when the constructor already left them
        // null. Writing null again has no effect.
        target.mobileRootCl = null;
        target.mobileVideoStageFl = null;
        target.mobileActionsLl = null;
        target.mobileActionsSv = null;
        target.mobileInfoLl = null;
        target.mobileBandCl = null;
        target.mobileEpgHeadLl = null;
        // Fields filled by plain findViewById are cleared here just like the ButterKnife-bound
        // ones.
        target.mobileEpgDividerV = null;
        target.mobileEpgBoxFl = null;
        target.mobileActionsDividerV = null;
        target.mobileSheetV = null;
        target.mobilePinFl = null;
        target.mobileFailureFl = null;
        target.mobilePauseBtnLl = null;
        target.mobileLiveBtnLl = null;
        target.mobileChannelsBtnLl = null;
        target.mobileCategoriesBtnLl = null;
        target.mobileGuideBtnLl = null;
        target.mobileHistoryBtnLl = null;
        target.mobileSearchBtnLl = null;
        target.mobileFullscreenBtnLl = null;
        target.mobileMoreBtnLl = null;
        target.mobileFullscreenBtnFl = null;
        target.mobileFullscreenIconTv = null;
        target.mobileModeTv = null;
        target.mobileChannelTv = null;
        target.mobileFormatTv = null;
        target.mobileLogoFl = null;
        target.mobileLogoIv = null;
        target.mobileProgramTv = null;
        target.mobileProgramTimeTv = null;
        target.mobileProgramEndTv = null;
        target.mobileProgramPb = null;
        target.mobileSeekLl = null;
        target.mobileElapsedTv = null;
        target.mobileTimeBar = null;
        target.mobileTotalTv = null;
        target.mobileDescTv = null;
        target.mobileNextLl = null;
        target.mobileNextTitleTv = null;
        target.mobileNextTimeTv = null;
        target.mobileEpgDayTv = null;
        target.mobileEpgRv = null;
        // The final write. When a bound field is added or removed, this list and the constructor
        // must be changed together, or a view reference outlives unbind().
        target.mobileEpgEmptyTv = null;
    }
}
