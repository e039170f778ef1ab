/*
 * Runs the shared side panels of the live channels screen: a sliding groups drawer, the programme
 * guide for the selected channel with its day rail and details panel, a section menu, a live
 * search overlay, and remote and pointer input. Subclasses supply the channels list, the content
 * view and the bottom hint bar through hooks that return null or do nothing here. Moving the
 * cursor over the groups is debounced on a main-thread Handler, and only then is the channel list
 * rebuilt. EPG loads run on one background executor and reach the UI thread only if the request,
 * lifecycle and started flags still match when they finish. activeUI records which area has focus,
 * and it decides which layer Back closes, which hint is drawn and which list pages.
 */
package com.velmevik.ui.activities.main.playlist.channels.base;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.FavoriteToggle;
import com.velmevik.main.access.FavoriteTogglePolicy;
import com.velmevik.main.access.SettingsEntryLayers;
import com.velmevik.main.access.SettingsLock;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.GroupItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.LiveResume;
import com.velmevik.main.playlist.LibraryAccessPolicy;
import com.velmevik.main.reminders.ReminderTogglePolicy;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.base.ScreenExitLatch;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.home.ExitLock;
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment;
import com.velmevik.ui.activities.main.passwords.PasswordGroupsDlgFragment;
import com.velmevik.ui.activities.main.playlist.ConstructorFragment;
import com.velmevik.ui.activities.main.playlist.adapters.EpgDaysAdapter;
import com.velmevik.ui.activities.main.playlist.adapters.GroupsAdapter;
import com.velmevik.ui.activities.main.playlist.adapters.TVProgramsAdapter;
import com.velmevik.ui.activities.main.playlist.channels.GroupsDrawerNavigation;
import com.velmevik.ui.activities.main.playlist.channels.GuideNavigationPresentation;
import com.velmevik.ui.activities.main.playlist.channels.LivePanelSurfacePolicy;
import com.velmevik.ui.activities.main.playlist.channels.LiveReminders;
import com.velmevik.ui.activities.main.playlist.channels.LiveSayNotice;
import com.velmevik.ui.activities.main.playlist.channels.LiveSections;
import com.velmevik.ui.activities.main.playlist.channels.NicePlayerGuideCommands;
import com.velmevik.ui.activities.main.playlist.channels.TvGuideHintPolicy;
import com.velmevik.ui.controls.ChannelNumberEntryView;
import com.velmevik.ui.controls.DateTextView;
import com.velmevik.ui.controls.HiddenMenuChevronPolicy;
import com.velmevik.ui.controls.LiveBlockHeader;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.LiveSearchView;
import com.velmevik.ui.controls.NicePlayerGroupsHeader;
import com.velmevik.ui.controls.NicePlayerGroupsSectionsEntry;
import com.velmevik.ui.controls.NicePlayerGuideCommandBar;
import com.velmevik.ui.controls.SectionMenuView;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.edittext.TVEditText;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.controls.recycler.layouts.FastLinearLayoutManager;
import com.velmevik.ui.pointer.AnyPlayer2Pointer;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.remote.ChannelNumberAnswer;
import com.velmevik.ui.remote.RemoteKeyPolicy;
import com.velmevik.ui.theme.AnyPlayer2Focus;
import com.velmevik.ui.theme.AnyPlayer2Locale;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Listens for theme changes so the panel colours can be redrawn, and for live search events so a
 * chosen channel or programme can start playing and close the screen.
 */
