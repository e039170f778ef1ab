package com.velmevik.ui.activities.main.library;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.RecentFilmItem;
import com.velmevik.main.library.RecentProgress;
import com.velmevik.main.managers.library.LibraryCache;
import com.velmevik.main.managers.library.objects.Film;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.library.adapters.LibraryEpisodesAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibrarySeasonsAdapter;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.theme.AnyPlayer2Locale;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends BaseFragment implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {
    private static final int NO_POSITION = -1;
    private static final int PANEL_POSTER_WIDTH_PX = 220;
    private static final int PANEL_POSTER_HEIGHT_PX = 328;
    private static final int EPISODE_THUMB_WIDTH_PX = 213;
    private static final int EPISODE_THUMB_HEIGHT_PX = 120;

    private static final int UI_DETAILS = 1;
    private static final int UI_EPISODES = 6;
    private static final int UI_EPISODE_IMG = 7;
    private static final int UI_SEASONS = 10;

    @BindView(R.id.itemsRv_LibraryFrag)
    FastRecyclerView itemsRv;
    @BindView(R.id.libPanelLl_LibraryFrag)
    FrameLayout libPanelLl;
    @BindView(R.id.libPosterIv_LibraryFrag)
    ImageRView libPosterIv;
    @BindView(R.id.libPanelStatusTv_LibraryFrag)
    TextView libPanelStatusTv;
    @BindView(R.id.libFilmSv_LibraryFrag)
    NestedScrollView libFilmSv;
    @BindView(R.id.libFilmFactsTv_LibraryFrag)
    TextView libFilmFactsTv;
    @BindView(R.id.libFilmCrewTv_LibraryFrag)
    TextView libFilmCrewTv;
    @BindView(R.id.libFilmDescTv_LibraryFrag)
    TextView libFilmDescTv;
    @BindView(R.id.libFilmAboutTv_LibraryFrag)
    TextView libFilmAboutTv;
    @BindView(R.id.libEpisodeImgCv_LibraryFrag)
    CardView libEpisodeImgCv;
    @BindView(R.id.libEpisodeImgIv_LibraryFrag)
    ImageRView libEpisodeImgIv;
    @BindView(R.id.libEpisodeSv_LibraryFrag)
    NestedScrollView libEpisodeSv;
    @BindView(R.id.libEpisodeSlotLl_LibraryFrag)
    LinearLayout libEpisodeSlotLl;
    @BindView(R.id.libEpisodeMetaTv_LibraryFrag)
    TextView libEpisodeMetaTv;
    @BindView(R.id.libEpisodeDescTv_LibraryFrag)
    TextView libEpisodeDescTv;
    @BindView(R.id.libEpisodeAboutTv_LibraryFrag)
    TextView libEpisodeAboutTv;

    @BindView(R.id.libEpisodesRv_LibraryFrag)
    FastRecyclerView libEpisodesRv;
    @BindView(R.id.librarySeasonsRv_LibraryFrag)
    FastRecyclerView librarySeasonsRv;
    LibraryItemsAdapter adapter;
    private LibraryEpisodesAdapter episodesAdapter;
    private LibrarySeasonsAdapter seasonsAdapter;
    private LibraryEpisodeMarks episodeMarks;
    private boolean pendingEnterEpisodes;
    private LibraryTitleDetails shownDetails;
    private LibraryEpisodeRow shownEpisode;
    private Item panelItem;

    private TextView detailsHeaderLeftTv;
    private TextView detailsHeaderRightTv;
    private TextView episodeHeaderLeftTv;
    private TextView episodeHeaderRightTv;

    int activeUI;
    private boolean episodesLayout;
    private int currentSeasonIndex;
    private int currentEpisodePosition;
    private String nextEpisodeId;

    private void renderDetails(LibraryTitleDetails details) {
        shownDetails = details;

        // A serial is checked before the film record. With neither present, the status reflects
        // whether loading is still in progress.
        if (details.isSerial()) {
            renderSerialPanel(details);
        } else if (details.film != null) {
            renderFilmPanel(details);
        } else {
            showPanelStatus(getStringUI(details.loading
                        ? R.string.anyplayer2_library_panel_loading
                        : R.string.anyplayer2_library_panel_empty));
        }
    }

    private void renderFilmPanel(LibraryTitleDetails details) {
        libEpisodesRv.setVisibility(View.GONE);
        libPanelStatusTv.setVisibility(View.GONE);
        libFilmSv.setVisibility(View.VISIBLE);
        libFilmSv.scrollTo(0, 0);

        String posterUrl = Utils.checkPosterUrl(details.film.getPosterUrl());
        // The poster falls back from the film record to the list item, then to the default
        // drawable when both are empty.
        if (isEmpty(posterUrl)) posterUrl = Utils.checkPosterUrl(panelItem.getPoster());
        if (isEmpty(posterUrl)) {
            Project.getProject().getImageManager().setImageDefaultDrawable(libPosterIv, PANEL_POSTER_WIDTH_PX);
        } else {
            libPosterIv.setUrl(posterUrl, PANEL_POSTER_WIDTH_PX, PANEL_POSTER_HEIGHT_PX);
            Project.getProject().getImageManager().putImage(libPosterIv, PANEL_POSTER_WIDTH_PX, PANEL_POSTER_HEIGHT_PX);
            LibraryCache.touchImage(posterUrl, PANEL_POSTER_WIDTH_PX);
        }

        libFilmFactsTv.setText(filmFacts(details.film));

        String crew = filmCrew(details.film);
        libFilmCrewTv.setText(crew);
        libFilmCrewTv.setVisibility(isEmpty(crew) ? View.GONE : View.VISIBLE);

        String description = Utils.gvs(details.film.getDescription());
        // The description falls back to the list item's text. The "about" label is hidden together
        // with an empty description.
        if (isEmpty(description)) description = Utils.gvs(panelItem.getDescription());
        libFilmDescTv.setText(description);
        libFilmDescTv.setVisibility(isEmpty(description) ? View.GONE : View.VISIBLE);
        libFilmAboutTv.setVisibility(isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    private String filmFacts(Film film) {
        String leftFact = resumeLeftFact();
        // The rating separator follows the current UI locale, so 7.5 is shown as 7,5 under a
        // locale that uses a comma.
        char separator = new DecimalFormatSymbols(AnyPlayer2Locale.current()).getDecimalSeparator();
        // The remaining watch time, when known, takes the place of the film length
        List<LibraryTitlePanelFacts.Row> rows = LibraryTitlePanelFacts.rows(
                film.getRating(),
                film.getCountries(),
                film.getYear(),
                film.getAgeMpaa(),
                isEmpty(leftFact) ? film.getLength() : leftFact,
                film.getGenres(),
                separator);
        List<String> lines = new ArrayList<>();

        for (LibraryTitlePanelFacts.Row row : rows) {
            lines.add(factText(row));
        }

        return TextUtils.join("\n", lines);
    }

    private String factText(LibraryTitlePanelFacts.Row row) {
        if (row.getFact() == LibraryTitlePanelFacts.Fact.RATING_KP) {
            return String.format(getStringUI(R.string.anyplayer2_library_fact_rating_kp), row.getValue());
        }
        if (row.getFact() == LibraryTitlePanelFacts.Fact.RATING_IMDB) {
            return String.format(getStringUI(R.string.anyplayer2_library_fact_rating_imdb), row.getValue());
        }
        return row.getValue();
    }

    private String filmCrew(Film film) {
        List<String> lines = new ArrayList<>();
        addFact(lines, film.getDirector());
        addFact(lines, film.getActors());

        return TextUtils.join("\n", lines);
    }

    private String resumeLeftFact() {
        RecentFilmItem item = adapter == null ? null : adapter.getCheckedRecentItem();
        if (item == null) return "";

        long resumeAt = RecentProgress.resumePosition(item.getVideoTime(), item.getDuration(), item.getProgress());
        int minutesLeft = LibraryContinueLabels.minutesLeft(resumeAt, item.getDuration());
        // With no recent item or no minutes left, the fact is empty and the film length is shown
        // instead.
        if (minutesLeft <= 0) return "";

        return String.format(getStringUI(R.string.anyplayer2_library_continue_left_fact),
                LibraryContinueLabels.duration(minutesLeft,
                        getStringUI(R.string.anyplayer2_library_continue_duration_min),
                        getStringUI(R.string.anyplayer2_library_continue_duration_hour)));
    }

    private void addFact(List<String> lines, String value) {
        // Values that come out empty after normalising are skipped, so no blank lines appear
        // between crew rows.
        value = LibraryTitlePanelFacts.real(Utils.gvs(value));
        if (isEmpty(value)) return;
        lines.add(value);
    }

    private void renderSerialPanel(LibraryTitleDetails details) {
        libFilmSv.setVisibility(View.GONE);

        if (details.episodes.isEmpty()) {
            libEpisodesRv.setVisibility(View.GONE);
            showPanelStatus(getStringUI(details.loading
                            ? R.string.anyplayer2_library_panel_loading
                            : R.string.anyplayer2_library_panel_empty));
            return;
        }

        // The pending id is copied before resolvePlayerHandoff runs, because a successful match
        // clears nextEpisodeId. Reading the field afterwards would hand the preview null, and the
        // checked row would not jump to the player's episode.
        String incomingIdOnEntry = nextEpisodeId;
        boolean resolved = resolvePlayerHandoff(details, incomingIdOnEntry);

        if (episodesLayout) {
            renderFullScreenEpisodes(details);
        } else {
            // The id is passed only when it was located. Otherwise the preview keeps its current
            // checked row instead of being pulled to a stale target.
            renderPreviewEpisodes(details, resolved ? incomingIdOnEntry : null);
        }

        renderEpisodesCount();
        refreshEpisodeDetails();

        // The request to open the episode list survives renders where entering fails, for example
        // while the list is hidden during loading. It is cleared only by the render that actually
        // enters.
        if (pendingEnterEpisodes) {
            if (enterEpisodes()) pendingEnterEpisodes = false;
        }
    }

    // Moves the season/episode cursor to the episode handed over by the player;
    // the pending id is kept while the episode list is still loading.
    private boolean resolvePlayerHandoff(LibraryTitleDetails details, String incomingIdOnEntry) {
        if (isEmpty(incomingIdOnEntry)) return false;

        LibrarySeasonEpisodeMap index = new LibrarySeasonEpisodeMap(details.episodes, details.nextSeason);
        LibrarySeasonEpisodeMap.Location located = index.locate(incomingIdOnEntry);

        if (located != null) {
            currentSeasonIndex = located.getSeasonIndex();
            currentEpisodePosition = located.getPositionInSeason();
            nextEpisodeId = null;
            return true;
        }

        // An unmatched id is kept only while episodes are still loading, so a later render can
        // match it. Once loading has finished, an id that is still missing is dropped rather than
        // retried on every render.
        if (!details.loading) nextEpisodeId = null;
        return false;
    }

    private void renderPreviewEpisodes(LibraryTitleDetails details, String targetIdIfResolved) {
        libPanelStatusTv.setVisibility(View.GONE);
        libEpisodesRv.setVisibility(View.VISIBLE);

        int checked = episodesAdapter.checkedPos();
        // A stale checked index, for example after the list shrank, falls back to the first row. A
        // located target id then overrides it.
        int pos = checked >= 0 && checked < details.episodes.size() ? checked : 0;

        int targetFlat = flatIndexOf(details, targetIdIfResolved);
        if (targetFlat >= 0) pos = targetFlat;

        episodesAdapter.setSeasonPrefixed(true);
        episodesAdapter.setRows(details.episodes);
        // Watched marks are looked up by the serial id parsed as an int.
        episodesAdapter.setMarks(episodeMarks(Utils.getValidIntFromString(details.serialId)));
        episodesAdapter.setChecked(pos);
        episodesAdapter.setFocusedHere(activeUI == UI_EPISODES);
        episodesAdapter.notifyDataSetChanged();
        libEpisodesRv.setCheckedPos(pos);
        libEpisodesRv.setSelectedPos(pos);
        libEpisodesRv.scrollToPosition(pos);
    }

    private int flatIndexOf(LibraryTitleDetails details, String id) {
        // Returns the first row whose id matches, so with duplicate ids the earliest row wins. An
        // empty or null id never matches.
        if (isEmpty(id)) return NO_POSITION;

        for (int i = 0; i < details.episodes.size(); i++) {
            if (id.contentEquals(Utils.gvs(details.episodes.get(i).item.getId()))) return i;
        }
        return NO_POSITION;
    }

    private void renderFullScreenEpisodes(LibraryTitleDetails details) {
        int seasonsCount = seasonCountFor(details);
        // An out-of-range season resets to the first one. When the season count is 0, only the
        // negative case is checked.
        if (currentSeasonIndex < 0 || (seasonsCount > 0 && currentSeasonIndex >= seasonsCount)) {
            currentSeasonIndex = 0;
        }

        LibrarySeasonEpisodeMap index = new LibrarySeasonEpisodeMap(details.episodes, details.nextSeason);
        List<LibraryEpisodeRow> seasonRows = index.rowsForSeason(currentSeasonIndex);
        if (seasonRows.isEmpty()) {
            libEpisodesRv.setVisibility(View.GONE);
            // An empty season reads "unavailable" once the map reports it as processed, and
            // "loading" before that.
            showPanelStatus(getStringUI(index.isSeasonProcessed(currentSeasonIndex)
                    ? R.string.niceplayer_library_season_unavailable
                    : R.string.niceplayer_library_season_loading));
        } else {
            libPanelStatusTv.setVisibility(View.GONE);
            libEpisodesRv.setVisibility(View.VISIBLE);
        }

        // The position is clamped to the season's rows and stored back. An empty season leaves it
        // at 0 even though there is no row there.
        int pos = currentEpisodePosition >= 0 && currentEpisodePosition < seasonRows.size()
                ? currentEpisodePosition : 0;
        currentEpisodePosition = pos;

        episodesAdapter.setSeasonPrefixed(false);
        episodesAdapter.setRows(seasonRows);
        episodesAdapter.setMarks(episodeMarks(Utils.getValidIntFromString(details.serialId)));
        episodesAdapter.setChecked(pos);
        episodesAdapter.setFocusedHere(activeUI == UI_EPISODES);
        episodesAdapter.notifyDataSetChanged();
        libEpisodesRv.setCheckedPos(pos);
        libEpisodesRv.setSelectedPos(pos);
        libEpisodesRv.scrollToPosition(pos);

        if (seasonsAdapter != null) {
            seasonsAdapter.setSeasonCount(seasonsCount);
            seasonsAdapter.setChecked(currentSeasonIndex);
            seasonsAdapter.setFocusedHere(activeUI == UI_SEASONS);
            seasonsAdapter.notifyDataSetChanged();
        }
        if (librarySeasonsRv != null) {
            librarySeasonsRv.setCheckedPos(currentSeasonIndex);
            librarySeasonsRv.setSelectedPos(currentSeasonIndex);
            librarySeasonsRv.scrollToPosition(currentSeasonIndex);
        }
    }

    /**
     * Returns the id under the season/episode cursor, or null when there are no details or the
     * position is outside that season.
     */
    private String currentEpisodeCanonicalId() {
        if (shownDetails == null) return null;

        LibrarySeasonEpisodeMap index = new LibrarySeasonEpisodeMap(shownDetails.episodes, shownDetails.nextSeason);
        List<LibraryEpisodeRow> row = index.rowsForSeason(currentSeasonIndex);
        if (currentEpisodePosition >= 0 && currentEpisodePosition < row.size()) {
            return Utils.gvs(row.get(currentEpisodePosition).item.getId());
        }
        return null;
    }

    private void restoreEpisodesPreview() {
        if (shownDetails == null || episodesAdapter == null) return;
        renderPreviewEpisodes(shownDetails, currentEpisodeCanonicalId());
    }

    private void selectSeason(int index) {
        // Picking the season already shown does nothing. A different season always starts at its
        // first episode.
        if (shownDetails == null || index == currentSeasonIndex) return;

        currentSeasonIndex = index;
        currentEpisodePosition = 0;
        renderFullScreenEpisodes(shownDetails);
        renderEpisodesCount();
        refreshEpisodeDetails();
    }

    private void renderEpisodesCount() {
        // The header shows the checked position against the number of rows in the current list,
        // which is per season in full-screen mode.
        if (detailsHeaderRightTv == null || episodesAdapter == null) return;
        detailsHeaderRightTv.setText(headerPosition(
                episodesAdapter.checkedPos(),
                episodesAdapter.getItemCount()));
    }

    private void showPanelStatus(String message) {
        showPanelStatus(message, R.color.anyplayer2_text_tertiary);
    }

    private void showPanelStatus(String message, int color) {
        if (libPanelStatusTv == null) return;
        libFilmSv.setVisibility(View.GONE);
        libEpisodesRv.setVisibility(View.GONE);
        libPanelStatusTv.setGravity(Gravity.CENTER);
        // The top padding is reset here, so the offset used by the empty-catalog status does not
        // carry over to other messages.
        setPanelStatusTop(0);
        libPanelStatusTv.setText(message);
        libPanelStatusTv.setTextColor(getColor(color));
        // An empty message hides the text but keeps its layout space.
        libPanelStatusTv.setVisibility(isEmpty(message) ? View.INVISIBLE : View.VISIBLE);
    }

    private void showEmptyCatalogStatus() {
        showPanelStatus(getStringUI(R.string.anyplayer2_library_empty_details), R.color.anyplayer2_text_disabled);
        // This runs after showPanelStatus, because that call resets gravity and top padding.
        if (libPanelStatusTv == null) return;
        libPanelStatusTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        setPanelStatusTop(getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_empty_details_top));
    }

    private void setPanelStatusTop(int top) {
        if (libPanelStatusTv == null) return;
        libPanelStatusTv.setPaddingRelative(
                libPanelStatusTv.getPaddingStart(),
                top,
                libPanelStatusTv.getPaddingEnd(),
                libPanelStatusTv.getPaddingBottom());
    }

    private void hideDetailsPanel() {
        if (libPanelLl == null) return;
        setHeader(detailsHeaderLeftTv, detailsHeaderRightTv, "", "");
        showPanelStatus("");
        hideEpisodeDetails();
    }

    private boolean rightOpensSomething() {
        return canEnterEpisodes() || canEnterFilmDetails();
    }

    private boolean canEnterEpisodes() {
        if (episodesAdapter == null || libEpisodesRv == null) return false;
        if (libEpisodesRv.getVisibility() != View.VISIBLE) return false;
        // Entering needs the list to be visible and non-empty. A hidden list counts as closed even
        // when the adapter holds rows.
        return episodesAdapter.getItemCount() != 0;
    }

    private boolean enterEpisodes() {
        if (!canEnterEpisodes()) return false;

        // The active UI is switched before the full-screen render, so the adapter's
        // setFocusedHere(activeUI == UI_EPISODES) already sees the episode list as focused.
        setActiveUI(UI_EPISODES);
        applyPanelSlots(true);
        if (shownDetails != null) renderFullScreenEpisodes(shownDetails);
        setCatalogActiveUI();
        episodesAdapter.setFocusedHere(true);
        episodesAdapter.notifyDataSetChanged();
        showEpisodeDetails(episodesAdapter.getCheckedRow());
        renderHint();
        return true;
    }

    private void leaveEpisodes() {
        // The layout flag is read before the panel is switched back. The flat preview is rebuilt
        // only when the per-season list was showing, keeping the episode the cursor was on.
        boolean wasFullScreen = episodesLayout;
        setActiveUI(UI_DETAILS);
        hideEpisodeDetails();
        applyPanelSlots(false);
        if (wasFullScreen) restoreEpisodesPreview();
        if (episodesAdapter != null) {
            episodesAdapter.setFocusedHere(false);
            episodesAdapter.notifyDataSetChanged();
        }
        if (seasonsAdapter != null) {
            seasonsAdapter.setFocusedHere(false);
            seasonsAdapter.notifyDataSetChanged();
        }
        setCatalogActiveUI();
        if (itemsRv != null) itemsRv.requestFocus();
    }

    private boolean enterEpisodeDetails() {
        if (episodesAdapter == null) return false;

        if (libEpisodeSlotLl == null || libEpisodeSlotLl.getVisibility() != View.VISIBLE) return false;
        // When the description fits without scrolling, the key is still reported as handled but
        // focus stays on the episode list, since there is nothing to scroll.
        if (!isPanelScrollable(libEpisodeSv)) return true;

        setActiveUI(UI_EPISODE_IMG);
        episodesAdapter.setFocusedHere(false);
        episodesAdapter.notifyDataSetChanged();
        return true;
    }

    private boolean isPanelScrollable(NestedScrollView panel) {
        if (panel == null || panel.getVisibility() != View.VISIBLE) return false;

        View content = panel.getChildCount() > 0 ? panel.getChildAt(0) : null;
        if (content == null) return false;

        // Padding is subtracted, so the panel counts as scrollable only when its content is taller
        // than the area inside the padding.
        int visibleHeight = panel.getHeight() - panel.getPaddingTop() - panel.getPaddingBottom();
        return content.getHeight() > visibleHeight;
    }

    private void leaveEpisodeDetails() {
        setActiveUI(UI_EPISODES);
        if (episodesAdapter != null) {
            episodesAdapter.setFocusedHere(true);
            episodesAdapter.notifyDataSetChanged();
        }
    }

    private void showEpisodeDetails(LibraryEpisodeRow row) {
        if (libEpisodeSv == null || row == null) return;
        // Re-showing the row already on screen is skipped. Otherwise the description scroll would
        // reset to the top and the thumbnail would be requested again.
        if (row == shownEpisode && libEpisodeSlotLl.getVisibility() == View.VISIBLE) return;

        shownEpisode = row;
        libEpisodeSlotLl.setVisibility(View.VISIBLE);
        libEpisodeSv.scrollTo(0, 0);

        String title = LibraryEpisodeLabels.realText(row.item.getName());
        // When the episode has no usable name, its row label is used as the header title.
        if (isEmpty(title)) title = row.label;
        setHeader(episodeHeaderLeftTv, episodeHeaderRightTv, title,
                Utils.gvs(row.item.getLength()));
        libEpisodeMetaTv.setText(row.label);

        // The thumbnail card is hidden when no image arrives, and the image fades in over 180 ms
        // once loaded.
        libEpisodeImgIv.hideWhenNoImage(libEpisodeImgCv);
        libEpisodeImgIv.fadeInWhenLoaded(180L);

        String posterUrl = Utils.checkPosterUrl(row.item.getPoster());
        libEpisodeImgIv.setUrl(posterUrl, EPISODE_THUMB_WIDTH_PX, EPISODE_THUMB_HEIGHT_PX);
        Project.getProject().getImageManager().putImage(libEpisodeImgIv, EPISODE_THUMB_WIDTH_PX, EPISODE_THUMB_HEIGHT_PX);
        LibraryCache.touchImage(posterUrl, EPISODE_THUMB_WIDTH_PX);

        String description = Utils.gvs(row.item.getDescription());
        libEpisodeDescTv.setText(description);
        libEpisodeDescTv.setVisibility(isEmpty(description) ? View.GONE : View.VISIBLE);
        libEpisodeAboutTv.setVisibility(isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    private void refreshEpisodeDetails() {
        if (libEpisodeSlotLl == null || libEpisodeSlotLl.getVisibility() != View.VISIBLE
                || episodesAdapter == null) return;
        showEpisodeDetails(episodesAdapter.getCheckedRow());
    }

    private void hideEpisodeDetails() {
        if (libEpisodeSlotLl == null) return;
        shownEpisode = null;
        libEpisodeSlotLl.setVisibility(View.GONE);
        setHeader(episodeHeaderLeftTv, episodeHeaderRightTv, "", "");
    }
}
