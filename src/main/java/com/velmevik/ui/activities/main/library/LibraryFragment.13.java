package com.velmevik.ui.activities.main.library;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.EpisodeAge;
import com.velmevik.main.library.content.IptvCatalogLoader;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.library.adapters.LibraryEpisodesAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibrarySeasonsAdapter;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.List;
import java.util.Locale;

public class LibraryFragment extends BaseFragment implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {

    @BindView(R.id.libFilmSv_LibraryFrag) NestedScrollView libFilmSv;
    @BindView(R.id.librarySeasonsSlotFl_LibraryFrag) FrameLayout librarySeasonsSlotFl;
    @BindView(R.id.librarySeasonsRv_LibraryFrag) FastRecyclerView librarySeasonsRv;
    @BindView(R.id.libEpisodesRv_LibraryFrag) FastRecyclerView libEpisodesRv;
    @BindView(R.id.itemsRv_LibraryFrag) FastRecyclerView itemsRv;

    Activity act;
    LibraryItemsAdapter adapter;

    private Item panelItem;
    private LibraryTitleDetails shownDetails;
    private LibraryEpisodesAdapter episodesAdapter;
    private LibrarySeasonsAdapter seasonsAdapter;
    private boolean episodesLayout;

    /** Возрастная метка каталога. */
    String age;

    private AnyPlayer2PointerBridge pointer;

    /** Текущая зона фокуса: 1 — каталог, 6 — серии, 8 — описание фильма, 10 — сезоны. */
    int activeUI;

    int colLeft;
    String baseUrl;

    int checkedRow;

    private String nextEpisodeId;

    /** Колонку серий просили открыть, но серии ещё не пришли. */
    private boolean pendingEnterEpisodes;

    public Activity getAct() {
        act = getActivity();

        return act;
    }

    private void setCatalogActiveUI() {
        if (adapter == null) return;
        adapter.setActiveUI(activeUI);
        // checkedRow may be negative or beyond the current list, and only a valid row is redrawn.
        if (checkedRow >= 0 && checkedRow < adapter.getItemCount()) adapter.notifyItemChanged(checkedRow);
    }

    private void openEpisodesColumn() {
        if (enterEpisodes()) {
            pendingEnterEpisodes = false;
        } else {
            // Records that the column was requested, so the episodes can still be entered after
            // they arrive.
            pendingEnterEpisodes = true;
            L.log("Library", "openEpisodesColumn(): серии ещё не пришли : ждём карточку", "Library", 1);
        }
    }

    /** Кэш карты отметок для текущего сериала (пересборка при смене serialId). */
    private LibraryEpisodeMarks episodeMarks;

    private int episodeMarksId;

    private LibraryEpisodeMarks episodeMarks(int serialId) {
        // A zero id means there is no series, so the lookup returns an empty map and leaves the
        // cache untouched.
        if (serialId == 0) return new LibraryEpisodeMarks(null);
        // The marks are read again only when the series id changes. Call forgetEpisodeMarks() to
        // force a fresh read for the same id.
        if (episodeMarks == null || episodeMarksId != serialId) {
            episodeMarksId = serialId;
            episodeMarks = new LibraryEpisodeMarks(Project.getProject().getDBManager().getRecentSerialItemsInfo(serialId));
        }
        return episodeMarks;
    }

    /** Сбросить кэш карты отметок. */
    private void forgetEpisodeMarks() {
        episodeMarks = null;
        episodeMarksId = 0;
    }

    /** Забирает (и очищает) id серии, на которой остановился плеер. */
    private void readPlayerHandoff() {
        // Drops the cached marks so the next lookup reads the stored series info again instead of
        // an older map.
        forgetEpisodeMarks();
        String next = Project.getProject().getDBManager().getSettingsValue("serial_next_episode_id");
        if (isEmpty(next)) {
            nextEpisodeId = null;
            return;
        }
        // Clearing the stored value consumes the handoff, so it is read once. A second call finds
        // it empty and resets nextEpisodeId to null.
        Project.getProject().getDBManager().setSettingsValue("serial_next_episode_id", "");
        nextEpisodeId = next;
        L.log("Library", "readPlayerHandoff(): плеер закончил на серии " + next, "Library", 1);
    }