public class ChannelsBaseFragment extends BaseFragment
		implements AnyPlayer2Theme.Listener, LiveSearchView.Listener {

	protected static final long CHANNEL_EPG_SETTLE_DELAY_MS = 250L;
	public static final String LOG_TAG = "ChannelsBF";

	/**
	 * Values for activeUI. Each names the area that currently receives keys. topLayer maps these
	 * values to a Layer. CHANNELS_UI and SEARCH_ET_UI have no layer, so Back at those values goes
	 * to handleBackAtRoot.
	 */
	public static final int GROUPS_UI = 1;
	public static final int CHANNELS_UI = 2;
	public static final int TV_PROGRAMS_UI = 3;
	public static final int TV_PROGRAM_DETAILS_UI = 6;
	public static final int DATE_RAIL_UI = 7;
	protected static final int SEARCH_ET_UI = 10;
	public static final int SECTION_MENU_UI = 11;
	public static final int LIVE_SEARCH_UI = 12;

	/**
	 * Caps on recycled row holders for the day rail and the programmes list. initTVProgramsAdapter
	 * applies them to view type 0.
	 */
	private static final int DAYS_RAIL_VIEW_POOL = 16;
	private static final int PROGRAMS_VIEW_POOL = 24;
	protected static final int LIVE_HINT_START_DP = 36;

	/** Top‑drawer layer that Back peels off, front to back (handleBack reads it). */
	public enum Layer { DETAILS, DATE_RAIL, PROGRAMS, GROUPS, MENU, LIVE_SEARCH }

	/**
	 * The focused area, as one of the *_UI constants. Many methods read it as a guard, so set it
	 * before starting work that checks it later, for example in slide callbacks.
	 */
	protected int activeUI;
	protected int currentCheckedPos;
	protected String searchStr;
	/**
	 * Set by runSearch and cleared by onSearchBackKey. While it is true, openGroup puts the search
	 * field back in edit mode.
	 */
	protected boolean isSearchMode;
	/**
	 * True while a password dialog started here is open. runGroupCenter ignores Center while it is
	 * set. Each dialog result callback clears it, including a cancel with an empty password.
	 */
	protected boolean favPswDlgFlag;

	/**
	 * True only between onStart and onStop. It is volatile because EPG workers and Timer threads
	 * read it before posting to the UI.
	 */
	private volatile boolean epgViewStarted;
	/**
	 * Incremented for each EPG load and on stop and view teardown. A load applies its result only
	 * if the id it captured is still the current one, so only the newest load reaches the screen.
	 */
	private volatile int epgRequestId;
	/**
	 * Incremented in onStop and onDestroyView. Timer, executor and posted work that captured an
	 * older value drop themselves, so work from an earlier start cannot touch the views after a
	 * restart.
	 */
	private volatile int epgLifecycleId;
	/**
	 * One worker thread, so EPG loads run one at a time in submit order. onDestroy shuts it down,
	 * and after that updateTVPrograms catches the RejectedExecutionException.
	 */
	private final ExecutorService epgExecutor = Executors.newSingleThreadExecutor();

	@BindView(R.id.groupsHandleTv_ChannelsFrag)
	protected TextView groupsHandleTv;
	@BindView(R.id.groupsScrollIndicatorV_GroupsCategoriesView)
	protected LiveScrollIndicator groupsScrollIndicatorV;
	@BindView(R.id.programsScrollIndicatorV_ChannelsListFrag)
	protected LiveScrollIndicator programsScrollIndicatorV;
	@BindView(R.id.timeTv_GroupsCategoriesView)
	protected TimeTextView timeTv;
	@BindView(R.id.dateTv_GroupsCategoriesView)
	protected DateTextView dateTv;

	@BindView(R.id.channelNumberEntryV_ChannelsFrag)
	protected ChannelNumberEntryView channelNumberEntryV;

	@BindView(R.id.sectionMenuV_ChannelsFrag)
	protected SectionMenuView sectionMenuV;
	@BindView(R.id.liveSearchV_ChannelsFrag)
	protected LiveSearchView liveSearchV;
	@BindView(R.id.livePlateV_ChannelsFrag)
	protected View livePlateV;
	/**
	 * groupsNavigation tracks whether the drawer cursor sits on the sections entry or on the group
	 * rows. guideNavigation owns the open state of the content and the visibility of the details
	 * panel. exitLatch makes leaveChannels act once.
	 */
	private final GroupsDrawerNavigation groupsNavigation = new GroupsDrawerNavigation();
	private final GuideNavigationPresentation guideNavigation = new GuideNavigationPresentation();
	private final ScreenExitLatch exitLatch = new ScreenExitLatch();
	/**
	 * While true, pointer hover and the drawer navigation keys are ignored, and
	 * setRemoteHintSuppressed hides both hint bars.
	 */
	private boolean remoteHintSuppressed;

	@BindView(R.id.groupsV_ChannelsListFrag) protected ConstraintLayout groupsV;
	@BindView(R.id.groupsGradientTopCl_GroupsCategoriesView) protected ConstraintLayout groupsGradientTopCl;
	@BindView(R.id.headerInc_GroupsCategoriesView) protected ConstraintLayout groupsHeaderInc;
	@BindView(R.id.channelEditorCl_GroupsCategoriesView) protected ConstraintLayout channelEditorCl;
	@BindView(R.id.itemsRv_GroupsCategoriesView) protected FastRecyclerView groupsRv;
	@BindView(R.id.searchEt_GroupsCategoriesView) protected TVEditText searchEt;
	@BindView(R.id.nothingFoundTv_GroupsCategoriesView) protected TextView nothingFoundCategoriesTv;
	@BindView(R.id.searchErrorTv_GroupsCategoriesView) protected TextView searchErrorTv;

	@BindView(R.id.detailsHeaderInc_ChannelsListFrag) protected ConstraintLayout detailsHeaderInc;

	@BindView(R.id.dateTimeTvpTv_ChannelsListFrag) protected TextView dateTimeTvpTv;
	@BindView(R.id.imageTvpCv_ChannelsListFrag) protected CardView imageTvpCv;
	@BindView(R.id.imageTvpIv_ChannelsListFrag) protected ImageRView imageTvpIv;
	@BindView(R.id.detailsTvpTv_ChannelsListFrag) protected TextView detailsTvpTv;
	@BindView(R.id.detailsInfTvpTv_ChannelsListFrag) protected TextView detailsInfTvpTv;
	@BindView(R.id.tvNoProgramsTv_ChannelsListFrag) protected TextView tvNoProgramsTv;
	@BindView(R.id.programHeaderNameTv_ChannelsListFrag) protected TextView programHeaderNameTv;
	@BindView(R.id.programHeaderCategoryTv_ChannelsListFrag) protected TextView programHeaderCategoryTv;
	@BindView(R.id.programHeaderSepTv_ChannelsListFrag) protected TextView programHeaderSepTv;
	@BindView(R.id.programHeaderArchiveTv_ChannelsListFrag) protected TextView programHeaderArchiveTv;
	@BindView(R.id.dateRailRv_ChannelsListFrag) protected RecyclerView dateRailRv;
	@BindView(R.id.dateRailLineV_ChannelsListFrag) protected View dateRailLineV;
	@BindView(R.id.noArchiveLl_ChannelsListFrag) protected LinearLayout noArchiveLl;
	@BindView(R.id.noArchiveTitleTv_ChannelsListFrag) protected TextView noArchiveTitleTv;
	@BindView(R.id.noArchiveHintTv_ChannelsListFrag) protected TextView noArchiveHintTv;
	@BindView(R.id.tvProgramLoading2Tv_ChannelsListFrag) protected TextView tvProgramLoading2Tv;
	@BindView(R.id.tvProgramLoadingTv_ChannelsListFrag) protected TextView tvProgramLoadingTv;
	@BindView(R.id.tvProgramDetailsSv_ChannelsListFrag) protected NestedScrollView tvProgramDetailsSv;
	@BindView(R.id.tvProgramLoadingLl_ChannelsListFrag) protected LinearLayout tvProgramLoadingLl;
	@BindView(R.id.tvNoProgramsLl_ChannelsListFrag) protected LinearLayout tvNoProgramsLl;
	@BindView(R.id.tvProgramsLl_ChannelsListFrag) protected LinearLayout tvProgramsLl;
	@BindView(R.id.tvProgramsRv_ChannelsListFrag) protected FastRecyclerView smartProgramsRv;

	protected EpgDaysAdapter dateRailAdapter;

	protected GroupsAdapter groupsAdapter;
	protected TextView groupsHeaderLeftTv;
	protected TextView groupsHeaderRightTv;
	protected TextView detailsHeaderLeftTv;
	protected TextView detailsHeaderRightTv;

	protected TVProgramsAdapter tvProgramsAdapter;
	protected TVProgramItem tvProgramSelected;
	/**
	 * The programme last drawn in the details panel. showTVProgramDetails skips a rebuild when it
	 * matches; hideTVProgramDetails sets it to null so the next show builds the panel from
	 * scratch.
	 */
	protected TVProgramItem shownProgram;
	protected Timer timerShowTVPrograms;
	/**
	 * Id of the channel whose EPG is in the adapter, or -1 for none. shownEpgAll is true once the
	 * full list, not just the first batch, has been shown for that channel.
	 */
	protected int shownEpgChannelId = -1;
	protected boolean shownEpgAll;
	/**
	 * Marks the full-day load that is running, as a request id and channel id pair. It is guarded
	 * by fullEpgRequestMutex because worker threads and the UI thread both set and clear it.
	 */
	private int fullEpgRequestId = -1;
	private int fullEpgRequestChannelId = -1;
	private final Object fullEpgRequestMutex = new Object();
	protected APPlayerImpl player;
	/**
	 * While a subclass is moving through the channel list, EPG redraws are put off: they only set
	 * channelEpgRefreshPending, so the guide is not rebuilt for every channel passed.
	 */
	protected volatile boolean channelListNavigationInProgress = false;
	protected volatile boolean channelEpgRefreshPending = false;
	protected long centerKeyDownTime;
	protected AnyPlayer2PointerBridge pointer;
	/**
	 * A change of pointer mode re-checks whether the groups handle should show.
	 */
	protected final AnyPlayer2Pointer.ModeListener inputModeListener =
			pointerMode -> updateGroupsHandle();

	/**
	 * With this constructor player stays null. Every player use in this class checks for null
	 * first; a ConstructorFragment opened from here receives the null as well.
	 */
	public ChannelsBaseFragment(){}

	public ChannelsBaseFragment(APPlayerImpl player) {
		this.player = player;
	}

	@Override
	public void onStart() {
		// Opens the EPG gate before anything can ask for a load, so displayDataTVPrograms calls
		// made after start are not put off.
		super.onStart();
		AnyPlayer2Theme.addListener(this);
		epgViewStarted = true;
		Project.appMode = 1;
		LiveResume.reopenIfClosed(player, "ChannelsBaseFragment.onStart()");
	}

	@Override
	public void onStop() {
		// Bumping both counters makes timer ticks, executor results and posted rail scrolls that
		// are already queued drop themselves. Clearing the full-load mark lets the next start ask
		// for the full list again. If the guide exists, the refresh is marked as pending.
		AnyPlayer2Theme.removeListener(this);
		epgViewStarted = false;
		epgLifecycleId++;
		epgRequestId++;
		clearFullEpgRequest();
		if (tvProgramsAdapter != null) {
			channelEpgRefreshPending = true;
		}
		super.onStop();
	}

	@Override
	public void onAnyPlayer2ThemeChanged() {
		// Posted to the root view, so the recolouring runs on the UI thread after the current
		// pass. With no view there is nothing to recolour.
		View root = getView();
		if (root != null) {
			root.post(this::applyPanelTransparency);
		}
	}

	@Override
	public void onDestroyView() {
		// Both adapters are dropped with the view. Guide code checks tvProgramsAdapter and
		// dateRailAdapter for null so late callbacks stop there. There is no view left to refresh,
		// so the pending flag is cleared.
		guideNavigation.reset();
		epgViewStarted = false;
		epgLifecycleId++;
		epgRequestId++;
		clearFullEpgRequest();
		channelEpgRefreshPending = false;
		tvProgramsAdapter = null;
		dateRailAdapter = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts a load that is running, and later execute calls are rejected.
		// This is done in onDestroy because the executor lives as long as the fragment, not the
		// view.
		super.onDestroy();
		epgExecutor.shutdownNow();
	}


	@Override
	public void onReleasePlayer() {
		super.onReleasePlayer();
		if(player!=null) {
			player.releasePlayer(true);
		}
	}

	@Override
	public void onStopPlayer() {
		// Stops the inner player when there is one, then releases the wrapper, which also happens
		// when there is no inner player.
		super.onStopPlayer();
		if(player!=null) {
			if(player.getPlayer()!=null) {
				player.getPlayer().stop();
			}
			player.releasePlayer(true);
		}
	}

	protected void openGroup() {
		// Cancels a debounced apply first, so a group hovered earlier cannot switch the channels
		// after the drawer reopens. The 0 is replaced right away by displayDataGroups with the
		// adapter's checked row.
		cancelGroupApply();
		activeUI = GROUPS_UI;
		currentCheckedPos = 0;
		displayDataGroups();
		slideGroupsColumn(true);
		renderLiveHint();
		if (isSearchMode) {
			startSearching();
		}
	}

	/** Slide the group column in or out. */
	protected final void slideGroupsColumn(boolean open) {
		// Same as the two-argument form with no completion callback.
		slideGroupsColumn(open, null);
	}

	/**
	 * Slide the group column. On close it stays drawn until the animation ends and only
	 * then goes {@code GONE}. {@code after} runs once the motion is done.
	 */
	protected void slideGroupsColumn(boolean open, Runnable after) {
		// Navigation state is prepared even without a view. Without groupsV the callback runs at
		// once, so callers that chain work, such as openSectionMenu, still continue.
		prepareGroupsNavigation(open);
		if (groupsV == null) { if (after != null) after.run(); return; }
		final float full = groupsSlideDistance();
		// Cancels a running slide so two animators do not fight over translationX. A visible
		// column starts from where it is now, so a reversed slide continues smoothly; a hidden one
		// starts fully off-screen. Example: width 300 px plus inset 20 px gives full = 320, so
		// opening from GONE animates -320 to 0.
		if (groupsAnimator != null) groupsAnimator.cancel();
		final float from = groupsV.getVisibility() == View.VISIBLE
				? groupsV.getTranslationX() : -full;
		if (open) {
			groupsV.setTranslationX(from);
			groupsV.setVisibility(View.VISIBLE);
		}
		groupsAnimator = AnyPlayer2Motion.slide(from, open ? 0f : -full,
				value -> { if (groupsV != null) groupsV.setTranslationX(value); },
				() -> {
					if (!open && groupsV != null) groupsV.setVisibility(View.GONE);
					updateGroupsHandle();
					if (after != null) after.run();
				});
		// Updated both at the start and in the end callback, so the handle reacts to the new
		// activeUI right away and again once the column has settled.
		updateGroupsHandle();
	}

	private ValueAnimator groupsAnimator;

	/** Width plus the inset — the offset that leaves the drawer off-screen. */
	protected final float groupsSlideDistance() {
		// Each dimension is rounded to whole pixels before the two are added.
		return getResources().getDimensionPixelSize(R.dimen.niceplayer_live_groups_width) +
				getResources().getDimensionPixelSize(R.dimen.niceplayer_live_groups_inset);
	}

	protected void displayDataGroups() {
		// Rebinds the groups from ChannelsManager and puts the checked, selected and scroll
		// positions back on the list.
		String currentGroup = ChannelsManager.shared().getCurrentGroup();
		groupsAdapter.setGroup(currentGroup);
		groupsAdapter.setGroupsList(ChannelsManager.shared().getGroups(false));
		currentCheckedPos = groupsAdapter.getCheckedPos();
		groupsRv.setCheckedPos(groupsAdapter.getCheckedPos());
		groupsRv.setSelectedPos(groupsAdapter.getSelectedPos());
		int groupPos = groupsAdapter.getSelectedGroupPos();
		// When the current group is the first category, the list scrolls to the top so any rows
		// before it stay visible. Otherwise it scrolls to the group, with a negative position
		// clamped to 0.
		groupsRv.scrollToPosition(groupPos == groupsAdapter.firstCategoryPosition()?0:Math.max(0, groupPos));
		groupsAdapter.notifyDataSetChanged();
		renderGroupsHeader();
	}

	protected void renderGroupsHeader() {
		// Shows a 1-based position. A checked position of -1 is shown as 1. Example: checked row 4
		// of 15 passes pos = 5 and count = 15 to the format. An empty adapter clears the text.
		if (groupsHeaderRightTv == null || groupsAdapter == null) return;
		int count = groupsAdapter.getItemCount();
		if (count == 0) {
			groupsHeaderRightTv.setText("");
			return;
		}
		int pos = Math.max(groupsAdapter.getCheckedPos(), 0) + 1;
		groupsHeaderRightTv.setText(String.format(
				getStringUI(R.string.anyplayer2_live_header_position), pos, count));
	}

	protected void initGroupsAdapter() {
		// The drawer starts GONE and is opened later by openGroup. The header text views are
		// looked up inside the included header layout.
		groupsV.setVisibility(View.GONE);
		searchErrorTv.setVisibility(View.GONE);
		groupsHeaderLeftTv = groupsHeaderInc.findViewById(R.id.liveHeaderLeftTv);
		groupsHeaderRightTv = groupsHeaderInc.findViewById(R.id.liveHeaderRightTv);
		NicePlayerGroupsHeader.apply(groupsHeaderInc, getStringUI(R.string.niceplayer_live_groups_title));

		groupsAdapter = createGroupsAdapter(getActivity());
		groupsAdapter.setSearchMode(isSearchMode);
		groupsAdapter.setGroup(ChannelsManager.shared().getCurrentGroup());

		groupsRv.setLayoutManager(new FastLinearLayoutManager(getActivity()));
		groupsRv.setItemAnimator(null);
		groupsRv.setAdapter(groupsAdapter);
		// Warming is posted so it runs after the list is attached. It checks for null because the
		// view may have been torn down by then. Up to 16 view-type-0 holders are kept and 12 are
		// built ahead of time.
		groupsRv.post(() -> {
			if (groupsAdapter == null || groupsRv == null) return;
			RecyclerView.RecycledViewPool pool = groupsRv.getRecycledViewPool();
			pool.setMaxRecycledViews(0, 16);
			// Prepare a few rows ahead so the first open does not inflate them.
			for (int i = 0; i < 12; i++)
				pool.putRecycledView(groupsAdapter.createViewHolder(groupsRv, 0));
		});
		groupsRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
			@Override
			public void startScrolling() {
			}

			@Override
			public void stopScrolling() {
			}

			@Override
			public void showFastScroll(boolean show, double factor) {
				if (groupsScrollIndicatorV != null) {
					groupsScrollIndicatorV.render(show, factor,
							LiveScrollIndicator.visibleFraction(groupsRv));
				}
			}

			@Override
			public void setItemsUpDownPos(int itemUpPos, int itemDownPos) {
			}

			@Override
			public void navigateFastCursor(double factor, boolean cast_to_page) {
			}

			@Override
			public void selectItem(int position, int coll, boolean selected) {
				// The search row does not take part in group selection; selecting it only opens
				// the search.
				if (groupsAdapter.isSearchRow(position)) {
					if (selected) openGroupsSearch();
					return;
				}
				groupsAdapter.selectItem(position, selected);

				if (selected) {
					GroupItem groupItem = groupsAdapter.getSelectedItem();
					if (groupItem == null) return;
					// A group with this literal title is not a group: selecting it opens
					// ConstructorFragment instead of showing channels.
					if(groupItem.getTitle().contentEquals("constructor_not_group")) {
						changeFragment(new ConstructorFragment(player), "ConstructorFragment");
						return;
					}
					displayGroupChannels();
				}
			}

			@Override
			public void checkItem(int position, int coll, boolean checked, boolean through) {
				// Moving the cursor only checks a row. The channel list switch is debounced
				// through applyCheckedGroup.
				groupsAdapter.checkItem(position, checked);

				if (checked) {
					applyCheckedGroup(position);
					renderGroupsHeader();
				}
			}

			@Override
			public void leftDown() {
			}
		});
	}

	/**
	 * Hook for subclasses to supply their own adapter. The base builds one with the flag set to
	 * true.
	 */
	protected GroupsAdapter createGroupsAdapter(Activity activity) {
		return new GroupsAdapter(activity, true);
	}

	/**
	 * Both pending runnables are posted to this main-looper handler, so they run on the UI thread
	 * and cancelGroupApply can remove both.
	 */
	private final Handler groupApplyHandler = new Handler(Looper.getMainLooper());
	private Runnable groupApplyRunnable;
	private Runnable prefetchRunnable;
	/**
	 * Every newly checked row restarts both timers. Example: Down pressed every 100 ms over five
	 * rows lets the 50 ms logo prefetch run for each row, but the group is applied only once, 350
	 * ms after the last press.
	 */
	private static final long GROUP_APPLY_DELAY_MS = 350L;
	private static final long PREFETCH_DELAY_MS = 50L;

	protected void applyCheckedGroup(int checkedPos) {
		cancelGroupApply();
		// The search row is neither prefetched nor applied.
		if (groupsAdapter != null && groupsAdapter.isSearchRow(checkedPos)) return;
		// Logos are prefetched per row; the group itself applies only after the cursor settles,
		// so fast Up/Down does not rebuild the channel list for every row.
		prefetchRunnable = () -> {
			prefetchRunnable = null;
			// Reads the checked group when the runnable runs, not when it was posted, so it
			// prefetches for the row the cursor is on at that moment.
			GroupItem hovered = groupsAdapter == null ? null : groupsAdapter.getCheckedGroup();
			if (hovered == null) return;
			Project.getProject().getImageManager().prefetchChannelLogos(hovered.getTitle(), 48);
		};
		groupApplyHandler.postDelayed(prefetchRunnable, PREFETCH_DELAY_MS);
		groupApplyRunnable = this::applyCheckedGroupNow;
		groupApplyHandler.postDelayed(groupApplyRunnable, GROUP_APPLY_DELAY_MS);
	}

	protected void cancelGroupApply() {
		if (prefetchRunnable != null) {
			groupApplyHandler.removeCallbacks(prefetchRunnable);
			prefetchRunnable = null;
		}
		if (groupApplyRunnable == null) return;
		groupApplyHandler.removeCallbacks(groupApplyRunnable);
		groupApplyRunnable = null;
	}

	/**
	 * Runs 350 ms after the cursor stops. It applies nothing if focus has left the drawer, if the
	 * row is the constructor entry, if the group has a password, or if the group is already
	 * current. A locked group waits for Center through runGroupCenter.
	 */
	private void applyCheckedGroupNow() {
		groupApplyRunnable = null;
		if (groupsAdapter == null || activeUI != GROUPS_UI) return;
		int position = groupsAdapter.getCheckedPos();
		GroupItem groupItem = groupsAdapter.getCheckedGroup();
		if (groupItem == null) return;
		if (groupItem.getTitle().contentEquals("constructor_not_group")) return;
		if (!Utils.isEmpty(Project.getProject().getDBManager().getPasswordGroup(groupItem.getTitle())))
			return; // locked group is not applied without the password
		if (groupItem.getTitle().contentEquals(groupsAdapter.currentGroup)) return; // already applied
		// The row is selected before applyGroupChannelsKeepFocus, which loads the channels of
		// groupsAdapter.currentGroup.
		groupsAdapter.selectItem(position, true);
		groupsAdapter.notifyDataSetChanged();
		applyGroupChannelsKeepFocus();
	}

	/** Switch the channel list to this group; keep focus on the group list. */
	protected void applyGroupChannelsKeepFocus() {
		// Loads the group's channels, moves the selected channel to the first one and rebinds with
		// scrolling. activeUI is not changed, so focus stays in the drawer.
		if (groupsAdapter == null) return;
		ChannelsManager.shared().getChannelsByGroup(groupsAdapter.currentGroup);
		ChannelsManager.shared().setSelectedChannelByPos(0);
		channelsNotifyDataSetChanged(true);
	}

	/** Rebind the channel list for the selected group. */
	protected void displayGroupChannels() {
		// Unlike applyGroupChannelsKeepFocus, this keeps the selected channel as it is.
		ChannelsManager.shared().getChannelsByGroup(groupsAdapter.currentGroup);
		channelsNotifyDataSetChanged(true);
	}

	/**
	 * Does nothing here. Subclasses that own a channels list rebind it; the flag asks them to
	 * scroll to the selection.
	 */
	public void channelsNotifyDataSetChanged(Boolean scroll) {}

	/** Recolor the panel backgrounds per theme transparency without rebuilding adapters. */
	protected void applyPanelTransparency() {
		// The sections entry and the header are redrawn too, because both take their colours from
		// the theme.
		renderGroupsSectionsEntry();
		if (groupsHeaderInc != null)
			NicePlayerGroupsHeader.apply(groupsHeaderInc, getStringUI(R.string.niceplayer_live_groups_title));
		final int outline = Utils.getColor(R.color.anyplayer2_live_panel_outline);
		final float radius = getResources().getDimension(R.dimen.anyplayer2_live_panel_radius);
		final int outlineWidth = getResources()
				.getDimensionPixelSize(R.dimen.anyplayer2_live_panel_outline_w);
		// Whether the plate follows the theme's panel transparency is decided by
		// LivePanelSurfacePolicy. The groups surface always uses its fixed colour.
		final int plate = LivePanelSurfacePolicy.plateUsesPanelTransparency()
				? AnyPlayer2Theme.panelColor(Utils.getColor(R.color.anyplayer2_live_plate))
				: Utils.getColor(R.color.anyplayer2_live_plate);
		final int groups = Utils.getColor(R.color.niceplayer_live_groups_surface);
		final int channels = AnyPlayer2Theme.panelColor(Utils.getColor(R.color.anyplayer2_live_panel));
		final int table = AnyPlayer2Theme.panelColor(Utils.getColor(R.color.anyplayer2_live_panel));
		final int programs = AnyPlayer2Theme.panelColor(Utils.getColor(R.color.anyplayer2_live_panel));
		final int details = AnyPlayer2Theme.panelColor(Utils.getColor(R.color.anyplayer2_live_panel));
		setPanelBackground(livePlateV, plate,
				getResources().getDimension(R.dimen.anyplayer2_live_plate_radius),
				LivePanelSurfacePolicy.plateHasOutline() ? outline : Color.TRANSPARENT,
				LivePanelSurfacePolicy.plateHasOutline() ? outlineWidth : 0);
		setPanelBackground(groupsV, groups,
				getResources().getDimension(R.dimen.niceplayer_live_groups_radius), Color.TRANSPARENT, 0);
		// The channels frame and table are found by id because not every subclass layout contains
		// both. A missing one is null and is skipped.
		View root = getView();
		if (root == null) return;
		setLiveBlockBackground(root.findViewById(R.id.frame_channelsRv_ChannelsListFrag), channels,
				outline, radius, outlineWidth);
		setLiveBlockBackground(root.findViewById(R.id.mainLl_ChannelsTableFrag), table,
				outline, radius, outlineWidth);
		setLiveBlockBackground(tvProgramsLl, programs, outline, radius, outlineWidth);
		setLiveBlockBackground(tvProgramDetailsSv, details, outline, radius, outlineWidth);
	}

	/**
	 * The outline colour and width are used only when LivePanelSurfacePolicy.panelHasOutline()
	 * allows it; otherwise the block gets a fill with no stroke.
	 */
	private void setLiveBlockBackground(View panel, int color, int outline,
			float radius, int outlineWidth) {
		setPanelBackground(panel, color, radius,
				LivePanelSurfacePolicy.panelHasOutline() ? outline : Color.TRANSPARENT,
				LivePanelSurfacePolicy.panelHasOutline() ? outlineWidth : 0);
	}

	/**
	 * A new drawable per call, so panels never share one background. The stroke is added only when
	 * its width is positive. A null panel is skipped.
	 */
	private void setPanelBackground(View panel, int color, float radius, int outline, int outlineStroke) {
		if (panel == null) return;
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
		background.setCornerRadius(radius);
		background.setColor(color);
		if (outlineStroke > 0) background.setStroke(outlineStroke, outline);
		panel.setBackground(background);
	}

	/** Group name shown in the panel headers. */
	protected String liveHeaderGroup() {
		// Prefers the adapter's current group. If the adapter is missing or its group is empty, it
		// falls back to ChannelsManager.
		if (groupsAdapter != null && !isEmpty(groupsAdapter.currentGroup))
			return groupsAdapter.currentGroup;
		return ChannelsManager.shared().getCurrentGroup();
	}

	/** "2/15" channel position, or the "new channels added" note in the new channels group. */
	protected String liveHeaderRight(int channelPos, int count) {
		// In the new-channels group the header shows the date the channels were added instead of a
		// position. A timestamp of 0 gives empty text.
		if ("new_channels".contentEquals(liveHeaderGroup())) {
			long addedAt = ChannelsManager.shared().newChannelsAddedAtMs();
			return addedAt != 0 ? getStringUI(R.string.anyplayer2_live_new_channels_added,
					dayMonth(addedAt)) : "";
		}
		if (count == 0) return "";
		// Clamped to 1..count. Example: channelPos -1 shows 1, and channelPos 20 with count 15
		// shows 15.
		int pos = Math.min(Math.max(channelPos, 0) + 1, count);
		return String.format(getStringUI(R.string.anyplayer2_live_header_position), pos, count);
	}

	private String dayMonth(long ms) {
		// Built on each call with the app locale and the AnyPlayer2Time zone, so the day follows
		// that zone rather than the device default.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM", AnyPlayer2Locale.current());
		format.setTimeZone(AnyPlayer2Time.zone());
		return format.format(new Date(ms));
	}

	protected void initTVProgramsAdapter() {
		// Both header text views come from the included details header. The adapter is created
		// before the lists and starts with the current activeUI so its rows draw for the current
		// focus.
		detailsHeaderLeftTv = detailsHeaderInc.findViewById(R.id.liveHeaderLeftTv);
		detailsHeaderRightTv = detailsHeaderInc.findViewById(R.id.liveHeaderRightTv);
		LiveBlockHeader.setSpacing(detailsHeaderInc, 3);
		LiveBlockHeader.setGuideTitleSize(detailsHeaderInc);

		tvProgramsAdapter = new TVProgramsAdapter(getActivity());
		tvProgramsAdapter.setActiveUI(activeUI);

		// Day rail: a RecyclerView so it scrolls when the days outgrow the column. It is
		// filled per channel by displayDataTVPrograms.
		dateRailAdapter = new EpgDaysAdapter(getActivity());
		dateRailRv.setLayoutManager(new LinearLayoutManager(getActivity()));
		dateRailRv.setItemAnimator(null);
		dateRailRv.setHasFixedSize(true);
		dateRailRv.getRecycledViewPool().setMaxRecycledViews(0, DAYS_RAIL_VIEW_POOL);
		dateRailRv.setAdapter(dateRailAdapter);

		smartProgramsRv.setLayoutManager(new FastLinearLayoutManager(getActivity()));
		smartProgramsRv.setItemAnimator(null);
		smartProgramsRv.setHasFixedSize(true);
		smartProgramsRv.getRecycledViewPool().setMaxRecycledViews(0, PROGRAMS_VIEW_POOL);
		smartProgramsRv.setSelectionOnlyUpdates(true);
		smartProgramsRv.setAdapter(tvProgramsAdapter);
		AnyPlayer2Motion.allowOverflow(smartProgramsRv, tvProgramsLl);
		AnyPlayer2Motion.allowOverflow(dateRailRv, tvProgramsLl);

		// Only checkItem does work here. Selection follows the cursor, so moving over a programme
		// prefetches the images near it and redraws the hint and the notice.
		smartProgramsRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
			@Override
			public void startScrolling() {
			}

			@Override
			public void stopScrolling() {
			}

			@Override
			public void showFastScroll(boolean show, double factor) {
				if (programsScrollIndicatorV != null) {
					programsScrollIndicatorV.render(show, factor,
							LiveScrollIndicator.visibleFraction(smartProgramsRv));
				}
			}

			@Override
			public void setItemsUpDownPos(int itemUpPos, int itemDownPos) {
			}

			@Override
			public void navigateFastCursor(double factor, boolean cast_to_page) {
			}

			@Override
			public void selectItem(int position, int coll, boolean selected) {
			}

			@Override
			public void checkItem(int position, int coll, boolean checked, boolean through) {
				tvProgramsAdapter.selectItem(position, checked);

				if (checked) {
					tryToDownloadTVImages(position);
					renderLiveHint();
					renderNoArchiveNotice(ChannelsManager.shared().getCurrentChannel());
				}
			}

			@Override
			public void leftDown() {
			}
		});
	}

	/**
	 * Collects image URLs around the cursor, nearest last. Example: base 5 gives rows 3, 7, 4, 6
	 * and then 5. Rows for which getItem returns null and rows with no image URL are skipped.
	 * Nothing is sent when the list is empty.
	 */
	protected void tryToDownloadTVImages(int basePosition) {
		ArrayList<String> imageUrls = new ArrayList<>();
		for (int i=2; i>0; i--) {
			addTVImage(imageUrls, basePosition - i);
			addTVImage(imageUrls, basePosition + i);
		}
		addTVImage(imageUrls, basePosition);
		if (imageUrls.isEmpty()) return;
		Project.getProject().getImageManager().prefetchImages(imageUrls, 160, 90);
	}

	private void addTVImage(ArrayList<String> imageUrls, int position) {
		TVProgramItem tvProgramItem = tvProgramsAdapter.getItem(position);
		if (tvProgramItem == null || Utils.isEmpty(tvProgramItem.getImageUrl())) return;
		imageUrls.add(tvProgramItem.getImageUrl());
	}

	/**
	 * Runs on the EPG worker before the adapter holds the list, so it reads the new list directly
	 * and checks the bounds itself. Example: selectedPosition 0 adds only rows 1 and 0.
	 */
	private void prefetchInitialTVImages(List<TVProgramItem> programs, int selectedPosition) {
		ArrayList<String> imageUrls = new ArrayList<>(3);
		addTVImage(imageUrls, programs, selectedPosition - 1);
		addTVImage(imageUrls, programs, selectedPosition + 1);
		addTVImage(imageUrls, programs, selectedPosition);
		if (imageUrls.isEmpty()) return;
		Project.getProject().getImageManager().prefetchImages(imageUrls, 160, 90);
	}

	private void addTVImage(ArrayList<String> imageUrls, List<TVProgramItem> programs, int position) {
		if (position < 0 || position >= programs.size()) return;
		TVProgramItem tvProgramItem = programs.get(position);
		if (tvProgramItem == null || Utils.isEmpty(tvProgramItem.getImageUrl())) return;
		imageUrls.add(tvProgramItem.getImageUrl());
	}

	/**
	 * Redraws the guide after 1 ms.
	 */
	public synchronized void startTimerShowTVPrograms() {
		startTimerShowTVPrograms(1);
	}

	/**
	 * Each call replaces a pending timer, so bursts of calls end in one redraw after the last
	 * delay. The method is synchronized with stopTimerShowTVPrograms, which the Timer thread also
	 * calls.
	 */
	public synchronized void startTimerShowTVPrograms(final long delay) {
		if (timerShowTVPrograms != null) {
			stopTimerShowTVPrograms();
		}

		// Captured so a tick from before a stop or view teardown is dropped.
		final int lifecycleId = epgLifecycleId;
		timerShowTVPrograms = new Timer();
		timerShowTVPrograms.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The task cancels its own timer on the first run, so the fixed-rate schedule
				// fires only once.
				stopTimerShowTVPrograms();
				Activity act = getActivity();
				if (act == null) return;
				act.runOnUiThread(() -> {
					// Checked again on the UI thread because the fragment may have stopped between
					// the tick and this runnable.
					if (!epgViewStarted || lifecycleId != epgLifecycleId) {
						return;
					}
					if (channelListNavigationInProgress) {
						channelEpgRefreshPending = true;
						return;
					}
					if (tvProgramsLl == null) return;
					displayDataTVPrograms(false);
					channelEpgRefreshPending = false;
				});
			}
		}, delay, delay);
	}

	/**
	 * Safe to call more than once; it returns early when no timer is set.
	 */
	protected synchronized void stopTimerShowTVPrograms() {
		if(timerShowTVPrograms==null) return;
		timerShowTVPrograms.cancel();
		timerShowTVPrograms = null;
	}

	/**
	 * Draws the header and day rail for the selected channel, then loads its EPG unless that EPG
	 * is already shown. When stopped or during channel navigation it only marks the refresh as
	 * pending.
	 */
	public void displayDataTVPrograms(boolean allDay) {
		if (!epgViewStarted) {
			channelEpgRefreshPending = true;
			return;
		}
		if (channelListNavigationInProgress) {
			channelEpgRefreshPending = true;
			return;
		}
		ChannelItem currentChannel = ChannelsManager.shared().getSelectedChannel();
		if (currentChannel == null) return;
		setChannelInfoUI(currentChannel);
		if (dateRailAdapter != null) {
			dateRailAdapter.setChannel(currentChannel);
			showDateRail(dateRailAdapter.getItemCount() > 0);
			scrollDateRailIntoView();
		}
		// The cache flags describe only one channel, so switching channels resets them.
		if (currentChannel.getId() != shownEpgChannelId) {
			shownEpgChannelId = -1;
			shownEpgAll = false;
		}
		// Example: channel 7 with its first batch shown (shownEpgAll false) skips a call with
		// allDay false but reloads for allDay true. Once the full list is shown, both calls skip.
		if (currentChannel.getId() == shownEpgChannelId && (shownEpgAll || !allDay)) { // this EPG is already shown
			channelEpgRefreshPending = false;
			return;
		}

		updateTVPrograms(currentChannel, allDay);
	}

	/**
	 * Loads the EPG off the UI thread and shows it on the UI thread. Results from a stale request,
	 * lifecycle or stopped view are dropped. A null channel or a torn-down adapter ends the call
	 * at once.
	 */
	protected void updateTVPrograms(ChannelItem currentChannel, Boolean loadAllDay) {
		final ChannelItem channel = currentChannel;
		if (channel == null || tvProgramsAdapter == null) return;
		final boolean all = Boolean.TRUE.equals(loadAllDay);
		// A full load is skipped only if the newest request is the full load for this same
		// channel, so a repeat call cannot start a second one.
		if (all && hasFullEpgRequest(channel.getId(), epgRequestId)) return;

		// Incrementing here makes every earlier request stale, including a full load still running
		// for another channel.
		final int requestId = ++epgRequestId;
		final int lifecycleId = epgLifecycleId;
		if (all) markFullEpgRequest(channel.getId(), requestId);
		try {
			epgExecutor.execute(() -> {
				try {
					final List<TVProgramItem> programs;
					// The full load passes -1 and the first batch passes 20 to getTVPrograms.
					if (all)
						programs = ChannelsManager.shared().getTVPrograms(channel, -1);
					else
						programs = ChannelsManager.shared().getTVPrograms(channel, 20);
					channel.getTVProgramLive();
					// First stale check, made on the worker so that image prefetch and posting are
					// skipped for a result that will be dropped.
					if (!epgViewStarted || lifecycleId != epgLifecycleId || requestId != epgRequestId) {
						clearFullEpgRequest(requestId);
						return;
					}
					// Defaults to row 0 when no programme is flagged as selected.
					int selectedPosition = 0;
					for (int i = 0; i < programs.size(); i++) {
						if (programs.get(i).getSelected()) {
							selectedPosition = i;
							break;
						}
					}
					prefetchInitialTVImages(programs, selectedPosition);
					Activity act = getActivity();
					if (act == null) {
						clearFullEpgRequest(requestId);
						return;
					}
					act.runOnUiThread(() -> {
						try {
							// Checked again on the UI thread because a newer request or a stop may
							// have happened while the runnable was queued. The finally block
							// clears the full-load mark even when the result is dropped.
							if (!epgViewStarted || lifecycleId != epgLifecycleId) return;
							if (requestId != epgRequestId) return;
							if (tvProgramsAdapter == null) return;
							showTVPrograms(channel, programs, all);
						} finally {
							clearFullEpgRequest(requestId);
						}
					});
				} catch (Exception ex) {
					clearFullEpgRequest(requestId);
					L.log(LOG_TAG, "updateTVPrograms(): Error! : " + ex, "EPG", 4);
				}
			});
		} catch (RejectedExecutionException e) {
			clearFullEpgRequest(requestId);
			L.log(LOG_TAG, "updateTVPrograms(): executor stopped", "EPG", 4);
		}
	}

	/**
	 * Clears the mark only if it still belongs to requestId, so an older request that finishes
	 * late cannot erase the mark of a newer full load.
	 */
	private void clearFullEpgRequest(int requestId) {
		synchronized (fullEpgRequestMutex) {
			if (fullEpgRequestId != requestId) return;
			fullEpgRequestId = -1;
			fullEpgRequestChannelId = -1;
		}
	}

	/**
	 * Unconditional form used on stop and view teardown.
	 */
	private void clearFullEpgRequest() {
		synchronized (fullEpgRequestMutex) {
			fullEpgRequestId = -1;
			fullEpgRequestChannelId = -1;
		}
	}

	/**
	 * True only when both the channel and the request id match the running full load.
	 */
	private boolean hasFullEpgRequest(int channelId, int requestId) {
		synchronized (fullEpgRequestMutex) {
			return fullEpgRequestChannelId == channelId && fullEpgRequestId == requestId;
		}
	}

	private void markFullEpgRequest(int channelId, int requestId) {
		synchronized (fullEpgRequestMutex) {
			fullEpgRequestChannelId = channelId;
			fullEpgRequestId = requestId;
		}
	}

	/**
	 * Shows the loaded list, a blocked message, a loading plate or a no-programmes message. It
	 * also keeps the day rail, the notice and the details panel in step.
	 */
	private void showTVPrograms(ChannelItem currentChannel, List<TVProgramItem> programs,
			Boolean loadAllDay) {
		final ChannelItem channel = currentChannel;
		// For a channel that needs a password, the list and loading plate are hidden and the
		// blocked text is shown. The EPG cache flags are not set, so the next call loads again.
		if (isNeedPassword(channel)) {
			isEpgLoadingVisible = false;
			tvProgramLoadingLl.setVisibility(View.GONE);
			smartProgramsRv.setVisibility(View.GONE);
			renderNoArchiveNotice(channel);
			tvNoProgramsLl.setVisibility(View.VISIBLE);
			tvNoProgramsTv.setText(getStringUI(R.string.tv_no_program_blocked));
			if (detailsAutoShow()) hideTVProgramDetails();
			return;
		}
		if(tvProgramLoadingLl==null || smartProgramsRv==null || tvNoProgramsLl==null) return;
		isEpgLoadingVisible = false;
		tvProgramLoadingLl.setVisibility(View.GONE);
		// With an empty list, a non-empty "epg_first_loading" setting shows the loading plate
		// instead of the empty message. The plate stays hidden when programsUiVisible is false.
		if (programs.size() == 0) {
			smartProgramsRv.setVisibility(View.GONE);
			renderNoArchiveNotice(channel);
			if (detailsAutoShow()) hideTVProgramDetails();
			showDateRail(dateRailAdapter != null && dateRailAdapter.getItemCount() > 0);
			scrollDateRailIntoView();
			if(!Utils.isEmpty(Project.getProject().getDBManager().getSettingsValue("epg_first_loading"))) {
				isEpgLoadingVisible = true;
				tvProgramLoadingLl.setVisibility(!programsUiVisible() ? View.GONE : View.VISIBLE);
				tvNoProgramsLl.setVisibility(View.GONE);
				return;
			}
			tvNoProgramsTv.setText(getStringUI(R.string.tv_no_program));
			tvNoProgramsLl.setVisibility(View.VISIBLE);
		} else {
			smartProgramsRv.setVisibility(View.VISIBLE);
			tvNoProgramsLl.setVisibility(View.GONE);
			refreshReminderKeys();
			renderNoArchiveNotice(channel);
			tvProgramsAdapter.setItems(programs);
			// The cache flags are set only here, once a non-empty list is shown.
			shownEpgChannelId = channel.getId();
			shownEpgAll = loadAllDay;

			// Read from the adapter after setItems, so it reflects the new list. -1 is clamped to
			// row 0.
			int selectedPos = Math.max(tvProgramsAdapter.getSelectedTVProgramPos(), 0);

			dateRailAdapter.applyPrograms(programs);
			dateRailAdapter.syncToProgram(selectedPos);
			showDateRail(dateRailAdapter.getItemCount() > 0);
			scrollDateRailIntoView();

			smartProgramsRv.setCheckedPos(selectedPos);
			smartProgramsRv.setSelectedPos(selectedPos);
			// On archive channels keep three earlier rows visible above the selected one.
			if (selectedPos >= 3 && channel.getCatchupDays() != 0)
				smartProgramsRv.scrollToPosition(selectedPos - 3, true);
			else
				smartProgramsRv.scrollToPosition(selectedPos, true);
			tvProgramsAdapter.notifyDataSetChanged();

			// After the first batch is shown, the full list for the same channel is requested. The
			// full result comes back with loadAllDay true, so this does not repeat.
			if (!loadAllDay && epgViewStarted && channel.getId() == shownEpgChannelId) {
				updateTVPrograms(channel, true);
			}

			// The details panel follows the new selection only if programmes or details have
			// focus, or the subclass shows details together with the list.
			if (activeUI == TV_PROGRAMS_UI || activeUI == TV_PROGRAM_DETAILS_UI ||
					detailsAutoShow()) {
				setProgramsActiveUI();
				TVProgramItem tvProgram = tvProgramsAdapter.getSelectedTVProgram();
				if (tvProgram != null) {
					showTVProgramDetails(tvProgram);
				}
			}
		}
	}

	@Override
	public void showEPGLoadingProgressNotify(long requestId, float epgLoadingProgress, int channelCount) {
		super.showEPGLoadingProgressNotify(requestId, epgLoadingProgress, channelCount);
		if (tvProgramLoadingTv == null || tvProgramLoading2Tv == null) return;

		tvProgramLoadingTv.setText(getStringUI(channelCount == 0 ? R.string.tv_program_loading2 : R.string.tv_program_loading3));
		if (requestId == -1) {
			tvProgramLoading2Tv.setText(getStringUI(R.string.tv_program_loading7));
			L.log(LOG_TAG, "showEPGLoadingProgressNotify(): isVisible = "+isEpgLoadingVisible+" : " + (channelCount == 1 ? "Подготовка 100%" : "Загрузка 100%"), "EPG");
		} else
			tvProgramLoading2Tv.setText(Utils.getString("%.0f%%",epgLoadingProgress*100));
	}

	/**
	 * A channel needs the password only if it has a channel password and the main password check
	 * is currently required.
	 */
	protected boolean isNeedPassword(ChannelItem channel) {
		String password = Project.getProject().getDBManager().getPasswordChannel(channel.getId());
		if(Utils.isEmpty(password)) return false;
		return Project.getProject().getDBManager().isNeedPasswordMain();
	}

	protected void setChannelInfoUI(ChannelItem channel) {
		// Does nothing when there is no channel or the header is not bound.
		if(channel==null || programHeaderNameTv==null) return;
		showChannelNameAndFavorite(channel);
	}

	protected void showChannelNameAndFavorite(ChannelItem channel) {
		if(channel==null || programHeaderNameTv==null) return;
		programHeaderNameTv.setText(channel.getTitle());
		String category = channel.getGroup();
		programHeaderCategoryTv.setText(category);
		boolean hasCategory = !isEmpty(category);
		programHeaderCategoryTv.setVisibility(hasCategory ? View.VISIBLE : View.GONE);
		programHeaderSepTv.setVisibility(hasCategory ? View.VISIBLE : View.GONE);
		// Channels with catch-up days show an archive label built from a date that many days back;
		// others hide it.
		if(channel.getCatchupDays()!=0) {
			programHeaderArchiveTv.setVisibility(View.VISIBLE);
			programHeaderArchiveTv.setText(getStringUI(R.string.anyplayer2_live_header_archive_from, Utils.getDateStrEngMinusDays2(channel.getCatchupDays())));
		} else
			programHeaderArchiveTv.setVisibility(View.GONE);
		renderNoArchiveNotice(channel);
	}

	/**
	 * LiveSayNotice.resolve picks none, a reminder notice or a no-archive notice from whether
	 * there is a channel, whether the list shows, the channel's tvg-rec value and whether the
	 * selected programme has a reminder. The notice style is set each time it is shown.
	 */
	protected void renderNoArchiveNotice(ChannelItem channel) {
		if (noArchiveLl == null) return;
		boolean programsShown = smartProgramsRv != null && smartProgramsRv.getVisibility() == View.VISIBLE;
		boolean reminderSet = tvProgramsAdapter != null
				&& tvProgramsAdapter.hasReminder(tvProgramsAdapter.getSelectedTVProgram());
		LiveSayNotice.Kind notice = LiveSayNotice.resolve(channel != null, programsShown,
				channel == null ? 0 : channel.getTvgRec(), reminderSet);
		noArchiveLl.setVisibility(notice == LiveSayNotice.Kind.NONE ? View.GONE : View.VISIBLE);
		if (notice == LiveSayNotice.Kind.NONE) return;
		boolean reminder = notice == LiveSayNotice.Kind.REMINDER;
		if (noArchiveTitleTv != null)
			noArchiveTitleTv.setText(getStringUI(reminder ? R.string.anyplayer2_live_reminder_say_title
					: R.string.anyplayer2_live_no_archive_title));
		if (noArchiveHintTv != null)
			noArchiveHintTv.setText(getStringUI(reminder ? R.string.anyplayer2_live_reminder_say_hint
					: R.string.anyplayer2_live_no_archive_hint));
		int outline = Utils.getColor(R.color.anyplayer2_live_say_outline);
		setPanelBackground(noArchiveLl, Utils.getColor(R.color.anyplayer2_live_say_surface),
				getResources().getDimension(R.dimen.anyplayer2_live_say_radius), outline,
				getResources().getDimensionPixelSize(R.dimen.anyplayer2_live_panel_outline_w));
	}

	/**
	 * Reminder keys are read against the current app time, so rows show reminder marks that are
	 * still valid.
	 */
	protected void refreshReminderKeys() {
		if (tvProgramsAdapter == null) return;
		tvProgramsAdapter.setReminderKeys(
				LiveReminders.keys(AnyPlayer2Time.nowMs()));
	}

	/**
	 * True when ReminderTogglePolicy would offer any action for the programme's start at the
	 * current time. It passes false for the existing-reminder flag.
	 */
	protected boolean selectedProgramIsFuture() {
		TVProgramItem program = tvProgramsAdapter == null ? null
				: tvProgramsAdapter.getSelectedTVProgram();
		return program != null
				&& ReminderTogglePolicy.resolve(program.getStart(),
				AnyPlayer2Time.nowMs(), false) != ReminderTogglePolicy.Action.NONE;
	}

	/**
	 * Returns false when LiveReminders.toggle did nothing. Returns true once the toggle ran, even
	 * if the activity has gone and nothing is redrawn.
	 */
	protected boolean toggleReminder(TVProgramItem program) {
		if (program == null || tvProgramsAdapter == null) return false;
		long nowMs = AnyPlayer2Time.nowMs();
		ReminderTogglePolicy.Action action = LiveReminders.toggle(getActivity(), program,
				tvProgramsAdapter.hasReminder(program), nowMs);
		if (action == ReminderTogglePolicy.Action.NONE) return false;
		if (getActivity() == null) return true;
		refreshReminderKeys();
		int position = tvProgramsAdapter.getSelectedTVProgramPos();
		if (position >= 0)
			tvProgramsAdapter.notifyItemChanged(position, "fast_recycler_standard_dpad_selection");
		renderNoArchiveNotice(ChannelsManager.shared().getCurrentChannel());
		renderLiveHint();
		return true;
	}

	protected void showTVProgramDetails(TVProgramItem tvProgramItem) {
		// Two programmes count as the same if their channel, start, stop and image match, and the
		// panel must also be visible. shownProgram is updated either way.
		if (tvProgramItem == null) return;
		// Same program with the panel already shown: nothing to rebuild. Otherwise the panel
		// is built from scratch and scrolled back to the top.
		boolean sameProgram = shownProgram != null
				&& tvProgramItem.getChannelId() == shownProgram.getChannelId()
				&& tvProgramItem.getStart() == shownProgram.getStart()
				&& tvProgramItem.getStop() == shownProgram.getStop()
				&& Objects.equals(tvProgramItem.getImageUrl(), shownProgram.getImageUrl())
				&& guideNavigation.descriptionVisibility(tvProgramDetailsSv) == View.VISIBLE;
		shownProgram = tvProgramItem;
		if (sameProgram) return;
		onProgramDetailsShown();
		setProgramDetailsVisibility(View.VISIBLE);
		tvProgramDetailsSv.scrollTo(0, 0);

		dateTimeTvpTv.setText(tvProgramItem.getDate2());
		detailsHeaderLeftTv.setText(tvProgramItem.getTitle());
		// Status 2 shows the on-air label; any other status leaves the right header empty.
		detailsHeaderRightTv.setText(tvProgramItem.getStatus() == 2 ? getStringUI(R.string.on_air) : "");

		// The frame is hidden until an image loads, then the image fades in over 180 ms.
		imageTvpIv.hideWhenNoImage(imageTvpCv); // drop the frame while there is no image
		imageTvpIv.fadeInWhenLoaded(180L);
		imageTvpIv.setUrl(tvProgramItem.getImageUrl(), 160, 90);
		Project.getProject().getImageManager().putImage(imageTvpIv, 160, 90);
		if(!Utils.isEmpty(tvProgramItem.getDetails())) {
			detailsTvpTv.setText(tvProgramItem.getDetails());
			detailsTvpTv.setVisibility(View.VISIBLE);
			detailsInfTvpTv.setVisibility(View.VISIBLE);
		} else {
			detailsInfTvpTv.setVisibility(View.GONE);
			detailsTvpTv.setVisibility(View.GONE);
		}
		renderLiveHint();
		// Render the hint again once the panel is laid out (the hint depends on its scrollability).
		tvProgramDetailsSv.post(this::renderLiveHint);
	}

	protected void hideTVProgramDetails() {
		// Also calls setProgramsActiveUI so the programme row redraws for the focus at that
		// moment.
		shownProgram = null; // next show must build the panel from scratch
		setProgramDetailsVisibility(View.GONE);
		onProgramDetailsHidden();
		setProgramsActiveUI();
	}

	/** Refresh the open detail panel from the current cursor position. */
	protected void refreshTVProgramDetails() {
		// Does nothing while the panel is hidden. A jump while the details are closed must not
		// open them.
		if (guideNavigation.descriptionVisibility(tvProgramDetailsSv) != View.VISIBLE) return;
		showTVProgramDetails(tvProgramsAdapter.getSelectedTVProgram());
	}

	protected final void setProgramDetailsVisibility(int visibility) {
		if (tvProgramDetailsSv != null)
			guideNavigation.setDescriptionVisibility(tvProgramDetailsSv, visibility);
	}

	/** Whether the programs area is shown; the EPG loading plate stays hidden otherwise. */
	protected boolean programsUiVisible() {
		return true;
	}

	protected void onProgramDetailsShown() {
	}

	protected void onProgramDetailsHidden() {
	}

	/** True when the details panel is shown together with the programs list. */
	protected boolean detailsAutoShow() {
		return false;
	}

	protected void setChannelsActiveUI() {
	}

	/**
	 * The channels hook runs first. Then the adapter gets the new activeUI and only the selected
	 * row is redrawn, so its highlight matches the focus.
	 */
	protected void setProgramsActiveUI() {
		setChannelsActiveUI();
		if (tvProgramsAdapter == null) return; // adapter released in onDestroyView
		tvProgramsAdapter.setActiveUI(activeUI);
		int pos = tvProgramsAdapter.getSelectedTVProgramPos();
		if (pos >= 0) tvProgramsAdapter.notifyItemChanged(pos);
	}

	/** Day rail beside the programs; hidden as INVISIBLE so the column keeps its shape. */
	protected void showDateRail(boolean visible) {
		if (dateRailRv == null) return;
		dateRailRv.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		dateRailLineV.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		renderLiveHint(); // the rail's visibility decides whether RIGHT means date
	}

	/** Keep the day rail in step with the selected program. */
	protected void syncDateRail() {
		// Does nothing while the rail is hidden or not built.
		if (dateRailAdapter == null || dateRailRv.getVisibility() != View.VISIBLE) return;
		dateRailAdapter.syncToProgram(Math.max(tvProgramsAdapter.getSelectedTVProgramPos(), 0));
		scrollDateRailIntoView();
	}

	/**
	 * Example: height 400 px with 20 px top and bottom padding gives a 360 px viewport, so a child
	 * 500 px tall is scrollable. A hidden panel or one with no child is not.
	 */
	protected boolean isDetailsScrollable() {
		if (tvProgramDetailsSv == null || tvProgramDetailsSv.getVisibility() != View.VISIBLE) return false;
		View child = tvProgramDetailsSv.getChildCount() > 0 ? tvProgramDetailsSv.getChildAt(0) : null;
		if (child == null) return false;
		int viewportHeight = tvProgramDetailsSv.getHeight()
				- tvProgramDetailsSv.getPaddingTop()
				- tvProgramDetailsSv.getPaddingBottom();
		return child.getHeight() > viewportHeight;
	}

	/** Scroll the rail so the focused (or current) day is visible. */
	protected void scrollDateRailIntoView() {
		RecyclerView rail = dateRailRv;
		EpgDaysAdapter adapter = dateRailAdapter;
		if (rail == null || adapter == null || adapter.getItemCount() == 0) return;
		// While the rail has focus it follows the cursor, otherwise the current day.
		int position = adapter.getFocused() ? adapter.getCursorPos() : adapter.getCurrentPos();
		int epochId = epgLifecycleId;
		// The rail, adapter and lifecycle id are captured so the posted scroll is dropped if the
		// fragment stopped or the views were rebuilt before it ran.
		rail.post(() -> {
			if (!epgViewStarted || epochId != epgLifecycleId) return;
			if (dateRailRv != rail || dateRailAdapter != adapter) return;
			rail.scrollToPosition(position);
		});
	}

	/** All date-rail keys are consumed while it has focus. */
	protected boolean onDateRailKey(KeyEvent event) {
		// Key-downs are consumed with no action. Every key, including unhandled ones, returns
		// true, so no key leaks out of the rail.
		if (event.getAction() != KeyEvent.ACTION_UP) return true;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// A jump happens only if the cursor actually moved; the rail is scrolled either
				// way.
				if (dateRailAdapter.moveCursor(-1)) jumpToDayIfAny();
				scrollDateRailIntoView();
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (dateRailAdapter.moveCursor(1)) jumpToDayIfAny();
				scrollDateRailIntoView();
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				leaveDateRail(TV_PROGRAMS_UI);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Right is swallowed unless the details panel can scroll; otherwise focus moves to
				// the details.
				if (!isDetailsScrollable()) return true;
				leaveDateRail(TV_PROGRAM_DETAILS_UI);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				leaveDateRail(TV_PROGRAMS_UI); // the day is already jumped to
				return true;
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				leaveDateRail(TV_PROGRAMS_UI);
				return true;
			default:
				return true;
		}
	}

	/** Pointer bindings: hover moves the cursor, click activates. */
	protected void bindPointer() {
		// Clears the previous bridge so a second call does not leave both bridges bound.
		if (pointer != null) pointer.clear();
		pointer = new AnyPlayer2PointerBridge(pointerRoot());
		pointer.bindList(groupsRv, this::enterGroupsByPointer, this::clickGroupByPointer);
		var sectionsEntry = groupsSectionsEntryView();
		if (sectionsEntry != null) {
			// Hovering a sections segment moves the drawer cursor to the sections entry and stops
			// any pending group apply; clicking activates the entry.
			sectionsEntry.bindPointerTarget(segment -> pointer.bind(segment,
					() -> {
						if (activeUI != GROUPS_UI || remoteHintSuppressed) return;
						groupsNavigation.selectSections();
						stopGroupsForSections();
						paintGroupsNavigation();
					},
					sectionsEntry::activate));
		}
		renderGroupsSectionsEntry();
		pointer.bindList(smartProgramsRv, this::enterProgramsByPointer, this::clickProgramByPointer);
		pointer.bindList(dateRailRv, this::hoverDay, this::clickDay);
		pointer.bind(groupsHandleTv, null, this::activateLeftHiddenMenuHint);
		bindPointerChannels(pointer);
		// Every hint segment is clickable.
		if (liveHintView() != null) liveHintView().setSegmentBinder(segment ->
				pointer.bind(segment, null, () -> {
					if (liveHintView() != null) liveHintView().runSegment(segment);
				}));
		var drawerHint = groupsHintView();
		if (drawerHint != null) drawerHint.setSegmentBinder(segment ->
				pointer.bind(segment, null, () -> drawerHint.runSegment(segment)));
		// Swipes and the handle state are set last, after all targets are bound.
		bindSwipes();
		updateGroupsHandle();
	}

	/** Channels-list pointer bindings; subclasses add them. */
	protected void bindPointerChannels(AnyPlayer2PointerBridge pointerBridge) {
	}

	/** Opens the groups drawer from the handle; subclasses override it. */
	protected void openGroupsByHandle() {}

	protected void updateGroupsHandle() {
		if (groupsHandleTv == null) return;
		// HiddenMenuChevronPolicy decides from activeUI whether the handle shows. When shown, it
		// is brought to the front so the drawer does not cover it.
		boolean show = isHiddenMenuChevronVisible(activeUI, CHANNELS_UI, GROUPS_UI);
		showGroupsHandle(show);
		if (show) groupsHandleTv.bringToFront();
	}

	private void activateLeftHiddenMenuHint() {
		// The handle leads to the section menu or to the groups drawer, as HiddenMenuChevronPolicy
		// decides for the current activeUI.
		if (hiddenMenuChevronDestination(activeUI, CHANNELS_UI, GROUPS_UI)
				== HiddenMenuChevronPolicy.Destination.SECTIONS)
			openSectionMenu();
		else if (hiddenMenuChevronDestination(activeUI, CHANNELS_UI, GROUPS_UI)
				== HiddenMenuChevronPolicy.Destination.GROUPS)
			openGroupsByHandle();
	}

	/**
	 * Static wrappers so other classes can ask the same policy with their own UI values.
	 */
	public static boolean isHiddenMenuChevronVisible(int activeUi, int channelsUi, int groupsUi) {
		return HiddenMenuChevronPolicy.isVisible(activeUi, channelsUi, groupsUi);
	}

	public static HiddenMenuChevronPolicy.Destination hiddenMenuChevronDestination(int activeUi,
			int channelsUi, int groupsUi) {
		return HiddenMenuChevronPolicy.destination(activeUi, channelsUi, groupsUi);
	}

	/** Slide the groups handle in or out. */
	private void showGroupsHandle(boolean show) {
		boolean visible = groupsHandleTv.getVisibility() == View.VISIBLE;
		// Returns early when the handle is already in the wanted state and not animating. A
		// running slide is reversed from its current offset. Example: a 40 px handle slides in
		// from -40 to 0.
		if (show == visible && (groupsHandleAnimator == null || !groupsHandleAnimator.isRunning())) return;
		float shift = getResources().getDimensionPixelSize(R.dimen.anyplayer2_live_groups_handle_w);
		if (groupsHandleAnimator != null) groupsHandleAnimator.cancel();
		float from = visible ? groupsHandleTv.getTranslationX() : -shift;
		if (show) {
			groupsHandleTv.setTranslationX(from);
			groupsHandleTv.setVisibility(View.VISIBLE);
		}
		groupsHandleAnimator = AnyPlayer2Motion.slide(from, show ? 0f : -shift,
				value -> { if (groupsHandleTv != null) groupsHandleTv.setTranslationX(value); },
				() -> {
					if (!show && groupsHandleTv != null) groupsHandleTv.setVisibility(View.GONE);
				});
	}

	private ValueAnimator groupsHandleAnimator;

	/**
	 * Remote keys handled at the list level ({@link RemoteKeyPolicy}). Keys are consumed on
	 * both down and up; the action runs on ACTION_UP.
	 */
	protected boolean onRemoteKey(KeyEvent event) {
		RemoteKeyPolicy.Action action = RemoteKeyPolicy.actionOf(
				RemoteKeyPolicy.Mode.CHANNELS, event.getKeyCode());
		if (!handlesRemote(action)) return false;
		groupsNavigation.clearPending();
		if (event.getAction() != KeyEvent.ACTION_UP) return true;
		L.log(LOG_TAG, "onRemoteKey(): CHANNELS : " + action, "Channels List");
		switch (action) {
			case FAVORITE:
				toggleFavoriteByRemote();
				return true;
			case SEARCH:
				openLiveSearch();
				return true;
			case PAGE_UP:
				pageListByRemote(false);
				return true;
			case PAGE_DOWN:
				pageListByRemote(true);
				return true;
			case DIGIT:
				appendChannelNumber(RemoteKeyPolicy.digitOf(event.getKeyCode()));
				return true;
			case CHANNEL_UP:
				stepChannelByRemote(false);
				return true;
			case CHANNEL_DOWN:
				stepChannelByRemote(true);
				return true;
			case MENU:
				openSectionMenu();
				return true;
			case SETTINGS:
				openSettingsFromMenu();
				return true;
			default:
				return false;
		}
	}

	/**
	 * Must list the same actions as the switch in onRemoteKey; an action missing here is never
	 * consumed.
	 */
	private static boolean handlesRemote(RemoteKeyPolicy.Action action) {
		switch (action) {
			case FAVORITE:
			case SEARCH:
			case PAGE_UP:
			case PAGE_DOWN:
			case DIGIT:
			case CHANNEL_UP:
			case CHANNEL_DOWN:
			case MENU:
			case SETTINGS:
				return true;
			default:
				return false;
		}
	}

	/** Number keys pick a channel by its number. */
	protected void bindChannelNumberEntry() {
		// Each finished entry is sent to selectChannelByNumber.
		if (channelNumberEntryV == null) return;
		channelNumberEntryV.setListener(this::selectChannelByNumber);
	}

	private void appendChannelNumber(int digit) {
		// Digits are ignored unless the channels list has focus.
		if (channelNumberEntryV == null || !channelsCursorActive()) return;
		channelNumberEntryV.onDigit(digit);
	}

	/** True when the channels list is the list under focus. */
	private boolean channelsCursorActive() {
		// Compares by identity with pagedList(). In this class channelsList() is null, so it is
		// false unless a subclass overrides both.
		FastRecyclerView list = channelsList();
		return list != null && pagedList() == list;
	}

	/** Back while a channel number is being entered cancels the entry. */
	protected boolean consumeBackByChannelNumber() {
		// Back first cancels a number entry that is in progress, before any layer closes.
		if (channelNumberEntryV == null || !channelNumberEntryV.isEntering()) return false;
		channelNumberEntryV.cancel();
		return true;
	}

	/** Moves the channel cursor to the channel with the entered number. */
	private void selectChannelByNumber(String entry) {
		// Numbers are made sure to exist before the UI number strings are compared. The first
		// channel in the current list whose string equals the entry wins. No match logs and shows
		// the not-found answer.
		ChannelsManager.shared().ensureChannelNumbers();
		List<ChannelItem> channels = ChannelsManager.shared().getCurrentChannels();
		for (int pos = 0; pos < channels.size(); pos++) {
			if (!entry.equals(channels.get(pos).getNumUIStr())) continue;
			FastRecyclerView list = channelsList();
			if (list != null) list.moveCursorTo(pos); // cursor only; Center plays
			return;
		}
		L.log(LOG_TAG, "selectChannelByNumber(): номера " + entry
				+ " в категории нет", "Channels List");
		ChannelNumberAnswer.notFound(entry);
	}

	/** ChannelUp/Down: step the channel cursor when the channels list has focus. */
	private void stepChannelByRemote(boolean down) {
		// Steps one row down or up in the channels list; ignored when it lacks focus.
		if (!channelsCursorActive()) return;
		channelsList().stepBy(down ? 1 : -1);
	}

	/** The channels list; null unless a subclass provides one. */
	protected FastRecyclerView channelsList() {
		return null;
	}

	/** Toggle favorite for the selected channel; a locked one asks for the password. */
	private void toggleFavoriteByRemote() {
		// If FavoriteToggle asks for a password, the dialog opens and nothing is refreshed yet.
		// Otherwise the channels and the favourite groups are redrawn.
		ChannelItem item = ChannelsManager.shared().getSelectedChannel();
		if (item == null) return;
		if (FavoriteToggle.run(item.getId(), item.getTitle())
				== FavoriteTogglePolicy.Result.ASK_PASSWORD) {
			showPasswordDlg(item.getId(), item.getTitle());
			return;
		}
		refreshChannelsAfterFavorite();
		if (groupsAdapter != null) groupsAdapter.refreshFavoriteGroups();
	}

	/** Re-render the channels list after a favorite change; subclasses override it. */
	protected void refreshChannelsAfterFavorite() {
	}

	/** PageUp/PageDown: page the list under focus; nothing while the sections entry is selected. */
	private void pageListByRemote(boolean down) {
		// Paging does nothing while the drawer cursor is on the sections entry.
		if (activeUI == GROUPS_UI && groupsNavigation.getSectionsSelected()) return;
		FastRecyclerView list = pagedList();
		if (list != null) list.pageStep(down);
	}

	/** The list under focus; null where there is none. */
	protected FastRecyclerView pagedList() {
		// The base maps only the groups and programmes areas; others give null and paging does
		// nothing.
		if (activeUI == GROUPS_UI) return groupsRv;
		if (activeUI == TV_PROGRAMS_UI) return smartProgramsRv;
		return null;
	}

	/** Arm the horizontal swipe gestures on the root, the lists and the details panel. */
	private void bindSwipes() {
		// The root and each list or panel get the same forward and back handlers, so a swipe works
		// wherever it starts.
		pointer.bindSwipe(pointerRoot(), this::swipeForward, this::swipeBack);
		pointer.bindListSwipe(groupsRv, this::swipeForward, this::swipeBack);
		pointer.bindListSwipe(smartProgramsRv, this::swipeForward, this::swipeBack);
		pointer.bindSwipe(tvProgramDetailsSv, this::swipeForward, this::swipeBack);
		bindSwipeChannels(pointer);
	}

	/** Channels-list swipe binding; subclasses add it. */
	protected void bindSwipeChannels(AnyPlayer2PointerBridge pointerBridge) {
	}

	/** Swipe forward: one level deeper. */
	protected void swipeForward() {
	}

	/** Swipe back: one level up. */
	protected void swipeBack() {
	}

	/** Pointer over the groups list puts the cursor back on the rows. */
	protected void enterGroupsByPointer() {
		// Ignored outside the drawer or while the hints are suppressed.
		if (activeUI != GROUPS_UI || remoteHintSuppressed) return;
		groupsNavigation.selectRows();
		paintGroupsNavigation();
	}

	protected NicePlayerGroupsSectionsEntry groupsSectionsEntryView() {
		View root = getView();
		// Null before the view exists or when the layout has no sections entry.
		return root == null ? null
				: root.findViewById(R.id.groupsSectionsEntry_GroupsCategoriesView);
	}

	protected final void prepareGroupsNavigation(boolean open) {
		// Clears pending drawer navigation. The content stays in its open state while the section
		// menu is active, even as the drawer closes: openSectionMenu sets SECTION_MENU_UI before
		// sliding the column out.
		groupsNavigation.clearPending();
		View content = liveContentView();
		if (content != null)
			guideNavigation.setOpen(content, tvProgramDetailsSv, open || activeUI == SECTION_MENU_UI);
		if (open) renderGroupsSectionsEntry();
	}

	protected void renderGroupsSectionsEntry() {
		NicePlayerGroupsSectionsEntry entry = groupsSectionsEntryView();
		if (entry == null) return;
		// The click callback moves the cursor to the sections entry, stops the group list and
		// opens the section menu, only while the drawer has focus and hints are not suppressed.
		entry.render(LibraryAccessPolicy.visible(), this::getStringUI, () -> {
			if (activeUI != GROUPS_UI || remoteHintSuppressed) return;
			groupsNavigation.selectSections();
			stopGroupsForSections();
			paintGroupsNavigation();
			openSectionMenu();
		});
		paintGroupsNavigation();
	}

	private void paintGroupsNavigation() {
		NicePlayerGroupsSectionsEntry entry = groupsSectionsEntryView();
		// Exactly one cursor shows: either on the sections entry or on the group rows.
		if (entry != null) entry.setCursor(groupsNavigation.getSectionsSelected());
		if (groupsAdapter != null)
			groupsAdapter.setCursorVisible(!groupsNavigation.getSectionsSelected());
	}

	/** Stop the pending group apply and the list motion while the sections entry has focus. */
	protected void stopGroupsForSections() {
		// Cancels the debounced apply and stops list motion, so a hovered group does not switch
		// the channels after the cursor has left the rows.
		cancelGroupApply();
		if (groupsRv != null) groupsRv.stop();
	}

	/** Keys between the sections entry and the group rows in the groups drawer. */
	protected boolean onGroupsNavigationKey(KeyEvent event) {
		// Outside the drawer, while suppressed, or without a sections entry, the key passes on and
		// pending state is cleared.
		if (activeUI != GROUPS_UI || remoteHintSuppressed
				|| groupsSectionsEntryView() == null) {
			groupsNavigation.clearPending();
			return false;
		}
		int action = event.getAction();
		if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;
		GroupsDrawerNavigation.Key key;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
				key = GroupsDrawerNavigation.Key.UP;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				key = GroupsDrawerNavigation.Key.DOWN;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				key = GroupsDrawerNavigation.Key.CENTER;
				break;
			default:
				key = GroupsDrawerNavigation.Key.OTHER;
				break;
		}
		// GroupsDrawerNavigation decides from the key, the press phase, repeats, cancel, whether
		// row 0 is checked and whether the search row is checked. PASS returns false so the normal
		// list handling runs; every other result consumes the key.
		var result = groupsNavigation.handle(key, action == KeyEvent.ACTION_DOWN,
				event.getRepeatCount(), event.isCanceled(),
				groupsAdapter != null && groupsAdapter.getCheckedPos() == 0,
				groupsAdapter != null && groupsAdapter.isSearchChecked());
		switch (result) {
			case PASS:
				return false;
			case SECTIONS:
				stopGroupsForSections();
				paintGroupsNavigation();
				break;
			case ROWS:
				paintGroupsNavigation();
				break;
			case OPEN_SECTIONS:
				groupsSectionsEntryView().activate();
				break;
			case OPEN_SEARCH:
				openGroupsSearch();
				break;
		}
		return true;
	}

	protected void enterProgramsByPointer() {
	}

	protected void clickProgramByPointer() {
	}

	/** Center on a group: search row opens search, a locked group asks for the password,
	 *  otherwise {@code proceed} runs. */
	protected void runGroupCenter(Runnable proceed) {
		// Ignored while a password dialog is open. The search row opens search. A group with a
		// password, when the main check is required, stops the list and asks for the password;
		// otherwise proceed runs.
		if (favPswDlgFlag) return;
		if (groupsAdapter != null && groupsAdapter.isSearchChecked()) {
			openGroupsSearch();
			return;
		}
		GroupItem checkedGroup = groupsAdapter == null ? null : groupsAdapter.getCheckedGroup();
		if (checkedGroup == null) return;
		String groupPassword = Project.getProject().getDBManager()
				.getPasswordGroup(checkedGroup.getTitle());
		boolean isNeedPassword = !Utils.isEmpty(groupPassword)
				&& Project.getProject().getDBManager().isNeedPasswordMain();
		if (isNeedPassword) {
			if (groupsRv != null) groupsRv.stop();
			showPasswordDlg(checkedGroup.getTitle());
			return;
		}
		proceed.run();
	}

	/** Open the live search from the groups drawer. */
	private void openGroupsSearch() {
		// Puts the drawer cursor back on the rows before the overlay opens.
		if (activeUI != GROUPS_UI || remoteHintSuppressed) return;
		groupsNavigation.selectRows();
		stopGroupsForSections();
		paintGroupsNavigation();
		openLiveSearch();
	}

	/** A click on a group runs the same steps as Center. */
	private void clickGroupByPointer() {
		// A click runs the same checks as Center, then selects the checked row as a pointer
		// selection.
		runGroupCenter(() -> {
			if (groupsRv != null) groupsRv.pointerSelect(groupsRv.getCheckedPos());
		});
	}

	private void hoverDay(int position) {
		if (dateRailAdapter == null) return;
		// Hovering a day moves focus into the rail if it is not there yet; the programme list
		// jumps only if the cursor moved.
		if (activeUI != DATE_RAIL_UI) enterDateRail();
		if (dateRailAdapter.moveCursorTo(position)) jumpToDayIfAny();
	}

	private void clickDay(int position) {
		// A click hovers the day first, so the jump happens, then hands focus back to the
		// programmes.
		hoverDay(position);
		leaveDateRail(TV_PROGRAMS_UI);
	}

	/** Move the cursor into the day rail. */
	protected void enterDateRail() {
		// Requires dateRailAdapter to exist.
		activeUI = DATE_RAIL_UI;
		dateRailAdapter.setFocused(true);
		setProgramsActiveUI();
		scrollDateRailIntoView();
	}

	/** Leave the day rail for {@code nextUI}. */
	protected void leaveDateRail(int nextUI) {
		activeUI = nextUI;
		dateRailAdapter.setFocused(false);
		setProgramsActiveUI();
	}

	/** Jump the program list to the first program of the cursor day, if it has one. */
	private void jumpToDayIfAny() {
		// A negative position means the cursor's day has no programmes, so nothing jumps.
		int pos = dateRailAdapter.cursorProgramPos();
		if (pos < 0) return;
		jumpToDay(pos, true);
	}

	/** Select the program at {@code pos}; {@code keepDateFocus} leaves the cursor on the rail. */
	protected void jumpToDay(int pos, boolean keepDateFocus) {
		if (smartProgramsRv == null) return;
		// The old position is read before the new selection so that row can be redrawn too.
		int oldPos = tvProgramsAdapter.getSelectedTVProgramPos();
		smartProgramsRv.setCheckedPos(pos);
		smartProgramsRv.setSelectedPos(pos);
		smartProgramsRv.scrollToPosition(pos, true);
		// Without an item animator, redraw both the old and the new selected rows explicitly.
		tvProgramsAdapter.selectItem(pos, true);
		if (oldPos >= 0 && oldPos != pos)
			tvProgramsAdapter.notifyItemChanged(oldPos);
		tvProgramsAdapter.notifyItemChanged(pos);
		// The rail is synced after the jump, and the details panel, if open, follows the new
		// programme.
		dateRailAdapter.syncToProgram(pos);
		refreshTVProgramDetails();
		if (!keepDateFocus) leaveDateRail(TV_PROGRAMS_UI);
	}

	/** The open layer that Back closes first; null when none is open. */
	protected Layer topLayer() {
		// Checked from the innermost area outwards. CHANNELS_UI and SEARCH_ET_UI map to no layer.
		if (activeUI == TV_PROGRAM_DETAILS_UI) return Layer.DETAILS;
		if (activeUI == DATE_RAIL_UI) return Layer.DATE_RAIL;
		if (activeUI == TV_PROGRAMS_UI) return Layer.PROGRAMS;
		if (activeUI == LIVE_SEARCH_UI) return Layer.LIVE_SEARCH;
		if (activeUI == SECTION_MENU_UI) return Layer.MENU;
		if (activeUI == GROUPS_UI) return Layer.GROUPS;
		return null;
	}

	/** Close one open layer; true = consumed. */
	protected boolean closeLayer(Layer layer) {
		// The base closes nothing; subclasses close the given layer and return true.
		return false;
	}

	/** Back with no layer open. */
	protected boolean handleBackAtRoot() {
		return false;
	}

	/** Back: close the top layer, or handle Back at the root. */
	protected boolean handleBack() {
		// Already leaving: further Back presses are consumed.
		if (exitLatch.isLeaving()) return true;
		// Order: a pending exit, then a channel number entry, then the top layer, then the root.
		if (consumeBackByChannelNumber()) return true;
		Layer topLayer = topLayer();
		if (topLayer != null) return closeLayer(topLayer);
		return handleBackAtRoot();
	}

	/** System Back; false lets the caller handle it. */
	public boolean consumeSystemBack() {
		// Returns false while leaving so the caller's own Back runs, unlike handleBack, which
		// consumes it.
		if (exitLatch.isLeaving()) return false;
		boolean consumed = handleBack();
		renderLiveHint();
		return consumed;
	}

	@Override
	protected boolean onBackKeyEvent() {
		boolean handled = handleBack();
		renderLiveHint();
		return handled;
	}

	/** Leave the channels screen once. */
	protected final void leaveChannels() {
		// back() runs only when exitLatch.arm() succeeds, so repeated calls leave once.
		if (!exitLatch.arm()) return;
		back();
	}

	/** Open the section menu after the groups column slides out. */
	protected void openSectionMenu() {
		// Ignored when there is no menu or it is already active. activeUI is set before the slide,
		// so prepareGroupsNavigation keeps the content open and the hint logic treats the menu as
		// owner during the slide.
		if (sectionMenuV == null || activeUI == SECTION_MENU_UI) return;
		cancelGroupApply();
		activeUI = SECTION_MENU_UI;
		// The plate stays fixed; only the left drawer animates.
		slideGroupsColumn(false, () -> {
			// Checked again because the user may have left the menu while the column was sliding
			// out.
			if (sectionMenuV == null || activeUI != SECTION_MENU_UI) return;
			sectionMenuV.setSectionsDrawerGeometry(true, this::closeSectionMenu);
			sectionMenuV.open(sectionMenuItems(), null);
			setRemoteHintSuppressed(remoteHintSuppressed);
			updateGroupsHandle();
		});
	}

	/** Close the section menu and return to the groups. */
	protected final void closeSectionMenu() {
		closeSectionMenu(null);
	}

	/** Close the section menu, then run {@code after}. */
	protected void closeSectionMenu(Runnable after) {
		if (sectionMenuV == null) {
			if (after != null) after.run();
			return;
		}
		// activeUI returns to the groups before the close animation, so the guide hint comes back
		// at once. The column slides in only if focus is still on the groups when the menu has
		// closed.
		activeUI = GROUPS_UI;
		setLayerHint(0, 36);
		updateGroupsHandle();
		sectionMenuV.close(() -> {
			if (activeUI == GROUPS_UI)
				slideGroupsColumn(true);
			if (after != null) after.run();
		});
	}

	/** Section menu keys; key-downs are swallowed, actions run on ACTION_UP. */
	protected boolean onSectionMenuKey(KeyEvent event) {
		if (sectionMenuV == null) return false;
		// Key-downs are swallowed; Back defers to handleBack; Left is swallowed; other keys go to
		// the menu on key-up.
		if (event.getAction() != KeyEvent.ACTION_UP) return true;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				return handleBack();
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				closeSectionMenu(); // Right returns to the groups
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return true;
			default:
				sectionMenuV.onKeyUp(event.getKeyCode());
				return true;
		}
	}

	/** Hide the section menu at once and close the groups to the channels. */
	protected void closeSectionMenuToChannels() {
		// Ignored unless the menu is the active layer. The menu is hidden without animation, then
		// a subclass closes the drawer.
		if (sectionMenuV == null || activeUI != SECTION_MENU_UI) return;
		sectionMenuV.hideNow();
		closeGroupsToChannels();
	}

	/** Subclass hook that closes the groups and returns to the channels. */
	protected void closeGroupsToChannels() {
	}

	protected List<SectionMenuView.Item> sectionMenuItems() {
		List<SectionMenuView.Item> items = new ArrayList<>();
		// LiveSections decides the items and their enabled state from the exit lock and library
		// visibility; here they get their labels, actions and icons.
		for (LiveSections.Item item : LiveSections.items(ExitLock.isEnabled(),
				ExitLock.hasPassword(), LibraryAccessPolicy.visible())) {
			items.add(new SectionMenuView.Item(getStringUI(sectionLabel(item.id)),
					sectionAction(item.id), item.enabled, sectionIcon(item.id)));
		}
		return items;
	}

	/**
	 * Any id other than search, library and settings maps to exit, in all three mappers.
	 */
	private Runnable sectionAction(LiveSections.Id id) {
		switch (id) {
			case SEARCH:
				return this::openLiveSearch;
			case LIBRARY:
				return this::openLibraryFromMenu;
			case SETTINGS:
				return this::openSettingsFromMenu;
			default:
				return this::exitFromMenu;
		}
	}

	private static int sectionLabel(LiveSections.Id id) {
		switch (id) {
			case SEARCH: return R.string.anyplayer2_live_sections_search;
			case LIBRARY: return R.string.anyplayer2_section_library;
			case SETTINGS: return R.string.anyplayer2_live_sections_settings;
			default: return R.string.anyplayer2_live_sections_exit;
		}
	}

	private static int sectionIcon(LiveSections.Id id) {
		switch (id) {
			case SEARCH: return R.drawable.ic_niceplayer_live_search;
			case LIBRARY: return R.drawable.ic_niceplayer_live_library;
			case SETTINGS: return R.drawable.ic_niceplayer_live_more;
			default: return R.drawable.ic_niceplayer_live_left;
		}
	}

	/** One-shot request to open the live search on the next start. */
	private static boolean openLiveSearchOnStart;

	/** Returns and clears the request set by {@link #openLiveSearchOnStart()}. */
	protected static boolean consumeOpenLiveSearchOnStart() {
		boolean pending = openLiveSearchOnStart;
		openLiveSearchOnStart = false;
		return pending;
	}

	/** Ask the next channels screen to open its live search; consumed once. */
	public static void openLiveSearchOnStart() {
		openLiveSearchOnStart = true;
	}

	/** Open the live search overlay. */
	protected void openLiveSearch() {
		// Always goes through closeSectionMenu, which sets GROUPS_UI and slides the drawer in
		// before the callback switches to LIVE_SEARCH_UI, hides the content and opens the overlay.
		if (liveSearchV == null || activeUI == LIVE_SEARCH_UI) return;
		// The section menu closes before the overlay opens.
		closeSectionMenu(() -> {
			if (liveSearchV == null) return;
			activeUI = LIVE_SEARCH_UI;
			showLiveContent(false);
			liveSearchV.open(this);
		});
	}

	/** Show or hide the live content and the groups column together. */
	private void showLiveContent(boolean show) {
		// INVISIBLE keeps the layout in place. When hiding, the content's open state is cleared
		// first.
		int visibility = show ? View.VISIBLE : View.INVISIBLE;
		View content = liveContentView();
		if (!show && content != null)
			guideNavigation.setOpen(content, tvProgramDetailsSv, false);
		if (content != null) content.setVisibility(visibility);
		if (groupsV != null) groupsV.setVisibility(visibility);
		updateGroupsHandle();
	}

	/** The live content view; null unless a subclass provides one. */
	protected View liveContentView() {
		return null;
	}

	/** The live hint bar; null unless a subclass provides one. */
	protected NicePlayerGuideCommandBar liveHintView() {
		return null;
	}

	/**
	 * Null before the view exists or when the layout has no drawer hint bar.
	 */
	protected NicePlayerGuideCommandBar groupsHintView() {
		View root = getView();
		return root == null ? null
				: root.findViewById(R.id.groupsHintBar_GroupsCategoriesView);
	}

	/** Render the contextual live hint; subclasses that show hints override it. */
	protected void renderLiveHint() {
	}

	/** Open the programme from the hint; subclasses override it. */
	protected void openProgrammeFromHint() {
	}

	/** Render the guide commands for the current focus into the hint bar. */
	protected final void renderGuideCommands(boolean table, boolean programmePanelOpen) {
		// Leaving the drawer clears its pending key state. Nothing renders while an overlay owns
		// the hint.
		if (activeUI != GROUPS_UI) groupsNavigation.clearPending();
		NicePlayerGuideCommandBar bar = liveHintView();
		if (bar == null || layerOwnsHint()) return;
		setRemoteHintSuppressed(remoteHintSuppressed);
		NicePlayerGuideCommandBar drawerBar = groupsHintView();
		// In the drawer, the drawer's own bar shows the drawer commands instead of the guide
		// commands.
		if (activeUI == GROUPS_UI && drawerBar != null) {
			NicePlayerGuideCommands.renderDrawer(drawerBar, this::getStringUI,
					action -> handleGuideCommand(GROUPS_UI, action));
			return;
		}
		NicePlayerGuideCommands.Area area;
		switch (activeUI) {
			case GROUPS_UI: area = NicePlayerGuideCommands.Area.GROUPS; break;
			case TV_PROGRAM_DETAILS_UI: area = NicePlayerGuideCommands.Area.DETAILS; break;
			case DATE_RAIL_UI: area = NicePlayerGuideCommands.Area.DATE; break;
			case TV_PROGRAMS_UI: area = NicePlayerGuideCommands.Area.PROGRAMME; break;
			default: area = NicePlayerGuideCommands.Area.CHANNELS; break;
		}
		boolean hasProgramme = tvProgramsAdapter != null
				&& tvProgramsAdapter.getSelectedTVProgram() != null;
		boolean dates = dateRailRv != null && dateRailRv.getVisibility() == View.VISIBLE;
		// TvGuideHintPolicy returns a string resource. Here only its identity is used, to pick
		// where Right leads: the date rail, the details, or nowhere.
		int right = dateRailRv != null && tvProgramDetailsSv != null
				? TvGuideHintPolicy.rightResource(activeUI, table, dates,
						tvProgramDetailsSv.getVisibility() == View.VISIBLE, isDetailsScrollable(),
						hasProgramme)
				: 0;
		NicePlayerGuideCommands.Right destination;
		if (right == R.string.niceplayer_tv_hint_right_date)
			destination = NicePlayerGuideCommands.Right.DATE;
		else if (right == R.string.niceplayer_tv_hint_right_details)
			destination = NicePlayerGuideCommands.Right.DETAILS;
		else
			destination = NicePlayerGuideCommands.Right.NONE;
		NicePlayerGuideCommands.State state = new NicePlayerGuideCommands.State(area, table,
				programmePanelOpen, hasProgramme, selectedProgramIsFuture(),
				hasProgramme && tvProgramsAdapter.hasReminder(
						tvProgramsAdapter.getSelectedTVProgram()),
				destination, dates);
		// Captured so a command clicked after focus has moved is ignored by handleGuideCommand.
		int owner = activeUI;
		NicePlayerGuideCommands.render(bar, state, this::getStringUI,
				action -> handleGuideCommand(owner, action));
	}

	protected void handleGuideCommand(int sourceUi, NicePlayerGuideCommands.Action action) {
		// Most commands become a synthetic key press sent down and up through dispatchKeyEvent, so
		// they run the same code as the remote. DATE is Left from the details and Right elsewhere.
		if (sourceUi != activeUI || layerOwnsHint()) return;
		int key = 0;
		switch (action) {
			case BACK:
				consumeSystemBack();
				break;
			case SECTIONS: openSectionMenu(); break;
			case GROUPS:
				openGroupsByHandle();
				break;
			case CHANNELS:
				if (activeUI == GROUPS_UI) closeGroupsToChannels();
				else key = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case PROGRAMME:
				if (activeUI == CHANNELS_UI) openProgrammeFromHint();
				else key = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case DATE: key = activeUI == TV_PROGRAM_DETAILS_UI
					? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT; break;
			case DETAILS: key = KeyEvent.KEYCODE_DPAD_RIGHT; break;
			case CENTER: key = KeyEvent.KEYCODE_DPAD_CENTER; break;
		}
		if (key != 0) {
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		renderLiveHint();
	}

	protected String withProgramRightHint(String guideHint, boolean table) {
		// Appends the Right target to the guide hint when TvGuideHintPolicy gives one; a result of
		// 0, or missing views, keep the hint as it is.
		if (dateRailRv == null || tvProgramDetailsSv == null) return guideHint;
		int right = TvGuideHintPolicy.rightResource(activeUI, table,
				dateRailRv.getVisibility() == View.VISIBLE,
				tvProgramDetailsSv.getVisibility() == View.VISIBLE, isDetailsScrollable(),
				tvProgramsAdapter != null && tvProgramsAdapter.getSelectedTVProgram() != null);
		return right == 0 ? guideHint
				: getStringUI(R.string.niceplayer_tv_hint_with_right, guideHint,
						getStringUI(right));
	}

	/** True while an overlay layer owns the bottom hint: live search or the section menu. */
	protected boolean layerOwnsHint() {
		return activeUI == LIVE_SEARCH_UI || activeUI == SECTION_MENU_UI;
	}

	@Override
	public void setRemoteHintSuppressed(boolean suppressed) {
		remoteHintSuppressed = suppressed;
		if (suppressed) groupsNavigation.clearPending();
		NicePlayerGuideCommandBar hint = liveHintView();
		NicePlayerGuideCommandBar groupsHint = groupsHintView();
		// The drawer hint owns the bottom only in the drawer. The live hint also hides under the
		// section menu, and both hide while suppressed.
		boolean groupHintOwnsBottom = groupsHint != null && activeUI == GROUPS_UI;
		if (hint != null)
			hint.setVisibility(suppressed || groupHintOwnsBottom || activeUI == SECTION_MENU_UI
					? View.INVISIBLE : View.VISIBLE);
		if (groupsHint != null) {
			groupsHint.setVisibility(suppressed || !groupHintOwnsBottom ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/** Show a layer hint; 0 restores the guide hint. */
	protected void setLayerHint(int resId, int labelStartMarginDp) {
		NicePlayerGuideCommandBar hint = liveHintView();
		if (hint == null) return;
		// Resource 0 restores the guide hint and its standard inset.
		if (resId == 0) {
			renderLiveHint();
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) hint.getLayoutParams();
			if (lp != null) {
				lp.setMarginStart(hint.getResources().getDimensionPixelSize(R.dimen.niceplayer_live_hint_inset));
				hint.setLayoutParams(lp);
			}
			return;
		}
		// Any other resource shows plain text with the given start margin, for example 36 dp. The
		// layout params are set again only when the margin changes.
		hint.showPlain(getStringUI(resId));
		setRemoteHintSuppressed(remoteHintSuppressed);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) hint.getLayoutParams();
		if (lp != null && lp.getMarginStart() != Utils.dpToPixels(labelStartMarginDp)) {
			lp.setMarginStart(Utils.dpToPixels(labelStartMarginDp));
			hint.setLayoutParams(lp);
		}
	}

	/** Forward a key to the live search overlay. */
	protected boolean onLiveSearchKey(KeyEvent event) {
		// Returns false when there is no overlay.
		if (liveSearchV == null) return false;
		return liveSearchV.handleKeyEvent(event);
	}

	/** Close the live search overlay and return to the groups. */
	protected boolean closeLiveSearchLayer() {
		// Always consumes Back and returns to the groups.
		if (liveSearchV != null) liveSearchV.close();
		restoreGroupsAfterLiveSearch();
		return true;
	}

	private void restoreGroupsAfterLiveSearch() {
		activeUI = GROUPS_UI;
		// Groups are reloaded only if the adapter has no categories.
		if (groupsAdapter != null && groupsAdapter.getCategoryCount() == 0) {
			displayDataGroups();
		}
		showLiveContent(true);
		setLayerHint(0, 36);
		slideGroupsColumn(true);
	}

	@Override
	public void onLiveSearchClosed() {
		// Ignored unless the search is the active layer.
		if (activeUI != LIVE_SEARCH_UI) return;
		restoreGroupsAfterLiveSearch();
	}

	@Override
	public void onLiveSearchHint(int resId) {
		setLayerHint(resId, 36);
	}

	/** A channel chosen in the live search plays live. */
	@Override
	public void onChannelChosen(ChannelItem item) {
		if (player == null || item == null) return;
		// Plays only if the channel could be selected across groups, then leaves the screen once.
		if (!ChannelsManager.shared().selectChannelAcrossGroups(item)) return;
		player.playVideoLive("live search onChannelChosen()", true);
		leaveChannels();
	}

	/** A program chosen in the live search plays from the archive. */
	@Override
	public void onProgramChosen(TVProgramItem program, ChannelItem channel) {
		if (player == null || program == null || channel == null) return;
		if (!ChannelsManager.shared().selectChannelAcrossGroups(channel)) return;
		// The start, end and programme start are set before the archive playback starts.
		player.setPauseFlag(false);
		player.setVideoTime(program.getStart(), "live search onProgramChosen()");
		player.setVideoTimeEnd(program.getStop());
		player.setTVProgramStart(program.getStart());
		player.playVideoArchive("live search onProgramChosen()", true);
		leaveChannels();
	}

	/** MENU → Library. */
	private void openLibraryFromMenu() {
		// The menu is hidden without animation and focus goes to the channels before the library
		// opens.
		sectionMenuV.hideNow();
		activeUI = CHANNELS_UI;
		FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity)
			((MainActivity) activity).openLibrary(false);
	}

	/** MENU → Settings: closes the section menu first; asks for the PIN when the settings
	 *  are locked. */
	private void openSettingsFromMenu() {
		FragmentActivity activity = getActivity();
		// When the settings are locked, the menu closes first and then the PIN dialog shows. An
		// empty result counts as cancelled; success records the main password time and opens the
		// settings.
		if (SettingsLock.needsCode() && activity != null) {
			closeSectionMenu(() -> {
				// Checked because the fragment may have been removed while the menu was closing.
				if (!isAdded()) return;
				AnyPlayer2PinDlgFragment.IPasswordDlgFragment resultListener = (channelId, password) -> {
					if (Utils.isEmpty(password)) return;
					Project.getProject().getDBManager().setPasswordMainTime();
					openSettingsDestination();
				};
				AnyPlayer2PinDlgFragment dlgFragment = AnyPlayer2PinDlgFragment.newInstanceVerifyMain(
						0, "", LOG_TAG, resultListener);
				dlgFragment.show(activity.getSupportFragmentManager(), "PasswordDlgFragment");
			});
			return;
		}
		closeSectionMenu(this::openSettingsDestination);
	}

	/** Open the settings drawer once the own layers are closed. */
	private void openSettingsDestination() {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		// This fragment's own layers close first; if the activity cannot open the drawer, the
		// failure is only logged.
		SettingsEntryLayers.openOnEmptyScreen(this::closeLayersBeforeSettings, () -> {
			if (activity instanceof MainActivity
					&& ((MainActivity)activity).openSettingsDrawer())
				return;
			L.log(LOG_TAG, "openSettingsDestination(): Error! : settings drawer unavailable",
					"Channels List", 4);
		});
	}

	/** Close own secondary layers before the settings open. */
	protected void closeLayersBeforeSettings() {
		// Closes the drawer through the subclass hook, and the details too when they show with the
		// list.
		closeGroupsToChannels();
		if (detailsAutoShow()) hideTVProgramDetails();
	}

	/** MENU → Exit. */
	private void exitFromMenu() {
		exitAppFromSections();
	}

	protected boolean gotoSearch() {
		// Keeps the checked group row and returns false.
		currentCheckedPos = groupsRv.getCheckedPos();
		return false;
	}

	private TextWatcher searchWatcher;

	protected void startSearching() {
		// Focus and an outlined background go to the field without opening the keyboard; the
		// groups are redrawn in search mode.
		activeUI = SEARCH_ET_UI;
		searchEt.setEnabled(true);
		searchEt.setKeyboardOpen(false);
		searchEt.requestFocus();
		searchEt.setBackground(AnyPlayer2Focus.ring(
				searchEt.getContext(),
				8f,
				2f,
				Utils.getColor(R.color.anyplayer2_surface_2)));
		searchErrorTv.setVisibility(View.GONE);

		groupsAdapter.setSearchMode(true);
		groupsAdapter.notifyDataSetChanged();

		// The old watcher is removed first so watchers do not pile up when searching restarts. The
		// error hides once three or more characters are typed.
		if (searchWatcher != null) searchEt.removeTextChangedListener(searchWatcher);
		searchWatcher = new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				String strSearch = s.toString();
				if(strSearch.length()>=3) {
					searchErrorTv.setVisibility(View.GONE);
				}
			}
		};
		searchEt.addTextChangedListener(searchWatcher);

		searchEt.setListener(new TVEditText.TVEditTextListener() {
			@Override
			public void onBackKey() {
				onSearchBackKey();
			}
			@Override
			public void onSearchKey() {
				runSearch();
			}
			@Override
			public void onDownKey() {
				onSearchBackKey();
			}
		});
	}

	private void onSearchBackKey() {
		if (searchEt == null) return;

		// Clears the search in memory and in preferences, then loads the channels of a fixed group
		// title and moves the groups cursor to the first category.
		isSearchMode = false;
		searchStr = "";
		searchEt.setText("");
		searchErrorTv.setVisibility(View.GONE);
		Project.getProject().getPreferences().putString("current_search", "");

		setInactiveSearchEt();

		ChannelsManager.shared().getChannelsByGroup("Все каналы");
		channelsAfterSearchBackKey();

		groupsAdapter.clearCheckedSelected();
		int position = groupsAdapter.firstCategoryPosition();
		groupsAdapter.checkItem(position, true);
		groupsAdapter.selectItem(position, true);
		groupsAdapter.setSearchMode(false);

		groupsRv.setCheckedPos(position);
		groupsRv.setSelectedPos(position);
		groupsRv.scrollToPosition(0);

		groupsAdapter.notifyDataSetChanged();
	}

	protected void setInactiveSearchEt() {
		if (searchEt == null) return;
		// Focus goes back to the groups and the field is disabled with its inactive background.
		activeUI = GROUPS_UI;
		hideKeyboard(searchEt);
		searchEt.clearFocus();
		searchEt.setEnabled(false);
		searchEt.setBackground(getDrawable(R.drawable.et_search_inactive_library_bg));
	}

	protected void channelsAfterSearchBackKey() {
	}

	private void runSearch() {
		if (searchEt == null) return;

		// Trimmed before checking. Example: "ab " becomes "ab", two characters, so the error shows
		// and nothing is searched.
		searchStr = searchEt.getText().toString().trim();
		L.log(LOG_TAG, "runSearch(): searchStr = "+searchStr, "Channels List", 4);
		if (Utils.isEmpty(searchStr) || searchStr.length() < 3) {
			searchErrorTv.setVisibility(View.VISIBLE);
			return;
		}

		isSearchMode = true;

		Project.getProject().getPreferences().putString("current_search", searchStr);

		setInactiveSearchEt();
		displayGroupChannels();
	}

	public void showPasswordGroupsDlg(String currentGroup) {
		FragmentActivity act= getActivity();
		if(act==null) return;
		// Set before the dialog shows so runGroupCenter ignores Center until the result arrives.
		favPswDlgFlag = true;
		PasswordGroupsDlgFragment.IPasswordGroupsDlgFragment resultListener = this::onPasswordGroupsDlgResult;
		PasswordGroupsDlgFragment fragmentDlg = PasswordGroupsDlgFragment.newInstance(currentGroup,false,resultListener);
		fragmentDlg.show(act.getSupportFragmentManager(), "PasswordGroupsDlgFragment");
	}

	protected void onPasswordGroupsDlgResult(String groupTitle, boolean isChangedRepository, String userPassword){
		// Clears the dialog flag and the Center timer, then stores the group password and redraws
		// the favourite groups.
		favPswDlgFlag = false;
		centerKeyDownTime = 0;
		if (groupsAdapter == null) return;
		groupsAdapter.setGroupPassword(groupTitle, userPassword);
		groupsAdapter.refreshFavoriteGroups();
	}

	/**
	 * Verifies the main PIN for a channel; the result goes to onPasswordDlgResult.
	 */
	public void showPasswordDlg(int channelId, String channelTitle) {
		FragmentActivity act= getActivity();
		if(act==null) return;
		favPswDlgFlag = true;
		AnyPlayer2PinDlgFragment.IPasswordDlgFragment resultListener = this::onPasswordDlgResult;
		AnyPlayer2PinDlgFragment fragmentDlg = AnyPlayer2PinDlgFragment.newInstanceVerifyMain(channelId,
				channelTitle, LOG_TAG, resultListener);
		fragmentDlg.show(act.getSupportFragmentManager(), "PasswordDlgFragment");
	}

	/**
	 * Passes channel id 0, which onPasswordDlgResult treats as the group path.
	 */
	public void showPasswordDlg(String channelTitle) {
		FragmentActivity act= getActivity();
		if(act==null) return;
		favPswDlgFlag = true;
		AnyPlayer2PinDlgFragment.IPasswordDlgFragment resultListener = this::onPasswordDlgResult;
		AnyPlayer2PinDlgFragment fragmentDlg = AnyPlayer2PinDlgFragment.newInstanceVerifyMain(0,
				channelTitle, LOG_TAG, resultListener);
		fragmentDlg.show(act.getSupportFragmentManager(), "PasswordDlgFragment");
	}

	private void onPasswordDlgResult(int channelId, String userPassword){
		favPswDlgFlag = false;
		// An empty password counts as cancelled. Otherwise the main password time is recorded, and
		// id 0 selects the checked group row while any other id runs the subclass hook.
		if (Utils.isEmpty(userPassword)) return;
		Project.getProject().getDBManager().setPasswordMainTime();
		if(channelId == 0) {
			if (groupsRv != null) groupsRv.selectCheckedItem();
		} else onPasswordDlgResultDone();
	}

	protected void onPasswordDlgResultDone(){
	}

	protected Boolean isPlayingChannel(ChannelItem channel) {
		// False when there is no channel or no player.
		if(channel == null || player == null) return false;
		return player.getCurrentChannelId() == channel.getId();
	}

}
