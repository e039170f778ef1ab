/*
 * Defines every settings screen of the drawer as a SettingsCatalog of screens with string ids, and
 * acts as the catalog's Executor that carries out the actions of its rows. The constructor creates
 * the data, theme, update and time helpers first and builds the catalog afterwards, because rows
 * hold method references and lambdas bound to those helpers; each row value is read only when the
 * row is drawn. Running a row's Command reaches execute, which writes to static settings classes
 * such as PlaybackSettings, ChannelsView and ClockSettings, to the controllers, or to
 * PlatformActions for work the host must do. The screen and host lifecycle callbacks send each
 * event to the controller that owns the screen id. Pause, drawer close and destroy are passed on
 * to the data, server, theme and update controllers, and the invalidator and drawer-back runnables
 * are set from outside and default to no-ops.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ViewGroup;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.DiagReporter;
import com.velmevik.main.Utils;
import com.velmevik.main.access.SettingsLock;
import com.velmevik.main.lang.AnyPlayer2Languages;
import com.velmevik.main.managers.PlaylistMaintenanceCoordinator;
import com.velmevik.main.playlist.PlaylistSource;
import com.velmevik.ui.activities.main.home.BootStart;
import com.velmevik.ui.activities.main.home.ExitLock;
import com.velmevik.ui.activities.main.settings.AccessSettings;
import com.velmevik.ui.activities.main.settings.AccountResetController;
import com.velmevik.ui.activities.main.settings.ChannelsView;
import com.velmevik.ui.activities.main.settings.ClockSettings;
import com.velmevik.ui.activities.main.settings.LibraryView;
import com.velmevik.ui.activities.main.settings.PlaybackSettings;
import com.velmevik.ui.theme.AnyPlayer2Caps;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Implements the catalog's Executor. execute returns true only in three cases: a PIN or parental
 * start that the pin controller reports as true, a playlist maintenance run that was actually
 * started, and diagnostics started with section 1.
 */
public final class SettingsPreferencePages implements SettingsCatalog.Executor {
    /**
     * Host-side operations these pages cannot do themselves: opening full-screen pages, asking for
     * the boot overlay permission, and starting or cancelling an update. The class reaches the
     * host only through this interface.
     */
    public interface PlatformActions {
        /**
         * The default does nothing, so a host that doesn't override it turns the CHANNEL_SOURCE
         * action into a no-op.
         */
        default void openChannelSourceFullScreen() {
        }

        /**
         * The default ignores the destination and falls back to the plain overload. The
         * constructor passes openTimeFullScreen to SettingsTimePage as a method reference, and the
         * parameter type of that factory decides which overload is bound.
         */
        default void openTimeFullScreen(int destination) {
            openTimeFullScreen();
        }

        /**
         * Called after boot start is switched on and each time the boot start row's value is read.
         * A false result makes the row show the no-permission text.
         */
        boolean canStartFromBoot();

        /**
         * Receives the token that SettingsUpdateController passes to its Installer's cancel, and
         * hands the result back to that controller unchanged.
         */
        boolean cancelUpdate(long requestToken);

        /**
         * Given to DataSettingsController as a method reference in the constructor; this class
         * never calls it directly.
         */
        void exitAfterAccountReset();

        void openChannelEditorFullScreen();

        void openChannelListsFullScreen();

        void openControlsFullScreen();

        void openLanguageFullScreen();

        void openTimeFullScreen();

        void requestBootOverlayPermission();

        /**
         * Reached through the anonymous Installer's start. Target, callback and the boolean result
         * pass through unchanged.
         */
        boolean startUpdate(SettingsUpdateTarget target, SettingsUpdateInstallCallback callback);
    }

    /**
     * Screen ids are slash-separated paths. Choice modals add a section number to a prefix:
     * PLAYBACK_CHOICE_PREFIX + 3 gives viewing/playback/choice/3.
     */
    private static final String PLAYBACK = "viewing/playback";
    private static final String PLAYBACK_CHOICE_PREFIX = "viewing/playback/choice/";
    private static final String CHANNEL_VIEW = "viewing/channels";
    private static final String LIBRARY_VIEW = "viewing/library";
    private static final String CHANNEL_LOGOS = "viewing/channels/logos";
    private static final String CLOCK = "viewing/clock";
    private static final String CLOCK_CHOICE_PREFIX = "viewing/clock/choice/";
    private static final String UPDATE_STATUS = "updates/status";
    private static final String UPDATE_PLAYLIST = "updates/playlist";
    private static final String STORAGE_CACHE = "application/storage/cache";
    private static final String CONNECTION_SERVER = "application/connection/server";
    private static final String CONNECTION_DIAGNOSTICS = "application/connection/diagnostics";
    private static final String PARENTAL = "access/parental";
    /**
     * The PIN pad modal opened by the channel PIN row, the settings lock row and every parental
     * age row, after each has run its action.
     */
    private static final String PIN_MODAL = "access/pin";
    private static final String THEME_SCHEME = "application/theme/scheme";
    private static final String THEME_UI_SCALE = "application/theme/ui_scale";
    private static final String THEME_TEXT_SCALE = "application/theme/text_scale";
    private static final String THEME_PANEL = "application/theme/panel";
    private static final String THEME_MOTION = "application/theme/motion";
    private static final String THEME_FONT = "application/theme/font";
    private static final String THEME_CAPS = "application/theme/caps";
    private static final String APPLICATION_ABOUT = "application/about";
    /**
     * Any id that starts with this string counts as a theme screen in isThemeScreen. That covers
     * this page itself and every THEME_* sub-screen above.
     */
    private static final String APPLICATION_THEME = "application/theme";
    private static final String APPLICATION_CONNECTION = "application/connection";
    private static final String APPLICATION_STORAGE = "application/storage";
    /**
     * canDismissScreen keeps this modal open while an account reset is running.
     */
    private static final String APPLICATION_LOGOUT = "application/logout";
    /**
     * Package-visible. In this class it sends show, close, resume, back and dismiss checks to
     * updateController.
     */
    static final String APPLICATION_UPDATE = "application/update";

    /**
     * Used for resource arrays and for building most custom views. The controls view takes the
     * context of its parent ViewGroup instead.
     */
    private final Context context;
    private final PlatformActions platformActions;
    private final SettingsCatalog catalog;
    /**
     * Ids of the screens that show the cache row, computed once from the finished catalog. Showing
     * or closing any of them calls dataController's storage hooks, and this happens in addition to
     * the screen's own routing.
     */
    private final Set<String> cacheRowScreens;
    /**
     * Field initializers run before the constructor body, so this controller, the server
     * controller and the about controller already exist when buildCatalog binds method references
     * to them.
     */
    private final AccessPinController pinController = new AccessPinController();
    private final SettingsServerController serverController = new SettingsServerController();
    /**
     * Must be assigned before buildCatalog runs: rows bind updateController::summary, and a bound
     * method reference on a null receiver throws NullPointerException at the moment it is created.
     */
    private final SettingsUpdateController updateController;
    /**
     * Same ordering rule: buildCatalog binds several dataController method references, such as
     * cacheSummary and playlistTitle.
     */
    private final DataSettingsController dataController;
    private final SettingsThemeController themeController;
    /**
     * buildCatalog calls timePage.rows() for the time screen, so this must be set first.
     */
    private final SettingsTimePage timePage;
    private final SettingsAboutController aboutController = new SettingsAboutController();
    /**
     * One fixed no-op instance, so that detach on screen close receives the same object that
     * attach received on screen show.
     */
    private final SettingsThemeController.Listener themeListener = () -> {};
    /**
     * The current value is handed to each custom view when it is created. A later setDrawerBack
     * reaches only views created after the call.
     */
    private Runnable drawerBack = () -> {};
    /**
     * Run directly only when the host resumes on the about screen. The data and theme controllers
     * get the same runnable through setInvalidator.
     */
    private Runnable invalidator = () -> {};

    /**
     * The order of steps matters. Helpers come first, then the catalog that binds to them, and
     * last the cache row screen set, which is derived from the catalog's screens.
     */
    public SettingsPreferencePages(Context context, PlatformActions platformActions) {
        this.context = context;
        this.platformActions = platformActions;
        timePage = SettingsTimePage.production(platformActions::openTimeFullScreen);
        dataController = new DataSettingsController(platformActions::exitAfterAccountReset);
        themeController = new SettingsThemeController(context);
        // Adapter that passes the controller's start and cancel calls on to PlatformActions,
        // keeping the same arguments and results.
        updateController = new SettingsUpdateController(new SettingsUpdateController.Installer() {
            @Override
            public boolean start(SettingsUpdateTarget target, SettingsUpdateInstallCallback callback) {
                return platformActions.startUpdate(target, callback);
            }

            @Override
            public boolean cancel(long requestToken) {
                return platformActions.cancelUpdate(requestToken);
            }
        });
        catalog = buildCatalog();
        cacheRowScreens = SettingsCacheRowPolicy.measuringScreens(catalog.screens());
    }

