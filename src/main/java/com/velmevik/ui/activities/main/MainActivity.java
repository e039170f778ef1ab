/*
 * Runs the launch checks as a chain of callbacks. The config result opens login on a first launch,
 * or else checks the OTT id. A valid or empty id leads to the time check, and its result passes
 * through the update check into openStartSection, which picks the first screen. An expired or
 * unknown id, a wrong clock or a failure ends the chain in a dialog whose answer resumes or
 * restarts it. Screens go into the main container through changeFragment. onStageChanged, handed
 * to a PlaybackStageWatch, hides the start screen, closes or reopens the tablet live window and
 * redraws the status plates and playback centre.
 */
package com.velmevik.ui.activities.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velmevik.R;
import com.velmevik.main.channellists.ChannelListsRepository;
import com.velmevik.main.managers.EPGDatabaseManager;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.account.AccountSync;
import com.velmevik.main.autoupdate.AutoUpdateManager;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.ServerUpdatingItem;
import com.velmevik.main.managers.AppStatusManager;
import com.velmevik.main.managers.AppStatusPresentationPolicy;
import com.velmevik.main.managers.AppVersionNotice;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.managers.ConfigManager;
import com.velmevik.main.managers.HourlyDataMaintenance;
import com.velmevik.main.managers.OttIdManager;
import com.velmevik.main.managers.PlayerKillGuard;
import com.velmevik.main.managers.ServerUpdatingManager;
import com.velmevik.main.managers.StatusPlateChromeGap;
import com.velmevik.main.managers.TimeManager;
import com.velmevik.main.managers.library.LibraryContentVersionCheck;
import com.velmevik.main.mobile.LoginEntry;
import com.velmevik.main.mobile.MobileSurface;
import com.velmevik.main.mobile.SettingsEntry;
import com.velmevik.main.mobile.TimeFixEntry;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.PlaybackCenterKind;
import com.velmevik.main.player.PlaybackCenterState;
import com.velmevik.main.player.PlaybackStageWatch;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.player.PlayerHandoverPolicy;
import com.velmevik.main.services.HdmiListener;
import com.velmevik.main.setup.SetupWizard;
import com.velmevik.main.start.LastSection;
import com.velmevik.main.start.LiveEntry;
import com.velmevik.main.start.StartAppDefaults;
import com.velmevik.main.start.StartupSyncGate;
import com.velmevik.main.time.NtpTime;
import com.velmevik.ui.activities.base.BaseActivity;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.dialogs.AppUpdateDlgFragment;
import com.velmevik.ui.activities.main.dialogs.SubscriptionEndDlgFragment;
import com.velmevik.ui.activities.main.dialogs.WrongOttIdDlgFragment;
import com.velmevik.ui.activities.main.dialogs.WrongTimeDlgFragment;
import com.velmevik.ui.activities.main.home.BootStart;
import com.velmevik.ui.activities.main.home.LoginChoiceFragment;
import com.velmevik.ui.activities.main.home.OttIdFragment;
import com.velmevik.ui.activities.main.library.LibraryFragment;
import com.velmevik.ui.activities.main.library.LibraryVideoFragment;
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment;
import com.velmevik.ui.activities.main.playlist.ConstructorFragment;
import com.velmevik.ui.activities.main.playlist.VideoFragment;
import com.velmevik.ui.activities.main.playlist.channels.ChannelsLoadingFragment;
import com.velmevik.ui.activities.main.settings.AccessSettings;
import com.velmevik.ui.activities.main.settings.AppLanguageFragment;
import com.velmevik.ui.activities.main.settings.drawer.SettingsControlsFragment;
import com.velmevik.ui.activities.main.settings.drawer.SettingsDrawerController;
import com.velmevik.ui.activities.main.settings.drawer.SettingsPreferencePages;
import com.velmevik.ui.activities.main.settings.drawer.SettingsTimeRoute;
import com.velmevik.ui.activities.main.settings.drawer.SettingsSourceFragment;
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateInstallCallback;
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateInstaller;
import com.velmevik.ui.activities.main.settings.drawer.SettingsUpdateTarget;
import com.velmevik.ui.activities.main.setup.SetupWizardFragment;
import com.velmevik.ui.controls.PlaybackCenterRingView;
import com.velmevik.ui.controls.progressbar.NVProgressBarShort2;
import com.velmevik.ui.mobile.MobileOverlayScreen;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.MobileUi;
import com.velmevik.ui.mobile.library.MobileLibraryFragment;
import com.velmevik.ui.mobile.live.MobileLiveEntryPolicy;
import com.velmevik.ui.mobile.live.MobileLiveFragment;
import com.velmevik.ui.mobile.live.TabletLiveHost;
import com.velmevik.ui.mobile.niceplayer.auxiliary.MobileNicePlayerAuxiliaryFragment;
import com.velmevik.ui.mobile.playlist.MobileChannelListsFragment;
import com.velmevik.ui.mobile.settings.MobileSettingsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The program's only activity: the start screen, the launch flow (config, OTT check, server time,
 * update offer, then the last section), and the hosts every screen needs (settings drawer, status
 * plates, playback centre, reminder overlay, tablet live window).
 */
