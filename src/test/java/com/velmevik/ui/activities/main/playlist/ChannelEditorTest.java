/*
 * Drives the channel editor (ConstructorFragment) and its embedded lists workspace end to end
 * under Robolectric. Every test starts through startWithoutLists, which signs in, loads the
 * channels, activates the account's lists and deletes them all. It then waits until the repository
 * is synced and empty, so no test sees lists left by another. Input comes from Program.key for
 * remote keys and from tap(withText(...)) for buttons found by their visible text. Results are
 * checked in the ChannelListsRepository singleton, EditorGroupsStore and ChannelsManager, with
 * Program.waitFor wherever screens or syncing change through posted work.
 */
package com.velmevik.ui.activities.main.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velmevik.R;
import com.velmevik.main.channelgroups.EditorGroupsStore;
import com.velmevik.main.channelgroups.OwnGroup;
import com.velmevik.main.channellists.ChannelListsRepository;
import com.velmevik.main.channellists.ChannelListsState;
import com.velmevik.main.channellists.UserChannelList;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.setup.SetupWizard;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;
import com.velmevik.ui.activities.main.dialogs.EditorExitDlgFragment;
import com.velmevik.ui.activities.main.playlist.channels.base.ChannelsBaseFragment;
import com.velmevik.ui.controls.recycler.FastRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 6: the channel editor and the user's channel lists, from the program's start, with the channel-lists stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class ChannelEditorTest {

    // Job 1: the three ways in.

    @Test
    public void theGuideGroupsRowOpensTheEditor() {
        MainActivity activity = startWithoutLists();
        // Clicks the loading screen's primary button each time it is present, and ends only once
        // the video screen is on top.
        assertTrue(Program.waitFor(() -> {
            View primary = Program.screen(activity).requireView().findViewById(R.id.primaryTv_ChannelsLoadingFrag);
            if (primary != null) primary.performClick();
            return Program.screen(activity) instanceof VideoFragment;
        }));
        Program.key(activity, KeyEvent.KEYCODE_DPAD_UP);       // the guide
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ChannelsBaseFragment));
        Program.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);     // the groups
        FastRecyclerView groups = Program.screen(activity).requireView().findViewById(R.id.itemsRv_GroupsCategoriesView);
        // Tries OK on each groups row in turn and stops as soon as one opens the editor;
        // waitFor(() -> true) lets the screen change run after each selection.
        for (int row = 0; row < groups.getAdapter().getItemCount()
                && !(Program.screen(activity) instanceof ConstructorFragment); row++) {
            groups.setCheckedPos(row);
            groups.selectCheckedItem();                         // OK on the row
            Program.waitFor(() -> true);
        }
        ConstructorFragment editor = editor(activity);
        // Entered from the guide, the editor opens with the lists workspace closed and "All
        // channels" shown.
        assertFalse(workspace(editor).isOpen());
        assertNotNull(withText(editor.requireView(), "All channels"));
    }

    @Test
    public void settingsOpenTheListsOverTheEditorAndBackClosesThem() {
        MainActivity activity = startWithoutLists();
        activity.openChannelListsFullScreen();
        ConstructorFragment editor = editor(activity);
        ChannelListsWorkspaceView lists = workspace(editor);
        // The settings route opens the workspace already open, in MANAGE mode, over the editor.
        assertTrue(lists.isOpen());
        assertEquals(ChannelListsWorkspaceView.Mode.MANAGE, lists.getMode());
        assertNotNull(withText(lists, "Provider list"));
        Program.key(activity, KeyEvent.KEYCODE_BACK);
        // BACK closes only the workspace; the editor stays on screen.
        assertFalse(lists.isOpen());
        assertTrue(Program.screen(activity) instanceof ConstructorFragment);
    }

    @Test
    public void theWizardStepGoesOnThroughNext() {
        MainActivity activity = startWithoutLists();
        // Starts the wizard so the setup variant of the editor can be opened.
        SetupWizard.begin(false);
        // went[0] records the first callback and went[1] the second; "Next" must run only the
        // second.
        boolean[] went = {false, false};
        activity.changeFragment(ConstructorFragment.forSetupChannelLists(true,
                () -> went[0] = true, () -> went[1] = true), "ConstructorFragment");
        ConstructorFragment editor = editor(activity);
        assertTrue(workspace(editor).isOpen());
        tap(withText(workspace(editor), "Next"));
        assertTrue(went[1]);
        assertFalse(went[0]);
        assertTrue(Program.waitFor(() -> !(Program.screen(activity) instanceof ConstructorFragment)));
    }

    // Job 2: edit, then save.

    @Test
    public void savingTheProviderListNamesANewActiveListOfTheShownChannels() {
        MainActivity activity = startWithoutLists();
        activity.openChannelEditorFullScreen();
        ConstructorFragment editor = editor(activity);
        // Ids are read before editing and in ChannelsManager order; the first of them is the
        // channel hidden below.
        List<Integer> all = channelIds();
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);   // opens "All channels"
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);    // actions of the first channel
        // Hiding the first channel is the change that saving has to keep.
        tap(withText(editor.requireView(), "Hide"));
        tap(editor.requireView().findViewById(R.id.saveBtn_ConstructorFrag));

        ChannelListsWorkspaceView lists = workspace(editor);
        // With no active list, saving asks for a name through the SAVE_EDITOR mode.
        assertEquals(ChannelListsWorkspaceView.Mode.SAVE_EDITOR, lists.getMode());
        name(lists, "Evening");
        tap(withText(lists, "OK"));

        assertTrue(Program.waitFor(() -> !(Program.screen(activity) instanceof ConstructorFragment)));
        UserChannelList saved = list("Evening");
        assertEquals(saved.getListId(), ChannelListsRepository.INSTANCE.activeListId());
        // The saved list holds every channel but the hidden first one, in the original order, and
        // the active list view rejects the hidden one.
        assertEquals(all.subList(1, all.size()), saved.getChannelIds());
        assertFalse(ChannelsManager.shared().activeListView().allows(all.get(0)));
        // The save counts as complete only once the repository has pushed it and reports synced.
        assertTrue(Program.waitFor(ChannelEditorTest::synced));
    }

    @Test
    public void savingAnActiveListReplacesItsChannelsWithoutAskingForAName() {
        MainActivity activity = startWithoutLists();
        List<Integer> all = channelIds();
        // "Kids", with the first three channels, is made active before the editor opens, so saving
        // replaces its channels instead of asking for a name.
        String id = ChannelListsRepository.INSTANCE.createAndActivateList("Kids", all.subList(0, 3));
        assertNotNull(id);
        activity.openChannelEditorFullScreen();
        ConstructorFragment editor = editor(activity);
        int sport = 0;
        while (!"Sport".equals(editor.groupsAdapter.getItem(sport).getTitle())) sport++;
        for (int i = 0; i < sport; i++) Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);    // actions of the group "Sport"
        tap(withText(editor.requireView(), "Move up"));       // above "News"
        ChannelListsWorkspaceView lists = workspace(editor);
        tap(editor.requireView().findViewById(R.id.saveBtn_ConstructorFrag));

        // Because a list is active, the workspace never opens for a name.
        assertFalse(lists.isOpen());
        assertTrue(Program.waitFor(() -> !(Program.screen(activity) instanceof ConstructorFragment)));
        // Moving the group swaps the first two of the list's three channels, and the third keeps
        // its place.
        List<Integer> expected = new ArrayList<>(List.of(all.get(1), all.get(0), all.get(2)));
        assertEquals(expected, list("Kids").getChannelIds());
    }

    @Test
    public void leavingWithChangesAsksAndDiscardKeepsTheOldState() {
        MainActivity activity = startWithoutLists();
        activity.openChannelEditorFullScreen();
        ConstructorFragment editor = editor(activity);
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        tap(withText(editor.requireView(), "Hide"));
        Program.key(activity, KeyEvent.KEYCODE_BACK);          // to the groups column
        Program.key(activity, KeyEvent.KEYCODE_BACK);          // asks
        // The exit dialog is found by the fragment tag "ConstructorExitChangesDlg".
        assertTrue(Program.waitFor(() -> Program.showing(activity, "ConstructorExitChangesDlg")));
        EditorExitDlgFragment dialog = (EditorExitDlgFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ConstructorExitChangesDlg");
        tap(withText(dialog.requireDialog().getWindow().getDecorView(), "Discard"));
        assertTrue(Program.waitFor(() -> !(Program.screen(activity) instanceof ConstructorFragment)));
        // Discard leaves no lists and every channel still shown.
        assertTrue(ChannelListsRepository.INSTANCE.state().getSnapshot().getLists().isEmpty());
        for (ChannelItem channel : ChannelsManager.shared().getChannels()) assertTrue(channel.getShow());
    }

    @Test
    public void anOwnGroupIsNamedOnItsScreenAndCollectsMarkedChannels() {
        MainActivity activity = startWithoutLists();
        activity.openChannelEditorFullScreen();
        ConstructorFragment editor = editor(activity);
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);    // actions of "All channels"
        tap(withText(editor.requireView(), "New group"));
        // The name is set directly on nameEt, without typing, before the screen's save button.
        editor.nameEt.setText("Mine");
        tap(editor.saveBtn);
        // Exactly one own group must exist, which also checks that nothing was created twice.
        assertEquals(1, EditorGroupsStore.ownGroups().size());
        OwnGroup own = EditorGroupsStore.ownGroups().get(0);
        assertEquals("Mine", own.getTitle());

        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);   // opens "All channels"
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The action label carries the group title in curly quotes; it adds the checked first
        // channel.
        tap(withText(editor.requireView(), "Add to “Mine”"));
        assertEquals(List.of(channelIds().get(0)), EditorGroupsStore.ownGroup(own.getId()).getChannels());
    }

    // Job 3: the user's lists.

    @Test
    public void listsAreCreatedRenamedDuplicatedDeletedActivatedAndSynced() {
        MainActivity activity = startWithoutLists();
        activity.openChannelListsFullScreen();
        ConstructorFragment editor = editor(activity);
        ChannelListsWorkspaceView lists = workspace(editor);

        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);   // actions of the provider row
        tap(withText(lists, "New list"));
        name(lists, "Sport");
        tap(withText(lists, "OK"));
        // The new list becomes the workspace's selected list.
        assertEquals(list("Sport").getListId(), lists.getSelectedListId());

        tap(withText(lists, "Rename"));
        name(lists, "Football");
        tap(withText(lists, "OK"));
        tap(withText(lists, "Duplicate"));
        // Duplicate appends " (copy)" to the source list's title.
        assertNotNull(list("Football (copy)"));

        Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);     // the copy
        assertEquals(list("Football (copy)").getListId(), lists.getSelectedListId());
        tap(withText(lists, "Delete"));
        tap(withText(lists, "Delete"));                        // the confirmation
        assertNull(find("Football (copy)"));

        Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);     // from the provider row to "Football"
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);   // its actions
        tap(withText(lists, "Make active"));
        assertFalse(lists.isOpen());
        assertEquals(list("Football").getListId(), ChannelListsRepository.INSTANCE.activeListId());
        // Activating the new empty list makes the editor edit no channels at all.
        assertTrue(editor.channelsAllList.isEmpty());          // the editor now edits the empty list
        assertTrue(Program.waitFor(ChannelEditorTest::synced));

        // A restart reads the lists back from the server.
        ChannelListsRepository.INSTANCE.deactivate();
        assertNull(find("Football"));
        Program.start();
        account();
        // After the restart, account() reopens the lists, and the wait ends only when "Football"
        // has come back and syncing is done.
        assertTrue(Program.waitFor(() -> find("Football") != null && synced()));
        assertEquals(list("Football").getListId(), ChannelListsRepository.INSTANCE.activeListId());
    }

    @Test
    public void markedChannelsAreAddedToAListOnceAndRemovedFromIt() {
        MainActivity activity = startWithoutLists();
        // Created with null channels, the list starts empty.
        String id = ChannelListsRepository.INSTANCE.createList("News", null);
        assertNotNull(id);
        activity.openChannelEditorFullScreen();
        ConstructorFragment editor = editor(activity);
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The second CENTER, now inside the channels, marks the first channel.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);   // marks the first channel
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        tap(withText(editor.requireView(), "Add to a list"));
        ChannelListsWorkspaceView lists = workspace(editor);
        assertEquals(ChannelListsWorkspaceView.Mode.PICKER, lists.getMode());
        tap(withText(lists, "News"));
        int first = channelIds().get(0);
        assertEquals(List.of(first), list("News").getChannelIds());
        // The editor's toast reports the count of added channels.
        assertTrue(((TextView) editor.requireView().findViewById(R.id.toastTv_ConstructorFrag))
                .getText().toString().startsWith("1 added"));

        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        tap(withText(editor.requireView(), "Add to a list"));
        tap(withText(lists, "News"));
        // Adding a channel the list already has leaves one member and reports "already has"
        // instead of adding a duplicate.
        assertEquals(List.of(first), list("News").getChannelIds());
        assertTrue(((TextView) editor.requireView().findViewById(R.id.toastTv_ConstructorFrag))
                .getText().toString().contains("already has"));

        activity.openChannelListsFullScreen();
        // A fresh editor lookup is needed because openChannelListsFullScreen shows a new editor
        // screen.
        ChannelListsWorkspaceView manage = workspace(editor(activity));
        Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);     // "News"
        tap(withText(manage, "Channels in the list"));
        assertNotNull(withText(manage, channelTitle(first)));
        // CENTER on a member row of "Channels in the list" removes that channel.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);   // removes the first member
        assertTrue(list("News").getChannelIds().isEmpty());
    }

    @Test
    public void theChannelsSettingsPageOpensTheListsToNameMakeActiveAndSync() {
        MainActivity activity = startWithoutLists();
        List<Integer> all = channelIds();
        String kids = ChannelListsRepository.INSTANCE.createList("Kids", null);
        // "Kids" gets the first two channels, so the third tells an allowed channel apart from a
        // rejected one.
        ChannelListsRepository.INSTANCE.addChannels(kids, all.subList(0, 2));
        assertTrue(activity.openSettingsDrawer());
        View settings = activity.findViewById(R.id.settingsDrawerHost_MainAct);
        // The drawer slides and posts work, so the clock is advanced before each key.
        settle();
        Program.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);     // the sections
        settle();
        Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);     // Channels
        assertTrue(Program.waitFor(() -> withText(settings, "Channel lists") != null));
        tap(withText(settings, "Channel lists"));
        ChannelListsWorkspaceView lists = workspace(editor(activity));
        assertEquals(ChannelListsWorkspaceView.Mode.MANAGE, lists.getMode());

        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);   // actions of the provider row
        tap(withText(lists, "New list"));
        ((EditText) activity.getWindow().getDecorView().findFocus()).append("Evening");
        tap(withText(lists, "OK"));
        assertNotNull(list("Evening"));

        Program.key(activity, KeyEvent.KEYCODE_DPAD_UP);       // "Kids"
        assertEquals(kids, lists.getSelectedListId());
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        tap(withText(lists, "Make active"));
        assertEquals(kids, ChannelListsRepository.INSTANCE.activeListId());
        assertTrue(ChannelsManager.shared().activeListView().allows(all.get(1)));
        // With "Kids" active, channel index 1 is allowed but index 2 is not.
        assertFalse(ChannelsManager.shared().activeListView().allows(all.get(2)));

        assertTrue(Program.waitFor(ChannelEditorTest::synced));
        // The time of the last sync is kept so that "Sync now" can be proven by a strictly later
        // time.
        long synced = ChannelListsRepository.INSTANCE.state().getLastSyncMs();
        activity.openChannelListsFullScreen();
        ChannelListsWorkspaceView again = workspace(editor(activity));
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        tap(withText(again, "Sync now"));
        assertTrue(Program.waitFor(() -> synced() && ChannelListsRepository.INSTANCE.state().getLastSyncMs() > synced));
    }

    // The rules the jobs rest on.

    @Test
    public void tenListsAreTheLimitAndABlankNameCreatesNothing() {
        MainActivity activity = startWithoutLists();
        // Ten lists fill the limit, and each creation must succeed.
        for (int i = 1; i <= 10; i++) assertNotNull(ChannelListsRepository.INSTANCE.createList("L" + i, null));
        activity.openChannelListsFullScreen();
        ChannelListsWorkspaceView lists = workspace(editor(activity));
        Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);     // "L1"
        tap(withText(lists, "Duplicate"));
        // Duplicating an eleventh list is refused with a message, and the count stays at 10.
        assertNotNull(withText(lists, "You can keep up to 10 lists"));
        assertEquals(10, ChannelListsRepository.INSTANCE.state().getSnapshot().getLists().size());
        tap(withText(lists, "OK"));

        // Deleting one list frees a slot; the wait lets the workspace refresh before the next tap.
        ChannelListsRepository.INSTANCE.deleteList(list("L10").getListId());
        Program.waitFor(() -> true);
        tap(withText(lists, "New list"));
        // A name of spaces is treated as blank: nothing is created, the count stays at 9 and the
        // name box remains open.
        name(lists, "   ");
        tap(withText(lists, "OK"));
        assertEquals(9, ChannelListsRepository.INSTANCE.state().getSnapshot().getLists().size());
        assertNotNull(withText(lists, "Cancel"));           // the name box stays open
    }

    @Test
    public void downOntoTheLastRowChecksItAndOnlyTheNextDownLeavesTheColumn() {
        MainActivity activity = startWithoutLists();
        activity.openChannelEditorFullScreen();
        ConstructorFragment editor = editor(activity);
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);   // opens "All channels"
        // The last index is count - 1, so that many DOWN presses from row 0 reach it.
        int last = editor.channelsAdapter.getItemCount() - 1;
        for (int i = 0; i < last; i++) Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(last, editor.channelsRv.getCheckedPos());
        // DOWN onto the last row only checks it, and focus stays in the channels control.
        assertEquals(ConstructorFragment.CHANNELS_UI, editor.uiControlManager.getCurrentControlId());
        Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // Only the next DOWN moves focus to the save control.
        assertEquals(ConstructorFragment.SAVE_UI, editor.uiControlManager.getCurrentControlId());

        Program.key(activity, KeyEvent.KEYCODE_DPAD_UP);       // back to the channels
        Program.key(activity, KeyEvent.KEYCODE_BACK);          // to the groups column
        last = editor.groupsAdapter.getItemCount() - 1;
        for (int i = 0; i < last; i++) Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // The groups column follows the same rule, and its extra DOWN leads to the back control.
        assertEquals(ConstructorFragment.GROUPS_UI, editor.uiControlManager.getCurrentControlId());
        Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(ConstructorFragment.BACK_UI, editor.uiControlManager.getCurrentControlId());
    }

    //----------------------------------------------------------------------------------------------

    /** Live TV for the demo account, its channels loaded and no user lists on the stand-in. */
    private static MainActivity startWithoutLists() {
        Program.signedIn("DEMO0001");
        // markDone skips the setup wizard, so the start goes straight to live TV.
        SetupWizard.markDone();
        MainActivity activity = Program.start();
        // Channels must be loaded before the lists are touched, since the tests index into them.
        assertTrue(Program.waitFor(() -> !ChannelsManager.shared().getChannels().isEmpty()));
        account();
        // The first sync must finish so that the deletions below apply to the lists loaded from
        // the server.
        assertTrue(Program.waitFor(ChannelEditorTest::synced));
        for (UserChannelList list : ChannelListsRepository.INSTANCE.state().getSnapshot().getLists()) {
            ChannelListsRepository.INSTANCE.deleteList(list.getListId());
        }
        // Clears the active-list choice so that no channel stays filtered.
        ChannelListsRepository.INSTANCE.deactivateList();
        // Waits for both an empty snapshot and a finished sync, so the deletions have reached the
        // server before the test goes on.
        assertTrue(Program.waitFor(() -> synced()
                && ChannelListsRepository.INSTANCE.state().getSnapshot().getLists().isEmpty()));
        return activity;
    }

    /** The lists of the signed-in account (the program's start does not open them yet). */
    private static void account() {
        // Loads the lists of this account into the repository; find sees nothing until this runs.
        ChannelListsRepository.INSTANCE.activate("DEMO0001");
    }

    private static boolean synced() {
        ChannelListsState state = ChannelListsRepository.INSTANCE.state();
        // Synced means no sync is running, nothing is pending and at least one sync has finished,
        // since lastSyncMs stays 0 until the first one.
        return !state.getSyncing() && state.getPendingChanges() == 0 && state.getLastSyncMs() > 0;
    }

    private static List<Integer> channelIds() {
        List<Integer> ids = new ArrayList<>();
        // Order follows ChannelsManager, which the tests rely on when they index into it.
        for (ChannelItem channel : ChannelsManager.shared().getChannels()) ids.add(channel.getId());
        return ids;
    }

    private static String channelTitle(int id) {
        // Returns null when no channel has the id.
        for (ChannelItem channel : ChannelsManager.shared().getChannels()) if (channel.getId() == id) return channel.getTitle();
        return null;
    }

    private static UserChannelList find(String title) {
        for (UserChannelList list : ChannelListsRepository.INSTANCE.state().getSnapshot().getLists()) {
            // The first list with an equal title wins; null means none matched.
            if (list.getTitle().equals(title)) return list;
        }
        return null;
    }

    private static UserChannelList list(String title) {
        UserChannelList list = find(title);
        // The title doubles as the failure message when the list is missing.
        assertNotNull(title, list);
        return list;
    }

    private static ConstructorFragment editor(MainActivity activity) {
        // Waits for the view as well as the fragment, because callers use requireView right away.
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ConstructorFragment
                && Program.screen(activity).getView() != null));
        return (ConstructorFragment) Program.screen(activity);
    }

    private static ChannelListsWorkspaceView workspace(ConstructorFragment editor) {
        // The workspace is looked for only among the root layout's direct children; an
        // AssertionError is thrown when it is absent.
        ViewGroup root = editor.requireView().findViewById(R.id.rootCl_ConstructorFrag);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ChannelListsWorkspaceView) return (ChannelListsWorkspaceView) root.getChildAt(i);
        }
        throw new AssertionError("no lists workspace");
    }

    private static void name(ChannelListsWorkspaceView lists, String text) {
        // The first visible EditText in the workspace is taken as its name box.
        EditText field = (EditText) first(lists, EditText.class);
        assertNotNull(field);
        field.setText(text);
    }

    /** Lets the settings drawer's slides and posted work finish. */
    private static void settle() {
        // Advances the main looper's clock by one second, which runs delayed as well as posted
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tap(View view) {
        assertNotNull(view);
        view.performClick();
        // One waitFor pass lets the work posted by the click run before the test reads state.
        Program.waitFor(() -> true);
    }

    /** The shown view whose text is [text] (its clickable parent row when it has one). */
    private static View withText(View root, String text) {
        // Hidden subtrees are skipped, so buttons of screens or panels that are not shown never
        // match.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            View view = root;
            // Climbs from the matching text to its nearest clickable ancestor, stopping at the
            // window root; if no ancestor is clickable, the text view itself is returned.
            while (!view.isClickable() && view.getParent() instanceof View && view != root.getRootView()) {
                view = (View) view.getParent();
            }
            return view.isClickable() ? view : root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children are scanned from last to first, and later children are drawn over earlier
            // ones, so when two views share a text the one on top is found.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View first(View root, Class<?> type) {
        if (root.getVisibility() != View.VISIBLE) return null;
        // Depth-first in child order over visible views, so the earliest matching view in layout
        // order wins.
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Issue 34: the drawn keyboards and the search results take taps as OK.

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    public void tappedKeysTypeTheNameAndTheSearchAndATappedResultIsMarked() {
        MainActivity activity = startWithoutLists();
        activity.openChannelEditorFullScreen();
        ConstructorFragment editor = editor(activity);
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);    // actions of "All channels"
        tap(withText(editor.requireView(), "New group"));
        // Tapping "я" types it into the name, and "✓" confirms, creating a group with that title.
        tap(withText(editor.nameKbdKv, "я"));
        tap(withText(editor.nameKbdKv, "✓"));
        assertTrue(EditorGroupsStore.ownGroups().stream().anyMatch(group -> group.getTitle().equals("я")));

        Program.key(activity, KeyEvent.KEYCODE_SEARCH);
        tap(withText(editor.searchKbdKv, "f"));
        tap(withText(editor.searchKbdKv, "i"));
        // Typing "f" then "i" narrows the search results to two.
        assertEquals(2, editor.searchRv.getAdapter().getItemCount());
        tap(withText(editor.searchRv, "Film Club"));
        // Tapping a result marks that channel; the selected ids are mapped to titles for the
        // check.
        assertEquals(List.of("Film Club"), editor.channelsAdapter.getSelectedIds().stream().map(ChannelEditorTest::channelTitle).toList());
    }
}
