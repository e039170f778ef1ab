/*
 * Plays a library film or episode and manages its progress, end-of-playback choices and menus. On
 * the first onStart it builds an APPlayerImpl inside the activity's player frame and plays the
 * film's stream from startMs. A one-second tick then redraws the time bars and labels until onStop
 * removes every pending callback. The phone flag picks between the TV chrome and the mobile
 * overlay; both are driven by the same render and showChrome. Progress is written on stop, pause,
 * leave, episode switch, menu choices and end of playback: to the nested catalog history when it
 * accepts the film, otherwise to recent items under id. Keys act on ACTION_DOWN and affect, in
 * order, the option list, menu, episode list, seek preview and play state. Back asks
 * VodPlayerBehaviour which single layer to close.
 */
package com.velmevik.ui.activities.main.library;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.source.TrackGroupArray;

import butterknife.ButterKnife;
import com.velmevik.R;
import com.velmevik.config.IConstants;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.library.RecentProgress;
import com.velmevik.main.library.content.NestedCatalogHistory;
import com.velmevik.main.library.content.NestedCatalogPlaybackHistory;
import com.velmevik.main.managers.library.objects.Film;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.APPlayerOffline;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.start.LiveEntry;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.controls.progressbar.AnyPlayer2TimeBar;
import com.velmevik.ui.mobile.MobileUi;

import java.util.ArrayList;
import java.util.List;

/**
 * The VOD player of the library: plays a film or an episode from a start position, saves the
 * progress to the recent films (or the nested catalog history), offers the next episode or the
 * end of the film or season, and carries the VOD menu (audio, captions, scale, about).
 */
public class LibraryVideoFragment extends BaseFragment implements PlaybackSurface {
    private static final String N = "LibraryVideo";
    /**
     * One left/right press, or one phone skip button, moves by 10 seconds.
     */
    private static final long SEEK_STEP_MS = 10_000L;
    /**
     * Chrome shown by showChrome(true) hides after 5 seconds when VodPlayerBehaviour allows the
     * timer.
     */
    private static final long CHROME_HIDE_MS = 5_000L;
    /**
     * The period of the redraw tick.
     */
    private static final long TICK_MS = 1_000L;

    LinearLayout chromeLl;
    View chromePlateV;
    View chromeHintDividerV;
    View panelScrimV;
    View chromeHeaderDividerV;
    TextView titleTv;
    TextView kindTv;
    TextView formatTv;
    TextView durationTv;
    TextView pauseBadgeTv;
    AnyPlayer2TimeBar timeBar;
    TextView elapsedTv;
    TextView remainingTv;
    TextView descriptionTv;
    LinearLayout nextLl;
    TextView nextCapTv;
    TextView nextTitleTv;
    TextView nextValueTv;
    LinearLayout chromeHintLl;
    LinearLayout episodesLl;
    View episodesHeaderInc;
    ScrollView episodesSv;
    LinearLayout episodeRowsLl;
    TextView episodesEmptyTv;
    LiveScrollIndicator episodesScrollIndicatorV;
    TextView episodesHintTv;
    TextView menuHintTv;
    TextView optionHintTv;
    LinearLayout menuLl;
    View menuHeaderInc;
    ScrollView menuSv;
    LinearLayout menuRowsLl;
    LinearLayout optionLl;
    View optionHeaderInc;
    ScrollView optionSv;
    LinearLayout optionRowsLl;
    TextView optionEmptyTv;
    ConstraintLayout clockCl;
    TimeTextView clock1Tv;
    TimeTextView clock2Tv;
    TimeTextView clock3Tv;
    TimeTextView clock4Tv;
    ConstraintLayout mobileVodCl;
    View mobileVodZonesV;
    TextView mobileVodBigIconTv;
    View mobileVodPlateV;
    ConstraintLayout mobileVodBarCl;
    TextView mobileVodTitleTv;
    TextView mobileVodKindTv;
    View mobileVodDividerV;
    TextView mobileVodPauseBadgeTv;
    TextView mobileVodSublineTv;
    TextView mobileVodElapsedTv;
    TextView mobileVodTotalTv;
    AnyPlayer2TimeBar mobileVodBar;
    TextView mobileVodLeftCapTv;
    TextView mobileVodLeftValueTv;
    TextView mobileVodLeftEndsTv;
    TextView mobileVodBlockTitleTv;
    TextView mobileVodBlockCountTv;
    View mobileVodBlockDividerV;
    View mobileVodPosterCv;
    ImageRView mobileVodPosterIv;
    TextView mobileVodTextTv;
    TextView mobileVodCreditsTv;
    TextView mobileVodTracksTv;
    ScrollView mobileVodEpisodesSv;
    LinearLayout mobileVodEpisodeRowsLl;
    View mobileVodActionsBgV;
    View mobileVodActionsDividerV;
    LinearLayout mobileVodActionsLl;
    View mobileVodActPause;
    View mobileVodActBack;
    View mobileVodActForward;
    View mobileVodActEpisodes;
    View mobileVodActMore;
    ConstraintLayout mobileVodPanelCl;
    TextView mobileVodPanelTitleTv;
    TextView mobileVodPanelCountTv;
    TextView mobileVodSeasonPrevTv;
    TextView mobileVodSeasonTv;
    TextView mobileVodSeasonNextTv;
    View mobileVodPanelDividerV;
    ScrollView mobileVodPanelSv;
    LinearLayout mobileVodPanelRowsLl;

