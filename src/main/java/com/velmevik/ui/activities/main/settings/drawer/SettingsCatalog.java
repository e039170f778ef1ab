/*
 * Describes an immutable settings tree as plain data: screens keyed by id, each holding rows, and
 * each row carrying one command that either names a target screen or names an action. The
 * constructor indexes the given screens in their list order and rejects duplicate ids. It then
 * requires a root screen on the ROOT layer and checks every navigating command against the index.
 * Running actions and reacting to screen lifecycle belong to an Executor implementation; commands
 * here only describe them. foundation() builds the smallest valid tree, a root that pushes five
 * empty pages.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import android.view.View;
import android.view.ViewGroup;

import com.velmevik.R;
import com.velmevik.ui.controls.AnyPlayer2ProgressBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure data model for the settings tree.
 *
 * <p>Screens contain rows; rows contain immutable commands. Commands only describe a target screen
 * or a named action.
 */
public final class SettingsCatalog {

    /**
     * The constructor requires a screen with this id, and that screen must use Layer.ROOT.
     */
    public static final String ROOT = "root";
    public static final String VIEWING = "viewing";
    public static final String CHANNELS = "channels";
    public static final String UPDATES = "updates";
    public static final String TIME = "time";
    public static final String ACCESS = "access";
    public static final String APPLICATION = "application";

    /**
     * Ids are compared only as whole map keys, so the slash is not parsed here. foundation()
     * registers no screen for TIME, CONTROLS or SERVICE, so a command targeting them fails
     * validation unless the list passed in includes such a screen.
     */
    public static final String CONTROLS = "application/controls";
    public static final String SERVICE = "service";

    /**
     * Built from a LinkedHashMap, so screens() iterates in the order the screens were passed in.
     * The map is wrapped read-only.
     */
    private final Map<String, Screen> screens;

    /**
     * The order of steps matters: indexing detects duplicate ids, the root check runs on the
     * index, and validateTargets runs last because it reads this.screens.
     */
    public SettingsCatalog(List<Screen> screens) {
        LinkedHashMap<String, Screen> indexed = new LinkedHashMap<>();
        for (Screen screen : screens) {
            // put returns the previous screen for that id, so a non-null result means the id
            // appeared twice, for example two screens both named "viewing".
            if (indexed.put(screen.id, screen) != null) {
                throw new IllegalArgumentException("duplicate screen: " + screen.id);
            }
        }
        // A missing root and a root on the PAGE or MODAL layer are both rejected with the same
        // message.
        Screen root = indexed.get(ROOT);
        if (root == null || root.layer != Screen.Layer.ROOT) {
            throw new IllegalArgumentException("root screen is missing");
        }
        this.screens = Collections.unmodifiableMap(indexed);
        // This must follow the assignment above; called earlier, validateTargets would read a null
        // field.
        validateTargets();
    }

    /**
     * Never returns null: an unknown id throws instead, so callers need no null check.
     */
    public Screen screen(String id) {
        Screen screen = screens.get(id);
        if (screen == null) {
            throw new IllegalArgumentException("unknown screen: " + id);
        }
        return screen;
    }

    /**
     * A read-only view in constructor input order; attempts to modify it through this collection
     * fail.
     */
    public Collection<Screen> screens() {
        return screens.values();
    }

    /** Every navigating command must point at a known screen; modal commands at a modal one. */
    private void validateTargets() {
        // EXECUTE and POP commands carry no target screen, so they are skipped. In foundation()
        // only the five root PUSH rows reach the checks below.
        for (Screen screen : screens.values()) {
            for (Row row : screen.rows) {
                if (row.command.kind != Command.Kind.PUSH
                        && row.command.kind != Command.Kind.SHOW_MODAL
                        && row.command.kind != Command.Kind.EXECUTE_AND_SHOW_MODAL) {
                    continue;
                }
                // A PUSH may target any layer. SHOW_MODAL and EXECUTE_AND_SHOW_MODAL must also
                // target a MODAL screen, so showModal(VIEWING) against foundation() would throw
                // because VIEWING is a PAGE.
                Screen target = screens.get(row.command.targetScreen);
                if (target == null) {
                    throw new IllegalArgumentException("unknown target: " + row.command.targetScreen);
                }
                if ((row.command.kind == Command.Kind.SHOW_MODAL
                        || row.command.kind == Command.Kind.EXECUTE_AND_SHOW_MODAL)
                        && target.layer != Screen.Layer.MODAL) {
                    throw new IllegalArgumentException("modal target is not a modal");
                }
            }
        }
    }

