/*
 * Holds the in-memory channel catalogue (allList) and the filtered list for the current group
 * (currentList), with the cursor positions into it, and persists the checked channel and the
 * current group through the DB manager. getChannelsStart reloads allList and bumps
 * playlistRevision, which resets the ordering cache, the numbering gate and the list-build gate.
 * getChannelsByGroup then rebuilds currentList from allList using settings, search, the active
 * user list and the editor's own groups, and falls back to all channels when a group comes out
 * empty. Playlist fetches are tracked by PlaylistFetchRegistry request ids, walk the domain list
 * with retries, reload the catalogue on commit and post results to callbacks on the main thread.
 * EPG for the current channel is read on a single-thread executor and handed back to the main
 * thread as a snapshot.
 */
package com.velmevik.main.managers;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.channelgroups.ChannelGroupTitles;
import com.velmevik.main.channelgroups.ChannelGroupsRevision;
import com.velmevik.main.channelgroups.ChannelNumbersGate;
import com.velmevik.main.channelgroups.ChannelOrderCache;
import com.velmevik.main.channelgroups.EditorGroupsStore;
import com.velmevik.main.channelgroups.OwnGroup;
import com.velmevik.main.channellists.ActiveListMembership;
import com.velmevik.main.channellists.ChannelListsRepository;
import com.velmevik.main.channellists.UserChannelList;
import com.velmevik.main.db.DatabaseManager;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.GroupItem;
import com.velmevik.main.dto.RecentChannelItem;
import com.velmevik.main.dto.StringIntItem;
import com.velmevik.main.dto.StringStringItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.playlist.PlaylistFetchPlan;
import com.velmevik.main.playlist.PlaylistSource;
import com.velmevik.main.playlist.SourceCatalogScope;
import com.velmevik.main.playlist.SourceCatalogSnapshot;
import com.velmevik.main.playlist.SourceCatalogView;
import com.velmevik.main.start.NewChannelsPolicy;
import com.velmevik.main.start.NewChannelsStore;
import com.velmevik.ui.activities.main.home.AutoStart;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChannelsManager {

	public static final String TAG = "ChannelsManager";

	/**
	 * Created lazily by shared(), which is synchronized so two threads racing on the first call
	 * still end up with one instance.
	 */
	private static ChannelsManager self = null;

	/**
	 * Modes for saveCurrentChannelHome: FAVORITES writes favorites_channels as the current group,
	 * while RECENTS and CHANNELS switch current_group to the channel's own group unless the
	 * current group is all channels.
	 */
	public static int GROUP_MODE_FAVORITES = 1;
	public static int GROUP_MODE_CHANNELS = 2;
	public static int GROUP_MODE_RECENTS = 3;

	/**
	 * allList is the whole shown catalogue, replaced by getChannelsStart and searched by id and by
	 * number; currentList is rebuilt by getChannelsByGroup from the same ChannelItem objects, and
	 * every position below indexes into it.
	 */
	List<ChannelItem> allList;
	List<ChannelItem> currentList;

	/**
	 * previousPos of -1 means no previous channel. currentPos is set to -1 by getChannelsByGroup
	 * when the checked channel is not in currentList, and getCurrentChannel then falls back to the
	 * checked id. selectedPos is a separate cursor that getSelectedChannel reads without any
	 * fallback.
	 */
	int previousPos = -1;
	int currentPos = 0;
	int selectedPos = 0;

	/**
	 * Incremented on every successful catalogue reload and passed as a key to the gates and
	 * caches, so anything they computed for an older catalogue no longer matches.
	 */
	private long playlistRevision;
	/**
	 * Invalidated on every list build and reload, and armed by applyAutomaticReplacement so that
	 * the next start() can skip rebuilding a list that was just built for the same checked channel
	 * and revision.
	 */
	private final ChannelsListBuildGate listBuildGate = new ChannelsListBuildGate();
	private final ChannelOrderCache<ChannelItem> orderCache = new ChannelOrderCache<>();
	/**
	 * Lets ensureChannelNumbers skip renumbering unless the gate accepts the current
	 * playlistRevision.
	 */
	private final ChannelNumbersGate numbersGate = new ChannelNumbersGate();

	public interface IChannelManagerCallback {
		void onDone();
		void showWrongDlg(String title, String text);
	}
	
	/**
	 * Synchronized so the null check and the creation happen together.
	 */
	public static synchronized ChannelsManager shared() {
		if (self == null) {
			self = new ChannelsManager();
		}
		return self;
	}

	/**
	 * Written on the main thread by publishCurrentTVPrograms and read by the getters; readers copy
	 * the reference once, so channelId and list always come from the same snapshot.
	 */
	private volatile TVProgramsSnapshot tvPrograms;

	/**
	 * One worker thread, so EPG reads queue in order instead of running in parallel; main posts
	 * EPG publishing and fetch callbacks onto the main looper.
	 */
	private final ExecutorService epgPrefetch = Executors.newSingleThreadExecutor();
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Key of the EPG read in flight, set in fetchCurrentTVPrograms and cleared by
	 * publishCurrentTVPrograms when the matching read lands; CurrentEpgPrefetchPolicy uses it to
	 * avoid queueing a duplicate.
	 */
	private int prefetchChannelId;
	private int prefetchLimit;
	/**
	 * Tracks fetch requests: it issues ids, lets a second caller join a running fetch, supersedes
	 * older ones, and produces the terminal result once a request ends.
	 */
	private final PlaylistFetchRegistry fetchRegistry = new PlaylistFetchRegistry();

	/**
	 * Returns the cached list only when the snapshot belongs to channelId; an id of 0 gets null,
	 * and the snapshot's limit is not compared here.
	 */
	private List<TVProgramItem> tvProgramsSnapshotFor(int channelId) {
		TVProgramsSnapshot s = tvPrograms;
		if (s == null || channelId == 0 || s.channelId != channelId) {
			return null;
		}
		return s.list;
	}
	
	/**
	 * Memory-only getter — NEVER touches the database.
	 * Returns the last EPG snapshot produced by {@link #fetchCurrentTVPrograms}.
	 */
	public List<TVProgramItem> getCurrentTVPrograms() {
		ChannelItem currentChannel = getCurrentChannel();
		if (currentChannel == null) return null;
		return tvProgramsSnapshotFor(currentChannel.getId());
	}
	
	/**
	 * With a positive limit, a matching snapshot is returned whatever limit it was read with; for
	 * example, a snapshot read with 20 answers a request with limit 5. With limit 0 or below, or
	 * when no snapshot matches, the programmes are read synchronously through TVProgramManager.
	 */
	public List<TVProgramItem> getTVPrograms(ChannelItem channel, int limit) {
		if (limit > 0) {
			List<TVProgramItem> cached = tvProgramsSnapshotFor(channel.getId());
			if (cached != null) {
				return cached;
			}
		}
		return getTVProgramsData(channel, limit);
	}

	/**
	 * Inside the list, returns currentList[currentPos]. Outside it, returns the checked channel
	 * looked up in allList, which may belong to another group; with no checked id it returns the
	 * first entry of currentList, or null when that list is empty.
	 */
	public ChannelItem getCurrentChannel() {
		if (currentList == null) {
			return null;
		}
		if (currentPos < 0 || currentPos >= currentList.size()) {
			// Cursor is outside the displayed group: fall back to the checked channel,
			// persisted by id and valid across groups.
			int id = Project.getProject().getDBManager().getCheckedChannelId();
			return (id != 0) ? getChannelById(id)
					: (currentList.isEmpty() ? null : currentList.get(0));
		}
		return currentList.get(currentPos);
	}

	/**
	 * Unlike getCurrentChannel there is no fallback: an out-of-range selectedPos gives null.
	 */
	public ChannelItem getSelectedChannel() {
		if (currentList == null) {
			return null;
		}
		if (selectedPos >= currentList.size() || selectedPos < 0) {
			return null;
		}
		return currentList.get(selectedPos);
	}

	public ChannelItem getPreviousChannel() {
		if ((previousPos != -1) && (currentList != null) && (previousPos < getChannelsQty())) {
			return currentList.get(previousPos);
		} else {
			return null;
		}
	}

	/**
	 * False while currentPos is -1, even though getCurrentChannel may still resolve the checked
	 * channel by id at that point.
	 */
	public boolean hasCurrentChannel() {
		return (currentPos >= 0) && (currentPos < getChannelsQty());
	}

	public ChannelItem getChannelByPos(int pos) {
		if (currentList == null) {
			return null;
		}
		if (pos >= currentList.size()) {
			return null;
		}
		return currentList.get(pos);
	}
	
	public int getCurrentPos() {
		return currentPos;
	}

	public int getSelectedPos() {
		return selectedPos;
	}
	
	/**
	 * Linear scan of the whole catalogue; with duplicate ids the first one in allList wins.
	 */
	public ChannelItem getChannelById(int id) {
		if (allList == null) {
			return null;
		}
		for (int i = 0;i < allList.size();i++) {
			ChannelItem channel = allList.get(i);
			if (channel.getId() == id) {
				return channel;
			}
		}		
		return null;
	}

	/**
	 * Position within the group list only; -1 when the list has not been built or the channel was
	 * filtered out of it.
	 */
	public int getChannelPosById(int id) {
		if (currentList == null) {
			return -1;
		}
		for (int i = 0;i < currentList.size();i++) {
			ChannelItem channel = currentList.get(i);
			if (channel.getId() == id) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Numbers are refreshed first so the lookup uses the current catalogue's numbering; the match
	 * is on the exact string, so "12" finds the channel numbered 12.
	 */
	public ChannelItem getChannelByNumUIStr(String numUIStr) {
		if ((allList == null) || (numUIStr == null)) {
			return null;
		}
		ensureChannelNumbers();
		for (ChannelItem channel : allList) {
			if (numUIStr.equals(channel.getNumUIStr())) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Toggles by reading the current favourite flag and delegating to the two-argument form.
	 */
	public ChannelItem setFavoriteChannelAll(int channelId) {
		ChannelItem c = getChannelById(channelId);
		if (c == null) {
			return null;
		}
		boolean favorite = !c.isFavorite();
		return setFavoriteChannelAll(channelId, favorite);
	}	

	/**
	 * Changes the object held in allList; currentList holds the same objects, so the group list
	 * sees the change without a rebuild.
	 */
	public ChannelItem setFavoriteChannelAll(int channelId, boolean favorite) {
		ChannelItem c = getChannelById(channelId);
		if (c == null) {
			return null;
		}
		c.setFavorite(favorite);
		return c;
	}	

	public ChannelItem setPasswordChannelAll(int channelId, String password) {
		ChannelItem c = getChannelById(channelId);
		if (c == null) {
			return null;
		}
		c.setPassword(password);
		return c;
	}
	
	private UserChannelList activeList() {
		return activeListView().getList();
	}

	/**
	 * Built fresh from the repository snapshot on every call; a null list or null id set is
	 * treated by the callers as no active list, with no restriction.
	 */
	public ActiveListMembership activeListView() {
		return ActiveListMembership.from(ChannelListsRepository.INSTANCE.state().getSnapshot());
	}

	public boolean isChannelVisibleInActiveList(int channelId) {
		return activeListView().allows(channelId);
	}

	/**
	 * Keeps the user list's id order and silently drops ids that are missing from allList.
	 */
	private List<ChannelItem> channelsForActiveList(UserChannelList list) {
		List<ChannelItem> out = new ArrayList<>(list.getChannelIds().size());
		for (int id : list.getChannelIds()) {
			ChannelItem channel = getChannelById(id);
			if (channel != null) {
				out.add(channel);
			}
		}
		return out;
	}

	/**
	 * Public reload path; the icon reconciliation runs with false, while the commit paths pass
	 * false here and run their own sync with true.
	 */
	public void getChannelsStart(String fromStr) {
		getChannelsStart(fromStr, true);
	}

	/**
	 * Channels and the source scope are read inside one transaction so both reflect the same
	 * database state; without a database handle, channels still load and an empty scope is used.
	 * Afterwards persisted history is cleaned against the loaded rows, and SourceCatalogView.shown
	 * decides which channels make it into allList.
	 */
	private void getChannelsStart(String fromStr, boolean reconcileIcons) {
		final List<ChannelItem> loaded;
		final SourceCatalogScope scope;
		try {
			DatabaseManager database = Project.getProject().getDatabase();
			SQLiteDatabase db = database == null
					? null : database.getDB();
			if (db == null) {
				loaded = Project.getProject().getDBManager().getChannels();
				scope = new SourceCatalogScope(new ArrayList<>(), new ArrayList<>());
			} else { db.beginTransactionNonExclusive();
				try { loaded = Project.getProject().getDBManager().getChannels();
					scope = SourceCatalogSnapshot.read(db);
					db.setTransactionSuccessful();
				} finally { db.endTransaction(); } }
		} catch (RuntimeException unreadable) {
			// Keep the previous visible catalogue.
			L.log(TAG, "getChannelsStart(): Error! : source snapshot unreadable : keep previous : ex = " + unreadable.getClass().getSimpleName(), "Channels", 4);
			// The previous allList is kept (or an empty one is created if nothing was ever loaded)
			// and playlistRevision is not bumped, so caches built for that list stay valid.
			if (allList == null) allList = new ArrayList<>();
			return;
		}
		ChannelHistory.cleanUpPersistedHistory(loaded);
		allList = SourceCatalogView.shown(loaded, scope);

		// The revision is bumped before the gates and cache are cleared; every consumer keys on
		// it, so none of them reuses data from the old catalogue.
		playlistRevision++;
		listBuildGate.invalidate();
		orderCache.clear();

		L.log(TAG, "getChannelsStart(): from " + fromStr + " : size = " + allList.size(), "Channels");

		if (reconcileIcons) {
			Project.getProject().getImageManager().syncChannelIcons(allList, false);
		}
	}

	/**
	 * Numbering runs only when numbersGate.claim accepts the current playlistRevision, so repeated
	 * calls for an unchanged catalogue can skip the pass.
	 */
	public void ensureChannelNumbers() {
		if (allList == null) {
			return;
		}
		if (!numbersGate.claim(playlistRevision)) {
			return;
		}
		assignChannelNumbers();
	}

	/**
	 * Numbers are 1-based and follow group order rather than playlist order: groups A with two
	 * channels then B with one give A's channels "1" and "2" and B's channel "3".
	 */
	private void assignChannelNumbers() {
		if (allList == null) {
			return;
		}
		int n = 0;
		for (ChannelItem channel : orderedByGroups(allList)) {
			n++;
			channel.setNumUIStr(String.valueOf(n));
		}
	}

	/**
	 * Returns the live list, not a copy; callers that change it change the catalogue.
	 */
	public List<ChannelItem> getChannels() {
		if (allList == null) {
			return new ArrayList<>();
		}
		return allList;
	}

	public List<ChannelItem> getCurrentChannels() {
		if (currentList == null) {
			return new ArrayList<>();
		}
		return currentList;
	}

	public void getChannelsByGroup() {
		String group = Project.getProject().getDBManager().getSettingsValue("current_group");
		getChannelsByGroup(group);
	}

	/**
	 * Builds currentList for a group tag and moves the cursors to the checked channel when it is
	 * in the result. Rebuilding drives most other operations here, since cursors, selection and
	 * checked-channel persistence all follow from its result.
	 */
	public void getChannelsByGroup(String group) {
		// An explicit rebuild cancels any armed gate, so start() does not reuse a list built
		// before this one.
		listBuildGate.invalidate();
		final String requestedGroup = group;
		if (Utils.isEmpty(group)) {
			L.log(TAG, "getChannelsByGroup(): Error! : group = null -> ALL_CHANNELS", "Channels", 4);
			group = "Все каналы";
		}
		// The search text is lowercased once; a non-empty searching_fail setting turns off search
		// matching, and any search text forces the all-channels group so the search covers every
		// visible channel.
		String searchStr = Project.getProject().getPreferences().getString("current_search").toLowerCase();
		boolean searchingSuccess = Utils.isEmpty(Project.getProject().getDBManager().getSettingsValue("searching_fail"));
		if (!Utils.isEmpty(searchStr)) {
			L.log(TAG, "getChannelsByGroup(): SEARCH : group = " + requestedGroup + " -> ALL_CHANNELS : searchStr = " + searchStr, "Channels");
			group = "Все каналы";
		}
		int checkedChannelId = Project.getProject().getDBManager().getCheckedChannelId();
		boolean needPassword = Project.getProject().getDBManager().isNeedPasswordMain();
		// Used as the hidden list: channels whose group appears in it are skipped below.
		List<String> groupsTitlesHide = Project.getProject().getDBManager().getGroupsTitlesShow();
		List<String> groupsTitlesPassword = Project.getProject().getDBManager().getPasswordsGroups();
		final String allGroup = "Все каналы";
		if (allList != null) {
			L.log(TAG, "getChannelsByGroup(): #1 : group = " + requestedGroup + " -> " + group + " : checkedChannelId = " + checkedChannelId + " : needPassword = " + needPassword + " : all channels size = " + allList.size(), "Channels");
		} else {
			L.log(TAG, "getChannelsByGroup(): #2 : group = " + requestedGroup + " -> " + group + " : checkedChannelId = " + checkedChannelId + " : needPassword = " + needPassword + " : all channels size = 0", "Channels");
		}
		// Position of the checked channel in the new list, or -1 when it is not in it.
		int selectedCheckedChannelPos = -1;
		currentList = new ArrayList<>();
		ActiveListMembership activeMembership = activeListView();
		UserChannelList activeList = activeMembership.getList();
		Set<Integer> activeIds = activeMembership.getIds();
		// Set only when the tag names an editor's own group; turned into a set for quick
		// membership tests in the loop.
		OwnGroup ownGroup = EditorGroupsStore.ownGroup(group);
		Set<Integer> ownIds = ownGroup == null ? null : new HashSet<>(ownGroup.getChannels());
		Set<String> newTitles = group.contentEquals("new_channels") ? newChannelsTitles() : null;
		// Recents keep the database order and pass only through the history filter and the active
		// list; the password, hidden-group and show checks below are not applied to them.
		if (group.contentEquals("recent_channels")) {
			List<RecentChannelItem> recentsList = Project.getProject().getDBManager().getRecentChannels();
			ChannelHistory.Filter filter = ChannelHistory.filter();
			for (RecentChannelItem channel : recentsList) {
				ChannelItem channelItem = getChannelById(channel.getId());
				if ((channelItem != null) && filter.allows(channelItem)) {
					if (activeIds != null && !activeIds.contains(channelItem.getId())) {
						continue;
					}
					currentList.add(channelItem);
					if (channelItem.getId() == checkedChannelId) {
						selectedCheckedChannelPos = currentList.size() - 1;
					}
				}
			}
		} else {
			if (allList != null) {
				List<ChannelItem> source = allList;
				// All channels come in the active user list's order when one exists, otherwise in
				// group order; every other group scans allList in playlist order.
				if (group.contentEquals(allGroup)) {
					source = activeList != null ? channelsForActiveList(activeList) : orderedByGroups(allList);
				}
				for (ChannelItem channel : source) {
					// A channel is dropped when its group is locked while a password is required,
					// when its group is hidden, when its show flag is off, or when the active list
					// excludes it.
					if (isGroupBlocked(needPassword, groupsTitlesPassword, channel.getGroup())) {
						continue;
					}
					if (groupsTitlesHide.contains(channel.getGroup())) {
						continue;
					}
					if (!channel.getShow()) {
						continue;
					}
					if (activeIds != null && !activeIds.contains(channel.getId())) {
						continue;
					}
					// When search text is present but searching_fail is set, this falls through to
					// the group branch with the group already forced to all channels, so every
					// visible channel is listed.
					if (!Utils.isEmpty(searchStr) && searchingSuccess) {
						if (isSearchCondition(channel, searchStr)) {
							currentList.add(channel);
							if (channel.getId() == checkedChannelId) {
								selectedCheckedChannelPos = currentList.size() - 1;
							}
						}
					} else {
						// Branches are tried in this order: all channels, favourites, new channels
						// by title, own group by id, then an exact match on the playlist group
						// tag.
						if (group.contentEquals(allGroup)) {
							currentList.add(channel);
							if (channel.getId() == checkedChannelId) {
								selectedCheckedChannelPos = currentList.size() - 1;
							}
						} else if (group.contentEquals("favorites_channels")) {
							if (channel.isFavorite()) {
								currentList.add(channel);
								if (channel.getId() == checkedChannelId) {
									selectedCheckedChannelPos = currentList.size() - 1;
								}
							}
						} else if (newTitles != null) {
							if (newTitles.contains(channel.getTitle())) {
								currentList.add(channel);
								if (channel.getId() == checkedChannelId) {
									selectedCheckedChannelPos = currentList.size() - 1;
								}
							}
						} else if (ownIds != null) {
							if (ownIds.contains(channel.getId())) {
								currentList.add(channel);
								if (channel.getId() == checkedChannelId) {
									selectedCheckedChannelPos = currentList.size() - 1;
								}
							}
						} else {
							String tag = channel.getGroup();
							if (tag.contentEquals(group)) {
								currentList.add(channel);

								if (channel.getId() == checkedChannelId) {
									selectedCheckedChannelPos = currentList.size() - 1;
								}
							}
						}
					}
				}
			}
		}
		// An empty group other than all channels stores the nearest available channel as checked,
		// switches the setting to all channels and rebuilds once; an empty all-channels list stops
		// there, so the recursion ends after one level.
		if (currentList.isEmpty()) {

			if (!group.equals(allGroup)) {
				int availableChannelId = availableChannelIdNear(checkedChannelId, needPassword, groupsTitlesPassword, groupsTitlesHide);
				L.log(TAG, "getChannelsByGroup(): #3 : group = " + group + " : checkedChannelId = " + checkedChannelId + " -> " + availableChannelId + " : group channels size = " + currentList.size(), "Channels");
				Project.getProject().getDBManager().setChannelCheckedById(availableChannelId);
				Project.getProject().getDBManager().setSettingsValue("current_group", allGroup);
				getChannelsByGroup(allGroup);
				return;
			}
		}
		L.log(TAG, "getChannelsByGroup(): #4 : group = " + group + " : checkedChannelId = " + checkedChannelId + " : group channels size = " + currentList.size(), "Channels");

		// The checked channel is not in the list: the selection goes to the top, and currentPos
		// becomes -1 when some channel is checked, so getCurrentChannel keeps returning that
		// channel by id.
		if (selectedCheckedChannelPos == -1) {
			setSelectedChannelByPos(0);
			L.log(TAG, "getChannelsByGroup(): #5 : setSelectedChannelByPos(0) ", "Channels");
			if (checkedChannelId == 0) {
				currentPos = 0;
			} else {
				// Use -1 to signify that the checked channel is not in the current list
				currentPos = -1;
			}
		} else {
			// Found: both cursors point at it, and saveCurrentChannel rewrites the checked id,
			// starts the EPG prefetch and adds the channel to history.
			currentPos = selectedCheckedChannelPos;
			selectedPos = selectedCheckedChannelPos;

			saveCurrentChannel(true);
		}
	}

	public int getChannelsQty() {
		if (currentList == null) {
			return 0;
		} else {
			return currentList.size();
		}
	}
	
	/**
	 * Removes from the group list only; allList and the cursors are left unchanged.
	 */
	public void removeChannelByPos(int pos) {
		if (currentList == null) {
			return;
		}
		currentList.remove(pos);
	}

	public void setCurrentChannelByPos(int pos) {
		setCurrentChannelByPos(pos, true);
	}

	/**
	 * Both cursors move together before saving. Recording the id of a user-chosen channel lets
	 * isCurrentChannelChosenByUser tell it apart from an automatic replacement, which passes
	 * false.
	 */
	private void setCurrentChannelByPos(int pos, boolean chosenByUser) {
		currentPos = pos;
		selectedPos = pos;
		saveCurrentChannel(true);
		if (chosenByUser && pos >= 0 && currentList != null && pos < currentList.size()) {
			chosenByUserChannelId = currentList.get(pos).getId();
		}
	}

	/**
	 * Matches only inside currentList; a channel not in the current group leaves everything
	 * unchanged.
	 */
	public void setCurrentChannel(ChannelItem channel) {
		for (int i = 0; i < currentList.size(); i++) {
			ChannelItem c = currentList.get(i);
			if (c.getId() == channel.getId()) {
				setCurrentChannelByPos(i);
				break;
			}
		}
	}

	/**
	 * Persists the channel in CHANNELS mode, which may switch current_group to the channel's own
	 * group, then rebuilds and selects it; returns false when the rebuilt list filtered it out,
	 * for example because its group is hidden or outside the active list.
	 */
	public boolean selectChannelAcrossGroups(ChannelItem channel) {
		if (channel == null) {
			return false;
		}
		saveCurrentChannelHome(channel, ChannelsManager.GROUP_MODE_CHANNELS);
		getChannelsByGroup();
		int pos = getChannelPosById(channel.getId());
		if (pos < 0) {
			L.log(TAG, "selectChannelAcrossGroups(): Error! : pos = -1 : " + Utils.getCIN(channel), "Channels", 4);
			return false;
		}
		setCurrentChannelByPos(pos);
		return true;
	}
	
	/**
	 * Rebuilds the group and points both cursors at the checked channel; they become -1 when that
	 * channel is not in the rebuilt list.
	 */
	public void onBack() {
		int channelId = Project.getProject().getDBManager().getCheckedChannelId();
		if (channelId == 0) {
			return;
		}
		getChannelsByGroup();
		currentPos = getChannelPosById(channelId);
		selectedPos = currentPos;
	}
	
	public void setSelectedChannelByPos(int pos) {
		selectedPos = pos;
	}

	/**
	 * Moves only currentPos; selectedPos keeps pointing where the user highlighted.
	 */
	public void syncCurrentPosWithChecked() {
		int checkedChannelId = Project.getProject().getDBManager().getCheckedChannelId();
		if (checkedChannelId == 0) {
			return;
		}
		currentPos = getChannelPosById(checkedChannelId);
	}

	/**
	 * Writes the checked id, starts an EPG prefetch and records history. With addToHistory false
	 * and no group password, the current group also switches to the channel's group, except while
	 * the favourites or recents view is shown.
	 */
	private void saveCurrentChannel(boolean addToHistory) {
		ChannelItem channel = getCurrentChannel();
		if (channel == null) {
			L.log(TAG, "saveCurrentChannel(): Error! : channel = null : -> return", "Channels", 4);
			return;
		}
		if (channel.getId() == 0) {
			L.log(TAG, "saveCurrentChannel(): Error! : id = 0 : " + Utils.getCIN(channel) + " : -> return", "Channels", 4);
			return;
		}
		
		String channelGroup = channel.getGroup();
		String currentGroup = Project.getProject().getDBManager().getSettingsValue("current_group");
		L.log(TAG, "saveCurrentChannel(): " + Utils.getCIN(channel) + " : currentGroup = " + currentGroup + " : channelGroup = " + channelGroup, "Channels");
			
		Project.getProject().getDBManager().setChannelCheckedById(channel.getId());

		// Runs after the checked id is written; it resolves the channel through getCurrentChannel,
		// so the cursor must already point at the channel being saved.
		fetchCurrentTVPrograms(20);
		
		addToRecent(channel);

		String password = Project.getProject().getDBManager().getPasswordGroup(channelGroup);
		if (Utils.isEmpty(password)) {
			if (addToHistory) {
				return;
			} else {
				if (currentGroup.contentEquals("favorites_channels")) {
					return;
				}
				if (currentGroup.contentEquals("recent_channels")) {
					return;
				}
				Project.getProject().getDBManager().setSettingsValue("current_group", channelGroup);
				L.log(TAG, "saveCurrentChannel(): " + Utils.getCIN(channel) + " : currentGroup = channelGroup = " + channelGroup, "Channels");
			}
		}
	}
	
	/**
	 * A null argument means the current channel; nothing is recorded when that is missing too.
	 */
	private void addToRecent(ChannelItem channel) {
		if (channel == null) {
			channel = getCurrentChannel();
			if (channel == null) {
				L.log(TAG, "addToRecent(): Error! : channel = null : -> return", "Channels", 4);
				return;
			}
		}
		saveToHistory(channel);
	}

	/**
	 * History is written only for channels that ChannelHistory.isAllowed accepts; the timestamp is
	 * in epoch milliseconds.
	 */
	private void saveToHistory(ChannelItem channel) {
		if (!ChannelHistory.isAllowed(channel)) {
			L.log(TAG, "saveToHistory(): " + Utils.getCIN(channel) + " : запрет или скрыт : -> return", "Channels");
			return;
		}
		Project.getProject().getDBManager().saveRecentChannel(channel.getId(), channel.getTitle(), (new Date()).getTime());
	}
	
	public void saveCurrentChannelHome(ChannelItem channel, int groupMode) {
		saveCurrentChannelHome(channel, groupMode, true);
	}

	/**
	 * For example, with current group "Sport" and a channel in "News", CHANNELS or RECENTS mode
	 * stores "News"; when the current group is all channels, the empty branches keep it. The
	 * checked id and history are written in every mode, and the user-choice id only when
	 * chosenByUser is true.
	 */
	private void saveCurrentChannelHome(ChannelItem channel, int groupMode, boolean chosenByUser) {
		if (channel == null) {
			L.log(TAG, "saveCurrentChannelHome(): Error! : channel = null : -> return", "Channels", 4);
			return;
		}
		if (channel.getId() == 0) {
			L.log(TAG, "saveCurrentChannelHome(): Error! : id = 0 : " +  Utils.getCIN(channel) + " : -> return", "Channels", 4);
			return;
		}
		
		String channelGroup = channel.getGroup();

		String currentGroup = Project.getProject().getDBManager().getSettingsValue("current_group");
		if (groupMode == GROUP_MODE_RECENTS) {
			if (!channelGroup.equals(currentGroup)) {
				final String allGroup = "Все каналы";
				if (currentGroup.equals(allGroup)) {
					
				} else {					
					L.log(TAG, "saveCurrentChannelHome(): " + Utils.getCIN(channel) + " : channelGroup = " + channelGroup + " : currentGroup = " + currentGroup + " -> " + channelGroup, "Channels");
					Project.getProject().getDBManager().setSettingsValue("current_group", channelGroup);
				}
			}			
		} else if (groupMode == GROUP_MODE_FAVORITES) {
			Project.getProject().getDBManager().setSettingsValue("current_group", "favorites_channels");
		} else {
			if (!channelGroup.equals(currentGroup)) {
				final String allGroup = "Все каналы";
				if (currentGroup.equals(allGroup)) {
					
				} else {					
					L.log(TAG, "saveCurrentChannelHome(): " + Utils.getCIN(channel) + " : channelGroup = " + channelGroup + " : currentGroup = " + currentGroup + " -> " + channelGroup, "Channels");
					Project.getProject().getDBManager().setSettingsValue("current_group", channelGroup);
				}
			}
		}

		L.log(TAG, "saveCurrentChannelHome(): " + Utils.getCIN(channel) + " : channelGroup = " + channelGroup + " : currentGroup = " + currentGroup, "Channels");
			
		Project.getProject().getDBManager().setChannelCheckedById(channel.getId());
		
		saveToHistory(channel);
		if (chosenByUser) {
			chosenByUserChannelId = channel.getId();
		}

	}
	
	/**
	 * Applies a replacement without marking it as the user's choice, rebuilds and selects it, then
	 * arms listBuildGate so that the next start() with this checked id and revision reuses the
	 * list instead of rebuilding it.
	 */
	public void applyAutomaticReplacement(ChannelItem channel) {
		saveCurrentChannelHome(channel, GROUP_MODE_RECENTS, false);
		getChannelsByGroup();
		int pos = getChannelPosById(channel.getId());
		if (pos >= 0) {
			setCurrentChannelByPos(pos, false);
		}
		listBuildGate.armFor(channel.getId(), playlistRevision);
	}

	/**
	 * 0 means no recorded user choice.
	 */
	private int chosenByUserChannelId;

	public void clearUserChannelChoice() {
		chosenByUserChannelId = 0;
	}

	/**
	 * Compared with the stored checked id, so once any other code checks a different channel, the
	 * earlier user choice no longer counts.
	 */
	public boolean isCurrentChannelChosenByUser() {
		return chosenByUserChannelId != 0
				&& chosenByUserChannelId == Project.getProject().getDBManager().getCheckedChannelId();
	}

	/**
	 * Rebuilds the all-channels list and points both cursors at the first channel the history
	 * filter allows; unlike setCurrentChannelByPos, it does not write the checked id or history.
	 */
	public ChannelItem selectFirstAllowedForAutoStart() {
		getChannelsByGroup("Все каналы");
		ChannelHistory.Filter filter = ChannelHistory.filter();
		ChannelItem channel = ChannelHistory.firstAllowed(currentList, filter);
		if (channel == null) {
			return null;
		}
		int pos = currentList.indexOf(channel);
		currentPos = pos;
		selectedPos = pos;
		return channel;
	}

	/**
	 * Searches allList in playlist order: the checked channel itself if available, otherwise the
	 * nearest earlier available channel, and only then later ones. For example, with the checked
	 * channel at index 5 and indexes 2 and 6 available, index 2 wins because the upward walk runs
	 * first. Returns 0 when nothing qualifies.
	 */
	int availableChannelIdNear(int checkedId, boolean needPassword,
                                      List<String> groupsPasswords, List<String> groupsTitlesHide) {
		if (allList == null || checkedId == 0) {
			return 0;
		}
		int pos = -1;
		for (int i = 0; i < allList.size(); i++) {
			if (allList.get(i).getId() == checkedId) {
				pos = i;
				break;
			}
		}
		if (pos == -1) {
			return 0;
		}
		if (isChannelAvailable(allList.get(pos), needPassword, groupsPasswords, groupsTitlesHide)) {
			return checkedId;
		}
		// Walk up
		for (int i = pos - 1; i >= 0; i--) {
			ChannelItem c = allList.get(i);
			if (isChannelAvailable(c, needPassword, groupsPasswords, groupsTitlesHide)) {
				return c.getId();
			}
		}
		// Walk down
		for (int i = pos + 1; i < allList.size(); i++) {
			ChannelItem c = allList.get(i);
			if (isChannelAvailable(c, needPassword, groupsPasswords, groupsTitlesHide)) {
				return c.getId();
			}
		}
		return 0;
	}

	/**
	 * Applies the same password, hidden-group and show checks as the group build, without the
	 * active list or search filters.
	 */
	boolean isChannelAvailable(ChannelItem c, boolean needPassword,
							   List<String> groupsPasswords, List<String> groupsTitlesHide) {
		if (c == null) {
			return false;
		}
		if (isGroupBlocked(needPassword, groupsPasswords, c.getGroup())) {
			return false;
		}
		if (groupsTitlesHide.contains(c.getGroup())) {
			return false;
		}
		if (!c.getShow()) {
			return false;
		}
		return true;
	}

	/**
	 * A group counts as locked only when a password is currently required and the group has a
	 * stored password; a null group is never locked.
	 */
	boolean isGroupBlocked(boolean needPassword, List<String> groupsPasswords, String group) {
		if (group == null) {
			return false;
		}
		if (!needPassword) { 
			return false;
		}
		if (groupsPasswords.contains(group)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Linear scan by id.
	 */
	boolean isRecentChannel(List<RecentChannelItem> recentChannels, int channelId) {
		for (RecentChannelItem channel : recentChannels) {
			if (channel.getId() == channelId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when no update time is stored or at least 86400000 ms (24 hours) have passed;
	 * for example, an update 23 hours ago returns false, and a clock set back before the stored
	 * time gives a negative delta, which also returns false.
	 */
	public boolean needPlaylistUpdate() {
		String playlistUpdatedDateTime = Project.getProject().getDBManager().getSettingsValue("playlist_updated_dt");
		long playlistUpdatedDt = 0;
		if (Utils.isEmpty(playlistUpdatedDateTime)) {
			playlistUpdatedDt = 0;
		} else {
			playlistUpdatedDt = Long.parseLong(playlistUpdatedDateTime);
		}
		
		if (playlistUpdatedDt == 0) {
			L.log(TAG, "needPlaylistUpdate(): playlistUpdateDt = 0 : NEED PLAYLIST UPDATE", "Channels");
			return true;
		}

		long playlistUpdateTime = 86400000L;
		long dtNow = System.currentTimeMillis();
		long delta = dtNow - playlistUpdatedDt;
		if (delta >= playlistUpdateTime) {
			L.log(TAG, "needPlaylistUpdate(): delta ( " + delta + " ) >= playlistUpdateTime ( " + playlistUpdateTime + " ) : NEED PLAYLIST UPDATE", "Channels");
			return true;
		} else { 
			L.log(TAG, "needPlaylistUpdate(): delta ( " + delta + " ) < playlistUpdateTime ( " + playlistUpdateTime + " )", "Channels");			
			return false;
		}
	}

	/**
	 * Immutable result passed to every callback of a request; the title and text are the error
	 * strings on failure and null on the success paths below.
	 */
	public static final class FetchResult {
		public final long requestId;
		public final boolean success;
		public final String title;
		public final String text;
		FetchResult(long requestId, boolean success, String title, String text) {
			this.requestId = requestId; this.success = success; this.title = title; this.text = text;
		}
	}
	public interface FetchCallback { void onComplete(FetchResult result); }

	public void fetchChannels() {
		fetchChannels(null);
	}

	/**
	 * Returns the request id, which callers need for removeFetchCallback and cancelFetch.
	 */
	public long fetchChannels(FetchCallback callback) {
		return fetchChannels(null, null, callback);
	}

	public long fetchChannels(PlaylistImportGate.Source source, PlaylistImportGate.CommitAction acceptedCommit, FetchCallback callback) {
		return fetchChannels(source, acceptedCommit, 0L, callback);
	}

	/**
	 * A null source is resolved from settings: file mode uses the file path, a configured link is
	 * fetched as-is, and an empty link falls back to the provider domain list from the config
	 * manager. A caller's source of kind "file" switches to file mode; any other kind builds
	 * domains from its locator.
	 */
	public long fetchChannels(PlaylistImportGate.Source source, PlaylistImportGate.CommitAction acceptedCommit,
			long operationDeadlineMs, FetchCallback callback) {
		boolean fileMode = false;
		List<String> domains = null;
		if (source == null) {
			fileMode = PlaylistSource.kind() == PlaylistSource.Kind.FILE;
			if (fileMode) {
				source = new PlaylistImportGate.Source("file", PlaylistSource.filePath());
			} else {
				String configured = PlaylistSource.link();
				domains = PlaylistFetchPlan.urls(configured,
						configured.isEmpty() ? Project.getProject().getConfigManager().getUrls("playlist_domain_current", "http://playlist.example/iptv/p/{ottId}/playlist.m3u", "Playlist") : null);
				source = new PlaylistImportGate.Source(configured.isEmpty() ? "provider" : "link",
						configured.isEmpty() ? domains.toString() : configured);
			}
		} else if ("file".equals(source.getKind())) {
			fileMode = true;
		} else {
			domains = PlaylistFetchPlan.urls(source.getLocator(), null);
		}
		// When an equivalent fetch is already running, the caller joins it and gets its id;
		// otherwise a fetch that this one supersedes has its terminal result delivered before the
		// new work starts.
		PlaylistFetchRegistry.Started started = fetchRegistry.start(source, operationDeadlineMs, acceptedCommit, callback);
		if (started.joined) return started.requestId;
		final long requestId = started.requestId;
		PlaylistImportGate.Request request = started.request;
		deliverTerminal(started.superseded);

		// The initial progress reads source 1 of 1; the domain walk updates it per attempt.
		AppStatusManager.shared().showProgress("playlist",
				IPTVApplication.getStringUI(R.string.status_playlist),
						String.format(IPTVApplication.getStringUI(R.string.status_playlist_source), 1, 1),
				-1.0F);

		if (fileMode) {
			fetchChannelsFromFile(source.getLocator(), requestId, request);
		} else {
			if (domains.isEmpty()) {
				L.log(TAG, "fetchChannels(): Error! : urls size = 0 : -> return", "Channels", 4);
				AppStatusManager.shared().showMessage("playlist",
						IPTVApplication.getStringUI(R.string.status_playlist),
						IPTVApplication.getStringUI(R.string.channels_loading_error),
						true, 15000L);
				finishFetch(requestId, false, IPTVApplication.getStringUI(R.string.channels_loading_error),
						IPTVApplication.getStringUI(R.string.to_support));
				return requestId;
			}
			// A non-empty playlist_loading value marks the load as in progress; clearFetchUi
			// resets it when the request ends.
			Project.getProject().getDBManager().setSettingsValue("playlist_loading", "ДА");

			fetchChannels(domains, 0, requestId, request);
		}
		return requestId;
	}

	public void removeFetchCallback(long requestId, FetchCallback callback) {
		fetchRegistry.removeCallback(requestId, callback);
	}

	/**
	 * The registry returns a terminal only when cancelling actually ended a request, clearing the
	 * playlist flag and status through clearFetchUi; otherwise there is nothing to deliver.
	 */
	public void cancelFetch(long requestId) {
		PlaylistFetchRegistry.Terminal terminal = fetchRegistry.cancel(requestId, this::clearFetchUi);
		if (terminal == null) return;
		deliverTerminal(terminal);
	}

	/**
	 * Tries urls in order by recursing with domainNum + 1. For example, with urls [a, b], if a
	 * throws and a retry is allowed, b is tried and shown as source 2 of 2; if b also throws,
	 * domainNum reaches 2, equal to the size, and the fetch fails.
	 */
	private void fetchChannels(List<String> urls, int domainNum, long requestId,
			PlaylistImportGate.Request request) {

		// Checked both before the attempt and in the completion, so a cancelled or superseded
		// request stops without touching the UI.
		if (!ensureFetchActive(requestId)) return;

		if (urls == null || urls.isEmpty() || domainNum == urls.size()) {
			L.log(TAG, "fetchChannels(): Error! : index = list size = " + domainNum + " : NO VALID DOMAINS : -> sendChannelsUpdatingBroadcast()", "Channels", 4);
			AppStatusManager.shared().showMessage("playlist",
					IPTVApplication.getStringUI(R.string.status_playlist),
					IPTVApplication.getStringUI(R.string.channels_loading_error),
					true, 15000L);
			finishFetch(requestId, false, IPTVApplication.getStringUI(R.string.channels_loading_error),
					IPTVApplication.getStringUI(R.string.to_support));
			return;
		}

		AppStatusManager.shared().showProgress("playlist",
				IPTVApplication.getStringUI(R.string.status_playlist),
				String.format(IPTVApplication.getStringUI(R.string.status_playlist_source), domainNum + 1, urls.size()),
				-1.0F);

		String domain = urls.get(domainNum);

		// publishNetworkCommit is handed to the API as the commit action; the completion then
		// decides the terminal result.
		Project.getProject().getAPIManager().getChannels(domainNum, domain, request,
				() -> publishNetworkCommit(domain),
				(res, ex) -> {
			if (!ensureFetchActive(requestId)) return;
			if (ex != null) {
				if (!fetchRegistry.canRetry(requestId)) {
					finishFetch(requestId, false, IPTVApplication.getStringUI(R.string.channels_loading_error),
							IPTVApplication.getStringUI(R.string.to_support));
					return;
				}
				Utils.sleepForAPI("fetchChannels()");
				fetchChannels(urls, domainNum+1, requestId, request);
			} else if (res) {
				L.log(TAG, "fetchChannels(): DONE : -> sendChannelsUpdatingBroadcast()", "Channels");
				finishFetch(requestId, true, null, null);
			} else if (PlaylistFetchCompletion.acceptsBodylessResponse(request)) {
				L.log(TAG, "AUTOUPDATE-1-PLAYLIST: HTTP 304; playlist database and icon sync skipped", "Channels");
				finishFetch(requestId, true, null, null);
			} else {
				finishFetch(requestId, false, IPTVApplication.getStringUI(R.string.channels_loading_error),
						IPTVApplication.getStringUI(R.string.to_support));
			}
		});
	}
	
	/**
	 * File imports get no domain walk or retry: an empty path, an exception or a false result all
	 * end in failure.
	 */
	private void fetchChannelsFromFile(String fullName, long requestId,
			PlaylistImportGate.Request request) {
		if (fullName == null || fullName.isEmpty()) {
			L.log(TAG, "fetchChannelsFromFile(): Error! : path is empty : -> return", "Channels", 4);
			finishFetch(requestId, false, IPTVApplication.getStringUI(R.string.channels_loading_error),
					IPTVApplication.getStringUI(R.string.to_support));
			return;
		}
		Project.getProject().getDBManager().setSettingsValue("playlist_loading", "ДА");
		Project.getProject().getAPIManager().getChannelsFromFile(fullName, request, this::publishFileCommit,
				(res, ex) -> {
			if (!ensureFetchActive(requestId)) return;
			if (ex != null || !res) {
				L.log(TAG, "fetchChannelsFromFile(): Error! : ex = " + ex, "Channels", 4);
				AppStatusManager.shared().showMessage("playlist",
						IPTVApplication.getStringUI(R.string.status_playlist),
						IPTVApplication.getStringUI(R.string.channels_loading_error),
						true, 15000L);
				finishFetch(requestId, false, IPTVApplication.getStringUI(R.string.channels_loading_error),
						IPTVApplication.getStringUI(R.string.to_support));
			} else {
				L.log(TAG, "fetchChannelsFromFile(): DONE : -> sendChannelsUpdatingBroadcast()", "Channels");
				finishFetch(requestId, true, null, null);
			}
		});
	}

	private boolean isFetchActive(long requestId) {
		return fetchRegistry.isActive(requestId);
	}

	/**
	 * When a request is no longer active, the registry may still hand back a terminal that has not
	 * been delivered, which is passed on once; the method returns false so callers stop work.
	 */
	private boolean ensureFetchActive(long requestId) {
		if (isFetchActive(requestId)) return true;
		PlaylistFetchRegistry.Terminal terminal = fetchRegistry.terminalIfInactive(requestId, this::clearFetchUi);
		if (terminal != null) deliverTerminal(terminal);
		return false;
	}

	/**
	 * The broadcast and the callbacks fire only when the registry produces a terminal for this
	 * request; a null terminal means neither happens.
	 */
	private void finishFetch(long requestId, boolean success, String title, String text) {
		PlaylistFetchRegistry.Terminal terminal = fetchRegistry.finish(requestId, success, title, text, this::clearFetchUi);
		if (terminal == null) return;
		sendChannelsUpdatingBroadcast(title, text);
		deliverTerminal(terminal);
	}

	/** Resets the playlist loading flag and removes the playlist status. */
	private void clearFetchUi() {
		clearFetchUi(() -> Project.getProject().getDBManager().setSettingsValue(
				"playlist_loading", ""));
	}

	/** Runs the reset before removing the playlist status. */
	static void clearFetchUi(Runnable clearLockBeforeRemainder) {
		clearLockBeforeRemainder.run();
		AppStatusManager.shared().remove("playlist");
	}

	/**
	 * One FetchResult is shared by all callbacks of the request, and a RuntimeException from one
	 * callback does not stop the rest.
	 */
	private void deliverTerminal(PlaylistFetchRegistry.Terminal terminal) {
		if (terminal == null) return;
		FetchResult result = new FetchResult(terminal.requestId, terminal.success,
				terminal.title, terminal.text);
		// Callbacks run on the main thread.
		main.post(() -> {
			for (FetchCallback callback : terminal.callbacks) {
				try { callback.onComplete(result); } catch (RuntimeException ex) { /* isolate callback failures */ }
			}
		});
	}

	/**
	 * Stores the commit time read by needPlaylistUpdate and the domain that served the playlist,
	 * then reloads the catalogue without icon sync and runs the sync with true here instead.
	 */
	private void publishNetworkCommit(String domain) {
		Project.getProject().getDBManager().setSettingsValue("playlist_updated_dt", String.valueOf(System.currentTimeMillis()));
		String domainName = Utils.getDomainFromUrl(domain);
		Project.getProject().getDBManager().setSettingsValue("playlist_domain_current", domainName);
		getChannelsStart("ChannelsManager: fetchChannels()", false);
		Project.getProject().getImageManager().syncChannelIcons(allList, true);
	}

	/**
	 * Same as the network commit without storing a domain.
	 */
	private void publishFileCommit() {
		Project.getProject().getDBManager().setSettingsValue("playlist_updated_dt", String.valueOf(System.currentTimeMillis()));
		getChannelsStart("ChannelsManager: fetchChannelsFromFile()", false);
		Project.getProject().getImageManager().syncChannelIcons(allList, true);
	}

	/**
	 * Sent within the app through LocalBroadcastManager; title and text are null on success and
	 * carry the error strings on failure.
	 */
	private static void sendChannelsUpdatingBroadcast(String title, String text) {
		Intent intent = new Intent("channelsUpdatingBroadcast");
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).sendBroadcast(intent);
	}
	
	/**
	 * Immutable so a reader holding the reference sees consistent fields; limit and atMs feed
	 * CurrentEpgCachePolicy's refetch decision.
	 */
	private static final class TVProgramsSnapshot {
		final int channelId;
		final int limit;
		final long atMs;
		final List<TVProgramItem> list;
		TVProgramsSnapshot(int channelId, int limit, long atMs, List<TVProgramItem> list) {
			this.channelId = channelId;
			this.limit = limit;
			this.atMs = atMs;
			this.list = list;
		}
	}

	/**
	 * Skips work when CurrentEpgCachePolicy finds the snapshot still good (missing fields are
	 * passed as 0), or when CurrentEpgPrefetchPolicy sees the same read already in flight.
	 * Otherwise it records the in-flight key and queues the read for the channel captured now.
	 */
	void fetchCurrentTVPrograms(int daysBack) {
		ChannelItem channel = getCurrentChannel();
		if (channel == null) {
			return;
		}
		long now = System.currentTimeMillis();
		TVProgramsSnapshot s = tvPrograms;
		if (!CurrentEpgCachePolicy.needsRefetch(
				s == null ? 0 : s.channelId, s == null ? 0 : s.limit, s == null ? 0 : s.atMs,
				s == null || s.list == null ? 0 : s.list.size(), channel.getId(), daysBack, now)) {
			return;
		}
		
		if (!CurrentEpgPrefetchPolicy.shouldStart(prefetchChannelId, prefetchLimit, channel.getId(), daysBack)) {
			return;
		}
		prefetchChannelId = channel.getId();
		prefetchLimit = daysBack;
		epgPrefetch.execute(() -> readCurrentTVPrograms(channel, daysBack));
	}

	/** Reads the EPG on the prefetch executor and publishes it on the main thread. */
	private void readCurrentTVPrograms(ChannelItem channel, int daysBack) {
		long t0 = System.currentTimeMillis();
		// Blocking read on the executor thread; its duration goes into the log line written when
		// the result is published.
		List<TVProgramItem> list = getTVProgramsData(channel, daysBack);
		long dt = System.currentTimeMillis() - t0;
		main.post(() -> publishCurrentTVPrograms(channel, daysBack, list, dt));
	}

	/** Runs on the same main thread that reads current channel and replaces the snapshot. */
	private void publishCurrentTVPrograms(ChannelItem channel, int daysBack, List<TVProgramItem> list, long dt) {
		// Clears the in-flight key only when it still belongs to this read, so a newer queued read
		// keeps its key.
		if (prefetchChannelId == channel.getId() && prefetchLimit == daysBack) {
			prefetchChannelId = 0;
			prefetchLimit = 0;
		}
		// Discard a read that raced a channel change rather than replacing the active snapshot.
		ChannelItem now = getCurrentChannel();
		int nowId = now == null ? 0 : now.getId();
		if (!CurrentEpgPrefetchPolicy.shouldPublish(channel.getId(), nowId)) {
			L.log(TAG, "publishCurrentTVPrograms(): канал сменился : " + Utils.getCIN(channel)
					+ " -> " + nowId + " : снимок не берём", "Channels");
			return;
		}
		tvPrograms = new TVProgramsSnapshot(channel.getId(), daysBack, System.currentTimeMillis(), list);
		L.log(TAG, "fetchCurrentTVPrograms(): прочитан : " + Utils.getCIN(channel) + " : передач = " + (list != null ? list.size() : 0) + " : " + dt + " мс", "Channels");
	}

	/**
	 * Reads for this channel's id and title through TVProgramManager; the result can be null,
	 * which publishCurrentTVPrograms handles when logging.
	 */
	List<TVProgramItem> getTVProgramsData(ChannelItem channel, int daysBack) {
		return TVProgramManager.shared().getTVPrograms(channel.getId(), channel.getTitle(), true, daysBack);
	}
	
	/**
	 * The user-choice flag is read before any rebuild because the rebuild can change the checked
	 * channel through the empty-group fallback. When listBuildGate.consume accepts the checked id
	 * and revision, the list built by applyAutomaticReplacement is reused; otherwise the group is
	 * rebuilt.
	 */
	public void start() {
		boolean userChoice = isCurrentChannelChosenByUser();
		int checkedChannelId = Project.getProject().getDBManager().getCheckedChannelId();
		if (listBuildGate.consume(checkedChannelId, playlistRevision)) {
			L.log(TAG, "start(): список каналов уже собран для " + checkedChannelId + " : второй раз не собираем", "Channels");
		} else {
			getChannelsByGroup();
		}
		if (!userChoice) {
			enforceAutoOpenPolicy();
		}
		// A null argument records the current channel in history.
		addToRecent(null);
	}

	/**
	 * Keeps the checked channel when ChannelHistory allows it; otherwise AutoStart picks a
	 * replacement, which is applied as an automatic choice.
	 */
	private void enforceAutoOpenPolicy() {
		int checkedChannelId = Project.getProject().getDBManager().getCheckedChannelId();
		ChannelItem channel = checkedChannelId == 0 ? null : getChannelById(checkedChannelId);
		if (ChannelHistory.isAllowed(channel)) {
			return;
		}
		ChannelItem replacement = AutoStart.channelForAutoStart();
		if (replacement == null) {
			return;
		}
		applyAutomaticReplacement(replacement);
	}
	
	/**
	 * The search string arrives already lowercased; the title is tried first, then the live
	 * programme's title and details, so "news" matches a channel titled "World News".
	 */
	boolean isSearchCondition(ChannelItem channel, String searchStr) {
		if (channel.getTitle().toLowerCase().contains(searchStr)) {
			return true;
		}
		TVProgramItem tvProgram = channel.getTVProgramLive();
		if (tvProgram != null) {
			if (tvProgram.getTitle().toLowerCase().contains(searchStr)) {
				return true;
			} else if (tvProgram.getDetails().toLowerCase().contains(searchStr)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans currentList from the top and takes the first channel that is not the current one, not
	 * in a password group (whether or not a password is currently required), allowed by the
	 * history filter and without its own password; it is made current without marking a user
	 * choice.
	 */
	public boolean findOtherChannel() {
		List<String> groupsPasswords = Project.getProject().getDBManager().getPasswordsGroups();
		ChannelHistory.Filter filter = ChannelHistory.filter();
		ChannelItem current = getCurrentChannel();
		for (int i = 0; i < currentList.size(); i++) {
			ChannelItem channel = currentList.get(i);
			if (current != null && channel.getId() == current.getId()) {
				continue; // skip the current channel
			}
			if (groupsPasswords.contains(channel.getGroup())) {
				continue;
			}
			if (!filter.allows(channel)) {
				continue;
			}
			String password = Project.getProject().getDBManager().getPasswordChannel(channel.getId());
			if (Utils.isEmpty(password)) {
				setCurrentChannelByPos(i, false);
				return true;
			}
		}
		return false;
	}

	/** Same as {@link #findOtherChannel()}; the argument is ignored. */
	public boolean findOtherChannel(ChannelItem lockedChannel) {
		return findOtherChannel();
	}
	
	/**
	 * Built-in tags map to string resources, and an empty tag means all channels; any other tag
	 * gets its label from EditorGroupsStore.
	 */
	public static String groupTitle(String groupTag) {
		if (Utils.isEmpty(groupTag)) {
			return IPTVApplication.getStringUI(R.string.all_channels);
		}
		if (groupTag.contentEquals("Все каналы")) {
			return IPTVApplication.getStringUI(R.string.all_channels);
		} else if (groupTag.contentEquals("favorites_channels")) {
			return IPTVApplication.getStringUI(R.string.favorites_channels);
		} else if (groupTag.contentEquals("recent_channels")) {
			return IPTVApplication.getStringUI(R.string.recent_channels);
		} else if (groupTag.contentEquals("new_channels")) {
			return IPTVApplication.getStringUI(R.string.anyplayer2_live_new_channels);
		} else if (groupTag.contentEquals("constructor_not_group")) {
			return IPTVApplication.getStringUI(R.string.edit_mode);
		}
		return EditorGroupsStore.displayTitle(groupTag);
	}

	public String currentGroupTitle() {
		return groupTitle(getCurrentGroup());
	}

	/**
	 * Stored records are filtered against titles present in the current catalogue; an empty store
	 * returns early without building the title set.
	 */
	public List<NewChannelsPolicy.Entry> newChannelsEntries() {
		List<NewChannelsPolicy.Entry> records = NewChannelsStore.saved();
		if (records.isEmpty()) return records;
		return NewChannelsPolicy.visible(records, new HashSet<>(NewChannelsStore.titlesOf(getChannels())));
	}

	public Set<String> newChannelsTitles() {
		Set<String> titles = new HashSet<>();
		for (NewChannelsPolicy.Entry entry : newChannelsEntries()) titles.add(entry.getTitle());
		return titles;
	}

	public long newChannelsAddedAtMs() {
		return NewChannelsPolicy.addedAtMs(newChannelsEntries());
	}
	
	/**
	 * An empty setting means the all-channels group.
	 */
	public String getCurrentGroup() {
		String groupTag = Project.getProject().getDBManager().getSettingsValue("current_group");
		if (Utils.isEmpty(groupTag)) {
			groupTag = "Все каналы";
		}
		return groupTag;
	}

	/**
	 * Cached per source list, playlist revision and groups revision. Otherwise channels are
	 * bucketed by group in first-seen order, buckets follow getGroups(false) order, and leftovers
	 * such as hidden groups or the empty tag go last. For example, playlist order B1, A1, B2 with
	 * groups ordered A then B gives A1, B1, B2.
	 */
	private List<ChannelItem> orderedByGroups(List<ChannelItem> source) {
		long groupsRevision = ChannelGroupsRevision.current();
		List<ChannelItem> cached = orderCache.ordered(source, playlistRevision, groupsRevision);
		if (cached != null) {
			return cached;
		}
		LinkedHashMap<String, List<ChannelItem>> byGroup = new LinkedHashMap<>();
		for (ChannelItem channel : source) {
			String key = Utils.isEmpty(channel.getGroup()) ? "" : channel.getGroup();
			List<ChannelItem> bucket = byGroup.get(key);
			if (bucket == null) {
				bucket = new ArrayList<>();
				byGroup.put(key, bucket);
			}
			bucket.add(channel);
		}
		List<ChannelItem> ordered = new ArrayList<>(source.size());
		for (GroupItem group : getGroups(false)) {
			List<ChannelItem> bucket = byGroup.remove(group.getTitle());
			if (bucket != null) {
				ordered.addAll(bucket);
			}
		}
		for (List<ChannelItem> leftover : byGroup.values()) {
			ordered.addAll(leftover);
		}
		orderCache.rememberOrdered(source, playlistRevision, groupsRevision, ordered);
		return ordered;
	}

	public List<GroupItem> getAllGroups() {
		return getGroups(true);
	}
	
	/**
	 * Builds the fixed entries first (all channels 1, favourites 2, recents 3, new channels 4 when
	 * any exist), then playlist groups, own groups and the constructor entry, then applies saved
	 * positions and finally filters hidden groups.
	 */
	public List<GroupItem> getGroups(boolean isAll) {
		
		List<GroupItem> groupsList = new ArrayList<>();
		String currentGroup = getCurrentGroup();
		List<ChannelItem> channelsList = getChannels();
		List<String> groupsList_hide = Project.getProject().getDBManager().getGroupsTitlesShow();
		List<StringIntItem> groupsList_num = Project.getProject().getDBManager().getGroupsNum();
		List<StringStringItem> groupsList_password = Project.getProject().getDBManager().getGroupsPasswords();

		boolean selected;
		String password;
		String title  = "Все каналы";
		selected = title.equalsIgnoreCase(currentGroup);

		password = getGroupPassword(groupsList_password, title);
		groupsList.add(new GroupItem(0, title, selected, selected, password, false, true, false, 1));

		title = "favorites_channels";
		selected = title.equalsIgnoreCase(currentGroup);

		password = getGroupPassword(groupsList_password, title);
		groupsList.add(new GroupItem(0, title, selected, selected, password, false, true, false, 2));

		title = "recent_channels";
		selected = title.equalsIgnoreCase(currentGroup);

		password = getGroupPassword(groupsList_password, title);
		groupsList.add(new GroupItem(0, title, selected, selected, password, false, true, false, 3));

		// Holds the last number handed out, so each appended group takes the next one.
		int nextNum = 3;
		if (!newChannelsTitles().isEmpty()) {
			nextNum++;
			title = "new_channels";
			selected = title.equalsIgnoreCase(currentGroup);
			password = getGroupPassword(groupsList_password, title);
			groupsList.add(new GroupItem(0, title, selected, selected, password, false, true, false, nextNum));
		}

		// The titles already listed go in as reserved, so a playlist group with the same title as
		// a built-in entry does not get a second row.
		List<String> reserved = new ArrayList<>(groupsList.size());
		for (GroupItem group : groupsList) {
			reserved.add(group.getTitle());
		}
		for (String discovered : ChannelGroupTitles.newTitles(playlistGroupTitles(channelsList), reserved)) {
			nextNum++;
			selected = discovered.equalsIgnoreCase(currentGroup);
			password = getGroupPassword(groupsList_password, discovered);
			GroupItem groupItem = new GroupItem(0, discovered, selected, selected, password, false, true, false, nextNum);
			groupsList.add(groupItem);
		}

		for (OwnGroup own : EditorGroupsStore.ownGroups()) {
			nextNum++;
			selected = own.getId().equalsIgnoreCase(currentGroup);
			password = getGroupPassword(groupsList_password, own.getId());
			groupsList.add(new GroupItem(0, own.getId(), selected, selected, password, false, true, false, nextNum, own.getTitle(), true));
		}

		nextNum++;
		title = "constructor_not_group";
		selected = title.equalsIgnoreCase(currentGroup);
		password = getGroupPassword(groupsList_password, title);
		groupsList.add(new GroupItem(0, title, selected, selected, password, false, true, false, nextNum));

		// Each saved (title, num) pair moves that group to index num - 1, and the list is
		// renumbered after each move. For example, [All, Fav, Rec, Sport, News] with (News, 2)
		// becomes [All, News, Fav, Rec, Sport], numbered 1 to 5. Unknown titles and numbers past
		// the end are skipped, and a later pair can shift a group an earlier pair placed.
		for (StringIntItem item : groupsList_num) {
			int num = item.getI();
			int numIndex = num - 1;
			title = item.getS();
			int pos = getGroupPos(groupsList, title);
			if (pos == -1) {
				L.log(TAG, "getGroups(): Error! : index = -1 : " + title, "Channels", 4);
				continue;
			}
			if (num > groupsList.size()) {
				L.log(TAG, "getGroups(): Error! : num = " + num + " > " + groupsList.size() + " = size", "Channels", 4);
				continue;
			}
			GroupItem groupItem = groupsList.get(pos);
			groupsList.remove(pos);
			groupsList.add(numIndex, groupItem);          
			updateGroupsNum(groupsList);
		}
		 
		// With isAll every group is kept, its checked and selected flags cleared and its show flag
		// set from the hidden list; otherwise hidden groups are dropped and the selection flags
		// stay.
		List<GroupItem> RESULT_LIST = new ArrayList<>();
		for (GroupItem item : groupsList) {
			boolean isShow = !groupsList_hide.contains(item.getTitle());
			if (isAll) {
				item.setChecked(false);
				item.setSelected(false);
				item.setShow(isShow);
			} else {
				if (!isShow) {
					continue;
				}
			}
			RESULT_LIST.add(item);
		}
		// Display labels for playlist groups are set once on the computed list;
		// the title stays the lookup key.
		for (GroupItem item : RESULT_LIST) {
			if (!item.getOwn()) {
				item.setDisplayTitle(EditorGroupsStore.displayTitle(item.getTitle()));
			}
		}
		return RESULT_LIST;
	}

	/**
	 * Group titles in first-appearance order, cached per channel list and playlist revision, so
	 * getGroups does not rescan the catalogue until it reloads.
	 */
	private List<String> playlistGroupTitles(List<ChannelItem> channels) {
		List<String> cached = orderCache.titles(channels, playlistRevision);
		if (cached != null) {
			return cached;
		}
		List<String> playlistGroups = new ArrayList<>(channels.size());
		for (ChannelItem channel : channels) {
			playlistGroups.add(channel.getGroup());
		}
		List<String> discovered = ChannelGroupTitles.newTitles(playlistGroups, new ArrayList<>());
		orderCache.rememberTitles(channels, playlistRevision, discovered);
		return discovered;
	}

	/**
	 * Exact, case-sensitive match on the title, unlike the case-insensitive password lookup below.
	 */
	private int getGroupPos(List<GroupItem> groups, String group) {
		for (int i = 0; i < groups.size(); i++) {
			GroupItem groupItem = groups.get(i);
			if (groupItem.getTitle().contentEquals(group)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Renumbers from 1 in list order, so saved positions are applied against up-to-date numbers.
	 */
	private void updateGroupsNum(List<GroupItem> groups) {
		int num = 0;
		for (GroupItem groupItem : groups) {
			num++;
			groupItem.setNum(num);
		}
	}
	
	/**
	 * Case-insensitive; the first matching entry wins, and an empty string means the group has no
	 * password.
	 */
	private String getGroupPassword(List<StringStringItem> groupsList_password, String title) {
		for (StringStringItem val : groupsList_password) {
			String s1 = val.getS1();
			String s2 = val.getS2();
			if (s1.equalsIgnoreCase(title)) {
				return s2;
			}
		}
		return "";
	}
	
}