    public SettingsCatalog catalog() {
        return catalog;
    }

    public AccessPinController pinController() {
        return pinController;
    }

    /**
     * Reads a fresh snapshot on each call. Returns true only while the install phase is
     * DOWNLOADING.
     */
    public boolean isDownloadingUpdate() {
        return updateController.snapshot().getInstallState().phase == SettingsUpdateInstallPhase.DOWNLOADING;
    }

    /**
     * A null argument becomes a no-op, so invalidator is never null. The same runnable is
     * forwarded to the data and theme controllers; the server and update controllers are not given
     * it here.
     */
    public void setInvalidator(Runnable invalidator) {
        this.invalidator = invalidator == null ? () -> {} : invalidator;
        dataController.setInvalidator(this.invalidator);
        themeController.setInvalidator(this.invalidator);
    }

    /**
     * Null becomes a no-op for the same reason as in setInvalidator. Only custom views created
     * after this call see the new value.
     */
    public void setDrawerBack(Runnable drawerBack) {
        this.drawerBack = drawerBack == null ? () -> {} : drawerBack;
    }

    /**
     * section and option come from the row's Command. Most actions read only option; SET_PLAYBACK,
     * SET_CLOCK, DIAGNOSTICS and TIME_ZONE also use section.
     */
    @Override
    public boolean execute(SettingsCatalog.Action action, int section, int option) {
        switch (action) {
            case SET_PLAYBACK:
                PlaybackSettings.select(section, option);
                return false;
            case SET_CHANNEL_MODE:
                ChannelsView.setMode(option);
                return false;
            case SET_CHANNEL_COLUMNS:
                ChannelsView.setColumns(option);
                return false;
            case SET_LIBRARY_MODE:
                LibraryView.setMode(option);
                return false;
            case SET_CLOCK:
                ClockSettings.select(section, option);
                return false;
            case SET_CHANNEL_LOGOS:
                ChannelsView.setLogosMode(option);
                return false;
            case TOGGLE_BOOT_START:
                // The state is toggled first and read again afterwards. The permission request
                // therefore fires only when this toggle turned boot start on and the host reports
                // that it cannot start from boot.
                BootStart.toggle();
                if (BootStart.isEnabled() && !platformActions.canStartFromBoot()) {
                    platformActions.requestBootOverlayPermission();
                }
                return false;
            case TOGGLE_EXIT_LOCK:
                ExitLock.toggle();
                return false;
            case TOGGLE_CHANNEL_NUMBERS:
                // Inverts the current state read from ChannelsView and ignores option.
                ChannelsView.setNumbersEnabled(!ChannelsView.numbersEnabled());
                return false;
            // These three return whatever the pin controller reports on beginning the flow. The
            // rows that use them also open PIN_MODAL through executeAndShowModal.
            case CHANNEL_PIN:
                return pinController.beginChannelPin();
            case SETTINGS_PIN:
                return pinController.beginSettingsLockToggle();
            case PARENTAL_CONTROL:
                return pinController.beginParental(option);
            // The status modal sends option 1 for on and 0 for off, so any other value is treated
            // as off.
            case STATUS_OVERLAY:
                dataController.setStatusOverlay(option == 1);
                return false;
            case TOGGLE_DIAGNOSTIC_REPORTING:
                DiagReporter.toggle();
                return false;
            case PLAYLIST_MAINTENANCE:
                // When playlistAcceptsOk is false, nothing starts and false is returned. true is
                // returned only after maintenance has been started.
                if (!dataController.playlistAcceptsOk()) {
                    return false;
                }
                dataController.startPlaylistMaintenance();
                return true;
            case CACHE:
                dataController.clearCache();
                return false;
            case DIAGNOSTICS:
                // The connection check rows send section 1, which starts a run and returns true.
                // Any other section, such as 2 from the diagnostics modal's action row, toggles
                // the run and returns false.
                if (section == 1) {
                    dataController.startDiagnostics();
                } else {
                    dataController.toggleDiagnostics();
                }
                return section == 1;
            case ACCOUNT_RESET:
                // Starts the reset. The logout modal's rows read reset().isRunning() and
                // reset().state() to show progress, an error or completion.
                dataController.reset().start();
                return false;
            case LANGUAGE:
                platformActions.openLanguageFullScreen();
                return false;
            // Theme actions go straight to the theme controller. Motion and caps treat option 1 as
            // enabled and anything else as disabled; the UI scale, text scale and panel rows send
            // the percent value itself as option.
            case SET_THEME_SCHEME:
                themeController.scheme(option);
                return false;
            case SET_THEME_UI_SCALE:
                themeController.uiScale(option);
                return false;
            case SET_THEME_TEXT_SCALE:
                themeController.textScale(option);
                return false;
            case SET_THEME_PANEL:
                themeController.panel(option);
                return false;
            case SET_THEME_MOTION:
                themeController.motion(option == 1);
                return false;
            case SET_THEME_FONT:
                themeController.font(option);
                return false;
            case SET_THEME_CAPS:
                themeController.caps(option == 1);
                return false;
            case CHANNEL_EDITOR:
                return false;
            case CHANNEL_SOURCE:
                platformActions.openChannelSourceFullScreen();
                return false;
            case CHANNEL_LISTS:
                platformActions.openChannelListsFullScreen();
                return false;
            // TIME_ZONE passes section to the time page, not option.
            case TIME_ZONE:
                timePage.open(section);
                return false;
            case TOGGLE_NTP:
                timePage.toggle();
                return false;
            case CONTROLS:
                platformActions.openControlsFullScreen();
                return false;
        }
        // Reached only for an action that has no case above.
        return false;
    }

    /**
     * The cache check stands apart from the chain below, so one screen can trigger both the
     * storage hook and its own routing. Within the chain, only the first matching branch runs.
     */
    @Override
    public void onScreenShown(String screenId) {
        if (cacheRowScreens.contains(screenId)) {
            dataController.onStorageScreenShown();
        }
        // The root screen, the updates screen and the channels screen all tell the data controller
        // that update rows are visible.
        if ("root".equals(screenId)) {
            dataController.onUpdatesScreenShown();
        } else if ("updates".equals(screenId) || "channels".equals(screenId)) {
            dataController.onUpdatesScreenShown();
        } else if (CONNECTION_SERVER.equals(screenId)) {
            serverController.onScreenShown();
        } else if (isThemeScreen(screenId)) {
            themeController.attach(themeListener);
        } else if (APPLICATION_UPDATE.equals(screenId)) {
            updateController.onScreenShown();
        }
    }

    /**
     * Mirrors onScreenShown, with two differences: closing the diagnostics modal cancels a run,
     * and closing root has no branch.
     */
    @Override
    public void onScreenClosed(String screenId) {
        if (cacheRowScreens.contains(screenId)) {
            dataController.onStorageScreenClosed();
        }
        if (CONNECTION_DIAGNOSTICS.equals(screenId)) {
            dataController.cancelDiagnostics();
        } else if ("updates".equals(screenId) || "channels".equals(screenId)) {
            dataController.onUpdatesScreenClosed();
        } else if (CONNECTION_SERVER.equals(screenId)) {
            serverController.onScreenClosed();
        } else if (isThemeScreen(screenId)) {
            themeController.detach(themeListener);
        } else if (APPLICATION_UPDATE.equals(screenId)) {
            updateController.onScreenClosed();
        }
    }

    /**
     * A prefix test that returns false for null. For example, application/theme/font matches and
     * application/connection does not.
     */
    private static boolean isThemeScreen(String screenId) {
        return screenId != null && screenId.startsWith(APPLICATION_THEME);
    }

    /**
     * true means the back press was used by the screen's controller. Only the server and update
     * screens can consume it; every other id returns false.
     */
    @Override
    public boolean consumeScreenBack(String screenId) {
        if (CONNECTION_SERVER.equals(screenId)) {
            return serverController.consumeBack();
        }
        if (APPLICATION_UPDATE.equals(screenId)) {
            return updateController.consumeBack();
        }
        return false;
    }

    public SettingsUpdateController updateController() {
        return updateController;
    }

    public SettingsServerController serverController() {
        return serverController;
    }

    public boolean diagnosticsRunning() {
        return dataController.diagnosticsRunning();
    }

