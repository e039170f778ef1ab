package com.velmevik.ui.activities.main.playlist;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.dialogs.WrongDlgFragment;
import com.velmevik.ui.controls.PlayerActionRow;
import com.velmevik.ui.mobile.MobileFailureView;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.MobilePlayerTouchLayer;
import com.velmevik.ui.mobile.library.MobileLibraryPinSheet;
import com.velmevik.ui.mobile.live.MobileLivePlayerSheet;
import com.velmevik.ui.mobile.live.MobilePlayerChrome;
import com.velmevik.ui.remote.RemoteOverlayPolicy;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {

  @BindView(R.id.rootCl_VideoFrag) ConstraintLayout rootCl;
  @BindView(R.id.chromeLl_VideoFrag) LinearLayout chromeLl;
  @BindView(R.id.mobileActionsLl_VideoFrag) LinearLayout mobileActionsLl;
  @BindView(R.id.menuLl_VideoFrag) LinearLayout menuLl;
  @BindView(R.id.menuRowsLl_VideoFrag) LinearLayout menuRowsLl;
  @BindView(R.id.menuSv_VideoFrag) ScrollView menuSv;
  @BindView(R.id.menuTitleTv_VideoFrag) TextView menuTitleTv;
  @BindView(R.id.menuPositionTv_VideoFrag) TextView menuPositionTv;
  @BindView(R.id.menuArchiveStateTv_VideoFrag) TextView menuArchiveStateTv;

  @BindView(R.id.optionLl_VideoFrag) LinearLayout optionLl;
  @BindView(R.id.optionTitleTv_VideoFrag) TextView optionTitleTv;

  @BindView(R.id.channelsLl_VideoFrag) LinearLayout channelsLl;
  @BindView(R.id.confirmLl_VideoFrag) LinearLayout confirmLl;
  @BindView(R.id.clockCl_VideoFrag) ConstraintLayout clockCl;
  @BindView(R.id.badgeLl_VideoFrag) LinearLayout badgeLl;

  int activeUI;
  boolean archiveExist;

  private int menuIndex;
  private int optionIndex;
  // Currently open panel; 0 means none.
  private int panel = 0;
  private final List<VisibilitySnapshot> statsHiddenViews = new ArrayList<>();
  private final List<MenuAction> menuActions = new ArrayList<>();
  private final List<View> menuRows = new ArrayList<>();
  private final List<PlayerOption> options = new ArrayList<>();
  private boolean chromeVisible;
  private boolean panelOpening;
  private boolean menuLeaving;
  private boolean settingsHintSuppressed;
  private boolean statsExclusive;
  private boolean statsOpenedFromChrome;

  @BindView(R.id.mobilePinFl_VideoFrag) View mobilePinFl;
  private boolean pinHidChrome;
  private boolean optionsOpenedByRemote;

  private MobileFailureView mobileFailure;

  private MobilePinGate.Answer mobilePinAnswer;

  private MobileLibraryPinSheet mobilePinSheet;

  private boolean mobilePortrait;

  private MobileLivePlayerSheet mobileSheet;

  private boolean mobileLandscape;

  private boolean mobileSheetClosingFromCode;

  private float menuExitDistance() {
    ViewGroup.LayoutParams lp = menuLl.getLayoutParams();
    // A positive width from the layout params is a fixed size. MATCH_PARENT (-1), WRAP_CONTENT
    // (-2) and 0 fall through to the measured width, and then to the panel dimension.
    int width =
        lp != null && lp.width > 0
            ? lp.width
            : menuLl.getWidth();
    if (width <= 0) width = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_w);
    // Scale can widen the distance but never shrink it, and 24dp is added. For example, 300px at
    // scale 1.2 with dp(24)=48 gives 408px.
    return width * Math.max(1f, menuLl.getScaleX()) + dp(24);
  }

  private void inflateMenuRows() {
    // Both lists are rebuilt together, so row i in menuRows always matches action i in
    // menuActions.
    menuRows.clear();
    menuRowsLl.removeAllViews();
    LayoutInflater inf = LayoutInflater.from(getContext());
    for (MenuAction action : menuActions) {
      View row = inf.inflate(R.layout.item_anyplayer2_player_action, menuRowsLl, false);
      TextView icon = row.findViewById(R.id.iconTv_AnyPlayer2PlayerAction);
      TextView label = row.findViewById(R.id.labelTv_AnyPlayer2PlayerAction);
      TextView value = row.findViewById(R.id.valueTv_AnyPlayer2PlayerAction);
      icon.setText(action.icon);
      label.setText(action.label);
      value.setText(action.value);
      menuRowsLl.addView(row);
      menuRows.add(row);
    }
    bindMobileMenuRows();
    bindMenuPointer();
  }

  private boolean sheetPanels() {
    return mobilePortrait && mobileSheet != null;
  }

  private boolean panelIsSheet() {
    if (!sheetPanels()) return false;
    // These panels render in the bottom sheet in portrait. Any other panel value keeps the
    // in-layout views.
    return panel == 1
        || panel == 2
        || panel == 8
        || panel == 3
        || panel == 5;
  }

  private void showMenuSheet() {
    List<MobileLivePlayerSheet.Row> rows = new ArrayList<>();
    for (MenuAction action : menuActions) {
      rows.add(new MobileLivePlayerSheet.Row(action.label, action.value));
    }
    mobileSheet.showActions(
        getStringUI(R.string.anyplayer2_action_menu_title),
        rows,
        index -> {
          // Indices outside the current action list are ignored.
          if (index < 0 || index >= menuActions.size()) {
            return;
          }
          menuIndex = index;
          // menuIndex is updated before the action runs, so anything the action renders sees the
          // chosen row.
          menuActions.get(index).run.run();
        });
  }

  private void showOptionsSheet(int which) {
    List<MobileLivePlayerSheet.Row> rows = new ArrayList<>();
    if (which == 5) {
      mobileSheet.showStats(
          getStringUI(R.string.anyplayer2_player_stats_title),
          getStringUI(R.string.anyplayer2_mobile_player_stats_live),
          statsRows());
      return;
    }
    for (PlayerOption option : options) {
      rows.add(new MobileLivePlayerSheet.Row(option.label, option.hint));
    }
    mobileSheet.showValues(
        optionTitleTv.getText().toString(),
        rows,
        selectedOptionIndex(),
        index -> {
          // Indices outside the current option list are ignored. A valid pick applies the option
          // and then closes the panel.
          if (index < 0 || index >= options.size()) {
            return;
          }
          optionIndex = index;
          options.get(index).apply.run();
          closeOptions();
        });
  }

  /** Grouped stream-stats rows: a new {@link PlayerOption#sectionResId} starts a header row. */
  private List<MobileLivePlayerSheet.Row> statsRows() {
    List<MobileLivePlayerSheet.Row> rows = new ArrayList<>();
    int section = 0;
    for (PlayerOption option : options) {
      // Section 0 means the option has no section. A header is added only when a nonzero section
      // differs from the last one seen, and an option with no section doesn't reset it. For
      // example, sections A, A, 0, A give one header, and A, B give two.
      if (option.sectionResId != 0 && option.sectionResId != section) {
        section = option.sectionResId;
        rows.add(new MobileLivePlayerSheet.Row(getStringUI(section), "", true));
      }
      rows.add(new MobileLivePlayerSheet.Row(option.label, option.hint));
    }
    return rows;
  }

  /** Paint the PIN sheet over the player, or refuse when the touch layer is unavailable. */
  @Override
  public void askChannelCode(String channelTitle, MobilePinGate.Answer answer) {
    // Answer false right away when the touch layer can't show the sheet, so the caller is never
    // left waiting.
    if (!mobileTouchUi() || !ensureMobileLayer() || mobilePinFl == null) {
      answer.onAnswer(false);
      return;
    }
    mobilePinAnswer = answer;
    if (mobilePinSheet == null) {
      mobilePinSheet =
          new MobileLibraryPinSheet(
              requireActivity(),
              mobilePinFl,
              () -> answerChannelCode(true),
              () -> answerChannelCode(false));
    }
    // Remember whether this request hid the chrome, so answerChannelCode only shows chrome again
    // when it was this sheet that hid it.
    pinHidChrome = mobileLandscape && chromeVisible;
    if (pinHidChrome) {
      hideChrome();
    }
    mobilePinSheet.renderChannel(channelTitle, mobileLandscape);
    mobilePinFl.setVisibility(View.VISIBLE);
    mobilePinFl.bringToFront();
  }

  /** Paints the mobile player failure state, or falls back to the error dialog. */
  void showPlaybackFailure(
      String title,
      String text,
      String tag,
      WrongDlgFragment.IWrongDlgCallback capturingCallback) {
    MobileFailureView mobileFailure = mobileFailure();
    if (mobileFailure == null) {
      showWrongDlg(title, text, tag, capturingCallback);
      return;
    }
    mobileFailure.show(title, text);
  }

  private MobileFailureView mobileFailure() {
    // Null unless the touch layer owns the screen and is ready, which sends the caller to the
    // dialog fallback.
    return fingerOwnsScreen() && ensureMobileLayer() ? mobileFailure : null;
  }

  private void hidePlaybackFailure() {
    if (mobileFailure != null) {
      mobileFailure.hide();
    }
  }

  private void answerChannelCode(boolean accepted) {
    // Take the pending answer and clear it before any callback runs, so the answer is delivered at
    // most once, even if the sheet reports again or a new request arrives from inside the
    // callback.
    MobilePinGate.Answer waiting = mobilePinAnswer;
    mobilePinAnswer = null;
    if (mobilePinFl != null) {
      mobilePinFl.setVisibility(View.GONE);
    }
    if (pinHidChrome) {
      pinHidChrome = false;
      showChrome();
    }
    if (accepted) {
      Project.getProject().getDBManager().setPasswordMainTime();
    }
    if (waiting != null) {
      waiting.onAnswer(accepted);
    }
  }

  private void dismissSheet() {
    if (mobileSheet == null || !mobileSheet.isOpen()) {
      return;
    }
    // The flag makes onMobileSheetDismissed return early for any dismissal this call triggers, so
    // only a dismissal the user starts closes the panel through the usual path.
    mobileSheetClosingFromCode = true;
    mobileSheet.dismiss();
    mobileSheetClosingFromCode = false;
  }

  private void onMobileSheetDismissed() {
    // Only a dismissal started by the user reaches this point. Panel 1 closes through closeMenu,
    // and any other open panel closes through closeOptions.
    if (mobileSheetClosingFromCode || !isAdded()) {
      return;
    }
    if (panel == 1) {
      closeMenu();
    } else if (panel != 0) {
      closeOptions();
    }
  }

  private void bindMobileMenuRows() {
    if (!MobilePlayerTouchLayer.rows(mobileTouchUi())) return;
    for (int i = 0; i < menuRows.size(); i++) {
      // A per-row copy of the index, for the click lambda.
      int index = i;
      View row = menuRows.get(i);
      setPhoneRowHeight(row, landscapeMenuRowHeightDp(), 0);
      row.setClickable(true);
      row.setFocusable(true);
      row.setOnClickListener(
          v -> {
            // Checked again at click time, because the touch mode, the open panel or the action
            // list may have changed since the row was bound.
            if (!MobilePlayerTouchLayer.rows(mobileTouchUi()) || panel != 1 || index >= menuActions.size()) return;
            menuIndex = index;
            renderMenu(false);
            menuActions.get(index).run.run();
          });
    }
  }

  @Override
  public boolean playerHintRowVisible() {
    if (!isAdded()) return false;
    if (panelHintRes() != 0) return true;
    int hint = LivePlayerHints.visibleHint(mobileTouchUi(), chromeVisible, settingsHintSuppressed, activeUI == 2);
    return hint != 0;
  }

  @Override
  public int playerChromeBottomInsetPx() {
    if (!isAdded()) return 0;
    View chrome = MobilePlayerChrome.bottom(mobilePortrait, mobileActionsLl, chromeLl);
    boolean visible = MobilePlayerChrome.visible(mobilePortrait, mobileActionsLl != null, chromeVisible);
    return PlaybackSurface.chromeInsetOf(visible, chrome, getView());
  }

  private void refreshStatusPlateInsets() {
    renderMobileFullscreenButton();
    FragmentActivity activity = getActivity();
    if (activity instanceof MainActivity) ((MainActivity) activity).refreshStatusPlateInsets();
  }

  private void renderMenu() {
    renderMenu(true);
  }

  private void renderMenu(boolean moveFocus) {
    if (menuLl == null) return;
    // In sheet mode the side panel is never laid out. The sheet is only rebuilt while it is open
    // on the menu.
    if (sheetPanels()) {
      // Only refresh the sheet while it is showing the menu.
      if (mobileSheet.isOpen() && panel == 1) {
        showMenuSheet();
      }
      return;
    }
    int accent = AnyPlayer2Theme.accent(), onAccent = AnyPlayer2Theme.onAccent();
    Typeface tf = AnyPlayer2Theme.typeface(requireContext());

    // Landscape anchors the panel; portrait spans the root width; otherwise the fixed panel width.
    ViewGroup.LayoutParams lp = menuLl.getLayoutParams();
    if (mobileLandscape && lp instanceof ConstraintLayout.LayoutParams) {
      applyLandscapePanel(menuLl, (ConstraintLayout.LayoutParams) lp, false);
    } else if (mobilePortrait && rootCl != null && rootCl.getWidth() > 0) {
      // Clamped to at least 1px, so a narrow root never gives 0 or a negative width, which
      // LayoutParams treat as special sizes. For example, a 1080px root with dp(24)=72 gives
      // 1008px.
      lp.width = Math.max(1, rootCl.getWidth() - dp(24));
      if (lp instanceof ViewGroup.MarginLayoutParams) {
        ((ViewGroup.MarginLayoutParams) lp).setMarginEnd(dp(12));
      }
    } else {
      lp.width = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_w);
      if (lp instanceof ViewGroup.MarginLayoutParams) {
        ((ViewGroup.MarginLayoutParams) lp).setMarginEnd(getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_end));
      }
    }
    menuLl.setLayoutParams(lp);
    int bg = AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1));
    // Landscape keeps the background it already has, and only the other modes repaint it here.
    if (!mobileLandscape) {
      menuLl.setBackground(mobilePortrait
          ? rounded(dp(14), bg, 0)
          : roundedStart(dp(14), bg));
    }
    menuTitleTv.setTypeface(tf, Typeface.BOLD);
    scaleText(menuTitleTv, R.dimen.anyplayer2_ts_caption);
    menuPositionTv.setTypeface(tf, Typeface.BOLD);
    // The position is 1-based. menuIndex 0 of 5 actions gives the numbers 1 and 5 to the format
    // string.
    menuPositionTv.setText(Utils.getString(getStringUI(R.string.anyplayer2_player_action_menu_position), menuIndex + 1, menuActions.size()));
    scaleText(menuPositionTv, R.dimen.anyplayer2_ts_caption_small);
    boolean archiveMissing = !archiveExist;
    menuArchiveStateTv.setVisibility(archiveMissing ? View.VISIBLE : View.GONE);
    if (archiveMissing) {
      menuArchiveStateTv.setTypeface(tf);
      menuArchiveStateTv.setText(getStringUI(timeshiftControls()
          ? R.string.anyplayer2_player_menu_no_provider_archive
          : R.string.anyplayer2_player_menu_timeshift_not_started));
      scaleText(menuArchiveStateTv, R.dimen.anyplayer2_ts_meta_small);
    }
    for (int i = 0; i < menuRows.size(); i++) {
      View row = menuRows.get(i);
      boolean selected = i == menuIndex;
      PlayerActionRow.paint(row, selected, accent, onAccent, color(R.color.anyplayer2_text_primary), color(R.color.anyplayer2_text_secondary), color(R.color.anyplayer2_text_tertiary));
      TextView label = row.findViewById(R.id.labelTv_AnyPlayer2PlayerAction);
      TextView value = row.findViewById(R.id.valueTv_AnyPlayer2PlayerAction);
      label.setTypeface(tf, Typeface.BOLD);
      scaleText(label, R.dimen.anyplayer2_ts_list_row);
      value.setTypeface(tf);
      scaleText(value, R.dimen.anyplayer2_ts_meta_small);
    }
    if (!menuRows.isEmpty()) {
      AnyPlayer2Motion.allowOverflow(menuRowsLl, menuRowsLl);
    }
    if (panelGrowsByRows()) sizePanelToRows(menuLl, menuSv, menuRowsLl);
    applyPanelScale(menuLl, 1f, 1f);
    if (moveFocus) {
      scrollMenuIntoView();
    }
  }

  private void scrollMenuIntoView() {
    // Does nothing for an out-of-range index, including when the menu is empty.
    if (menuIndex < 0 || menuIndex >= menuRows.size()) return;
    // Resolve the row geometry after the pending layout pass.
    View row = menuRows.get(menuIndex);
    menuSv.post(() -> {
      // Checked again after the post, because the scroll view or row may have been detached or
      // replaced in the meantime.
      if (menuSv == null || menuSv.getChildCount() == 0 || row.getParent() == null) return;
      Rect r = new Rect(0, 0, row.getWidth(), row.getHeight());
      menuSv.offsetDescendantRectToMyCoords(row, r);
      menuSv.requestChildRectangleOnScreen(menuSv.getChildAt(0), r, false);
    });
  }

  private void openOptions(int which) {
    // Reset on every open, so an earlier remote open doesn't change how this panel closes.
    optionsOpenedByRemote = false;
    panel = which;
    syncPanelScrim();
    positionChrome();
    pushLayer(2);
    // Old options are dropped and the stats timer is stopped before building, so the refresh for
    // the previous panel stops. The menu is hidden without its exit animation.
    options.clear();
    stopStatsTimer();
    menuLl.animate().cancel();
    menuLl.setVisibility(View.GONE);
    if (which == 2) {
      optionTitleTv.setText(getStringUI(R.string.anyplayer2_vodplayer_audio_title));
      buildAudioOptions();
    } else if (which == 8) {
      optionTitleTv.setText(getStringUI(R.string.anyplayer2_player_captions_title));
      buildCaptionsOptions();
    } else if (which == 3) {
      optionTitleTv.setText(getStringUI(R.string.anyplayer2_vodplayer_scale_title));
      buildScaleOptions();
    } else {
      optionTitleTv.setText(getStringUI(R.string.anyplayer2_player_stats_title));
      buildStatsOptions();
      enableStatsExclusivity();
    }
    // A negative result from selectedOptionIndex becomes 0.
    optionIndex = Math.max(0, selectedOptionIndex());
    if (sheetPanels()) {
      showOptionsSheet(which);
      if (which == 5) {
        startStatsTimer();
      }
      return;
    }
    inflateOptionRows();
    optionLl.animate().cancel();
    // Start off-screen so the panel can slide in.
    optionLl.setTranslationX(optionExitDistance());
    optionLl.setVisibility(View.VISIBLE);
    panelOpening = true;
    renderOptions();
    // Portrait opens in place; otherwise slide in when motion is enabled.
    if (mobilePortrait || !AnyPlayer2Motion.isEnabled()) {
      optionLl.setTranslationX(0f);
    } else {
      optionLl.animate().translationX(0f).setDuration(220L).start();
    }
    if (which == 5) {
      startStatsTimer();
    }
  }

  private void openStreamStatsFromMenu() {
    statsOpenedFromChrome = false;
    openOptions(5);
  }

  private void openStreamStatsFromChrome() {
    statsOpenedFromChrome = true;
    hideChrome();
    openOptions(5);
  }

  private void closeOptions() {
    // Without an animated slide-out, close right away.
    if (mobilePortrait || !AnyPlayer2Motion.isEnabled() || optionLl == null
        || optionLl.getVisibility() != View.VISIBLE) {
      finishCloseOptions();
      return;
    }
    menuLeaving = true;
    optionLl.animate().cancel();
    optionLl.animate().translationX(optionExitDistance()).setDuration(220L)
        .withEndAction(() -> {
          menuLeaving = false;
          finishCloseOptions();
        }).start();
  }

  private void finishCloseOptions() {
    releaseStatsExclusivity(true);
    // Closing to the frame tears down the whole options layer. Any other result goes back to the
    // menu. Stats exclusivity is already released at this point, so hidden surfaces are restored
    // either way.
    if (RemoteOverlayPolicy.closeOptionsTo(optionsOpenedByRemote, panel == 5 && statsOpenedFromChrome)
        == RemoteOverlayPolicy.CloseTo.FRAME) {
      dismissSheet();
      statsOpenedFromChrome = false;
      optionsOpenedByRemote = false;
      panel = 0;
      releasePanelPointer();
      syncPanelScrim();
      positionChrome();
      removeLayer(2);
      optionLl.setVisibility(View.GONE);
      stopStatsTimer();
      showChrome();
      return;
    }
    backToMenu();
  }

  private void enableStatsExclusivity() {
    // When stats already own the screen, hide the remembered views again without taking a new
    // snapshot. A new snapshot would record them as GONE and lose their earlier visibility.
    if (statsExclusive) {
      enforceStatsExclusivity();
      return;
    }
    // Take the snapshot before anything is hidden, so release can restore each view's visibility
    // from before stats opened.
    statsHiddenViews.clear();
    // The touch UI leaves the other surfaces alone.
    if (!mobileTouchUi()) {
      rememberStatsSurface(badgeLl);
      rememberStatsSurface(chromeLl);
      rememberStatsSurface(menuLl);
      rememberStatsSurface(channelsLl);
      rememberStatsSurface(confirmLl);
      rememberStatsSurface(clockCl);
      rememberStatsSurface(mobileActionsLl);
    }
    statsExclusive = true;
    stopBadgeTimer();
    stopChromeTimer();
    stopTimerLive();
    enforceStatsExclusivity();
    setMainStatusOverlaySuppressed(true);
  }

  private void rememberStatsSurface(View view) {
    if (view != null) {
      statsHiddenViews.add(new VisibilitySnapshot(view));
    }
  }

  private void enforceStatsExclusivity() {
    if (!statsExclusive) {
      return;
    }
    for (VisibilitySnapshot snapshot : statsHiddenViews) {
      snapshot.view.setVisibility(View.GONE);
    }
  }

  /**
   * With restoreVisibility false, the snapshots are dropped and the views keep whatever visibility
   * they have now.
   */
  private void releaseStatsExclusivity(boolean restoreVisibility) {
    if (!statsExclusive) {
      return;
    }
    if (restoreVisibility) {
      for (VisibilitySnapshot snapshot : statsHiddenViews) {
        snapshot.view.setVisibility(snapshot.visibility);
      }
    }
    statsHiddenViews.clear();
    statsExclusive = false;
    setMainStatusOverlaySuppressed(false);
  }
  /**
   * An option with sectionResId 0 belongs to no section in statsRows.
   */
  private static final class PlayerOption {
    final int sectionResId;
    final String label;
    final String hint;
    final boolean selected;
    final Runnable apply;

    PlayerOption(String label, String hint, boolean selected, Runnable apply) {
      this(0, label, hint, selected, apply);
    }

    PlayerOption(int sectionResId, String label, String hint, boolean selected, Runnable apply) {
      this.sectionResId = sectionResId;
      this.label = label;
      this.hint = hint;
      this.selected = selected;
      this.apply = apply;
    }
  }
  private static final class MenuAction {
    final String icon;
    final String label;
    final String value;
    final Runnable run;

    MenuAction(String icon, String label, String value, Runnable run) {
      this.icon = icon;
      this.label = label;
      this.value = value;
      this.run = run;
    }
  }
  private static final class VisibilitySnapshot {
    final View view;
    final int visibility;

    VisibilitySnapshot(View view) {
      this.view = view;
      // Visibility is captured when the snapshot is made, not when it is restored.
      this.visibility = view.getVisibility();
    }
  }
}