    /** Minimal catalog: a root screen linking to empty top-level pages. */
    public static SettingsCatalog foundation() {
        // Each root row pushes exactly one top-level page and shows no current value. The icon is
        // passed as a plain name string.
        List<Row> rootRows = new ArrayList<>();
        rootRows.add(new Row("live_tv", R.string.anyplayer2_group_watch, null, Command.push(VIEWING)));
        rootRows.add(new Row("view_list", R.string.anyplayer2_group_channels, null, Command.push(CHANNELS)));
        rootRows.add(new Row("sync", R.string.anyplayer2_group_updates, null, Command.push(UPDATES)));
        rootRows.add(new Row("lock", R.string.anyplayer2_group_security, null, Command.push(ACCESS)));
        rootRows.add(new Row("tune", R.string.anyplayer2_group_app, null, Command.push(APPLICATION)));

        // The pages have empty row lists, so validation only checks the root's five PUSH commands,
        // and all five targets are added here.
        List<Screen> all = new ArrayList<>();
        all.add(new Screen(ROOT, R.string.anyplayer2_settings_title,
                Screen.Layer.ROOT, rootRows));
        all.add(new Screen(VIEWING, R.string.anyplayer2_group_watch,
                Screen.Layer.PAGE, Collections.<Row>emptyList()));
        all.add(new Screen(CHANNELS, R.string.anyplayer2_group_channels,
                Screen.Layer.PAGE, Collections.<Row>emptyList()));
        all.add(new Screen(UPDATES, R.string.anyplayer2_group_updates,
                Screen.Layer.PAGE, Collections.<Row>emptyList()));
        all.add(new Screen(ACCESS, R.string.anyplayer2_group_security,
                Screen.Layer.PAGE, Collections.<Row>emptyList()));
        all.add(new Screen(APPLICATION, R.string.anyplayer2_group_app,
                Screen.Layer.PAGE, Collections.<Row>emptyList()));
        return new SettingsCatalog(all);
    }

    /**
     * Immutable screen description. The title comes from a resource id, a LabelProvider, or both;
     * a resource id of 0 counts as absent. Hint ids of 0 mean no hint.
     */
    public static final class Screen {
        /**
         * ROOT is required for the screen named ROOT, and MODAL is required for the targets of
         * modal commands; PAGE covers everything else.
         */
        public enum Layer { ROOT, PAGE, MODAL }
        public enum Preview {
            NONE,
            CHANNEL_LAYOUT,
            LIBRARY_LAYOUT,
            CLOCK_LAYOUT,
            THEME_SWATCHES,
        }

        /**
         * Only the constructor that takes a Content argument can select PIN_PAD or CUSTOM; every
         * other constructor fixes ROWS.
         */
        public enum Content {
            ROWS,
            PIN_PAD,
            CUSTOM,
        }

        public final String id;
        public final int titleRes;
        public final LabelProvider titleProvider;
        public final int hintRes;
        public final int secondaryHintRes;
        public final Layer layer;
        public final Preview preview;
        public final Content content;
        public final List<Row> rows;

        /**
         * Shortest form: no title provider, no hints, Preview.NONE and Content.ROWS.
         */
        public Screen(String id, int titleRes, Layer layer, List<Row> rows) {
            this(id, titleRes, null, 0, 0, layer, Preview.NONE,
                    Content.ROWS, rows);
        }

        public Screen(String id, int titleRes, int hintRes, Layer layer, Preview preview,
                List<Row> rows) {
            this(id, titleRes, null, hintRes, 0, layer, preview, Content.ROWS, rows);
        }

