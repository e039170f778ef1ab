/*
 * Hosts the channel editor screen: a groups column and a channels table driven by remote keys,
 * touch and mouse, with overlay layers for an actions panel, a group-name screen with its own
 * on-screen keyboard, a channel search screen, a help card and the channel-lists workspace.
 * getStartData reads the catalogue once into channelsAllList and groupsAllList and snapshots each
 * item's number and visibility. Moves, hides and deletions are staged in memory and compared
 * against that snapshot by hasStagedChanges; requestSave turns the draft into a list of channel
 * ids, saves it, pushes user settings and leaves. Favourites, passwords and own-group create,
 * rename, delete and add-channel changes are not staged: they go straight to the database or
 * EditorGroupsStore. dispatchKeyEvent routes every key in a fixed order: Back and Search first,
 * then the OK hold session, then the topmost live entry of the layers stack, and only then the
 * column or footer button focused in UIControlManager.
 */
package com.velmevik.ui.activities.main.playlist;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.config.IConstants;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.channelgroups.ChannelEditorActionsPolicy;
import com.velmevik.main.channelgroups.ChannelEditorDirtyState;
import com.velmevik.main.channelgroups.ChannelEditorMembership;
import com.velmevik.main.channelgroups.ChannelEditorSaveSet;
import com.velmevik.main.channelgroups.ChannelEditorScreen;
import com.velmevik.main.channelgroups.EditorGroupsStore;
import com.velmevik.main.channelgroups.OwnGroup;
import com.velmevik.main.channellists.ChannelListsRepository;
import com.velmevik.main.channellists.UserChannelList;
import com.velmevik.main.controls.ConstructorFocusGraph;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.GroupItem;
import com.velmevik.main.dto.IntIntItem;
import com.velmevik.main.dto.StringIntItem;
import com.velmevik.main.lang.AnyPlayer2Languages;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.managers.UIControlManager;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.setup.OnboardingSteps;
import com.velmevik.main.setup.OnboardingSurface;
import com.velmevik.main.setup.SetupWizard;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.dialogs.EditorExitDlgFragment;
import com.velmevik.ui.activities.main.dialogs.LogoutDlgFragment;
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment;
import com.velmevik.ui.activities.main.passwords.FavoritesDlgFragment;
import com.velmevik.ui.activities.main.passwords.PasswordGroupsDlgFragment;
import com.velmevik.ui.activities.main.playlist.adapters.ConstructorChannelsAdapter;
import com.velmevik.ui.activities.main.playlist.adapters.ConstructorGroupsAdapter;
import com.velmevik.ui.activities.main.playlist.adapters.ConstructorRowPolicy;
import com.velmevik.ui.activities.main.playlist.adapters.GroupRowPolicy;
import com.velmevik.ui.controls.HoldRepeat;
import com.velmevik.ui.controls.LiveBlockHeader;
import com.velmevik.ui.controls.edittext.TVEditText;
import com.velmevik.ui.controls.keyboard.DrawnKeyboardView;
import com.velmevik.ui.controls.keyboard.EditorSearchKeyboards;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.controls.recycler.layouts.FastLinearLayoutManager;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface;
import com.velmevik.ui.theme.AnyPlayer2Focus;
import com.velmevik.ui.theme.AnyPlayer2Locale;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

/**
 * While SetupWizard is not done, this fragment reports itself as an onboarding surface. It can be
 * built in two ways: through the forChannelLists factories, which drive opening through arguments,
 * or through a constructor that takes the player. That player is used only in the player release
 * and stop callbacks at the end of the class.
 */
public class ConstructorFragment extends BaseFragment implements OnboardingSurface {
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public final static String N = "Constructor";
    /**
     * Alpha that renderColumnDim applies to the column that does not hold focus. The focused
     * column, and both columns while a footer button is focused, stay at 1.
     */
    private static final float DIM_ALPHA = 0.42f;

    /**
     * One-shot argument read in onViewCreated. It is reset to false before openListsManage runs,
     * so building the view again from the same arguments does not open the manage workspace a
     * second time.
     */
    private static final String ARG_OPEN_LISTS = "arg_open_lists";

    /**
     * Control ids passed to UIControlManager.moveFocusTo and compared with getCurrentControlId.
     * They are also the values actionsContext and holdContext take for the two columns, so they
     * must stay distinct from SEARCH_UI.
     */
    public static final int GROUPS_UI = 1;
    public static final int CHANNELS_UI = 4;
    public static final int BACK_UI = 5;
    public static final int SAVE_UI = 6;
    /**
     * Never handed to UIControlManager in this class. It only marks holdContext when an OK hold
     * starts on the search keyboard, so dispatchEditorTap and dispatchEditorHold can tell a
     * keyboard hold from a column hold.
     */
    private static final int SEARCH_UI = 7;

    /**
     * Sub-zones of the search layer, stored in searchZone. dispatchSearchKeyEvent picks a handler
     * by this value. SEARCH_BACK and SEARCH_PRIMARY share the footer handler and differ only when
     * OK decides between closing search and saving.
     */
    private static final int SEARCH_KEYBOARD = 0;
    private static final int SEARCH_RESULTS = 1;
    private static final int SEARCH_LAYOUTS = 2;
    private static final int SEARCH_DIACRITICS = 3;
    private static final int SEARCH_BACK = 4;
    private static final int SEARCH_PRIMARY = 5;

    /**
     * Cursor position on the name screen: the drawn keyboard, or one of the two footer buttons
     * that renderFooterButtons highlights while namingKey is set.
     */
    private static final int NAME_FOOTER_KEYBOARD = 0;
    private static final int NAME_FOOTER_BACK = 1;
    private static final int NAME_FOOTER_PRIMARY = 2;

    /**
     * Placed between the caption and the subject in the actions panel header by actionsTitle, for
     * example caption + " · " + group title.
     */
    private static final String ACTIONS_TITLE_SEPARATOR = " · ";