    /** Открывает серию из строки {@code pos} колонки серий, если карточка сериала полная. */
    private void openEpisode(int pos) {
        LibraryTitleDetails details = shownDetails;
        LibraryEpisodeRow row = episodesAdapter == null ? null : episodesAdapter.getRow(pos);
        if (details == null || row == null || panelItem == null) {
            L.log("Library", "openEpisode(): нечего открывать: pos = " + pos, "Library", 4);
            return;
        }
        List<Item> seasons = details.seasons;
        List<Item> episodes = details.seasonEpisodes.get(row.seasonIndex);
        int id = Utils.getValidIntFromString(details.serialId);
        // Every condition must hold here, because playEpisode indexes seasons and episodes with
        // the row indices without checking them again.
        if (seasons == null || seasons.isEmpty() || episodes == null || episodes.isEmpty()
                || row.seasonIndex >= seasons.size() || id == 0 || row.episodeIndex >= episodes.size()) {
            L.log("Library", "openEpisode(): карточка неполная : сезонов = " + (seasons == null ? -1 : seasons.size())
                    + " : серий = " + (episodes == null ? -1 : episodes.size()) + " : id = " + id, "Library", 4);
            showWrongDlg(getStringUI(R.string.anyplayer2_error), getStringUI(R.string.anyplayer2_library_panel_empty),
                    "Library: openEpisode(): карточка неполная", () -> {});
            return;
        }
        playEpisode(id, row, seasons, episodes);
    }

    /** {@link #openEpisode} после проверки данных: load() эпизода → LibraryVideoFragment. */
    private void playEpisode(int id, LibraryEpisodeRow row, List<Item> seasons, List<Item> episodes) {
        // Row indices are zero-based, but season and episode numbers are one-based. Index 0 is
        // season 1.
        int season = row.seasonIndex + 1; int episode = row.episodeIndex + 1;
        // These values are captured before the asynchronous load, so the callback sees the state
        // from the time of the request.
        String seasonName = Utils.gvs(seasons.get(row.seasonIndex).getName());
        String serialName = Utils.gvs(panelItem.getName());
        String episodeAge = row.item.getAgeMpaa();
        String serialAge = shownDetails == null ? null : shownDetails.serialAge;
        String collectionAge = panelItem.getAgeMpaa();
        String serialPageUrl = panelItem.getUrl();
        // Marks are keyed by the one-based season and episode numbers.
        long startMs = episodeMarks(id).resumeMs(season, episode);
        try {
            showProgress(true);
            row.item.load(contentLocale(), (film, items, episodeId, name, ex) -> {
                // Progress is hidden before branching, so both the error path and the success path
                // clear it.
                showProgress(false);
                if (ex != null || film == null) {
                    L.log("Library", "playEpisode(): Error! : ex = "
                            + (ex == null ? "film = null" : ex.getMessage()), "Library", 4);
                    showWrongDlg(getStringUI(R.string.anyplayer2_error),
                            ex == null ? getStringUI(R.string.anyplayer2_library_panel_empty) : ex.getMessage(),
                            "Library: playEpisode(): load()", () -> {});
                    return;
                }
                // sourceOf is logged with the same arguments in the same order, so a change to one
                // call must be made to the other.
                String age = EpisodeAge.of(film.getAgeMpaa(), episodeAge, serialAge, collectionAge);
                L.log("Library", "playEpisode(): " + serialName + " : сезон " + season + " : серия " + episode
                        + " : startMs = " + startMs + " : age = " + age
                        + " : источник возраста = " + EpisodeAge.sourceOf(film.getAgeMpaa(), episodeAge, serialAge, collectionAge)
                        + " : -> LibraryVideoFragment()", "Library");

                LibraryVideoFragment videoFragment = new LibraryVideoFragment(id, serialPageUrl, film, serialName, season, episode,
                        row.item.getPoster(), startMs, "Сериал", episodes, age, seasonName);
                videoFragment.setSeasons(seasons);
                changeFragment(videoFragment, "LibraryVideoFragment");
            });
        } catch (Exception ex) {
            // A synchronous failure in load() never reaches the callback, so progress is hidden
            // here as well.
            showProgress(false);
            L.log("Library", "playEpisode(): Error! : ex = " + ex.getMessage(), "Library", 4);
        }
    }

