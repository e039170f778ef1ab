/*
 * These tests drive the library screen on a portrait phone 411 dp wide, starting from sign-in.
 * open starts the program, opens the library and waits for catalogue names. Later steps use four
 * helpers. names reads titles from the adapter. list forces a RecyclerView to lay out at a fixed
 * size, so its rows exist. tile scrolls to a named item and returns its view. clickRow clicks a
 * row by its title. Some tests set state before open, such as the library link, a PIN or an age
 * limit, because the first catalogue load already depends on it.
 */
package com.velmevik.ui.mobile.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmevik.R;
import com.velmevik.main.Project;
import com.velmevik.main.playlist.PlaylistSource;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.ui.activities.main.library.LibraryVideoFragment;
import com.velmevik.ui.activities.main.library.VodNextEpisodeDlgFragment;
import com.velmevik.ui.activities.main.settings.AccessSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The phone library from the program's start: jobs 1 to 9 on a phone against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class MobileLibraryTest {
    /**
     * Set by open or by a test that starts the program itself; every helper reads its screen and
     * views from here.
     */
    private MainActivity activity;

    /**
     * Waits for a first screen before openLibrary, then waits until the catalogue lists a name.
     * The final cast fails if the library is not the current screen.
     */
    private MobileLibraryFragment open() {
        Program.signedIn("DEMO0001");
        activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) != null));
        activity.openLibrary(false);
        assertTrue(Program.waitFor(() -> names().size() > 0));
        return (MobileLibraryFragment) Program.screen(activity);
    }

    /**
     * Searches the root's children from last to first, so a view added later, such as a sheet over
     * the catalogue, wins when two children hold the same id.
     */
    private RecyclerView list(int id) {
        android.view.ViewGroup root = (android.view.ViewGroup) Program.screen(activity).requireView();
        RecyclerView rv = null;
        for (int i = root.getChildCount() - 1; i >= 0 && rv == null; i--) rv = root.getChildAt(i).findViewById(id);
        // A fixed 1080 by 4000 pixel measure and layout make the RecyclerView bind the rows that
        // fit that area; getChildAt and findViewHolderForAdapterPosition only see rows laid out
        // this way.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /**
     * Returns an empty list, never null, while another screen shows or the adapter is not yet a
     * MobileLibraryAdapter, so polls like size() > 0 just keep waiting.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        if (!(Program.screen(activity) instanceof MobileLibraryFragment)) return names;
        RecyclerView rv = activity.findViewById(R.id.catalogRv_MobileLibraryFrag);
        if (rv == null || !(rv.getAdapter() instanceof MobileLibraryAdapter)) return names;
        MobileLibraryAdapter adapter = (MobileLibraryAdapter) rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.itemAt(i).getName());
        return names;
    }

    /**
     * The assertion message lists the current names, so a missing title shows what was there
     * instead.
     */
    private View tile(String name) {
        RecyclerView rv = list(R.id.catalogRv_MobileLibraryFrag);
        int at = names().indexOf(name);
        assertTrue(name + " in " + names(), at >= 0);
        rv.scrollToPosition(at);
        // A second layout applies the scroll; without it the holder for a position beyond the
        // first 4000 pixels would not exist yet.
        list(R.id.catalogRv_MobileLibraryFrag);
        return rv.findViewHolderForAdapterPosition(at).itemView;
    }

    /**
     * Only rows laid out by list are searched, and the title must match exactly; a missing row
     * fails with an AssertionError naming the text.
     */
    private void clickRow(int listId, String text) {
        RecyclerView rv = list(listId);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView title = row.findViewById(R.id.titleTv_MobileGroupRow);
            if (title != null && text.contentEquals(title.getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    @Test
    public void job1OpensWithCategoriesAndTheFirstPage() {
        open();
        // Either title is accepted, so the test holds whichever of the two the first page brings.
        assertTrue(names().contains("The Long Signal") || names().contains("Station Eleven Days"));
        assertEquals(View.GONE, activity.findViewById(R.id.errorTitleTv_MobileLibraryFrag).getVisibility());
    }

    @Test
    public void job2CategoryAndYearFilterNarrowTheCatalog() {
        open();
        // The title area opens the category list, where the Series row is clicked.
        activity.findViewById(R.id.titleLl_MobileLibraryFrag).performClick();
        clickRow(R.id.categoriesRv_MobileLibraryFrag, "Series");
        assertTrue(Program.waitFor(() -> names().contains("Little Inventors") && !names().contains("The Long Signal")));
        // the chosen category is kept for the next opening
        assertTrue(com.velmevik.main.Utils.getStringsList("library_category_info").contains("serials"));
        activity.findViewById(R.id.filtersNavLl_MobileLibraryFrag).performClick();
        // The filter sheet is used twice: first the year filter row, then the 2020 row inside it,
        // which must leave exactly one title.
        clickRow(R.id.sheetRowsRv_MobileLibraryFrag, activity.getString(R.string.year_filter));
        clickRow(R.id.sheetRowsRv_MobileLibraryFrag, "2020");
        assertTrue(Program.waitFor(() -> names().size() == 1 && names().contains("Little Inventors")));
    }

    /**
     * Two characters must give no results, and five must give exactly one.
     */
    @Test
    public void job3SearchNeedsThreeCharacters() {
        open();
        activity.findViewById(R.id.searchTv_MobileLibraryFrag).performClick();
        EditText field = activity.findViewById(R.id.searchEt_MobileLibraryFrag);
        RecyclerView results = activity.findViewById(R.id.searchResultsRv_MobileLibraryFrag);
        field.setText("Qu");
        // Twenty waitFor calls whose condition already holds give the search whatever time waitFor
        // lets the program run, before the empty count is read.
        for (int i = 0; i < 20; i++) Program.waitFor(() -> true);
        assertEquals(0, results.getAdapter().getItemCount());
        field.setText("Quiet");
        assertTrue(Program.waitFor(() -> results.getAdapter().getItemCount() == 1));
    }

    /**
     * Switches to Series, waits for the title, then clicks its info view. The poster tile and the
     * row tile use different ids, so whichever is present is used.
     */
    private void openSeriesCard(String name) {
        activity.findViewById(R.id.titleLl_MobileLibraryFrag).performClick();
        clickRow(R.id.categoriesRv_MobileLibraryFrag, "Series");
        assertTrue(Program.waitFor(() -> names().contains(name)));
        View tile = tile(name);
        View info = tile.findViewById(R.id.infoTv_MobileLibraryPoster);
        (info != null ? info : tile.findViewById(R.id.infoTv_MobileLibraryRow)).performClick();
    }

    @Test
    public void job4TitleCardShowsDetailsAndSeasons() {
        open();
        openSeriesCard("Station Eleven Days");
        TextView title = activity.findViewById(R.id.cardTitleTv_MobileLibraryFrag);
        assertEquals("Station Eleven Days", title.getText().toString());
        RecyclerView episodes = activity.findViewById(R.id.cardEpisodesRv_MobileLibraryFrag);
        // The card's episode list must reach three items for this title, and the season label must
        // mention 1.
        assertTrue(Program.waitFor(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() == 3));
        TextView season = activity.findViewById(R.id.cardSeasonTv_MobileLibraryFrag);
        assertTrue(season.getText().toString().contains("1"));
    }

    /**
     * Clicks the first episode in the card. It then calls the player's end callback directly, as
     * the player would at the end of the episode, and waits for the next-episode dialog under tag
     * N.
     */
    @Test
    public void job5PlaysAnEpisodeInTheVodPlayer() throws Exception {
        open();
        openSeriesCard("Little Inventors");
        RecyclerView episodes = activity.findViewById(R.id.cardEpisodesRv_MobileLibraryFrag);
        assertTrue(Program.waitFor(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() == 4));
        list(R.id.cardEpisodesRv_MobileLibraryFrag).getChildAt(0).performClick();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof LibraryVideoFragment));
        // the end of episode 1 offers episode 2 with a countdown
        java.lang.reflect.Field player = LibraryVideoFragment.class.getDeclaredField("player");
        player.setAccessible(true);
        ((APPlayerImpl) player.get(Program.screen(activity))).getCallback().onVideoEnd();
        assertTrue(Program.waitFor(() -> Program.showing(activity, VodNextEpisodeDlgFragment.N)));
    }

    @Test
    public void job6LongTapMarksWatched() {
        open();
        // The long press opens the item's actions. findText searches the whole decor view, since
        // the action can sit outside the library fragment's views.
        tile("The Long Signal").performLongClick();
        TextView watched = findText(activity.getWindow().getDecorView(), activity.getString(R.string.anyplayer2_library_mark_as_watched));
        watched.performClick();
        assertTrue(Project.getProject().getDBManager().isRecentItemKnown(5001));
    }

    @Test
    public void job7NestedCatalogFromTheLibraryLinkAndItsFallback() {
        // The link is saved before open, so the first load already reads the nested catalogue;
        // Comedy appears as a tile and opens to exactly two titles.
        PlaylistSource.saveLibraryLink("https://new.media-service.example/library/DEMO0001/nested");
        open();
        assertTrue(names().contains("Comedy"));
        tile("Comedy").performClick();
        assertTrue(Program.waitFor(() -> names().contains("Quiet Harbour") && names().size() == 2));
        // a root in the provider's own format is not a nested catalog: the provider categories show
        PlaylistSource.saveLibraryLink("https://new.media-service.example/library/DEMO0001");
        // open starts the program again with the second link, after which the provider categories
        // must show again.
        open();
        assertTrue(names().contains("The Long Signal") || names().contains("Station Eleven Days"));
    }

    @Test
    public void job8AgeLimitAsksTheLibraryCode() {
        // A PIN exists, the session is not verified, and the age limit is set before open, so the
        // first load already hides the title rated 16+.
        AccessSettings.createMainPin("4321");
        AccessSettings.clearSessionVerified();
        Project.getProject().getDBManager().setSettingsValue("age_limit", "age_3");
        open();
        assertFalse("rated 16+ is hidden", names().contains("Northern Route"));
        activity.findViewById(R.id.filtersNavLl_MobileLibraryFrag).performClick();
        clickRow(R.id.sheetRowsRv_MobileLibraryFrag, activity.getString(R.string.anyplayer2_library_filter_age));
        // Choosing the age filter shows the PIN panel instead of changing the filter directly.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pinCl_MobileLibraryFrag).getVisibility());
    }

    @Test
    public void job9UnreadableCatalogShowsTheErrorAndRetry() {
        // Repeats open's steps inline, because open waits for catalogue names that an unreadable
        // catalogue never provides.
        PlaylistSource.saveLibraryLink("https://new.media-service.example/library/DEMO0001/content_version");
        Program.signedIn("DEMO0001");
        activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) != null));
        activity.openLibrary(false);
        assertTrue(Program.waitFor(() -> activity.findViewById(R.id.errorRetryTv_MobileLibraryFrag) != null
                && activity.findViewById(R.id.errorRetryTv_MobileLibraryFrag).getVisibility() == View.VISIBLE));
        // The link is changed before Retry, so the retry loads the nested catalogue and Comedy
        // appears.
        PlaylistSource.saveLibraryLink("https://new.media-service.example/library/DEMO0001/nested");
        activity.findViewById(R.id.errorRetryTv_MobileLibraryFrag).performClick();
        assertTrue(Program.waitFor(() -> names().contains("Comedy")));
    }

    /**
     * Depth-first search in child order. It returns the first TextView whose text matches exactly,
     * or null when nothing in the tree does.
     */
    private static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