    /**
     * Builds the view for each screen declared with Content.CUSTOM: controls, server, update,
     * theme scheme and playlist update. Any other id gets null.
     */
    @Override
    public SettingsCatalog.CustomContent createCustomContent(String screenId, ViewGroup parent) {
        // The controls view takes the parent's context, while the others use the stored context.
        // Every view receives the drawerBack value current at creation time.
        if ("application/controls".equals(screenId)) {
            return new SettingsControlsContent(parent.getContext(), false, drawerBack);
        }
        if (CONNECTION_SERVER.equals(screenId)) {
            return new SettingsServerView(context, serverController, drawerBack);
        }
        if (APPLICATION_UPDATE.equals(screenId)) {
            return new SettingsUpdateView(context, updateController, drawerBack);
        }
        if (THEME_SCHEME.equals(screenId)) {
            // The swatch list receives schemeEntries as a supplier, so its entries and the
            // selected flag are rebuilt each time the list asks for them.
            return new SettingsThemeSwatchListView(context, this::schemeEntries);
        }
        if (UPDATE_PLAYLIST.equals(screenId)) {
            return new SettingsPlaylistUpdateView(context, PlaylistMaintenanceCoordinator.shared(), drawerBack);
        }
        return null;
    }

    /**
     * Only one branch runs per resume. On the about screen the invalidator is run so that its
     * information rows read their values again.
     */
    @Override
    public void onHostResume(String screenId) {
        if (CONNECTION_SERVER.equals(screenId)) {
            serverController.onHostResume();
        } else if (isThemeScreen(screenId)) {
            themeController.onHostResume();
        } else if (APPLICATION_UPDATE.equals(screenId)) {
            updateController.onHostResume();
        } else if (APPLICATION_ABOUT.equals(screenId)) {
            invalidator.run();
        }
    }

    /**
     * Trace for the logout modal while a reset runs: !APPLICATION_LOGOUT.equals(...) is false and
     * !isRunning() is false, so the result is false and the modal stays. Any screen other than
     * logout and update returns true.
     */
    @Override
    public boolean canDismissScreen(String screenId) {
        if (APPLICATION_UPDATE.equals(screenId)) {
            return updateController.canDismiss();
        }
        return !APPLICATION_LOGOUT.equals(screenId) || !dataController.reset().isRunning();
    }

    /**
     * Passes pause to the four owned controllers in a fixed order. The pin controller, time page
     * and about controller get no call here.
     */
    @Override
    public void onHostPause() {
        dataController.onHostPause();
        serverController.onHostPause();
        themeController.onHostPause();
        updateController.onHostPause();
    }

    /**
     * Same order and set of controllers as onHostPause.
     */
    @Override
    public void onDrawerClosed() {
        dataController.onDrawerClosed();
        serverController.onDrawerClosed();
        themeController.onDrawerClosed();
        updateController.onDrawerClosed();
    }

    /**
     * Ends the work of the same four controllers, in the same order as the other two methods
     * above.
     */
    @Override
    public void destroy() {
        dataController.destroy();
        serverController.destroy();
        themeController.destroy();
        updateController.destroy();
    }

    /**
     * Screens are collected in a fixed order, starting with root, with the choice modals added in
     * loops. Every id that a push, showModal or executeAndShowModal command in this class names,
     * such as application/device or viewing/clock/choice/4, is added somewhere in this list.
     */
    private SettingsCatalog buildCatalog() {
        List<SettingsCatalog.Screen> screens = new ArrayList<>();
        screens.add(rootScreen());
        screens.add(viewingScreen());
        screens.add(channelsScreen());
        screens.add(playbackScreen());
        screens.add(channelViewScreen());
        screens.add(libraryViewScreen());
        screens.add(channelLogosScreen());
        screens.add(clockScreen());
        addPlaybackChoices(screens);
        addClockChoices(screens);
        screens.add(accessScreen());
        screens.add(parentalScreen());
        // The PIN modal has no rows. It relies on the PIN_PAD content type instead.
        screens.add(new SettingsCatalog.Screen(PIN_MODAL, R.string.enter_passcode_for_channels, null, 0,
            SettingsCatalog.Screen.Layer.MODAL, SettingsCatalog.Screen.Preview.NONE,
            SettingsCatalog.Screen.Content.PIN_PAD, Collections.emptyList()));
        addUtilityScreens(screens);
        addApplicationScreens(screens);
        addThemeScreens(screens);
        // Adds the time, device and service pages, which the root, application and service rows
        // point to.
        addNicePlayerSections(screens);
        return new SettingsCatalog(screens);
    }

    /**
     * Static, so it can be built without an instance. Its value text is fetched through
     * IPTVApplication on each read, and the row pushes the page made by controlsScreen.
     */
    static SettingsCatalog.Row controlsRow() {
        return new SettingsCatalog.Row("settings_remote", R.string.anyplayer2_controls_title,
            () -> IPTVApplication.getStringUI(R.string.anyplayer2_controls_value),
            SettingsCatalog.Command.push("application/controls"));
    }

    /**
     * A custom page with no rows; createCustomContent supplies its view.
     */
    static SettingsCatalog.Screen controlsScreen() {
        return new SettingsCatalog.Screen("application/controls", R.string.anyplayer2_controls_title, null, 0,
            SettingsCatalog.Screen.Layer.PAGE, SettingsCatalog.Screen.Preview.NONE,
            SettingsCatalog.Screen.Content.CUSTOM, Collections.emptyList());
    }