    /**
     * A value of 0 means the film is not written to recent items (see saveProgress).
     */
    private final int id;
    private final String url;
    /**
     * Not final, because playEpisode swaps in the next episode's film within the same fragment.
     */
    private Film film;
    private final String serialName;
    /**
     * A 1-based season number. seasons.get(season) is therefore the following season, and
     * openFirstEpisode starts season + 1.
     */
    private final int season;
    /**
     * A 1-based episode number. episodes.get(episode) is the next episode. For example, on episode
     * 3 the item at index 3 plays as episode 4.
     */
    private int episode;
    private String poster;
    private final long startMs;
    private final String kind;
    /**
     * Null for a film. Non-null makes isSeries() true, and these are the episodes of the current
     * season.
     */
    private final List<Item> episodes;
    private String age;
    private final String seasonName;
    /**
     * Set after construction through setSeasons. While it is null, the end of a season's last
     * episode leads to the series-end dialog instead of a next season.
     */
    private List<Item> seasons;

    private APPlayerImpl player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds a pending seek target from arrows or scrubbing. The bar shows the target until
     * confirm() hands it to seekTo.
     */
    private final VodSeekPreview seekPreview = new VodSeekPreview();
    private final NestedCatalogPlaybackHistory nestedHistory = new NestedCatalogPlaybackHistory(
            () -> new NestedCatalogHistory(Project.getProject().getDatabase().getDB()));
    /**
     * Kept as fields so the same Runnable instances can be reposted and removed.
     */
    private final Runnable tick = this::onTick;
    private final Runnable hideChrome = () -> showChrome(false);
    /**
     * Rebuilt by openMenu each time the menu opens; menuCursor indexes into it.
     */
    private List<VodPlayerMenuPolicy.Entry> menuEntries = new ArrayList<>();
    /**
     * The actions of the option rows currently shown, in row order. audioOptions, captionOptions
     * and scaleOptions clear and refill it before openOptions builds the rows.
     */
    private final List<Runnable> optionActions = new ArrayList<>();
    private int menuCursor;
    private int optionCursor;
    private int episodeCursor;
    private boolean phone;
    /**
     * Makes onVideoEnd act once per playback. play() and both restart paths clear it.
     */
    private boolean ended;

    public LibraryVideoFragment(int id, String url, Film film, String serialName, int season, int episode,
                                String poster, long startMs, String kind, List<Item> episodes, String age,
                                String seasonName) {
        this.id = id;
        this.url = url;
        this.film = film;
        this.serialName = serialName;
        this.season = season;
        this.episode = episode;
        this.poster = poster;
        this.startMs = startMs;
        this.kind = kind;
        this.episodes = episodes;
        this.age = age;
        this.seasonName = seasonName;
    }

    /**
     * Must be called before playback ends for the next-season branch of onVideoEnd to apply.
     */
    public void setSeasons(List<Item> seasons) {
        this.seasons = seasons;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_video, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The phone layout is chosen once, when the view is created. The mobile overlay appears
        // only on phones.
        phone = MobileUi.isPhoneLayer(getResources().getConfiguration());
        mobileVodCl.setVisibility(phone ? View.VISIBLE : View.GONE);
        mobileVodActPause.setOnClickListener(v -> togglePause());
        mobileVodActBack.setOnClickListener(v -> seekBy(-SEEK_STEP_MS));
        mobileVodActForward.setOnClickListener(v -> seekBy(SEEK_STEP_MS));
        mobileVodActEpisodes.setVisibility(isSeries() ? View.VISIBLE : View.GONE);
        mobileVodActEpisodes.setOnClickListener(v -> openEpisodes());
        mobileVodActMore.setOnClickListener(v -> openMenu());
        mobileVodZonesV.setOnClickListener(v -> showChrome(mobileVodBarCl.getVisibility() != View.VISIBLE));
        // The scrub fraction becomes a preview target. For example, 0.25 of 3,600,000 ms is
        // 900,000 ms. When the drag ends, the target is confirmed and seeked to.
        AnyPlayer2TimeBar.ScrubListener scrub = (fraction, done) -> {
            long duration = duration();
            seekPreview.scrubTo((long) (fraction * duration), videoTime(), duration);
            if (done) seekTo(seekPreview.confirm());
            render();
        };
        timeBar.setScrubListener(scrub);
        mobileVodBar.setScrubListener(scrub);
        renderTitles();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Project.appMode = 2;
        Utils.setClock(clockCl, clock1Tv, clock2Tv, clock3Tv, clock4Tv, false, getActivity());
        // The player is built only once. Later starts after onStop find the paused player and keep
        // it.
        if (player == null) startPlayer(startMs);
        // Starts the tick loop. onTick reposts itself until onStop clears the handler.
        handler.post(tick);
        showChrome(true);
    }