    // ─── Клавиатурная навигация: серии и сезоны ────────────────────────────────

    /** Клавиши колонки серий: LEFT — в сезоны (или выход из серий), RIGHT — в описание серии. */
    private boolean onEpisodesKey(KeyEvent event) {
        if (libEpisodesRv == null) return false;
        int keyCode = event.getKeyCode();
        // Only key release is intercepted for LEFT and RIGHT. Key press and all other keys go to
        // the list.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // LEFT goes to the seasons first. If there is one season or the column is hidden,
                // LEFT leaves the episodes instead.
                if (enterSeasons()) return true;
                leaveEpisodes();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return enterEpisodeDetails();
        }
        return libEpisodesRv.dispatchKeyEvent(event);
    }

    /** Привязка указателя к колонке сезонов. */
    private void bindSeasonPointer() {
        pointer.bindList(librarySeasonsRv, position -> {
            // The first callback enters the seasons only when focus is not already there, so
            // repeated calls do not rebuild the adapters.
            if (canEnterSeasons() && activeUI != 10) enterSeasons();
        }, position -> {
            if (canEnterSeasons()) selectSeason(position);
        });
    }

    /** Войти в сезоны можно, только если колонка сезонов на экране и в ней больше одного сезона. */
    private boolean canEnterSeasons() {
        if (!episodesLayout || librarySeasonsSlotFl == null || librarySeasonsSlotFl.getVisibility() != View.VISIBLE
                || librarySeasonsRv == null || librarySeasonsRv.getVisibility() != View.VISIBLE || seasonsAdapter == null) return false;
        // A single season offers nothing to switch between.
        return seasonsAdapter.getItemCount() > 1;
    }

    private boolean enterSeasons() {
        if (!canEnterSeasons()) return false;
        // activeUI must be set before setCatalogActiveUI(), which pushes the current value to the
        // catalog adapter.
        setActiveUI(10);
        seasonsAdapter.setFocusedHere(true);
        seasonsAdapter.notifyDataSetChanged();
        if (episodesAdapter != null) { episodesAdapter.setFocusedHere(false); episodesAdapter.notifyDataSetChanged(); }
        setCatalogActiveUI();
        librarySeasonsRv.requestFocus();
        return true;
    }

    /** Клавиши колонки сезонов: LEFT — выход из серий, RIGHT — обратно в серии. */
    private boolean onSeasonsKey(KeyEvent event) {
        if (librarySeasonsRv == null) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                leaveEpisodes();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                leaveSeasons();
                return true;
            }
        }
        return librarySeasonsRv.dispatchKeyEvent(event);
    }

    private void leaveSeasons() {
        setActiveUI(6);
        if (seasonsAdapter != null) { seasonsAdapter.setFocusedHere(false); seasonsAdapter.notifyDataSetChanged(); }
        if (episodesAdapter != null) { episodesAdapter.setFocusedHere(true); episodesAdapter.notifyDataSetChanged(); }
        setCatalogActiveUI();
        if (libEpisodesRv != null) libEpisodesRv.requestFocus();
    }

    private enum NestedCursor {
        RESET,
        FROM_PAGE,
        KEEP
    }

    /** Клавиши прокручиваемой панели описания: UP/DOWN — в начало/конец, LEFT — выход из панели. */
    private boolean onScrollPanelKey(KeyEvent event, NestedScrollView scroll) {
        if (scroll == null) return false;
        // Non-release events are consumed and do nothing, so each action runs once per key
        // release.
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                scroll.scrollTo(0, 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // The target y offset is one display height from the top.
                scroll.scrollTo(0, Utils.getDisplayMetrics().getHeight());
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // LEFT returns from whichever details panel is open. Zone 8 is the film
                // description, and anything else is treated as the episode description.
                if (activeUI == 8) leaveFilmDetails();
                else leaveEpisodeDetails();
                return true;
            default:
                // Other keys are consumed so that focus stays inside the panel.
                return true;
        }
    }

    /** Поколение асинхронных результатов: устаревший ответ отбрасывается по номеру и источнику. */
    public static final class LibraryDataOwner {
        private String source;
        private long generation;
        private boolean valid = true;

        /**
         * Each call makes every earlier token stale and clears a previous invalidate().
         */
        public synchronized long begin() {
            generation++;
            valid = true;
            return generation;
        }

        /**
         * The source is set before the generation advances, so a token is only ever paired with
         * the new source.
         */
        public synchronized long begin(String newSource) {
            source = newSource;
            return begin();
        }

        /**
         * Methods are synchronized because tokens may be checked from callbacks on other threads.
         */
        public synchronized boolean isCurrent(long candidate) {
            return valid && candidate == generation;
        }

        public synchronized boolean isCurrent(long candidate, String expectedSource) {
            // Objects.equals lets a null source match a null expected source.
            return isCurrent(candidate) && java.util.Objects.equals(source, expectedSource);
        }

        /**
         * Every token stays stale until the next begin().
         */
        public synchronized void invalidate() { valid = false; }
    }

    /** Войти в описание фильма можно, только если панель видна и прокручивается. */
    private boolean canEnterFilmDetails() {
        if (libFilmSv == null || libFilmSv.getVisibility() != View.VISIBLE) return false;
        // A panel that cannot scroll is not made a focus zone.
        return isPanelScrollable(libFilmSv);
    }

    private boolean enterFilmDetails() {
        if (!canEnterFilmDetails()) return false;
        setActiveUI(8);
        setCatalogActiveUI();
        return true;
    }

    private void leaveFilmDetails() {
        setActiveUI(1);
        setCatalogActiveUI();
        if (itemsRv != null) itemsRv.requestFocus();
    }

    /** Чистые проверки для вложенного каталога, без побочных эффектов. */
    public static final class NestedRoute {

        private NestedRoute() {}

        public static boolean probes(String savedLibraryLink, String baseUrl) {
            return !isBlank(savedLibraryLink) && !isBlank(baseUrl);
        }

        public static boolean fallsBackToProvider(boolean rootProbe, IptvCatalogLoader.Failure failure) {
            return rootProbe && failure == IptvCatalogLoader.Failure.UNSUPPORTED_FORMAT;
        }

        public static boolean acceptsProviderResult(boolean nestedProbeAlreadyFailed, int nodesCount) {
            // A provider result is rejected only when the nested probe already failed and the
            // result has no nodes.
            return !nestedProbeAlreadyFailed || nodesCount > 0;
        }

        public static boolean atLeftBoundary(int colLeft) {
            // The value -1 marks the left boundary.
            return colLeft == -1;
        }

        public static boolean sameCatalog(String expected, String actual) {
            // Unlike Objects.equals, two nulls do not count as the same catalog.
            return expected != null && actual != null && expected.equals(actual);
        }

        public static boolean hidesRestrictedRecord(boolean pinFiltered, String age) {
            // A blank or null age never hides a record, even when filtering is on.
            return pinFiltered && age != null && !age.trim().isEmpty();
        }

        public static int row(int pos, int spanCount) {
            // With pos 7 and spanCount 3, the row is 2 and the column is 1. A non-positive span or
            // position gives 0 and avoids division by zero.
            return spanCount <= 0 || pos <= 0 ? 0 : pos / spanCount;
        }

        public static int column(int pos, int spanCount) {
            return spanCount <= 0 || pos <= 0 ? 0 : pos % spanCount;
        }

        /** Поиск без учёта регистра; пустой запрос подходит к любому названию. */
        public static boolean matches(String title, String query) {
            if (query == null || query.isEmpty()) return true;
            if (title == null) return false;
            // Locale.ROOT keeps case folding the same whatever the device locale is.
            return title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
        }

        private static boolean isBlank(String s) {
            return s == null || s.trim().isEmpty();
        }
    }
}
