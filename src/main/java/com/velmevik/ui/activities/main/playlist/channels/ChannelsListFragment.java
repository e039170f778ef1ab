/*
 * Drives the Live TV guide screen: a channel list beside a programme column, a programme details
 * pane and a slide-in groups column, all steered by the integer activeUI inherited from
 * ChannelsBaseFragment. The code treats 1 as the groups column, 2 as channels, 3 as programmes, 6
 * as scrollable details and 7 as the date rail, while 10, 11 and 12 hand every key to the search
 * field, the section menu and live search. onViewCreated wires views, adapters and pointer input
 * in a fixed order. After that, dispatchKeyEvent, the swipe handlers and the pointer callbacks
 * move activeUI between columns and push the new value into both adapters. Which channel is
 * selected or current lives in the shared ChannelsManager singleton, and the recycler delegate
 * updates it as the list scrolls. A center press on a channel or programme checks the channel
 * password, makes the channel current and hands live or archive playback to the player, and a
 * started playback then leaves the screen through leaveChannels.
 */
package com.velmevik.ui.activities.main.playlist.channels;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velmevik.R;
import com.velmevik.config.IConstants;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.ChannelActionsPolicy;
import com.velmevik.main.access.PasswordLogStatus;
import com.velmevik.main.channellists.EmptyActiveListHint;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.GroupItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.main.dialogs.ArchiveStartDlgFragment;
import com.velmevik.ui.activities.main.passwords.FavoritesDlgFragment;
import com.velmevik.ui.activities.main.playlist.adapters.ChannelsAdapter;
import com.velmevik.ui.activities.main.playlist.channels.base.ChannelsBaseFragment;
import com.velmevik.ui.activities.main.settings.ChannelsView;
import com.velmevik.ui.controls.LiveBlockHeader;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.NicePlayerGuideCommandBar;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.controls.recycler.layouts.FastLinearLayoutManager;
import com.velmevik.ui.pointer.AnyPlayer2Pointer;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.List;

import static com.velmevik.main.Utils.isEmpty;

/**
 * List-layout variant of the channels screen; activeUI, searchEt, groupsRv, groupsAdapter,
 * tvProgramsAdapter, favPswDlgFlag, centerKeyDownTime, tvProgramSelected and player come from the
 * base class and are shared with its logic.
 */
public class ChannelsListFragment extends ChannelsBaseFragment {
	public static ChannelsListFragment newInstance() {
		return new ChannelsListFragment();
	}
	public static ChannelsListFragment newInstance(APPlayerImpl player) {
		return new ChannelsListFragment(player);
	}
	/**
	 * Passed as the first argument to every L.log call in this class.
	 */
	public final static String LOG_TAG = "ChannelsList";

	@BindView(R.id.mainLl_ChannelsListFrag)
	LinearLayout mainLl;
	@BindView(R.id.editIv_HeaderChannelsView)
	ImageView editIv;
	@BindView(R.id.menuIv_ChannelsListFrag)
	ImageView menuIv;
	@BindView(R.id.liveHintTv_ChannelsListFrag)
	NicePlayerGuideCommandBar liveHintTv;
	@BindView(R.id.clockCl_ChannelsListFrag)
	ConstraintLayout clockCl;
	@BindView(R.id.clock1Tv_ClockView)
	TimeTextView clock1Tv;
	@BindView(R.id.clock2Tv_ClockView)
	TimeTextView clock2Tv;
	@BindView(R.id.clock3Tv_ClockView)
	TimeTextView clock3Tv;
	@BindView(R.id.clock4Tv_ClockView)
	TimeTextView clock4Tv;
	@BindView(R.id.channelsHeaderInc_ChannelsListFrag)
	ConstraintLayout channelsHeaderInc;
	/**
	 * Not bound by ButterKnife: both header labels are looked up inside channelsHeaderInc in
	 * onViewCreated, so they stay null until then, which is why renderChannelsHeader checks them.
	 */
	TextView channelsHeaderLeftTv;
	TextView channelsHeaderRightTv;
	@BindView(R.id.channelsRv_ChannelsListFrag)
	FastRecyclerView channelsRv;
	@BindView(R.id.frame_channelsRv_ChannelsListFrag)
	FrameLayout frameChannelsRv;

	@BindView(R.id.channelsScrollIndicatorV_ChannelsListFrag)
	LiveScrollIndicator channelsScrollIndicatorV;
	@BindView(R.id.emptyHintTv_ChannelsListFrag)
	TextView emptyHintTv;
	@BindView(R.id.nothingFoundTv_ChannelsListFrag)
	TextView nothingFoundTv;
	@BindView(R.id.tvProgramLoadingPb_ChannelsListFrag)
	ProgressBar tvProgramLoadingPb;

	/**
	 * Built in initChannelsAdapter during onViewCreated; most key and pointer handlers dereference
	 * it without a check and so assume the view has been created.
	 */
	ChannelsAdapter channelsAdapter;
	/**
	 * Pixel height of the last fast-scroll point set; createPoints rebuilds the points only when
	 * the newly computed height differs from this value.
	 */
	float pointsHeight;

	String log;

	/**
	 * Android re-creates fragments through the public no-argument constructor; the other
	 * constructor hands the player to the base class.
	 */
	public ChannelsListFragment() {
		super();
	}