    @Override
    public void onStop() {
        // Progress is saved before the callbacks are cleared and the player paused, while the
        // position is still current.
        saveProgress();
        handler.removeCallbacksAndMessages(null);
        Utils.stopClock(clock1Tv, clock2Tv, clock3Tv, clock4Tv);
        if (player != null) player.pause();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (player != null) player.releasePlayer(true);
        player = null;
        super.onDestroy();
    }

    private void startPlayer(long fromMs) {
        Activity act = getActivity();
        // Without the activity's player frame nothing is built and player stays null. The methods
        // that use it check for null first.
        LinearLayout frame = act == null ? null : act.findViewById(R.id.playerView_MainAct);
        if (frame == null) {
            L.log(N, "startPlayer(): Error! : нет playerView_MainAct", "Library", 4);
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The player is sized to the full display metrics.
        player = new APPlayerImpl(act, frame, metrics.widthPixels, metrics.heightPixels, 2);
        player.init(2, act, playerCallback());
        play(fromMs);
    }

    private void play(long fromMs) {
        // A new playback may end again, so the end guard is cleared.
        ended = false;
        player.setUrlLibrary(film.getStreamUrl());
        player.setLibraryPlaybackTitle(title());
        L.log(N, "play(): " + title() + " : startMs = " + fromMs, "Library");
        player.playVideo("LibraryVideoFragment", false, fromMs, true);
        player.playVideoLibrary(fromMs);
    }

    /**
     * End and pause callbacks are posted to the main handler so the UI work runs on the main
     * thread. Time and position updates are ignored because the tick redraws from the player.
     */
    private APPlayerOffline.IAPPlayerCallback playerCallback() {
        return new APPlayerOffline.IAPPlayerCallback() {
            @Override public void showNoInternetDlg(int id) { LibraryVideoFragment.this.showNoInternetDlg(isRepeat -> {}); }
            @Override public void showProgress(Boolean show) { LibraryVideoFragment.this.showProgress(show); }
            @Override public void showProgressWithDelay(Boolean visible, long delay) { LibraryVideoFragment.this.showProgress(visible); }
            @Override public void updateVideoTimeUI(String time) { }
            @Override public void onVideoEnd() { handler.post(LibraryVideoFragment.this::onVideoEnd); }
            @Override public void onVideoPause() { handler.post(LibraryVideoFragment.this::render); }
            @Override public void onUpdateCurrentPosition(long position) { }
            @Override public void showWrongDlg(String title, String msg) {
                LibraryVideoFragment.this.showWrongDlg(title, msg, "LibraryVideo: player", () -> {});
            }
        };
    }

    // ---- progress ----

    private long videoTime() {
        // Returns 0 when there is no player or no inner player yet.
        return player == null || player.getPlayer() == null ? 0L : player.getPlayer().getCurrentPosition();
    }

    private long duration() {
        // Combines the player's duration with the film's stored length, parsed as an int, through
        // RecentProgress.storedDuration.
        return player == null ? 0L : RecentProgress.storedDuration(player.getDuration(),
                Utils.getValidIntFromString(film.getLength()));
    }

    /** Saves where the viewer stopped: nested catalog films to their history, the rest to recent films. */
    private void saveProgress() {
        // Nothing is saved without a player, or when RecentProgress.shouldSave rejects the
        // position given whether a picture was shown.
        if (player == null) return;
        long time = videoTime();
        if (!RecentProgress.shouldSave(time, player.hasShownPicture())) return;
        long duration = duration();
        saveProgress(time, duration, RecentProgress.isEnded(time, duration));
    }

    private void saveProgress(long time, long duration, boolean viewed) {
        // A viewed film is stored at full progress (1). Otherwise the fraction comes from
        // RecentProgress.progressOf(time, duration).
        float progress = viewed ? 1f : RecentProgress.progressOf(time, duration);
        String locale = Project.getProject().getDBManager().getSettingsValue("app_language");
        // The nested catalog history is tried first. When it reports that it saved, recent items
        // are left alone.
        if (nestedHistory.save(film, url, title(), posterUrl(), duration, time, progress, viewed,
                Utils.orEmpty(age), Utils.orEmpty(locale), System.currentTimeMillis())) return;
        if (id == 0) return;
        // A series is saved under the series name with its season and episode numbers; a film is
        // saved under its own title.
        Project.getProject().getDBManager().saveRecentItem(id, isSeries() ? serialName : title(), url, posterUrl(),
                film.getStreamUrl(), film.getLength(), season, episode, duration, progress, viewed ? 1 : 0,
                Utils.orEmpty(age), Utils.orEmpty(locale), time);
    }

    // ---- end of film, next episode, next season ----

    private void onVideoEnd() {
        // Ignores a second end signal, and any signal after the fragment has left.
        if (ended || !isAdded()) return;
        ended = true;
        // Saves the end as fully watched, with the position set to the duration.
        saveProgress(duration(), duration(), true);
        FragmentActivity act = getActivity();
        if (act == null) return;
        // With episode 3 of 5, the item at index 3 is offered and played as number 4. On episode 5
        // of 5 the index is out of range, and the season branches decide.
        if (isSeries() && episodes != null && episode < episodes.size()) {
            Item next = episodes.get(episode);
            VodNextEpisodeDlgFragment.newInstance(nextMeta(next), play -> {
                if (play) playEpisode(next, episode + 1);
                else leave();
            }).show(act.getSupportFragmentManager(), VodNextEpisodeDlgFragment.N);
        } else if (isSeries() && seasons != null && season < seasons.size()) {
            VodEndDlgFragment.newInstanceSeason(season, season + 1, this::onEndAction)
                    .show(act.getSupportFragmentManager(), VodEndDlgFragment.N);
        } else if (isSeries()) {
            // At the very end of a series, the dialog shows the number of seasons, or the current
            // season number when seasons is unknown.
            VodEndDlgFragment.newInstanceSerial(serialName, seasons == null ? season : seasons.size(), this::onEndAction)
                    .show(act.getSupportFragmentManager(), VodEndDlgFragment.N);
        } else {
            VodEndDlgFragment.newInstanceFilm(title(), Utils.orEmpty(film.getLength()), this::onEndAction)
                    .show(act.getSupportFragmentManager(), VodEndDlgFragment.N);
        }
    }

    /**
     * Restart clears the end guard so the next end opens a dialog again. ACTION_NEXT_SEASON loads
     * the next season; every other action leaves.
     */
    private void onEndAction(int action) {
        if (action == VodEndDlgFragment.ACTION_RESTART) {
            ended = false;
            seekTo(0L);
        }
        else if (action == VodEndDlgFragment.ACTION_NEXT_SEASON) playNextSeason();
        else leave();
    }

    private String nextMeta(Item next) {
        String name = Utils.orEmpty(next.getName());
        String length = Utils.orEmpty(next.getLength());
        // The text shape depends on which of name and length exist. The fallbacks use the next
        // number. For example, on episode 3 with no name and length "45 min" the text is "4 · 45
        // min".
        switch (VodNextEpisodeMeta.shape(!name.isEmpty(), !length.isEmpty())) {
            case FULL: return name + " · " + length;
            case NAME: return name;
            case LENGTH: return (episode + 1) + " · " + length;
            default: return String.valueOf(episode + 1);
        }
    }

    private void playEpisode(Item next, int number) {
        try {
            showProgress(true);
            // The load result is posted to the main thread. An error, a missing film, or a player
            // already released shows the error dialog. Otherwise this fragment takes over the
            // episode and plays it from 0.
            next.load(contentLocale(), (nextFilm, items, firstCats, aantalCats, ex) -> handler.post(() -> {
                showProgress(false);
                if (ex != null || nextFilm == null || player == null) {
                    showWrongDlg(getStringUI(R.string.anyplayer2_error), getStringUI(R.string.anyplayer2_library_error_loading),
                            "LibraryVideo: playEpisode()", () -> {});
                    return;
                }
                film = nextFilm;
                episode = number;
                poster = next.getPoster();
                renderTitles();
                play(0L);
            }));
        } catch (Exception ex) {
            // A synchronous failure from load clears the progress indicator that was just shown.
            showProgress(false);
            L.log(N, "playEpisode(): Error! : " + ex.getMessage(), "Library", 4);
        }
    }

    private void playNextSeason() {
        // Loads the following season's item list. An error or an empty list leaves the player.
        Item next = seasons.get(season);
        try {
            next.load(contentLocale(), (seasonFilm, items, firstCats, aantalCats, ex) -> handler.post(() -> {
                List<Item> list = items == null ? null : items.getItems();
                if (ex != null || list == null || list.isEmpty()) leave();
                else openFirstEpisode(Utils.orEmpty(next.getName()), list);
            }));
        } catch (Exception ex) {
            L.log(N, "playNextSeason(): Error! : " + ex.getMessage(), "Library", 4);
            leave();
        }
    }

    private void openFirstEpisode(String nextSeasonName, List<Item> list) {
        Item first = list.get(0);
        try {
            first.load(contentLocale(), (firstFilm, items, firstCats, aantalCats, ex) -> handler.post(() -> {
                if (ex != null || firstFilm == null) {
                    leave();
                    return;
                }
                // The next season plays in a new fragment that replaces this one: season + 1,
                // episode 1, from 0, with the loaded list as its episodes and the same seasons
                // list.
                LibraryVideoFragment fragment = new LibraryVideoFragment(id, url, firstFilm, serialName, season + 1, 1,
                        first.getPoster(), 0L, kind, list, age, nextSeasonName);
                fragment.setSeasons(seasons);
                changeFragment(fragment, "LibraryVideoFragment");
            }));
        } catch (Exception ex) {
            L.log(N, "openFirstEpisode(): Error! : " + ex.getMessage(), "Library", 4);
            leave();
        }
    }

    // ---- keys ----

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Back and Escape go to the base class dispatch; everything below handles only the other
        // keys.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) return super.dispatchKeyEvent(event);
        // Only down events act, so holding an arrow repeats seek or cursor steps.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        boolean menuOpen = menuLl.getVisibility() == View.VISIBLE;
        boolean optionOpen = optionLl.getVisibility() == View.VISIBLE;
        boolean episodesOpen = episodesLl.getVisibility() == View.VISIBLE;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                int step = code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                // Up and down move the innermost open list: the option list first, then the menu,
                // then episodes. With nothing open they only show the chrome.
                if (optionOpen) moveOption(step);
                else if (menuOpen) moveMenu(step);
                else if (episodesOpen) moveEpisode(step);
                else showChrome(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Left and right are consumed but do nothing while the menu or option list is
                // open. With the episode list open they still seek.
                if (menuOpen || optionOpen) return true;
                showChrome(true);
                // Each press moves the preview target by 10 seconds from the current position.
                // Playback does not jump until OK confirms.
                seekPreview.step(code == KeyEvent.KEYCODE_DPAD_LEFT ? -SEEK_STEP_MS : SEEK_STEP_MS, videoTime(), duration());
                render();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // OK runs, in order of priority: the focused option, the focused menu entry, the
                // focused episode row, the pending seek, or play/pause.
                if (optionOpen) runOption();
                else if (menuOpen) runMenuEntry(menuEntries.get(menuCursor));
                else if (episodesOpen) {
                    View episodeRow = episodeRowsLl.getChildAt(episodeCursor);
                    if (episodeRow != null) episodeRow.performClick();
                }
                else if (seekPreview.isActive()) seekTo(seekPreview.confirm());
                else togglePause();
                return true;
            case KeyEvent.KEYCODE_MENU:
                openMenu();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean onBackKeyEvent() {
        // VodPlayerBehaviour turns the open layers and the play state into one back action. The
        // phone episode panel counts as episodes, and on a phone the chrome visibility is read
        // from the mobile bar.
        switch (VodPlayerBehaviour.back(episodesLl.getVisibility() == View.VISIBLE || mobileVodPanelCl.getVisibility() == View.VISIBLE, optionLl.getVisibility() == View.VISIBLE,
                menuLl.getVisibility() == View.VISIBLE, seekPreview.isActive(), isPaused(), (phone ? mobileVodBarCl : chromeLl).getVisibility() == View.VISIBLE)) {
            case CLOSE_EPISODES: episodesLl.setVisibility(View.GONE); mobileVodPanelCl.setVisibility(View.GONE); break;
            case BACK_TO_MENU: optionLl.setVisibility(View.GONE); menuLl.setVisibility(View.VISIBLE); break;
            case CLOSE_MENU: menuLl.setVisibility(View.GONE); break;
            case CANCEL_SEEK: seekPreview.cancel(); break;
            case RESUME: togglePause(); break;
            // HIDE_CHROME returns directly because showChrome has already rendered. The default
            // action leaves the player.
            case HIDE_CHROME: showChrome(false); return true;
            default: leave(); return true;
        }
        render();
        return true;
    }

    /**
     * Saves, releases the player and goes back. onStop and onDestroy then find player null.
     */
    private void leave() {
        saveProgress();
        if (player != null) player.releasePlayer(true);
        player = null;
        back();
    }

    // ---- playback controls ----

    private boolean isPaused() {
        return player != null && player.isPause();
    }

    private void togglePause() {
        if (player == null) return;
        // Resuming restarts library playback at the current position. Pausing also saves progress.
        if (isPaused()) player.playVideoLibrary(videoTime());
        else {
            player.setVideoPause();
            saveProgress();
        }
        showChrome(true);
    }

    /**
     * Uses the same step logic as the arrows, then confirms at once, so the skip buttons jump
     * immediately.
     */
    private void seekBy(long stepMs) {
        seekPreview.step(stepMs, videoTime(), duration());
        seekTo(seekPreview.confirm());
    }

    private void seekTo(long ms) {
        // The preview is cleared first so render shows the real position, not an old target.
        seekPreview.reset();
        if (player != null) player.playVideoLibrary(ms);
        showChrome(true);
    }

    private void onTick() {
        render();
        handler.postDelayed(tick, TICK_MS);
    }

    private void showChrome(boolean show) {
        // On a phone the TV chrome stays hidden. The mobile bar is set visible whenever show is
        // true on a phone, and always on TV, where its parent overlay is GONE.
        chromeLl.setVisibility(show && !phone ? View.VISIBLE : View.GONE);
        chromePlateV.setVisibility(show && !phone ? View.VISIBLE : View.GONE);
        mobileVodBarCl.setVisibility(show || !phone ? View.VISIBLE : View.GONE);
        // Any pending hide is removed, so each call restarts the 5-second timer or leaves the
        // chrome up.
        handler.removeCallbacks(hideChrome);
        if (show && VodPlayerBehaviour.chromeHidesByTimer(isPaused(), seekPreview.isActive(),
                menuLl.getVisibility() == View.VISIBLE || optionLl.getVisibility() == View.VISIBLE,
                episodesLl.getVisibility() == View.VISIBLE)) {
            handler.postDelayed(hideChrome, CHROME_HIDE_MS);
        }
        render();
    }

    private void render() {
        if (timeBar == null) return;
        long duration = duration();
        // While a seek preview is active, the target is shown. Otherwise seekPreview.shownTime
        // maps the player position.
        long shown = seekPreview.isActive() ? seekPreview.getTargetMs() : seekPreview.shownTime(videoTime());
        // For example, 900,000 / 3,600,000 gives 0.25. With an unknown duration of 0, the bar is 0
        // and the total and remaining labels are empty.
        float fraction = duration > 0 ? (float) shown / duration : 0f;
        timeBar.setProgress(fraction);
        mobileVodBar.setProgress(fraction);
        String elapsed = Utils.getTimeStrUI(shown);
        String total = duration > 0 ? Utils.getTimeStrUI(duration) : "";
        // The remaining time is clamped at 0 so a position past the duration never shows a
        // negative value.
        String left = duration > 0 ? "-" + Utils.getTimeStrUI(Math.max(0L, duration - shown)) : "";
        elapsedTv.setText(elapsed);
        remainingTv.setText(left);
        mobileVodElapsedTv.setText(elapsed);
        mobileVodTotalTv.setText(total);
        mobileVodLeftValueTv.setText(left);
        int badge = VodPlayerBehaviour.pauseBadgeVisible(isPaused()) ? View.VISIBLE : View.GONE;
        pauseBadgeTv.setVisibility(badge);
        mobileVodPauseBadgeTv.setVisibility(badge);
        // The scrim shows while any TV panel is open: menu, options or episodes.
        panelScrimV.setVisibility(menuLl.getVisibility() == View.VISIBLE || optionLl.getVisibility() == View.VISIBLE
                || episodesLl.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    private void renderTitles() {
        if (titleTv == null) return;
        String title = isSeries() ? serialName : title();
        // For a series, the line shows season name · episode number · episode title. For a film,
        // it shows the year.
        String sub = isSeries() ? Utils.orEmpty(seasonName) + " · " + episode + " · " + title() : Utils.orEmpty(film.getYear());
        String kindLabel = kindLabel();
        titleTv.setText(title);
        mobileVodTitleTv.setText(title);
        kindTv.setText(kindLabel);
        mobileVodKindTv.setText(kindLabel);
        mobileVodSublineTv.setText(sub);
        durationTv.setText(Utils.orEmpty(film.getLength()));
        descriptionTv.setText(Utils.orEmpty(film.getDescription()));
        mobileVodTextTv.setText(Utils.orEmpty(film.getDescription()));
        mobileVodPosterIv.setUrl(posterUrl(), 90, 135);
        // Uses the same next-episode rule as onVideoEnd, so the teaser and the end dialog agree.
        boolean hasNext = isSeries() && episodes != null && episode < episodes.size();
        nextLl.setVisibility(hasNext ? View.VISIBLE : View.GONE);
        if (hasNext) nextTitleTv.setText(nextMeta(episodes.get(episode)));
    }

    // ---- menu ----

    private void openMenu() {
        // The menu entries are asked from VodPlayerMenuPolicy again on every open, and the cursor
        // returns to the first row.
        menuEntries = VodPlayerMenuPolicy.entries(isSeries(), phone, false);
        menuRowsLl.removeAllViews();
        for (VodPlayerMenuPolicy.Entry entry : menuEntries) {
            menuRowsLl.addView(row(menuLabel(entry), () -> runMenuEntry(entry)));
        }
        menuCursor = 0;
        menuLl.setVisibility(View.VISIBLE);
        optionLl.setVisibility(View.GONE);
        highlight(menuRowsLl, menuCursor);
        showChrome(true);
    }

    private void moveMenu(int step) {
        // The cursor is clamped to the entry range. For example, moving up from row 0 stays at 0.
        menuCursor = Math.max(0, Math.min(menuEntries.size() - 1, menuCursor + step));
        highlight(menuRowsLl, menuCursor);
    }

    private void runMenuEntry(VodPlayerMenuPolicy.Entry entry) {
        // The menu closes before the action so that options, episodes or a dialog appear alone.
        menuLl.setVisibility(View.GONE);
        FragmentActivity act = getActivity();
        switch (entry) {
            case PLAY_PAUSE: togglePause(); break;
            case EPISODES: openEpisodes(); break;
            case AUDIO: openOptions(audioOptions()); break;
            case CAPTIONS: openOptions(captionOptions()); break;
            case SCALE: openOptions(scaleOptions()); break;
            case RESTART: ended = false; seekTo(0L); break;
            // Marks the film watched at full duration without stopping playback.
            case WATCHED: saveProgress(duration(), duration(), true); break;
            case ABOUT:
                showDetailsInfoDlgFragment(posterUrl(), kindLabel(), title(), film.getDescription(), film.getActors(),
                        film.getDirector(), "", () -> {});
                break;
            case GOTO_LIVE:
                saveProgress();
                if (act instanceof MainActivity) ((MainActivity) act).openLiveTv(LiveEntry.Entry.SECTION_MENU_LIVE, true);
                break;
            case SETTINGS:
                if (act instanceof MainActivity) ((MainActivity) act).openSettingsDrawer();
                break;
            default:
                break;
        }
        render();
    }

    private String menuLabel(VodPlayerMenuPolicy.Entry entry) {
        switch (entry) {
            case PLAY_PAUSE: return getStringUI(R.string.anyplayer2_vodplayer_menu_play_pause);
            case EPISODES: return getStringUI(R.string.anyplayer2_vodplayer_menu_episodes);
            case AUDIO: return getStringUI(R.string.audio_tracks);
            case CAPTIONS: return getStringUI(R.string.anyplayer2_vodplayer_menu_captions);
            case SCALE: return getStringUI(R.string.anyplayer2_vodplayer_menu_scale);
            case RESTART: return getStringUI(R.string.anyplayer2_library_start_over);
            case WATCHED: return getStringUI(R.string.anyplayer2_library_mark_as_watched);
            case ABOUT: return getStringUI(R.string.anyplayer2_details_info_title);
            case GOTO_LIVE: return getStringUI(R.string.anyplayer2_section_live);
            case SETTINGS: return getStringUI(R.string.anyplayer2_player_action_settings);
            default: return entry.name();
        }
    }

    private void openOptions(List<String> labels) {
        optionRowsLl.removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            final int index = i;
            optionRowsLl.addView(row(labels.get(i), () -> {
                optionCursor = index;
                runOption();
            }));
        }
        // An empty list shows the empty note instead of rows.
        optionEmptyTv.setVisibility(labels.isEmpty() ? View.VISIBLE : View.GONE);
        optionEmptyTv.setText(getStringUI(R.string.anyplayer2_vodplayer_option_empty));
        optionCursor = 0;
        optionLl.setVisibility(View.VISIBLE);
        highlight(optionRowsLl, optionCursor);
        render();
    }

    private void moveOption(int step) {
        optionCursor = Math.max(0, Math.min(optionRowsLl.getChildCount() - 1, optionCursor + step));
        highlight(optionRowsLl, optionCursor);
    }

    private void runOption() {
        // When no action exists at the cursor, as with an empty list, the panel just closes.
        if (optionCursor < optionActions.size()) optionActions.get(optionCursor).run();
        optionLl.setVisibility(View.GONE);
        render();
    }

    private List<String> audioOptions() {
        List<String> labels = new ArrayList<>();
        optionActions.clear();
        // Without an ExoPlayer instance there are no audio rows.
        if (player == null || player.getPlayer() == null || player.getPlayer().playerExo == null) return labels;
        TrackGroupArray groups = player.getPlayer().playerExo.getCurrentTrackGroups();
        int track = 0;
        for (int group = 0; group < groups.length; group++) {
            Format format = groups.get(group).getFormat(0);
            // Only groups whose first format has an audio MIME type count. For example, groups
            // [video, en audio, text, de audio] give track 0 "en" and track 1 "de".
            if (format.sampleMimeType == null || !format.sampleMimeType.contains("audio")) continue;
            final int no = track++;
            // Shows the language when it is known, otherwise the 1-based track number.
            labels.add(format.language == null ? String.valueOf(no + 1) : format.language);
            optionActions.add(() -> player.setAudioTrack(no));
        }
        return labels;
    }

    private List<String> captionOptions() {
        List<String> labels = new ArrayList<>();
        optionActions.clear();
        if (player == null) return labels;
        List<Format> formats = player.getTextTrackFormats();
        for (int i = 0; i < formats.size(); i++) {
            final int no = i;
            Format format = formats.get(i);
            labels.add(format.language == null ? String.valueOf(i + 1) : format.language);
            optionActions.add(() -> player.setTextTrack(no));
        }
        return labels;
    }

    private List<String> scaleOptions() {
        List<String> labels = new ArrayList<>();
        optionActions.clear();
        // Four display modes, 0 to 3, labelled 1 to 4.
        int[] modes = {0, 1, 2, 3};
        for (int mode : modes) {
            labels.add(getStringUI(R.string.anyplayer2_vodplayer_scale_mode, mode + 1));
            optionActions.add(() -> {
                if (player != null) player.setDisplayMode(mode);
            });
        }
        return labels;
    }

    // ---- episodes ----

    private void openEpisodes() {
        if (!isSeries()) return;
        // On a phone the rows go into the mobile panel, on TV into the episode list.
        LinearLayout rows = phone ? mobileVodPanelRowsLl : episodeRowsLl;
        rows.removeAllViews();
        List<Item> list = episodes == null ? new ArrayList<>() : episodes;
        for (int i = 0; i < list.size(); i++) {
            Item item = list.get(i);
            final int number = i + 1;
            // A row closes both panels, saves the current progress, then loads and plays the
            // chosen item as number i + 1.
            rows.addView(row(number + ". " + Utils.orEmpty(item.getName()), () -> {
                episodesLl.setVisibility(View.GONE);
                mobileVodPanelCl.setVisibility(View.GONE);
                saveProgress();
                playEpisode(item, number);
            }));
        }
        episodesEmptyTv.setText(getStringUI(R.string.anyplayer2_vodplayer_episodes_empty));
        episodesEmptyTv.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        mobileVodPanelTitleTv.setText(Utils.orEmpty(seasonName));
        mobileVodPanelCountTv.setText(String.valueOf(list.size()));
        episodeCursor = 0;
        // Only the TV rows carry the cursor highlight; the d-pad moves through episodeRowsLl.
        highlight(episodeRowsLl, episodeCursor);
        if (phone) mobileVodPanelCl.setVisibility(View.VISIBLE);
        else episodesLl.setVisibility(View.VISIBLE);
        render();
    }

    private void moveEpisode(int step) {
        episodeCursor = Math.max(0, Math.min(episodeRowsLl.getChildCount() - 1, episodeCursor + step));
        highlight(episodeRowsLl, episodeCursor);
    }

    /**
     * Builds a plain text row with fixed colour, size and 10 dp padding; a click runs the given
     * action.
     */
    private TextView row(String text, Runnable onClick) {
        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextColor(0xFFF2F4F7);
        tv.setTextSize(16f);
        int pad = Utils.dpToPixels(10);
        tv.setPadding(pad, pad, pad, pad);
        tv.setOnClickListener(v -> onClick.run());
        return tv;
    }

    private void highlight(LinearLayout rows, int cursor) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Paints the cursor row with the accent background and clears the background of every
            // other row.
            rows.getChildAt(i).setBackgroundColor(i == cursor ? 0xFF3D8BFD : 0x00000000);
        }
    }

    // ---- helpers ----

    private boolean isSeries() {
        // Whether this is a series depends only on whether an episode list was given.
        return episodes != null;
    }

    private String kindLabel() {
        return getStringUI(IConstants.SERIAL_TYPE.equals(kind) ? R.string.serial : R.string.film);
    }

    private String title() {
        return Utils.orEmpty(film.getName());
    }

    private String posterUrl() {
        // The poster passed in takes precedence over the film's own poster.
        return Utils.isEmpty(poster) ? Utils.orEmpty(film.getPosterUrl()) : poster;
    }

    private String contentLocale() {
        return Utils.orEmpty(Project.getProject().getDBManager().getSettingsValue("app_language"));
    }

    @Override
    public int playerChromeBottomInsetPx() {
        // The bottom inset comes from PlaybackSurface.chromeInsetOf, depending on whether the TV
        // chrome view exists.
        return PlaybackSurface.chromeInsetOf(chromeLl != null, chromeLl, getView());
    }

    @Override
    public boolean playerHintRowVisible() {
        return chromeHintLl != null && chromeLl.getVisibility() == View.VISIBLE;
    }
}