    //Элементы интерфейса:
    @BindView(R.id.groupsRv_ConstructorFrag) FastRecyclerView groupsRv;
    /**
     * The ButterKnife-bound views exist only between onCreateView and onDestroyView. Helpers that
     * can run from posted callbacks, dialogs or lifecycle hooks check them for null before use.
     */
    @BindView(R.id.groupsCard_ConstructorFrag) LinearLayout groupsCard;
    @BindView(R.id.channelsCard_ConstructorFrag) LinearLayout channelsCard;
    @BindView(R.id.channelsRv_ConstructorFrag) FastRecyclerView channelsRv;
    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.emptyTv_ConstructorFrag) TextView emptyTv;
    @BindView(R.id.bodyLl_ConstructorFrag) LinearLayout bodyLl;
    @BindView(R.id.rootCl_ConstructorFrag) View rootCl;
    @BindView(R.id.groupsHeader_ConstructorFrag) View groupsHeader;
    @BindView(R.id.channelsHeader_ConstructorFrag) View channelsHeader;
    @BindView(R.id.footerTv_ConstructorFrag) TextView footerTv;
    @BindView(R.id.backBtn_ConstructorFrag) TextView backBtn;
    @BindView(R.id.saveBtn_ConstructorFrag) TextView saveBtn;
    @BindView(R.id.actionsLl_ConstructorFrag) LinearLayout actionsLl;
    @BindView(R.id.helpOverlayFl_ConstructorFrag) FrameLayout helpOverlayFl;
    @BindView(R.id.helpCardLl_ConstructorFrag) LinearLayout helpCardLl;
    @BindView(R.id.helpTitleIv_ConstructorFrag) ImageView helpTitleIv;
    @BindView(R.id.helpStepsLl_ConstructorFrag) LinearLayout helpStepsLl;
    @BindView(R.id.helpOkTv_ConstructorFrag) TextView helpOkTv;
    @BindView(R.id.toastTv_ConstructorFrag) TextView toastTv;
    @BindView(R.id.toastLl_ConstructorFrag) LinearLayout toastLl;
    @BindView(R.id.setupHeaderStep) TextView stepTv;
    @BindView(R.id.setupHeaderTitle) TextView titleTv;
    @BindView(R.id.actionsHeader_ConstructorFrag) View actionsHeader;
    @BindView(R.id.actionsSv_ConstructorFrag) ScrollView actionsSv;
    @BindView(R.id.actionsRowsLl_ConstructorFrag) LinearLayout actionsRowsLl;
    @BindView(R.id.nameLl_ConstructorFrag) LinearLayout nameLl;
    @BindView(R.id.nameSideLl_ConstructorFrag) LinearLayout nameSideLl;
    @BindView(R.id.nameCapTv_ConstructorFrag) TextView nameCapTv;
    @BindView(R.id.nameFieldFl_ConstructorFrag) FrameLayout nameFieldFl;
    @BindView(R.id.nameEt_ConstructorFrag) TVEditText nameEt;
    @BindView(R.id.nameKbdKv_ConstructorFrag) DrawnKeyboardView nameKbdKv;
    @BindView(R.id.nameKbdLl_ConstructorFrag) LinearLayout nameKbdLl;
    @BindView(R.id.nameSideHeader_ConstructorFrag) View nameSideHeader;
    @BindView(R.id.nameNote1Tv_ConstructorFrag) TextView nameNote1Tv;
    @BindView(R.id.nameNote2Tv_ConstructorFrag) TextView nameNote2Tv;
    @BindView(R.id.searchLl_ConstructorFrag) LinearLayout searchLl;
    @BindView(R.id.searchFieldFl_ConstructorFrag) FrameLayout searchFieldFl;
    @BindView(R.id.searchIconIv_ConstructorFrag) ImageView searchIconIv;
    @BindView(R.id.searchEt_ConstructorFrag) TVEditText searchEt;
    @BindView(R.id.searchKbdKv_ConstructorFrag) DrawnKeyboardView searchKbdKv;
    @BindView(R.id.searchKbdLl_ConstructorFrag) LinearLayout searchKbdLl;
    @BindView(R.id.searchRv_ConstructorFrag) FastRecyclerView searchRv;
    @BindView(R.id.searchSideLl_ConstructorFrag) LinearLayout searchSideLl;
    @BindView(R.id.searchSideHeader_ConstructorFrag) View searchSideHeader;
    @BindView(R.id.searchEmptyTv_ConstructorFrag) TextView searchEmptyTv;
    @BindView(R.id.searchDiaLl_ConstructorFrag) LinearLayout searchDiaLl;
    @BindView(R.id.searchRowsLl_ConstructorFrag) LinearLayout searchRowsLl;
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    APPlayerImpl player;
    /**
     * Adapters for the two columns, created in onViewCreated before setNavigation. Its focus
     * callbacks return early while either adapter is still null.
     */
    ConstructorGroupsAdapter groupsAdapter;
    ConstructorChannelsAdapter channelsAdapter;

    /**
     * groupsList is what the groups column shows: a synthetic all-channels row followed by the
     * visible, non-deleted groups. groupsAllList is the staged catalogue whose num and show values
     * the editor changes.
     */
    List<GroupItem> groupsList;
    List<GroupItem> groupsAllList;
    /**
     * channelsAllList is the staged catalogue of every editable channel. channelsBaseList and
     * channelsList are both rebuilt by displayDataChannels for the current group, and moves swap
     * rows in channelsList.
     */
    List<ChannelItem> channelsList, channelsBaseList, channelsAllList;

    /**
     * Start snapshots built by indexStartState: show as 1 or 0 and the initial num, keyed by
     * channel id or by group title. hasStagedChanges compares live items against these maps.
     */
    private final Map<Integer, Integer> startChannelShow = new HashMap<>();
    private final Map<Integer, Integer> startChannelNum = new HashMap<>();
    private final Map<String, Integer> startGroupShow = new HashMap<>();
    private final Map<String, Integer> startGroupNum = new HashMap<>();

    /**
     * Cursor rows of the groups and channels columns. displayDataGroups and displayDataChannels
     * clamp them to the new list size, so a shrinking list never leaves a cursor past the end.
     */
    int checkedPosGroups;
    int checkedPosChannels;
    boolean favPswDlgFlag;
    /**
     * Title whose channels the table shows. The literal "Все каналы" is the all-channels sentinel
     * and "favorites_channels" selects the favourites view. Several reset paths set it back to the
     * sentinel.
     */
    String currentGroup;

    /**
     * channelsShowList and channelsNumStartList hold each channel's initial show flag and number
     * by id; resetChanges restores from them. channelsNumList collects the new numbers of channels
     * that moves touched, through setMovedChannel.
     */
    List<IntIntItem> channelsShowList, channelsNumList, channelsNumStartList;

    /**
     * Group counterparts of the channel lists, keyed by title: initial show and number, plus new
     * numbers recorded by setMovedGroup when groups are moved.
     */
    List<StringIntItem> groupsShowList, groupsNumList, groupsNumStartList;

    String searchStr;
    /**
     * True while the search layer is open. layerAlive reads it for SEARCH, and moves inside the
     * channels table are refused while it is set.
     */
    boolean searchMode;

    /**
     * Staged deletions. Nothing is removed until save. The groups column, channel membership and
     * search results filter these sets out, editedChannelIds passes them to the save set, and
     * resetChanges and reloadEditorListContext empty them.
     */
    private final Set<Integer> deletedChannelIds = new HashSet<>();
    private final Set<String> deletedGroupNames = new HashSet<>();
    /**
     * Identity of the active user list as loaded: id, title and a copy of its channel ids. A null
     * editingListId means no list was active, so requestSave opens Save As instead of replacing a
     * list.
     */
    private List<Integer> editingListSourceIds = new ArrayList<>();
    private String editingListId;
    private String editingListTitle;
    /**
     * Control that gets focus when the lists workspace closes. Each path that opens the workspace,
     * or adds channels through it, sets the control that fits that path.
     */
    private int listsReturnUi = GROUPS_UI;

    /**
     * GROUPS_UI, CHANNELS_UI or SEARCH_UI, recorded by startEditorHold when an OK hold session is
     * armed. The tap and hold callbacks act only if holdContextAlive still matches it.
     */
    private int holdContext;
    /**
     * Set once by leaveEditor, so back() runs at most once. Afterwards leaveSetupStep ignores the
     * wizard buttons and consumeSystemBack stops claiming Back.
     */
    private boolean leaving;
    /**
     * Setup-step options written directly by forSetupChannelLists, not through arguments. They
     * exist only on the instance that factory returned, and mountListsWorkspace hands them to the
     * workspace.
     */
    private boolean setupBackEnabled;
    private boolean setupStep;
    private Runnable setupBack;
    private Runnable setupNext;
    /**
     * Channel-lists workspace mounted over the editor. It is null before mountListsWorkspace, if
     * rootCl is not a ViewGroup, and after onDestroyView.
     */
    private ChannelListsWorkspaceView listsWorkspace;

    /**
     * Hides the toast on the main thread. showToast, onStart, onStop and onDestroyView remove or
     * reschedule this same Runnable, so only one hide is ever pending.
     */
    private final Handler toastHandler = new Handler(Looper.getMainLooper());
    private final Runnable toastHide = () -> {
        if (toastLl != null) toastLl.setVisibility(View.GONE);
    };

    /**
     * Parallel lists: actionViews.get(i) is the view for actionRows.get(i), captions included.
     * renderActionsPanel, scrollActionsToCursor and the row click handlers rely on this pairing.
     */
    private final List<RowAction> actionRows = new ArrayList<>();
    private final List<View> actionViews = new ArrayList<>();
    /**
     * actionsContext is GROUPS_UI or CHANNELS_UI while the panel is open and 0 after it closes.
     * actionIndex is the cursor row and never rests on a caption once nextActionIndex has placed
     * it.
     */
    private int actionsContext;
    private int actionIndex;

    /**
     * Overlays that take keys before the columns. The layers list works as a stack in push order,
     * and layerAlive decides whether an entry still matches an open view.
     */
    private enum Layer {
        LISTS, ACTIONS, NAME, SEARCH, HELP
    }
    private final List<Layer> layers = new ArrayList<>();

    /**
     * Starts on the keyboard and is reset there whenever the name screen opens or closes.
     */
    private int nameFooter = NAME_FOOTER_KEYBOARD;

    /**
     * Search state: the current zone, the filtered channels shown on the right, the adapter
     * showing them, one inflated row per keyboard language, and the variants of the letter whose
     * diacritics strip is open.
     */
    private int searchZone = SEARCH_KEYBOARD;
    private final List<ChannelItem> searchResults = new ArrayList<>();
    private ConstructorChannelsAdapter searchAdapter;
    private final List<View> searchLayoutViews = new ArrayList<>();
    private List<Character> searchDiaVariants = new ArrayList<>();

    //UIControlManager - Навигация по экрану с пульта управления
    UIControlManager uiControlManager;
    /**
     * Mouse and touch bridge over the same controls the remote uses. bindPointer rebuilds it, and
     * onDestroyView clears it.
     */
    private AnyPlayer2PointerBridge pointer;
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public ConstructorFragment() {
        // Used by the factories, which then add arguments or setup fields. player stays null in
        // this path, and the player callbacks allow for that.
        super();
    }

    /**
     * Keeps the player that onReleasePlayer and onStopPlayer release or stop.
     */
    public ConstructorFragment(APPlayerImpl player) {
        super();
        this.player = player;
    }

    /**
     * The editor built here opens the channel-lists manage workspace as soon as its view is
     * created, through the ARG_OPEN_LISTS flag.
     */
    public static ConstructorFragment forChannelLists() {
        ConstructorFragment fragment = new ConstructorFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_OPEN_LISTS, true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Setup-wizard variant of forChannelLists. The back and next runnables are stored on the
     * instance and wired to the workspace's setup buttons in mountListsWorkspace, and each goes
     * through leaveSetupStep, so the wizard navigation runs before the editor leaves.
     */
    public static ConstructorFragment forSetupChannelLists(boolean canGoBack, Runnable back, Runnable next) {
        ConstructorFragment fragment = forChannelLists();
        fragment.setupStep = true;
        fragment.setupBackEnabled = canGoBack;
        fragment.setupBack = back;
        fragment.setupNext = next;
        return fragment;
    }

    @Override
    public boolean isOnboardingSurface() {
        // Depends only on SetupWizard.done(), whether or not this instance was created for the
        // setup step.
        return !SetupWizard.done();
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        L.log(N, "onCreate()", N, 1);

        // A fresh instance starts with both cursors at the top, the all-channels filter, an empty
        // query, help closed and no layers.
        checkedPosGroups = 0; checkedPosChannels = 0;
        favPswDlgFlag = false;
        currentGroup = "Все каналы"; searchStr = "";
        helpOpen = false;
        layers.clear();
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_constructor, container, false);
        // Fills every @BindView field from this root. No bound view may be used before this call.
        unbinder = ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(final View rootView, final Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        setWindowFlagNoLimits();

        // Stays hidden until saveUserSettings shows it for the settings upload.
        progressBar.setVisibility(View.GONE);

        titleTv.setText(getStringUI(R.string.anyplayer2_ed_title));
        // Sets the wizard step label, or clears it outside the wizard.
        renderSetupChrome();
        initBlockHeaders();
        backBtn.setText(getStringUI(R.string.anyplayer2_ed_back));
        saveBtn.setText(getStringUI(R.string.anyplayer2_ed_save));
        footerTv.setText(getStringUI(R.string.anyplayer2_ed_footer_hint));
        helpTitleTvSet();
        emptyTv.setText(getStringUI(R.string.anyplayer2_ed_empty));
        // renderChrome ends with renderFocus, which returns early here because uiControlManager
        // does not exist yet. renderFocus is called again once navigation is set up.
        renderChrome();
        buildHelp();

        //Отмечаем, что конструктор открывался:
        Project.getProject().getDBManager().setSettingsValue("constructor_opened", "ДА");

        // Must run before the adapters and displays below: displayDataGroups, displayDataChannels
        // and hasStagedChanges all read the lists and snapshot maps it builds.
        getStartData();

        //Элементы интерфейса:
        initGroupsAdapter();
        // Created before setNavigation and initSearchAdapter. The focus callbacks need both
        // adapters, and the search adapter shares this adapter's selection.
        initChannelsAdapter();
        // Starts focus on rootUi(), so the groups column in grouped mode and the channels table in
        // flat mode.
        setNavigation();

        // A short OK goes to dispatchEditorTap and a held OK to dispatchEditorHold. Both read
        // uiControlManager, which setNavigation has just created.
        editorHold = new HoldRepeat(this::dispatchEditorTap, this::dispatchEditorHold);
        initNameField();
        initSearchField();
        // Returns without an adapter if the channels adapter is missing, because search ticks must
        // land in the same selection as the table.
        initSearchAdapter();

        // In flat mode the channels table always lists every channel, so any group filter left in
        // currentGroup is dropped before the first display.
        if(!groupsEnabled()) {
            currentGroup = "Все каналы";
        }
        renderGroupsMode();
        displayDataGroups();
        displayDataChannels();
        renderFocus();
        // Mounted last, so the workspace becomes the last child of rootCl, added after every
        // editor view.
        mountListsWorkspace();

        // The flag is cleared before opening, so a later onViewCreated for the same arguments
        // opens the plain editor.
        if (getArguments() != null && getArguments().getBoolean(ARG_OPEN_LISTS, false)) {
            getArguments().putBoolean(ARG_OPEN_LISTS, false);
            openListsManage();
        }
    }

    /**
     * Gives all five block headers the small-title style and spacing. Only the groups and name
     * headers get fixed text here; the channels, actions and search headers are bound later with
     * live counts and titles.
     */
    private void initBlockHeaders() {
        for (View header : new View[]{groupsHeader, channelsHeader, actionsHeader, nameSideHeader, searchSideHeader}) {
            LiveBlockHeader.setSmallTitle(header, true);
            LiveBlockHeader.setSpacing(header, 1);
        }
        LiveBlockHeader.bind(groupsHeader, getStringUI(R.string.anyplayer2_ed_cap_groups));
        LiveBlockHeader.bind(nameSideHeader, getStringUI(R.string.anyplayer2_ed_name_panel));
    }

    /**
     * Creates the workspace as a full-size child of rootCl and connects its callbacks to the
     * editor. If rootCl is not a ViewGroup nothing is mounted, and every later use checks
     * listsWorkspace for null.
     */
    private void mountListsWorkspace() {
        if (!(rootCl instanceof ViewGroup)) return;
        listsWorkspace = new ChannelListsWorkspaceView(requireContext(), new ChannelListsWorkspaceView.Callbacks() {
            // While the workspace is open the editor views are hidden from accessibility, and the
            // LISTS entry is pushed onto the layer stack so keys go to the workspace. Closing pops
            // it again.
            @Override public void onChannelListsVisibilityChanged(boolean open) {
                setEditorAccessibilitySuppressed(open);
                if (open) pushLayer(Layer.LISTS); else popLayer(Layer.LISTS);
            }

            // If the workspace changed the active list, its title or its channel ids, the whole
            // draft is reloaded from the new list before focus returns to listsReturnUi and the
            // actions panel is rebuilt.
            @Override public void onChannelListsClosed() {
                if (listsWorkspace == null) return;
                if (editorListContextChanged()) reloadEditorListContext();
                moveFocus(listsReturnUi);
                renderFocus();
                refreshActionsPanel();
            }

            // A duplicate add shows the already-added text, otherwise the count and list title.
            // Ticks are cleared, and focus will return to the table, or to the root column if the
            // table has become empty.
            @Override public void onChannelsAddedToList(int added, String title, boolean duplicate) {
                showToast(duplicate
                        ? Utils.getString(getStringUI(R.string.anyplayer2_lists_already_added), title)
                        : Utils.getString(getStringUI(R.string.anyplayer2_lists_added), added, title));
                if (channelsAdapter != null) { channelsAdapter.clearSelection(); refreshChannelRows(); }
                listsReturnUi = channelsListEmpty() ? rootUi() : CHANNELS_UI;
            }

            // Only a save that created a list ends the editor, through finishSavedList. A save
            // that did not create one leaves the editor open.
            @Override public void onEditorListSaved(boolean created) {
                if (!created) return;
                finishSavedList();
            }
        });
        ((ViewGroup) rootCl).addView(listsWorkspace, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // In the setup step the workspace also shows wizard navigation, and each button leaves the
        // editor through leaveSetupStep.
        if (setupStep) {
            listsWorkspace.setSetupStep(setupBackEnabled,
                    () -> leaveSetupStep(setupBack),
                    () -> leaveSetupStep(setupNext));
        }
    }

    /**
     * Ignored once leaving is set, so a second tap during exit does nothing. The wizard's
     * navigation runs first, then leaveEditor calls back().
     */
    private void leaveSetupStep(Runnable navigation) {
        if (leaving) return;
        if (navigation != null) navigation.run();
        leaveEditor();
    }

    /**
     * Sets accessibility importance on every child of rootCl except the workspace. While
     * suppressed, screen readers see only the workspace; AUTO restores the default.
     */
    private void setEditorAccessibilitySuppressed(boolean suppressed) {
        if (!(rootCl instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) rootCl;
        int importance = suppressed ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO;
        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            if (child != listsWorkspace) ViewCompat.setImportantForAccessibility(child, importance);
        }
    }

    /**
     * Needs both the workspace and a loaded catalogue. Focus returns to the root column when it
     * closes. The workspace receives the channels from a fresh database read, not the staged
     * catalogue.
     */
    private void openListsManage() {
        if (listsWorkspace == null || channelsAllList == null) return;
        listsReturnUi = rootUi();
        listsWorkspace.openManage(providerChannels());
    }

    /**
     * Opens the list picker for the ticked channels; with nothing ticked it returns without
     * opening. The add-to-list action ticks the cursor channel first when no selection exists, so
     * that path reaches the picker with at least one id.
     */
    private void openListsPicker() {
        if (listsWorkspace == null || channelsAdapter == null || channelsAllList == null) return;
        List<ChannelItem> selected = channelsAdapter.getSelectedItems();
        if (selected.isEmpty()) return;
        List<Integer> ids = new ArrayList<>();
        for (ChannelItem channel : selected) ids.add(channel.getId());
        listsReturnUi = CHANNELS_UI;
        listsWorkspace.openPicker(ids, providerChannels());
    }

    /**
     * Same database query that getStartData starts from, so the workspace sees stored channels
     * without the editor's staged moves, hides or deletions.
     */
    private List<ChannelItem> providerChannels() {
        return Project.getProject().getDBManager().getChannels(false, true);
    }

    private void helpTitleTvSet() {
        // The title view is looked up inside the help card instead of being bound, and is skipped
        // if the card has no such child.
        TextView title = helpCardLl.findViewById(R.id.helpTitleTv_ConstructorFrag);
        if (title != null) title.setText(getStringUI(R.string.anyplayer2_ed_help_title));
        helpOkTv.setText(getStringUI(R.string.anyplayer2_ed_help_ok));
    }

    //Получение начальных данных
    private void getStartData() {
        // Starts from the full database catalogue. When a user list is active, this is replaced
        // below by only that list's channels.
        channelsAllList = Project.getProject().getDBManager().getChannels(false, true);

        // A copy of the list's channel ids is kept, so editorListContextChanged compares against
        // the state at load time.
        UserChannelList activeList = activeEditorList();
        editingListId = activeList == null ? null : activeList.getListId();
        editingListTitle = activeList == null ? null : activeList.getTitle();
        editingListSourceIds = activeList == null ? new ArrayList<>() : new ArrayList<>(activeList.getChannelIds());
        // Rebuilds the catalogue in list order: each id found is forced visible and numbered 1, 2,
        // 3 in list order, and ids with no catalogue entry are skipped without using a number.
        // Example: ids [42, 7, 99] with 99 absent give channel 42 num 1 and channel 7 num 2.
        if (activeList != null) {
            Map<Integer, ChannelItem> catalogue = new HashMap<>();
            for (ChannelItem channel : channelsAllList) catalogue.put(channel.getId(), channel);
            List<ChannelItem> listChannels = new ArrayList<>();
            int order = 1;
            for (Integer channelId : activeList.getChannelIds()) {
                ChannelItem channel = catalogue.get(channelId);
                if (channel == null) continue;
                channel.setShow(true);
                channel.setNum(order++);
                listChannels.add(channel);
            }
            channelsAllList = listChannels;
        }
        channelsShowList = new ArrayList<>();

        // Sorted by num with a subtraction comparator, the same ordering displayDataChannels and
        // rebuildSearchResults use.
        Collections.sort(channelsAllList, (ch1, ch2) -> ch1.getNum() - ch2.getNum());

        channelsNumList = new ArrayList<>();
        channelsNumStartList = new ArrayList<>();
        Map<Integer, String> numUIMap = new HashMap<>();
        // Display numbers come from ChannelsManager's channel set, read after ensureChannelNumbers
        // and keyed by id. They are kept apart from num, which the editor rewrites when rows move.
        ChannelsManager.shared().ensureChannelNumbers();
        for(ChannelItem ch : ChannelsManager.shared().getChannels()) numUIMap.put(ch.getId(), ch.getNumUIStr());
        // For every catalogue channel, records its start number and show flag (1 or 0) for
        // resetChanges and indexStartState.
        for(ChannelItem ch : channelsAllList) {
            channelsNumStartList.add(new IntIntItem(ch.getId(), ch.getNum()));

            //Массив статуса видимости:
            channelsShowList.add(new IntIntItem(ch.getId(), ch.getShow() ? 1 : 0));

            //Номер канала для отображения:
            String numUI = numUIMap.get(ch.getId());
            // A channel whose display number is missing or empty falls back to its num as text.
            // Example: num 5 with no entry shows "5".
            ch.setNumUIStr(Utils.isEmpty(numUI) ? String.valueOf(ch.getNum()) : numUI);
        }

        groupsAllList = ChannelsManager.shared().getAllGroups();
        // With an active list, real groups that have no channel in the list are dropped. Synthetic
        // groups and own groups are kept, and every remaining group is forced visible.
        if (activeList != null) {
            Set<String> activeGroups = new HashSet<>();
            for (ChannelItem channel : channelsAllList) activeGroups.add(channel.getGroup());
            groupsAllList.removeIf(group -> !isSyntheticGroup(group.getTitle()) && !group.getOwn()
                    && !activeGroups.contains(group.getTitle()));
            for (GroupItem group : groupsAllList) group.setShow(true);
        }
        groupsShowList = new ArrayList<>();

        // Groups are sorted by num before their start numbers and show flags are recorded, so the
        // snapshot lists follow display order.
        Collections.sort(groupsAllList, (gr1, gr2) -> gr1.getNum() - gr2.getNum());

        groupsNumList = new ArrayList<>();
        groupsNumStartList = new ArrayList<>();
        for(GroupItem gr : groupsAllList) {
            groupsNumStartList.add(new StringIntItem(gr.getTitle(), gr.getNum()));

            //Массив статуса видимости:
            groupsShowList.add(new StringIntItem(gr.getTitle(), gr.getShow() ? 1 : 0));
        }

        // Turns the start lists into lookup maps for hasStagedChanges. This must come after both
        // loops above.
        indexStartState();
    }

    /**
     * Looks up the repository's active id in the current snapshot. Returns null when no id is
     * active or when no list carries that id.
     */
    private UserChannelList activeEditorList() {
        String activeId = ChannelListsRepository.INSTANCE.activeListId();
        if (activeId == null) return null;
        for (UserChannelList list : ChannelListsRepository.INSTANCE.state().getSnapshot().getLists()) {
            if (activeId.equals(list.getListId())) return list;
        }
        return null;
    }

    /**
     * True when the active list no longer matches what was loaded: a different id, or an id that
     * has been set or cleared, or a changed title, or a changed id sequence. ArrayList.equals
     * compares element by element in order.
     */
    private boolean editorListContextChanged() {
        UserChannelList active = activeEditorList();
        String activeId = active == null ? null : active.getListId();
        if (editingListId == null ? activeId != null : !editingListId.equals(activeId)) return true;
        if (active == null) return false;
        if (!editingListTitle.equals(active.getTitle())) return true;
        return !editingListSourceIds.equals(active.getChannelIds());
    }

    /**
     * Throws away the whole draft: ChannelsManager is reloaded, deletions, cursors, filter, query
     * and ticks are cleared, and getStartData rereads the catalogue so the snapshot matches the
     * new list before both columns are redrawn.
     */
    private void reloadEditorListContext() {
        ChannelsManager.shared().getChannelsStart(N + ": reloadEditorListContext()");
        ChannelsManager.shared().getChannelsByGroup();
        deletedChannelIds.clear();
        deletedGroupNames.clear();
        checkedPosGroups = 0;
        checkedPosChannels = 0;
        currentGroup = "Все каналы";
        searchStr = "";
        if (channelsAdapter != null) channelsAdapter.clearSelection();
        getStartData();
        displayDataGroups();
        displayDataChannels();
        listsReturnUi = rootUi();
    }

    /**
     * Built-in group titles. They survive the active-list group filter in getStartData and
     * reloadGroupsFromStore even when no list channel belongs to them.
     */
    private boolean isSyntheticGroup(String title) {
        return "Все каналы".equals(title)
                || "favorites_channels".equals(title)
                || "recent_channels".equals(title)
                || "constructor_not_group".equals(title);
    }

    /** Индексирует стартовое состояние (для сброса и детектора изменений). */
    private void indexStartState() {
        // Cleared first because getStartData runs again from reloadEditorListContext, and stale
        // keys would otherwise count as start values.
        startChannelShow.clear(); startChannelNum.clear();
        startGroupShow.clear(); startGroupNum.clear();
        for (IntIntItem s : channelsShowList) startChannelShow.put(s.getI1(), s.getI2());
        for (IntIntItem n : channelsNumStartList) startChannelNum.put(n.getI1(), n.getI2());
        for (StringIntItem g : groupsShowList) startGroupShow.put(g.getS(), g.getI());
        for (StringIntItem n : groupsNumStartList) startGroupNum.put(n.getS(), n.getI());
    }

    /** Есть ли черновые изменения ([ChannelEditorDirtyState]): удаления, сдвиг номера или видимость. */
    private boolean hasStagedChanges() {
        // One row per channel and per group pairs the current num and show with the start values.
        // An item missing from the snapshot gets null starts, and ChannelEditorDirtyState decides
        // how those rows count, together with the number of staged deletions.
        List<ChannelEditorDirtyState.Row> rows = new ArrayList<>();
        if (channelsAllList != null) {
            for (ChannelItem ch : channelsAllList) {
                Integer startShow = startChannelShow.get(ch.getId());
                rows.add(new ChannelEditorDirtyState.Row(ch.getNum(), ch.getShow(),
                        startChannelNum.get(ch.getId()),
                        startShow == null ? null : startShow == 1));
            }
        }
        if (groupsAllList != null) {
            for (GroupItem gr : groupsAllList) {
                Integer startShow = startGroupShow.get(gr.getTitle());
                rows.add(new ChannelEditorDirtyState.Row(gr.getNum(), gr.getShow(),
                        startGroupNum.get(gr.getTitle()),
                        startShow == null ? null : startShow == 1));
            }
        }
        return ChannelEditorDirtyState.isDirty(
                deletedChannelIds.size(), deletedGroupNames.size(), rows);
    }

    /**
     * Builds the id list from the draft first. Without an active list it opens the workspace's
     * Save As with those ids and waits for onEditorListSaved. With one, it replaces that list's
     * channels directly and, only if the repository reports success, finishes as a created list
     * would.
     */
    private void requestSave() {
        List<Integer> channelIds = editedChannelIds();
        if (editingListId == null) {
            if (listsWorkspace == null) return;
            listsReturnUi = SAVE_UI;
            listsWorkspace.openSaveAs(channelIds, providerChannels());
            return;
        }
        if (ChannelListsRepository.INSTANCE.replaceAndActivateList(editingListId, channelIds)) finishSavedList();
    }

    /**
     * The draft's saved id set, derived by ChannelEditorSaveSet from the staged catalogues with
     * the deleted channel ids and group names.
     */
    private List<Integer> editedChannelIds() {
        return ChannelEditorSaveSet.channelIds(channelsAllList, groupsAllList,
                deletedChannelIds, deletedGroupNames);
    }

    /**
     * Reloads ChannelsManager so it reflects the saved list, then uploads settings. Leaving
     * happens in the upload callback.
     */
    private void finishSavedList() {
        ChannelsManager.shared().getChannelsStart(N + ": finishSavedList()");
        ChannelsManager.shared().getChannelsByGroup();
        saveUserSettings();
    }

    /**
     * Shows the progress bar during the API call. The callback hides it, logs any error and leaves
     * the editor whether or not the call failed.
     */
    private void saveUserSettings() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        Project.getProject().getAPIManager().saveUserSettings((res, ex) -> {
            if(progressBar != null) progressBar.setVisibility(View.GONE);
            if (ex != null) {
                L.log(N, "saveUserSettings(): Error! : ex = " + ex.getMessage(), N, 4);
            }
            leaveEditor();
        });
    }

    //Сохраняем черновые данные групп в БД
    private void saveGroups() {

        //Сначала группы сортируем по заданной сортировке (важно: для сравнения):
        Collections.sort(groupsAllList, (gr1, gr2) -> gr1.getNum() - gr2.getNum());

        List<StringIntItem> groupsNumDBList = Project.getProject().getDBManager().getGroupsNum();
        for (GroupItem gr : groupsAllList) {
            //Сохраняем изменившуюся видимость:
            for(StringIntItem gsh : groupsShowList) if (gsh.getS().contentEquals(gr.getTitle())) {
                int showInt = gr.getShow() ? 1 : 0;
                if (gsh.getI() != showInt) {
                    Project.getProject().getDBManager().saveGroupShow(gr.getTitle(), showInt);
                }
            }

            for(StringIntItem gn : groupsNumDBList) if(gn.getS().contentEquals(gr.getTitle())) {
                Project.getProject().getDBManager().saveGroupNum(gr.getTitle(), gr.getNum());
            }

            for(StringIntItem gn : groupsNumList) if (gn.getS().contentEquals(gr.getTitle())) {
                //Проверяем, отличается ли номер от начального:
                boolean res = false;
                for (StringIntItem ch_n : groupsNumStartList) if (ch_n.getS().contentEquals(gn.getS())) {
                    if (ch_n.getI() != gn.getI()) res = true;
                    break;
                }

                if (res) {
                    Project.getProject().getDBManager().saveGroupNum(gr.getTitle(), gr.getNum());
                }
            }
        }
    }

    /**
     * Records a moved group's new number in groupsNumList, keyed by title. The first entry with
     * that title is updated, otherwise one is appended, so this method never creates a second
     * entry for a title.
     */
    private void setMovedGroup(String gr_title, int gr_pos) {
        boolean res = false;
        //Обновляем номер уже перемещённой группы:
        for (StringIntItem gn : groupsNumList) if(gn.getS().contentEquals(gr_title)) {
            gn.setI(gr_pos);
            res = true;
            break;
        }
        if (res) return;

        //Иначе добавляем новую запись:
        groupsNumList.add(new StringIntItem(gr_title, gr_pos));
    }

    private void saveChannels() {
        //Сначала каналы сортируем по заданной сортировке (важно: для сравнения):
        Collections.sort(channelsAllList, (ch1, ch2) -> ch1.getNum() - ch2.getNum());

        List<IntIntItem> channelsNumDBList = Project.getProject().getDBManager().getChannelsNum();
        for (ChannelItem ch : channelsAllList) {
            //Сохраняем изменившуюся видимость:
            for(IntIntItem csh : channelsShowList) if (csh.getI1() == ch.getId()) {
                int showInt = ch.getShow() ? 1 : 0;
                if (csh.getI2() != showInt) {
                    Project.getProject().getDBManager().saveChannelShow(ch.getId(), showInt);
                }
            }

            for(IntIntItem cn : channelsNumDBList) if(cn.getI2() == ch.getNum()) {
                Project.getProject().getDBManager().saveChannelNum(ch.getId(), ch.getNum());
            }

            for(IntIntItem cn : channelsNumList) if (cn.getI1() == ch.getId()) {
                //Проверяем, отличается ли номер от начального:
                boolean res = false;
                for (IntIntItem ch_n : channelsNumStartList) if (ch_n.getI1() == cn.getI1()) {
                    if (ch_n.getI2() != cn.getI2()) res = true;
                    break;
                }

                if (res) {
                    Project.getProject().getDBManager().saveChannelNum(ch.getId(), ch.getNum());
                }
            }
        }
        ChannelsManager.shared().getChannelsStart(N + ": saveChannels()");
        ChannelsManager.shared().getChannelsByGroup();
    }

    /**
     * Channel counterpart of setMovedGroup, keyed by id: the first matching entry's number is
     * updated, otherwise a new entry is appended.
     */
    private void setMovedChannel(int ch_id, int num) {

        boolean res = false;
        //Обновляем номер уже перемещённого канала:
        for (IntIntItem cn : channelsNumList) if(cn.getI1() == ch_id) {
            cn.setI2(num);
            res = true;
            break;
        }
        if (res) return;

        //Иначе добавляем новую запись:
        channelsNumList.add(new IntIntItem(ch_id, num));
    }

    //Навигация по экрану с пульта управления
    private void setNavigation() {
        // Loads the focus graph from ConstructorFocusGraph and starts on rootUi(). The listener
        // keeps adapter check marks, RecyclerView checked positions, view focus and footer
        // rendering in step with whichever control UIControlManager focuses.
        uiControlManager = new UIControlManager(new UIControlManager.ControlListener() {
            @Override
            public void onSetFocus(int id) {
                // Skipped until both adapters exist, because every branch below touches one of
                // them.
                if (groupsAdapter == null || channelsAdapter == null)
                    return;


                // Leaving a column removes its highlight. Entering one restores the stored cursor,
                // requests view focus and scrolls to that row.
                if (id != GROUPS_UI) {
                    groupsAdapter.checkItem(checkedPosGroups, false);
                    groupsRv.setCheckedPos(-1);
                }

                if (id != CHANNELS_UI) {
                    channelsAdapter.setCheckedPos(-1);
                    channelsRv.setCheckedPos(-1);
                }

                if (id == GROUPS_UI){
                    groupsAdapter.checkItem(checkedPosGroups, true);
                    groupsRv.requestFocus();
                    groupsRv.setCheckedPos(checkedPosGroups);
                    groupsRv.scrollToPosition(checkedPosGroups);
                }

                if (id == CHANNELS_UI) {
                    channelsAdapter.setCheckedPos(checkedPosChannels);
                    channelsRv.requestFocus();
                    channelsRv.setCheckedPos(checkedPosChannels);
                    channelsRv.scrollToPosition(checkedPosChannels);
                }

                // Both columns are redrawn at the end, because a focus change may have cleared the
                // highlight in one and set it in the other.
                groupsAdapter.notifyDataSetChanged();
                refreshChannelRows();

                renderFocus();
            }

            // Removes the highlight and view focus from the column focus is leaving and redraws
            // it. The stored cursor is kept for the next onSetFocus.
            @Override
            public void onKillFocus(int id) {
                if (id == GROUPS_UI){
                    groupsAdapter.checkItem(checkedPosGroups, false);
                    groupsRv.clearFocus();
                    groupsAdapter.notifyDataSetChanged();
                }

                if (id == CHANNELS_UI) {
                    channelsAdapter.setCheckedPos(-1);
                    channelsRv.clearFocus();
                    refreshChannelRows();
                }
            }

            // Back and Save activations depend on the open screen: on the name screen they cancel
            // or submit the name, in search they close search or save, otherwise Back asks to exit
            // and Save saves.
            @Override
            public void onAction(int id, IConstants.BUTTON btn) {
                if (namingKey != null) {
                    if (id == BACK_UI) closeNameScreen();
                    if (id == SAVE_UI) submitGroupName();
                    return;
                }
                if (searchMode) {
                    if (id == BACK_UI) closeSearchScreen();
                    if (id == SAVE_UI) requestSave();
                    return;
                }
                if (id == BACK_UI) requestExit();
                if (id == SAVE_UI) requestSave();
            }
        });
        // The graph defines which controls exist and how they connect. start() then places focus
        // on the root column for the current groups mode.
        uiControlManager.load(ConstructorFocusGraph.build());
        uiControlManager.start(rootUi());
        bindPointer();
    }

    /** Mouse/touch bridge over the same focus controls the remote uses; the whole group/channel
     *  row takes the tap. */
    private void bindPointer() {
        // Any previous bridge is cleared before a new one is built over the current
        // uiControlManager, so its old bindings are dropped.
        if (pointer != null) pointer.clear();
        pointer = new AnyPlayer2PointerBridge(uiControlManager, pointerRoot());
        pointer.bind(helpOkTv, null, this::closeHelp);
        pointer.bind(backBtn, BACK_UI);
        pointer.bind(saveBtn, SAVE_UI);
        // Only the row container inside each item takes the tap, and the tap focuses the matching
        // column.
        pointer.bindList(groupsRv, GROUPS_UI,
                row -> Collections.singletonList(row.findViewById(R.id.rowLl_ConstructorGroupItem)));
        pointer.bindList(channelsRv, CHANNELS_UI,
                row -> Collections.singletonList(row.findViewById(R.id.rowLl_ConstructorChannelsItem)));
        // Touch long presses on group and channel rows open the actions panel, as holding OK does
        // with the remote.
        bindRowLongPress(groupsRv, R.id.rowLl_ConstructorGroupItem, GROUPS_UI);
        bindRowLongPress(channelsRv, R.id.rowLl_ConstructorChannelsItem, CHANNELS_UI);
        // A tapped key or search result does what OK on it does.
        bindKeyTaps(nameKbdKv, i -> { nameFooter = NAME_FOOTER_KEYBOARD; nameKeyIndex = i;
            dispatchNameKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)); });
        // A tapped key acts like OK on it. On the name keyboard, the footer is reset to the
        // keyboard, the cursor moves to the key and a DPAD_CENTER ACTION_UP is dispatched. On the
        // search keyboard, the zone and cursor are set and applySearchKey runs directly.
        bindKeyTaps(searchKbdKv, i -> { searchZone = SEARCH_KEYBOARD; searchKeyIndex = i; applySearchKey(); });
        // Tapping a result puts the cursor there and reuses the OK handler, so the tap ticks or
        // unticks that channel in the shared selection.
        pointer.bindList(searchRv, null, pos -> { searchZone = SEARCH_RESULTS; searchResultIndex = pos;
            dispatchSearchResultsKey(KeyEvent.KEYCODE_DPAD_CENTER); renderSearchFocus(); });
    }

    /** The keyboard builds new key views for each page, so each row's keys are joined as the row is added. */
    private void bindKeyTaps(DrawnKeyboardView keyboard, IntConsumer onKey) {
        // Listens for rows added to the keyboard view. Each child of an added row becomes a
        // tappable key, and its index is looked up in keyboard.keys() when it is clicked; a view
        // not in that list gives -1.
        keyboard.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View row) {
                for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                    ((ViewGroup) row).getChildAt(i).setOnClickListener(v -> onKey.accept(keyboard.keys().indexOf(v)));
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View row) {}
        });
    }

    /** A long press on a row (touch) opens the actions panel for that row, as holding OK does. */
    private void bindRowLongPress(FastRecyclerView list, int rowId, int context) {
        // The listener is set each time a row view is attached, because RecyclerView recycles row
        // views between positions.
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                row.findViewById(rowId).setOnLongClickListener(v -> {
                    int pos = list.getChildAdapterPosition(row);
                    // Refused while any layer is open or while the row has no adapter position.
                    // Returning false lets the normal click handling proceed.
                    if (pos == RecyclerView.NO_POSITION || topLayer() != null) return false;
                    moveFocus(context);
                    list.pointerHover(pos);
                    openActionsPanel(context);
                    return true;
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {}
        });
    }

    private void moveFocus(int id) {
        // Skipped before setNavigation has created the manager.
        if (uiControlManager != null) uiControlManager.moveFocusTo(id);
    }

    /**
     * The order below matters: Back and Search are handled first, then the OK hold session, then
     * the top layer, then BaseFragment, and only then the focused column or footer button.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // OK с удержанием — долгое нажатие ([HoldRepeat]). Нажатие любой другой клавиши гасит
        // взведённый сеанс.
        if (editorHold != null && event.getAction() == KeyEvent.ACTION_DOWN && !isOkKey(event)) {
            editorHold.cancel();
        }

        // Back acts only on ACTION_UP. The DOWN half is consumed so that nothing else handles the
        // same press.
        if (isBackKey(event)) {
            if (event.getAction() != KeyEvent.ACTION_UP) return true;
            return handleBack();
        }
        // Кнопка Search пульта открывает поиск, если сверху нет слоя.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            if (event.getAction() == KeyEvent.ACTION_UP && topLayer() == null) openSearchScreen();
            return true;
        }
        // An active hold session receives every OK event. A new one is armed only on ACTION_DOWN
        // and only where startEditorHold allows it. If no session takes the event, OK falls
        // through to the layer and column handlers below.
        if (editorHold != null && isOkKey(event)
                && ((editorHold.isActive()
                ? true
                : event.getAction() == KeyEvent.ACTION_DOWN && startEditorHold())
                && editorHold.onKeyEvent(event))) {
            return true;
        }

        // An open layer takes every key, so the columns never see input while an overlay is
        // showing.
        Layer top = topLayer();
        if (top != null) return dispatchLayerKeyEvent(top, event);

        if (super.dispatchKeyEvent(event)) return true;

        // Without the lists or the focus manager there is nothing to route, so the key is left
        // unhandled.
        if (groupsRv == null || channelsRv == null || uiControlManager == null) return false;
        int keyCode = event.getKeyCode();
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        int activeUI = uiControlManager.getCurrentControlId();

        // Groups column: UP on the first row is swallowed so focus stays in the column. RIGHT
        // opens the actions panel and OK opens the group under the cursor, both on ACTION_UP.
        // Other keys go to the RecyclerView's own D-pad handling.
        if (activeUI == GROUPS_UI) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && groupsRv.getCheckedPos() == 0) {
                return true;
            }
            // A DOWN pressed while the last row was already checked moves to Back on ACTION_UP;
            // both halves are swallowed. The DOWN that moves onto the last row only checks it.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && downFromLastRow(groupsRv, groupsAdapter.getItemCount(), event)) {
                if (up) moveFocus(BACK_UI);
                return true;
            }
            if (up) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    openActionsPanel(GROUPS_UI);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    GroupItem g = groupsAdapter.getItem(checkedPosGroups);
                    if (g != null) openGroup(g.getTitle());
                    return true;
                }
            }
            return groupsRv.dispatchKeyEvent(event);
        }

        // Channels table: like the groups column, except that the last row leads DOWN to Save, OK
        // ticks or unticks the cursor channel, and LEFT moves to the groups column only in grouped
        // mode. In flat mode LEFT is swallowed.
        if (activeUI == CHANNELS_UI) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && channelsRv.getCheckedPos() == 0) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && downFromLastRow(channelsRv, channelsAdapter.getItemCount(), event)) {
                if (up) moveFocus(SAVE_UI);
                return true;
            }
            if (up) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    openActionsPanel(CHANNELS_UI);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (groupsEnabled()) moveFocus(GROUPS_UI);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    ChannelItem ch = channelsAdapter.getItem(checkedPosChannels);
                    if (ch != null) {
                        channelsAdapter.toggleSelected(ch.getId());
                        refreshChannelRows();
                    }
                    return true;
                }
            }
            return channelsRv.dispatchKeyEvent(event);
        }

        // Footer buttons: UP returns to the channels table, or to the root column if the table is
        // empty. LEFT selects Back and RIGHT selects Save. Any other key, OK included, is passed
        // to the focus manager, and the key is always reported as handled.
        if (activeUI == BACK_UI || activeUI == SAVE_UI) {
            if (up && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                moveFocus(channelsListEmpty() ? rootUi() : CHANNELS_UI);
                return true;
            }
            if (up && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                moveFocus(BACK_UI);
                return true;
            }
            if (up && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                moveFocus(SAVE_UI);
                return true;
            }
            uiControlManager.dispatchKeyEvent(event);
            return true;
        }

        return false;
    }

    /** The last row of the column was checked when the current DOWN press began. */
    private boolean lastRowAtDown;

    /** Whether this DOWN leaves the column: decided at the press's first ACTION_DOWN, kept for its repeats and ACTION_UP. */
    private boolean downFromLastRow(FastRecyclerView rv, int count, KeyEvent event) {
        // Decided only on the first ACTION_DOWN of a press and kept for its repeats and ACTION_UP.
        // Example: with 10 rows and the cursor on index 8, DOWN gives false and the list steps to
        // index 9. The next DOWN starts at index 9, which is count - 1, so both halves return true
        // and the ACTION_UP moves focus to the footer.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            lastRowAtDown = rv.getCheckedPos() == count - 1;
        }
        return lastRowAtDown;
    }

    /**
     * Null and empty both count as empty, so callers can check before displayDataChannels has run.
     */
    private boolean channelsListEmpty() {
        return channelsList == null || channelsList.isEmpty();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Долгое OK: короткое нажатие выполняет обычное действие (отметка канала / открытие группы,
    // печать в поиске), удержание открывает панель действий или вариации буквы.
    private HoldRepeat editorHold;
    /**
     * searchKeyIndex is the keyboard cursor and searchResultIndex the results cursor.
     * searchLangIndex is the highlighted row in the layouts list, which can differ from the
     * applied searchLang until it is confirmed.
     */
    private int searchKeyIndex, searchResultIndex, searchLangIndex;
    /**
     * Index into searchDiaVariants for the variant highlighted in the diacritics strip.
     */
    private int searchDiaIndex;
    /** Код языка клавиатуры поиска ([AnyPlayer2Languages]). */
    private String searchLang;

    /** OK-клавиша: центр крестовины или Enter. */
    private static boolean isOkKey(KeyEvent event) {
        int k = event.getKeyCode();
        return k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER;
    }

    /** Взводит удержание только в таблицах групп/каналов и на клавиатуре поиска. */
    private boolean startEditorHold() {
        // On the search layer, only the keyboard zone arms a hold. Any other open layer refuses
        // one. On the main screen only the two columns can arm it, and the column is saved in
        // holdContext so the later tap or hold can check it is still current.
        if (uiControlManager == null) return false;
        Layer top = topLayer();
        if (top == Layer.SEARCH) {
            if (searchZone != SEARCH_KEYBOARD) return false;
            holdContext = SEARCH_UI;
            return true;
        }
        if (top != null) return false;
        int control = uiControlManager.getCurrentControlId();
        if (control != GROUPS_UI && control != CHANNELS_UI) return false;
        holdContext = control;
        return true;
    }

    /**
     * Short OK: does what a plain OK does in the same place, and only while the context is still
     * alive. Search keys are typed, a group is opened, or the cursor channel is ticked or
     * unticked.
     */
    private void dispatchEditorTap() {
        if (!holdContextAlive()) return;
        if (holdContext == SEARCH_UI) { applySearchKey(); return; }
        if (holdContext == GROUPS_UI) {
            GroupItem g = groupsAdapter.getItem(checkedPosGroups);
            if (g != null) openGroup(g.getTitle());
        } else {
            ChannelItem ch = channelsAdapter.getItem(checkedPosChannels);
            if (ch == null) return;
            channelsAdapter.toggleSelected(ch.getId());
            refreshChannelRows();
        }
    }

    /**
     * Long OK: opens the diacritics strip on the search keyboard, or the actions panel for the
     * column where the hold began.
     */
    private void dispatchEditorHold() {
        if (!holdContextAlive()) return;
        if (holdContext == SEARCH_UI) openSearchDiacritics();
        else openActionsPanel(holdContext);
    }

    /** Контекст жив только пока пользователь всё ещё смотрит туда, где начал, иначе долгое нажатие
     *  откроет действие, которое он уже не выбирал. */
    private boolean holdContextAlive() {
        if (groupsAdapter == null || channelsAdapter == null || uiControlManager == null) return false;
        // A search hold stays alive only while search is open and the cursor is still on the
        // keyboard. A column hold needs no open layer and the same control still focused.
        if (holdContext == SEARCH_UI) return searchMode && searchZone == SEARCH_KEYBOARD;
        if (topLayer() != null) return false;
        return uiControlManager.getCurrentControlId() == holdContext;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Панель действий (долгое OK / кнопка вправо)
    /** Открывает панель для текущей плитки и выделяет первое действие. */
    private void openActionsPanel(int context) {
        // Context is set and rows built before anything is shown. If there are no rows, because no
        // group or channel is under the cursor, the panel does not open.
        actionsContext = context;
        actionIndex = 0;
        buildActionsPanel();
        if (actionRows.isEmpty()) return;
        actionIndex = nextActionIndex(-1, 1); // пропускаем заголовки
        inflateActionRows();
        // The channels card narrows first so the panel has room beside it. The layer push makes
        // keys go to dispatchActionsKeyEvent.
        setChannelsPaneNarrow(true);
        actionsLl.setVisibility(View.VISIBLE);
        actionsOpen = true;
        pushLayer(Layer.ACTIONS);
        renderActionsPanel();
    }

    /** Сужает блок каналов, чтобы справа встала панель действий. */
    private void setChannelsPaneNarrow(boolean narrow) {
        // Applied only when the card sits in a LinearLayout. Other layout params are left
        // untouched.
        if (channelsCard == null) return;
        ViewGroup.LayoutParams raw = channelsCard.getLayoutParams();
        if (!(raw instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) raw;
        // Flat mode gives the card a fixed width and no start margin, whatever narrow says. In
        // grouped mode, narrow=false gives width 0 and weight 1, so the card fills what the groups
        // card leaves; narrow=true gives a fixed narrow width and weight 0.
        if (!groupsEnabled()) {
            // Без групп у карточки фиксированная ширина и нет отступа.
            lp.width = getResources().getDimensionPixelSize(R.dimen.anyplayer2_ed_channels_pane_flat);
            lp.weight = 0f;
            lp.setMarginStart(0);
        } else {
            // Развёрнутая карточка тянется по весу 1; свёрнутая — узкая фиксированной ширины.
            lp.width = narrow
                    ? getResources().getDimensionPixelSize(R.dimen.anyplayer2_ed_channels_pane_narrow)
                    : 0;
            lp.weight = narrow ? 0f : 1f;
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.anyplayer2_ed_pane_gap));
        }
        channelsCard.setLayoutParams(lp);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Режим групп

    /** Параметр режима ([EditorGroupsStore]): {@code true} — двухколоночная группа+каналы, {@code false} — плоская
     *  таблица каналов (одна колонка). */
    private boolean groupsEnabled() {
        // Read fresh from EditorGroupsStore on every call, so a mode switch takes effect at once
        // for every method that asks.
        return EditorGroupsStore.groupsEnabled();
    }

    /** Куда вернуть фокус по умолчанию: в колонку групп (grouped) либо в таблицу каналов (flat). */
    private int rootUi() {
        // Target for reset and Back paths: the groups column when grouped, the channels table when
        // flat.
        return groupsEnabled() ? GROUPS_UI : CHANNELS_UI;
    }

    /** Применяет режим к видимости карточки групп, ширине карточки каналов и подсказке снизу. */
    private void renderGroupsMode() {
        boolean grouped = groupsEnabled();
        if (groupsCard != null) groupsCard.setVisibility(grouped ? View.VISIBLE : View.GONE);
        // Passes actionsOpen, so re-rendering the mode while the panel is open keeps the channels
        // card narrow.
        setChannelsPaneNarrow(actionsOpen);
        if (footerTv != null) {
            footerTv.setText(getStringUI(grouped
                    ? R.string.anyplayer2_ed_footer_hint : R.string.anyplayer2_ed_footer_hint_flat));
        }
    }

    /** Переключает режим групп и перестраивает выдачу, каналы при этом не двигает. */
    private void setGroupsEnabled(boolean enabled) {
        // The panel is closed first because its rows were built for the old mode. Turning groups
        // off resets the filter to all channels, moves the cursor to the top and clears ticks.
        // Turning them on keeps the current filter.
        closeActionsPanel();
        EditorGroupsStore.setGroupsEnabled(enabled);
        if (!enabled) {
            currentGroup = "Все каналы";
            checkedPosChannels = 0;
            if (channelsAdapter != null) channelsAdapter.clearSelection();
        }
        renderGroupsMode();
        displayDataGroups();
        displayDataChannels();
        moveFocus(enabled ? GROUPS_UI : CHANNELS_UI);
        renderFocus();
    }

    /**
     * Backs the ACTIONS layer. Once this is false, topLayer discards that entry.
     */
    private boolean actionsOpen;

    /** Закрывает панель действий и возвращает список на полную ширину. */
    private void closeActionsPanel() {
        // Resets the panel state, restores the card's full width and hides the panel. It can run
        // when the panel is already closed, because many actions call it first.
        actionsOpen = false;
        popLayer(Layer.ACTIONS);
        actionsContext = 0;
        actionIndex = 0;
        actionRows.clear();
        actionViews.clear();
        setChannelsPaneNarrow(false);
        if (actionsLl != null) actionsLl.setVisibility(View.GONE);
    }

    /** Перестраивает набор действий под текущую плитку (после действия — смена «скрыть/показать»,
     *  уход группы) и обновляет надписи и бейджи. */
    private void refreshActionsPanel() {
        // Does nothing while the panel is closed, so dialogs and the workspace can call it
        // unconditionally.
        if (!actionsOpen) return;
        // The cursor keeps its index across the rebuild, clamped to the new size and moved off a
        // caption. Example: cursor 6 with 5 new rows becomes index 4; if row 4 is a caption, the
        // next non-caption after it, wrapping round, is chosen.
        int keep = actionIndex;
        buildActionsPanel();
        if (actionRows.isEmpty()) {
            // Плитка ушла (группу удалили) — панель закрываем.
            closeActionsPanel();
            return;
        }
        inflateActionRows();
        actionIndex = Math.min(keep, actionRows.size() - 1);
        if (actionRows.get(actionIndex).isCaption()) actionIndex = nextActionIndex(actionIndex, 1);
        renderActionsPanel();
    }

    /**
     * Fills actionRows for actionsContext: group or channel rows from the policy, a common caption
     * if none was added, then four fixed rows for search, help, undo all and save. Save's value
     * column shows the dirty or clean status at the moment the panel is built.
     */
    private void buildActionsPanel() {
        actionRows.clear();
        // An unknown context, or no item under the cursor, gives false and an empty list, which
        // callers treat as no panel.
        boolean built = actionsContext == GROUPS_UI ? buildGroupActionRows()
                : actionsContext == CHANNELS_UI && buildChannelActionRows();
        if (!built) {
            actionRows.clear();
            return;
        }
        // Panel-wide utility commands are available in every valid Editor focus.
        if (!hasActionsCaption()) {
            actionRows.add(RowAction.caption(getStringUI(R.string.anyplayer2_ed_actions_common)));
        }
        actionRows.add(new RowAction(getStringUI(R.string.anyplayer2_ed_search_open), "", this::openSearchScreen));
        actionRows.add(new RowAction(getStringUI(R.string.anyplayer2_ed_help), "", this::openHelp));
        actionRows.add(new RowAction(getStringUI(R.string.anyplayer2_ed_undo_all), "", this::confirmResetChanges));
        actionRows.add(new RowAction(getStringUI(R.string.anyplayer2_ed_save), getStringUI(
                hasStagedChanges()
                        ? R.string.anyplayer2_ed_status_dirty
                        : R.string.anyplayer2_ed_status_clean),
                () -> { closeActionsPanel(); requestSave(); }));
        renderActionsTitle();
    }

    private boolean hasActionsCaption() {
        for (RowAction row : actionRows) if (row.isCaption()) return true;
        return false;
    }

    /**
     * Steps cyclically from `from`, skipping captions. The double modulo keeps negative steps in
     * range: with size 5, from 0 and step -1, the index is ((0 - 1) % 5 + 5) % 5 = 4. After at
     * most size tries, a panel of only captions returns from, or 0 when from is negative.
     */
    private int nextActionIndex(int from, int step) {
        int size = actionRows.size();
        if (size == 0) return 0;
        int index = from;
        for (int guard = 0; guard < size; guard++) {
            index = ((index + step) % size + size) % size;
            if (!actionRows.get(index).isCaption()) return index;
        }
        return from >= 0 ? from : 0;
    }

    /**
     * Skipped when the header view is not bound.
     */
    private void renderActionsTitle() {
        if (actionsHeader == null) return;
        LiveBlockHeader.bind(actionsHeader, actionsPanelTitle());
    }

    /**
     * Group panel: caption plus the group's display title. Channel panel: caption plus a
     * pluralised count when anything is ticked, otherwise caption plus the cursor channel's title.
     * With no item, the caption alone.
     */
    private String actionsPanelTitle() {
        if (actionsContext == GROUPS_UI) {
            GroupItem g = groupsAdapter == null ? null : groupsAdapter.getItem(checkedPosGroups);
            return g == null ? getStringUI(R.string.anyplayer2_ed_actions_group)
                    : actionsTitle(R.string.anyplayer2_ed_actions_group, getValidGroupTitle(g.getTitle()));
        }
        String title = getStringUI(R.string.anyplayer2_ed_actions_channel);
        if (actionsContext != CHANNELS_UI || channelsAdapter == null) return title;
        int selected = channelsAdapter.getSelectedItems().size();
        if (selected > 0) return actionsTitle(R.string.anyplayer2_ed_actions_channel,
                IPTVApplication.getQuantityStringUI(R.plurals.anyplayer2_qty_channels, selected));
        ChannelItem ch = channelsAdapter.getItem(checkedPosChannels);
        return ch == null ? title : actionsTitle(R.string.anyplayer2_ed_actions_channel, ch.getTitle());
    }

    /**
     * Example: caption "Group" and subject "News" give "Group · News".
     */
    private String actionsTitle(int captionRes, String subject) {
        return getStringUI(captionRes) + ACTIONS_TITLE_SEPARATOR + subject;
    }

    /**
     * Asks ChannelEditorActionsPolicy which sections apply to this group, given whether it is the
     * all-channels sentinel or favourites and whether groups mode is on. A caption goes before the
     * COMMON section. The row is captured now so move actions act on the row the panel was opened
     * for.
     */
    private boolean buildGroupActionRows() {
        GroupItem g = groupsAdapter.getItem(checkedPosGroups);
        if (g == null) return false;
        String gt = g.getTitle();
        boolean isAll = gt.contentEquals("Все каналы");
        boolean isFav = gt.contentEquals("favorites_channels");
        int pos = checkedPosGroups;
        for (ChannelEditorActionsPolicy.Section section
                : ChannelEditorActionsPolicy.groupSections(isAll, isFav, groupsEnabled())) {
            if (section.getGroup() == ChannelEditorActionsPolicy.Group.COMMON) {
                actionRows.add(RowAction.caption(getStringUI(R.string.anyplayer2_ed_actions_common)));
            }
            for (ChannelEditorActionsPolicy.Action action : section.getActions()) {
                actionRows.add(groupActionRow(action, g, pos));
            }
        }
        return true;
    }

    /** Одно действие групп. Сам перечень секций решает [ChannelEditorActionsPolicy]. */
    private RowAction groupActionRow(ChannelEditorActionsPolicy.Action action, GroupItem g, int pos) {
        String title = g.getTitle();
        // Each runnable captures the group object, its title and the row at build time, not at the
        // time it runs.
        switch (action) {
            case GROUP_RENAME: return new RowAction(getStringUI(R.string.anyplayer2_ed_group_rename),
                    "", () -> openNameScreen(title));
            case GROUP_MOVE_UP: return new RowAction(getStringUI(R.string.anyplayer2_lists_move_up),
                    "", () -> { closeActionsPanel(); moveGroupRow(pos, true); });
            case GROUP_MOVE_DOWN: return new RowAction(getStringUI(R.string.anyplayer2_lists_move_down),
                    "", () -> { closeActionsPanel(); moveGroupRow(pos, false); });
            case GROUP_CREATE: return new RowAction(getStringUI(R.string.anyplayer2_ed_group_create),
                    "", () -> openNameScreen(""));
            case GROUPS_OFF: return new RowAction(getStringUI(R.string.anyplayer2_ed_groups_off),
                    "", () -> setGroupsEnabled(false));
            case GROUPS_ON: return new RowAction(getStringUI(R.string.anyplayer2_ed_groups_on),
                    "", () -> setGroupsEnabled(true));
            // The label follows the current show state. The toggle changes only the in-memory
            // item, so it stays staged until save.
            case GROUP_SHOW_HIDE: return new RowAction(getStringUI(g.getShow()
                    ? R.string.anyplayer2_ed_action_hide : R.string.anyplayer2_ed_action_show),
                    "", () -> { closeActionsPanel(); g.setShow(!g.getShow()); refreshGroupCounts(); });
            // If the group has no password, or the main password is not required, the
            // group-password dialog opens directly. Otherwise the main-PIN dialog verifies first,
            // and on success applyPasswordDlgResult clears the group's password.
            case GROUP_PASSCODE: return new RowAction(getStringUI(R.string.passcode), "",
                    () -> {
                        String password = Project.getProject().getDBManager().getPasswordGroup(title);
                        if (Utils.isEmpty(password) || !Project.getProject().getDBManager().isNeedPasswordMain()) {
                            showPasswordGroupsDlg(title);
                        } else {
                            showPasswordDlg(title);
                        }
                    });
            // Own groups are deleted from EditorGroupsStore right after confirmation. Other groups
            // are only staged in deletedGroupNames.
            case GROUP_DELETE: return new RowAction(getStringUI(R.string.anyplayer2_lists_delete), "",
                    () -> {
                        if (g.getOwn()) {
                            confirmDeleteOwnGroup(g);
                        } else {
                            confirmDeleteGroup(g);
                        }
                    });
            // Reached only if the policy returns an action this method does not build.
            default:
                throw new IllegalArgumentException("группа не знает действия " + action);
        }
    }

    /**
     * Acts on the ticked channels when there are any, otherwise on the cursor channel; with
     * neither there are no rows. Every own group except the one now shown gets its own add row,
     * placed where the policy puts CHANNEL_ADD_TO_OWN_GROUP.
     */
    private boolean buildChannelActionRows() {
        List<ChannelItem> selected = channelsAdapter.getSelectedItems();
        boolean useSelection = !selected.isEmpty();
        ChannelItem single = useSelection ? null : channelsAdapter.getItem(checkedPosChannels);
        if (!useSelection && single == null) return false;
        List<OwnGroup> groups = new ArrayList<>();
        for (OwnGroup group : EditorGroupsStore.ownGroups()) {
            if (!group.getId().contentEquals(currentGroup)) groups.add(group);
        }
        for (ChannelEditorActionsPolicy.Section section : ChannelEditorActionsPolicy.channelSections(
                searchMode, groupsEnabled(), groups.size(), useSelection)) {
            if (section.getGroup() == ChannelEditorActionsPolicy.Group.COMMON) {
                actionRows.add(RowAction.caption(getStringUI(R.string.anyplayer2_ed_actions_common)));
            }
            for (ChannelEditorActionsPolicy.Action action : section.getActions()) {
                if (action == ChannelEditorActionsPolicy.Action.CHANNEL_ADD_TO_OWN_GROUP) {
                    for (OwnGroup group : groups) {
                        actionRows.add(ownGroupRow(group, selected, single, useSelection));
                    }
                } else {
                    actionRows.add(channelActionRow(action, selected, single, useSelection));
                }
            }
        }
        return true;
    }

    /**
     * The selection captured at build time is copied when the row runs, before addToOwnGroup
     * clears the adapter's selection.
     */
    private RowAction ownGroupRow(OwnGroup group, List<ChannelItem> selected, ChannelItem single, boolean useSelection) {
        String id = group.getId();
        String title = group.getTitle();
        return new RowAction(Utils.getString(getStringUI(R.string.anyplayer2_ed_group_add), title),
                "", () -> {
                    closeActionsPanel();
                    addToOwnGroup(id, title, useSelection ? new ArrayList<>(selected) : Collections.singletonList(single));
                });
    }

    private RowAction channelActionRow(ChannelEditorActionsPolicy.Action action, List<ChannelItem> selected,
                                       ChannelItem single, boolean useSelection) {
        // Captured at build time, so the single-row moves act on the row the panel was opened for.
        int pos = checkedPosChannels;
        switch (action) {
            case GROUPS_ON: return new RowAction(getStringUI(R.string.anyplayer2_ed_groups_on),
                    "", () -> setGroupsEnabled(true));
            case CHANNEL_FAVORITE: return new RowAction(getStringUI(R.string.anyplayer2_ed_sel_fav),
                    "", () -> {
                        closeActionsPanel();
                        if (useSelection) favoriteSelected(); else toggleFavorite(single);
                    });
            // The panel stays open here. The workspace becomes the top layer, and when it closes
            // onChannelListsClosed rebuilds the panel.
            case CHANNEL_ADD_TO_LIST: return new RowAction(getStringUI(R.string.anyplayer2_lists_add_selected),
                    "", () -> {
                        if (!useSelection) { channelsAdapter.toggleSelected(single.getId()); refreshChannelRows(); }
                        openListsPicker();
                    });
            // Reads the cursor channel when the row runs, not when it was built.
            case CHANNEL_PASSCODE: return new RowAction(getStringUI(R.string.passcode), "",
                    () -> showFavoritesDlg(channelsAdapter.getItem(checkedPosChannels)));
            case CHANNEL_SHOW_HIDE: return new RowAction(getStringUI(R.string.anyplayer2_ed_action_hide),
                    "", () -> {
                        closeActionsPanel();
                        // With a selection, hideSelected picks one direction for the whole set. A
                        // single channel simply flips its own show flag.
                        if (useSelection) hideSelected();
                        else { single.setShow(!single.getShow()); refreshChannelRows(); }
                    });
            case CHANNEL_MOVE_UP: return new RowAction(getStringUI(R.string.anyplayer2_lists_move_up),
                    "", () -> { closeActionsPanel(); if (useSelection) moveSelectedRows(true); else moveChannelRow(pos, true); });
            case CHANNEL_MOVE_DOWN: return new RowAction(getStringUI(R.string.anyplayer2_lists_move_down),
                    "", () -> { closeActionsPanel(); if (useSelection) moveSelectedRows(false); else moveChannelRow(pos, false); });
            // Ticks every channel now shown in the table, through the adapter.
            case SELECT_ALL: return new RowAction(getStringUI(R.string.anyplayer2_ed_select_all),
                    "", () -> { closeActionsPanel(); channelsAdapter.selectAllShown(); refreshChannelRows(); });
            case SELECTION_CLEAR: return new RowAction(getStringUI(R.string.anyplayer2_ed_sel_clear),
                    "", () -> { closeActionsPanel(); channelsAdapter.clearSelection(); refreshChannelRows(); });
            // Both paths confirm first. The deletion is then staged, not written.
            case CHANNEL_DELETE: return new RowAction(getStringUI(R.string.anyplayer2_lists_delete),
                    "", () -> {
                        if (useSelection) confirmDeleteChannels(new ArrayList<>(selected));
                        else confirmDeleteChannel(single);
                    });
            default:
                throw new IllegalArgumentException("канал не знает действия " + action);
        }
    }

    /**
     * Null entries are skipped. The store writes immediately and returns how many channels were
     * added, which the toast reports, and ticks are cleared afterwards.
     */
    private void addToOwnGroup(String groupId, String title, List<ChannelItem> channels) {
        List<Integer> ids = new ArrayList<>();
        for (ChannelItem channel : channels) if (channel != null) ids.add(channel.getId());
        int added = EditorGroupsStore.addChannels(groupId, ids);
        if (channelsAdapter != null) channelsAdapter.clearSelection();
        refreshChannelRows();
        showToast(Utils.getString(getStringUI(R.string.anyplayer2_ed_toast_group_added), title, String.valueOf(added)));
    }

    /**
     * On confirmation the own group is deleted from the store at once. The filter falls back to
     * all channels if it was showing that group, the group cursor moves up one row, and groups are
     * reloaded.
     */
    private void confirmDeleteOwnGroup(GroupItem group) {
        FragmentActivity activity = getActivity();
        if (activity == null || group == null) return;
        LogoutDlgFragment.newInstance(
                getStringUI(R.string.anyplayer2_ed_group_delete_own_confirm, group.getDisplayTitle()),
                confirmed -> {
                    if (!confirmed) return;
                    closeActionsPanel();
                    EditorGroupsStore.deleteOwnGroup(group.getTitle());
                    if (group.getTitle().contentEquals(currentGroup)) currentGroup = "Все каналы";
                    checkedPosGroups = Math.max(checkedPosGroups - 1, 0);
                    checkedPosChannels = 0;
                    reloadGroupsFromStore();
                }).show(activity.getSupportFragmentManager(), "ConstructorDeleteOwnGroupDlg");
    }

    /**
     * Rereads groups from ChannelsManager but carries staged num and show over by title, so
     * earlier moves and hides survive. Groups new to the store keep their own values, and the
     * start snapshot is not rebuilt.
     */
    private void reloadGroupsFromStore() {
        Map<String, GroupItem> staged = new HashMap<>();
        for (GroupItem group : groupsAllList) staged.put(group.getTitle(), group);
        groupsAllList = ChannelsManager.shared().getAllGroups();
        // The same active-list filter as getStartData: real groups without list channels are
        // dropped, and the remaining groups are forced visible before staged values are applied.
        if (editingListId != null) {
            Set<String> activeGroups = new HashSet<>();
            for (ChannelItem channel : channelsAllList) activeGroups.add(channel.getGroup());
            groupsAllList.removeIf(group -> !isSyntheticGroup(group.getTitle()) && !group.getOwn()
                    && !activeGroups.contains(group.getTitle()));
            for (GroupItem group : groupsAllList) group.setShow(true);
        }
        for (GroupItem group : groupsAllList) {
            GroupItem old = staged.get(group.getTitle());
            if (old != null) { group.setNum(old.getNum()); group.setShow(old.getShow()); }
        }
        Collections.sort(groupsAllList, (g1,g2) -> g1.getNum() - g2.getNum());
        // Ticks are cleared because membership of the shown group may have changed.
        if (channelsAdapter != null) channelsAdapter.clearSelection();
        displayDataGroups();
        displayDataChannels();
        renderFocus();
    }

    /** Удаление группы — только с подтверждением. */
    private void confirmDeleteGroup(GroupItem group) {
        FragmentActivity activity = getActivity();
        if (activity == null || group == null) return;
        LogoutDlgFragment.newInstance(getStringUI(R.string.anyplayer2_editor_delete_group_confirm,
                        getValidGroupTitle(group.getTitle())),
                confirmed -> { if (confirmed) stageDeleteGroup(group); })
                .show(activity.getSupportFragmentManager(), "ConstructorDeleteGroupDlg");
    }

    /**
     * Confirmation text names the channel. Only a confirmed answer stages the deletion.
     */
    private void confirmDeleteChannel(ChannelItem item) {
        FragmentActivity activity = getActivity();
        if (activity == null || item == null) return;
        LogoutDlgFragment.newInstance(getStringUI(R.string.anyplayer2_editor_delete_channel_confirm,
                        item.getTitle()),
                confirmed -> { if (confirmed) stageDeleteChannel(item); })
                .show(activity.getSupportFragmentManager(), "ConstructorDeleteChannelDlg");
    }

    /**
     * Does nothing for a null or empty list. The confirmation shows how many channels will be
     * deleted.
     */
    private void confirmDeleteChannels(List<ChannelItem> items) {
        FragmentActivity activity = getActivity();
        if (activity == null || items == null || items.isEmpty()) return;
        LogoutDlgFragment.newInstance(getStringUI(R.string.anyplayer2_editor_delete_channels_confirm, items.size()),
                confirmed -> { if (confirmed) stageDeleteChannels(items); })
                .show(activity.getSupportFragmentManager(), "ConstructorDeleteChannelsDlg");
    }

    /** Удаление переживает сеанс только через явное «Сохранить»; «Выход» это отбрасывает. */
    private void stageDeleteGroup(GroupItem group) {
        closeActionsPanel();
        // The group stays in groupsAllList. The name set removes it from the groups column, from
        // membership and from search, and is passed to the save set.
        deletedGroupNames.add(group.getTitle());
        currentGroup = "Все каналы";
        // The cursor moves up one row, stopping at 0, and the filter returns to all channels,
        // because the deleted group can no longer be shown.
        checkedPosGroups = Math.max(checkedPosGroups - 1, 0);
        checkedPosChannels = 0;
        channelsAdapter.clearSelection();
        displayDataGroups();
        displayDataChannels();
        moveFocus(GROUPS_UI);
    }

    /**
     * The cursor moves up one row, stopping at 0. Focus goes back to the root column if the table
     * has become empty.
     */
    private void stageDeleteChannel(ChannelItem item) {
        closeActionsPanel();
        deletedChannelIds.add(item.getId());
        channelsAdapter.clearSelection();
        checkedPosChannels = Math.max(checkedPosChannels - 1, 0);
        displayDataChannels();
        refreshGroupCounts();
        moveFocus(channelsListEmpty() ? rootUi() : CHANNELS_UI);
    }

    private void stageDeleteChannels(List<ChannelItem> items) {
        closeActionsPanel();
        for (ChannelItem item : items) deletedChannelIds.add(item.getId());
        channelsAdapter.clearSelection();
        // The item count is read before the table is rebuilt, so it is the old count. Example: 10
        // rows, 3 deleted, cursor 9 gives min(9, max(10 - 3 - 1, 0)) = 6.
        checkedPosChannels = Math.min(checkedPosChannels,
                Math.max(channelsAdapter.getItemCount() - items.size() - 1, 0));
        displayDataChannels();
        refreshGroupCounts();
        moveFocus(channelsListEmpty() ? rootUi() : CHANNELS_UI);
    }

    /**
     * Rebuilds every row view from actionRows, captions included, so view i always pairs with row
     * i.
     */
    private void inflateActionRows() {
        actionViews.clear();
        actionsRowsLl.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (RowAction row : actionRows) {
            if (row.isCaption()) {
                View header = inflater.inflate(R.layout.item_anyplayer2_constructor_action_caption, actionsRowsLl, false);
                ((TextView) header.findViewById(R.id.captionTv_ConstructorActionCaption)).setText(row.label);
                actionsRowsLl.addView(header);
                actionViews.add(header);
            } else {
                View line = inflater.inflate(R.layout.item_anyplayer2_constructor_action, actionsRowsLl, false);
                applyActionRowMetrics(line);
                ((TextView) line.findViewById(R.id.labelTv_ConstructorActionItem)).setText(row.label);
                TextView value = line.findViewById(R.id.valueTv_ConstructorActionItem);
                value.setText(row.value);
                value.setVisibility(Utils.isEmpty(row.value) ? View.GONE : View.VISIBLE);

                int index = actionViews.size();
                // A tap moves the cursor to this row, repaints, then runs its action. The index is
                // captured per row, and the bounds check guards against a rebuilt, shorter list.
                line.setOnClickListener(v -> { actionIndex = index; renderActionsPanel(); if (index < actionRows.size()) actionRows.get(index).run.run(); });

                actionsRowsLl.addView(line);
                actionViews.add(line);
            }
        }
    }

    /** В режиме без групп строки панели получают свою высоту и отступ; в режиме групп остаются
     *  размеры из разметки. */
    private void applyActionRowMetrics(View row) {
        // Rows keep their layout sizes in grouped mode. In flat mode they get the flat height and
        // bottom gap.
        if (row == null || groupsEnabled()) return;
        row.setMinimumHeight(
                getResources().getDimensionPixelSize(R.dimen.anyplayer2_ed_actions_row_h_flat));
        ViewGroup.LayoutParams raw = row.getLayoutParams();
        if (raw instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) raw).bottomMargin = getResources()
                    .getDimensionPixelSize(R.dimen.anyplayer2_ed_actions_row_gap_flat);
            row.setLayoutParams(raw);
        }
    }

    /**
     * Every action row gets the same fill. Only the cursor row gets an accent border, and captions
     * are skipped.
     */
    private void renderActionsPanel() {
        int accent = AnyPlayer2Theme.accent();
        int surface2 = getColor(R.color.anyplayer2_surface_2);
        for (int i = 0; i < actionViews.size(); i++) {
            View row = actionViews.get(i);
            if (i < actionRows.size() && actionRows.get(i).isCaption()) continue;

            boolean focused = i == actionIndex;
            row.setBackground(AnyPlayer2Focus.fill(requireContext(), 9f, surface2,
                    focused ? accent : Color.TRANSPARENT, 2f));

            TextView label = row.findViewById(R.id.labelTv_ConstructorActionItem);
            TextView value = row.findViewById(R.id.valueTv_ConstructorActionItem);
            label.setTextColor(getColor(R.color.anyplayer2_text_primary));
            value.setTextColor(getColor(R.color.anyplayer2_text_tertiary));
        }
        scrollActionsToCursor();
    }

    /** Держит выделенную строку по центру панели. */
    private void scrollActionsToCursor() {
        if (actionsSv == null || actionIndex < 0 || actionIndex >= actionViews.size()) return;
        View row = actionViews.get(actionIndex);
        // Posted so row and panel heights are measured first. Example: row top 400, panel height
        // 300, row height 60 give a scroll of 400 - 120 = 280; a negative target is clamped to 0.
        actionsSv.post(() -> {
            if (actionsSv == null) return;
            int target = row.getTop() - (actionsSv.getHeight() - row.getHeight()) / 2;
            actionsSv.smoothScrollTo(0, Math.max(0, target));
        });
    }

    /** Клавиши открытой панели действий: вверх/вниз по строкам, OK выполняет, влево/вправо закрывает. */
    private boolean dispatchActionsKeyEvent(KeyEvent event) {
        // Only ACTION_UP acts, and every key is consumed while the panel is open, so nothing leaks
        // to the columns underneath.
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        int keyCode = event.getKeyCode();

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            actionIndex = nextActionIndex(actionIndex, 1);
            renderActionsPanel();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            actionIndex = nextActionIndex(actionIndex, -1);
            renderActionsPanel();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (actionIndex >= 0 && actionIndex < actionRows.size()) {
                RowAction row = actionRows.get(actionIndex);
                if (!row.isCaption()) row.run.run();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            closeActionsPanel();
            return true;
        }
        // Any other key is swallowed without effect.
        return true;
    }

    // Строка панели действий; строка без действия — заголовок секции.
    private static final class RowAction {
        final String label;
        final String value;
        final Runnable run;

        RowAction(String label, String value, Runnable run) {
            this.label = label; this.value = value; this.run = run;
        }

        static RowAction caption(String label) {
            return new RowAction(label, "", null);
        }

        boolean isCaption() {
            return run == null;
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Экран имени группы: создание новой или переименование группы на локальной экранной клавиатуре.

    /** Ключ переименовываемой группы; пустая строка — создание новой, {@code null} — экран закрыт. */
    private String namingKey;
    /**
     * Cursor key on the name keyboard. It returns to the first focusable key when the screen opens
     * and after some key presses.
     */
    private int nameKeyIndex;

    /**
     * Back pressed inside the field closes the name screen without saving.
     */
    private void initNameField() {
        if (nameEt == null) return;
        // Системная клавиатура не используется: ввод идёт через экранную клавиатуру.
        nameEt.setSystemKeyboardAllowed(false);
        nameEt.setListener(new TVEditText.TVEditTextListener() {
            @Override public void onDownKey() { }
            @Override public void onSearchKey() { }
            @Override public void onBackKey() { if (namingKey != null) closeNameScreen(); }
        });
    }

    /**
     * Replaces the editor body with the name screen. A null or empty title means create, with an
     * empty field and a create button. Otherwise the field is prefilled with the group's display
     * title and the button reads save.
     */
    private void openNameScreen(String currentTitle) {
        if (nameLl == null) return;
        closeActionsPanel();
        namingKey = currentTitle == null ? "" : currentTitle;
        nameFooter = NAME_FOOTER_KEYBOARD;
        boolean create = namingKey.isEmpty();

        bodyLl.setVisibility(View.GONE);
        nameLl.setVisibility(View.VISIBLE);
        nameEt.setSystemKeyboardAllowed(false);
        nameEt.setText(create ? "" : getValidGroupTitle(namingKey));
        nameEt.setSelection(nameEt.getText().length());
        nameNote1Tv.setText(getStringUI(create
                ? R.string.anyplayer2_ed_name_note_new
                : R.string.anyplayer2_ed_name_note_rename));
        saveBtn.setText(getStringUI(create
                ? R.string.anyplayer2_ed_name_create
                : R.string.anyplayer2_ed_save));
        footerTv.setText(getStringUI(R.string.anyplayer2_ed_footer_hint_name));

        nameKbdKv.setKeys(DrawnKeyboardView.EDITOR_PAGES);
        // Starts on the first focusable key, or on 0 if the keyboard reports none.
        nameKeyIndex = Math.max(nameKbdKv.firstFocusable(), 0);
        renderNameChrome();
        pushLayer(Layer.NAME);
        renderNameFocus();
        nameEt.requestFocus();
    }

    /** Закрывает экран имени без записи. */
    private void closeNameScreen() {
        // Clearing namingKey first makes layerAlive report NAME as closed. Focus returns to the
        // root column, and the footer and save text are restored.
        namingKey = null;
        nameFooter = NAME_FOOTER_KEYBOARD;
        popLayer(Layer.NAME);
        if (nameLl != null) nameLl.setVisibility(View.GONE);
        if (bodyLl != null) bodyLl.setVisibility(View.VISIBLE);
        if (saveBtn != null) saveBtn.setText(getStringUI(R.string.anyplayer2_ed_save));
        renderGroupsMode();
        moveFocus(rootUi());
        renderFocus();
    }

    /**
     * Paints the field with an accent border, the keyboard panel and the side panel.
     */
    private void renderNameChrome() {
        nameFieldFl.setBackground(AnyPlayer2Focus.fill(requireContext(), 12f,
                getColor(R.color.anyplayer2_surface_1), AnyPlayer2Theme.accent(), 2f));
        nameKbdLl.setBackground(AnyPlayer2Focus.fill(requireContext(), 16f,
                getColor(R.color.anyplayer2_surface_2), getColor(R.color.anyplayer2_outline_subtle), 1f));
        nameSideLl.setBackground(AnyPlayer2Focus.fill(requireContext(), 14f,
                AnyPlayer2Theme.panelColor(getColor(R.color.anyplayer2_surface_1))));
    }

    private void renderNameFocus() {
        // The key highlight shows only while the cursor is on the keyboard; -1 draws no key as
        // selected.
        nameKbdKv.renderKeys(nameFooter == NAME_FOOTER_KEYBOARD ? nameKeyIndex : -1);
        renderFocus();
    }

    /** Клавиши экрана имени: экранная клавиатура и нижние кнопки «Назад»/«Сохранить». */
    private boolean dispatchNameKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        int keyCode = event.getKeyCode();

        // Footer: UP returns to the keyboard, LEFT and RIGHT pick Back or the primary button, and
        // OK runs the picked one.
        if (nameFooter != NAME_FOOTER_KEYBOARD) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                nameFooter = NAME_FOOTER_KEYBOARD; renderNameFocus(); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                nameFooter = NAME_FOOTER_BACK; renderNameFocus(); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                nameFooter = NAME_FOOTER_PRIMARY; renderNameFocus(); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (nameFooter == NAME_FOOTER_BACK) closeNameScreen(); else submitGroupName();
            }
            return true;
        }

        // OK on the check-mark key submits. Any other key is applied to the field by the keyboard
        // view, and when apply reports true the cursor returns to the first focusable key.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            String key = nameKbdKv.keyAt(nameKeyIndex);
            if ("✓".contentEquals(key)) { submitGroupName(); return true; }
            if (nameKbdKv.apply(nameKeyIndex, nameEt.getText())) {
                nameKeyIndex = Math.max(nameKbdKv.firstFocusable(), 0);
            }
            renderNameFocus();
            return true;
        }

        // Arrows move by keyboard geometry through neighbour. At an edge only DOWN has an effect,
        // moving to the primary footer button; the other edges are absorbed.
        int dx = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
        int dy = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
        if (dx == 0 && dy == 0) return true;
        int next = nameKbdKv.neighbour(nameKeyIndex, dx, dy);
        if (next >= 0) {
            nameKeyIndex = next; renderNameFocus();
        } else if (dy > 0) {
            nameFooter = NAME_FOOTER_PRIMARY; renderNameFocus(); // ВНИЗ с нижней строки — в «Сохранить»
        }
        return true;
    }

    private void submitGroupName() {
        commitName();
    }

    /** Фиксация имени: создание новой группы либо переименование существующей. Пустое имя или
     *  дубль другой группы отбрасываем. */
    private void commitName() {
        // The name is trimmed. An empty name is ignored silently, and a taken name shows a toast;
        // in both cases the screen stays open.
        String name = nameEt.getText() == null ? "" : nameEt.getText().toString().trim();
        if (name.isEmpty()) return;
        if (isGroupNameTaken(name)) {
            showToast(getStringUI(R.string.anyplayer2_ed_name_taken));
            return;
        }
        // Create is chosen when namingKey is empty, with groupsAllList.size() + 1 passed to the
        // store. A null id from create or a false rename keeps the screen open.
        if (namingKey.isEmpty()) {
            String id = EditorGroupsStore.createOwnGroup(name, groupsAllList.size() + 1);
            if (id == null) return;
            showToast(Utils.getString(getStringUI(R.string.anyplayer2_ed_toast_group_created), name));
        } else if (!EditorGroupsStore.rename(namingKey, name)) {
            return;
        }
        closeNameScreen();
        reloadGroupsFromStore();
    }

    /** Имя другой группы (без учёта регистра) занимать нельзя. Исходная группа исключается из сравнения. */
    private boolean isGroupNameTaken(String name) {
        // Checks only groupsList, the shown column, so names of staged-deleted groups are free.
        // Display titles are compared case-insensitively, so a localized built-in title also
        // counts as taken. Example: renaming to "news" when "News" exists is refused.
        if (groupsList == null) return false;
        for (GroupItem g : groupsList) {
            if (g.getTitle().contentEquals(namingKey)) continue;
            if (getValidGroupTitle(g.getTitle()).equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Поиск с собственной экранной клавиатурой: результат фильтруется по [channelsAllList] в памяти,
    // найденные каналы отмечаются так же, как в основной таблице.

    private void initSearchField() {
        if (searchEt == null) return;
        // The system keyboard stays off, so input comes only from the drawn keyboard. Back inside
        // the field goes through handleBack.
        searchEt.setSystemKeyboardAllowed(false);
        searchEt.setListener(new TVEditText.TVEditTextListener() {
            @Override public void onDownKey() { /* Стрелками управляет сам экран поиска */ }
            @Override public void onSearchKey() { }
            @Override public void onBackKey() { if (searchMode) handleBack(); }
        });
    }

    /** Адаптер результатов делит выделение с основной таблицей каналов. */
    private void initSearchAdapter() {
        if (searchRv == null || channelsAdapter == null) return;
        searchAdapter = new ConstructorChannelsAdapter(getActivity());
        // Ticks made on search results land in the channels adapter's selection, so the table
        // shows them after search closes.
        searchAdapter.shareSelectionWith(channelsAdapter);
        searchRv.setLayoutManager(new FastLinearLayoutManager(getActivity()));
        searchRv.setItemAnimator(null);
        searchRv.setAdapter(searchAdapter);
        searchRv.setReverseOn(false);
        searchRv.setHideFastScroll(true);
        searchRv.setFastMode(true);
        searchRv.setNewScrollMode(false);
        searchRv.setStandardDpadNavigation(false);
    }

    /**
     * Every opening resets the query, zone and cursors and starts the keyboard in the UI language.
     * With the query empty, rebuildSearchResults finds nothing.
     */
    private void openSearchScreen() {
        if (searchLl == null || searchEt == null) return;
        closeActionsPanel();
        searchMode = true;
        searchStr = "";
        searchZone = SEARCH_KEYBOARD;
        searchResultIndex = 0;
        searchLang = currentUiLanguage();
        searchLangIndex = AnyPlayer2Languages.indexOf(searchLang);

        bodyLl.setVisibility(View.GONE);
        searchLl.setVisibility(View.VISIBLE);
        searchRowsLl.setVisibility(View.GONE);
        searchRv.setVisibility(View.VISIBLE);

        searchEt.setSystemKeyboardAllowed(false);
        searchEt.setText("");
        searchEt.setSelection(0);
        footerTv.setText(getStringUI(R.string.anyplayer2_ed_footer_hint_search));

        buildSearchKeyboard();
        buildSearchLayoutRows();
        renderSearchChrome();
        pushLayer(Layer.SEARCH);
        // Runs after the layer push and the keyboard build, so the side panel renders for the
        // current zone.
        rebuildSearchResults();
        renderSearchFocus();
        searchEt.requestFocus();
    }

    /**
     * Ticks remain after closing, since the selection is shared. The table rows are redrawn to
     * show them, and focus returns to the root column.
     */
    private void closeSearchScreen() {
        searchMode = false;
        searchStr = "";
        searchZone = SEARCH_KEYBOARD;
        popLayer(Layer.SEARCH);
        hideSearchDiacritics();
        if (searchLl != null) searchLl.setVisibility(View.GONE);
        if (bodyLl != null) bodyLl.setVisibility(View.VISIBLE);
        renderGroupsMode();
        refreshChannelRows();
        moveFocus(rootUi());
        renderFocus();
    }

    /** Язык интерфейса для начальной раскладки клавиатуры; при неизвестном коде — первый язык. */
    private String currentUiLanguage() {
        // A stored language that is not supported falls back to the first language in the list.
        String stored = Project.getProject().getDBManager().getSettingsValue("app_language");
        return AnyPlayer2Languages.isSupported(stored) ? stored : AnyPlayer2Languages.at(0).code;
    }

    private void buildSearchKeyboard() {
        // The cursor returns to the first focusable key, or 0, whenever the pages change.
        searchKbdKv.setKeys(EditorSearchKeyboards.pagesForLanguage(searchLang), true);
        searchKeyIndex = Math.max(searchKbdKv.firstFocusable(), 0);
    }

    /**
     * The field border is accent-coloured in every zone except the layouts list.
     */
    private void renderSearchChrome() {
        // Акцентная рамка поля, пока не открыт выбор раскладки.
        boolean fieldFocused = searchZone != SEARCH_LAYOUTS;
        searchFieldFl.setBackground(AnyPlayer2Focus.fill(requireContext(), 12f,
                getColor(R.color.anyplayer2_surface_1),
                fieldFocused ? AnyPlayer2Theme.accent() : getColor(R.color.anyplayer2_outline), 2f));
        tintIv(searchIconIv, getColor(R.color.anyplayer2_text_tertiary));
        searchKbdLl.setBackground(AnyPlayer2Focus.fill(requireContext(), 16f,
                getColor(R.color.anyplayer2_surface_2), getColor(R.color.anyplayer2_outline_subtle), 1f));
        searchSideLl.setBackground(AnyPlayer2Focus.fill(requireContext(), 14f,
                AnyPlayer2Theme.panelColor(getColor(R.color.anyplayer2_surface_1))));
    }

    /**
     * A channel matches on a case-insensitive title substring or on exact equality with its
     * display number. Example: query "12" finds channel number 12 and any title containing "12",
     * but not channel 120 by its number. Staged deletions are excluded.
     */
    private void rebuildSearchResults() {
        searchResults.clear();
        String query = searchStr == null ? "" : searchStr.trim().toLowerCase();
        if (!query.isEmpty() && channelsAllList != null) {
            for (ChannelItem ch : channelsAllList) {
                if (deletedChannelIds.contains(ch.getId())) continue;
                if (deletedGroupNames.contains(ch.getGroup())) continue;
                // Совпадение по названию или по номеру канала.
                if (ch.getTitle().toLowerCase().contains(query) || query.equals(ch.getNumUIStr())) {
                    searchResults.add(ch);
                }
            }
            Collections.sort(searchResults, (ch1, ch2) -> ch1.getNum() - ch2.getNum());
        }
        // The results cursor is clamped to the new size. If results vanish while they hold the
        // cursor, the cursor goes back to the keyboard.
        searchResultIndex = Math.min(searchResultIndex, Math.max(searchResults.size() - 1, 0));
        if (searchZone == SEARCH_RESULTS && searchResults.isEmpty()) searchZone = SEARCH_KEYBOARD;

        searchAdapter.setList(new ArrayList<>(searchResults));
        renderSearchSidePanel();
    }

    /** Правая сторона поиска показывает либо результаты, либо список раскладок. */
    private void renderSearchSidePanel() {
        // Shows either the language list or the results list with a found-count header.
        boolean layouts = searchZone == SEARCH_LAYOUTS;
        searchRowsLl.setVisibility(layouts ? View.VISIBLE : View.GONE);
        searchRv.setVisibility(layouts ? View.GONE : View.VISIBLE);
        if (layouts) {
            LiveBlockHeader.bind(searchSideHeader, getStringUI(R.string.anyplayer2_ed_search_layouts));
            searchEmptyTv.setVisibility(View.GONE);
            renderSearchLayoutRows();
            return;
        }

        LiveBlockHeader.bind(searchSideHeader, Utils.getString(
                getStringUI(R.string.anyplayer2_ed_search_found), grouped(searchResults.size())));
        // The empty text shows only for a non-blank query with no matches, never for an empty
        // field.
        searchEmptyTv.setVisibility(searchResults.isEmpty()
                && searchStr != null && !searchStr.trim().isEmpty() ? View.VISIBLE : View.GONE);
        searchAdapter.setCheckedPos(searchZone == SEARCH_RESULTS ? searchResultIndex : -1);
        searchAdapter.notifyDataSetChanged();
        if (searchZone == SEARCH_RESULTS) searchRv.scrollToPosition(searchResultIndex);
    }

    /**
     * One row per supported language. Tapping a row moves the layouts cursor there and applies
     * that language at once.
     */
    private void buildSearchLayoutRows() {
        searchLayoutViews.clear();
        searchRowsLl.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (int i = 0; i < AnyPlayer2Languages.count(); i++) {
            View line = inflater.inflate(R.layout.item_anyplayer2_constructor_action, searchRowsLl, false);
            ((TextView) line.findViewById(R.id.labelTv_ConstructorActionItem)).setText(AnyPlayer2Languages.at(i).title);
            line.findViewById(R.id.valueTv_ConstructorActionItem).setVisibility(View.GONE);
            applySearchLayoutRowMetrics(line);
            final int index = i;
            line.setOnClickListener(v -> { searchLangIndex = index; applySearchLayout(); });
            searchRowsLl.addView(line);
            searchLayoutViews.add(line);
        }
    }

    /**
     * Search layout rows always use the editor row height and gap, whatever the groups mode.
     */
    private void applySearchLayoutRowMetrics(View row) {
        row.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.anyplayer2_ed_row_h));
        ViewGroup.LayoutParams raw = row.getLayoutParams();
        if (raw instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) raw).bottomMargin =
                    getResources().getDimensionPixelSize(R.dimen.anyplayer2_ed_row_gap);
            row.setLayoutParams(raw);
        }
    }

    /**
     * Two separate marks: the applied language gets a tinted fill, which keeps the accent RGB with
     * alpha 0x2B, and the cursor row gets the accent border.
     */
    private void renderSearchLayoutRows() {
        int accent = AnyPlayer2Theme.accent();
        int surface2 = getColor(R.color.anyplayer2_surface_2);
        for (int i = 0; i < searchLayoutViews.size(); i++) {
            View row = searchLayoutViews.get(i);
            boolean selected = AnyPlayer2Languages.at(i).code.contentEquals(searchLang);
            int bg = selected ? (accent & 0x00FFFFFF) | 0x2B000000 : surface2;
            row.setBackground(AnyPlayer2Focus.fill(requireContext(), 9f, bg,
                    i == searchLangIndex ? accent : Color.TRANSPARENT, 2f));
            ((TextView) row.findViewById(R.id.labelTv_ConstructorActionItem))
                    .setTextColor(getColor(R.color.anyplayer2_text_primary));
        }
    }

    private void openSearchLayoutsPanel() {
        searchZone = SEARCH_LAYOUTS;
        // The cursor starts on the language now applied.
        searchLangIndex = AnyPlayer2Languages.indexOf(searchLang);
        footerTv.setText(getStringUI(R.string.anyplayer2_ed_footer_hint_layouts));
        renderSearchChrome();
        renderSearchSidePanel();
        renderSearchFocus();
    }

    private void closeSearchLayoutsPanel() {
        searchZone = SEARCH_KEYBOARD;
        footerTv.setText(getStringUI(R.string.anyplayer2_ed_footer_hint_search));
        renderSearchChrome();
        renderSearchSidePanel();
        renderSearchFocus();
    }

    /**
     * Applies the highlighted language and rebuilds the keyboard, then returns to the keyboard
     * zone.
     */
    private void applySearchLayout() {
        // Курсор остаётся на той же позиции клавиши, если она есть в новой раскладке.
        int keep = searchKeyIndex;
        searchLang = AnyPlayer2Languages.at(searchLangIndex).code;
        buildSearchKeyboard();
        // Kept only if the same index exists in the new layout and can take focus; otherwise the
        // first focusable key built by buildSearchKeyboard stays.
        if (keep >= 0 && keep < searchKbdKv.size() && searchKbdKv.focusable(keep)) {
            searchKeyIndex = keep;
        }
        closeSearchLayoutsPanel();
    }

    private void renderSearchFocus() {
        // The keyboard highlight stays visible while the diacritics strip or the layouts list is
        // open, since both act on the keyboard state.
        boolean inKeyboard = searchZone == SEARCH_KEYBOARD || searchZone == SEARCH_DIACRITICS
                || searchZone == SEARCH_LAYOUTS;
        searchKbdKv.renderKeys(inKeyboard ? searchKeyIndex : -1);
        renderFocus();
    }

    private boolean dispatchSearchKeyEvent(KeyEvent event) {
        // Only ACTION_UP acts. DOWN and repeat events are consumed so they do not reach the
        // columns.
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        int keyCode = event.getKeyCode();
        switch (searchZone) {
            case SEARCH_RESULTS: return dispatchSearchResultsKey(keyCode);
            case SEARCH_LAYOUTS: return dispatchSearchLayoutsKey(keyCode);
            case SEARCH_DIACRITICS: return dispatchSearchDiacriticsKey(keyCode);
            case SEARCH_BACK:
            case SEARCH_PRIMARY: return dispatchSearchFooterKey(keyCode);
            default: return dispatchSearchKeyboardKey(keyCode);
        }
    }

    private boolean dispatchSearchKeyboardKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            applySearchKey();
            return true;
        }
        int dx = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
        int dy = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
        if (dx == 0 && dy == 0) return true;
        // At an edge RIGHT jumps to the results and DOWN moves to the primary footer button. LEFT
        // and UP at an edge do nothing.
        int next = searchKbdKv.neighbour(searchKeyIndex, dx, dy);
        if (next >= 0) {
            searchKeyIndex = next;
            renderSearchFocus();
        } else if (dx > 0) {
            jumpToSearchResults();
        } else if (dy > 0) {
            searchZone = SEARCH_PRIMARY;
            renderSearchFocus();
        }
        return true;
    }

    private void applySearchKey() {
        String key = searchKbdKv.keyAt(searchKeyIndex);
        // The key equal to this escaped string opens the layouts panel, and the check-mark key
        // jumps to the results. Every other key is applied to the field and the results are
        // filtered again.
        if ("\ud83c\udf10".contentEquals(key)) { openSearchLayoutsPanel(); return; }
        if ("✓".contentEquals(key)) { jumpToSearchResults(); return; }
        if (searchKbdKv.apply(searchKeyIndex, searchEt.getText())) {
            searchKeyIndex = Math.max(searchKbdKv.firstFocusable(), 0);
        }
        onSearchQueryChanged();
    }

    /**
     * The field text is the single source of the query, read after each edit.
     */
    private void onSearchQueryChanged() {
        searchStr = searchEt.getText() == null ? "" : searchEt.getText().toString();
        rebuildSearchResults();
        renderSearchFocus();
    }

    /** Переводит курсор на первый результат; если результатов нет, курсор остаётся на клавиатуре. */
    private void jumpToSearchResults() {
        // With no results the cursor stays on the keyboard and is only repainted.
        if (searchResults.isEmpty()) { renderSearchFocus(); return; }
        searchZone = SEARCH_RESULTS;
        searchResultIndex = 0;
        renderSearchSidePanel();
        renderSearchFocus();
    }

    /**
     * UP and DOWN clamp at the ends of the list. LEFT returns to the keyboard. OK ticks or unticks
     * the result through the shared selection, so the table changes too.
     */
    private boolean dispatchSearchResultsKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            searchResultIndex = Math.max(searchResultIndex - 1, 0);
            renderSearchSidePanel();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            searchResultIndex = Math.min(searchResultIndex + 1, searchResults.size() - 1);
            renderSearchSidePanel();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            searchZone = SEARCH_KEYBOARD;
            renderSearchSidePanel();
            renderSearchFocus();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            ChannelItem ch = searchResults.size() > searchResultIndex && searchResultIndex >= 0
                    ? searchResults.get(searchResultIndex) : null;
            if (ch != null) {
                searchAdapter.toggleSelected(ch.getId());
                renderSearchSidePanel();
                refreshChannelRows();
            }
            return true;
        }
        return true;
    }

    /**
     * UP and DOWN move the highlight without applying. OK applies the highlighted language, LEFT
     * closes the list and keeps the old language, and other keys are ignored.
     */
    private boolean dispatchSearchLayoutsKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            searchLangIndex = Math.max(searchLangIndex - 1, 0);
            renderSearchLayoutRows();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            searchLangIndex = Math.min(searchLangIndex + 1, AnyPlayer2Languages.count() - 1);
            renderSearchLayoutRows();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            applySearchLayout();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { closeSearchLayoutsPanel(); return true; }
        return true;
    }

    /**
     * Reached with DOWN from the keyboard. The primary button calls requestSave, which saves the
     * whole draft, not just the search results.
     */
    private boolean dispatchSearchFooterKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            searchZone = SEARCH_KEYBOARD; renderSearchFocus(); return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            searchZone = SEARCH_BACK; renderSearchFocus(); return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            searchZone = SEARCH_PRIMARY; renderSearchFocus(); return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (searchZone == SEARCH_BACK) closeSearchScreen(); else requestSave();
        }
        return true;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Всплывающие вариации: долгое OK по букве раскрывает её варианты с диакритикой

    private void openSearchDiacritics() {
        // Acts only while the cursor is on the search keyboard.
        if (!searchMode || searchZone != SEARCH_KEYBOARD) return;
        String key = searchKbdKv.keyAt(searchKeyIndex);
        // Only single-character keys can have variants, looked up by their lower-case character in
        // the current language's table. A key with no variants is typed as a short press would
        // type it.
        List<Character> variants = key.length() == 1
                ? (List) EditorSearchKeyboards.diacriticsForLanguage(searchLang).get(Character.toLowerCase(key.charAt(0))) : null;
        if (variants == null || variants.isEmpty()) {
            // у буквы нет вариаций — печатаем как обычно
            applySearchKey();
            return;
        }
        searchDiaVariants = variants;
        searchDiaIndex = 0;
        searchZone = SEARCH_DIACRITICS;
        renderSearchDiacritics();
    }

    /**
     * LEFT and RIGHT move within the strip, clamped at the ends. OK inserts the variant, and any
     * other key closes the strip without typing.
     */
    private boolean dispatchSearchDiacriticsKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            searchDiaIndex = Math.max(searchDiaIndex - 1, 0);
            renderSearchDiacritics();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            searchDiaIndex = Math.min(searchDiaIndex + 1, searchDiaVariants.size() - 1);
            renderSearchDiacritics();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            confirmSearchDiacritic();
            return true;
        }
        cancelSearchDiacritics();
        return true;
    }

    private void confirmSearchDiacritic() {
        if (searchDiaIndex >= 0 && searchDiaIndex < searchDiaVariants.size()) {
            char ch = searchDiaVariants.get(searchDiaIndex);
            // Shift state decides case, so the inserted character matches what the strip showed.
            String input = String.valueOf(searchKbdKv.isShifted() ? Character.toUpperCase(ch) : ch);
            DrawnKeyboardView.insertAtCaret(searchEt.getText(), input);
        }
        cancelSearchDiacritics();
        onSearchQueryChanged();
    }

    /**
     * Hides the strip and returns to the keyboard zone. Nothing is typed.
     */
    private void cancelSearchDiacritics() {
        hideSearchDiacritics();
        searchZone = SEARCH_KEYBOARD;
        renderSearchFocus();
    }

    /**
     * Views are removed as well as hidden, so the next opening starts from an empty strip.
     */
    private void hideSearchDiacritics() {
        if (searchDiaLl == null) return;
        searchDiaLl.setVisibility(View.GONE);
        searchDiaLl.removeAllViews();
    }

    /** Отрисовывает полосу вариаций; размещает её {@link #placeSearchDiacritics()} после layout,
     *  иначе ширина полосы ещё нулевая. */
    private void renderSearchDiacritics() {
        // Cells are rebuilt on every render, so moving the highlight repaints the active cell in
        // accent colours.
        searchDiaLl.removeAllViews();
        boolean upper = searchKbdKv.isShifted();
        int accent = AnyPlayer2Theme.accent();
        int onAccent = AnyPlayer2Theme.onAccent();
        int pad = Utils.dpToPixels(8);
        for (int i = 0; i < searchDiaVariants.size(); i++) {
            boolean active = i == searchDiaIndex;
            char ch = searchDiaVariants.get(i);

            TextView cell = new TextView(requireContext());
            cell.setText(String.valueOf(upper ? Character.toUpperCase(ch) : ch));
            cell.setTextSize(17f);
            cell.setGravity(Gravity.CENTER);
            cell.setIncludeFontPadding(false);
            cell.setTextColor(active ? onAccent : getColor(R.color.anyplayer2_text_primary));
            cell.setPadding(pad, pad / 2, pad, pad / 2);
            cell.setBackground(AnyPlayer2Focus.fill(requireContext(), 9f,
                    active ? accent : getColor(R.color.anyplayer2_surface_2)));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) lp.setMarginStart(Utils.dpToPixels(6));
            cell.setLayoutParams(lp);
            searchDiaLl.addView(cell);
        }
        searchDiaLl.setVisibility(View.VISIBLE);
        searchDiaLl.bringToFront();
        placeSearchDiacritics();
    }

    /** Центрирует полосу вариаций над выделенной клавишей, не выпуская за края клавиатуры. */
    private void placeSearchDiacritics() {
        List<TextView> keys = searchKbdKv.keys();
        if (searchKeyIndex < 0 || searchKeyIndex >= keys.size()) return;
        View key = keys.get(searchKeyIndex);
        // Posted so widths are measured. The strip is centred over the key and clamped between the
        // keyboard's inner edges; if it is wider than that span, maxX < minX and the strip is
        // pinned to the left edge. Example: key at x 300, width 60, strip 200 give x = 230. The
        // strip sits 4 dp above the key.
        searchDiaLl.post(() -> {
            if (searchDiaLl.getVisibility() != View.VISIBLE) return;
            int keyX = offsetInSearch(key, true);
            int keyY = offsetInSearch(key, false);
            float x = keyX + (key.getWidth() - searchDiaLl.getWidth()) / 2f;
            float minX = offsetInSearch(searchKbdLl, true) + searchKbdLl.getPaddingStart();
            float maxX = offsetInSearch(searchKbdLl, true) + searchKbdLl.getWidth()
                    - searchKbdLl.getPaddingEnd() - searchDiaLl.getWidth();
            searchDiaLl.setTranslationX(Math.min(Math.max(x, minX), Math.max(minX, maxX)));
            searchDiaLl.setTranslationY(keyY - searchDiaLl.getHeight() - Utils.dpToPixels(4));
        });
    }

    /** Сумма сдвигов вида {@code view} и его предков вплоть до {@link #searchLl}. */
    private int offsetInSearch(View view, boolean x) {
        int offset = 0;
        View current = view;
        // If searchLl is not an ancestor, the walk continues to the root and sums every offset on
        // the way.
        while (current != null && current != searchLl) {
            offset += x ? current.getLeft() : current.getTop();
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return offset;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Действия с каналами

    /** Переключает избранное канала и сразу пишет его в БД. */
    private void toggleFavorite(ChannelItem ch) {
        // Writes to the database immediately rather than staging, so undo and exit without saving
        // do not reverse it.
        boolean newState = !ch.isFavorite();
        if (newState) Project.getProject().getDBManager().setChannelFavorite(ch.getId(), ch.getTitle());
        else Project.getProject().getDBManager().deleteChannelFromFavorites(ch.getId());
        ch.setFavorite(newState);
        // Inside the favourites view a channel that is no longer a favourite leaves the list, so
        // the table is rebuilt. Elsewhere only the rows are repainted.
        if (currentGroup.contentEquals("favorites_channels") && !newState) {
            displayDataChannels();    // внутри «Избранные» снятый канал уходит из списка
        } else {
            refreshChannelRows();
        }
        refreshGroupCounts();
    }

    private void favoriteSelected() {
        List<ChannelItem> selected = channelsAdapter.getSelectedItems();
        if (selected.isEmpty()) return;
        List<Boolean> favoriteStates = new ArrayList<>();
        for (ChannelItem channel : selected) favoriteStates.add(channel.isFavorite());
        // One direction is chosen for the whole selection from its current states. Only channels
        // not already in that state are written, and only additions show a toast with that count.
        boolean add = ChannelEditorScreen.favoriteAdds(favoriteStates);

        int affected = 0;
        for (ChannelItem ch : selected) if (ch.isFavorite() != add) {
            if (add) Project.getProject().getDBManager().setChannelFavorite(ch.getId(), ch.getTitle());
            else Project.getProject().getDBManager().deleteChannelFromFavorites(ch.getId());
            ch.setFavorite(add);
            affected++;
        }
        channelsAdapter.clearSelection();
        if (add && affected > 0) showToast(Utils.getString(
                getStringUI(R.string.anyplayer2_ed_toast_fav), affected));

        // The favourites view is rebuilt, since its membership may have changed. Focus returns to
        // the root column if the table is now empty.
        if (currentGroup.contentEquals("favorites_channels")) displayDataChannels();
        else refreshChannelRows();
        refreshGroupCounts();
        moveFocus(channelsListEmpty() ? rootUi() : CHANNELS_UI);
    }

    private void hideSelected() {
        List<ChannelItem> selected = channelsAdapter.getSelectedItems();
        if (selected.isEmpty()) return;
        // If any ticked channel is visible, all are hidden; only when all are already hidden are
        // they shown. Example: 3 ticked, one visible gives all three hidden and a toast counting
        // 3. The change stays on the items until save.
        boolean anyVisible = false;
        for (ChannelItem ch : selected) if (ch.getShow()) { anyVisible = true; break; }
        boolean targetHidden = anyVisible;
        for (ChannelItem ch : selected) ch.setShow(!targetHidden);

        channelsAdapter.clearSelection();
        showToast(Utils.getString(getStringUI(targetHidden
                ? R.string.anyplayer2_ed_toast_hidden : R.string.anyplayer2_ed_toast_shown),
                selected.size()));
        refreshChannelRows();
        moveFocus(CHANNELS_UI);
    }

    /**
     * Rebuilds the groups column from groupsAllList. Nothing happens until the adapter and list
     * view exist.
     */
    protected void displayDataGroups() {
        if (groupsAdapter == null || groupsRv == null) return;
        groupsList = new ArrayList<>();
        //Добавляем группу «Все каналы»:
        GroupItem allGroup = new GroupItem(0, "Все каналы", false,
                false, "", false, true, false, -1);
        // A new synthetic all-channels row always comes first. The sort below applies to
        // groupsAllList only, so it cannot move this row.
        groupsList.add(allGroup);

        if (groupsAllList.isEmpty()) {
            L.log(N, "displayDataGroups(): Error! : groups size = 0", N, 4);
        } else {
            // The stored all-channels entry, recent channels, constructor_not_group and staged
            // deletions are left out.
            Collections.sort(groupsAllList, (gr1, gr2) -> gr1.getNum() - gr2.getNum());
            //«Все каналы» уже добавлена вручную; недавно просмотренные и «constructor_not_group»
            //в конструкторе не показываем.
            for(GroupItem gr : groupsAllList) if(!gr.getTitle().contentEquals("Все каналы")
                    && !gr.getTitle().contentEquals("recent_channels")
                    && !gr.getTitle().contentEquals("constructor_not_group")
                    // Удалённая группа редактора исчезает сразу, пока правка не сохранена.
                    && !deletedGroupNames.contains(gr.getTitle())) groupsList.add(gr);
        }

        // The cursor is clamped to the new list, and the check mark is set only when the groups
        // column has focus.
        checkedPosGroups = Math.min(checkedPosGroups, Math.max(groupsList.size() - 1, 0));
        groupsAdapter.setGroupsList(groupsList);
        if (uiControlManager != null && uiControlManager.getCurrentControlId() == GROUPS_UI) {
            groupsAdapter.checkItem(checkedPosGroups, true);
        }
        groupsRv.setCheckedPos(checkedPosGroups);
        groupsRv.scrollToPosition(checkedPosGroups);
        groupsAdapter.notifyDataSetChanged();
    }

    /** Пересчитывает счётчики каналов на группах без перепрокрутки списка. */
    private void refreshGroupCounts() {
        // A full redraw that recomputes the counts without touching scroll position or the cursor.
        groupsAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the query and ticks and moves the cursor to the top of the new group.
     */
    private void openGroup(String title) {
        currentGroup = title;
        searchStr = "";
        channelsAdapter.clearSelection();
        checkedPosChannels = 0;
        displayDataChannels();
        // Focus moves to the table only if the group has channels; otherwise it stays in the
        // groups column.
        if (!channelsListEmpty()) moveFocus(CHANNELS_UI);
    }

    //Отображение каналов:
    private void displayDataChannels() {
        // Rebuilds the table for currentGroup. Nothing happens until the adapter and list view
        // exist.
        if (channelsAdapter == null || channelsRv == null) return;
        channelsBaseList = new ArrayList<>();

        Collections.sort(channelsAllList, (ch1, ch2) -> ch1.getNum() - ch2.getNum());
        // The own group's channel ids are passed only when currentGroup names an own group.
        // ChannelEditorMembership applies the sentinels for all channels and favourites and drops
        // staged deletions.
        OwnGroup ownGroup = EditorGroupsStore.ownGroup(currentGroup);
        Set<Integer> ownIds = ownGroup == null ? null : new HashSet<>(ownGroup.getChannels());
        channelsBaseList.addAll(ChannelEditorMembership.channelsOf(channelsAllList, currentGroup,
                "Все каналы", "favorites_channels",
                ownIds, deletedChannelIds, deletedGroupNames));

        channelsList = new ArrayList<>(channelsBaseList);
        // The cursor is clamped, and the list view shows it as checked only while the table has
        // focus, otherwise -1.
        checkedPosChannels = Math.min(checkedPosChannels, Math.max(channelsList.size() - 1, 0));
        channelsAdapter.setList(channelsList);
        channelsRv.setCheckedPos(uiControlManager != null
                && uiControlManager.getCurrentControlId() == CHANNELS_UI ? checkedPosChannels : -1);
        channelsRv.scrollToPosition(Math.max(checkedPosChannels, 0));
        refreshChannelRows();

        // An empty table shows the empty text in place of the list view.
        boolean empty = channelsList.isEmpty();
        emptyTv.setText(getStringUI(R.string.anyplayer2_ed_empty));
        emptyTv.setVisibility(empty ? View.VISIBLE : View.GONE);
        channelsRv.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /** Обновляет строки каналов и надпись над таблицей. */
    private void refreshChannelRows() {
        // Redraws the rows and recomputes the caption without rebuilding the list.
        if (channelsAdapter == null) return;
        channelsAdapter.notifyDataSetChanged();
        renderChannelsCaption();
    }

    /** Надпись над таблицей каналов по контракту {@link ChannelEditorScreen#caption}. */
    private void renderChannelsCaption() {
        if (channelsHeader == null) return;
        // Counts only ticked ids that are in the shown list, so ticks in other groups do not raise
        // the number.
        int selected = channelsAdapter == null ? 0 : ConstructorRowPolicy.selectedShownCount(
                channelIds(channelsList), channelsAdapter.getSelectedIds());
        int shown = channelsList == null ? 0 : channelsList.size();
        // The caption rule picks between a selection count, a group title with its count, and the
        // flat count of all channels.
        switch (ChannelEditorScreen.caption(selected, groupsEnabled())) {
            case SELECTED:
                LiveBlockHeader.bind(channelsHeader,
                        Utils.getString(getStringUI(R.string.anyplayer2_ed_cap_selected), grouped(selected)));
                return;
            case GROUP:
                LiveBlockHeader.bind(channelsHeader,
                        Utils.getString(getStringUI(R.string.anyplayer2_ed_cap_channels),
                                getValidGroupTitle(currentGroup), grouped(shown)));
                return;
            default:
                LiveBlockHeader.bind(channelsHeader,
                        Utils.getString(getStringUI(R.string.anyplayer2_ed_cap_all_flat), grouped(shown)));
                return;
        }
    }

    /** Число с разделителем тысяч по текущей локали. */
    private static String grouped(int count) {
        // Example: 12345 becomes "12,345" in an English locale; other locales use their own
        // separator.
        return String.format(AnyPlayer2Locale.current(), "%,d", count);
    }

    /**
     * Returns an empty list for null, so callers need no null check.
     */
    private List<Integer> channelIds(List<ChannelItem> channels) {
        List<Integer> ids = new ArrayList<>();
        if (channels == null) return ids;
        for (ChannelItem channel : channels) ids.add(channel.getId());
        return ids;
    }

    /** Отображаемое название группы (служебные «Все каналы» и избранное — локализованные). */
    private String getValidGroupTitle(String title) {
        // Built-in titles get localized names; other titles are passed on as they are.
        return ChannelEditorScreen.groupTitle(title, "Все каналы",
                "favorites_channels", getStringUI(R.string.all_channels),
                IPTVApplication.getStringUI(R.string.favorites_channels));
    }

    /**
     * Standard D-pad navigation is on for the groups list, and the delegate methods left empty are
     * not used by this screen.
     */
    protected void initGroupsAdapter() {
        groupsAdapter = new ConstructorGroupsAdapter(getActivity());
        groupsRv.setLayoutManager(new FastLinearLayoutManager(getActivity()));
        groupsRv.setItemAnimator(null);
        groupsRv.setAdapter(groupsAdapter);
        groupsRv.setHideFastScroll(true);
        groupsRv.setFastMode(true);
        groupsRv.setNewScrollMode(false);
        groupsRv.setStandardDpadNavigation(true);

        groupsRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
            @Override
            public void showFastScroll(boolean isScroll, double percent) {}

            @Override
            public void navigateFastCursor(double y_cur, boolean cast_to_page) {}

            @Override
            public void setItemsUpDownPos(int up_pos, int down_pos) {}

            @Override
            public void startScrolling() {}

            @Override
            public void stopScrolling() {}

            @Override
            public void leftDown() {}

            @Override
            public void selectItem(int pos, int viewRowPos, boolean isTouch) {
                // Only touch selection opens a group. Remote OK is handled in dispatchKeyEvent and
                // dispatchEditorTap.
                if (!isTouch) return;
                checkedPosGroups = pos;
                moveFocus(GROUPS_UI);
                GroupItem g = groupsAdapter.getItem(pos);
                if (g != null) openGroup(g.getTitle());
            }

            // Keeps checkedPosGroups equal to the row the list view checks, so later actions
            // target it.
            @Override
            public void checkItem(int pos, int viewRowPos, boolean isChecked, boolean byClick) {
                if (!isChecked) {
                    groupsAdapter.checkItem(pos, false);
                    return;
                }
                groupsAdapter.checkItem(pos, true);
                checkedPosGroups = pos;
                groupsAdapter.notifyDataSetChanged();
            }
        });
    }

    //Адаптер для каналов
    private void initChannelsAdapter() {
        // Same list setup as the groups column, plus reverse scrolling turned off.
        channelsAdapter = new ConstructorChannelsAdapter(getActivity());
        channelsRv.setLayoutManager(new FastLinearLayoutManager(getActivity()));
        channelsRv.setItemAnimator(null);
        channelsRv.setAdapter(channelsAdapter);
        channelsRv.setReverseOn(false);
        channelsRv.setHideFastScroll(true);
        channelsRv.setFastMode(true);
        channelsRv.setNewScrollMode(false);
        channelsRv.setStandardDpadNavigation(true);

        channelsRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
            @Override
            public void showFastScroll(boolean isScroll, double percent) {}

            @Override
            public void navigateFastCursor(double y_cur, boolean cast_to_page) {}

            @Override
            public void setItemsUpDownPos(int up_pos, int down_pos) {}

            @Override
            public void startScrolling() {}

            @Override
            public void stopScrolling() {}

            @Override
            public void leftDown() {}

            // A touch on a row ticks or unticks that channel, while remote OK goes through
            // dispatchKeyEvent.
            @Override
            public void selectItem(int pos, int viewRowPos, boolean isTouch) {
                // Выбор строки переключает отметку канала.
                if (!isTouch) return;
                ChannelItem ch = channelsAdapter.getItem(pos);
                if (ch == null) return;
                channelsAdapter.toggleSelected(ch.getId());
                refreshChannelRows();
            }

            // Only the cursor is updated; unchecking is ignored because the next check replaces
            // the position.
            @Override
            public void checkItem(int pos, int viewRowPos, boolean isChecked, boolean byClick) {
                if (!isChecked) return;
                checkedPosChannels = pos;
                channelsAdapter.setCheckedPos(pos);
            }
        });
    }

    //Перемещаем группу на одну строку (в groupsList и в списке перемещённых номеров groupsNumList)
    //MOVE_UP = true, MOVE_DOWN = false
    private void moveGroupRow(int pos, boolean move_direction) {
        // Both checks must pass: ConstructorRowPolicy checks the bounds and GroupRowPolicy keeps
        // the built-in groups in place. The two groups swap num values and rows, and both new
        // numbers are recorded.
        int new_pos = pos + (move_direction ? -1 : 1);
        if (!ConstructorRowPolicy.canMove(pos, move_direction ? -1 : 1, groupsList.size())) {
            return;
        }

        GroupItem group_1 = groupsList.get(pos);
        GroupItem group_2 = groupsList.get(new_pos);
        if (!GroupRowPolicy.canMove(group_1.getTitle(), group_2.getTitle(),
                "Все каналы",
                "favorites_channels")) {
            return;
        }

        // Example: moving row 3 (num 5) up past row 2 (num 4) gives row 3's group num 4 and row
        // 2's group num 5, and the two rows trade places.
        int gr_1_num = group_1.getNum();
        int gr_2_num = group_2.getNum();
        group_1.setNum(gr_2_num);
        group_2.setNum(gr_1_num);

        //Двигаем на видимом экране:
        Collections.swap(groupsList, pos, new_pos);

        //Запоминаем новые номера перемещённых групп:
        setMovedGroup(group_1.getTitle(), gr_2_num);
        setMovedGroup(group_2.getTitle(), gr_1_num);

        // The cursor follows the moved group and the list scrolls to it.
        checkedPosGroups = new_pos;
        groupsAdapter.checkItem(pos, false);
        groupsAdapter.checkItem(new_pos, true);
        groupsRv.setCheckedPos(checkedPosGroups);
        groupsRv.scrollToPosition(checkedPosGroups);
        groupsAdapter.notifyDataSetChanged();
    }

    //Перемещаем канал на одну строку (в channelsList и в списке перемещённых номеров channelsNumList)
    //MOVE_UP = true, MOVE_DOWN = false
    private void moveChannelRow(int pos, boolean move_direction) {
        if (searchMode) return;     // результаты поиска — не порядок самого листа
        // Bounds are checked against channelsList, the group's view, so a move swaps neighbours
        // within that view.
        int new_pos = pos + (move_direction ? -1 : 1);
        if (!ConstructorRowPolicy.canMove(pos, move_direction ? -1 : 1, channelsList.size())) {
            return;
        }

        swapChannelRows(pos, new_pos);
        moveChannelCursor(new_pos);
    }

    /** Двигает все выделенные каналы на строку вверх/вниз разом. Если крайний выделенный уже
     *  у края списка, ничего не двигается. */
    private void moveSelectedRows(boolean moveUp) {
        // Positions are collected top to bottom from the shown list. Nothing moves if the first or
        // last ticked row is already at the edge it would cross.
        if (searchMode || channelsList == null || channelsAdapter == null) return;
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < channelsList.size(); i++) {
            if (channelsAdapter.getSelectedIds().contains(channelsList.get(i).getId())) {
                positions.add(i);
            }
        }
        if (positions.isEmpty()) return;
        if (moveUp && positions.get(0) == 0) return;
        if (!moveUp && positions.get(positions.size() - 1) == channelsList.size() - 1) return;

        // Upward moves swap from the top ticked row down, downward moves from the bottom up, so
        // neighbouring ticked rows move as a block. Example: ticked rows 2 and 3 moving up swap 2
        // with 1, then 3 with 2, ending at rows 1 and 2.
        if (moveUp) {
            for (int p : positions) swapChannelRows(p, p - 1);
        } else {
            for (int i = positions.size() - 1; i >= 0; i--) {
                swapChannelRows(positions.get(i), positions.get(i) + 1);
            }
        }
        // The cursor steps one row the same way, clamped to the list.
        int cursor = Math.min(Math.max(checkedPosChannels + (moveUp ? -1 : 1), 0), channelsList.size() - 1);
        moveChannelCursor(cursor);
    }

    /** Меняет две строки местами — общая часть одиночного и группового перемещения. */
    private void swapChannelRows(int pos, int newPos) {
        ChannelItem ch_1 = channelsList.get(pos);
        ChannelItem ch_2 = channelsList.get(newPos);
        // The two channels trade num values and rows, and both new numbers are recorded in
        // channelsNumList.
        int ch_1_num = ch_1.getNum();
        int ch_2_num = ch_2.getNum();
        ch_1.setNum(ch_2_num);
        ch_2.setNum(ch_1_num);
        Collections.swap(channelsList, pos, newPos);
        setMovedChannel(ch_1.getId(), ch_2_num);
        setMovedChannel(ch_2.getId(), ch_1_num);
    }

    /**
     * Updates the stored cursor, the adapter highlight and the list view together, then redraws
     * the rows.
     */
    private void moveChannelCursor(int newPos) {
        checkedPosChannels = newPos;
        channelsAdapter.setCheckedPos(checkedPosChannels);
        channelsRv.setCheckedPos(checkedPosChannels);
        channelsRv.scrollToPosition(checkedPosChannels);
        refreshChannelRows();
    }

    /**
     * Resetting needs confirmation, and only a positive answer runs it.
     */
    private void confirmResetChanges() {
        FragmentActivity act = getActivity();
        if (act == null) return;
        LogoutDlgFragment.newInstance(getStringUI(R.string.anyplayer2_ed_undo_confirm), res -> {
            if (res) resetChanges();
        }).show(act.getSupportFragmentManager(), "ConstructorUndoChangesDlg");
    }

    /** Сброс черновика к состоянию на момент входа: номера и видимость каналов и групп
     *  возвращаются к начальным, очереди перемещений и удалений очищаются. */
    private void resetChanges() {
        // Every catalogue channel gets its start number and show flag back by id, and every group
        // by title. Items missing from the start lists keep their current values.
        Iterator<ChannelItem> it = channelsAllList.iterator();
        while (it.hasNext()) {
            ChannelItem channel = it.next();
            for (IntIntItem start : channelsNumStartList) if (start.getI1() == channel.getId()) {
                channel.setNum(start.getI2());
                break;
            }
            for (IntIntItem show : channelsShowList) if (show.getI1() == channel.getId()) {
                channel.setShow(show.getI2() == 1);
                break;
            }
        }
        for (GroupItem group : groupsAllList) {
            for (StringIntItem start : groupsNumStartList) if (start.getS().contentEquals(group.getTitle())) {
                group.setNum(start.getI());
                break;
            }
            for (StringIntItem show : groupsShowList) if (show.getS().contentEquals(group.getTitle())) {
                group.setShow(show.getI() == 1);
                break;
            }
        }
        // Move records, deletions and ticks are cleared, both columns are redrawn, and an open
        // panel is rebuilt so its save status reads clean.
        groupsNumList.clear();
        channelsNumList.clear();
        deletedGroupNames.clear();
        deletedChannelIds.clear();
        channelsAdapter.clearSelection();
        displayDataGroups();
        displayDataChannels();
        refreshActionsPanel();
        showToast(getStringUI(R.string.anyplayer2_ed_toast_reset));
    }

    /** Выход без сохранения: каналы перечитываются заново, черновик отбрасывается. */
    private void exitWithoutSaving() {
        // ChannelsManager is reloaded so data changed in memory during editing is replaced before
        // leaving.
        ChannelsManager.shared().getChannelsStart(N + ": exitWithoutSaving()");
        ChannelsManager.shared().getChannelsByGroup();
        leaveEditor();
    }

    /**
     * Runs back() at most once for this fragment.
     */
    private void leaveEditor() {
        if (leaving) return;
        leaving = true;
        back();
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private static boolean isBackKey(KeyEvent event) {
        // Escape is treated the same as Back.
        int keyCode = event.getKeyCode();
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE;
    }

    /** Жив ли слой — страховка от «осиротевшего» слоя в вершине стека. */
    private boolean layerAlive(Layer layer) {
        // Each layer is alive only while its own flag or view says it is open. This lets topLayer
        // discard entries left after a close path that did not pop them.
        switch (layer) {
            case LISTS: return listsWorkspace != null && listsWorkspace.isOpen();
            case ACTIONS: return actionsOpen;
            case NAME: return namingKey != null;
            case SEARCH: return searchMode;
            case HELP: return helpOpen;
            default: return false;
        }
    }

    /**
     * Removes dead layers from the top until a live one is found, or returns null when none is
     * left.
     */
    private Layer topLayer() {
        while (!layers.isEmpty()) {
            Layer top = layers.get(layers.size() - 1);
            if (layerAlive(top)) return top;
            layers.remove(layers.size() - 1);   // мёртвый — выкидываем и смотрим нижний
        }
        return null;
    }

    private void pushLayer(Layer layer) {
        // Removing first keeps each layer in the list at most once and moves a reopened layer to
        // the top.
        layers.remove(layer);
        layers.add(layer);
    }

    private void popLayer(Layer layer) {
        layers.remove(layer);
    }

    /** Отдаёт клавишу слою ввода, лежащему сверху. */
    private boolean dispatchLayerKeyEvent(Layer layer, KeyEvent event) {
        // The workspace decides for itself which keys to consume. HELP consumes every key.
        switch (layer) {
            case LISTS: return listsWorkspace.consumeKeyEvent(event);
            case ACTIONS: return dispatchActionsKeyEvent(event);
            case NAME: return dispatchNameKeyEvent(event);
            case SEARCH: return dispatchSearchKeyEvent(event);
            case HELP:
                // Помощь лежит поверх таблицы и забирает все клавиши; OK её закрывает.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    int k = event.getKeyCode();
                    if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) closeHelp();
                }
                return true;
            default: return false;
        }
    }

    private void closeLayer(Layer layer) {
        switch (layer) {
            // The workspace handles Back itself, so its own close path runs and fires
            // onChannelListsClosed.
            case LISTS:
                listsWorkspace.consumeSystemBack();
                break;
            case ACTIONS: closeActionsPanel(); break;
            case NAME: closeNameScreen(); break;
            case SEARCH:
                // Back closes one sub-zone at a time: diacritics, then layouts, then the whole search.
                if (searchZone == SEARCH_DIACRITICS) cancelSearchDiacritics();
                else if (searchZone == SEARCH_LAYOUTS) closeSearchLayoutsPanel();
                else closeSearchScreen();
                break;
            case HELP: closeHelp(); break;
            default: break;
        }
    }

    /** Возврат: сначала закрываем верхний открытый слой, затем фокус уходит в корневую колонку,
     *  и только оттуда запрашивается выход из редактора. */
    private boolean handleBack() {
        // Closes one layer per Back. With no layer open, Back first returns focus to the root
        // column, and only from there asks to exit.
        Layer top = topLayer();
        if (top != null) {
            closeLayer(top);
            return true;
        }

        // Without a focus manager the root column is assumed, so Back goes straight to the exit
        // request.
        int activeUI = uiControlManager != null
                ? uiControlManager.getCurrentControlId() : rootUi();
        if (activeUI != rootUi()) {
            moveFocus(rootUi());
            return true;
        }
        requestExit();
        return true;
    }

    /**
     * The fragment's Back hook goes through the same layered handling as key events.
     */
    @Override
    protected boolean onBackKeyEvent() {
        return handleBack();
    }

    /**
     * Returns false once leaving, so the host handles Back itself.
     */
    public boolean consumeSystemBack() {
        if (leaving) return false;
        return handleBack();
    }

    private void requestExit() {
        // A clean draft reloads channels and leaves at once. Otherwise the exit dialog decides: 1
        // saves, 2 leaves without saving, and any other result keeps the editor open. A failure to
        // show the dialog is logged and the editor stays.
        if (!hasStagedChanges()) {
            exitWithoutSaving();
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        try {
            EditorExitDlgFragment.newInstance(editingListId != null, editingListTitle, result -> {
                if (result == 1) requestSave();
                if (result == 2) exitWithoutSaving();
            }).show(activity.getSupportFragmentManager(), "ConstructorExitChangesDlg");
        } catch (Exception ex) {
            L.log(N, "requestExit(): Error! : ex = " + ex.getMessage(), N, 4);
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    /** Фоны карточек, тоста, помощи и панели действий. */
    private void renderChrome() {
        // Paints the two columns, the toast, the help card and the actions panel. Only the colours
        // come from resources.
        int surface = getColor(R.color.anyplayer2_surface_1);
        groupsCard.setBackground(AnyPlayer2Focus.fill(requireContext(), 14f, surface));
        channelsCard.setBackground(AnyPlayer2Focus.fill(requireContext(), 14f, surface));

        toastLl.setBackground(AnyPlayer2Focus.fill(requireContext(), 19f, getColor(R.color.anyplayer2_surface_3)));

        // Затемнение под помощью — системный фон с прозрачностью 0xD9.
        helpOverlayFl.setBackgroundColor((getColor(R.color.anyplayer2_bg_system) & 0x00FFFFFF) | 0xD9000000);
        helpCardLl.setBackground(AnyPlayer2Focus.fill(requireContext(), 14f, getColor(R.color.anyplayer2_surface_2)));

        actionsLl.setBackground(AnyPlayer2Focus.fill(requireContext(), 14f,
                AnyPlayer2Theme.panelColor(getColor(R.color.anyplayer2_surface_1))));

        tintIv(helpTitleIv, AnyPlayer2Theme.accent());
        renderFocus();
    }

    /** Надпись шага мастера настройки; вне мастера пустая. */
    private void renderSetupChrome() {
        // The step label shows only while the wizard is not done, using the channel-lists step.
        if (stepTv == null) return;
        boolean setup = !SetupWizard.done();
        stepTv.setText(setup ? OnboardingSteps.label(OnboardingSteps.Screen.CHANNEL_LISTS) : "");
    }

    /** Затемняет колонку без фокуса: группы — когда фокус на каналах, каналы — когда фокус на группах. */
    private void renderColumnDim() {
        if (groupsCard == null || channelsCard == null || uiControlManager == null) return;
        int activeUI = uiControlManager.getCurrentControlId();
        // While a footer button has focus, neither column is dimmed.
        groupsCard.setAlpha(activeUI == CHANNELS_UI ? DIM_ALPHA : 1f);
        channelsCard.setAlpha(activeUI == GROUPS_UI ? DIM_ALPHA : 1f);
    }

    /**
     * The footer highlight comes from whichever state owns the footer: the name screen, search, or
     * UIControlManager. Column dimming is applied first in every case.
     */
    private void renderFocus() {
        if (backBtn == null || uiControlManager == null) return;

        renderColumnDim();
        if (namingKey != null) {
            renderFooterButtons(nameFooter == NAME_FOOTER_BACK, nameFooter == NAME_FOOTER_PRIMARY);
        } else if (searchMode) {
            renderFooterButtons(searchZone == SEARCH_BACK, searchZone == SEARCH_PRIMARY);
        } else {
            renderFooterButtons(uiControlManager.getCurrentControlId() == BACK_UI,
                    uiControlManager.getCurrentControlId() == SAVE_UI);
        }
    }

    /**
     * Selected buttons get the accent surface and on-accent text; unselected ones get the button
     * surface and primary text.
     */
    private void renderFooterButtons(boolean backSelected, boolean saveSelected) {
        if (backBtn == null) return;
        backBtn.setBackground(AnyPlayer2ButtonSurface.INSTANCE.paint(
                requireContext(), backSelected,
                getColor(R.color.anyplayer2_button_surface),
                getColor(R.color.anyplayer2_button_outline)));
        backBtn.setTextColor(backSelected
                ? AnyPlayer2Theme.onAccent() : getColor(R.color.anyplayer2_text_primary));
        saveBtn.setBackground(AnyPlayer2ButtonSurface.INSTANCE.paint(
                requireContext(), saveSelected,
                getColor(R.color.anyplayer2_button_surface),
                getColor(R.color.anyplayer2_button_outline)));
        saveBtn.setTextColor(saveSelected
                ? AnyPlayer2Theme.onAccent() : getColor(R.color.anyplayer2_text_primary));
    }

    /**
     * Ignores a null view, so it can be called on unbound optional images.
     */
    private void tintIv(ImageView view, int color) {
        if (view != null) {
            view.setImageTintList(ColorStateList.valueOf(color));
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    /** Тост: текст на 2,2 секунды; каждый новый показ перезапускает таймер. */
    private void showToast(String text) {
        if (toastLl == null) return;
        toastTv.setText(text);
        toastLl.setVisibility(View.VISIBLE);
        // Removing before posting restarts the 2.2-second timer, so a rapid second toast gets its
        // full time.
        toastHandler.removeCallbacks(toastHide);
        toastHandler.postDelayed(toastHide, 2200);
    }

    /** Строит шаги карточки помощи и кнопку «OK». */
    private void buildHelp() {
        // Six localized steps are built as cards, with a gap before every card except the first.
        final int[] steps = {
                R.string.anyplayer2_ed_step1, R.string.anyplayer2_ed_step2, R.string.anyplayer2_ed_step3,
                R.string.anyplayer2_ed_step4, R.string.anyplayer2_ed_step5, R.string.anyplayer2_ed_step6,
        };

        helpStepsLl.removeAllViews();
        int pad = Utils.dpToPixels(14);
        int gap = Utils.dpToPixels(8);
        for (int i = 0; i < steps.length; i++) {
            LinearLayout step = new LinearLayout(requireContext());
            step.setOrientation(LinearLayout.HORIZONTAL);
            step.setGravity(Gravity.CENTER_VERTICAL);
            step.setPadding(pad, pad, pad, pad);
            step.setBackground(AnyPlayer2Focus.fill(requireContext(), 15f, getColor(R.color.anyplayer2_bg)));

            TextView text = new TextView(requireContext());
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            text.setLayoutParams(tl);
            text.setText(getStringUI(steps[i]));
            text.setTextColor(getColor(R.color.anyplayer2_text_secondary));
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.anyplayer2_set_ts_meta_small));
            text.setLineSpacing(Utils.dpToPixels(2), 1f);
            step.addView(text);

            LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) sl.topMargin = gap;
            helpStepsLl.addView(step, sl);
        }

        helpOkTv.setBackground(AnyPlayer2Focus.fill(requireContext(), 19f, AnyPlayer2Theme.accent()));
        helpOkTv.setTextColor(AnyPlayer2Theme.onAccent());

        // Тап по затемнению закрывает помощь.
        helpOverlayFl.setOnClickListener(v -> closeHelp());
        helpCardLl.setOnClickListener(v -> { }); // тап по самой карточке не пробрасывается на затемнение
    }

    /**
     * Backs the HELP layer in layerAlive.
     */
    boolean helpOpen;

    /**
     * While the overlay is open the HELP layer consumes every key, and OK closes it.
     */
    private void openHelp() {
        helpOpen = true;
        pushLayer(Layer.HELP);
        helpOverlayFl.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay and removes the layer, so keys go back to the columns.
     */
    private void closeHelp() {
        helpOpen = false;
        popLayer(Layer.HELP);
        helpOverlayFl.setVisibility(View.GONE);
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Пароли групп и каналов, избранное

    public void showPasswordGroupsDlg(String groupName) {
        // Opens the group password editor for the named group. The result updates the groups
        // adapter.
        FragmentActivity act = getActivity();
        if (act == null) return;
        favPswDlgFlag = true;
        PasswordGroupsDlgFragment.IPasswordGroupsDlgFragment listener = this::onPasswordGroupsDlgResult;
        PasswordGroupsDlgFragment fragmentDlg = PasswordGroupsDlgFragment.newInstance(groupName, true, listener);
        fragmentDlg.show(act.getSupportFragmentManager(), "PasswordGroupsDlgFragment");
    }

    /**
     * The panel is rebuilt afterwards so its rows match the changed password state.
     */
    protected void onPasswordGroupsDlgResult(String groupName, boolean passwordChanged, String password) {
        applyPasswordGroupsDlgResult(groupName, passwordChanged, password);
        refreshActionsPanel();
    }

    /**
     * Only the adapter's copy is updated here; nothing is written to the database in this method.
     */
    private void applyPasswordGroupsDlgResult(String groupName, boolean passwordChanged, String password) {
        favPswDlgFlag = false;
        if (groupsAdapter == null) return;
        groupsAdapter.setGroupPassword(groupName, password);
        groupsAdapter.notifyDataSetChanged();
    }

    public void showPasswordDlg(String groupName) {
        FragmentActivity act = getActivity();
        if (act == null) return;
        favPswDlgFlag = true;
        AnyPlayer2PinDlgFragment.IPasswordDlgFragment listener = this::onPasswordDlgResult;
        // 0 is the channel id this fragment passes when it opens the main-PIN check for a group,
        // and applyPasswordDlgResult tests for it.
        AnyPlayer2PinDlgFragment fragmentDlg = AnyPlayer2PinDlgFragment.newInstanceVerifyMain(0, groupName,
                N, listener);
        fragmentDlg.show(act.getSupportFragmentManager(), "PasswordDlgFragment");
    }

    private void onPasswordDlgResult(int channelId, String password) {
        applyPasswordDlgResult(channelId, password);
        refreshActionsPanel();
    }

    /**
     * An empty password means nothing was verified, so nothing changes. On success the
     * main-password time is recorded, and for a group check the password of the group under the
     * group cursor is cleared in the database and in the adapter.
     */
    private void applyPasswordDlgResult(int channelId, String password) {
        favPswDlgFlag = false;
        if (Utils.isEmpty(password)) return;
        Project.getProject().getDBManager().setPasswordMainTime();
        if (channelId == 0) {
            // Главный пароль подтверждён — снимаем пароль с выбранной группы.
            GroupItem item = groupsAdapter.getItem(checkedPosGroups);
            if (item == null) return;
            Project.getProject().getDBManager().setPasswordGroup(item.getTitle(), "");
            groupsAdapter.setGroupPassword(item.getTitle(), "");
            groupsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Skipped for a null channel, for example when the table is empty.
     */
    public void showFavoritesDlg(ChannelItem channel) {
        if (channel == null) return;
        FragmentActivity act = getActivity();
        if (act == null) return;
        favPswDlgFlag = true;
        FavoritesDlgFragment.IFavoritesDlgFragment listener = this::onFavoritesDlgResult;
        FavoritesDlgFragment fragmentDlg = FavoritesDlgFragment.newInstance(channel.getId(), channel.getTitle(), true,
                listener);
        fragmentDlg.show(act.getSupportFragmentManager(), "FavoritesDlgFragment");
    }

    private void onFavoritesDlgResult(int channelId, boolean favoritesChanged, boolean passwordChanged, String password) {
        applyFavoritesDlgResult(channelId, favoritesChanged, passwordChanged, password);
        refreshActionsPanel();
    }

    /**
     * A channel id of 0 means nothing to apply. Otherwise the cursor channel's row is updated: its
     * password from the result, its favourite state read again from the database, and in the
     * favourites view the table is rebuilt if the channel left it.
     */
    private void applyFavoritesDlgResult(int channelId, boolean favoritesChanged, boolean passwordChanged,
                                         String password) {
        favPswDlgFlag = false;
        if (channelId == 0) return;
        ChannelItem item = channelsAdapter.getItem(checkedPosChannels);
        if (item == null) return;
        if (passwordChanged) {
            channelsAdapter.setPassword(item.getTitle(), password);
        }
        if (favoritesChanged) {
            boolean isFavorite = Project.getProject().getDBManager().isFavoritesChannel(channelId);
            channelsAdapter.setFavorites(item.getTitle(), isFavorite);
            if (currentGroup.contentEquals("favorites_channels") && !isFavorite) {
                displayDataChannels();
            }
            refreshGroupCounts();
        }
        refreshChannelRows();
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onReleasePlayer() {
        // Releases the player given to the constructor; the no-argument path has none and only
        // logs.
        super.onReleasePlayer();
        if(player != null) {
            L.log(N, "onReleasePlayer(): player.releasePlayer()", N);
            player.releasePlayer(true);
        } else {
            L.log(N, "onReleasePlayer(): player = null", N);
        }
    }

    /**
     * Stops playback before releasing the player, if a player was given to the constructor.
     */
    @Override
    public void onStopPlayer() {
        super.onStopPlayer();
        if(player != null) {
            L.log(N, "onStopPlayer(): player.stop() : player.releasePlayer()", N);
            if (player.getPlayer() != null) player.getPlayer().stop();
            player.releasePlayer(true);
        }
    }

    /**
     * Cancels any pending toast hide and tells the workspace the host has stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        toastHandler.removeCallbacks(toastHide);
        if (listsWorkspace != null) listsWorkspace.onHostStop();
    }

    /**
     * A toast still showing after a restart gets a new full 2.2-second timer, because onStop
     * cancelled the old one.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (toastLl != null && toastLl.getVisibility() == View.VISIBLE) {
            toastHandler.removeCallbacks(toastHide);
            toastHandler.postDelayed(toastHide, 2200);
        }
        if (listsWorkspace != null) listsWorkspace.onHostStart();
    }

    /**
     * Helpers are released before super: the hold is cancelled so a pending long press cannot fire
     * into a destroyed view, the pointer bindings are cleared, and the workspace is destroyed and
     * nulled so its callbacks stop acting.
     */
    @Override
    public void onDestroyView() {
        toastHandler.removeCallbacks(toastHide);
        if (editorHold != null) { editorHold.cancel(); editorHold = null; }
        if (pointer != null) { pointer.clear(); pointer = null; }
        if (listsWorkspace != null) {
            listsWorkspace.destroy();
            listsWorkspace = null;
        }
        super.onDestroyView();
    }
}