	public ChannelsListFragment(APPlayerImpl player) {
		super(player);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.log(LOG_TAG, "onCreate()", "Channels List", 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must be inflated unattached (false) because the fragment manager adds the
		// returned view to the container itself.
		View view = inflater.inflate(R.layout.fragment_channels_list, container, false);
		// ButterKnife fills every @BindView field from the inflated view; the returned unbinder is
		// kept in the inherited field.
		unbinder = ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		L.log(LOG_TAG, "onViewCreated()", "Channels List", 1);
		setWindowFlagNoLimits();
		// The header labels live inside an included layout, so they are found through
		// channelsHeaderInc rather than bound by id on the root.
		channelsHeaderLeftTv = channelsHeaderInc.findViewById(R.id.liveHeaderLeftTv);
		channelsHeaderRightTv = channelsHeaderInc.findViewById(R.id.liveHeaderRightTv);
		LiveBlockHeader.setSpacing(channelsHeaderInc, 3);
		LiveBlockHeader.setGuideTitleSize(channelsHeaderInc);
		// The screen always opens on the channel column; this must be set before renderLiveHint
		// and before initChannelsAdapter, which copies activeUI into the new adapter.
		activeUI = 2;
		renderLiveHint();
		Utils.setClock(clockCl, clock1Tv, clock2Tv, clock3Tv, clock4Tv, true, getActivity());

		nothingFoundTv.setText(getStringUI(R.string.no_channels_found));
		detailsInfTvpTv.setText(getStringUI(R.string.about_tv_program));
		// These per-view values are reset on every view creation so that a re-created view does
		// not inherit a blocked center key (favPswDlgFlag), a half-finished long press
		// (centerKeyDownTime) or a stale archive programme.
		pointsHeight = 0;
		log = "";
		favPswDlgFlag = false;
		centerKeyDownTime = 0;
		tvProgramSelected = null;
		searchEt.setHint(getStringUI(R.string.search));

		// The saved search text under the "current_search" preference decides the starting search
		// mode; a non-empty string turns search mode on and refills the field.
		searchStr = Project.getProject().getPreferences().getString("current_search");
		if (!Utils.isEmpty(searchStr)) {
			isSearchMode = true;
			searchEt.setText(searchStr);
		} else {
			isSearchMode = false;
		}

		// The search field starts disabled and unfocused, and the EPG loading row starts hidden
		// with its flag cleared, so the list gets the first key events.
		renderEpgLoading();
		searchEt.clearFocus();
		searchEt.setEnabled(false);
		isEpgLoadingVisible = false;
		tvProgramLoadingLl.setVisibility(View.GONE);

		mainLl.setVisibility(View.VISIBLE);
		tvProgramsLl.setVisibility(View.VISIBLE);
		setProgramDetailsVisibility(View.VISIBLE);
		applyPanelTransparency();
		AnyPlayer2Motion.install(mainLl);
		AnyPlayer2Motion.allowOverflow(channelsRv, mainLl);
		AnyPlayer2Motion.allowOverflow(groupsRv, mainLl);

		// Runs before initChannelsAdapter, whose prepareChannels reads the manager's current and
		// selected positions to place the check mark and the scroll.
		ChannelsManager.shared().syncCurrentPosWithChecked();

		// Order matters: the header info and the three adapters must exist before
		// renderListFocusGeometry sizes the columns and before showChannelsAdapter chooses between
		// the list and the empty hint.
		updateActiveChannelInfo();
		initChannelsAdapter();
		initTVProgramsAdapter();
		initGroupsAdapter();
		renderListFocusGeometry();
		// лого каналов — предзагрузка
		if (ChannelsView.logosEnabled()) {
			Project.getProject().getImageManager().prefetchChannelLogos(
					ChannelsManager.shared().getCurrentChannels(), 48, 110, 59);
		}
		showChannelsAdapter();
		bindPointer();
		bindChannelNumberEntry();

		// A null current channel is only an error when the list has channels; with an empty list
		// it is expected and nothing is logged at level 4.
		ChannelItem channel = ChannelsManager.shared().getCurrentChannel();
		if (channel == null && ChannelsManager.shared().getChannelsQty() != 0) {
			L.log(LOG_TAG, "onViewCreated(): Error! : channel = null", "Channels List", 4);
		}
		L.log(LOG_TAG, "onViewCreated(): channel last = " + Utils.getCIN(channel), "Channels List", 1);
		// view.post defers opening live search until after onViewCreated has returned and the view
		// is attached.
		if (consumeOpenLiveSearchOnStart()) {
			view.post(this::openLiveSearch);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		L.log(LOG_TAG, "onStart()", "Channels List", 1);

		// States 3, 6 and 7 all show the programme column; only outside them, and only when the
		// manager holds no programmes yet, is the delayed EPG load used instead of drawing at
		// once.
		boolean programsUi = activeUI == 3 || activeUI == 6 || activeUI == 7;
		List<TVProgramItem> pgs = ChannelsManager.shared().getCurrentTVPrograms();

		if (!programsUi && pgs == null) startTimerShowTVPrograms();
		else displayDataTVPrograms(programsUi);
		// The clock is started again on every start because onStop stops it.
		Utils.setClock(clockCl, clock1Tv, clock2Tv, clock3Tv, clock4Tv, true, getActivity());
		// Paired with removeListener in onStop, so the pointer listener is only registered while
		// the fragment is started.
		AnyPlayer2Pointer.addListener(inputModeListener);
		updateGroupsHandle();
	}

	@Override
	public void onStop() {
		// The clock is stopped before super.onStop so its views stop updating while they are still
		// attached.
		Utils.stopClock(clock1Tv, clock2Tv, clock3Tv, clock4Tv);

		super.onStop();
		L.log(LOG_TAG, "onStop()", "Channels List", 1);
        AnyPlayer2Pointer.removeListener(inputModeListener);
        // The navigation flag and the EPG timer are cleared here so a scroll cut short by stopping
        // does not leave navigation marked as in progress or a programme load pending.
        channelListNavigationInProgress = false;
        stopTimerShowTVPrograms();
	}

    @Override
    public void onReleasePlayer(){
        // After the base release the player object, when present, is also told to release;
        // releasePlayer(true) is used by both release paths here.
        super.onReleasePlayer();
        if (player!= null)
            player.releasePlayer(true);
    }

    @Override
    public void onStopPlayer(){
        super.onStopPlayer();
         // The underlying player is stopped before the wrapper releases it; either object may be
         // null and is then skipped.
         if (player!= null) {
             if (player.getPlayer() != null)
                 player.getPlayer().stop();
             player.releasePlayer(true);
         }
    }

    /**
     * Key-driven version of opening groups: it slides the groups column in and then still forwards
     * the key to the channel list; with no list it does nothing and returns false.
     */
    private boolean openGroup(KeyEvent event) {
        if (channelsRv == null) return false;

        openGroupsByHandle();
        return returnDKE(event);
    }

    @Override
    protected void bindSwipeChannels(AnyPlayer2PointerBridge bridge) {
        bridge.bindListSwipe(channelsRv, this::swipeForward, this::swipeBack);
    }

    /** SWIPE^ — CHANNELS → PROGRAMMES, PROGRAMMES → DETAILS. */
    @Override
    protected void swipeForward() {
        // Forward swipes are ignored in search (10) and live search (12); in the section menu (11)
        // and the groups column (1) they close that layer instead of moving deeper.
        if (activeUI == 10 || activeUI == 12) {
            return;
        }
        if (activeUI == 11) {
            closeSectionMenu();
            return;
        }
        if (activeUI == 1) {
            closeGroupsColumnToChannels();
            return;
        }
        if (activeUI == 2) {
            goToPrograms();
        } else if (activeUI == 3) {
            // From the programme column a forward swipe prefers the date rail when it is on
            // screen, and only otherwise opens the selected programme's details.
            if (dateRailRv.getVisibility() == View.VISIBLE) {
                enterDateRail();
                return;
            }
            TVProgramItem prog = tvProgramsAdapter.getSelectedTVProgram();
            if (prog == null) return;
            showTVProgramDetails(prog);
            // Details only become their own state (6) when they can scroll; for a short text the
            // state stays at 3 with the details already shown beside the list.
            if (isDetailsScrollable()) activeUI = 6;
            renderLiveHint();
        }
    }

    /** SWIPE< — из DETAILS в PROGRAMMES, из PROGRAMMES в CHANNELS, из каналов в группы, из групп в меню. */
    @Override
    protected void swipeBack() {
        // Back swipes do nothing in search, live search and the section menu; those layers close
        // through their own key handlers.
        if (activeUI == 10 || activeUI == 12 || activeUI == 11) {
            return;
        }
        if (activeUI == 1) {
            openSectionMenu();
        } else if (activeUI == 6) {
            // Going back from details goes to the date rail when it is visible, otherwise to the
            // programme column.
            if (dateRailRv.getVisibility() == View.VISIBLE) {
                enterDateRail();
                return;
            }
            activeUI = 3;
            channelsAdapter.setActiveUI(activeUI);
            tvProgramsAdapter.setActiveUI(activeUI);
            renderLiveHint();
        } else if (activeUI == 7) {
            leaveDateRail(3);
        } else if (activeUI == 3) {
            goToChannels();
        } else if (activeUI == 2) {
            openGroupsByHandle();
        }
    }

    @Override
    protected void openGroupsByHandle() {
        // Calls the inherited no-argument openGroup, not the KeyEvent overload above; the adapters
        // then pick up the new activeUI and the channel list is redrawn without scrolling.
        openGroup();
        channelsAdapter.setActiveUI(activeUI);
        tvProgramsAdapter.setActiveUI(activeUI);
        channelsNotifyDataSetChanged(Boolean.FALSE);
    }

    @Override
    protected boolean detailsAutoShow() {
        return true;
    }

    @Override
    protected void setChannelsActiveUI() {
        // Null-guarded because the base class may call this before initChannelsAdapter has built
        // the adapter.
        if (channelsAdapter != null) channelsAdapter.setActiveUI(activeUI);
        updateGroupsHandle();
        renderListFocusGeometry();
        renderLiveHint();
    }

    /**
     * Resizes the three columns: the programme column, date rail and details states (3, 7, 6) use
     * the focused dimensions, widening or narrowing the channel and programme slots, while the
     * details slot has one fixed width. Returns early until the views are bound.
     */
    private void renderListFocusGeometry() {
        if (frameChannelsRv == null || tvProgramsLl == null || tvProgramDetailsSv == null) return;
        boolean focusGeometry = activeUI == 3
                || activeUI == 7
                || activeUI == 6;
        // The programme start is measured from the guide's outer edge, so the inset and horizontal
        // padding are subtracted later to get a margin relative to the channel frame.
        int guideInset = getResources().getDimensionPixelSize(R.dimen.niceplayer_live_guide_inset)
                + getResources().getDimensionPixelSize(R.dimen.niceplayer_live_guide_padding_h);
        int channelsW = getResources().getDimensionPixelSize(focusGeometry
                ? R.dimen.anyplayer2_live_channels_w_focused
                : R.dimen.anyplayer2_live_channels_w);
        int programLeft = getResources().getDimensionPixelSize(focusGeometry
                ? R.dimen.anyplayer2_live_program_left_focused
                : R.dimen.anyplayer2_live_program_left);
        int programW = getResources().getDimensionPixelSize(focusGeometry
                ? R.dimen.anyplayer2_live_program_slot_w_focused
                : R.dimen.anyplayer2_live_program_slot_w);
        int detailsW = getResources().getDimensionPixelSize(R.dimen.anyplayer2_live_details_slot_w);

        ViewGroup.LayoutParams channelsLp = frameChannelsRv.getLayoutParams();
        // Layout params are written back only when a value changed, avoiding a layout request on
        // every call.
        if (channelsLp.width != channelsW) {
            channelsLp.width = channelsW;
            frameChannelsRv.setLayoutParams(channelsLp);
        }

        LinearLayout.LayoutParams programLp = (LinearLayout.LayoutParams) tvProgramsLl.getLayoutParams();
        // Example: a program left of 400 px, a guide inset plus padding of 40 px and a channel
        // frame of 300 px give a start margin of 60 px after the channel column.
        int programMargin = programLeft - guideInset - channelsW;
        // Weight is forced to 0 so the fixed width is used as is instead of the LinearLayout
        // sharing spare space by weight.
        if (programLp.width != programW || programLp.weight != 0f || programLp.getMarginStart() != programMargin) {
            programLp.width = programW;
            programLp.weight = 0f;
            programLp.setMarginStart(programMargin);
            tvProgramsLl.setLayoutParams(programLp);
        }

        LinearLayout.LayoutParams detailsLp = (LinearLayout.LayoutParams) tvProgramDetailsSv.getLayoutParams();
        if (detailsLp.width != detailsW || detailsLp.weight != 0f) {
            detailsLp.width = detailsW;
            detailsLp.weight = 0f;
            tvProgramDetailsSv.setLayoutParams(detailsLp);
        }
    }

    /**
     * Switches to the programme column: both adapters learn state 3 and the selected channel row
     * is redrawn to show the focus move.
     */
    private void goToPrograms() {
        activeUI = 3;
        channelsAdapter.setActiveUI(activeUI);
        tvProgramsAdapter.setActiveUI(activeUI);
        refreshSelectedChannelRow();
        tvProgramsLl.setVisibility(View.VISIBLE);
        // EPG этого канала уже показан целиком — перезагрузка не нужна
        ChannelItem ch = ChannelsManager.shared().getSelectedChannel();
        // When the shown EPG already belongs to the selected channel and is complete
        // (shownEpgChannelId and shownEpgAll), only the column state is updated; otherwise the
        // programmes are loaded and drawn for the programme column.
        if (ch != null && ch.getId() == shownEpgChannelId && shownEpgAll) setProgramsActiveUI();
        else displayDataTVPrograms(true);
        // Posted so the details are read after the adapter has applied the new data and selection.
        tvProgramsLl.post(() -> showTVProgramDetails(tvProgramsAdapter.getSelectedTVProgram()));
    }

    /**
     * Returns focus to the channel list; setProgramsActiveUI lets the programme side react to the
     * new state 2.
     */
    private void goToChannels() {
        activeUI = 2;
        channelsAdapter.setActiveUI(activeUI);
        refreshSelectedChannelRow();
        setProgramsActiveUI();
    }

    @Override
    protected void bindPointerChannels(AnyPlayer2PointerBridge bridge) {
        // Pointer entry into the channel list moves focus there; a pointer click runs the same
        // center logic as the OK key.
        bridge.bindList(channelsRv, this::enterChannelsByPointer, this::clickChannelByPointer);
    }

    @Override
    protected void refreshChannelsAfterFavorite() {
        if (channelsAdapter != null) channelsAdapter.notifyDataSetChanged();
    }

    @Override
    protected FastRecyclerView pagedList() {
        // The base class's paged list wins when it has one; otherwise paging targets the channel
        // list.
        FastRecyclerView list = super.pagedList();
        return list != null ? list : channelsRv;
    }

    @Override
    protected FastRecyclerView channelsList() {
        return channelsRv;
    }

    private void clickChannelByPointer() {
        // The proceed step selects the checked row through pointerSelect before the channel is
        // opened.
        runChannelCenter(() -> {
            if (channelsRv != null) channelsRv.pointerSelect(channelsRv.getCheckedPos());
        });
    }

    @Override
    protected void clickProgramByPointer() {
        runProgramCenter();
    }

    /**
     * Shared center action for the channel column. It is blocked while the favourites dialog is
     * open. proceed always runs first, and the selected channel is read again afterwards because
     * proceed can move the selection. A channel with a stored password, while isNeedPasswordMain
     * is true, stops the list and opens the password dialog; playback then continues from
     * onPasswordDlgResultDone. Otherwise the selected position becomes current, the group is saved
     * and the channel is played live.
     */
    private void runChannelCenter(Runnable proceed) {
        if (favPswDlgFlag) {
            L.log(LOG_TAG, "runChannelCenter(): CENTER : CHANNELS_UI : favPswDlgFlag = true : -> return", "Channels List", 3);
            return;
        }
        ChannelItem channel = ChannelsManager.shared().getSelectedChannel();
        if (channel == null) {
            proceed.run();
            return;
        }
        proceed.run();

        channel = ChannelsManager.shared().getSelectedChannel();
        if (channel == null) return;

        String password = Project.getProject().getDBManager().getPasswordChannel(channel.getId());
        if (!Utils.isEmpty(password)) {
            if (Project.getProject().getDBManager().isNeedPasswordMain()) {
                L.log(LOG_TAG, "runChannelCenter(): CENTER : CHANNELS_UI : password задан : needPassword = true : -> showPasswordDlg()", "Channels List", 4);
                if (channelsRv != null) channelsRv.stop();
                showPasswordDlg(channel.getId(), channel.getTitle());
                return;
            } else L.log(LOG_TAG, "runChannelCenter(): CENTER : CHANNELS_UI : password задан : needPassword = false", "Channels List", 4);
        }

        // The selected row becomes the current channel before saving the group and playing, since
        // playVideo reads the current channel.
        ChannelsManager.shared().setCurrentChannelByPos(ChannelsManager.shared().getSelectedPos());
        groupsAdapter.saveCurrentGroup();
        playVideo(true, true);
    }

    /**
     * Center action for the programme column; every path returns true, so the key is consumed even
     * when nothing plays. Checks run in order: a current channel, a selected programme, a reminder
     * toggle (which takes precedence), a start not in the future, the programme's channel, archive
     * support for non-live programmes, and the password.
     */
    private boolean runProgramCenter() {
        if (ChannelsManager.shared().getCurrentChannel() == null) {
            L.log(LOG_TAG, "runProgramCenter(): CENTER : TV_PROGRAMS_UI : Error! : getCurrentChannel() = null : -> return", "Channels List", 4);
            return true;
        }
        TVProgramItem tvProgram = tvProgramsAdapter.getSelectedTVProgram();
        if (tvProgram == null) {
            L.log(LOG_TAG, "runProgramCenter(): CENTER : TV_PROGRAMS_UI : Error! : tvProgramItem = null -> return", "Channels List", 4);
            return true;
        }

        // When toggleReminder handles the programme, nothing plays; this check runs before the
        // start-time check.
        if (toggleReminder(tvProgram)) {
            L.log(LOG_TAG, "runProgramCenter(): CENTER : TV_PROGRAMS_UI : reminder toggled", "Channels List");
            return true;
        }

        // Programmes starting after the current time of AnyPlayer2Time cannot be played, so a
        // center press on them only does what the reminder toggle above did.
        if (tvProgram.getStart() > AnyPlayer2Time.nowMs()) {
            L.log(LOG_TAG, "runProgramCenter(): CENTER : TV_PROGRAMS_UI : tvProgram start > dtNow : -> return", "Channels List");
            return true;
        }

        // The channel comes from the programme's own channel id, not from the list selection, so
        // the programme's channel is what becomes current.
        ChannelItem channel = ChannelsManager.shared().getChannelById(tvProgram.getChannelId());
        if (channel == null) {
            L.log(LOG_TAG, "runProgramCenter(): CENTER : TV_PROGRAMS_UI : Error! : channel = null : -> return", "Channels List");
            return true;
        }

        boolean isLive = tvProgram.isLive();
        // A programme that is not live needs a channel with a non-zero getTvgRec to be played from
        // the archive.
        if (!isLive && channel.getTvgRec() == 0) {
            L.log(LOG_TAG, "runProgramCenter(): CENTER : TV_PROGRAMS_UI : no archive : -> return", "Channels List");
            return true;
        }

        // The same channel password rule as on the channels column applies before playback.
        String password = Project.getProject().getDBManager().getPasswordChannel(channel.getId());
        if (!Utils.isEmpty(password) && Project.getProject().getDBManager().isNeedPasswordMain()) {
            L.log(LOG_TAG, "runProgramCenter(): CENTER : TV_PROGRAMS_UI : password задан : -> showPasswordDlg()", "Channels List", 4);
            showPasswordDlg(channel.getId(), channel.getTitle());
            return true;
        }

        ChannelsManager.shared().setCurrentChannel(channel);
        groupsAdapter.saveCurrentGroup();

        // Stored before playVideo, because the archive branch of runPlayVideo reads
        // tvProgramSelected and returns when it is null.
        tvProgramSelected = tvProgram;

        if (isLive) {
            L.log(LOG_TAG, "runProgramCenter(): CENTER : TV_PROGRAMS_UI : -> live", "Channels List");
            playVideo(true, false);
            return true;
        }
        L.log(LOG_TAG, "runProgramCenter(): CENTER : TV_PROGRAMS_UI : -> playVideo()", "Channels List");
        playVideo(false, false);
        return true;
    }

    /**
     * Pointer entry into the channel column: no-op when already there; closes the menu or the
     * groups column when they are open; from any other state goes back to channels.
     */
    private void enterChannelsByPointer() {
        if (activeUI == 2) {
            return;
        }
        if (activeUI == 11) {
            closeSectionMenuToChannels();
            return;
        }
        if (activeUI == 1) {
            closeGroupsColumnToChannels();
            return;
        }
        goToChannels();
    }

    /**
     * activeUI is set first so the adapters, the groups slide and the hint all see state 2.
     */
    private void closeGroupsColumnToChannels() {
        activeUI = 2;
        cancelGroupApply();
        channelsAdapter.setActiveUI(activeUI);
        tvProgramsAdapter.setActiveUI(activeUI);
        slideGroupsColumn(false);
        refreshSelectedChannelRow();
        renderLiveHint();
    }

    // Back из колонки групп возвращает к каналам.
    @Override
    protected void closeGroupsToChannels() {
        closeGroupsColumnToChannels();
    }

    /**
     * Переход указателем в колонку программ.
     */
    @Override
    protected void enterProgramsByPointer() {
        // Pointer entry into the programme column: from the date rail it leaves to state 3, from
        // details it just switches to 3; from groups or the section menu those are closed first,
        // and then the programme column opens.
        if (activeUI == 3) {
            return;
        }
        if (activeUI == 7 || activeUI == 6) {
            if (activeUI == 7) {
                leaveDateRail(3);
            } else {
                activeUI = 3;
                channelsAdapter.setActiveUI(activeUI);
                tvProgramsAdapter.setActiveUI(activeUI);
            }
            return;
        }
        if (activeUI == 1) {
            cancelGroupApply();
            slideGroupsColumn(false);
        }
        if (activeUI == 11 && sectionMenuV != null) {
            sectionMenuV.hideNow();
        }
        goToPrograms();
    }

    /**
     * Only redraws a row inside the adapter's range, so a selected position of -1 or one past a
     * list that has shrunk is skipped.
     */
    private void refreshSelectedChannelRow() {
        int pos = ChannelsManager.shared().getSelectedPos();
        if (pos >= 0 && pos < channelsAdapter.getItemCount()) {
            channelsAdapter.notifyItemChanged(pos);
        }
    }

    /** Шаг прокрутки описания программы с наложением 24dp. */
    private void scrollProgramDetails(boolean up) {
        if (tvProgramDetailsSv == null) return;
        // The 24 dp overlap is converted to pixels for the current density and passed with the
        // direction to ProgramDetailsScrollPolicy.scrollTarget, which supplies the new vertical
        // offset.
        final int overlapPx = Utils.dpToPixels(24);
        int target = ProgramDetailsScrollPolicy.scrollTarget(tvProgramDetailsSv, up, overlapPx);
        tvProgramDetailsSv.scrollTo(0, target);
    }

    /**
     * Key routing in layers: search (10), date rail (7), section menu (11) and live search (12)
     * take every key; then onRemoteKey and onGroupsNavigationKey may consume it; then the switch
     * handles Back, D-pad and center per state. Most actions run on ACTION_UP, while ACTION_DOWN
     * is usually forwarded to a list so held keys keep scrolling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean rv = false;
        // The finally block runs even for the early returns of the layer branches, so hints are
        // redrawn after every key release.
        try {
            int keyCode = event.getKeyCode();
            int action = event.getAction();
            if (activeUI == 10) {
                // In search mode Enter only moves focus to the search field; every other key goes
                // to the field itself.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (searchEt != null) searchEt.requestFocus();
                    return true;
                }
                return searchEt.dispatchKeyEvent(event);
            }
            if (activeUI == 7) {
                return onDateRailKey(event);
            }
            if (activeUI == 11) {
                return onSectionMenuKey(event);
            }
            if (activeUI == 12) {
                return onLiveSearchKey(event);
            }
            if (onRemoteKey(event)) {
                return true;
            }
            if (onGroupsNavigationKey(event)) {
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    // Back and Escape act on release only; the press returns false.
                    if (action == KeyEvent.ACTION_UP) {
                        rv = handleBack();
                        break;
                    } else {
                        rv = false;
                        break;
                    }
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (action == KeyEvent.ACTION_UP) {
                        if (channelsRv == null) {
                            rv = false;
                            break;
                        } else if (activeUI == 2) {
                            rv = openGroup(event);
                            break;
                        } else if (activeUI == 3) {
                            // из списка программ — возврат к каналам
                            goToChannels();
                            // After returning to channels, the same key is also passed to the
                            // programme list.
                            if (smartProgramsRv != null) smartProgramsRv.dispatchKeyEvent(event);
                            rv = true;
                            break;
                        } else if (activeUI == 6) {
                            if (dateRailRv.getVisibility() == View.VISIBLE) {
                                enterDateRail();
                                rv = true;
                                break;
                            }
                            activeUI = 3;
                            channelsAdapter.setActiveUI(activeUI);
                            tvProgramsAdapter.setActiveUI(activeUI);
                            rv = true;
                            break;
                        } else if (activeUI == 1) {
                            openSectionMenu();
                            rv = true;
                            break;
                        }
                    } else if (action == KeyEvent.ACTION_DOWN) {
                        rv = false;
                        break;
                    }
                    rv = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (action == KeyEvent.ACTION_UP) {
                        if (channelsRv == null) {
                            rv = false;
                            break;
                        } else if (activeUI == 2) {
                            // From channels the right key opens the programme column and is also
                            // forwarded to the channel list.
                            goToPrograms();
                            rv = returnDKE(event);
                            break;
                        } else if (activeUI == 1) {
                            // Same steps as closeGroupsColumnToChannels except renderLiveHint,
                            // which the finally block runs on this ACTION_UP anyway.
                            activeUI = 2;
                            cancelGroupApply();
                            channelsAdapter.setActiveUI(activeUI);
                            tvProgramsAdapter.setActiveUI(activeUI);
                            slideGroupsColumn(false);
                            refreshSelectedChannelRow();
                            rv = true;
                            break;
                        } else if (activeUI == 3) {
                            // From the programme column the right key goes to the date rail when
                            // visible, else shows details; a null selected programme is logged and
                            // the key still consumed.
                            if (dateRailRv.getVisibility() == View.VISIBLE) {
                                enterDateRail();
                                rv = true;
                                break;
                            }
                            TVProgramItem tvProgramItem = tvProgramsAdapter.getSelectedTVProgram();
                            if (tvProgramItem == null) {
                                L.log(LOG_TAG, "onRightKeyUp(): UP : TV_PROGRAMS_UI : Error! : item = null", "Channels List", 4);
                                rv = true;
                                break;
                            }
                            showTVProgramDetails(tvProgramItem);
                            // Short details stay in state 3; only scrollable details move focus
                            // into state 6.
                            if (!isDetailsScrollable()) {
                                rv = true;
                                break;
                            }
                            activeUI = 6;
                            renderLiveHint();
                            rv = true;
                            break;
                        }
                    } else if (action == KeyEvent.ACTION_DOWN) {
                        rv = false;
                        break;
                    }
                    rv = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (action == KeyEvent.ACTION_UP) {
                        if (activeUI == 2) {
                            rv = returnDKE(event);
                        } else if (activeUI == 3) {
                            if (smartProgramsRv != null) smartProgramsRv.dispatchKeyEvent(event);
                            // Both refreshes are posted so they read the programme list after it
                            // has handled the key and moved its selection.
                            tvProgramsLl.post(() -> refreshTVProgramDetails());
                            tvProgramsLl.post(() -> syncDateRail());
                            rv = true;
                        } else if (activeUI == 6) {
                            scrollProgramDetails(true);
                            rv = true;
                        } else if (activeUI == 1) {
                            if (groupsRv != null) groupsRv.dispatchKeyEvent(event);
                            // On release in the groups column the key is first given to the group
                            // list, and gotoSearch's result becomes the return value.
                            rv = gotoSearch();
                        }
                    } else if (action == KeyEvent.ACTION_DOWN) {
                        if (activeUI == 2) {
                            // The EPG timer is stopped on each press in the channel list; the
                            // recycler delegate restarts it 250 ms after scrolling stops when a
                            // refresh is pending.
                            stopTimerShowTVPrograms();
                            rv = returnDKE(event);
                        } else if (activeUI == 1) {
                            if (groupsRv != null) groupsRv.dispatchKeyEvent(event);
                            rv = true;
                        } else if (activeUI == 3) {
                            if (smartProgramsRv != null) smartProgramsRv.dispatchKeyEvent(event);
                            rv = true;
                        } else rv = false;
                    } else rv = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (action == KeyEvent.ACTION_UP) {
                        if (activeUI == 2) {
                            rv = returnDKE(event);
                        } else if (activeUI == 3) {
                            if (smartProgramsRv != null) smartProgramsRv.dispatchKeyEvent(event);
                            tvProgramsLl.post(() -> refreshTVProgramDetails());
                            tvProgramsLl.post(() -> syncDateRail());
                            rv = true;
                        } else if (activeUI == 6) {
                            scrollProgramDetails(false);
                            rv = true;
                        } else if (activeUI == 1) {
                            if (groupsRv == null) rv = false;
                            else {
                                // The checked group position is recorded before the group list
                                // handles the key, so currentCheckedPos holds the position from
                                // before the move.
                                currentCheckedPos = groupsRv.getCheckedPos();
                                groupsRv.dispatchKeyEvent(event);
                                rv = true;
                            }
                        } else rv = false;
                    } else if (action == KeyEvent.ACTION_DOWN) {
                        if (activeUI == 2) {
                            stopTimerShowTVPrograms();
                            rv = returnDKE(event);
                        } else if (activeUI == 1) {
                            if (groupsRv != null) rv = groupsRv.dispatchKeyEvent(event);
                            else rv = true;
                        } else if (activeUI == 3) {
                            if (smartProgramsRv != null) smartProgramsRv.dispatchKeyEvent(event);
                            rv = true;
                        } else rv = false;
                    } else rv = false;
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Center on release: in channels the long-press timer is cleared and the
                    // channel is opened (forwarding the key to the list as proceed); in programmes
                    // runProgramCenter decides; in groups runGroupCenter runs with the group list
                    // forwarding.
                    if (action == KeyEvent.ACTION_UP) {
                        if (activeUI == 2) {
                            centerKeyDownTime = 0;
                            runChannelCenter(() -> returnDKE(event));
                            rv = true;
                            break;
                        } else if (activeUI == 3) {
                            rv = runProgramCenter();
                            break;
                        } else if (activeUI == 1) {
                            centerKeyDownTime = 0;
                            runGroupCenter(() -> {
                                if (groupsRv != null) groupsRv.dispatchKeyEvent(event);
                            });
                            rv = true;
                            break;
                        }
                    } else if (action == KeyEvent.ACTION_DOWN) {
                        // Long-press detection through key repeat: the first press stores the time
                        // and is forwarded; repeats under 600 ms are swallowed; the first repeat
                        // after more than 600 ms opens the favourites dialog. Example: a press at
                        // 1000 ms and repeats at 1050 ... 1650 ms give 650 > 600, so the dialog
                        // opens. It sets favPswDlgFlag, so the following release does not also
                        // play the channel.
                        if (activeUI == 2) {
                            ChannelItem channel = ChannelsManager.shared().getSelectedChannel();
                            if (channel == null) {
                                rv = returnDKE(event);
                                break;
                            }
                            // With no selected channel the press is only forwarded and no timing
                            // starts.
                            if (centerKeyDownTime != 0) {
                                if (System.currentTimeMillis() - centerKeyDownTime > 600) {
                                    centerKeyDownTime = 0;
                                    L.log(LOG_TAG, "dispatchKeyEvent(): DOWN : CENTER : CHANNELS_UI : channel last = " + Utils.getCIN(channel), "Channels List");
                                    channel = ChannelsManager.shared().getSelectedChannel();
                                    L.log(LOG_TAG, "dispatchKeyEvent(): DOWN : CENTER : CHANNELS_UI : channel selected = " + Utils.getCIN(channel), "Channels List");
                                    L.log(LOG_TAG, "dispatchKeyEvent(): DOWN : CENTER : CHANNELS_UI : -> showFavoritesDlg()", "Channels List", 4);
                                    showFavoritesDlg(channel);
                                    rv = returnDKE(event);
                                    break;
                                }
                                rv = true;
                                break;
                            }
                            centerKeyDownTime = System.currentTimeMillis();
                            rv = returnDKE(event);
                            break;
                        } else if (activeUI == 1) {
                            // Same long-press rule for groups: after 600 ms the group password
                            // dialog opens, but only for groups that
                            // ChannelActionsPolicy.groupHasActions accepts, given the "Все каналы"
                            // and "favorites_channels" titles.
                            if (centerKeyDownTime != 0) {
                                if (System.currentTimeMillis() - centerKeyDownTime > 600) {
                                    centerKeyDownTime = 0;
                                    GroupItem groupItem = groupsAdapter.getCheckedGroup();
                                    if (groupItem == null) {
                                        L.log(LOG_TAG, "dispatchKeyEvent(): DOWN : CENTER : GROUPS_UI : Error! : group = null", "Channels List", 4);
                                        rv = true;
                                        break;
                                    }
                                    if (!ChannelActionsPolicy.groupHasActions(groupItem.getTitle(),
                                            "Все каналы", "favorites_channels")) {
                                        L.log(LOG_TAG, "dispatchKeyEvent(): DOWN : CENTER : GROUPS_UI : no actions : -> return", "Channels List", 4);
                                        rv = true;
                                        break;
                                    }
                                    L.log(LOG_TAG, "dispatchKeyEvent(): DOWN : CENTER : centerKeyDownTime = " + centerKeyDownTime + " : GROUPS_UI : -> showPasswordGroupsDlg()", "Channels List", 4);
                                    showPasswordGroupsDlg(groupItem.getTitle());
                                    rv = true;
                                    break;
                                }
                                rv = true;
                                break;
                            }
                            // The first press in the groups column is also forwarded so the group
                            // list can react to it.
                            centerKeyDownTime = System.currentTimeMillis();
                            if (groupsRv != null) {
                                groupsRv.dispatchKeyEvent(event);
                            }
                            rv = true;
                            break;
                        } else {
                            rv = false;
                            break;
                        }
                    } else {
                        rv = false;
                        break;
                    }
                default:
                    rv = false;
                    break;
            }
        } finally {
            // подсказки обновляются после любого отпускания клавиши
            if (event.getAction() == KeyEvent.ACTION_UP) {
                renderLiveHint();
            }
        }
        return rv;
    }

    /**
     * Closes one overlay layer and sets the state beneath: groups and programmes return to
     * channels (2), details return to programmes (3), the date rail leaves to 3; unknown layers
     * return false so the caller can handle them.
     */
    @Override
    protected boolean closeLayer(Layer layer) {
        switch (layer) {
            case LIVE_SEARCH:
                return closeLiveSearchLayer();
            case MENU:
                closeSectionMenu();
                return true;
            case GROUPS:
                activeUI = 2;
                tvProgramsAdapter.setActiveUI(activeUI);
                channelsAdapter.setActiveUI(activeUI);
                slideGroupsColumn(false);
                refreshSelectedChannelRow();
                return true;
            case PROGRAMS:
                activeUI = 2;
                channelsAdapter.setActiveUI(activeUI);
                refreshSelectedChannelRow();
                setProgramsActiveUI();
                return true;
            case DETAILS:
                activeUI = 3;
                channelsAdapter.setActiveUI(activeUI);
                tvProgramsAdapter.setActiveUI(activeUI);
                return true;
            case DATE_RAIL:
                leaveDateRail(3);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean handleBackAtRoot() {
        ChannelsManager.shared().onBack();
        leaveChannels();
        return true;
    }

    /**
     * Forwards a key to the channel list and reports whether it was handled; without the list it
     * reports false.
     */
    private boolean returnDKE(KeyEvent event) {
        if (channelsRv != null) {
            return channelsRv.dispatchKeyEvent(event);
        }
        return false;
    }

    @Override
    public void channelsNotifyDataSetChanged(Boolean scroll) {
        channelsAdapter.notifyDataSetChanged();
        if (scroll) channelsScroll();
    }

    /**
     * With a current channel its name and favourite state fill the programme header; with none the
     * name is cleared and the category, separator and archive labels are hidden. The programme
     * column is made visible either way.
     */
    void updateActiveChannelInfo() {
        ChannelItem channel = ChannelsManager.shared().getCurrentChannel();
        ChannelItem selectedChannel = ChannelsManager.shared().getCurrentChannel();
        if (channel != null && ChannelsManager.shared().getCurrentChannel() != null && channel.getId() != ChannelsManager.shared().getCurrentChannel().getId()) {
            showChannelNameAndFavorite(channel);
        } else if (selectedChannel != null) {
            showChannelNameAndFavorite(selectedChannel);
        } else {
            programHeaderNameTv.setText("");
            programHeaderCategoryTv.setVisibility(View.GONE);
            programHeaderSepTv.setVisibility(View.GONE);
            programHeaderArchiveTv.setVisibility(View.GONE);
        }
        tvProgramsLl.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses what to play for the current channel. isCurrent is true from the channel center and
     * the password result, both always with isLive true; it is false from the programme center and
     * the archive dialog. On the channel already playing, an archive request plays
     * tvProgramSelected, a live request while an archive URL is set switches to the live
     * programme, and a live request otherwise just leaves the screen. Example: pressing center on
     * a past programme of the channel already playing gives playVideo(false, false) and then
     * archive playback of that programme.
     */
    private void playVideo(boolean isLive, boolean isCurrent) {
        // With no adapter or an empty list nothing can play; the remembered programme is dropped
        // so it is not reused later.
        if (channelsAdapter == null || ChannelsManager.shared().getChannelsQty() == 0) {
            L.log(LOG_TAG, "playVideo(): #1 : Error! : channelsAdapter = null || channels qty = 0 : -> return", "Channels List", 4);
            clearSelected();
            return;
        }
        ChannelItem channel = ChannelsManager.shared().getCurrentChannel();
        if (channel == null) {
            L.log(LOG_TAG, "playVideo(): #2 : channel = null : -> return", "Channels List", 4);
            clearSelected();
            return;
        }

        if (!isCurrent) {
            if (isPlayingChannel(channel)) {
                if (!isLive) {
                    L.log(LOG_TAG, "playVideo(): #6 : !isLive : -> runPlayVideo(tvProgramSelected, false)", "Channels List");
                    runPlayVideo(tvProgramSelected, false);
                    return;
                }
                TVProgramItem tvProgramLive = channel.getTVProgramLive();
                // A non-empty archive URL on the player means it is on an archive of this channel,
                // so a live request has to restart live playback.
                if (!isEmpty(player.getUrlArchive())) {
                    L.log(LOG_TAG, "playVideo(): #7 : urlArchive != null : -> runPlayVideo(tvProgramLive, true)", "Channels List");
                    runPlayVideo(tvProgramLive, true);
                    return;
                }
                L.log(LOG_TAG, "playVideo(): #8 : -> back(act)", "Channels List");
                clearSelected();
                leaveChannels();
                return;
            }
            L.log(LOG_TAG, "playVideo(): #4 : " + Utils.getCIN(channel) + " -> ", "Channels List");
            if (!isLive) {
                L.log(LOG_TAG, "playVideo(): #4_0 : !isLive : -> runPlayVideo(tvProgramSelected, false)", "Channels List");
                runPlayVideo(tvProgramSelected, false);
                return;
            }
            TVProgramItem tvProgramLive = channel.getTVProgramLive();
            L.log(LOG_TAG, "playVideo(): #4_1 : -> runPlayVideo(tvProgramLive, isLive)", "Channels List");
            runPlayVideo(tvProgramLive, true);
            return;
        }
        if (isPlayingChannel(channel)) {
            if (!isLive) {
                L.log(LOG_TAG, "playVideo(): #6 : !isLive : -> runPlayVideo(tvProgramSelected, false)", "Channels List");
                runPlayVideo(tvProgramSelected, false);
                return;
            }
            TVProgramItem tvProgramLiveX = channel.getTVProgramLive();
            if (!isEmpty(player.getUrlArchive())) {
                L.log(LOG_TAG, "playVideo(): #7 : urlArchive != null : -> runPlayVideo(tvProgramLive, true)", "Channels List");
                runPlayVideo(tvProgramLiveX, true);
                return;
            }
            L.log(LOG_TAG, "playVideo(): #8 : -> back(act)", "Channels List");
            clearSelected();
            leaveChannels();
            return;
        }

        // With isCurrent true this channel is not playing yet, and the live programme is played
        // with the given isLive.
        L.log(LOG_TAG, "playVideo(): #5 : -> runPlayVideo(tvProgramLive, isLive)", "Channels List");
        TVProgramItem tvProgramLive = channel.getTVProgramLive();
        runPlayVideo(tvProgramLive, isLive);
    }

    /**
     * Starts playback and leaves the screen. Live needs only the player; archive needs
     * tvProgramSelected set, otherwise the selection is cleared and the screen stays. For archive,
     * pause is cleared and the programme's start and stop are handed to the player before
     * playVideoArchive.
     */
    private void runPlayVideo(TVProgramItem tvProgram, boolean isLive) {
        if (player == null) return;

        if (isLive) {
            L.log(LOG_TAG, "runPlayVideo(): LIVE : " + Utils.getShortTvProgramTitle(tvProgram) + " : -> playVideoLive()", "Channels List");
            player.playVideoLive("channels list runPlayVideo()", true);
            clearSelected();
            leaveChannels();
            return;
        }
        if (tvProgramSelected == null) {
            L.log(LOG_TAG, "runPlayVideo(): ARCHIVE : Error! : tvProgramSelected = null : -> return", "Channels List", 4);
            clearSelected();
            return;
        }
        L.log(LOG_TAG, "runPlayVideo(): ARCHIVE : " + Utils.getShortTvProgramTitle(tvProgram) + " : -> playVideoArchive()", "Channels List");
        player.setPauseFlag(false);
        player.setVideoTime(tvProgram.getStart(), "Channels runPlayVideo()");
        player.setVideoTimeEnd(tvProgram.getStop());
        player.setTVProgramStart(tvProgram.getStart());
        player.playVideoArchive("runPlayVideo()", true);
        clearSelected();
        leaveChannels();
    }

    /**
     * Dropping the remembered programme means a later archive request without a new selection
     * stops at the tvProgramSelected check in runPlayVideo.
     */
    private void clearSelected() {
        tvProgramSelected = null;
    }

    /**
     * Opens the favourites and password dialog for a channel. favPswDlgFlag is raised only once
     * the dialog is really shown, and it blocks runChannelCenter until onFavoritesDlgResult clears
     * it.
     */
    public void showFavoritesDlg(ChannelItem channel) {
        if (channel == null) return;
        FragmentActivity act = getActivity();
        if (act == null) return;

        favPswDlgFlag = true;
        FavoritesDlgFragment.IFavoritesDlgFragment listener = ChannelsListFragment.this::onFavoritesDlgResult;
        FavoritesDlgFragment fragmentDlg = FavoritesDlgFragment.newInstance(channel.getId(), channel.getTitle(), listener);
        fragmentDlg.show(act.getSupportFragmentManager(), "FavoritesDlgFragment");
    }

    /**
     * Callback по закрытии диалога избранного.
     */
    private void onFavoritesDlgResult(int channelId, boolean favoriteChanged, boolean passwordChanged, String password) {
        L.log(LOG_TAG, "onFavoritesDlgResult(): channelId = " + channelId
                + " : fav = " + favoriteChanged
                + " : psw changed = " + passwordChanged
                + " : psw " + PasswordLogStatus.of(password), "Channels List");
        ChannelItem actualChannel = null;
        int pos = -1;

        favPswDlgFlag = false;
        centerKeyDownTime = 0;

        // A channel id of 0 returns before any password or favourite change is applied.
        if (channelId == 0) return;

        if (passwordChanged) {

            ChannelItem channelPsw = ChannelsManager.shared().setPasswordChannelAll(channelId, password);
            // When setPasswordChannelAll returns null the method returns here, before the
            // favourite branch runs.
            if (channelPsw == null) return;

            L.log(LOG_TAG, "onFavoritesDlgResult(): password " + PasswordLogStatus.of(channelPsw.getPassword()) + " : channel = " + Utils.getCIN(channelPsw), "Channels List");

            pos = ChannelsManager.shared().getChannelPosById(channelId);
            if (pos != -1) {
                ChannelItem channelCur = ChannelsManager.shared().getChannelByPos(pos);
                // The object at the channel's list position can differ from the one the manager
                // returned; it gets the password too so the visible row matches.
                if (channelCur != null && channelCur != channelPsw) {
                    channelCur.setPassword(password);
                }
            }

            if (channelsAdapter == null || programHeaderNameTv == null) return;

            actualChannel = channelPsw;
            showChannelNameAndFavorite(actualChannel);

            channelsAdapter.notifyDataSetChanged();
        }

        if (favoriteChanged) {
            ChannelItem channelFav = ChannelsManager.shared().setFavoriteChannelAll(channelId);
            if (channelFav == null) return;

            L.log(LOG_TAG, "onFavoritesDlgResult(): isFavorite = " + channelFav.isFavorite() + " : " + Utils.getCIN(channelFav), "Favorites");
            if (channelsAdapter == null || programHeaderNameTv == null) return;

            actualChannel = channelFav;

            if (groupsAdapter != null) groupsAdapter.refreshFavoriteGroups();

            // в открытой группе «Избранное» канал убран из избранного — удаляем его из списка
            if (groupsAdapter.currentGroup.contentEquals("favorites_channels") && !actualChannel.isFavorite()) {
                // The channel left the favourites and the open group is favorites_channels, so its
                // row is removed from the current list, the list and its empty state are redrawn,
                // the EPG load restarts and the list scrolls to the current position.
                pos = ChannelsManager.shared().getChannelPosById(channelId);
                if (pos == -1) {
                    L.log(LOG_TAG, "onFavoritesDlgResult(): Error! : pos = -1 : channelId = " + channelId, "Favorites");
                    return;
                }

                ChannelsManager.shared().removeChannelByPos(pos);
                channelsAdapter.notifyDataSetChanged();
                showChannelsAdapter();
                startTimerShowTVPrograms();
                channelsScrollAfterChangeGroup();
            } else {
                showChannelNameAndFavorite(actualChannel);
                channelsAdapter.notifyDataSetChanged();
            }
        }
    }

    /** Guide/EPG-состояние пустого активного списка Live TV. */
    private void renderEmptyActiveListHint(boolean empty) {
        // No title means no hint: that is the case for a non-empty list and for any active list
        // view for which EmptyActiveListHint returns null.
        String title = empty
                ? EmptyActiveListHint.titleOf(ChannelsManager.shared().activeListView())
                : null;
        if (title == null) {
            emptyHintTv.setVisibility(View.GONE);
            return;
        }
        emptyHintTv.setText(getStringUI(R.string.anyplayer2_live_active_list_empty, title));
        emptyHintTv.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the channels header, then shows either the channel and programme lists or, for
     * zero channels, the nothing-found text and empty hint with a cleared programme header and no
     * archive notice.
     */
    private void showChannelsAdapter() {
        renderChannelsHeader();
        if (ChannelsManager.shared().getChannelsQty() == 0) {
            channelsRv.setVisibility(View.GONE);
            nothingFoundTv.setVisibility(View.VISIBLE);
            renderEmptyActiveListHint(true);
            smartProgramsRv.setVisibility(View.GONE);
            programHeaderNameTv.setText("");
            programHeaderCategoryTv.setVisibility(View.GONE);
            programHeaderSepTv.setVisibility(View.GONE);
            programHeaderArchiveTv.setVisibility(View.GONE);
            renderNoArchiveNotice(null);
            return;
        }
        channelsRv.setVisibility(View.VISIBLE);
        nothingFoundTv.setVisibility(View.GONE);
        renderEmptyActiveListHint(false);
        smartProgramsRv.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPasswordDlgResultDone() {
        if (channelsRv != null) channelsRv.selectCheckedItem();
        ChannelsManager.shared().setCurrentChannelByPos(ChannelsManager.shared().getSelectedPos());
        groupsAdapter.saveCurrentGroup();
        playVideo(true, true);
    }

    private void channelsScroll() {
        prepareChannels();
    }

    /**
     * Can be reached off the UI thread: the redraw is posted with runOnUiThread and skipped when
     * the fragment has no activity. It only redraws when the new live title is non-empty and
     * differs from the channel's current live title.
     */
    private synchronized void updateLiveChannel(ChannelItem channel, TVProgramItem live) {
        if (channel.getTVProgramLive() != null) {
            String liveTV = live.getTitle();
            if (!Utils.isEmpty(liveTV) && !channel.getTVProgramLive().getTitle().contentEquals(liveTV)) {
                Activity act = getActivity();
                if (act == null) return;
                act.runOnUiThread(() -> channelsAdapter.notifyDataSetChanged());
            }
        }
    }

    /**
     * Builds the channel list: item animations are turned off, the size is fixed, the adapter is
     * attached before prepareChannels applies positions, and createPoints then builds the
     * fast-scroll points.
     */
    private void initChannelsAdapter() {
        frameChannelsRv.setVisibility(View.VISIBLE);
        renderListFocusGeometry();
        channelsAdapter = new ChannelsAdapter(getActivity());
        channelsAdapter.setActiveUI(activeUI);
        channelsRv.setLayoutManager(new FastLinearLayoutManager(getActivity()));
        channelsRv.setItemAnimator(null);
        channelsRv.setHasFixedSize(true);
        channelsRv.setItemViewCacheSize(14);
        channelsRv.setAdapter(channelsAdapter);
        channelsRv.setReverseOn(false);
        channelsRv.setStandardDpadNavigation(true);
        prepareChannels();
        createPoints();

        channelsRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
            @Override
            public void selectItem(int pos, int coll, boolean select) {
            }

            @Override
            public void checkItem(int pos, int coll, boolean check, boolean byTimer) {
                // Positions outside the manager's channel count are ignored, so a stale index
                // after a list change cannot select a missing channel.
                if (pos < 0 || pos >= ChannelsManager.shared().getChannelsQty()) return;

                ChannelsManager.shared().setSelectedChannelByPos(pos);
                renderChannelsHeader();
                // A checked row marks the EPG as needing a refresh and stops the pending load,
                // leaving the reload to stopScrolling.
                if (check) {
                    channelEpgRefreshPending = true;
                    stopTimerShowTVPrograms();
                }
            }

            @Override
            public void showFastScroll(boolean show, double y) {
                if (channelsScrollIndicatorV == null) return;
                boolean channelsListVisible = show && frameChannelsRv != null
                        && frameChannelsRv.getVisibility() == View.VISIBLE;
                // The indicator is only shown while the channel frame is visible; its size comes
                // from the share of the list on screen.
                channelsScrollIndicatorV.render(channelsListVisible, y, LiveScrollIndicator.visibleFraction(channelsRv));
            }

            @Override
            public void navigateFastCursor(double y, boolean cast_to_page) {
            }

            @Override
            public void setItemsUpDownPos(int up_pos, int down_pos) {
            }

            @Override
            public void startScrolling() {
                // Scrolling stops the EPG timer, so programmes are not loaded for every row
                // passed.
                channelListNavigationInProgress = true;
                channelEpgRefreshPending = true;
                stopTimerShowTVPrograms();
            }

            @Override
            public void stopScrolling() {
                // EPG обновляется один раз после остановки прокрутки
                channelListNavigationInProgress = false;
                // Together with startScrolling, this loads the EPG once, 250 ms after the list
                // comes to rest, instead of once per row.
                if (channelEpgRefreshPending) {
                    startTimerShowTVPrograms(250);
                }
            }

            @Override public void leftDown() { }
        });
    }

    /**
     * After a group change both the check mark and the scroll go to the current (playing)
     * position, not the selected one.
     */
    private void channelsScrollAfterChangeGroup() {
        channelsRv.updateIndexes();
        channelsRv.setCheckedPos(ChannelsManager.shared().getCurrentPos());
        channelsRv.scrollToPosition(ChannelsManager.shared().getCurrentPos());
    }

    /**
     * Number of fast-scroll points: the screen height minus 138 dp, divided by a 71 dp row, gives
     * the rows per screen, and the channel count is divided by that, all in integer math. Example
     * at 1 px per dp: 1080 - 138 = 942, 942 / 71 = 13 rows, so 500 channels give 38 points.
     */
    int getPoints() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int heightPixels = dm.heightPixels - Utils.dpToPixels(138);
        int display_count = heightPixels / Utils.dpToPixels(71);
        return ChannelsManager.shared().getChannelsQty() / display_count;
    }

    /**
     * Only lists at or above MIN_CHANNELS_FOR_FAST_SCROLL get a page size: channels per point,
     * truncated, so 500 / 38 = 13.16 gives a page of 13 rows.
     */
    void setScrollerPage() {
        if (ChannelsManager.shared().getChannelsQty() >= IConstants.MIN_CHANNELS_FOR_FAST_SCROLL) {
            float pointsListSize = getPoints();
            float items_per_group = (float) ChannelsManager.shared().getChannelsQty() / pointsListSize;
            channelsRv.setPage((int) items_per_group);
        }
    }

    /**
     * The current channel gets the check mark and the selected one gets focus and the scroll; the
     * indexes are rebuilt first so both positions refer to the current list.
     */
    void prepareChannels() {
        int cur_pos = ChannelsManager.shared().getCurrentPos();
        final int sel_pos = ChannelsManager.shared().getSelectedPos();

        channelsRv.updateIndexes();

        channelsRv.setCheckedPos(cur_pos);
        channelsRv.setSelectedPos(sel_pos);
        channelsRv.scrollToPosition(sel_pos);
        // The scroll is repeated 1 ms later on the main loop; the null check covers the view being
        // gone by then.
        channelsRv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (channelsRv!= null)
                    channelsRv.scrollToPosition(sel_pos);
            }
        }, 1);


        setScrollerPage();
    }

    @Override
    protected void displayGroupChannels() {
        super.displayGroupChannels();
        if (channelsAdapter == null || groupsV == null) return;

        activeUI = 2;
        channelsAdapter.setActiveUI(activeUI);
        tvProgramsAdapter.setActiveUI(activeUI);
        slideGroupsColumn(false);
        showChannelsAdapter();
        startTimerShowTVPrograms();
        channelsScrollAfterChangeGroup();
    }

    @Override
    protected void applyGroupChannelsKeepFocus() {
        super.applyGroupChannelsKeepFocus();
        if (channelsAdapter == null) return;
        showChannelsAdapter();
        startTimerShowTVPrograms();
        channelsScrollAfterChangeGroup();
    }

    @Override
    protected void channelsAfterSearchBackKey() {
        if (channelsAdapter == null || groupsV == null) return;

        channelsAdapter.setActiveUI(activeUI);
        tvProgramsAdapter.setActiveUI(activeUI);
        showChannelsAdapter();
        startTimerShowTVPrograms();
        channelsScrollAfterChangeGroup();
    }

    /**
     * Remembers the programme, then asks whether to start from the beginning: fromStart true gives
     * playVideo(false, false), an archive run of that programme; false gives playVideo(true,
     * false), live playback.
     */
    private void showArchiveStartDlg(TVProgramItem tvProgram) {
        if (getActivity() == null) return;
        if (tvProgram == null) return;

        tvProgramSelected = tvProgram;
        ArchiveStartDlgFragment.newInstance(
                tvProgram.getTitle(),
                tvProgram.getStart(),
                fromStart -> {
                    L.log(LOG_TAG, "showArchiveStartDlg(): fromStart = " + fromStart + " : -> playVideo()", "Channels List");
                    playVideo(!fromStart, false);
                }
        ).show(getActivity().getSupportFragmentManager(), "ArchiveStartDlgFragment");
    }

    /**
     * Tints the EPG spinner with the theme accent; skipped when the view is not bound.
     */
    private void renderEpgLoading() {
        if (tvProgramLoadingPb == null) return;
        tvProgramLoadingPb.setIndeterminateTintList(
                ColorStateList.valueOf(AnyPlayer2Theme.accent()));
    }

    @Override
    protected NicePlayerGuideCommandBar liveHintView() {
        return liveHintTv;
    }

    @Override
    protected View liveContentView() {
        return mainLl;
    }

    @Override
    protected void renderLiveHint() {
        if (liveHintTv == null) {
            return;
        }
        // подсказками владеет открытый поверх слой
        if (layerOwnsHint()) {
            return;
        }
        renderGuideCommands(false, false);
    }

    @Override
    protected void openProgrammeFromHint() {
        goToPrograms();
    }

    /**
     * The left label shows the active group's title; the right one comes from liveHeaderRight with
     * the selected position and the channel count.
     */
    private void renderChannelsHeader() {
        if (channelsHeaderLeftTv == null || channelsHeaderRightTv == null) return;
        channelsHeaderLeftTv.setText(ChannelsManager.groupTitle(liveHeaderGroup()));
        channelsHeaderRightTv.setText(liveHeaderRight(ChannelsManager.shared().getSelectedPos(), ChannelsManager.shared().getChannelsQty()));
    }

    /**
     * Builds the fast-scroll marks for lists at or above the threshold. Each mark i is the first
     * row of its page, i times channels per point, truncated. Example: 500 channels and 38 points
     * give 13.16 per point and marks 0, 13, 26, 39 and so on, in an array of 39 entries.
     */
    void createPoints() {
        if (ChannelsManager.shared().getChannelsQty() == 0) {
            return;
        }
        if (ChannelsManager.shared().getChannelsQty() >= IConstants.MIN_CHANNELS_FOR_FAST_SCROLL) {
            float pointsListSize = getPoints();
            float items_per_group = (float) ChannelsManager.shared().getChannelsQty() / pointsListSize;
            float ph = Utils.dpToPixels(15) * pointsListSize;
            // The height is 15 dp per point, so the marks are only rebuilt when the point count
            // changes; the page size is still set on every call.
            if (ph != pointsHeight) {
                pointsHeight = ph;
                int[] points = new int[(int) pointsListSize + 1];
                for (int i = 0; i <= pointsListSize; i++) {
                    points[i] = (int) ((float) i * items_per_group);
                }
                channelsRv.setPoints(points);
            }
            channelsRv.setPage((int) items_per_group);
        }
    }
}