public class MainActivity extends BaseActivity implements APPlayerImpl.PasswordDialogHost,
        AutoUpdateManager.AutoUpdateHost, SettingsPreferencePages.PlatformActions,
        AppStatusManager.Listener, AppUpdateDlgFragment.IAppUpdateDlgFragment,
        WrongTimeDlgFragment.IWrongDlgFragment, WrongOttIdDlgFragment.IWrongOttIdDlgCallback,
        SubscriptionEndDlgFragment.ISubscriptionEndDlgFragment, OttIdManager.IOttIdManagerCallback,
        TimeManager.ITimeManagerCallback, ConfigManager.ConfigManagerCallback {

    /**
     * Also passed as the log category and as the caller name to dialogs.
     */
    public static final String LOG_TAG = "MainAct";

    /** The start step whose onFail is pending: the three managers share that callback name. */
    private enum Stage { CONFIG, OTT, TIME, DONE }

    @BindView(R.id.mainCl_MainAct) ConstraintLayout mainCl;
    @BindView(R.id.playerView_MainAct) public LinearLayout playerView;
    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.startScreenCl_MainAct) ConstraintLayout startScreenCl;
    @BindView(R.id.tvProgramLoadingLl_MainAct) LinearLayout tvProgramLoadingLl;
    @BindView(R.id.tvProgramLoadingTv_MainAct) TextView tvProgramLoadingTv;
    @BindView(R.id.tvProgramLoading2Tv_MainAct) TextView tvProgramLoading2Tv;
    @BindView(R.id.serverUpdatingLl_MainAct) LinearLayout serverUpdatingLl;
    @BindView(R.id.serverUpdatingPb_MainAct) ProgressBar serverUpdatingPb;
    @BindView(R.id.serverUpdatingTv_MainAct) TextView serverUpdatingTv;
    @BindView(R.id.bufferingPb_MainAct) NVProgressBarShort2 bufferingPb;
    @BindView(R.id.statusOverlayLl_MainAct) LinearLayout statusOverlayLl;
    @BindView(R.id.statusRowsLl_MainAct) LinearLayout statusRowsLl;
    @BindView(R.id.toastStackLl_MainAct) LinearLayout toastStackLl;
    @BindView(R.id.playbackCenterLl_MainAct) LinearLayout playbackCenterLl;
    @BindView(R.id.playbackCenterRingV_MainAct) PlaybackCenterRingView playbackCenterRing;
    @BindView(R.id.playbackCenterCaptionTv_MainAct) TextView playbackCenterCaptionTv;
    @BindView(R.id.playbackCenterHintTv_MainAct) TextView playbackCenterHintTv;
    @BindView(R.id.settingsDrawerHost_MainAct) FrameLayout settingsDrawerHost;
    @BindView(R.id.fragmentContainerRl) RelativeLayout fragmentContainer;
    @BindView(R.id.tabletPlayerHostFl_MainAct) FrameLayout tabletPlayerHost;
    @BindView(R.id.tabletBackdropV_MainAct) View tabletBackdrop;

    private SettingsPreferencePages settingsPages;
    private SettingsDrawerController settingsDrawer;
    private SettingsUpdateInstaller updateInstaller;
    private ReminderOverlay reminderOverlay;
    private PlaybackStageWatch stageWatch;
    /**
     * The latest list from AppStatusManager. It is kept so that the playback centre can be redrawn
     * on a stage change without waiting for a new status event.
     */
    private List<AppStatusManager.StatusItem> statusItems = new ArrayList<>();
    /**
     * Reapplied on every rebuild of the plates, so a suppression outlasts status updates.
     */
    private boolean statusOverlaySuppressed;
    /**
     * Held from showUpdateDialog until the dialog answers; a second dialog replaces it.
     */
    private AutoUpdateManager.UpdateDialogCallback updateDialogCallback;
    /**
     * DONE outside the launch checks; each check sets its own stage just before it starts.
     */
    private Stage stage = Stage.DONE;
    /**
     * Set when a failed check still let the app open its cached section; needsPlaylistLoading
     * passes it to the gate.
     */
    private boolean offlineCachedStartup;
    private boolean tabletFullscreen;
    /**
     * The list beside the tablet window starts shown. TabletLiveHost.listAfter changes it on
     * rotation, Back and a channels request.
     */
    private boolean tabletListShown = true;
    /** The live window was closed for another screen and opens again when the live list is back on stage. */
    private boolean tabletWindowDisplaced;
    /** HDMI_PLUGGED is sticky and reaches only receivers registered at run time. */
    private final HdmiListener hdmiListener = new HdmiListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.log(LOG_TAG, "onCreate(): restored = " + (savedInstanceState != null), LOG_TAG, 1);
        PlayerKillGuard.takeSnapshot();
        setContentView(R.layout.activity_main);
        unbinder = ButterKnife.bind(this);

        updateInstaller = new SettingsUpdateInstaller(this);
        settingsPages = new SettingsPreferencePages(this, this);
        settingsDrawer = new SettingsDrawerController(this, mainCl, settingsDrawerHost,
                settingsPages.catalog(), settingsPages, settingsPages.pinController(), true);
        // The pages were built before the drawer existed, so their refresh and Back hooks are set
        // only now.
        settingsPages.setInvalidator(settingsDrawer::refreshIfOpen);
        settingsPages.setDrawerBack(() -> settingsDrawer.consumeBack());

        reminderOverlay = new ReminderOverlay(this, mainCl);
        reminderOverlay.attach();
        // Watches the main container and the tablet host; onStageChanged is the callback it is
        // given.
        stageWatch = new PlaybackStageWatch(getSupportFragmentManager(), R.id.fragmentContainerRl,
                R.id.tabletPlayerHostFl_MainAct, this::onStageChanged);
        stageWatch.start();
        // Cleared in onDestroy, so the shared manager stops calling into a destroyed activity.
        AppStatusManager.shared().setListener(this);

        StartAppDefaults.applyOnce(() -> {
            Project.getProject().getLogManager().start();
            HourlyDataMaintenance.start();
            LibraryContentVersionCheck.register();
            AccountSync.start();
        });

        // A restored activity keeps its screens; only a fresh start runs the launch flow.
        if (savedInstanceState == null) {
            startFlow();
        } else {
            // The restored fragments cover the screen, so the start screen is hidden at once.
            startScreenCl.setVisibility(View.GONE);
            // A restored tablet window is laid out for the current configuration if the host still
            // fits, and removed if not.
            if (tabletWindow() != null && isTabletLiveHostFits()) layoutTabletHost();
            else closeTabletWindow();
        }
    }

    // ---------------------------------------------------------------- launch flow

    private void startFlow() {
        startScreenCl.setVisibility(View.VISIBLE);
        // The channels start loading alongside the config request.
        ChannelsManager.shared().getChannelsStart("MainActivity");
        // Set before the request, so a failure reported right away is taken as the config's.
        stage = Stage.CONFIG;
        L.log(LOG_TAG, "startFlow(): -> getConfig()", LOG_TAG, 1);
        Project.getProject().getConfigManager().getConfig(this);
    }

    /**
     * A first launch is one where the first_launch_app setting holds no value, as Utils.isEmpty
     * judges it.
     */
    private boolean isFirstLaunch() {
        return Utils.isEmpty(Project.getProject().getDBManager().getSettingsValue("first_launch_app"));
    }

    private boolean alive() {
        // Each callback below may arrive after the activity has started finishing, so UI steps
        // check this first.
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public void onDone(boolean isChangeDomain) {
        // The config result may arrive off the UI thread, so the next step is posted to it.
        runOnUiThread(() -> {
            if (!alive()) return;
            // A first launch skips the OTT and time checks and goes straight to login. Stage DONE
            // keeps a later onFail from being read as the config's.
            if (isFirstLaunch()) {
                stage = Stage.DONE;
                openLogin();
                return;
            }
            checkOttId();
        });
    }

    private void checkOttId() {
        String ottId = getOttId();
        if (Utils.isEmpty(ottId)) {
            // A playlist of the user's own needs no OTT id.
            checkTime();
            return;
        }
        // Stage OTT makes onFail read a failure from the OTT manager as that check's.
        stage = Stage.OTT;
        new OttIdManager(ottId, this).checkOttId();
    }

    @Override
    public void onDone(String name, String expiration) {
        // The channel lists for this id are activated on the callback's thread, before the time
        // check is posted.
        ChannelListsRepository.INSTANCE.activate(getOttId());
        runOnUiThread(() -> {
            if (alive()) checkTime();
        });
    }

    @Override
    public void onExpired(String name) {
        // An expired subscription ends the chain with a dialog, and its answer opens login.
        runOnUiThread(() -> {
            if (!alive()) return;
            stage = Stage.DONE;
            SubscriptionEndDlgFragment.newInstance(getStringUI(R.string.subscription_end), this)
                    .show(getSupportFragmentManager(), SubscriptionEndDlgFragment.N);
        });
    }

    @Override
    public void onSubscriptionEndDlgResult() {
        openLogin();
    }

    @Override
    public void onNotExist(String name) {
        // An unknown id ends the chain with a dialog; its answer comes back through onResult.
        runOnUiThread(() -> {
            if (!alive()) return;
            stage = Stage.DONE;
            WrongOttIdDlgFragment.newInstance(getOttId(), this)
                    .show(getSupportFragmentManager(), WrongOttIdDlgFragment.N);
        });
    }

    @Override
    public void onResult(boolean isRepeat) {
        // Repeat runs the OTT check again with the stored id; anything else opens login.
        if (isRepeat) {
            checkOttId();
        } else {
            openLogin();
        }
    }

    private void checkTime() {
        // Set before the check so that onFail recognises its failure, which there does not stop
        // the start.
        stage = Stage.TIME;
        new TimeManager(this).checkTime();
    }

    @Override
    public void onCorrectTime() {
        // afterTimeCheck checks alive itself, so it is posted without a check here.
        runOnUiThread(this::afterTimeCheck);
    }

    @Override
    public void onWrongTime(String xMsg) {
        runOnUiThread(() -> {
            if (!alive()) return;
            stage = Stage.DONE;
            // The dialog is given openTimeFix. Its result, onWrongDlgResult, carries on with the
            // start just as a correct time does.
            WrongTimeDlgFragment.newInstance(xMsg, this, this::openTimeFix)
                    .show(getSupportFragmentManager(), WrongTimeDlgFragment.N);
        });
    }

    @Override
    public void onWrongDlgResult() {
        afterTimeCheck();
    }

    /** Shared by the config, OTT and time checks; the stage tells which one failed. */
    @Override
    public void onFail(String message) {
        runOnUiThread(() -> {
            if (!alive()) return;
            // Read once on the UI thread and kept, since later steps overwrite stage.
            Stage failed = stage;
            L.log(LOG_TAG, "onFail(): stage = " + failed + " : " + message, LOG_TAG, 4);
            // A failed time check is not fatal; the start goes on as if the time were correct.
            if (failed == Stage.TIME) {
                afterTimeCheck();
                return;
            }
            // With no connection, the gate sees "NO INTERNET" instead of the manager's message.
            String error = Utils.internetNotAvailable() ? "NO INTERNET" : message;
            // The gate decides from the first-launch state and the error whether the cached
            // section may open. The flag set here is later handed to the gate's playlist check.
            if (StartupSyncGate.canOpenCachedSection(isFirstLaunch(), error)) {
                offlineCachedStartup = true;
                openStartSection();
                return;
            }
            stage = Stage.DONE;
            // Otherwise, retry runs the whole flow again from the config, and refusal closes the
            // activity.
            showNoInternetDlg(isRepeat -> {
                if (isRepeat) startFlow();
                else finish();
            });
        });
    }

    /**
     * Also reached from onFail and from the wrong-time dialog, so it checks alive itself and sets
     * DONE before the NTP sync.
     */
    private void afterTimeCheck() {
        if (!alive()) return;
        stage = Stage.DONE;
        NtpTime.syncIfEnabled();
        // The update check runs next; its continuation opens the start section on the UI thread.
        Project.getProject().getAutoUpdateManager().checkAppVersion(this,
                () -> runOnUiThread(this::openStartSection));
    }

    /**
     * Reached through the update check, or straight from onFail with offlineCachedStartup set.
     */
    private void openStartSection() {
        if (!alive()) return;
        AppVersionNotice.announce();
        // The guide loads in the background and is then checked hourly; its errors show nowhere here.
        EPGDatabaseManager.shared(new EPGDatabaseManager.IEPGDatabaseManagerCallback() {
            @Override
            public void onEPGError(String errorMsg) {
            }

            @Override
            public void onEPGNoInternet() {
            }
        }).updateEPG();
        // Server info is fetched without forcing. A result needs nothing here, and a wrong answer
        // is shown as a dialog on the UI thread.
        ServerUpdatingManager.shared().getServerUpdatingItem(false,
                new ServerUpdatingManager.ServerUpdatingManagerCallback() {
                    @Override
                    public void done(ServerUpdatingItem item) {
                    }

                    @Override
                    public void showWrongDlg(String title, String message) {
                        runOnUiThread(() -> MainActivity.this.showWrongDlg(title, message, LOG_TAG, null));
                    }
                });
        // Precedence: a needed playlist load, then the setup wizard, then the library if it was
        // the last section, then live TV. With no playable channel, openRootScreen tries its own
        // fallbacks.
        if (needsPlaylistLoading()) {
            openChannelsLoading();
        } else if (SetupWizard.pending()) {
            changeFragment(new SetupWizardFragment(), SetupWizardFragment.TAG);
        } else if (LastSection.restored() == LastSection.Section.LIBRARY) {
            openLibrary(false);
        } else if (!openLiveTv(LiveEntry.Entry.APP_START, true)) {
            openRootScreen();
        }
    }

    private void openLogin() {
        if (!alive()) return;
        // Earlier screens are popped so that nothing from before stays beneath the login screen.
        clearBackStack();
        // MobileSurface picks the login screen from the UI mode.
        if (MobileSurface.loginEntry(uiMode()) == LoginEntry.LOGIN_CHOICE) {
            changeFragment(new LoginChoiceFragment(), "LoginChoiceFragment");
        } else {
            changeFragment(new OttIdFragment(), "OttIdFragment");
        }
    }

    private void openTimeFix() {
        // Opens either the app's own time screen or the system date settings. When the system
        // screen cannot be started, the error is only logged.
        if (MobileSurface.timeFixEntry(uiMode()) == TimeFixEntry.APP_TIME_SCREEN) {
            changeFragment(SettingsTimeRoute.create(0, false), "TimeZoneFragment");
            return;
        }
        try {
            startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        } catch (Exception ex) {
            L.log(LOG_TAG, "openTimeFix(): Error! : ex = " + ex.getMessage(), LOG_TAG, 4);
        }
    }

    public boolean needsPlaylistLoading() {
        // Decided from whether channels exist, whether the manager wants a playlist update, and
        // whether this start used the cached section.
        return StartupSyncGate.needsPlaylistLoading(!ChannelsManager.shared().getChannels().isEmpty(),
                ChannelsManager.shared().needPlaylistUpdate(), offlineCachedStartup);
    }

    public void openChannelsLoading() {
        changeFragment(new ChannelsLoadingFragment(false), "ChannelsLoadingFragment");
    }

    // ---------------------------------------------------------------- sections

    private int uiMode() {
        return getResources().getConfiguration().uiMode;
    }

    private boolean phoneLayer() {
        return MobileUi.isPhoneLayer(getResources().getConfiguration());
    }

    private void clearBackStack() {
        try {
            // Pops every entry. The FragmentManager throws IllegalStateException once state is
            // saved, and that is only logged.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException ex) {
            L.log(LOG_TAG, "clearBackStack(): Error! : ex = " + ex.getMessage(), LOG_TAG, 4);
        }
    }

    /** Returns false, and changes nothing, when no channel may be played. */
    public boolean openLiveTv(LiveEntry.Entry entry, boolean clearStack) {
        // LiveEntry picks a channel the user may play for this entry, or null.
        ChannelItem channel = LiveEntry.channelFor(entry);
        if (channel == null) {
            L.log(LOG_TAG, "openLiveTv(): Error! : no allowed channel : entry = " + entry, LOG_TAG, 4);
            return false;
        }
        // Builds the channel lists when needed, so the player finds the channel as current.
        if (!ChannelsManager.shared().selectChannelAcrossGroups(channel)) return false;
        // Live is remembered as the last section only after a channel has been selected.
        LastSection.rememberLive();
        if (clearStack) clearBackStack();
        boolean phone = phoneLayer();
        // Any tablet window is closed before the live screen is placed, so the window opened below
        // is a new one.
        closeTabletWindow();
        // The root tag depends on the layer, so each kind of live screen sits under its own tag.
        changeFragment(phone ? new MobileLiveFragment() : new VideoFragment(),
                MobileLiveEntryPolicy.rootTag(phone));
        // On the phone layer, when the host fits, the live window opens beside the list.
        if (phone && isTabletLiveHostFits()) openTabletWindow(PlayerHandoverPolicy.Event.LIVE_ENTRY);
        return true;
    }

    /** The bottom of the navigation: live TV, else the library, else the channels loading. */
    public void openRootScreen() {
        // Everything is popped first, so nothing from before stays beneath the screen opened
        // below.
        clearBackStack();
        if (LastSection.restored() == LastSection.Section.LIBRARY) {
            openLibrary(false);
        } else if (!openLiveTv(LiveEntry.Entry.NAVIGATION_ROOT, true)) {
            openChannelsLoading();
        }
    }

    public void openLibrary(boolean fromPlayer) {
        // fromPlayer is only logged; both sources open the library the same way.
        L.log(LOG_TAG, "openLibrary(): fromPlayer = " + fromPlayer, LOG_TAG, 1);
        // The library takes the whole frame, so the tablet window is closed.
        closeTabletWindow();
        if (phoneLayer()) {
            changeFragment(new MobileLibraryFragment(), MobileLibraryFragment.N);
        } else {
            changeFragment(new LibraryFragment(), "LibraryFragment");
        }
    }

    public void openMobileLibraryPlayer(LibraryVideoFragment fragment) {
        changeFragment(fragment, "LibraryVideoFragment");
    }

    public boolean openSettingsDrawer() {
        return openSettingsDrawer(null);
    }

    public boolean openSettingsDrawer(Runnable returnToOrigin) {
        // On a phone page, settings open as a full screen and count as opened. Otherwise the
        // drawer may refuse, and false is returned.
        if (MobileSurface.settingsEntry(uiMode()) == SettingsEntry.PHONE_PAGE) {
            changeFragment(new MobileSettingsFragment(), "MobileSettingsFragment");
            return true;
        }
        return settingsDrawer != null && settingsDrawer.open(returnToOrigin);
    }

    public void switchToReminderChannel(ChannelItem channel) {
        // A live screen that is already showing switches channel in place and keeps its back
        // stack.
        Fragment screen = currentScreen();
        if (screen instanceof VideoFragment) {
            ((VideoFragment) screen).playChannelFromReminder(channel);
            return;
        }
        // Otherwise the channel is selected first, then live opens for the reminder entry. If that
        // fails, the root screen is shown.
        ChannelsManager.shared().selectChannelAcrossGroups(channel);
        if (!openLiveTv(LiveEntry.Entry.REMINDER, true)) openRootScreen();
    }

    // ---------------------------------------------------------------- tablet live window

    private VideoFragment tabletWindow() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tabletPlayerHostFl_MainAct);
        // Only a VideoFragment in the tablet host counts as the window.
        return fragment instanceof VideoFragment ? (VideoFragment) fragment : null;
    }

    public boolean isTabletLiveWindow(VideoFragment fragment) {
        return fragment != null && fragment == tabletWindow();
    }

    public boolean isTabletLiveHostFits() {
        // Fit depends on the layer, the orientation, the smallest width and the current width.
        Configuration c = getResources().getConfiguration();
        return TabletLiveHost.hostFits(MobileUi.isPhoneLayer(c), MobileUi.isPortrait(c),
                c.smallestScreenWidthDp, c.screenWidthDp);
    }

    private boolean tabletTwoPanel() {
        Configuration c = getResources().getConfiguration();
        return TabletLiveHost.twoPanel(MobileUi.isPhoneLayer(c), MobileUi.isPortrait(c),
                c.smallestScreenWidthDp, c.screenWidthDp, tabletFullscreen);
    }

    private void openTabletWindow(PlayerHandoverPolicy.Event event) {
        // KEEP with an open window leaves it playing. Any other decision, or no window, puts a new
        // VideoFragment into the host.
        PlayerHandoverPolicy.Decision decision = PlayerHandoverPolicy.decide(event, tabletWindow() != null, false);
        L.log(LOG_TAG, "openTabletWindow(): " + event + " -> " + decision, LOG_TAG, 1);
        if (decision == PlayerHandoverPolicy.Decision.KEEP && tabletWindow() != null) return;
        // A new window starts displayed and not fullscreen, with the list state that follows a
        // rotation to two panels.
        tabletWindowDisplaced = false;
        tabletFullscreen = false;
        tabletListShown = TabletLiveHost.listAfter(TabletLiveHost.ListEvent.ROTATED_TO_TWO_PANEL, tabletListShown);
        // commitAllowingStateLoss lets the window change even after state is saved, at the cost of
        // that change not being restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tabletPlayerHostFl_MainAct, new VideoFragment(), "TabletVideoFragment")
                .commitAllowingStateLoss();
        layoutTabletHost();
    }

    private void closeTabletWindow() {
        VideoFragment window = tabletWindow();
        if (window == null) return;
        // The handover decision is only logged here; the window is removed whatever it says.
        L.log(LOG_TAG, "closeTabletWindow(): -> " + PlayerHandoverPolicy.decide(
                PlayerHandoverPolicy.Event.PLAYER_EXIT, true, false), LOG_TAG, 1);
        getSupportFragmentManager().beginTransaction().remove(window).commitAllowingStateLoss();
        tabletFullscreen = false;
        tabletPlayerHost.setVisibility(View.GONE);
        tabletBackdrop.setVisibility(View.GONE);
        // The list container goes back to filling the frame with no margins.
        ConstraintLayout.LayoutParams list = (ConstraintLayout.LayoutParams) fragmentContainer.getLayoutParams();
        list.width = list.height = ViewGroup.LayoutParams.MATCH_PARENT;
        list.leftMargin = list.topMargin = 0;
        fragmentContainer.setLayoutParams(list);
        fragmentContainer.setVisibility(View.VISIBLE);
    }

    private void layoutTabletHost() {
        float density = getResources().getDisplayMetrics().density;
        Configuration c = getResources().getConfiguration();
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) tabletPlayerHost.getLayoutParams();
        // Fullscreen fills the width. Otherwise sizes come from TabletLiveHost in dp and are
        // scaled by density; e.g. 600 dp at density 2 gives 1,200 px.
        if (tabletFullscreen) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.leftMargin = 0;
        } else {
            lp.width = Math.round(TabletLiveHost.playerWidthDp(c.screenWidthDp) * density);
            lp.leftMargin = Math.round(TabletLiveHost.playerLeftDp() * density);
        }
        tabletPlayerHost.setLayoutParams(lp);
        ConstraintLayout.LayoutParams list = (ConstraintLayout.LayoutParams) fragmentContainer.getLayoutParams();
        list.width = Math.round(TabletLiveHost.listWidthDp() * density);
        list.height = Math.round(TabletLiveHost.listHeightDp(c.screenHeightDp) * density);
        list.leftMargin = list.topMargin = Math.round(TabletLiveHost.listLeftDp() * density);
        fragmentContainer.setLayoutParams(list);
        tabletPlayerHost.setVisibility(View.VISIBLE);
        tabletBackdrop.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the list's place in the layout while it is hidden or
        // under a fullscreen player.
        fragmentContainer.setVisibility(tabletListShown && !tabletFullscreen ? View.VISIBLE : View.INVISIBLE);
        VideoFragment window = tabletWindow();
        // The window is told last, after all sizes and visibility are set.
        if (window != null) window.onTabletHostChanged();
    }

    public boolean toggleTabletLiveList() {
        // False with no window, so the caller handles the key itself.
        if (tabletWindow() == null) return false;
        tabletListShown = TabletLiveHost.listAfter(TabletLiveHost.ListEvent.CHANNELS_REQUESTED, tabletListShown);
        layoutTabletHost();
        return true;
    }

    public void toggleTabletLiveFullscreen() {
        if (tabletWindow() == null) return;
        // Flips fullscreen and lays the host out again; with no window, nothing changes.
        tabletFullscreen = !tabletFullscreen;
        layoutTabletHost();
    }

    private boolean consumeTabletBack() {
        VideoFragment window = tabletWindow();
        if (window == null) return false;
        // TabletLiveHost chooses from the list and fullscreen state. COLLAPSE_APP sends the task
        // back without finishing it, and the default case lets the window handle Back.
        switch (TabletLiveHost.back(false, tabletListShown, tabletFullscreen)) {
            case COLLAPSE_APP:
                moveTaskToBack(true);
                return true;
            case LIST_LAYER:
                tabletListShown = TabletLiveHost.listAfter(TabletLiveHost.ListEvent.BACK, true);
                layoutTabletHost();
                return true;
            case EXIT_TO_LIVE:
                closeTabletWindow();
                return true;
            default:
                return window.consumeTabletWindowBack();
        }
    }

    // ---------------------------------------------------------------- status plates and centre

    @Override
    public void onStatusItemsChanged(List<AppStatusManager.StatusItem> items) {
        statusItems = items;
        // The list is stored even before the views are bound, so later renders use it.
        if (statusRowsLl == null) return;
        // Both stacks are rebuilt from scratch on every change.
        statusRowsLl.removeAllViews();
        toastStackLl.removeAllViews();
        boolean enabled = Utils.isStatusOverlayVisible();
        for (AppStatusManager.StatusItem item : items) {
            // Items of the playback centre are drawn there and not as plates.
            if (PlaybackCenterState.belongsToCentre(item.id)) continue;
            if (item.toast) {
                // Background-work plates appear only when the policy allows them; other non-toast
                // items always appear.
                if (AppStatusPresentationPolicy.shouldShowToast(true, enabled)) toastStackLl.addView(plate(item));
            } else if (!AppStatusPresentationPolicy.isBackgroundWork(item.id)
                    || AppStatusPresentationPolicy.shouldShowBackgroundPlate(item.id, enabled)) {
                statusRowsLl.addView(plate(item));
            }
        }
        statusOverlayLl.setVisibility(statusOverlaySuppressed ? View.GONE : View.VISIBLE);
        renderPlaybackCentre();
    }

    private TextView plate(AppStatusManager.StatusItem item) {
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.item_main_status_plate, statusRowsLl, false);
        // A null title gives an empty first line before the detail.
        StringBuilder text = new StringBuilder(item.title == null ? "" : item.title);
        String detail = AppStatusPresentationPolicy.plateDetail(item.id, item.detail);
        if (!Utils.isEmpty(detail)) text.append("\n").append(detail);
        // Negative progress means no percentage; e.g. 0.37 appends "  37%".
        if (item.progress >= 0) text.append("  ").append(Math.round(item.progress * 100)).append('%');
        tv.setText(text);
        // Activated marks an error plate for its state-based styling.
        tv.setActivated(item.error);
        return tv;
    }

    public void setStatusOverlaySuppressed(boolean suppressed) {
        statusOverlaySuppressed = suppressed;
        // The overlay may not be bound yet. The flag is kept either way and reapplied on the next
        // rebuild.
        if (statusOverlayLl != null) statusOverlayLl.setVisibility(suppressed ? View.GONE : View.VISIBLE);
    }

    public void refreshStatusPlateInsets() {
        // Both the overlay and the stage watch must exist, so calls made before onCreate finishes
        // do nothing.
        if (statusOverlayLl == null || stageWatch == null) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) statusOverlayLl.getLayoutParams();
        int base = getResources().getDimensionPixelSize(R.dimen.main_status_plate_margin);
        // The margin combines the base dimension, the bottom chrome of the surface on stage, and a
        // dp gap scaled by density.
        int inset = PlaybackSurface.chromeBottomInsetPx(stageWatch.surfaceOnStage());
        lp.bottomMargin = StatusPlateChromeGap.bottomMarginPx(base, inset,
                Math.round(StatusPlateChromeGap.GAP_DP * getResources().getDisplayMetrics().density));
        statusOverlayLl.setLayoutParams(lp);
    }

    private void renderPlaybackCentre() {
        if (playbackCenterLl == null || stageWatch == null) return;
        Fragment surface = stageWatch.surfaceOnStage();
        boolean library = surface instanceof LibraryVideoFragment;
        List<String> ids = new ArrayList<>();
        for (AppStatusManager.StatusItem item : statusItems) ids.add(item.id);
        // The kind comes from the status ids and from whether the surface is the library player.
        // It is then adjusted for whether any surface is on stage.
        PlaybackCenterKind kind = PlaybackCenterState.kindOnScreen(
                PlaybackCenterState.kindFor(ids, library), surface != null);
        playbackCenterLl.setVisibility(kind == PlaybackCenterKind.NONE ? View.GONE : View.VISIBLE);
        if (kind == PlaybackCenterKind.NONE) return;
        playbackCenterRing.setKind(kind);
        playbackCenterCaptionTv.setText(getStringUI(PlaybackCenterState.captionRes(kind, library)));
        // The visibility of the surface's hint row is passed in to decide the Back hint.
        boolean hint = PlaybackCenterState.showsBackHint(kind, PlaybackSurface.hintRowVisible(surface));
        playbackCenterHintTv.setVisibility(hint ? View.VISIBLE : View.GONE);
        if (hint) playbackCenterHintTv.setText(getStringUI(PlaybackCenterState.backHintRes(kind, library)));
    }

    private void onStageChanged() {
        if (startScreenCl == null) return;
        // The start screen hides as soon as any screen is current.
        if (currentScreen() != null) startScreenCl.setVisibility(View.GONE);
        // The tablet's live window stands beside the live list only; any other screen takes the whole frame.
        boolean live = currentScreen() instanceof MobileLiveFragment;
        if (tabletWindow() != null && !live) {
            closeTabletWindow();
            tabletWindowDisplaced = true;
        } else if (tabletWindowDisplaced && live && isTabletLiveHostFits()) {
            openTabletWindow(PlayerHandoverPolicy.Event.LIVE_ENTRY);
        }
        refreshStatusPlateInsets();
        renderPlaybackCentre();
        // The drawer is raised again so that a newly added screen does not cover it.
        if (settingsDrawer != null) settingsDrawer.ensureOnTop();
    }

    // ---------------------------------------------------------------- broadcasts from BaseActivity

    @Override
    public void showEPGLoadingProgressNotify(long length, float progress, int status) {
        runOnUiThread(() -> {
            if (tvProgramLoadingLl == null) return;
            // Shown while the length is 0 or more and progress is below 1. E.g. 0.5 shows 50%, and
            // negative progress shows 0%.
            boolean loading = length >= 0 && progress < 1;
            tvProgramLoadingLl.setVisibility(loading ? View.VISIBLE : View.GONE);
            tvProgramLoadingTv.setText(getStringUI(R.string.main_epg_loading));
            tvProgramLoading2Tv.setText(Math.round(Math.max(0, progress) * 100) + "%");
        });
    }

    @Override
    public void showProgressErrorShow(String error) {
        runOnUiThread(() -> {
            if (tvProgramLoadingLl == null) return;
            tvProgramLoadingLl.setVisibility(View.VISIBLE);
            tvProgramLoadingTv.setText(getStringUI(R.string.main_epg_loading_error));
            tvProgramLoading2Tv.setText(error);
            // The error stays 5 seconds; the view is checked again when the delay ends.
            tvProgramLoadingLl.postDelayed(() -> {
                if (tvProgramLoadingLl != null) tvProgramLoadingLl.setVisibility(View.GONE);
            }, 5000);
        });
    }

    @Override
    public void serverUpdatingProgressNotify(int status) {
        runOnUiThread(() -> {
            if (serverUpdatingLl == null) return;
            // Only status 1 shows the plate; any other value hides it.
            serverUpdatingLl.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
            serverUpdatingTv.setText(getStringUI(R.string.server_changing_));
            // 2: the server changed while polling, so the stream restarts on the new one.
            if (status == 2 && currentScreen() instanceof BaseFragment) {
                ((BaseFragment) currentScreen()).restartPlayerFromMain();
            }
        });
    }

    @Override
    public void serverUpdatingErrorShow(String error) {
        runOnUiThread(() -> {
            // An error from the server update only hides the plate.
            if (serverUpdatingLl != null) serverUpdatingLl.setVisibility(View.GONE);
        });
    }

    @Override
    public void bufferingProgressNotify(float progress) {
        runOnUiThread(() -> {
            if (bufferingPb == null) return;
            // Shown below 1; e.g. 0.42 shows 42.
            bufferingPb.setVisibility(progress < 1 ? View.VISIBLE : View.GONE);
            bufferingPb.setProgress(Math.round(progress * 100));
        });
    }

    @Override
    public void bufferingErrorShow(String error) {
        runOnUiThread(() -> {
            if (bufferingPb != null) bufferingPb.setVisibility(View.GONE);
        });
    }

    // ---------------------------------------------------------------- keys and Back

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Order matters: an open drawer takes every key, then the reminder overlay, then the
        // current fragment, then the default handling.
        if (settingsDrawer != null && settingsDrawer.isOpen()) {
            return settingsDrawer.dispatchKeyEvent(event);
        }
        if (reminderOverlay != null && reminderOverlay.dispatchKeyEvent(event)) return true;
        if (fragmentDispatchKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the drawer first, then an overlay screen, then the tablet window. With one
        // entry or none left, the activity finishes instead of showing an empty container.
        if (settingsDrawer != null && settingsDrawer.isOpen()) {
            settingsDrawer.consumeBack();
            return;
        }
        Fragment screen = currentScreen();
        if (screen instanceof MobileOverlayScreen && ((MobileOverlayScreen) screen).consumeSystemBack()) return;
        if (consumeTabletBack()) return;
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
            return;
        }
        super.onBackPressed();
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onStart() {
        super.onStart();
        PlayerKillGuard.markStopped(false);
        // Registered on each start and removed in onStop. From API 33, registerReceiver takes an
        // export flag.
        IntentFilter hdmi = new IntentFilter("android.intent.action.HDMI_PLUGGED");
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(hdmiListener, hdmi, RECEIVER_EXPORTED);
        else registerReceiver(hdmiListener, hdmi);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (settingsDrawer != null) settingsDrawer.onHostResume();
        if (updateInstaller != null) updateInstaller.onHostResume();
    }

    @Override
    protected void onPause() {
        // The drawer and installer pause before the activity does, the reverse of their order in
        // onResume.
        if (settingsDrawer != null) settingsDrawer.onHostPause();
        if (updateInstaller != null) updateInstaller.onHostPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Records whether a video screen was current when the activity stopped.
        PlayerKillGuard.markStopped(currentScreen() instanceof VideoFragment);
        unregisterReceiver(hdmiListener);
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer adapts first, then the tablet window.
        if (settingsDrawer != null) settingsDrawer.onConfigurationChanged(newConfig);
        boolean hostOpen = tabletWindow() != null;
        // TabletLiveHost.onRotate decides from the open window, the live screen and whether the
        // host fits. In the default case an open window is laid out for the new size.
        switch (TabletLiveHost.onRotate(hostOpen, currentScreen() instanceof MobileLiveFragment,
                isTabletLiveHostFits())) {
            case TO_SINGLE:
                closeTabletWindow();
                break;
            case TO_TWO_PANEL:
                openTabletWindow(PlayerHandoverPolicy.Event.TABLET_ROTATION);
                break;
            default:
                if (hostOpen) layoutTabletHost();
        }
    }

    @Override
    protected void onDestroy() {
        AppStatusManager.shared().clearListener(this);
        if (reminderOverlay != null) reminderOverlay.detach();
        if (settingsDrawer != null) settingsDrawer.destroy();
        if (updateInstaller != null) updateInstaller.destroy();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- hosts for other parts

    @Override
    public void showChannelPasswordDialog(int channelId, String channelTitle,
                                          APPlayerImpl.PasswordResultCallback callback) {
        // The tablet window, when open, is asked before the current screen.
        Fragment gate = tabletWindow() != null ? tabletWindow() : currentScreen();
        // On the phone layer the screen's own gate asks for the code. Accepted gives the channel
        // id and the main PIN; refused gives 0 and an empty string.
        if (phoneLayer() && gate instanceof MobilePinGate) {
            ((MobilePinGate) gate).askChannelCode(channelTitle, accepted ->
                    callback.onResult(accepted ? channelId : 0, accepted ? AccessSettings.mainPin() : ""));
            return;
        }
        // Elsewhere the PIN dialog verifies the main PIN and answers the callback directly.
        AnyPlayer2PinDlgFragment.newInstanceVerifyMain(channelId, channelTitle, LOG_TAG, callback::onResult)
                .show(getSupportFragmentManager(), "PasswordDlgFragment");
    }

    @Override
    public FragmentActivity activity() {
        return this;
    }

    @Override
    public void showUpdateDialog(AutoUpdateManager.UpdateDialogCallback callback) {
        updateDialogCallback = callback;
        AppUpdateDlgFragment.newInstance(this).show(getSupportFragmentManager(), AppUpdateDlgFragment.TAG);
    }

    @Override
    public void onAppUpdateDlgResult(boolean startUpdate) {
        AutoUpdateManager.UpdateDialogCallback callback = updateDialogCallback;
        // Cleared before use, so a repeated result reaches the callback only once.
        updateDialogCallback = null;
        if (callback != null) callback.onResult(startUpdate);
    }

    @Override
    public void showNoInternetDialog(AutoUpdateManager.RepeatCallback callback) {
        // The update manager's retry question goes through the same no-internet dialog as the
        // launch flow.
        showNoInternetDlg(callback::onResult);
    }

    @Override
    public void showWrongDialog(String title, String message, String from, Runnable onClose) {
        // Wrapped so that a null onClose is allowed.
        showWrongDlg(title, message, from, () -> {
            if (onClose != null) onClose.run();
        });
    }

    @Override
    public boolean canStartFromBoot() {
        return BootStart.canStartFromBoot(this);
    }

    @Override
    public void requestBootOverlayPermission() {
        BootStart.requestOverlayPermission(this);
    }

    @Override
    public boolean startUpdate(SettingsUpdateTarget target, SettingsUpdateInstallCallback callback) {
        return updateInstaller.start(target, callback);
    }

    @Override
    public boolean cancelUpdate(long requestToken) {
        return updateInstaller.cancel(requestToken);
    }

    @Override
    public void exitAfterAccountReset() {
        openMainActivity();
    }

    private void openFullScreen(Fragment fragment, String tag) {
        // An open drawer closes first so that it does not sit over the new screen.
        if (settingsDrawer != null && settingsDrawer.isOpen()) settingsDrawer.close();
        changeFragment(fragment, tag);
    }

    @Override
    public void openChannelEditorFullScreen() {
        openFullScreen(new ConstructorFragment(), "ConstructorFragment");
    }

    @Override
    public void openChannelListsFullScreen() {
        // Phones get their own list screen; other layouts use the constructor's channel-list mode.
        if (phoneLayer()) {
            openFullScreen(new MobileChannelListsFragment(), "MobileChannelListsFragment");
        } else {
            openFullScreen(ConstructorFragment.forChannelLists(), "ConstructorFragment");
        }
    }

    @Override
    public void openChannelSourceFullScreen() {
        openFullScreen(new SettingsSourceFragment(), "SettingsSourceFragment");
    }

    @Override
    public void openControlsFullScreen() {
        openFullScreen(SettingsControlsFragment.create(phoneLayer()), "SettingsControlsFragment");
    }

    @Override
    public void openLanguageFullScreen() {
        if (phoneLayer()) {
            openFullScreen(MobileNicePlayerAuxiliaryFragment.newLanguageInstance(), "MobileNicePlayerAuxiliaryFragment");
        } else {
            openFullScreen(new AppLanguageFragment(), "AppLanguageFragment");
        }
    }

    @Override
    public void openTimeFullScreen() {
        openTimeFullScreen(0);
    }

    @Override
    public void openTimeFullScreen(int destination) {
        // Every time route opens as a full screen under the TimeSettings tag, with the destination
        // and the layer passed through.
        openFullScreen(SettingsTimeRoute.create(destination, phoneLayer()), "TimeSettings");
    }
}