        /**
         * The only public constructor that sets secondaryHintRes; the others pass 0.
         */
        public Screen(String id, int titleRes, int hintRes, int secondaryHintRes,
                Layer layer, Preview preview, List<Row> rows) {
            this(id, titleRes, null, hintRes, secondaryHintRes,
                    layer, preview, Content.ROWS, rows);
        }

        public Screen(String id, int titleRes, LabelProvider titleProvider,
                int hintRes, Layer layer, Preview preview, List<Row> rows) {
            this(id, titleRes, titleProvider, hintRes, 0, layer, preview,
                    Content.ROWS, rows);
        }

        public Screen(String id, int titleRes, LabelProvider titleProvider,
                int hintRes, Layer layer, Preview preview, Content content, List<Row> rows) {
            this(id, titleRes, titleProvider, hintRes, 0, layer, preview,
                    content, rows);
        }

        /**
         * Every public constructor ends here, so these checks apply to all screens. A null rows
         * list throws NullPointerException from the ArrayList copy below.
         */
        private Screen(String id, int titleRes, LabelProvider titleProvider,
                int hintRes, int secondaryHintRes,
                Layer layer, Preview preview, Content content, List<Row> rows) {
            if (id == null || id.length() == 0) {
                throw new IllegalArgumentException("screen id is empty");
            }
            // A resource id of 0 is accepted only when a provider supplies the title instead.
            if (titleRes == 0 && titleProvider == null) {
                throw new IllegalArgumentException("screen title is missing");
            }
            if (layer == null) {
                throw new IllegalArgumentException("screen layer is null");
            }
            if (preview == null) {
                throw new IllegalArgumentException("screen preview is null");
            }
            if (content == null) {
                throw new IllegalArgumentException("screen content is null");
            }
            this.id = id;
            this.titleRes = titleRes;
            this.titleProvider = titleProvider;
            this.hintRes = hintRes;
            this.secondaryHintRes = secondaryHintRes;
            this.layer = layer;
            this.preview = preview;
            this.content = content;
            // The rows are copied before wrapping, so later changes to the caller's list do not
            // reach this screen.
            this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
        }
    }

    /** Dynamic display label. */
    public interface LabelProvider {
        CharSequence label();
    }

    /** Dynamic toggle state. */
    public interface BooleanProvider {
        boolean value();
    }

    /** Short current-value text. */
    public interface ValueProvider {
        CharSequence value();
    }

    /** Live status/progress of a row. */
    public interface ProgressProvider {
        AnyPlayer2ProgressBlock.Model progress();
    }

    /** Fully constructed modal body. */
    public interface CustomContent {
        View view();
        default void refresh() { }
        void requestInitialFocus();
        void destroy();
        default boolean fillViewport() {
            return false;
        }
    }

    /**
     * Immutable row description. The constructors chain, each adding one defaulted argument:
     * informational false, header false, startsGroup false, progress null. Only two constructors
     * are public; the other variants come from the factory and copy methods.
     */
    public static final class Row {
        public final String icon;
        public final int labelRes;
        public final LabelProvider labelProvider;
        public final ValueProvider valueProvider;
        public final BooleanProvider selectedProvider;
        public final BooleanProvider enabledProvider;
        public final Command command;
        public final boolean informational;
        public final boolean header;
        public final boolean startsGroup;
        public final ProgressProvider progressProvider;

        /**
         * Plain row: a label resource, an optional value and a command, with no providers for
         * label, selection or enabled state.
         */
        public Row(String icon, int labelRes, ValueProvider valueProvider, Command command) {
            this(icon, labelRes, null, valueProvider, null, null, command);
        }

        public Row(String icon, int labelRes, LabelProvider labelProvider,
                ValueProvider valueProvider, BooleanProvider selectedProvider,
                BooleanProvider enabledProvider, Command command) {
            this(icon, labelRes, labelProvider, valueProvider, selectedProvider,
                    enabledProvider, command, false);
        }

        private Row(String icon, int labelRes, LabelProvider labelProvider,
                ValueProvider valueProvider, BooleanProvider selectedProvider,
                BooleanProvider enabledProvider, Command command, boolean informational) {
            this(icon, labelRes, labelProvider, valueProvider, selectedProvider,
                    enabledProvider, command, informational, false);
        }