    /**
     * Builds the application page plus the pages and modals its rows and sub-pages open: controls,
     * update, about, connection, storage and the logout confirmation.
     */
    private void addApplicationScreens(List<SettingsCatalog.Screen> screens) {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        rows.add(row("language", R.string.anyplayer2_settings_language,
            () -> AnyPlayer2Languages.titleOf(Utils.getLanguage2()),
            SettingsCatalog.Command.execute(SettingsCatalog.Action.LANGUAGE)));
        rows.add(controlsRow());
        // The same cache row also appears on the storage page. Both open the STORAGE_CACHE modal
        // rather than clearing at once.
        rows.add(row("delete_sweep", R.string.anyplayer2_data_cache_clear, dataController::cacheSummary,
            clearCacheCommand()));
        rows.add(row("bug_report", R.string.anyplayer2_settings_error_reports, this::diagnosticReportingValue,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.TOGGLE_DIAGNOSTIC_REPORTING)));
        rows.add(row("devices", R.string.niceplayer_settings_device,
            aboutController::device, SettingsCatalog.Command.push("application/device")));
        screens.add(new SettingsCatalog.Screen("application",
            R.string.anyplayer2_group_app, SettingsCatalog.Screen.Layer.PAGE, rows));
        screens.add(controlsScreen());
        screens.add(new SettingsCatalog.Screen(APPLICATION_UPDATE, R.string.app_update, null, 0,
            SettingsCatalog.Screen.Layer.PAGE, SettingsCatalog.Screen.Preview.NONE,
            SettingsCatalog.Screen.Content.CUSTOM, Collections.emptyList()));
        // About rows are information rows; their values come from the about controller each time
        // they are read.
        List<SettingsCatalog.Row> about = new ArrayList<>();
        about.add(SettingsCatalog.Row.information("calendar_month",
            R.string.anyplayer2_about_row_subscription, aboutController::subscription));
        about.add(SettingsCatalog.Row.information("account_circle",
            R.string.anyplayer2_about_row_ott, aboutController::ott));
        about.add(SettingsCatalog.Row.information("devices",
            R.string.anyplayer2_about_row_device, aboutController::device));
        about.add(SettingsCatalog.Row.information("info", R.string.anyplayer2_about_row_version, aboutController::version));
        about.add(SettingsCatalog.Row.information("dns", R.string.anyplayer2_about_row_server, aboutController::server));
        about.add(SettingsCatalog.Row.information("sync",
            R.string.anyplayer2_about_row_playlist, aboutController::playlist));
        // A null value provider; the row only opens the logout confirmation modal.
        about.add(row("exit_to_app", R.string.anyplayer2_item_logout, null,
            SettingsCatalog.Command.showModal(APPLICATION_LOGOUT)));
        screens.add(new SettingsCatalog.Screen(APPLICATION_ABOUT,
            R.string.anyplayer2_settings_account_device, SettingsCatalog.Screen.Layer.PAGE, about));
        List<SettingsCatalog.Row> connection = new ArrayList<>();
        connection.add(row("dns", R.string.anyplayer2_settings_viewing_server,
            serverController::summary, SettingsCatalog.Command.push(CONNECTION_SERVER)));
        // Runs DIAGNOSTICS with section 1, which starts a run, and then shows the diagnostics
        // modal.
        connection.add(row("network_check", R.string.anyplayer2_settings_check_connection,
            () -> text(R.string.anyplayer2_settings_check_connection_value),
            SettingsCatalog.Command.executeAndShowModal(SettingsCatalog.Action.DIAGNOSTICS, 1, 0,
                CONNECTION_DIAGNOSTICS)));
        screens.add(new SettingsCatalog.Screen(APPLICATION_CONNECTION,
            R.string.anyplayer2_settings_connection, SettingsCatalog.Screen.Layer.PAGE, connection));
        List<SettingsCatalog.Row> storage = new ArrayList<>();
        storage.add(row("delete_sweep", R.string.anyplayer2_data_cache_clear, dataController::cacheSummary,
            clearCacheCommand()));
        screens.add(new SettingsCatalog.Screen(APPLICATION_STORAGE,
            R.string.anyplayer2_settings_storage, SettingsCatalog.Screen.Layer.PAGE, storage));
        // Logout confirmation: the first row only pops back, and the second row runs the reset.
        List<SettingsCatalog.Row> logout = new ArrayList<>();
        logout.add(row("close", R.string.no_, null, SettingsCatalog.Command.pop()));
        // The label switches to the repeat text after an ERROR state. The value shows the updating
        // text while running, the error text after ERROR, and nothing otherwise. The row is
        // enabled only when no reset runs and the last one did not reach COMPLETE, so a finished
        // reset cannot be started again from here.
        logout.add(dynamicRow("exit_to_app", () -> text(dataController.reset().state() == AccountResetController.State.ERROR
                ? R.string.repeat : R.string.anyplayer2_settings_logout),
            () -> dataController.reset().isRunning() ? text(R.string.updating_)
                : dataController.reset().state() == AccountResetController.State.ERROR
                ? text(R.string.clear_cache_error) : null,
            () -> !dataController.reset().isRunning()
                && dataController.reset().state() != AccountResetController.State.COMPLETE,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.ACCOUNT_RESET)));
        screens.add(new SettingsCatalog.Screen(APPLICATION_LOGOUT,
            R.string.anyplayer2_item_logout, R.string.anyplayer2_settings_logout_confirm,
            SettingsCatalog.Screen.Layer.MODAL, SettingsCatalog.Screen.Preview.NONE, logout));
    }

    /**
     * The time page takes its rows from timePage. The device page repeats two of the about rows.
     * The service page gathers the account, server, connection, update and logout entry points.
     */
    private void addNicePlayerSections(List<SettingsCatalog.Screen> screens) {
        screens.add(new SettingsCatalog.Screen("time",
            R.string.niceplayer_settings_time, SettingsCatalog.Screen.Layer.PAGE, timePage.rows()));
        List<SettingsCatalog.Row> device = new ArrayList<>();
        device.add(SettingsCatalog.Row.information("devices",
            R.string.anyplayer2_about_row_device, aboutController::device));
        device.add(SettingsCatalog.Row.information("info", R.string.anyplayer2_about_row_version,
            aboutController::version));
        screens.add(new SettingsCatalog.Screen("application/device",
            R.string.niceplayer_settings_device, SettingsCatalog.Screen.Layer.PAGE, device));

        // The first four service rows go through accountRow and get its playlist-source check. The
        // update and logout rows are built with row and do not.
        List<SettingsCatalog.Row> service = new ArrayList<>();
        service.add(accountRow("account_circle", R.string.niceplayer_settings_account,
            aboutController::accountSummary, SettingsCatalog.Command.push(APPLICATION_ABOUT)));
        service.add(accountRow("calendar_month", R.string.anyplayer2_about_row_subscription,
            aboutController::subscription, SettingsCatalog.Command.push(APPLICATION_ABOUT)));
        service.add(accountRow("dns", R.string.anyplayer2_settings_viewing_server,
            serverController::summary, SettingsCatalog.Command.push(CONNECTION_SERVER)));
        service.add(accountRow("network_check", R.string.anyplayer2_settings_check_connection,
            () -> text(R.string.anyplayer2_settings_check_connection_value),
            SettingsCatalog.Command.executeAndShowModal(SettingsCatalog.Action.DIAGNOSTICS, 1, 0,
                CONNECTION_DIAGNOSTICS)));
        service.add(row("system_update", R.string.app_update, updateController::summary,
            SettingsCatalog.Command.push(APPLICATION_UPDATE)));
        service.add(row("exit_to_app", R.string.anyplayer2_item_logout, null,
            SettingsCatalog.Command.showModal(APPLICATION_LOGOUT)));
        screens.add(new SettingsCatalog.Screen("service", R.string.niceplayer_settings_service,
            SettingsCatalog.Screen.Layer.PAGE, service));
    }

    // Account rows are disabled and show a notice while a playlist source is present.
    private SettingsCatalog.Row accountRow(String icon, int label,
                                           SettingsCatalog.ValueProvider value,
                                           SettingsCatalog.Command command) {
        // Both lambdas read PlaylistSource.present() again on every call, so the row follows
        // changes without being rebuilt. The wrapped value provider is called only while no
        // playlist source is present.
        return new SettingsCatalog.Row(icon, label, null,
            () -> PlaylistSource.present()
                ? text(R.string.niceplayer_settings_account_unavailable) : value.value(),
            null, () -> !PlaylistSource.present(), command);
    }

    /**
     * Builds the theme page and one sub-screen per theme property. The scheme sub-screen is
     * custom; the others are lists of choice rows.
     */
    private void addThemeScreens(List<SettingsCatalog.Screen> screens) {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        rows.add(row("palette", R.string.anyplayer2_theme_row_color,
            this::schemeValue, SettingsCatalog.Command.push(THEME_SCHEME)));
        rows.add(row("aspect_ratio", R.string.anyplayer2_theme_row_ui_scale,
            this::uiScaleValue, SettingsCatalog.Command.push(THEME_UI_SCALE)));
        rows.add(row("format_size", R.string.anyplayer2_theme_row_text_scale,
            this::textScaleValue, SettingsCatalog.Command.push(THEME_TEXT_SCALE)));
        rows.add(row("opacity", R.string.anyplayer2_theme_row_panel,
            this::panelValue, SettingsCatalog.Command.push(THEME_PANEL)));
        rows.add(row("animation", R.string.anyplayer2_theme_row_motion,
            this::motionValue, SettingsCatalog.Command.push(THEME_MOTION)));
        rows.add(row("font_download", R.string.anyplayer2_theme_row_font,
            this::fontValue, SettingsCatalog.Command.push(THEME_FONT)));
        rows.add(row("text_fields", R.string.anyplayer2_theme_row_caps,
            this::capsValue, SettingsCatalog.Command.push(THEME_CAPS)));
        // The clock row on the theme page pushes the same CLOCK page that clockScreen builds.
        rows.add(row("schedule", R.string.anyplayer2_settings_clock,
            ClockSettings::drawerValue, SettingsCatalog.Command.push(CLOCK)));
        screens.add(new SettingsCatalog.Screen(APPLICATION_THEME, R.string.anyplayer2_theme_title,
            R.string.anyplayer2_theme_hint_screen, SettingsCatalog.Screen.Layer.PAGE,
            SettingsCatalog.Screen.Preview.NONE, rows));

        screens.add(new SettingsCatalog.Screen(THEME_SCHEME, R.string.anyplayer2_theme_row_color, null,
            R.string.anyplayer2_theme_hint_scheme, SettingsCatalog.Screen.Layer.PAGE,
            SettingsCatalog.Screen.Preview.NONE, SettingsCatalog.Screen.Content.CUSTOM,
            Collections.emptyList()));

        // One choice row per entry of the integer resource. The option is the percent itself,
        // which execute passes to themeController.uiScale. A row counts as selected only when the
        // stored percent equals it exactly.
        List<SettingsCatalog.Row> uiScaleRows = new ArrayList<>();
        // The loop variable is effectively final per iteration, so each lambda captures its own
        // percent.
        for (int value : context.getResources().getIntArray(R.array.anyplayer2_ui_scales)) {
            uiScaleRows.add(choiceRow(formatted(R.string.anyplayer2_theme_percent, value),
                () -> AnyPlayer2Theme.uiScalePercent() == value,
                SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_THEME_UI_SCALE, 0, value)));
        }
        screens.add(new SettingsCatalog.Screen(THEME_UI_SCALE, R.string.anyplayer2_theme_row_ui_scale,
            SettingsCatalog.Screen.Layer.PAGE, uiScaleRows));
        List<SettingsCatalog.Row> textScaleRows = new ArrayList<>();
        // textScales and textScaleLabels are parallel resource arrays. The loop indexes labels by
        // the scale's position, so the label array must be at least as long as the scale array.
        int[] textScales = context.getResources().getIntArray(R.array.anyplayer2_text_scales);
        String[] textScaleLabels = context.getResources().getStringArray(R.array.anyplayer2_text_scale_labels);
        for (int i = 0; i < textScales.length; i++) {
            int value = textScales[i];
            String label = textScaleLabels[i];
            textScaleRows.add(choiceRow(formatted(R.string.anyplayer2_theme_text_chip, label, value),
                () -> AnyPlayer2Theme.textScalePercent() == value,
                SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_THEME_TEXT_SCALE, 0, value)));
        }
        screens.add(new SettingsCatalog.Screen(THEME_TEXT_SCALE, R.string.anyplayer2_theme_row_text_scale,
            SettingsCatalog.Screen.Layer.PAGE, textScaleRows));
        List<SettingsCatalog.Row> panelRows = new ArrayList<>();
        // Works like the UI scale rows, with the transparency percent as both the option and the
        // compared value.
        for (int value : context.getResources().getIntArray(R.array.anyplayer2_panel_transparencies)) {
            panelRows.add(choiceRow(formatted(R.string.anyplayer2_theme_percent, value),
                () -> AnyPlayer2Theme.panelTransparencyPercent() == value,
                SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_THEME_PANEL, 0, value)));
        }
        screens.add(new SettingsCatalog.Screen(THEME_PANEL, R.string.anyplayer2_theme_row_panel,
            SettingsCatalog.Screen.Layer.PAGE, panelRows));
        // Motion sends option 1 for on and 0 for off, matching option == 1 in execute.
        List<SettingsCatalog.Row> motionRows = new ArrayList<>();
        motionRows.add(choiceRow(text(R.string.anyplayer2_theme_motion_on), AnyPlayer2Motion::isEnabled,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_THEME_MOTION, 0, 1)));
        motionRows.add(choiceRow(text(R.string.anyplayer2_theme_motion_off), () -> !AnyPlayer2Motion.isEnabled(),
            SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_THEME_MOTION, 0, 0)));
        screens.add(new SettingsCatalog.Screen(THEME_MOTION, R.string.anyplayer2_theme_row_motion,
            R.string.anyplayer2_theme_motion_hint, SettingsCatalog.Screen.Layer.PAGE,
            SettingsCatalog.Screen.Preview.NONE, motionRows));
        // The array position serves both as the option and as the value compared with
        // AnyPlayer2Theme.font(). fontValue therefore indexes the same array with the stored font.
        List<SettingsCatalog.Row> fontRows = new ArrayList<>();
        String[] fontNames = context.getResources().getStringArray(R.array.anyplayer2_font_names);
        for (int i = 0; i < fontNames.length; i++) {
            int value = i;
            fontRows.add(choiceRow(fontNames[i], () -> AnyPlayer2Theme.font() == value,
                SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_THEME_FONT, 0, value)));
        }
        screens.add(new SettingsCatalog.Screen(THEME_FONT, R.string.anyplayer2_theme_row_font,
            SettingsCatalog.Screen.Layer.PAGE, fontRows));
        // Caps lists off before on, but the options are still 0 for off and 1 for on.
        List<SettingsCatalog.Row> capsRows = new ArrayList<>();
        capsRows.add(choiceRow(text(R.string.anyplayer2_theme_caps_off), () -> !AnyPlayer2Caps.isEnabled(),
            SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_THEME_CAPS, 0, 0)));
        capsRows.add(choiceRow(text(R.string.anyplayer2_theme_caps_on), AnyPlayer2Caps::isEnabled,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_THEME_CAPS, 0, 1)));
        screens.add(new SettingsCatalog.Screen(THEME_CAPS, R.string.anyplayer2_theme_row_caps,
            R.string.anyplayer2_theme_caps_hint, SettingsCatalog.Screen.Layer.PAGE,
            SettingsCatalog.Screen.Preview.NONE, capsRows));
    }

    /**
     * Builds one entry per scheme name. Each entry has three colours taken from parallel colour
     * arrays at the same index, a selected flag, and a click action that sets the scheme on the
     * theme controller directly rather than through execute.
     */
    private List<SettingsThemeSwatchListView.Entry> schemeEntries() {
        String[] names = context.getResources().getStringArray(R.array.anyplayer2_scheme_names);
        List<SettingsThemeSwatchListView.Entry> entries = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            int index = i;
            entries.add(new SettingsThemeSwatchListView.Entry(names[i], new int[]{
                schemeColor(R.array.anyplayer2_scheme_accents, index),
                schemeColor(R.array.anyplayer2_scheme_containers, index),
                schemeColor(R.array.anyplayer2_scheme_on_accents, index)
            }, AnyPlayer2Theme.scheme() == index, () -> themeController.scheme(index)));
        }
        return entries;
    }

    /**
     * Opens the typed array to read a single colour. getColor returns 0 when the entry at index
     * has no value.
     */
    private int schemeColor(int arrayResId, int index) {
        TypedArray array = context.getResources().obtainTypedArray(arrayResId);
        try {
            return array.getColor(index, 0);
        } finally {
            // recycle must follow obtainTypedArray. Placing it in finally makes it run even when
            // getColor throws.
            array.recycle();
        }
    }

    /**
     * The stored scheme number is used directly as an index into the names array, so it must lie
     * within that array.
     */
    private String schemeValue() {
        int scheme = AnyPlayer2Theme.scheme();
        return context.getResources().getStringArray(R.array.anyplayer2_scheme_names)[scheme];
    }

    private String uiScaleValue() {
        return formatted(R.string.anyplayer2_theme_percent, AnyPlayer2Theme.uiScalePercent());
    }

    /**
     * Shows the label that belongs to the stored percent, followed by the percent.
     */
    private String textScaleValue() {
        int percent = AnyPlayer2Theme.textScalePercent();
        int[] scales = context.getResources().getIntArray(R.array.anyplayer2_text_scales);
        String[] labels = context.getResources().getStringArray(R.array.anyplayer2_text_scale_labels);
        // position defaults to 1 when no scale matches, and with duplicate scales the last match
        // wins. For example, with scales {90, 100, 120} and a stored 110, nothing matches, so
        // labels[1] is shown beside 110.
        int position = 1;
        for (int i = 0; i < scales.length; i++) {
            if (scales[i] == percent) {
                position = i;
            }
        }
        return formatted(R.string.anyplayer2_theme_text_chip, labels[position], percent);
    }

    private String panelValue() {
        return formatted(R.string.anyplayer2_theme_percent, AnyPlayer2Theme.panelTransparencyPercent());
    }

    private String motionValue() {
        return onOff(AnyPlayer2Motion.isEnabled());
    }

    /**
     * Indexes the font names by the stored font number, the same mapping the font choice rows use.
     */
    private String fontValue() {
        return context.getResources().getStringArray(R.array.anyplayer2_font_names)[AnyPlayer2Theme.font()];
    }

    private String capsValue() {
        return text(AnyPlayer2Caps.isEnabled()
            ? R.string.anyplayer2_theme_caps_on : R.string.anyplayer2_theme_caps_off);
    }

    /**
     * Adds the updates page, the status, playlist, cache and diagnostics modals, and the custom
     * server page.
     */
    private void addUtilityScreens(List<SettingsCatalog.Screen> screens) {
        screens.add(updatesScreen());
        screens.add(statusScreen());
        screens.add(playlistScreen());
        screens.add(cacheScreen());
        screens.add(diagnosticsScreen());
        screens.add(serverScreen());
    }

    /**
     * Called twice while the catalog is built: once for the updates screen and once by
     * channelsScreen, which copies its rows. Each call creates new Row objects.
     */
    private SettingsCatalog.Screen updatesScreen() {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        // The label, summary and progress are read from the data controller each time. The row is
        // always enabled and runs PLAYLIST_MAINTENANCE before showing the playlist update modal.
        rows.add(dynamicRow("sync", dataController::playlistTitle, dataController::playlistSummary,
            () -> true, SettingsCatalog.Command.executeAndShowModal(
                SettingsCatalog.Action.PLAYLIST_MAINTENANCE, 0, 0, UPDATE_PLAYLIST))
            .showingProgress(dataController::playlistProgress));
        // Opens the status overlay modal built by statusScreen.
        rows.add(row("notifications", R.string.anyplayer2_settings_update_progress,
            dataController::statusOverlaySummary, SettingsCatalog.Command.showModal(UPDATE_STATUS)));
        rows.add(row("system_update", R.string.app_update, updateController::summary,
            SettingsCatalog.Command.push(APPLICATION_UPDATE)));
        return new SettingsCatalog.Screen("updates", R.string.anyplayer2_group_updates,
            SettingsCatalog.Screen.Layer.PAGE, rows);
    }

    private SettingsCatalog.Screen serverScreen() {
        return new SettingsCatalog.Screen(CONNECTION_SERVER, R.string.anyplayer2_settings_viewing_server,
            null, 0, SettingsCatalog.Screen.Layer.PAGE, SettingsCatalog.Screen.Preview.NONE,
            SettingsCatalog.Screen.Content.CUSTOM, Collections.emptyList());
    }

    /**
     * Both rows derive their selected state from Utils.isStatusOverlayVisible, so exactly one is
     * marked at any time.
     */
    private SettingsCatalog.Screen statusScreen() {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        rows.add(choiceRow(R.string.anyplayer2_data_status_on, Utils::isStatusOverlayVisible,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.STATUS_OVERLAY, 0, 1)));
        rows.add(choiceRow(R.string.anyplayer2_data_status_off, () -> !Utils.isStatusOverlayVisible(),
            SettingsCatalog.Command.execute(SettingsCatalog.Action.STATUS_OVERLAY, 0, 0)));
        return new SettingsCatalog.Screen(UPDATE_STATUS,
            R.string.anyplayer2_settings_update_progress, R.string.anyplayer2_data_status_hint,
            SettingsCatalog.Screen.Layer.MODAL, SettingsCatalog.Screen.Preview.NONE, rows);
    }

    /**
     * Custom modal. createCustomContent gives it a view bound to the shared
     * PlaylistMaintenanceCoordinator.
     */
    private SettingsCatalog.Screen playlistScreen() {
        return new SettingsCatalog.Screen(UPDATE_PLAYLIST, R.string.anyplayer2_settings_channels_guide, null, 0,
            SettingsCatalog.Screen.Layer.MODAL, SettingsCatalog.Screen.Preview.NONE,
            SettingsCatalog.Screen.Content.CUSTOM, Collections.emptyList());
    }

    /**
     * Static and package-visible. It opens the cache confirmation modal rather than clearing
     * directly.
     */
    static SettingsCatalog.Command clearCacheCommand() {
        return SettingsCatalog.Command.showModal(STORAGE_CACHE);
    }

    /**
     * Confirmation modal with three rows. A disabled info row shows the confirm text and the
     * current cache summary, the clear row is enabled only when cacheActionEnabled allows it, and
     * close pops the modal.
     */
    private SettingsCatalog.Screen cacheScreen() {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        rows.add(dynamicRow("info", () -> text(R.string.anyplayer2_data_cache_clear_confirm),
            dataController::cacheSummary, () -> false,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.CACHE)));
        rows.add(new SettingsCatalog.Row("delete_sweep", R.string.anyplayer2_data_cache_clear,
            null, dataController::cacheSummary, null, dataController::cacheActionEnabled,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.CACHE)));
        rows.add(row("close", R.string.close, null, SettingsCatalog.Command.pop()));
        return new SettingsCatalog.Screen(STORAGE_CACHE, R.string.anyplayer2_data_cache_clear,
            SettingsCatalog.Screen.Layer.MODAL, rows);
    }

    /**
     * The position in this array is the metric index that diagnosticsScreen passes to
     * diagnosticValue, so reordering it changes which value each label shows.
     */
    static int[] diagnosticMetricLabels() {
        return new int[] {
            R.string.anyplayer2_data_diag_speed, R.string.anyplayer2_data_diag_ping,
            R.string.anyplayer2_data_diag_jitter, R.string.anyplayer2_data_diag_loss
        };
    }

    private SettingsCatalog.Screen diagnosticsScreen() {
        int[] labels = diagnosticMetricLabels();
        // Icons are matched to labels by index, so both arrays must keep the same length and
        // order.
        String[] icons = new String[]{"speed", "network_ping", "waves", "signal_disconnected"};
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            int metric = i;
            // Metric rows are always disabled and show only the value for their metric index,
            // which is read on each draw.
            rows.add(new SettingsCatalog.Row(icons[i], labels[i], null,
                () -> dataController.diagnosticValue(metric),
                null, () -> false, SettingsCatalog.Command.execute(SettingsCatalog.Action.DIAGNOSTICS)));
        }
        // The action row sends DIAGNOSTICS with section 2, which execute treats as a toggle rather
        // than a start. Its label and summary follow the controller's state.
        rows.add(dynamicRow("network_check", dataController::diagnosticsActionLabel,
            dataController::diagnosticsSummary, () -> true,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.DIAGNOSTICS, 2, 0)));
        rows.add(row("close", R.string.close, null, SettingsCatalog.Command.pop()));
        return new SettingsCatalog.Screen(CONNECTION_DIAGNOSTICS,
            R.string.anyplayer2_settings_check_connection, R.string.anyplayer2_data_diag_hint,
            SettingsCatalog.Screen.Layer.MODAL, SettingsCatalog.Screen.Preview.NONE, rows);
    }

    /**
     * The two PIN rows run their action first and then show the shared PIN modal. The parental row
     * pushes the age list.
     */
    private SettingsCatalog.Screen accessScreen() {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        rows.add(row("password", R.string.anyplayer2_settings_channel_pin,
            AccessSettings::channelPinValue, SettingsCatalog.Command.executeAndShowModal(
                SettingsCatalog.Action.CHANNEL_PIN, 0, 0, PIN_MODAL)));
        rows.add(row("lock", R.string.anyplayer2_settings_settings_lock,
            this::settingsLockValue, SettingsCatalog.Command.executeAndShowModal(
                SettingsCatalog.Action.SETTINGS_PIN, 0, 0, PIN_MODAL)));
        rows.add(row("shield", R.string.anyplayer2_settings_parental,
            this::parentalValue, SettingsCatalog.Command.push(PARENTAL)));
        return new SettingsCatalog.Screen("access", R.string.anyplayer2_group_security,
            SettingsCatalog.Screen.Layer.PAGE, rows);
    }

    /**
     * One row per age value, labelled from AGE_LABELS at the same index, so AGE_LABELS must be at
     * least as long as AGE_VALUES.
     */
    private SettingsCatalog.Screen parentalScreen() {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        for (int i = 0; i < AccessSettings.AGE_VALUES.length; i++) {
            int current = i;
            // The row's option is its index. PARENTAL_CONTROL hands it to beginParental before the
            // PIN modal opens, and the row shows as selected when ageIndex() equals that index.
            rows.add(new SettingsCatalog.Row("shield", AccessSettings.AGE_LABELS[i], null,
                null, () -> AccessSettings.ageIndex() == current, null,
                SettingsCatalog.Command.executeAndShowModal(
                    SettingsCatalog.Action.PARENTAL_CONTROL, 0, current, PIN_MODAL)));
        }
        return new SettingsCatalog.Screen(PARENTAL, R.string.anyplayer2_settings_parental,
            R.string.anyplayer2_age_hint_screen, R.string.anyplayer2_age_hint_limit,
            SettingsCatalog.Screen.Layer.PAGE, SettingsCatalog.Screen.Preview.NONE, rows);
    }

    /**
     * One row per root section, in rootSections order, each with a fixed summary string read on
     * display.
     */
    private SettingsCatalog.Screen rootScreen() {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        for (RootSection section : rootSections()) {
            rows.add(row(section.icon, section.labelRes, () -> text(section.summaryRes),
                SettingsCatalog.Command.push(section.targetScreen)));
        }
        return new SettingsCatalog.Screen("root", R.string.anyplayer2_settings_title,
            SettingsCatalog.Screen.Layer.ROOT, rows);
    }

    /**
     * Begins with the rows of a separate playbackScreen() call, so the viewing page shows the same
     * playback rows as the playback page but as distinct objects.
     */
    private SettingsCatalog.Screen viewingScreen() {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        rows.addAll(playbackScreen().rows);
        rows.add(row("video_library", R.string.anyplayer2_settings_library_view,
            this::libraryViewValue, SettingsCatalog.Command.push(LIBRARY_VIEW)));
        rows.add(row("power_settings_new", R.string.anyplayer2_settings_boot_start,
            this::bootStartValue, SettingsCatalog.Command.execute(SettingsCatalog.Action.TOGGLE_BOOT_START)));
        rows.add(row("exit_to_app", R.string.anyplayer2_settings_exit_lock,
            this::exitLockValue, SettingsCatalog.Command.execute(SettingsCatalog.Action.TOGGLE_EXIT_LOCK)));
        // Opens clock choice section 4, which clockScreen leaves off the clock page.
        // CLOCK_CHOICE_PREFIX + 4 gives viewing/clock/choice/4, which addClockChoices creates.
        rows.add(row("keyboard_return", R.string.anyplayer2_settings_back_main,
            ClockSettings::backButtonRowValue, SettingsCatalog.Command.showModal(CLOCK_CHOICE_PREFIX + 4)));
        return new SettingsCatalog.Screen("viewing", R.string.anyplayer2_group_watch,
            SettingsCatalog.Screen.Layer.PAGE, rows);
    }

    /**
     * Seven sections. rootScreen, rootSectionTargets and rootSectionLabels all read this list, so
     * its order sets the order of the root rows and of both derived lists.
     */
    private static List<RootSection> rootSections() {
        return Arrays.asList(
            new RootSection("visibility", R.string.anyplayer2_group_watch,
                R.string.niceplayer_settings_watch_summary, "viewing"),
            new RootSection("tv", R.string.niceplayer_settings_channels,
                R.string.niceplayer_settings_channels_summary, "channels"),
            new RootSection("palette", R.string.anyplayer2_theme_title,
                R.string.anyplayer2_settings_section_theme_summary, APPLICATION_THEME),
            new RootSection("schedule", R.string.niceplayer_settings_time,
                R.string.niceplayer_settings_time_summary, "time"),
            new RootSection("security", R.string.anyplayer2_group_security,
                R.string.niceplayer_settings_security_summary, "access"),
            new RootSection("apps", R.string.anyplayer2_group_app,
                R.string.niceplayer_settings_app_summary, "application"),
            new RootSection("account_circle", R.string.niceplayer_settings_service,
                R.string.niceplayer_settings_service_summary, "service"));
    }

    /**
     * Builds a new list on every call; the labels method below does the same.
     */
    static List<String> rootSectionTargets() {
        List<String> targets = new ArrayList<>();
        for (RootSection section : rootSections()) {
            targets.add(section.targetScreen);
        }
        return targets;
    }

    static List<Integer> rootSectionLabels() {
        List<Integer> labels = new ArrayList<>();
        for (RootSection section : rootSections()) {
            labels.add(section.labelRes);
        }
        return labels;
    }

    /**
     * The source and lists rows act through PlatformActions. The view, logos and numbers rows
     * control ChannelsView. The web editor row and the update rows follow them.
     */
    private SettingsCatalog.Screen channelsScreen() {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        rows.add(row("source", R.string.niceplayer_source_title, null,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.CHANNEL_SOURCE)));
        rows.add(row("format_list_bulleted", R.string.anyplayer2_lists_title, null,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.CHANNEL_LISTS)));
        rows.add(row("view_module", R.string.anyplayer2_settings_channel_view, this::channelViewValue,
            SettingsCatalog.Command.push(CHANNEL_VIEW)));
        rows.add(row("image", R.string.anyplayer2_settings_channel_logos, this::logosValue,
            SettingsCatalog.Command.showModal(CHANNEL_LOGOS)));
        rows.add(row("format_list_numbered", R.string.anyplayer2_settings_channel_numbers,
            this::numbersValue, SettingsCatalog.Command.execute(SettingsCatalog.Action.TOGGLE_CHANNEL_NUMBERS)));
        rows.add(webEditorRow());
        // Copies the updates page rows except the one that pushes APPLICATION_UPDATE, so the
        // channels page shows only the playlist and status rows. A command with no target is kept,
        // because equals(null) is false.
        for (SettingsCatalog.Row update : updatesScreen().rows) {
            if (!APPLICATION_UPDATE.equals(update.command.targetScreen)) {
                rows.add(update);
            }
        }
        return new SettingsCatalog.Screen("channels", R.string.niceplayer_settings_channels,
            SettingsCatalog.Screen.Layer.PAGE, rows);
    }

    /**
     * Information row whose value is always the fixed unavailable text.
     */
    static SettingsCatalog.Row webEditorRow() {
        return SettingsCatalog.Row.information("language", R.string.niceplayer_settings_web_editor,
            () -> IPTVApplication.getStringUI(R.string.niceplayer_settings_web_editor_unavailable));
    }

    /**
     * Rows are made only for sections 0, 3 and 4, and each opens the choice modal for its own
     * section.
     */
    private SettingsCatalog.Screen playbackScreen() {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        for (int section = 0; section < 5; section++) {
            // Sections 1 and 2 get no row of their own here.
            if (section == 1 || section == 2) {
                continue;
            }
            final int current = section;
            // The label comes from drawerTitle and the value from selectedLabel, both read on each
            // display.
            rows.add(new SettingsCatalog.Row(playbackIcon(section), PlaybackSettings.titleRes(section),
                () -> PlaybackSettings.drawerTitle(current),
                () -> PlaybackSettings.selectedLabel(current),
                null, null, SettingsCatalog.Command.showModal(PLAYBACK_CHOICE_PREFIX + section)));
        }
        return new SettingsCatalog.Screen(PLAYBACK, R.string.player_settings,
            R.string.anyplayer2_playback_hint_screen, SettingsCatalog.Screen.Layer.PAGE,
            SettingsCatalog.Screen.Preview.NONE, rows);
    }

    /**
     * Builds a modal for each of the five sections, sections 1 and 2 included. Each choice row's
     * command carries both section and option, and execute passes them to PlaybackSettings.select.
     */
    private void addPlaybackChoices(List<SettingsCatalog.Screen> screens) {
        for (int section = 0; section < 5; section++) {
            final int currentSection = section;
            List<SettingsCatalog.Row> rows = new ArrayList<>();
            PlaybackSettings.Option[] options = PlaybackSettings.options(section);
            for (int option = 0; option < options.length; option++) {
                final int currentOption = option;
                rows.add(choiceRow(options[option].getLabelRes(),
                    () -> PlaybackSettings.selectedIndex(currentSection) == currentOption,
                    SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_PLAYBACK, currentSection, currentOption)));
            }
            screens.add(new SettingsCatalog.Screen(PLAYBACK_CHOICE_PREFIX + section,
                PlaybackSettings.titleRes(section), () -> PlaybackSettings.drawerTitle(currentSection),
                PlaybackSettings.hintRes(section), SettingsCatalog.Screen.Layer.MODAL,
                SettingsCatalog.Screen.Preview.NONE, rows));
        }
    }

    /**
     * Static and takes a context, so it needs no instance. The two mode rows come first, followed
     * by one row per TILE_COLUMNS entry.
     */
    static List<SettingsCatalog.Row> channelViewRows(Context context) {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        rows.add(choiceRow(R.string.anyplayer2_chview_mode_list, () -> ChannelsView.mode() == 0,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_CHANNEL_MODE, 0, 0)));
        rows.add(choiceRow(R.string.anyplayer2_chview_mode_tiles, () -> ChannelsView.mode() == 1,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_CHANNEL_MODE, 0, 1)));
        // Each column row is labelled with its column count and the estimated row count. It is
        // selected when it equals the current column count and enabled only in tiles mode (mode
        // 1).
        for (int columns : ChannelsView.TILE_COLUMNS) {
            final int currentColumns = columns;
            SettingsCatalog.Row row = new SettingsCatalog.Row("grid_view", 0,
                () -> formatted(R.string.anyplayer2_chview_cols_chip, currentColumns,
                    ChannelsView.estimatedRows(context, currentColumns)), null,
                () -> ChannelsView.columns() == currentColumns,
                () -> ChannelsView.mode() == 1,
                SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_CHANNEL_COLUMNS, 0, currentColumns));
            // Only the row for the first TILE_COLUMNS entry starts a group, so all column rows
            // form one group after the mode rows.
            rows.add(columns == ChannelsView.TILE_COLUMNS[0] ? row.startingGroup() : row);
        }
        return rows;
    }

    /**
     * Shares channelViewRows and adds the CHANNEL_LAYOUT preview and two hint strings.
     */
    private SettingsCatalog.Screen channelViewScreen() {
        List<SettingsCatalog.Row> rows = channelViewRows(context);
        return new SettingsCatalog.Screen(CHANNEL_VIEW, R.string.anyplayer2_chview_title,
            R.string.anyplayer2_chview_mode_hint, R.string.anyplayer2_chview_cols_hint,
            SettingsCatalog.Screen.Layer.PAGE, SettingsCatalog.Screen.Preview.CHANNEL_LAYOUT, rows);
    }

    /**
     * Mode 0 is the list and 1 the tiles, the same mapping libraryViewValue uses.
     */
    private SettingsCatalog.Screen libraryViewScreen() {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        rows.add(choiceRow(R.string.anyplayer2_libview_mode_list, () -> LibraryView.mode() == 0,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_LIBRARY_MODE, 0, 0)));
        rows.add(choiceRow(R.string.anyplayer2_libview_mode_tiles, () -> LibraryView.mode() == 1,
            SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_LIBRARY_MODE, 0, 1)));
        return new SettingsCatalog.Screen(LIBRARY_VIEW, R.string.anyplayer2_libview_title,
            R.string.anyplayer2_libview_mode_hint, SettingsCatalog.Screen.Layer.PAGE,
            SettingsCatalog.Screen.Preview.LIBRARY_LAYOUT, rows);
    }

    /**
     * Option 0 is on and 1 is off. This matches logosValue, which maps 1 to off and any other
     * value to on.
     */
    private SettingsCatalog.Screen channelLogosScreen() {
        int[] labels = new int[]{R.string.anyplayer2_item_list_logos_on,
            R.string.anyplayer2_item_list_logos_off};
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            final int option = i;
            rows.add(choiceRow(labels[i], () -> ChannelsView.logosMode() == option,
                SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_CHANNEL_LOGOS, 0, option)));
        }
        return new SettingsCatalog.Screen(CHANNEL_LOGOS, R.string.anyplayer2_settings_channel_logos,
            R.string.anyplayer2_item_list_logos_hint, SettingsCatalog.Screen.Layer.MODAL,
            SettingsCatalog.Screen.Preview.NONE, rows);
    }

    /**
     * The clock page lists sections 0 to 3. Each row shows the current label and opens that
     * section's choice modal.
     */
    private SettingsCatalog.Screen clockScreen() {
        List<SettingsCatalog.Row> rows = new ArrayList<>();
        for (int section = 0; section < 5; section++) {
            // Section 4 (back button) is reached from the viewing screen instead.
            if (section == 4) {
                continue;
            }
            final int current = section;
            rows.add(row(clockIcon(section), ClockSettings.titleRes(section),
                () -> ClockSettings.selectedLabel(current),
                SettingsCatalog.Command.showModal(CLOCK_CHOICE_PREFIX + section)));
        }
        // The preview is chosen by SettingsClockPreviewRule from the screen id; the clock page
        // passes its own id.
        return new SettingsCatalog.Screen(CLOCK, R.string.anyplayer2_clock_title,
            R.string.anyplayer2_clock_hint_screen, SettingsCatalog.Screen.Layer.PAGE,
            SettingsClockPreviewRule.previewOf(CLOCK, CLOCK, CLOCK_CHOICE_PREFIX), rows);
    }

    /**
     * Unlike clockScreen, this loops over all five sections, so the back-button modal for section
     * 4 exists. Each modal's preview is again chosen from its own id.
     */
    private void addClockChoices(List<SettingsCatalog.Screen> screens) {
        for (int section = 0; section < 5; section++) {
            final int currentSection = section;
            List<SettingsCatalog.Row> rows = new ArrayList<>();
            ClockSettings.Option[] options = ClockSettings.options(section);
            for (int option = 0; option < options.length; option++) {
                final int currentOption = option;
                rows.add(choiceRow(options[option].getLabelRes(),
                    () -> ClockSettings.selectedIndex(currentSection) == currentOption,
                    SettingsCatalog.Command.execute(SettingsCatalog.Action.SET_CLOCK, currentSection, currentOption)));
            }
            String screenId = CLOCK_CHOICE_PREFIX + section;
            screens.add(new SettingsCatalog.Screen(screenId, ClockSettings.titleRes(section),
                ClockSettings.hintRes(section), SettingsCatalog.Screen.Layer.MODAL,
                SettingsClockPreviewRule.previewOf(screenId, CLOCK, CLOCK_CHOICE_PREFIX), rows));
        }
    }

    /**
     * Row with a fixed label resource and a value provider; a null value leaves the value empty.
     */
    private SettingsCatalog.Row row(String icon, int label,
                                    SettingsCatalog.ValueProvider value,
                                    SettingsCatalog.Command command) {
        return new SettingsCatalog.Row(icon, label, value, command);
    }

    /**
     * Passes label res 0 and a label provider instead, leaves selected null, and adds an enabled
     * provider.
     */
    private SettingsCatalog.Row dynamicRow(String icon,
                                           SettingsCatalog.LabelProvider label,
                                           SettingsCatalog.ValueProvider value,
                                           SettingsCatalog.BooleanProvider enabled,
                                           SettingsCatalog.Command command) {
        return new SettingsCatalog.Row(icon, 0, label, value, null, enabled, command);
    }

    /**
     * Choice rows share the radio icon, have no value and no enabled provider, and show their
     * check through the selected provider.
     */
    private static SettingsCatalog.Row choiceRow(int labelRes,
                                                 SettingsCatalog.BooleanProvider selected,
                                                 SettingsCatalog.Command command) {
        return new SettingsCatalog.Row("radio_button_checked", labelRes,
            null, null, selected, null, command);
    }

    /**
     * String overload that wraps a fixed label in a provider and passes label res 0.
     */
    private SettingsCatalog.Row choiceRow(String label,
                                          SettingsCatalog.BooleanProvider selected,
                                          SettingsCatalog.Command command) {
        return new SettingsCatalog.Row("radio_button_checked", 0,
            () -> label, null, selected, null, command);
    }

    /**
     * In tiles mode the value combines the label with the column count, so with 4 columns it
     * formats the tiles label with 4. In list mode it shows the list label alone.
     */
    private String channelViewValue() {
        int mode = ChannelsView.mode();
        int labelRes = mode == 1 ? R.string.anyplayer2_chview_mode_tiles
            : R.string.anyplayer2_chview_mode_list;
        return mode == 1
            ? formatted(R.string.anyplayer2_chview_value, text(labelRes), ChannelsView.columns())
            : text(labelRes);
    }

    private String libraryViewValue() {
        return text(LibraryView.mode() == 1 ? R.string.anyplayer2_libview_mode_tiles
            : R.string.anyplayer2_libview_mode_list);
    }

    private String logosValue() {
        switch (ChannelsView.logosMode()) {
            case 1:
                return text(R.string.anyplayer2_item_list_logos_off);
            default:
                return text(R.string.anyplayer2_item_list_logos_on);
        }
    }

    private String numbersValue() {
        return onOff(ChannelsView.numbersEnabled());
    }

    private String diagnosticReportingValue() {
        return onOff(DiagReporter.isEnabled());
    }

    private String onOff(boolean enabled) {
        return text(enabled ? R.string.anyplayer2_value_on : R.string.anyplayer2_value_off);
    }

    /**
     * Three states: off; on with boot permission; and on without it, as reported by
     * canStartFromBoot.
     */
    private String bootStartValue() {
        if (!BootStart.isEnabled()) {
            return text(R.string.anyplayer2_item_bootstart_off);
        }
        return text(platformActions.canStartFromBoot() ? R.string.anyplayer2_item_bootstart_on
            : R.string.anyplayer2_item_bootstart_no_permission);
    }

    /**
     * Three states: off, on with a password, and on without one.
     */
    private String exitLockValue() {
        if (!ExitLock.isEnabled()) {
            return text(R.string.anyplayer2_item_exitlock_off);
        }
        return text(ExitLock.hasPassword() ? R.string.anyplayer2_item_exitlock_on_psw
            : R.string.anyplayer2_item_exitlock_on);
    }

    /**
     * Shows on only when a main PIN exists and the settings lock is enabled; either one missing
     * gives off.
     */
    private String settingsLockValue() {
        return onOff(AccessSettings.hasMainPin() && SettingsLock.isEnabled());
    }

    /**
     * Index 0 shows the no-limit text; every other index shows the age label from AccessSettings.
     */
    private String parentalValue() {
        return AccessSettings.ageIndex() == 0 ? text(R.string.anyplayer2_settings_no_age_limit)
            : AccessSettings.ageLabel();
    }

    /**
     * Only sections 0, 3 and 4 have their own icon; sections 1 and 2 fall through to stream.
     */
    private String playbackIcon(int section) {
        switch (section) {
            case 0:
                return "hourglass_bottom";
            case 3:
                return "memory";
            case 4:
                return "aspect_ratio";
            default:
                return "stream";
        }
    }

    /**
     * clockScreen never passes 4, so there this always returns schedule.
     */
    private String clockIcon(int section) {
        return section == 4 ? "keyboard_return" : "schedule";
    }

    /**
     * A plain UI string with no format arguments.
     */
    private String text(int resId) {
        return IPTVApplication.getStringUI(resId);
    }

    /**
     * Static and formats with arguments through the language resources, which lets static helpers
     * such as channelViewRows use it.
     */
    private static String formatted(int resId, Object... args) {
        return IPTVApplication.getLanguageResources().getString(resId, args);
    }

    /**
     * Immutable data for one root row: icon, label, summary and the screen id it pushes.
     */
    private static final class RootSection {
        final String icon;
        final int labelRes;
        final int summaryRes;
        final String targetScreen;

        RootSection(String icon, int labelRes, int summaryRes, String targetScreen) {
            this.icon = icon;
            this.labelRes = labelRes;
            this.summaryRes = summaryRes;
            this.targetScreen = targetScreen;
        }
    }

}
