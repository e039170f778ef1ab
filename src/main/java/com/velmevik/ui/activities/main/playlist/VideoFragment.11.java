package com.velmevik.ui.activities.main.playlist;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.MobileUi;
import com.velmevik.ui.mobile.live.MobilePlayerConfirmCard;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {

	APPlayerImpl player;     // video player
	@BindView(R.id.confirmLl_VideoFrag) LinearLayout confirmLl;
	@BindView(R.id.confirmTextTv_VideoFrag) TextView confirmTextTv;
	@BindView(R.id.confirmButtonsLl_VideoFrag) LinearLayout confirmButtonsLl;
	@BindView(R.id.confirmYesTv_VideoFrag) TextView confirmYesTv;
	@BindView(R.id.confirmNoTv_VideoFrag) TextView confirmNoTv;
	@BindView(R.id.optionLl_VideoFrag) LinearLayout optionLl;
	@BindView(R.id.channelsLl_VideoFrag) LinearLayout channelsLl;
	private boolean chromeVisible;
	private boolean statsOpenedFromChrome;
	private boolean confirmLiveChecked = true;
	private int panel = 0;
	int activeUI;
	Timer timerAfterScroll;
	Timer timerScrollRight;
	boolean scrollingFlag;
	private void openConfirmLive() {
		panel = 7; // confirm-live panel
		syncPanelScrim();
		pushLayer(2);
		// Yes is the default choice every time the panel opens.
		confirmLiveChecked = true;
		hideBadge();
		if (chromeVisible) renderChrome();
		confirmLl.setBackground(rounded(dp(14), AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1)), 0));
		applyConfirmLiveFrame();
		confirmLl.setVisibility(View.VISIBLE);
		renderConfirmLive();
		renderArrowHints();
	}

	private void closeConfirmLive() {
		panel = 0;
		releasePanelPointer();
		syncPanelScrim();
		removeLayer(2);
		confirmLl.setVisibility(View.GONE);
		renderArrowHints();
		showChrome();
	}

	private void applyConfirmLiveFrame() {
		ViewGroup.LayoutParams raw = confirmLl.getLayoutParams();
		// Sizing is applied only on touch UI; otherwise the layout's own params stay.
		if (raw == null || !mobileTouchUi()) return;
		final boolean landscape = mobileLandscape;
		raw.width = dp(MobilePlayerConfirmCard.widthDp(landscape));
		int heightDp = MobilePlayerConfirmCard.heightDp(landscape);
		// A height of 0 dp means the card wraps its content.
		raw.height = heightDp == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(heightDp);
		confirmLl.setLayoutParams(raw);
		int padding = dp(MobilePlayerConfirmCard.paddingDp(landscape));
		confirmLl.setPaddingRelative(padding, padding, padding, padding);
		LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) confirmTextTv.getLayoutParams();
		// In landscape the text takes height 0 with weight 1, so it fills whatever the buttons
		// leave.
		textParams.height = landscape ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
		textParams.weight = landscape ? 1f : 0f;
		confirmTextTv.setLayoutParams(textParams);
		boolean row = MobilePlayerConfirmCard.buttonsInRow(landscape);
		confirmButtonsLl.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		LinearLayout.LayoutParams buttonsParams = (LinearLayout.LayoutParams) confirmButtonsLl.getLayoutParams();
		buttonsParams.topMargin = 0;
		confirmButtonsLl.setLayoutParams(buttonsParams);
		int buttonWidthDp = MobilePlayerConfirmCard.buttonWidthDp(landscape);
		// A width of 0 dp means each button fills the row.
		int buttonWidth = buttonWidthDp == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(buttonWidthDp);
		int buttonHeight = dp(48);
		int gap = dp(10);
		for (int index = 0; index < confirmButtonsLl.getChildCount(); index++) {
			View button = confirmButtonsLl.getChildAt(index);
			LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
			buttonParams.width = buttonWidth;
			buttonParams.height = buttonHeight;
			// In a column every button after the first gets a 10 dp top gap; in a row it gets a 10
			// dp start gap instead.
			buttonParams.topMargin = row || index == 0 ? 0 : gap;
			buttonParams.setMarginStart(row && index > 0 ? gap : 0);
			button.setLayoutParams(buttonParams);
			if (button instanceof TextView) ((TextView) button).setGravity(Gravity.CENTER);
		}
	}

	private void renderConfirmLive() {
		int activeFill = AnyPlayer2Theme.accent();
		// On touch UI neither button is highlighted and both get the button surface; with focus
		// navigation the unselected one has a 0 colour and the selected one the accent.
		boolean focusChrome = !mobileTouchUi();
		boolean yesActive = focusChrome && confirmLiveChecked;
		boolean noActive = focusChrome && !confirmLiveChecked;
		confirmYesTv.setBackground(rounded(dp(10), yesActive ? activeFill : buttonSurface(focusChrome), 0));
		confirmYesTv.setTextColor(yesActive ? AnyPlayer2Theme.onAccent() : color(R.color.anyplayer2_text_primary));
		confirmNoTv.setBackground(rounded(dp(10), noActive ? activeFill : buttonSurface(focusChrome), 0));
		confirmNoTv.setTextColor(noActive ? AnyPlayer2Theme.onAccent() : color(R.color.anyplayer2_text_primary));
	}

	private int buttonSurface(boolean focusChrome) {
		return focusChrome ? 0 : color(R.color.anyplayer2_button_surface);
	}

	private void setConfirmLiveChecked(boolean toLiveChecked) {
		// Skips the re-render when the choice is unchanged.
		if (confirmLiveChecked == toLiveChecked) return;
		confirmLiveChecked = toLiveChecked;
		renderConfirmLive();
	}

	private void runConfirmLive(boolean toLive) {
		// Set before closing so the stored choice matches the action taken.
		confirmLiveChecked = toLive;
		closeConfirmLive();
		if (toLive) onBackArchiveMode();
	}

	private boolean onConfirmLiveKey(KeyEvent event) {
		int code = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_DOWN && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
			setConfirmLiveChecked(!confirmLiveChecked);
			return true;
		}
		// Confirms on key release, while Up/Down toggle on key press.
		if (event.getAction() == KeyEvent.ACTION_UP && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
			runConfirmLive(confirmLiveChecked);
			return true;
		}
		// Consumes every key while the confirm panel is open, including ones it ignores, so
		// nothing reaches the player underneath.
		return true;
	}

	@BindView(R.id.menuLl_VideoFrag) LinearLayout menuLl;
	private final List<MenuAction> menuActions = new ArrayList<>();
	private int menuIndex;
	private boolean panelOpening;
	private boolean settingsOpenedByRemote; // last settings open came from the remote, not a tap
	private boolean menuLeaving; // # mobile menu is animating off-screen before handing over
	private boolean pageFullscreen; // # in-place fullscreen without rotating
	private boolean fullscreenHeld; // landscape orientation requested by the fullscreen toggle
	private boolean mobilePortrait;
	private boolean mobileLandscape;

	/**
	 * Fixed row data for one menu entry: icon name, label, value text and the action to run.
	 */
	private static final class MenuAction {
		final String icon; final String label; final String value; final Runnable run;
		MenuAction(String icon, String label, String value, Runnable run) {
			this.icon = icon; this.label = label; this.value = value; this.run = run;
		}
	}// -- Archive navigation --
	boolean playArchiveManuallyFlag;
	long scrollTime;
	boolean archiveExist;

	public synchronized void startTimerRightScroll() {
		// At most one repeating timer at a time; a second call while it runs does nothing. Ticks
		// start after 1 s and repeat every 1 s until stopTimerRightScroll.
		if (timerScrollRight != null) {
			return;
		}

		timerScrollRight = new Timer();
		timerScrollRight.schedule(new TimerTask() {
			@Override public void run() {
				Activity act = getActivity();
				// The task runs on the timer thread and the fragment may already be detached, so
				// it skips the tick instead of touching the UI.
				if (act == null) return;
				act.runOnUiThread(() -> {
					L.log("Video","+ startTimerRightScroll(): SCROLL RIGHT : -> scrollTvProgramsTime()", false, false, "Archive vt");
					// 10 * 60 * 1000 = 600000 ms, reset on every tick, so each second moves the
					// archive forward by ten minutes.
					scrollTime = 10 * 1 * 60 * 1000L; // ~10 min (ms)
					scrollArchiveTime(true); });
			}
		}, 1000L, 1000L);
	}

	public synchronized void stopTimerRightScroll() {
		if (timerScrollRight == null) { return; }
		timerScrollRight.cancel();
		timerScrollRight = null;
	}

	public synchronized void startTimerAfterScroll() {
		if (timerAfterScroll != null) {
			return;
		}
		timerAfterScroll = new Timer();
		timerAfterScroll.schedule(new TimerTask() {
			@Override public void run() {
				Activity act = getActivity();
				if (act == null) return;
				act.runOnUiThread(() -> {
					// Fires first after 1.5 s and stops itself on that first run, so the 1 s
					// repeat never takes effect. Each new scroll restarts the wait only after
					// stopTimerAfterScroll has cleared the field.
					stopTimerAfterScroll();
					// A manual archive play sets this flag; it swallows exactly one pending resume
					// and clears itself.
					if (playArchiveManuallyFlag) {
						L.log("Video","startTimerAfterScroll(): playArchiveManuallyFlag = true -> false : -> return", false, false, "Archive vt");
						playArchiveManuallyFlag = false;
						return;
					}
					if (player.isPause()) {
						L.log("Video","startTimerAfterScroll(): pauseFlag = true : -> return", false, false, "Archive vt");
						scrollingFlag = false;
						return;
					}
					if (player == null || player.getPlayer() == null) {
						return;
					}
					if (!ChannelsManager.shared().hasCurrentChannel()) {
						L.log("Video","startTimerAfterScroll(): !ChannelsManager.shared().hasCurrentChannel() : -> return", false, false, "Archive vt");
						return;
					}
					hidePauseUI();
					player.setPauseFlag(false);
					player.playVideoArchive("after SCROLL", true);
					scrollingFlag = false; });
			}
		}, 1500, 1000L);
	}

	public synchronized void stopTimerAfterScroll() {
		if (timerAfterScroll == null) { return; }
		timerAfterScroll.cancel();
		timerAfterScroll = null;
	}

	private void openMenu() {
		statsOpenedFromChrome = false;
		showChrome(); // # keep the top/status chrome up while an overlay is open
		panel = 1; // menu panel
		syncPanelScrim();
		pushLayer(2);
		// Reset before buildMenu, which only clamps the index downward.
		menuIndex = 0;
		hideBadge();
		buildMenu();
		// The sheet path builds its own rows and skips the side panel below.
		if (sheetPanels()) {
			showMenuSheet();
			return;
		}
		optionLl.setVisibility(View.GONE);
		channelsLl.setVisibility(View.GONE);
		resetMenuOffset();
		menuLl.setVisibility(View.VISIBLE);
		panelOpening = true;
		renderMenu();
		positionChrome();
		// Slides in from the same exit distance the close uses, over the same 220 ms; portrait and
		// disabled motion show it in place.
		if (!mobilePortrait && com.velmevik.ui.theme.AnyPlayer2Motion.isEnabled()) {
			menuLl.setTranslationX(menuExitDistance());
			menuLl.animate().translationX(0f).setDuration(220).start();
		}
	}

	/** # Slides the overlay off the side first, then closes. */
	private void closeMenuAnimated() {
		slideMenuOutToEdge(this::closeMenu);
	}

	private void closeMenu() {
		closeMenu(true);
	}

	/** # restoreChrome = false when the next step already owns the screen (settings). */
	private void closeMenu(boolean restoreChrome) {
		// Teardown clears panel state and the scrim before hiding views; chrome comes back last,
		// and only when asked.
		releaseStatsExclusivity(true);
		dismissSheet();
		statsOpenedFromChrome = false;
		panel = 0;
		releasePanelPointer();
		syncPanelScrim();
		removeLayer(2);
		menuLeaving = false;
		// Cancelling drops a pending slide-out end action, which is why menuLeaving is cleared
		// here rather than left to that action.
		menuLl.animate().cancel();
		menuLl.setVisibility(View.GONE);
		optionLl.setVisibility(View.GONE);
		stopStatsTimer();
		positionChrome();
		if (restoreChrome) showChrome();
	}

	/** # The shared menu container keeps its slide offset across opens; clear it
	 *  before showing the menu again. */
	private void resetMenuOffset() {
		if (menuLl == null) return;
		menuLeaving = false;
		// Cancelling an in-flight slide-out also drops its end action, so the action passed to
		// slideMenuOutToEdge will not run.
		menuLl.animate().cancel();
		menuLl.setTranslationX(0f);
	}

	/**
	 * Unlike openMenu, leaves layer 2 and menuIndex as they are.
	 */
	private void backToMenu() {
		statsOpenedFromChrome = false;
		panel = 1;
		syncPanelScrim();
		optionLl.setVisibility(View.GONE);
		stopStatsTimer();
		buildMenu();
		if (sheetPanels()) {
			showMenuSheet();
			return;
		}
		resetMenuOffset();
		menuLl.setVisibility(View.VISIBLE);
		panelOpening = true;
		renderMenu();
		positionChrome();
	}

	/** Menu order: Pause/Resume, Restart, Live, History, Channels, All channels, Audio,
	 *  Subtitles, Scale, Stats, Fullscreen, Library, Settings. */
	private void buildMenu() {
		menuActions.clear();
		boolean paused = player != null && player.isPause();
		if (archiveExist || timeshiftControls()) menuActions.add(new MenuAction(
				paused ? "play_arrow" : "pause",
				getStringUI(paused
						? R.string.anyplayer2_vodplayer_action_resume
						: R.string.anyplayer2_vodplayer_action_pause),
				getStringUI(paused
						? R.string.anyplayer2_vodplayer_action_resume_value
						: R.string.anyplayer2_vodplayer_action_pause_value),
				() -> { togglePause("menu"); closeMenu(); }));
		if (archiveExist) menuActions.add(new MenuAction("restart_alt",
				getStringUI(R.string.anyplayer2_player_action_restart),
				getStringUI(R.string.anyplayer2_player_action_restart_value), this::restartProgramFromStart));
		if (activeUI == 2) menuActions.add(new MenuAction("live_tv",
				getStringUI(R.string.anyplayer2_player_action_live),
				getStringUI(R.string.anyplayer2_player_action_live_value), this::backToLive));
		if (inTabletWindow()) {
			menuActions.add(new MenuAction("history",
					getStringUI(R.string.anyplayer2_mobile_player_history), "", this::openChannelsHistory));
			menuActions.add(new MenuAction("view_list",
					getStringUI(R.string.anyplayer2_mobile_player_channels), "", this::openChannels));
			menuActions.add(new MenuAction("list_alt",
					getStringUI(R.string.all_channels), "", this::openAllChannels));
		}
		menuActions.add(new MenuAction("graphic_eq",
				getStringUI(R.string.anyplayer2_vodplayer_action_audio), currentAudioName(),
				() -> openOptions(2)));
		menuActions.add(new MenuAction("subtitles",
				getStringUI(R.string.anyplayer2_player_captions_action),
				currentCaptionsName(), this::openCaptions));
		menuActions.add(new MenuAction("aspect_ratio",
				getStringUI(R.string.anyplayer2_vodplayer_action_scale),
				scaleName(currentDisplayMode()), () -> openOptions(3)));
		menuActions.add(new MenuAction("insights",
				getStringUI(R.string.anyplayer2_player_action_stats),
				getStringUI(R.string.anyplayer2_player_action_stats_value), this::openStreamStatsFromMenu));
		// Fullscreen toggle in portrait or on phone layouts.
		if (mobilePortrait || com.velmevik.ui.mobile.MobileUi
				.isPhoneLayer(getResources().getConfiguration())) {
			menuActions.add(new MenuAction("fullscreen", getStringUI(
					com.velmevik.ui.mobile.live.MobilePlayerFullscreen.labelRes(inWindow())), "",
					this::toggleFullscreen));
		}
		// Library entry only when the library is visible.
		if (com.velmevik.main.playlist.LibraryAccessPolicy.visible()) menuActions.add(new MenuAction("video_library",
				getStringUI(R.string.anyplayer2_section_library), "", this::openLibraryFromActions));
		menuActions.add(new MenuAction("tune",
				getStringUI(R.string.anyplayer2_player_action_settings),
				getStringUI(R.string.anyplayer2_player_action_settings_value), () -> {
					settingsOpenedByRemote = false;
					openAppSettings();
				}));
		// Clamps only the upper end. Audio, Subtitles, Scale, Stats and Settings are always added,
		// so the list is never empty and the result never goes below 0.
		if (menuIndex >= menuActions.size()) menuIndex = menuActions.size() - 1;
		if (sheetPanels()) return; // the sheet builds its own rows when shown
		inflateMenuRows();
	}

	/** Toggles fullscreen: tablet panels, in-place page fullscreen, or a held
	 *  landscape orientation, depending on the device class. */
	private void toggleFullscreen() {
		FragmentActivity act = getActivity();
		if (act == null) return;
		// The menu closes before any mode switch, so the layout change does not run under an open
		// panel.
		closeMenu();
		Configuration cfg = getResources().getConfiguration();
		boolean tabletHost = act instanceof MainActivity
				&& ((MainActivity) act).isTabletLiveHostFits();
		switch (com.velmevik.ui.mobile.live.PlayerFullscreenMode.of(
				com.velmevik.ui.mobile.live.PlayerFullscreenMode.tabletClass(
						cfg.smallestScreenWidthDp), tabletHost)) {
			case TABLET_PANELS:
				((MainActivity) act).toggleTabletLiveFullscreen();
				return;
			case IN_PLACE:
				pageFullscreen = !pageFullscreen;
				applyDeviceLayout();
				if (pageFullscreen) showChrome();
				return;
			default: // hold user landscape, or release the orientation again
				fullscreenHeld = com.velmevik.ui.mobile.live.MobilePlayerFullscreen
						.holdsLandscape(MobileUi.isPortrait(cfg));
				act.setRequestedOrientation(fullscreenHeld
						? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
						: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/** Clears in-place fullscreen and any held landscape orientation. */
	private void releaseFullscreen() {
		pageFullscreen = false;
		// Leaves the requested orientation untouched when this toggle never held landscape.
		if (!fullscreenHeld) return;
		fullscreenHeld = false;
		FragmentActivity act = getActivity();
		if (act != null) act.setRequestedOrientation(
				android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	private void openLibraryFromActions() {
		slideMenuOutToEdge(() -> {
			// The slide can end after the fragment is detached.
			if (!isAdded()) return;
			closeMenu(false);
			hideChrome();
			FragmentActivity act = getActivity();
			if (act instanceof MainActivity) ((MainActivity) act).openLibrary(true);
		});
	}

	/** Asks for the settings code first when one is required. */
	private void openAppSettings() {
		FragmentActivity act = getActivity();
		if (com.velmevik.main.access.SettingsLock.needsCode() && act != null) {
			closeMenu();
			closeLayersBeforeSettings();
			AnyPlayer2PinDlgFragment.IPasswordDlgFragment listener = (ch, password) -> {
				// An empty password leaves settings closed and records no unlock time.
				if (Utils.isEmpty(password)) return;
				// The unlock time is stored before settings open.
				Project.getProject().getDBManager().setPasswordMainTime();
				openSettingsDestination();
			};
			AnyPlayer2PinDlgFragment.newInstanceVerifyMain(0, "", "Video", listener)
					.show(act.getSupportFragmentManager(), "PasswordDlgFragment");
			return;
		}
		openSettingsDestination();
	}

	/** Phone settings open as a page; otherwise the settings drawer opens. */
	private void openSettingsDestination() {
		if (com.velmevik.main.mobile.MobileSurface.settingsEntry(
				getResources().getConfiguration().uiMode)
				== com.velmevik.main.mobile.SettingsEntry.PHONE_PAGE) {
			settingsOpenedByRemote = false;
			closeMenu(false);
			com.velmevik.main.access.SettingsEntryLayers.openOnEmptyScreen(
					this::closeLayersBeforeSettings,
					() -> changeFragment(new com.velmevik.ui.mobile.settings.MobileSettingsFragment(),
							com.velmevik.ui.mobile.settings.MobileSettingsFragment.class.getSimpleName()));
			return;
		}
		// Remember which row to snap back to BEFORE anything rebuilds the menu.
		int returnMenuIndex = menuIndex;
		// Read before settingsOpenedByRemote is cleared on the next line, otherwise the remote
		// case would always look like a tap.
		boolean underneath =
				com.velmevik.ui.remote.RemoteOverlayPolicy.settingsReturnTo(settingsOpenedByRemote)
						== com.velmevik.ui.remote.RemoteOverlayPolicy.CloseTo.MENU;
		settingsOpenedByRemote = false;
		slideMenuOutToEdge(() -> {
			FragmentActivity act = getActivity();
			if (act == null) return;
			closeMenu(false);
			com.velmevik.main.access.SettingsEntryLayers.openOnEmptyScreen(
					this::closeLayersBeforeSettings,
					() -> {
						// # When the menu should come back, the drawer reopens it on close.
						MainActivity host = act instanceof MainActivity
								? (MainActivity) act : null;
						// With no host or no drawer the settings open does nothing besides
						// logging.
						if (host != null
								&& host.openSettingsDrawer(underneath
										? () -> reopenMenuFromSettings(returnMenuIndex) : null)) {
							return;
						}
						L.log("Video",
								"openSettingsDestination(): Error! : settings drawer unavailable",
								"Video frag", 4);
					});
		});
	}

	/** Hides the player chrome before settings open. */
	private void closeLayersBeforeSettings() {
		hideChrome();
	}

	/** Plays the side-panel slide-off before running the action, when the menu is
	 *  showing and motion is enabled; otherwise runs it at once. */
	private void slideMenuOutToEdge(Runnable after) {
		// Runs the action at once when the menu is hidden, in portrait, or with motion off, so
		// callers always get it called exactly once, unless a later cancel drops it.
		if (menuLl == null || menuLl.getVisibility() != View.VISIBLE
				|| mobilePortrait || !com.velmevik.ui.theme.AnyPlayer2Motion.isEnabled()) {
			after.run();
			return;
		}
		menuLeaving = true;
		menuLl.animate().cancel();
		menuLl.animate().translationX(menuExitDistance()).setDuration(220)
				.withEndAction(() -> {
					menuLeaving = false;
					after.run();
				}).start();
	}

	/** Re-enters the menu after settings close, landing on the row the settings
	 *  open came from. */
	private void reopenMenuFromSettings(int restoreIndex) {
		// # The fragment may already be detached when this fires.
		if (menuLl == null || !isAdded()) return;
		openMenu();
		// openMenu rebuilt the list and set the index to 0; the saved row is restored only if it
		// still exists in the new list.
		if (restoreIndex >= 0 && restoreIndex < menuActions.size()) {
			menuIndex = restoreIndex;
			renderMenu();
		}
	}

}