        private Row(String icon, int labelRes, LabelProvider labelProvider,
                ValueProvider valueProvider, BooleanProvider selectedProvider,
                BooleanProvider enabledProvider, Command command, boolean informational,
                boolean header) {
            this(icon, labelRes, labelProvider, valueProvider, selectedProvider,
                    enabledProvider, command, informational, header, false);
        }

        private Row(String icon, int labelRes, LabelProvider labelProvider,
                ValueProvider valueProvider, BooleanProvider selectedProvider,
                BooleanProvider enabledProvider, Command command, boolean informational,
                boolean header, boolean startsGroup) {
            this(icon, labelRes, labelProvider, valueProvider, selectedProvider,
                    enabledProvider, command, informational, header, startsGroup,
                    null);
        }

        /**
         * All rows pass through these checks. The icon must be non-null but may be empty, as
         * header() relies on. The label needs a resource id or a provider.
         */
        private Row(String icon, int labelRes, LabelProvider labelProvider,
                ValueProvider valueProvider, BooleanProvider selectedProvider,
                BooleanProvider enabledProvider, Command command, boolean informational,
                boolean header, boolean startsGroup, ProgressProvider progressProvider) {
            if (icon == null || command == null) {
                throw new IllegalArgumentException("row is incomplete");
            }
            if (labelRes == 0 && labelProvider == null) {
                throw new IllegalArgumentException("row label is missing");
            }
            this.progressProvider = progressProvider;
            this.icon = icon;
            this.labelRes = labelRes;
            this.labelProvider = labelProvider;
            this.valueProvider = valueProvider;
            this.selectedProvider = selectedProvider;
            this.enabledProvider = enabledProvider;
            this.command = command;
            this.informational = informational;
            this.header = header;
            this.startsGroup = startsGroup;
        }

        /**
         * Returns a copy rather than mutating, with every other field, including progress, carried
         * over and only startsGroup forced to true.
         */
        public Row startingGroup() {
            return new Row(icon, labelRes, labelProvider, valueProvider,
                    selectedProvider, enabledProvider, command, informational, header, true,
                    progressProvider);
        }

        /** Copy of this row that shows the given progress. */
        public Row showingProgress(ProgressProvider progress) {
            // Copy that keeps startsGroup and every other field. Passing null yields a row without
            // progress.
            return new Row(icon, labelRes, labelProvider, valueProvider,
                    selectedProvider, enabledProvider, command, informational, header,
                    startsGroup, progress);
        }

        /**
         * Marked informational. It carries an EXECUTE ABOUT command with argument and option 0,
         * because the constructor rejects a null command.
         */
        public static Row information(String icon, int labelRes, ValueProvider value) {
            return new Row(icon, labelRes, null, value, null, null, Command.execute(Action.ABOUT), true);
        }

        /**
         * Uses an empty icon, no value, and both the informational and header flags set. Like
         * information rows, it carries EXECUTE ABOUT to satisfy the non-null command rule.
         */
        public static Row header(int labelRes) {
            return new Row("", labelRes, null, null, null, null,
                    Command.execute(Action.ABOUT), true, true);
        }
    }

    /** Navigation or action described as data. */
    public static final class Command {
        /**
         * PUSH and SHOW_MODAL carry only a target, EXECUTE carries only an action,
         * EXECUTE_AND_SHOW_MODAL carries both, and POP carries neither. Unused fields are null or
         * 0.
         */
        public enum Kind { PUSH, SHOW_MODAL, EXECUTE, EXECUTE_AND_SHOW_MODAL, POP }

        public final Kind kind;
        public final String targetScreen;
        public final Action action;
        /**
         * argument and option are handed unchanged to Executor.execute; the factories that don't
         * take them use 0.
         */
        public final int argument;
        public final int option;

        /**
         * Private and unchecked: only the static factories below create commands, and each
         * performs its own null and empty checks.
         */
        private Command(Kind kind, String targetScreen, Action action, int argument, int option) {
            this.kind = kind;
            this.targetScreen = targetScreen;
            this.action = action;
            this.argument = argument;
            this.option = option;
        }

