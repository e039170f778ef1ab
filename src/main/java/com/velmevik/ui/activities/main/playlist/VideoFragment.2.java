package com.velmevik.ui.activities.main.playlist;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.ChannelHistory;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.managers.PlayerKillGuard;
import com.velmevik.main.managers.SessionChannels;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.LiveResume;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.player.PlayerStart;
import com.velmevik.main.player.PlayerStartGate;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.home.AutoStart;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.progressbar.AnyPlayer2TimeBar;
import com.velmevik.ui.controls.progressbar.NVProgressBarShort;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.mobile.MobileChoiceSheetView;
import com.velmevik.ui.mobile.MobileFailureView;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.MobileUi;
import com.velmevik.ui.mobile.live.MobileLiveHandoff;
import com.velmevik.ui.mobile.live.MobileLivePlayerSheet;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {
	@BindView(R.id.rootCl_VideoFrag)
	ConstraintLayout rootCl;
	@BindView(R.id.badgeLl_VideoFrag)
	LinearLayout badgeLl;
	@BindView(R.id.clockCl_VideoFrag)
	ConstraintLayout clockCl;
	@BindView(R.id.clock1Tv_ClockView)
	TimeTextView clock1Tv;
	@BindView(R.id.clock2Tv_ClockView)
	TimeTextView clock2Tv;
	@BindView(R.id.clock3Tv_ClockView)
	TimeTextView clock3Tv;
	@BindView(R.id.clock4Tv_ClockView)
	TimeTextView clock4Tv;
	@BindView(R.id.liveHintsLl_VideoFrag)
	LinearLayout liveHintsLl;
	@BindView(R.id.archiveHintsLl_VideoFrag)
	LinearLayout archiveHintsLl;
	@BindView(R.id.menuLl_VideoFrag)
	LinearLayout menuLl;
	@BindView(R.id.optionLl_VideoFrag)
	LinearLayout optionLl;
	@BindView(R.id.channelsLl_VideoFrag)
	LinearLayout channelsLl;
	@BindView(R.id.channelsRv_VideoFrag)
	FastRecyclerView channelsRv;
	@BindView(R.id.confirmLl_VideoFrag)
	LinearLayout confirmLl;
	@BindView(R.id.epgPb_VideoFrag)
	NVProgressBarShort epgPb;
	@BindView(R.id.timeBar_VideoFrag)
	AnyPlayer2TimeBar timeBar;
	@BindView(R.id.chromePlateV_VideoFrag)
	View chromePlateV;
	@BindView(R.id.mobileRootCl_VideoFrag)
	ConstraintLayout mobileRootCl;
	@BindView(R.id.mobileSheetV_VideoFrag)
	MobileChoiceSheetView mobileSheetV;
	@BindView(R.id.mobileFailureFl_VideoFrag)
	View mobileFailureFl;
	@BindView(R.id.chromeLl_VideoFrag)
	LinearLayout chromeLl;
	private boolean chromeVisible;
	private boolean menuLeaving;
	private AnyPlayer2PointerBridge pointerScreen;
	private AnyPlayer2PointerBridge pointerPanel;
	private MobileLivePlayerSheet mobileSheet;
	private MobileFailureView mobileFailure;
	private Boolean phoneTouchBindings;
	private boolean playbackStartPending;
	ChannelItem channel;
	APPlayerImpl player;
	private boolean mobilePortrait;
	private boolean frameResizeWatched;

	private boolean mobileTouchUi() {
		return mobilePortrait || mobileLandscape;
	}
	private boolean mobileLandscape;
	int activeUI;
	boolean scrollingFlag;
	boolean scrolledFlag;
	Timer timerLive;
	Timer timerPause;
	Timer timerScrollChannels;
	boolean backKeyPressed;
	long centerKeyDownTime;
	boolean archiveExist;
	private boolean pageFullscreen;
	private int panel = 0;
	private final List<Integer> openedLayers = new ArrayList<>();

	class StatInfo {
		int i = 0;
		int success = 0;
		int bad = 0;
		int badError = 0;
		int badTimeout = 0;
		int rebuffering = 0;
		int error404 = 0;
		boolean repeat = false;
		boolean rendered = false;
		String bufferKey = null;
		Date start = null;
	}
	StatInfo mStat = new StatInfo();

	public VideoFragment() {
		useDoubleBack = true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.log("Video", "onCreate()", "Video frag", 1);
		// After a restore from saved state, a kill inside the player is handled once: the flag is
		// consumed, the player released and the screen reopened, and normal start-up is skipped
		// entirely.
		if (savedInstanceState != null && PlayerKillGuard.consumeKilledInPlayer()) {
			L.log("Video", "onCreate(): Error! : STRANGE_VIDEO_BUG : -> back()", "Video frag", 4);
			showProgress(false);
			releasePlayer();
			reopenAfterKilledInPlayer();
			return;
		}
		initializePlayer();
		ChannelsManager.shared().start();
		// A player adopted from the previous screen is already playing, so starting it again here
		// would restart playback.
		if (playerWasAdopted()) {
			L.log("Video", "onCreate(): плеер принят от прежнего экрана : запуск не нужен", "Video frag", 1);
			return;
		}
		PlayerStart start = PlayerStartGate.decide(player);
		// With no player yet, after an activity restart, the start waits for onViewCreated, where
		// this flag triggers it exactly once.
		if (start == PlayerStart.DEFER) {
			L.log("Video", "onCreate(): плеера ещё нет (перезапуск активити) : старт отложен до onViewCreated()", "Video frag", 1);
			playbackStartPending = true;
			return;
		}
		startPlayback(start);
	}
	private void startPlayback(PlayerStart start) {
		// A pending mobile archive handoff wins over any non-deferred start decision. On DEFER it
		// is left alone so the later start from onViewCreated can still pick it up.
		if (start != PlayerStart.DEFER && playMobileArchiveHandoff()) return;
		switch (start) {
			case PLAY:
				playVideo("onCreate()");
				return;
			case HOLD_REPLACEMENT_PAUSE:
				L.log("Video", "startPlayback(): replacement на паузе : запуск отложен", "Video frag", 1);
				return;
			case RESUME_REPLACEMENT:
				player.resume();
				return;
			default:
				L.log("Video", "startPlayback(): Error! : плеера нет : запуск пропущен", "Video frag", 4);
		}
	}
	private boolean playMobileArchiveHandoff() {
		TVProgramItem program = MobileLiveHandoff.consumeArchive();
		if (program == null || player == null) return false;
		ChannelItem current = ChannelsManager.shared().getCurrentChannel();
		long now = AnyPlayer2Time.nowMs();
		// A handoff is played only for a program on the current channel that has archive (tvgRec
		// != 0) and has fully ended. Example: a 10:00–11:00 program is accepted at 11:30 but
		// rejected at 10:30, because stop > now while it still airs.
		if (current == null || program.getChannelId() != current.getId() ||
				current.getTvgRec() == 0 || program.getStop() > now ||
				program.getStart() > now) return false;
		// activeUI 2 is the archive-mode UI and 1 the live-mode UI. The scroll flags mark the
		// position as already chosen rather than mid-scroll.
		activeUI = 2;
		scrolledFlag = true;
		scrollingFlag = false;
		player.setPauseFlag(false);
		// Position, window start, window end and program start are all set before
		// playVideoArchive, so archive playback begins at the program's first moment.
		player.setVideoTime(program.getStart(), "mobile live archive handoff");
		player.setVideoTimeStart(program.getStart(), "mobile live archive handoff");
		player.setVideoTimeEnd(program.getStop());
		player.setTVProgramStart(program.getStart());
		player.playVideoArchive("mobile live archive handoff", true);
		return true;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video, container, false);
		unbinder = ButterKnife.bind(this, view);
		return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewCreated();
		// The flag is cleared before starting, so a second view creation does not repeat the
		// deferred start.
		if (!playbackStartPending) return;
		playbackStartPending = false;
		L.log("Video",
				"onViewCreated(): отложенный старт после перезапуска активити", "Video frag", 1);
		startPlayback(PlayerStartGate.decide(player));
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Layout is posted so it runs after the new configuration is applied, and it is skipped if
		// the fragment was detached in between.
		if (rootCl == null) return;
		rootCl.post(() -> {
			if (isAdded()) applyDeviceLayout();
		});
	}
	/**
	 * Listeners, animations and pointer bridges that hold views are cleared before
	 * super.onDestroyView. The Boolean binding state is reset to null so the next view starts with
	 * none recorded.
	 */
	@Override public void onDestroyView() {
		cancelChannelNumberEntry();
		releaseFullscreen();
		releaseStatsExclusivity(false);
		cancelChannelsPanelWarmup();
		cancelTimeshiftSeek();
		if (menuLl != null) menuLl.animate().cancel();
		if (optionLl != null) optionLl.animate().cancel();
		menuLeaving = false;
		setMobileBindingsEnabled(false);
		setPhoneTouchBindingsEnabled(false);
		phoneTouchBindings = null;
		setMobileLandscapeTouch(false);
		if (timeBar != null) timeBar.setScrubListener(null);
		if (pointerScreen != null) pointerScreen.clear();
		if (pointerPanel != null) pointerPanel.clear();
		pointerScreen = null;
		pointerPanel = null;
		mobilePortrait = false;
		mobileLandscape = false;
		frameResizeWatched = false;
		applyPlayerSurfaceLayout(false);
		super.onDestroyView();
	}
	@Override
	public void onStart() {
		super.onStart();
		AnyPlayer2Theme.addListener(this);
	}
	@Override public void onAnyPlayer2ThemeChanged() {
		View view = getView();
		// Skipped when there is no view. Rendering is posted to the view's queue rather than run
		// inline.
		if (view != null) view.post(this::renderChrome);
	}
	@Override
	public void onResume() {
		// Runs before super.onResume so an automatic channel the history no longer allows is
		// swapped out before resume logic plays anything. Channels the user picked are never
		// replaced, and a null replacement keeps the current channel.
		replaceBlockedChannelForResume();
		super.onResume();
		setCallback();
		if (player != null) {
			player.onResume();
			resumePlaybackAfterReturn();
		}
		// Panel 5 had its stats timer stopped in onStop, so it is restarted on resume.
		if (panel == 5) {
			startStatsTimer();
			enforceStatsExclusivity();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (channelsRv != null) channelsRv.stop();
		if (player != null) player.onPause();
	}
	@Override
	public void onReInitPlayer() {
		super.onReInitPlayer();
		if (player != null) {
			setCallback();
			player.resume();
		}
	}
	public void replaceBlockedChannelForResume() {
		if (ChannelsManager.shared().isCurrentChannelChosenByUser()) return;
		if (ChannelHistory.isAllowed(ChannelsManager.shared().getCurrentChannel())) return;
		ChannelItem replacement = AutoStart.channelForAutoStart();
		if (replacement == null) return;
		ChannelsManager.shared().applyAutomaticReplacement(replacement);
		L.log("Video", "replaceBlockedChannelForResume(): " + Utils.getCIN(replacement), "Video frag");
		channel = ChannelsManager.shared().getCurrentChannel();
		SessionChannels.remember(channel);
		archiveExist = channel != null && channel.getTvgRec() != 0;
		playVideo("replaceBlockedChannelForResume()");
		showBadge();
		armBadgeHide();
	}
	private void resumePlaybackAfterReturn() {
		// Order matters: the mayResume gate comes first, then a closed channel is reopened, and
		// only then is the mode chosen. In archive mode, timeshift resume is tried before a plain
		// setVideoPlay; live mode replays the current channel.
		if (!LiveResume.mayResume(player)) {
			L.log("Video", "resumePlaybackAfterReturn(): пауза, уже играет или канал закрыт : -> return", "Video frag", 1);
			return;
		}
		if (LiveResume.isClosed(player)) {
			LiveResume.reopenIfClosed(player, "VideoFragment.onResume()");
			return;
		}
		if (activeUI == 2) {
			if (player.resumeTimeshift()) {
				L.log("Video", "resumePlaybackAfterReturn(): TIMESHIFT : -> resumeTimeshift()", "Video frag", 1);
				return;
			}
			L.log("Video", "resumePlaybackAfterReturn(): ARCHIVE_MODE_UI : -> setVideoPlay()", "Video frag", 1);
			setVideoPlay();
			return;
		}
		L.log("Video", "resumePlaybackAfterReturn(): LIVE_MODE_UI : -> playVideo()", "Video frag", 1);
		playVideo("resumePlaybackAfterReturn()");
	}
	@Override
	public void onReleasePlayer() {
		super.onReleasePlayer();
		cancelTimeshiftSeek();
		if (player != null) player.releasePlayer(true);
	}
	@Override
	public void onStopPlayer() {
		super.onStopPlayer();
		if (player != null) {
			// The inner player is stopped before the wrapper releases it.
			if (player.getPlayer() != null) player.getPlayer().stop();
			player.releasePlayer(true);
		}
	}
	@Override
	public void restartPlayerFromMain() {
		super.restartPlayerFromMain();
		if (player == null) return;
		L.log("Video", "restartPlayerFromMain(): -> player.playStoppedVideo()", "ServerUpdating");
		L.log("Video", "restartPlayerFromMain()", "Video Errors", 4);
		player.playStoppedVideo(false, false, false);
	}
	@Override
	public void onStop() {
		super.onStop();
		AnyPlayer2Theme.removeListener(this);
		stopTimerLive();
		stopTimerPause();
		stopChromeTimer();
		stopStatsTimer();
		hideBadge();
		stopTimerScrollChannels();
		Utils.stopClock(clock1Tv, clock2Tv, clock3Tv, clock4Tv);
	}
	/**
	 * The fragment outlives its views, so all per-view state, flags, panel and opened layers are
	 * reset here. Timers are only nulled because onStop already stopped them.
	 */
	private void onViewCreated() {
		setWindowFlagNoLimits();
		AnyPlayer2Motion.install(rootCl);
		if (player == null) initializePlayer();
		Project.getProject().getImageManager().prefetchChannelLogos(ChannelsManager.shared().getCurrentChannels(), 48, 210, 210);
		timerLive = null;
		timerPause = null;
		timerScrollChannels = null;
		Utils.setClock(clockCl,clock1Tv, clock2Tv, clock3Tv, clock4Tv, true, getActivity());
		resolveClockView();
		positionBadge();
		scrolledFlag = false;
		scrollingFlag = false;
		isEpgLoadingVisible = false;
		backKeyPressed = false;
		centerKeyDownTime = 0;
		panel = 0;
		openedLayers.clear();
		badgeLl.setVisibility(View.GONE);
		chromeLl.setVisibility(View.GONE);
		chromePlateV.setVisibility(View.GONE);
		liveHintsLl.setVisibility(View.GONE);
		archiveHintsLl.setVisibility(View.GONE);
		menuLl.setVisibility(View.GONE);
		optionLl.setVisibility(View.GONE);
		channelsLl.setVisibility(View.GONE);
		confirmLl.setVisibility(View.GONE);
		chromeVisible = false;
		epgPb.setMinRadius(0.01f);
		epgPb.setMaxRadius(0.99f);
		initChannelsPanel();
		warmChannelsPanel();
		bindChannelNumberEntry();
		bindScreenPointer();
		channel = ChannelsManager.shared().getCurrentChannel();
		SessionChannels.remember(channel);
		// With no current channel, the view stays with every overlay hidden and activeUI
		// unchanged.
		if (channel == null) {
			L.log("Video", "onViewCreated(): Error! : channel = null : -> back()", "Video frag", 4);
			return;
		}
		archiveExist = channel.getTvgRec() != 0;
		// The mode follows the player: an archive URL means archive UI. Without a player, the live
		// UI is the fallback.
		if (player != null && player.getPlayer() != null) activeUI = isEmpty(player.getUrlArchive()) ? 1 : 2;
		else {
			L.log("Video", "onViewCreated(): Error! : player = null : LIVE_MODE_UI", "Video frag", 4);
			activeUI = 1;
		}
		L.log("Video", "onViewCreated(): " + getActiveUIName() + " : " + Utils.getCIN(channel) + " : archiveExist = " + archiveExist, "Video frag");
		styleChrome();
		applyDeviceLayout();
		showBadge();
		armBadgeHide();
		// A pause with no underlying player, or with replacement state, means the session is
		// closed. The chrome is then shown in archive mode with the progress hidden instead of
		// restoring a pause on a missing stream.
		if (player != null && player.isPause()) {
			if (player.getPlayer() == null || player.hasReplacementState()) {
				L.log("Video", "onViewCreated(): player.isPause = true : сессия закрыта : -> showChrome()", "Video frag", 1);
				activeUI = 2;
				showChrome();
				showProgress(false);
			}
			else {
				L.log("Video", "onViewCreated(): player.isPause = true : -> setVideoPause()", "Video frag", 1);
				setVideoPause("onViewCreated()");
			}
		}
	}
	private boolean fingerOwnsScreen() {
		return mobileTouchUi() || com.velmevik.ui.mobile.MobileUi.isPhoneLayer(
				getResources().getConfiguration());
	}
	private boolean usesMobilePlayerPage() {
		Configuration configuration = getResources().getConfiguration();
		// Television never uses the mobile page, and a tablet live window always does. Otherwise
		// fullscreen opts out and only portrait opts in.
		int uiMode = configuration.uiMode & Configuration.UI_MODE_TYPE_MASK;
		if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) return false;
		if (inTabletWindow()) return true;
		if (pageFullscreen) return false;
		return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	private boolean inWindow() {
		return !pageFullscreen &&
				(inTabletWindow() || MobileUi.isPortrait(getResources().getConfiguration()));
	}
	private boolean inTabletWindow() {
		Activity activity = getActivity();
		return activity instanceof MainActivity && ((MainActivity) activity).isTabletLiveWindow(this);
	}
	private boolean inTabletPortrait() {
		Configuration c = getResources().getConfiguration();
		return com.velmevik.ui.mobile.live.TabletPortraitChrome.portraitFrame(
				com.velmevik.ui.mobile.MobileUi.isPhoneLayer(c),
				com.velmevik.ui.mobile.MobileUi.isPortrait(c),
				c.smallestScreenWidthDp);
	}
	public void onTabletHostChanged() {
		if (!isAdded()) return;
		applyDeviceLayout();
		renderChrome();
	}
	// Inflates the mobile layer stub on first use and rebinds views into it.
	private boolean ensureMobileLayer() {
		// Idempotent: once mobileRootCl is bound, this returns early, so the stub is inflated at
		// most once. A missing view or stub returns false without inflating.
		if (mobileRootCl != null) return true;
		View root = getView();
		if (root == null) return false;
		android.view.ViewStub stub = root.findViewById(R.id.mobileStub_VideoFrag);
		if (stub == null) return false;
		stub.inflate();
		unbinder = ButterKnife.bind(this, root);
		if (mobileRootCl != null) {
			mobileRootCl.setVisibility(usesMobilePlayerPage() ? View.VISIBLE : View.GONE);
		}
		if (mobileSheetV != null) {
			mobileSheet = new MobileLivePlayerSheet(mobileSheetV);
			mobileSheet.onDismiss(this::onMobileSheetDismissed);
		}
		mobileFailure = mobileFailureFl == null ? null : new MobileFailureView(mobileFailureFl);
		L.log("Video", "ensureMobileLayer(): мобильный слой раздут", "Video frag", 1);
		return mobileRootCl != null;
	}
	}