        /**
         * Rejects only null or empty ids. Whether the screen exists is checked later, when a
         * SettingsCatalog is built.
         */
        public static Command push(String targetScreen) {
            if (targetScreen == null || targetScreen.length() == 0) {
                throw new IllegalArgumentException("targetScreen is empty");
            }
            return new Command(Kind.PUSH, targetScreen, null, 0, 0);
        }

        public static Command execute(Action action) {
            if (action == null) {
                throw new IllegalArgumentException("action is null");
            }
            // The null check above is repeated in the three-argument overload; this call adds
            // argument 0 and option 0.
            return execute(action, 0, 0);
        }

        public static Command execute(Action action, int argument, int option) {
            if (action == null) {
                throw new IllegalArgumentException("action is null");
            }
            return new Command(Kind.EXECUTE, null, action, argument, option);
        }

        /**
         * The requirement that the target is on the MODAL layer is enforced by the catalog
         * constructor, not here.
         */
        public static Command showModal(String targetScreen) {
            if (targetScreen == null || targetScreen.length() == 0) {
                throw new IllegalArgumentException("targetScreen is empty");
            }
            return new Command(Kind.SHOW_MODAL, targetScreen, null, 0, 0);
        }

        public static Command executeAndShowModal(Action action, int argument, int option,
                String targetScreen) {
            if (action == null) {
                throw new IllegalArgumentException("action is null");
            }
            if (targetScreen == null || targetScreen.length() == 0) {
                throw new IllegalArgumentException("targetScreen is empty");
            }
            return new Command(Kind.EXECUTE_AND_SHOW_MODAL, targetScreen, action,
                    argument, option);
        }

        /**
         * Has no target, so validateTargets skips it.
         */
        public static Command pop() {
            return new Command(Kind.POP, null, null, 0, 0);
        }
    }

    /** Domain actions handled by an {@link Executor}. */
    public enum Action {
        SET_PLAYBACK,
        SET_CHANNEL_MODE,
        SET_CHANNEL_COLUMNS,
        SET_LIBRARY_MODE,
        SET_CLOCK,
        SET_BACK_BUTTON,
        SET_CHANNEL_LOGOS,
        TOGGLE_BOOT_START,
        TOGGLE_EXIT_LOCK,
        TOGGLE_CHANNEL_NUMBERS,
        CHANNEL_PIN,
        SETTINGS_PIN,
        PARENTAL_CONTROL,
        STATUS_OVERLAY,
        TOGGLE_DIAGNOSTIC_REPORTING,
        PLAYLIST_MAINTENANCE,
        ACCOUNT_RESET,
        CHANNEL_EDITOR,
        CHANNEL_SOURCE,
        CHANNEL_LISTS,
        CACHE,
        DIAGNOSTICS,
        SERVER,
        LANGUAGE,
        TIME_ZONE,
        TOGGLE_NTP,
        SET_THEME_SCHEME,
        SET_THEME_UI_SCALE,
        SET_THEME_TEXT_SCALE,
        SET_THEME_PANEL,
        SET_THEME_MOTION,
        SET_THEME_FONT,
        SET_THEME_CAPS,
        CONTROLS,
        /**
         * Row.information and Row.header attach this action as their command.
         */
        ABOUT,
        ACCOUNT,
        LOGOUT,
        APP_UPDATE
    }

    /** Executes domain actions and receives screen lifecycle callbacks. */
    public interface Executor {
        /**
         * The only abstract method, so an implementation must supply just this one. It receives
         * the action, argument and option of a command.
         */
        boolean execute(Action action, int argument, int option);

        default void onScreenShown(String screenId) { }

        default void onScreenClosed(String screenId) { }

        default boolean consumeScreenBack(String screenId) {
            return false;
        }

        /**
         * The default allows every screen to be dismissed.
         */
        default boolean canDismissScreen(String screenId) {
            return true;
        }

        /**
         * The default returns null, meaning no custom body is supplied for the screen.
         */
        default CustomContent createCustomContent(String screenId, ViewGroup host) {
            return null;
        }

        default void onHostResume(String screenId) { }

        default void onHostPause() { }

        default void onDrawerClosed() { }

        default void destroy() { }
    }
}
