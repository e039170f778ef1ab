/*
 * Stores and reads the app's SQLite data: the channel list with its side tables (favorites,
 * passwords, hidden flags, custom numbers, recents), group visibility and numbering, image file
 * names, recently watched films and series, and key/value settings. Every query goes through
 * Project.getProject().getDatabase(), as cursor reads or executeSQL writes. Only the channel-store
 * callbacks and the source-table check use the raw SQLiteDatabase. getChannels builds the visible
 * list in stages: one pass over the four side tables, one joined channel query, an optional
 * recent-first sort, custom numbering from ChannelsNum, then the show filter. saveChannels
 * replaces the whole channel list only when PlaylistReplacementPolicy approves the new row count.
 * Settings reads go through SettingsValueCache, and every settings write or table clear
 * invalidates that cache.
 */
package com.velmevik.main.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.AdultLock;
import com.velmevik.main.channelgroups.ChannelGroupsRevision;
import com.velmevik.main.db.ChannelSideTables;
import com.velmevik.main.db.RecentFirstOrder;
import com.velmevik.main.db.SettingsValueCache;
import com.velmevik.main.db.SettingsWritePlan;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.DurationProgressItem;
import com.velmevik.main.dto.IdNameItem;
import com.velmevik.main.dto.ImageItem;
import com.velmevik.main.dto.IntIntItem;
import com.velmevik.main.dto.PasswordItem;
import com.velmevik.main.dto.RecentChannelItem;
import com.velmevik.main.dto.RecentFilmItem;
import com.velmevik.main.dto.SeasonEpisodeItem;
import com.velmevik.main.dto.StringIntItem;
import com.velmevik.main.dto.StringStringItem;
import com.velmevik.main.playlist.GroupPasswordStore;
import com.velmevik.main.playlist.SourceCollectionLegacy;
import com.velmevik.main.playlist.SourceLegacyRefresh;
import com.velmevik.main.playlistsettings.RecentFilmsMergePolicy;
import com.velmevik.main.playlistsettings.RecentsCleanupPlan;
import com.velmevik.main.start.NewChannelsStore;
import com.velmevik.main.time.AnyPlayer2Time;
import com.google.common.base.Charsets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DBManager {

    /**
     * Log tag passed as the first argument of every L.log call in this class.
     */
    public final static String N = "DB";

    /**
     * Kind tags for the UNION ALL query in readChannelSideTables; each value must equal the
     * literal in the matching SELECT branch (1, 2, 3, 4), or rows land in the wrong set.
     */
    private static final int SIDE_FAVORITE = 1;

    private static final int SIDE_PASSWORD = 2;

    private static final int SIDE_HIDDEN = 3;

    private static final int SIDE_RECENT = 4;

    /**
     * The method calls the DB to get the number of downloaded channels
     *
     * @return number of downloaded channels
     **/

    public int getChannelsQty() {

        // Only the row count is used. Two columns are selected, but the result equals the number
        // of rows in Channels.
        String query = "SELECT c.pk _id, c.id FROM Channels c";
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        // A null cursor and an empty table both give 0; a non-null cursor is closed before the
        // early return.
        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return 0;
        }

        cursor.moveToFirst();
        int pos = cursor.getCount();

        cursor.close();

        return pos;
    }

    /**
     * Purges ChannelsShow rows that no longer match a loaded channel, then counts what remains
     * hidden. getChannels(false, true) is used so hidden channels are still in the list, and only
     * truly missing ids are removed. Example: hidden ids [5, 9] and a channel list containing 5
     * but not 9 delete row 9, and the method returns 1.
     */
    public int getChannelsNotShowQty() {

        List<ChannelItem> list = getChannels(false, true);
        List<Integer> list_show = getChannelsShowAll();

        List<Integer> list_del = new ArrayList<>();

        // Nested scan, hidden ids times channels; b marks that the hidden id was found among the
        // loaded channels.
        for(int id2 : list_show) {
            boolean b = false;
            for(ChannelItem channelItem : list) {

                int id1 = channelItem.getId();
                if(id1 == id2) {
                    b = true;
                    break;
                }
            }
            if(!b)
                list_del.add(id2);
        }

        int pos = 0;
        StringBuilder ids = new StringBuilder();

        // The DELETE text is built with a trailing comma after each id. It is handed to
        // Utils.getValidSBString together with the closing parenthesis.
        ids.append("DELETE FROM ChannelsShow WHERE id IN (");

        for(int id : list_del) {
            ids.append(id).append(",");
            pos++;
        }

        // No statement is issued when nothing is stale, so an empty "IN (" list never reaches
        // SQLite.
        if(pos > 0) {
            String delete = Utils.getValidSBString(ids, ")");
            Project.getProject().getDatabase().executeSQL(delete);
        }

        // The count is taken after the purge, so it reflects only hidden rows whose channel still
        // exists.
        int qty = getChannelsNotShowQty2();

        L.log(N, "getChannelsNotShowQty(): "
                + "qty all = " + list.size()
                + " : qty hidden = " + qty
                , "Channels");

        return qty;
    }

    /**
     * Counts channels whose group title has show=0 in GroupsShow. Channels that already have their
     * own show=0 row in ChannelsShow are left out. An empty hidden-group list returns 0 before any
     * SQL is built.
     */
    public int getChannelsInHiddenGroupsQty() {

        List<String> hiddenGroups = getGroupsTitlesShow();
        if(hiddenGroups.isEmpty())
            return 0;

        StringBuilder groups = new StringBuilder();
        for(String groupTitle : hiddenGroups) {
            if(groups.length() > 0)
                groups.append(",");
            // Titles go through dbTextLiteral, the same conversion saveNewGroupShow applies when
            // storing them, so a title with an apostrophe matches its stored form.
            groups.append(dbTextLiteral(groupTitle));
        }

        String query = Utils.getString(
                "SELECT c.pk _id FROM Channels c "
                + "WHERE c.c_group IN (%s) AND c.id NOT IN (SELECT cs.id FROM ChannelsShow cs WHERE cs.show=0)"
                , groups.toString());

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);
        // A null cursor counts as zero hidden channels.
        if(cursor == null)
            return 0;

        int qty = cursor.getCount();

        cursor.close();

        return qty;
    }

    /**
     * Counts every ChannelsShow row with show=0, whether or not its channel is still loaded;
     * getChannelsNotShowQty purges stale rows before calling this.
     */
    public int getChannelsNotShowQty2() {

        String query = "SELECT cs.pk _id, cs.id FROM ChannelsShow cs WHERE cs.show=0";
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return 0;
        }

        cursor.moveToFirst();
        int pos = cursor.getCount();

        cursor.close();

        return pos;
    }

    /**
     * Returns the ids of ChannelsShow rows with show=0. DISTINCT covers the pk column too, so it
     * does not collapse repeated ids.
     */
    public List<Integer> getChannelsShowAll() {

        List<Integer> list = new ArrayList<>();

        String query = "SELECT DISTINCT cs.pk _id, cs.id FROM ChannelsShow cs WHERE cs.show=0";
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            int id = cursor.getInt(1);
            // An id of 0 is logged and skipped; continue in a do-while still evaluates moveToNext,
            // so the loop advances.
            if(id == 0) {
                L.log(N, "getChannelsShowAll(): Error! : id = 0"
                        , "Channels", Log.INFO);
                continue;
            }

            list.add(id);

        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Reports true when the Channels table is empty or the cursor could not be obtained.
     */
    public boolean channelsNoExist() {
        String query = "SELECT c.pk _id, c.id FROM Channels c";
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return true;
        }

        cursor.close();

        return false;
    }

    /**
     * Plain channel list: no recent sort, and hidden channels filtered out.
     */
    public List<ChannelItem> getChannels() {
        return getChannels(false, false);
    }

    public List<ChannelItem> getChannels(boolean recent) {
        return getChannels(recent, false);
    }

    /**
     * Side-table flags are read once into memory before the main query, so building each
     * ChannelItem needs no per-channel query. The LEFT JOIN with GROUP BY c.pk yields one row per
     * channel even when several Images rows share its id, taking the filename from one of them.
     * Rows are read in pk order, then optionally sorted by recency, then passed through
     * getChannelsRes for custom numbers and the show filter.
     */
    public List<ChannelItem> getChannels(boolean recent, boolean showAll) {

        int pos = 0;
        ArrayList<ChannelItem> list = new ArrayList<>();
        ChannelSideTables side = readChannelSideTables();

        String query = "SELECT c.id, c.c_group, c.title, c.url, c.icon_url, c.tvg_rec,"
                + " c.catchup_days, c.catchup_type, i.filename"
                + " FROM Channels c"
                + " LEFT JOIN Images i ON i.id=c.id AND i.filename IS NOT NULL"
                + " GROUP BY c.pk ORDER BY c.pk ASC";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        // An empty or unavailable Channels table returns an empty list rather than null.
        if(cursor == null || cursor.getCount() == 0) {

            if(cursor != null)
                cursor.close();

            L.log(N, "getChannels(): Error! : cursor = null || cursor.getCount() = 0 : -> return"
                    , "Channels", Log.INFO);

            return list;
        }

        list.ensureCapacity(cursor.getCount());

        do {
            // pos is incremented before the validity checks, so a skipped row still uses up a
            // position. If the third row is skipped, the next kept channel gets pos 4.
            pos++;
            int id = cursor.getInt(0);
            String group = cursor.getString(1);
            String title = cursor.getString(2);
            // Rows with id 0 or an empty title are dropped, so they never reach numbering or the
            // show filter.
            if(id == 0) {
                L.log(N, "getChannels(): Error! : id = 0"
                                + " : group = " + group + " : title = " + title
                        , "Channels", Log.INFO);
                continue;
            }

            if(Utils.isEmpty(title)) {
                L.log(N, "getChannels(): Error! : title = null"
                                + " : id = " + id + " : group = " + group
                        , "Channels", Log.INFO);
                continue;
            }

            // Column 8 is i.filename from the LEFT JOIN; it has no value when the channel has no
            // image row. logoId receives this raw value, while the item's file-name field gets the
            // orEmpty form.
            String filenameIcon = cursor.getString(8);
            // The constructor is positional. The recent, favorite, password and shown values come
            // from the side tables read above, keyed by the channel id.
            list.add(new ChannelItem(
                    id
                    , group
                    , title
                    , orEmpty(cursor.getString(3))
                    , orEmpty(cursor.getString(4))
                    , cursor.getInt(5)
                    , cursor.getInt(6)
                    , orEmpty(cursor.getString(7))
                    , null
                    , null
                    , side.isRecent(id)
                    , pos
                    , ""
                    , ChannelSideTables.logoId(id, filenameIcon)
                    , orEmpty(filenameIcon)
                    , side.isFavorite(id)
                    , false
                    , side.password(id)
                    , false
                    , side.isShown(id)
                    , false
            ));

        } while(cursor.moveToNext());

        cursor.close();

        // The recent sort runs before getChannelsRes, so custom numbers from ChannelsNum are then
        // applied to the recency-ordered list.
        if(recent)
            sortByRecent(list);

        return getChannelsRes(list, showAll);
    }

    /**
     * RecentFirstOrder.order returns indices into list; they are resolved with list.get. The list
     * is then refilled in place, so the caller's reference sees the new order.
     */
    private void sortByRecent(List<ChannelItem> list) {

        List<Integer> ids = new ArrayList<>(list.size());
        for(ChannelItem item : list)
            ids.add(item.getId());

        List<ChannelItem> sorted = new ArrayList<>(list.size());
        for(Integer pos : RecentFirstOrder.order(ids, readRecentChannelTimes()))
            sorted.add(list.get(pos));

        list.clear();
        list.addAll(sorted);
    }

    /**
     * Reads four tables in one round trip. UNION ALL tags each row with a kind in column 0, the id
     * in column 1 and an optional value in column 2. Favorites rows count only with a non-null
     * channel_name. Password rows carry the password text. Every ChannelsShow row with a non-null
     * show goes into the set passed as the third constructor argument, whatever its show value.
     * RecentChannels rows are taken as they are.
     */
    private ChannelSideTables readChannelSideTables() {

        Set<Integer> favorite = new HashSet<>();
        Map<Integer, String> password = new HashMap<>();
        Set<Integer> show = new HashSet<>();
        Set<Integer> recent = new HashSet<>();

        String union = "SELECT 1 AS kind, channel_id AS id, NULL AS val FROM Favorites "
                + "WHERE channel_name IS NOT NULL"
                + " UNION ALL SELECT 2, channel_id, password FROM Passwords"
                + " UNION ALL SELECT 3, id, NULL FROM ChannelsShow"
                + " WHERE show IS NOT NULL"
                + " UNION ALL SELECT 4, id, NULL FROM RecentChannels";

        Cursor cursor = Project.getProject().getDatabase().getCursor(union);
        // If the query yields no cursor, the shared ChannelSideTables.EMPTY is returned and every
        // lookup sees no flags.
        if(cursor == null)
            return ChannelSideTables.EMPTY;

        if(cursor.getCount() > 0) {

            do {
                int id = cursor.getInt(1);
                // Rows whose id column reads as 0 are skipped; continue still reaches moveToNext
                // in the while test.
                if(id == 0)
                    continue;

                switch(cursor.getInt(0)) {
                    case SIDE_FAVORITE:
                        favorite.add(id);
                        break;
                    case SIDE_PASSWORD:
                        // Only password rows fill column 2, so only this branch reads it. A later
                        // row for the same channel id overwrites an earlier one.
                        password.put(id, cursor.getString(2));
                        break;
                    case SIDE_HIDDEN:
                        show.add(id);
                        break;
                    case SIDE_RECENT:
                        recent.add(id);
                        break;
                    default:
                        break;
                }
            } while(cursor.moveToNext());
        }

        cursor.close();

        return new ChannelSideTables(favorite, password, show, recent);
    }

    /**
     * Maps channel id to dt_ms for the recent sort. If an id appears twice, the later cursor row
     * wins.
     */
    private Map<Integer, Long> readRecentChannelTimes() {

        Map<Integer, Long> times = new HashMap<>();

        Cursor cursor = Project.getProject().getDatabase().getCursor("SELECT id, dt_ms FROM RecentChannels");
        if(cursor == null)
            return times;

        if(cursor.getCount() > 0) {

            do {
                int id = cursor.getInt(0);
                if(id == 0)
                    continue;

                times.put(id, cursor.getLong(1));

            } while(cursor.moveToNext());
        }

        cursor.close();

        return times;
    }

    /**
     * Applies user-assigned positions from ChannelsNum in pk order. Each entry moves its channel
     * to index num-1, and the whole list is renumbered 1..n after every move, so later entries see
     * earlier moves. Example: [A,B,C] with entry (C,1) removes C from index 2 and inserts it at 0,
     * giving [C,A,B] with nums 1,2,3. Entries whose channel is missing or whose num exceeds the
     * list size are logged and skipped.
     */
    private List<ChannelItem> getChannelsRes(
            List<ChannelItem> retList, boolean showAll) {

        List<IntIntItem> list = Project.getProject().getDBManager().getChannelsNum();

        for (IntIntItem intItem : list) {
            int num = intItem.getI2();
            int num_prev = num - 1;

            int ch_id = intItem.getI1();

            int pos_current = getChannelsPos(retList, ch_id);
            if(pos_current == -1) {
                L.log(N, "getChannelsRes(): Error! : index = -1"
                                + " : id = " + ch_id
                        , "Channels", Log.INFO);
                continue;
            }

            // The size is checked before removal. num equal to the size puts the item last,
            // because after removal index size-1 equals the shortened length and add appends
            // there.
            if(num > retList.size()) {
                L.log(N, "getChannelsRes(): Error! : num = " + num + " > " + retList.size() + " = size"
                        , "Channels", Log.INFO);
                continue;
            }

            ChannelItem channelItem = retList.get(pos_current);
            retList.remove(pos_current);
            retList.add(num_prev, channelItem);

            updateChannelsNum(retList);
        }

        // Hidden channels are filtered only after numbering, so visible items keep the numbers
        // they had in the full list and may show gaps.
        List<ChannelItem> res = new ArrayList<>(retList.size());
        for(ChannelItem channelItem : retList) {
            if(!showAll && !channelItem.getShow())
                continue;

            res.add(channelItem);
        }

        L.log(N, "getChannelsRes(): End : size = " + res.size(), "Channels", Log.DEBUG);

        return res;
    }

    /**
     * Rows come back in pk order, which is the order getChannelsRes applies the moves in.
     */
    public List<IntIntItem> getChannelsNum() {

        List<IntIntItem> list = new ArrayList<>();

        String query = "SELECT cn.id, cn.num FROM ChannelsNum cn ORDER BY cn.pk";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            list.add(new IntIntItem(cursor.getInt(0), cursor.getInt(1)));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Linear search by id; -1 means the id is not in the list.
     */
    private int getChannelsPos(List<ChannelItem> list, int id) {

        for (int i = 0; i < list.size(); i++) {
            ChannelItem channelItem = list.get(i);
            if(channelItem.getId() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Assigns consecutive 1-based numbers in the list's current order.
     */
    private void updateChannelsNum(List<ChannelItem> list) {

        int num = 0;

        for(ChannelItem channelItem : list) {
            num++;
            channelItem.setNum(num);
        }
    }

    /**
     * Replaces the stored channel list with data. It is synchronized so two imports cannot
     * interleave. Scoped mode is chosen when any of the three source-collection tables exists;
     * then SourceCollectionLegacy must be ready, or the method returns false. Unusable rows are
     * counted and skipped. PlaylistReplacementPolicy compares the usable count with the previous
     * count before anything is written. Only an APPLY decision leads to replacement, and images
     * are saved only after that replacement succeeds.
     */
    public synchronized boolean saveChannels(List<ChannelItem> data, boolean updateImages) {

        if(data == null)
            return false;

        boolean scopedRefresh;
        try {
            SQLiteDatabase readable = Project.getProject().getDatabase().getDB();
            scopedRefresh = hasSourceCollectionState(readable);
            if(scopedRefresh && !SourceCollectionLegacy.isReady(readable)) {
                return false;
            }
        } catch (RuntimeException ex) {
            return false;
        }

        int errorsQty = 0;
        int usableQty = 0;
        StringBuilder stringBuilder = new StringBuilder();
        List<ImageItem> imageItems = new ArrayList<>();
        List<SourceLegacyRefresh.Row> sourceRows = new ArrayList<>();

        L.log(N, "saveChannels(): Start : size = " + data.size(), "Channels", Log.DEBUG);

        stringBuilder.append("INSERT INTO Channels (id, c_group, title, url, icon_url, tvg_rec, catchup_days, catchup_type) VALUES ");

        for (ChannelItem channelItem : data) {
            if(!PlaylistReplacementPolicy.isUsableRow(channelItem.getTitle(), channelItem.getUrl())) {
                errorsQty++;
                // errorsQty is incremented first, so the test lets through errors 1 to 10 and only
                // the first ten rejected rows are logged.
                if(errorsQty < 11) {
                    L.log(N, "saveChannels(): Error! : id = " + channelItem.getId()
                            + " : title or url = null"
                            + " : group = " + channelItem.getGroup()
                            , "Channels", Log.INFO);
                }
                continue;
            }
            usableQty++;
            // In scoped mode only rows with a positive id become SourceLegacyRefresh rows. dbText
            // swaps single quotes for double quotes without wrapping, because Row carries plain
            // values rather than SQL text.
            if(scopedRefresh && channelItem.getId() > 0) {
                sourceRows.add(new SourceLegacyRefresh.Row(
                        channelItem.getId(),
                        dbText(channelItem.getGroup()),
                        dbText(channelItem.getTitle()),
                        dbText(channelItem.getUrl()),
                        nullToEmpty(channelItem.getIconUrl()),
                        channelItem.getTvgRec(),
                        channelItem.getCatchupDays(),
                        nullToEmpty(channelItem.getCatchupType())));
            }

            // Group, title and url go through dbTextLiteral, where apostrophes become double
            // quotes. icon_url and catchup_type go through sqlLiteral, which doubles apostrophes
            // and keeps the text exact. A null from either helper is appended by StringBuilder as
            // the word null, which SQLite reads as NULL. Each tuple ends with "),\n".
            stringBuilder
                    .append("(") .append(channelItem.getId())
                    .append(", ") .append(dbTextLiteral(channelItem.getGroup()))
                    .append(", ") .append(dbTextLiteral(channelItem.getTitle()))
                    .append(", ") .append(dbTextLiteral(channelItem.getUrl()))
                    .append(", ") .append(sqlLiteral(channelItem.getIconUrl()))
                    .append(", ") .append(channelItem.getTvgRec())
                    .append(", ") .append(channelItem.getCatchupDays())
                    .append(", ") .append(sqlLiteral(channelItem.getCatchupType()))
                    .append("),\n")
            ;

            // The file name is stored as an already-quoted SQL literal, which saveImages appends
            // verbatim.
            if(updateImages) {

                String filename = sqlLiteral(channelItem.getImageFileName());
                if(!Utils.isEmpty(filename)) {

                    imageItems.add(new ImageItem(channelItem.getId(), filename, 0));
                }
            }
        }

        // Scoped mode compares against SourceCollectionLegacy.presentCount(); the unscoped path
        // compares against the full Channels row count.
        int previousQty = scopedRefresh
                ? SourceCollectionLegacy.presentCount()
                : getChannelsQty();
        // The remembered int preference playlist_shrunk_size is the third input, so the decision
        // can depend on an earlier rejected import.
        PlaylistReplacementPolicy.Decision decision = PlaylistReplacementPolicy.decide(
                usableQty,
                previousQty,
                Utils.getIntPref("playlist_shrunk_size"));
        if(decision != PlaylistReplacementPolicy.Decision.APPLY) {
            // KEEP_PREVIOUS_AND_REMEMBER stores this import's usable count in the preference; any
            // other non-APPLY decision resets it to 0. The return value then comes from
            // PlaylistSwapPlan.replace with no store and no SQL.
            Utils.putIntPref("playlist_shrunk_size",
                    decision == PlaylistReplacementPolicy.Decision.KEEP_PREVIOUS_AND_REMEMBER
                            ? usableQty : 0);
            L.log(N, "saveChannels(): Error! : "
                            + "PLAYLIST-SWAP-ATOMIC-001"
                            + ": keep previous channel list"
                            + " : usable = " + usableQty
                            + " : previous = " + previousQty
                            + " : errors = " + errorsQty
                    , "Channels", Log.INFO);
            return PlaylistSwapPlan.replace(decision, null, null);
        }

        // Passes the builder, 2 (the length of the ",\n" tail) and the terminating ";" to
        // Utils.getValidSBString to form the statement.
        String query = Utils.getValidSBString(stringBuilder, 2, ";");

        // Titles are captured before the replacement, because afterwards the table holds only the
        // new list.
        List<String> knownTitles = getChannelsTitlesForNewGroup(scopedRefresh);
        boolean replaced;
        if(scopedRefresh) {
            // Scoped refresh uses the collected sourceRows; the INSERT text built above is used
            // only on the unscoped path.
            replaced = SourceCollectionLegacy.refresh(sourceRows);
        } else
            replaced = replaceChannelsAtomically(decision, query);
        // On a failed or rolled-back replacement, the preference, the new-channel store and the
        // images are all left untouched.
        if(!replaced) {
            L.log(N, "saveChannels(): Error! : "
                            + "PLAYLIST-SWAP-ATOMIC-001"
                            + ": replacement rolled back : previous channel list kept"
                    , "Channels", Log.INFO);
            return false;
        }

        // NewChannelsStore receives the previous titles, the titles of every incoming item
        // (including rows rejected as unusable) and the current time from AnyPlayer2Time.
        NewChannelsStore.onPlaylistReplaced(knownTitles, NewChannelsStore.titlesOf(data), AnyPlayer2Time.nowMs());

        // A successful swap clears the remembered shrink size.
        Utils.putIntPref("playlist_shrunk_size", 0);

        L.log(N, "saveChannels(): End : errors = " + errorsQty, "Channels", Log.DEBUG);

        if(updateImages)
            saveImages(imageItems);

        return true;
    }

    /**
     * Lists the titles of the current channels so new arrivals can be detected. In scoped mode,
     * channels that SourceChannels links to a source other than 'legacy' are excluded. Empty
     * titles and channels in groups AdultLock.isAdultGroup flags are skipped.
     */
    private List<String> getChannelsTitlesForNewGroup(boolean scopedRefresh) {

        List<String> titles = new ArrayList<>();
        String query = scopedRefresh
                ? "SELECT ch.title, ch.c_group FROM Channels ch"
                + " WHERE ch.id NOT IN (SELECT channel_id FROM SourceChannels WHERE source_id != 'legacy')"
                : "SELECT ch.title, ch.c_group FROM Channels ch";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);
        if(cursor == null)
            return titles;

        if(cursor.getCount() == 0) {
            cursor.close();
            return titles;
        }

        do {
            String title = orEmpty(cursor.getString(0));
            if(Utils.isEmpty(title))
                continue;
            if(AdultLock.isAdultGroup(orEmpty(cursor.getString(1))))
                continue;

            titles.add(title);

        } while(cursor.moveToNext());

        cursor.close();

        return titles;
    }

    /**
     * Runs the unscoped swap inside one SQLite transaction through PlaylistSwapPlan's ChannelStore
     * callbacks. commit marks the transaction successful before ending it, so the delete and
     * insert persist together. rollback ends it without that mark, so SQLite discards both. Any
     * exception from the plan or the callbacks is logged and turned into false.
     */
    private boolean replaceChannelsAtomically(
            PlaylistReplacementPolicy.Decision decision, String insertSql) {

        // A non-APPLY decision never opens a transaction; PlaylistSwapPlan.replace is called with
        // a null store.
        if(decision != PlaylistReplacementPolicy.Decision.APPLY)
            return PlaylistSwapPlan.replace(decision, null, insertSql);
        SQLiteDatabase db = Project.getProject().getDatabase().getDB();
        try {
            return PlaylistSwapPlan.replace(
                    decision,
                    new PlaylistSwapPlan.ChannelStore() {
                        @Override
                        public void begin() {
                            db.beginTransaction();
                        }

                        @Override
                        public void clear() {
                            // The schema is re-checked at delete time. The full DELETE FROM
                            // Channels never runs while source-collection tables exist; instead
                            // the exception aborts the swap.
                            if(hasSourceCollectionState(db))
                                throw new IllegalStateException("scoped source replacement required");
                            db.execSQL("DELETE FROM Channels");
                        }

                        @Override
                        public void insert(String sql) {
                            db.execSQL(sql);
                        }

                        @Override
                        public void commit() {

                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }

                        @Override
                        public void rollback() {

                            db.endTransaction();
                        }
                    },
                    insertSql);
        } catch(Exception ex) {
            L.log(N, "saveChannels(): Error! : transaction ex = " + ex.getMessage()
                    , "Channels", Log.INFO);
            return false;
        }
    }

    /**
     * Probes sqlite_master with bound names; moveToFirst is true when any of the three tables
     * exists. try-with-resources closes the cursor on every path.
     */
    private boolean hasSourceCollectionState(SQLiteDatabase db) {

        try (Cursor cursor = db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name IN (?, ?, ?) LIMIT 1",
                new String[]{"PlaylistSources", "SourceChannels", "SourceCollectionState"})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Reads the checked_channel_id setting; an empty or non-numeric value makes parseInt throw,
     * and the method returns 0.
     */
    public int getCheckedChannelId() {

        int id = 0;

        DBManager dbManager = Project.getProject().getDBManager();
        String str = dbManager.getSettingsValue("checked_channel_id");

        try {
            id = Integer.parseInt(str);
        } catch(Exception ex) {}

        return id;
    }

    /**
     * Stored as a decimal string through the settings table, so it goes through the settings
     * cache.
     */
    public void setChannelCheckedById(int id) {

        String ch_id = String.valueOf(id);

        Project.getProject().getDBManager().setSettingsValue("checked_channel_id", ch_id);
    }

    /**
     * Raw ChannelsShow rows as (id, show) pairs in insertion order.
     */
    public List<IntIntItem> getChannelsShow() {

        List<IntIntItem> list = new ArrayList<>();

        String query = "SELECT cs.id, cs.show FROM ChannelsShow cs ORDER BY cs.pk";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            list.add(new IntIntItem(cursor.getInt(0), cursor.getInt(1)));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Only non-default states are stored. show=1 deletes an existing row, and with no row it is
     * only logged. Any other value updates or inserts. Example: hiding channel 7 inserts (7,0);
     * showing it again deletes that row.
     */
    public void saveChannelShow(int id, int show) {

        boolean channelShowExist = isChannelShowExist(id);
        if(channelShowExist) {
            if(show == 1) {
                deleteChannelShow(id);
            } else {
                updateChannelShow(id, show);
            }
        } else {
            if(show == 1) {
                L.log(N, "saveChannelShow(): Error! : show = 1"
                        + " : " + id, true, false, "Channels", Log.INFO);
            } else {
                saveNewChannelShow(id, show);
            }
        }
    }

    /**
     * Existence means at least one ChannelsShow row for the id.
     */
    private boolean isChannelShowExist(int id) {

        boolean exist = false;

        String query = Utils.getString("SELECT * FROM ChannelsShow WHERE id=%d", id);
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                exist = true;
            }
        }

        if(cursor != null)
            cursor.close();

        return exist;
    }

    /**
     * Inserts unconditionally; saveChannelShow performs the existence check first.
     */
    public void saveNewChannelShow(int id, int show) {

        String ins = "INSERT INTO ChannelsShow (id, show) VALUES (" + id + ", " + show + ");";

        Project.getProject().getDatabase().executeSQL(ins);
    }

    private void updateChannelShow(int id, int show) {

        String update = Utils.getString("UPDATE ChannelsShow SET show=%d WHERE id=%d", show, id);

        Project.getProject().getDatabase().executeSQL(update);
    }

    private void deleteChannelShow(int id) {

        String delete = Utils.getString("DELETE FROM ChannelsShow WHERE id=%d", id);

        Project.getProject().getDatabase().executeSQL(delete);
    }

    /**
     * Upsert of a channel's custom position; getChannelsRes reads these back in pk order.
     */
    public void saveChannelNum(final int id, final int num) {

        boolean channelNumExist = isChannelNumExist(id);
        if(channelNumExist) {
            updateChannelNum(id, num);
        } else {
            saveNewChannelNum(id, num);
        }
    }

    private boolean isChannelNumExist(int id) {

        boolean exist = false;

        String query = Utils.getString("SELECT * FROM ChannelsNum WHERE id=%d", id);
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                exist = true;
            }
        }

        if(cursor != null)
            cursor.close();

        return exist;
    }

    /**
     * Inserts unconditionally; saveChannelNum checks existence first, which keeps one row per id.
     */
    public void saveNewChannelNum(int id, int num) {

        String ins = "INSERT INTO ChannelsNum (id, num) VALUES (" + id + ", " + num + ");";

        Project.getProject().getDatabase().executeSQL(ins);
    }

    private void updateChannelNum(int id, int num) {

        String update = Utils.getString("UPDATE ChannelsNum SET num=%d WHERE id=%d", num, id);

        Project.getProject().getDatabase().executeSQL(update);
    }

    /**
     * Returns the url of the first row the query yields; there is no ORDER BY. An empty table
     * gives "".
     */
    public String getFirstChannelUrl() {

        String url = "";

        String query = "SELECT c.pk _id, c.id, c.url FROM Channels c";
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return url;
        }

        cursor.moveToFirst();
        url = orEmpty(cursor.getString(2));
        cursor.close();

        return url;
    }

    /**
     * Mirrors saveChannelShow, keyed by group title: show=1 removes the row, and other values are
     * stored.
     */
    public void saveGroupShow(String name, int show) {

        boolean groupShowExist = isGroupShowExist(name);
        if(groupShowExist) {
            if(show == 1) {
                deleteGroupShow(name);
            } else {
                updateGroupShow(name, show);
            }
        } else {
            if(show == 1) {
                L.log(N, "saveGroupShow(): Error! : show = 1"
                        + " : " + name, true, false, "Channels", Log.INFO);
            } else {
                saveNewGroupShow(name, show);
            }
        }
    }

    /**
     * The raw title is placed between double quotes, which SQLite reads as a string literal
     * because no column has that name.
     */
    private boolean isGroupShowExist(String title) {

        boolean exist = false;

        String query = Utils.getString("SELECT * FROM GroupsShow WHERE title=\"%s\"", title);
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                exist = true;
            }
        }

        if(cursor != null)
            cursor.close();

        return exist;
    }

    public void saveNewGroupShow(String title, int show) {

        String ins = "INSERT INTO GroupsShow (title, show) "
                + "VALUES (" + dbTextLiteral(title) + ", " + show + ");";

        Project.getProject().getDatabase().executeSQL(ins);
        // Every write to GroupsShow or GroupsNum in this class calls ChannelGroupsRevision.bump()
        // right after the statement. New writers to those tables follow the same pattern.
        ChannelGroupsRevision.bump();
    }

    private void updateGroupShow(String title, int show) {

        String update = Utils.getString("UPDATE GroupsShow SET show=%d WHERE title=\"%s\"", show, title);

        Project.getProject().getDatabase().executeSQL(update);
        ChannelGroupsRevision.bump();
    }

    private void deleteGroupShow(String title) {

        String delete = Utils.getString("DELETE FROM GroupsShow WHERE title=\"%s\"", title);

        Project.getProject().getDatabase().executeSQL(delete);
        ChannelGroupsRevision.bump();
    }

    /**
     * Upsert of a group's custom position.
     */
    public void saveGroupNum(String name, int num) {

        boolean groupNumExist = isGroupNumExist(name);
        if(groupNumExist) {
            updateGroupNum(name, num);
        } else {
            saveNewGroupNum(name, num);
        }
    }

    private boolean isGroupNumExist(String title) {

        boolean exist = false;

        String query = Utils.getString("SELECT * FROM GroupsNum WHERE title=\"%s\"", title);
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                exist = true;
            }
        }

        if(cursor != null)
            cursor.close();

        return exist;
    }

    public void saveNewGroupNum(String title, int num) {

        String ins = "INSERT INTO GroupsNum (title, num) "
                + "VALUES (" + dbTextLiteral(title) + ", " + num + ");";

        Project.getProject().getDatabase().executeSQL(ins);
        ChannelGroupsRevision.bump();
    }

    private void updateGroupNum(String title, int num) {

        String update = Utils.getString("UPDATE GroupsNum SET num=%d WHERE title=\"%s\"", num, title);

        Project.getProject().getDatabase().executeSQL(update);
        ChannelGroupsRevision.bump();
    }

    /**
     * Only rows with a group_name are returned; null names or passwords become "".
     */
    public List<StringStringItem> getGroupsPasswords() {

        List<StringStringItem> list = new ArrayList<>();

        String query = "SELECT p.group_name, p.password FROM Passwords p WHERE p.group_name IS NOT NULL";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);
        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            list.add(new StringStringItem(
                    orEmpty(cursor.getString(0))
                    , orEmpty(cursor.getString(1))
            ));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Raw GroupsShow rows as (title, show) pairs in insertion order.
     */
    public List<StringIntItem> getGroupsShow() {

        List<StringIntItem> list = new ArrayList<>();

        String query = "SELECT g.title, g.show FROM GroupsShow g ORDER BY g.pk";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            list.add(new StringIntItem(
                    orEmpty(cursor.getString(0))
                    , cursor.getInt(1)
            ));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Returns the titles whose show is 0, the hidden groups that getChannelsInHiddenGroupsQty
     * counts channels for.
     */
    public List<String> getGroupsTitlesShow() {

        List<String> list = new ArrayList<>();

        String query = "SELECT g.title FROM GroupsShow g WHERE g.show=0";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            list.add(orEmpty(cursor.getString(0)));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Raw GroupsNum rows as (title, num) pairs in insertion order.
     */
    public List<StringIntItem> getGroupsNum() {

        List<StringIntItem> list = new ArrayList<>();

        String query = "SELECT g.title, g.num FROM GroupsNum g ORDER BY g.pk";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            list.add(new StringIntItem(
                    orEmpty(cursor.getString(0))
                    , cursor.getInt(1)
            ));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Rebuilds the pending image rows. Rows not marked downloaded=2 are deleted first. Items whose
     * id already has a downloaded row are skipped. Each remaining item is inserted with
     * downloaded=0. A null list returns before anything is deleted.
     */
    public void saveImages(final List<ImageItem> list) {

        if(list == null) {
            return;
        }

        Utils.checkThread("saveImages()");

        deleteNotDownloadedImages();

        List<Integer> ids = getDownloadedImagesIds();

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("INSERT INTO Images (id, filename, downloaded) VALUES ");

        for (ImageItem imageItem : list) {
            // contains on a List is a linear scan for each item.
            if(ids.contains(imageItem.getId()))
                continue;

            // the file name arrives already quoted (see saveChannels)
            stringBuilder
                    .append("(") .append(imageItem.getId())
                    .append(", ") .append(imageItem.getFileName())
                    .append(", ") .append(0)
                    .append("),\n")
            ;
        }

        String query = Utils.getValidSBString(stringBuilder, 2, ";");

        Project.getProject().getDatabase().executeSQL(query);
    }

    /**
     * Keeps only rows marked downloaded=2; every other state is removed.
     */
    public void deleteNotDownloadedImages() {

        String query;

        query = "DELETE FROM Images WHERE downloaded!=2";

        Project.getProject().getDatabase().executeSQL(query);
    }

    /**
     * Ids of rows whose downloaded value is 2, the state deleteNotDownloadedImages keeps.
     */
    public List<Integer> getDownloadedImagesIds() {

        Utils.checkThread("getDownloadedImagesIds()");

        List<Integer> list = new ArrayList<>();

        String query = "SELECT i.pk _id, i.id FROM Images i WHERE downloaded=2";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);
        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            list.add(cursor.getInt(1));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * sqlLiteral doubles apostrophes in the url. A null url yields "url=null", which matches no
     * row in SQL, so the method returns null.
     */
    public String getFilenameForURL(String url) {

        String filename = null;

        String select_sql = "SELECT filename FROM Images where url=" + sqlLiteral(url);

        Cursor cursor = Project.getProject().getDatabase().getCursor(select_sql);

        if(cursor == null || cursor.getCount() == 0) {

            if(cursor != null)
                cursor.close();

            return null;
        }

        cursor.moveToFirst();

        filename = cursor.getString(0);

        cursor.close();

        return filename;
    }

    /**
     * Bound arguments, so url and filename need no escaping; the id and downloaded columns are not
     * set.
     */
    public void saveFilenameForUrl(String url, String filename) {

        String insert_sql = "insert into Images( url, filename) values(?, ?)";

        Project.getProject().getDatabase().executeSQL(insert_sql, new Object[]{url, filename});
    }

    /**
     * Newest first by the recent row's dt_ms. Only the recent row's id, title and time reach each
     * item.
     */
    public List<RecentChannelItem> getRecentChannels() {

        Utils.checkThread("getRecentChannels()");

        List<RecentChannelItem> list = new ArrayList<>();

        String query = "SELECT rc.pk _id, rc.id, rc.title, rc.dt_ms, p.dt_ms, p.channel_id"
                + "\nFROM RecentChannels rc"
                + "\nLEFT JOIN Passwords p ON p.channel_id=rc.id"
                + "\nORDER BY rc.dt_ms DESC"
        ;

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            RecentChannelItem rc = new RecentChannelItem(
                    cursor.getInt(1)
                    , cursor.getString(2)
                    , cursor.getLong(3)
            );
            list.add(rc);
        } while(cursor.moveToNext());

        cursor.close();

        L.log(N, "getRecentChannels(): list size = " + list.size(), "Passwords", Log.DEBUG);

        return list;
    }

    public List<Integer> getRecentChannelsIds() {

        List<Integer> list = new ArrayList<>();

        String query = "SELECT rc.pk _id, rc.id FROM RecentChannels rc ORDER BY rc.dt_ms DESC";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            list.add(cursor.getInt(1));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Upsert keyed by channel id. An update only refreshes dt_ms and keeps the stored title. An id
     * of 0 is ignored.
     */
    public void saveRecentChannel(
            int id
            , String title
            , long dt
    ) {

        Utils.checkThread("saveRecentChannel()");

        if(id == 0)
            return;

        boolean channelRecentExist = isRecentChannelExist(id);

        if(channelRecentExist) {
            updateRecentChannelById(dt, id);
        } else {
            saveNewRecentChannel(id, title, dt);
        }
    }

    private boolean isRecentChannelExist(final int id) {

        Utils.checkThread("isRecentChannelExist()");

        boolean exist = false;

        String query = Utils.getString("SELECT * FROM RecentChannels WHERE id=%d", id);
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                exist = true;
            }
        }

        if(cursor != null)
            cursor.close();

        return exist;
    }

    private void saveNewRecentChannel(
            int id
            , String title
            , long dt
    ) {

        Utils.checkThread("saveNewRecentChannel()");

        L.log(N, "saveNewRecentChannel(): "
                + id + " : " + title + " : dtMs = " + dt, "Channels");

        // The title goes through dbTextLiteral, so apostrophes are stored as double quotes.
        String ins = "INSERT INTO RecentChannels (id, title, dt_ms) "
                + "VALUES (" + id + ", " + dbTextLiteral(title) + ", " + dt + ");";

        Project.getProject().getDatabase().executeSQL(ins);
    }

    private void updateRecentChannelById(long dt, int id) {

        Utils.checkThread("updateRecentChannelById()");

        String update = Utils.getString("UPDATE RecentChannels SET dt_ms=%d WHERE id=%d", dt, id);

        Project.getProject().getDatabase().executeSQL(update);
    }

    /**
     * Removes a single channel's recent entry by its id.
     */
    public void deleteRecentChannel(int id) {

        String delete = Utils.getString("DELETE FROM RecentChannels WHERE id=%d", id);

        Project.getProject().getDatabase().executeSQL(delete);
    }

    public void clearRecentChannels() {

        String query = "DELETE FROM RecentChannels";

        Project.getProject().getDatabase().executeSQL(query);
    }

    public List<RecentFilmItem> getRecentItems(
            final String lockFilter
    ) {

        // Default read path: one item per id.
        return getRecentItems(lockFilter, false);
    }

    /**
     * Rows come newest first, by updated_at and then by pk. Without sync, only the first row per
     * id is kept, so a series shows just its latest episode. With sync, every row comes back. An
     * id is recorded in lst only when the row passes the age check, so a restricted newer row does
     * not hide an older allowed row with the same id. Rows titled "Unknown name" are excluded in
     * SQL.
     */
    public List<RecentFilmItem> getRecentItems(
            final String lockFilter
            , boolean sync
    ) {

        List<Integer> lst = new ArrayList<>();
        List<RecentFilmItem> list = new ArrayList<>();

        List<List<String>> res = Utils.getAgeRestrictions();

        String query = "SELECT rc.pk _id, rc.id, rc.title, rc.url, rc.poster, rc.stream_url, rc.length,"
                + " rc.season_num, rc.episode_num, rc.duration, rc.progress,"
                + " rc.viewed, rc.updated_at, rc.age, rc.locale, rc.dt_ms, rc.video_time"
                + " FROM RecentFilms rc"
                + " WHERE rc.title!=\"Unknown name\""
                + " ORDER BY rc.updated_at DESC, rc.pk DESC"
        ;

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            int id = cursor.getInt(1);
            String title = orEmpty(cursor.getString(2));
            if(!sync) {
                if(lst.contains(id))
                    continue;
            }

            float progress = cursor.getFloat(10);
            boolean viewed = cursor.getInt(11) == 1;
            int season = cursor.getInt(7);
            int episode = cursor.getInt(8);
            String length = orEmpty(cursor.getString(6));
            // A stored length reduces to "" when empty, so the fallback text below is never null.
            if(Utils.isEmpty(length))
                length = "";

            String text = "";
            // Series rows get a season/episode label built from two UI strings; films (season 0)
            // fall back to the length text.
            if(season != 0) {
                text = Utils.getString(
                        "%d %s, %d %s"
                        , season
                        , IPTVApplication.getStringUI(R.string.season_)
                        , episode
                        , IPTVApplication.getStringUI(R.string.series_)
                );
            }

            if(Utils.isEmpty(text))
                text = length;

            String ageRes = orEmpty(cursor.getString(13));

            // A viewed episode gets progress 0.9999, which is below 1 but effectively complete,
            // whatever progress is stored.
            if(season != 0 && viewed)
                progress = 0.9999f;

            if(!Utils.isAgeRestricted(ageRes, lockFilter, res)) {

                RecentFilmItem rFilm = new RecentFilmItem(
                        id
                        , title
                        , orEmpty(cursor.getString(3))
                        , orEmpty(cursor.getString(4))
                        , orEmpty(cursor.getString(5))
                        , length
                        , text
                        , season
                        , episode
                        , cursor.getLong(9)
                        , progress
                        , viewed
                        , cursor.getLong(12)
                        , ageRes
                        , orEmpty(cursor.getString(14))
                        , cursor.getLong(15)
                        , cursor.getLong(16)

                );
                list.add(rFilm);

                lst.add(id);
            }

        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Sync path: every row per id, with a null lock filter passed to the age check.
     */
    public List<RecentFilmItem> getRecentItemsForSync() {

        return getRecentItems(null, true);
    }

    /**
     * Returns the first row for the id. When there is none, every value in the
     * DurationProgressItem is zero; the viewed slot is always passed as 0 here.
     */
    public DurationProgressItem getRecentProgressFilm(int id) {

        String query = Utils.getString(
                "SELECT rc.duration, rc.progress, rc.video_time FROM RecentFilms rc WHERE id=%d"
                , id);

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);
        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return new DurationProgressItem(0, 0, 0,0);
        }

        cursor.moveToFirst();

        long dur = cursor.getLong(0);
        float pro = cursor.getFloat(1);
        long videoTime = cursor.getLong(2);

        cursor.close();

        return new DurationProgressItem(dur, pro,  0, videoTime);
    }

    /**
     * Every row for the id, newest pk first, with only the season, episode and progress fields
     * filled. Returns null rather than an empty list when nothing matches, so callers must check
     * for null.
     */
    public List<RecentFilmItem> getRecentSerialItemsInfo(int id) {

        List<RecentFilmItem> list = new ArrayList<>();

        String query = Utils.getString(
                "SELECT rc.season_num, rc.episode_num,"
                        + " rc.progress, rc.viewed, rc.duration, rc.video_time"
                        + " FROM RecentFilms rc"
                        + " WHERE id=%d ORDER BY rc.pk DESC"
                , id);

        L.log(N, "getRecentSerialItemsInfo(): @ : sql = " + query, "Library", Log.DEBUG);

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);
        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return null;
        }

        do {
            float pro = cursor.getFloat(2);
            boolean viewed = cursor.getInt(3) == 1;
            long dur = cursor.getLong(4);
            long videoTime = cursor.getLong(5);

            RecentFilmItem rFilm = new RecentFilmItem(
                    id
                    , ""
                    , ""
                    , ""
                    , ""
                    , ""
                    , ""
                    , cursor.getInt(0)
                    , cursor.getInt(1)
                    , dur
                    , pro
                    , viewed
                    , 0
                    , ""
                    , ""
                    , 0
                    , videoTime
            );
            list.add(rFilm);
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Exact (id, season, episode) lookup that also carries viewed; null when no such row exists.
     */
    public DurationProgressItem getRecentProgressSerial(int id, int season, int episode) {

        String query = Utils.getString(
                "SELECT rc.duration, rc.progress, rc.viewed, rc.video_time"
                + " FROM RecentFilms rc"
                + " WHERE rc.id=%d AND rc.season_num=%d AND rc.episode_num=%d", id, season, episode);

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        L.log(N, "getRecentProgressSerial(): @ : sql = " + query, "Library", Log.DEBUG);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return null;
        }

        cursor.moveToFirst();

        long dur = cursor.getLong(0);
        float progress = cursor.getFloat(1);
        int viewed = cursor.getInt(2);
        long videoTime = cursor.getLong(3);

        cursor.close();

        return new DurationProgressItem(dur, progress, viewed, videoTime);
    }

    /**
     * The episode with the latest updated_at in the season, or -1 when the season has no rows.
     */
    public int getRecentSerialLastViewedSeasonEpisodePos(int id, int season) {

        String query = Utils.getString(
                "SELECT rc.episode_num"
                + " FROM RecentFilms rc"
                + " WHERE rc.id=%d AND rc.season_num=%d"
                + " ORDER BY rc.updated_at DESC", id, season);

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        L.log(N, "getRecentSerialSeasonEpisode(): @ : sql = " + query, "Library", Log.DEBUG);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return -1;
        }

        cursor.moveToFirst();

        int episodeNum = cursor.getInt(0);

        cursor.close();

        return episodeNum;
    }

    /**
     * The most recently updated episode not marked viewed; null when every row is viewed or none
     * exist.
     */
    public SeasonEpisodeItem getRecentSerialSeasonEpisode(int id) {

        String query = Utils.getString(
                "SELECT rc.season_num, rc.episode_num"
                + " FROM RecentFilms rc"
                + " WHERE rc.id=%d AND rc.viewed!=1"
                + " ORDER BY rc.updated_at DESC", id);

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        L.log(N, "getRecentSerialSeasonEpisode(): @ : sql = " + query, "Library", Log.DEBUG);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return null;
        }

        cursor.moveToFirst();

        int season = cursor.getInt(0);
        int episode = cursor.getInt(1);

        cursor.close();

        return new SeasonEpisodeItem(season, episode);
    }

    /**
     * Upsert keyed by (id, season, episode); updated_at is always set to the current time. An
     * update refreshes the stream url, duration, video time, progress, viewed flag and locale, and
     * keeps the title, url, poster, length and age from the first insert. The update embeds the
     * stream url and locale raw between double quotes. The insert passes all text through
     * dbTextLiteral.
     */
    public void saveRecentItem(
            int id
            , String title
            , String url
            , String poster
            , String streamUrl
            , String length
            , int season
            , int episode
            , long duration
            , float progress
            , int viewed
            , String age
            , String locale
            , long videoTime
    ) {

        long dt = System.currentTimeMillis();

        if(isRecentItemExist(id, season, episode)) {

            String where = Utils.getString("WHERE id=%d AND season_num=%d AND episode_num=%d", id, season, episode);

            String update = Utils.getString(
                    "UPDATE RecentFilms SET"
                    + " stream_url=\"%s\", duration=%d, video_time=%d, progress=%f"
                    + ", viewed=%d, updated_at=%d, locale=\"%s\" %s"
                    , streamUrl, duration, videoTime, progress, viewed, dt, locale, where);

            Project.getProject().getDatabase().executeSQL(update);

        } else {

            String ins = "INSERT INTO RecentFilms (id, title, url, poster, stream_url, length"
                    + ", season_num, episode_num, duration, progress, viewed, updated_at"
                    + ", age, locale, video_time)"
                    + " VALUES ("
                    + id
                    + ", " + dbTextLiteral(title)
                    + ", " + dbTextLiteral(url)
                    + ", " + dbTextLiteral(poster)
                    + ", " + dbTextLiteral(streamUrl)
                    + ", " + dbTextLiteral(length)
                    + ", " + season
                    + ", " + episode
                    + ", " + duration
                    + ", " + progress
                    + ", " + viewed
                    + ", " + dt
                    + ", " + dbTextLiteral(age)
                    + ", " + dbTextLiteral(locale)
                    + ", " + videoTime
                    + ");";

            Project.getProject().getDatabase().executeSQL(ins);
        }
    }

    private boolean isRecentItemExist(
            final int id
            , final int season
            , final int episode
    ) {

        boolean exist = false;

        String query = Utils.getString("SELECT * FROM RecentFilms WHERE id=%d AND season_num=%d AND episode_num=%d", id, season, episode);

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                exist = true;
            }
        }

        if(cursor != null)
            cursor.close();

        return exist;
    }

    /**
     * RecentsResolvePlan.fields chooses which columns to set from the resolved values. An empty
     * set clause or an empty url sends no statement. Every row sharing the url is updated.
     */
    public void updateRecentFilm(
            int id
            , String serialName
            , String poster
            , String length
            , String locale
            , String url
    ) {

        if(Utils.isEmpty(url))
            return;

        String set = setClauseOf(RecentsResolvePlan.fields(id, serialName, locale, poster, length));
        if(set.isEmpty())
            return;

        Project.getProject().getDatabase().executeSQL(
                Utils.getString("UPDATE RecentFilms SET %s WHERE url=\"%s\"", set, url));
    }

    /**
     * Same as updateRecentFilm but limited to the fields that RecentsResolvePlan.fields takes from
     * id, name and locale; serialNameOld only reaches the log.
     */
    public void updateRecentSerial(
            int id
            , String serialName
            , String locale
            , String url
            , String serialNameOld
    ) {

        if(Utils.isEmpty(url))
            return;

        L.log(N, "updateRecentFilm(): @"
                + " : UPDATE"
                + " : id = " + id
                + " : title = " + serialName
                + " : locale = " + locale
                + " : serialName old = " + serialNameOld
                + " : url = " + url
                , "Library", Log.DEBUG);

        String set = setClauseOf(RecentsResolvePlan.fields(id, serialName, locale));
        if(set.isEmpty())
            return;

        Project.getProject().getDatabase().executeSQL(
                Utils.getString("UPDATE RecentFilms SET %s WHERE url=\"%s\"", set, url));
    }

    /**
     * Renders a column map as an SQL SET list in the map's iteration order. Number values are
     * written bare and anything else between double quotes. Example: {title="Foo", id=5} gives
     * title="Foo", id=5 when iterated in that order.
     */
    private String setClauseOf(Map<String, Object> fields) {

        StringBuilder set = new StringBuilder();
        for(Map.Entry<String, Object> field : fields.entrySet()) {
            if(set.length() > 0)
                set.append(", ");
            set.append(field.getKey()).append("=");
            Object value = field.getValue();
            if(value instanceof Number)
                set.append(value);
            else
                set.append("\"").append(value).append("\"");
        }

        return set.toString();
    }

    /**
     * Stream urls of every row for the id; null, not an empty list, when none exist.
     */
    public List<String> getRecentStreamUrls(
            final int id
    ) {

        L.log(N, "getRecentStreamUrls(): @"
                + " : id = " + id
                , "Library", Log.DEBUG);

        List<String> list = new ArrayList<>();

        String query = Utils.getString("SELECT rc.title, rc.stream_url FROM RecentFilms rc WHERE id=%d", id);

        L.log(N, "getRecentStreamUrls(): @ : sql = " + query, "Library", Log.DEBUG);

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return null;
        }

        do {
            list.add(orEmpty(cursor.getString(1)));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Deletes every row for the id, every episode of a series included.
     */
    public void deleteRecentItem(
            final int id
    ) {

        L.log(N, "deleteRecentFilm(): @"
                + " : DELETE"
                + " : id = " + id
                , "Library", Log.DEBUG);

        String delete = Utils.getString("DELETE FROM RecentFilms WHERE id=%d", id);

        Project.getProject().getDatabase().executeSQL(delete);
    }

    /**
     * LIMIT 1 because existence is all that is needed.
     */
    public boolean isRecentItemKnown(final int id) {

        String query = Utils.getString("SELECT pk FROM RecentFilms WHERE id=%d LIMIT 1", id);

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);
        boolean known = cursor != null && cursor.getCount() > 0;
        if(cursor != null)
            cursor.close();

        return known;
    }

    /**
     * Applies to every row for the id and resets video_time and progress to 0 on each.
     */
    public void markRecentViewed(final int id, boolean viewed) {

        L.log(N, "markRecentViewed(): @"
                + " : id = " + id
                + " : viewed = " + viewed
                , "Library", Log.DEBUG);

        String update = Utils.getString(
                "UPDATE RecentFilms SET viewed=%d, video_time=0, progress=0 WHERE id=%d",
                viewed ? 1 : 0, id);

        Project.getProject().getDatabase().executeSQL(update);
    }

    public void clearRecents() {

        L.log(N, "clearRecents(): @ : ", "Library", Log.DEBUG);

        String query = "DELETE FROM RecentFilms";

        Project.getProject().getDatabase().executeSQL(query);
    }

    /**
     * Builds the latest updated_at per (id, season, episode) key. Duplicate rows keep the largest
     * value: rows 100 and 250 for the same key give 250.
     */
    public Map<RecentFilmsMergePolicy.Key, Long> getRecentFilmsUpdatedAt() {

        Map<RecentFilmsMergePolicy.Key, Long> state = new HashMap<>();

        String query = "SELECT rc.id, rc.season_num, rc.episode_num, rc.updated_at FROM RecentFilms rc";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return state;
        }

        do {
            RecentFilmsMergePolicy.Key key = new RecentFilmsMergePolicy.Key(
                    cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
            long updatedAt = cursor.getLong(3);
            Long known = state.get(key);
            if(known == null || updatedAt > known)
                state.put(key, updatedAt);
        } while(cursor.moveToNext());

        cursor.close();

        return state;
    }

    /**
     * Deletes all rows matching the merge key.
     */
    public void deleteRecentFilm(RecentFilmsMergePolicy.Key key) {

        Project.getProject().getDatabase().executeSQL(
                Utils.getString(
                        "DELETE FROM RecentFilms WHERE id=%d AND season_num=%d AND episode_num=%d",
                        key.getId(), key.getSeasonNum(), key.getEpisodeNum()));
    }

    /**
     * One-time conversion of old progress data stored in dt_ms. NULL dt_ms values are first set to
     * 0, so the check that follows sees only real values. If no row has dt_ms≠0, the conversion is
     * considered done. Otherwise old rows get season, episode and viewed set to 0, and each item's
     * progress becomes getVtStart(dtMs, duration)/duration. dt_ms is then reset to 0, so the next
     * start skips the work. Example: dtMs 30000 with duration 120000 gives progress 0.25.
     */
    private void setRecentsProgressConvertDB() {

        String update = "UPDATE RecentFilms SET dt_ms=0 WHERE dt_ms IS NULL";
        Project.getProject().getDatabase().executeSQL(update);

        if(isRecentsProgressConvertDB())
            return;

        update = "UPDATE RecentFilms SET season_num=0, episode_num=0, viewed=0"
                + " WHERE season_num IS NULL";
        Project.getProject().getDatabase().executeSQL(update);

        // Empty lock filter and sync true, so every row, duplicates included, is converted.
        List<RecentFilmItem> list = getRecentItems("", true);
        if(list.isEmpty())
            return;

        for(RecentFilmItem recentFilmItem : list) {

            long vtStart = getVtStart(recentFilmItem.getDtMs(), recentFilmItem.getDuration());
            float progress = (float)vtStart / (float)recentFilmItem.getDuration();

            // Rows are matched by title, season and episode, not by id.
            update = Utils.getString(
                    "UPDATE RecentFilms SET progress=%f, dt_ms=0 WHERE title=\"%s\" AND season_num=%d AND episode_num=%d"
                    , progress, recentFilmItem.getTitle(), recentFilmItem.getSeasonNum(), recentFilmItem.getEpisodeNum());

            Project.getProject().getDatabase().executeSQL(update);
        }
    }

    /**
     * Returns true (already converted) when no row has a non-zero dt_ms or the cursor is
     * unavailable.
     */
    private boolean isRecentsProgressConvertDB() {

        boolean exist = false;

        String query = "SELECT * FROM RecentFilms WHERE dt_ms!=0";
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0)
            exist = true;

        if(cursor != null)
            cursor.close();

        return exist;
    }

    /**
     * Picks recent items whose id is 0 from the default read path. That path keeps one row per id,
     * so at most one id-0 item is returned.
     */
    public List<RecentFilmItem> getRecentsIdsConvertDB() {

        List<RecentFilmItem> list = new ArrayList<>();

        List<RecentFilmItem> retList = Project.getProject().getDBManager().getRecentItems(null);
        if(retList.isEmpty())
            return list;

        for(RecentFilmItem recentFilmItem : retList) {
            if(recentFilmItem.getId() != 0)
                continue;

            list.add(recentFilmItem);
        }

        return list;
    }

    /**
     * Loads key fields of every row, lets RecentsCleanupPlan.deletable choose the primary keys to
     * drop, and deletes them in one statement. Returns the number of keys chosen; 0 when the table
     * is empty or nothing qualifies.
     */
    public int cleanupRecents() {

        List<RecentsCleanupPlan.Row> rows = new ArrayList<>();

        String query = "SELECT rc.pk, rc.id, rc.season_num, rc.episode_num, rc.title, rc.updated_at"
                + " FROM RecentFilms rc";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);
        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return 0;
        }

        do {
            rows.add(new RecentsCleanupPlan.Row(
                    cursor.getLong(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    orEmpty(cursor.getString(4)),
                    cursor.getLong(5)));
        } while(cursor.moveToNext());

        cursor.close();

        List<Long> delList = RecentsCleanupPlan.deletable(rows);
        if(delList.isEmpty())
            return 0;

        StringBuilder pk = new StringBuilder();
        for(Long pk_res : delList) {
            if(pk.length() > 0)
                pk.append(",");
            pk.append(pk_res);
        }

        L.log(N, "cleanupRecents(): @ : DELETE"
                + " : pk = " + pk
                , "Library", Log.DEBUG);

        String delete = "DELETE FROM RecentFilms WHERE pk IN (" + pk + ")";
        Project.getProject().getDatabase().executeSQL(delete);

        return delList.size();
    }

    /**
     * Deletes rows with a blank locale, then rows with a null or 0 id. Then every id that has a
     * row with season 0 and an id of at most 99999 is deleted by id, so all rows of that id go.
     * Example: a row (id 1234, season 0) removes every row with id 1234. Repeated ids in the IN
     * list do no harm.
     */
    public void correctRecentsInvalidData() {

        String delete;

        delete = "DELETE FROM RecentFilms WHERE locale IS NULL OR TRIM(locale) = \"\"";

        Project.getProject().getDatabase().executeSQL(delete);

        delete = "DELETE FROM RecentFilms WHERE id IS NULL OR id=0";

        Project.getProject().getDatabase().executeSQL(delete);

        boolean removeRows = false;
        StringBuilder ids = new StringBuilder();
        ids.append("DELETE FROM RecentFilms WHERE id IN (");

        String query = "SELECT rc.pk _id, rc.id, rc.season_num FROM RecentFilms rc";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return;
        }

        do {
            int season = cursor.getInt(2);
            if (season != 0)
                continue;

            int id = cursor.getInt(1);
            if(id > 99999)
                continue;

            ids.append(id).append(",");
            removeRows = true;

        } while(cursor.moveToNext());

        cursor.close();

        if(!removeRows)
            return;

        // The trailing comma and the closing ")" are both passed to getValidSBString; when no id
        // was collected the method has already returned.
        delete = Utils.getValidSBString(ids, ")");
        Project.getProject().getDatabase().executeSQL(delete);
    }

    /**
     * dtMs is taken as a start position only when it is above 1000 and below duration; otherwise
     * the result is 0. Example: (5000, 60000) gives 5000; (500, 60000) gives 0; (70000, 60000)
     * gives 0.
     */
    public  long getVtStart(long dtMs, long duration) {

        long vtStart = 0;

        if(dtMs < duration && dtMs > 1000)
            vtStart = dtMs;

        return vtStart;
    }

    /**
     * Favorites in insertion order as (channel_id, channel_name) pairs.
     */
    public List<IdNameItem> getFavorites() {

        List<IdNameItem> list = new ArrayList<>();

        String query = "SELECT f.pk _id, f.id, f.channel_id, f.channel_name"
                + " FROM Favorites f ORDER BY f.pk ASC";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            list.add(new IdNameItem(
                    cursor.getInt(2)
                    , orEmpty(cursor.getString(3))
            ));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    public boolean isFavoritesChannel(final int channelId) {

        boolean exist = false;

        String query = Utils.getString("SELECT * FROM Favorites WHERE channel_id=%d", channelId);
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                exist = true;
            }
        }

        if(cursor != null)
            cursor.close();

        return exist;
    }

    /**
     * Returns early when the channel is already a favorite, so repeated calls insert once.
     */
    public void setChannelFavorite(
            int channelId
            , String channelName
    ) {

        if(isFavoritesChannel(channelId))
            return;

        String ins = "INSERT INTO Favorites (channel_id, channel_name) "
                + "VALUES ("
                + channelId
                + ", " + dbTextLiteral(channelName)
                + ");";

        Project.getProject().getDatabase().executeSQL(ins);
    }

    public void deleteChannelFromFavorites(final int channelId) {

        String delete = Utils.getString("DELETE FROM Favorites WHERE channel_id=%d", channelId);

        Project.getProject().getDatabase().executeSQL(delete);
    }

    public void clearFavorites() {

        String query = "DELETE FROM Favorites";

        Project.getProject().getDatabase().executeSQL(query);
    }

    /**
     * Returns "" when the channel has no password row.
     */
    public String getPasswordChannel(final int channelId) {

        String password = "";

        String query = Utils.getString("SELECT password FROM Passwords WHERE channel_id=%d", channelId);

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                password = orEmpty(cursor.getString(0));
            }
        }

        if(cursor != null)
            cursor.close();

        return password;
    }

    /**
     * Group passwords are handled by GroupPasswordStore on the raw database handle, not by the
     * Passwords queries in this class.
     */
    public String getPasswordGroup(final String groupName) {

        return GroupPasswordStore.get(Project.getProject().getDatabase().getDB(), groupName);
    }

    public boolean isPasswordChannelExist(final int channelId) {

        boolean exist = false;

        String query = Utils.getString("SELECT * FROM Passwords WHERE channel_id=%d", channelId);
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                exist = true;
            }
        }

        if(cursor != null)
            cursor.close();

        return exist;
    }

    public boolean isPasswordGroupExist(final String groupName) {

        return GroupPasswordStore.exists(Project.getProject().getDatabase().getDB(), groupName);
    }

    /**
     * Upsert keyed by channel id. An update changes only the password, embedded raw between double
     * quotes. An insert stores name and password through dbTextLiteral.
     */
    public void setPasswordChannel(
            final int channelId
            , final String channelName
            , final String password
    ) {

        if(isPasswordChannelExist(channelId)) {

            String update = Utils.getString(
                    "UPDATE Passwords SET password=\"%s\" WHERE channel_id=%d", password, channelId);

            Project.getProject().getDatabase().executeSQL(update);

        } else {

            String ins = "INSERT INTO Passwords (channel_id, channel_name, password) "
                    + "VALUES ("
                    + channelId
                    + ", " + dbTextLiteral(channelName)
                    + ", " + dbTextLiteral(password)
                    + ");";

            Project.getProject().getDatabase().executeSQL(ins);
        }
    }

    public void setPasswordGroup(final String groupName, final String password) {

        GroupPasswordStore.set(Project.getProject().getDatabase().getDB(), groupName, password);
    }

    public void clearPasswords() {

        String query = "DELETE FROM Passwords";

        Project.getProject().getDatabase().executeSQL(query);
    }

    public void deletePasswordChannel(final int channelId) {

        String delete = Utils.getString("DELETE FROM Passwords WHERE channel_id=%d", channelId);

        Project.getProject().getDatabase().executeSQL(delete);
    }

    public void deletePasswordGroup(final String groupName) {

        GroupPasswordStore.delete(Project.getProject().getDatabase().getDB(), groupName);
    }

    /**
     * Resets the unlock time of channel rows; rows with channel_id 0 are excluded by the WHERE
     * clause.
     */
    public void clearPasswordsTimeChannel() {

        String query = "UPDATE Passwords SET dt_ms=0 WHERE channel_id!=0";

        Project.getProject().getDatabase().executeSQL(query);
    }

    /**
     * Stamps the unlock time with the current clock; the overload below takes an explicit time.
     */
    public void setPasswordTimeChannel(final int channelId) {

        long dtMs = System.currentTimeMillis();

        String update = Utils.getString("UPDATE Passwords SET dt_ms=%d WHERE channel_id=%d", dtMs, channelId);

        Project.getProject().getDatabase().executeSQL(update);
    }

    public void setPasswordTimeChannel(final int channelId, long dtMs) {

        String update = Utils.getString("UPDATE Passwords SET dt_ms=%d WHERE channel_id=%d", dtMs, channelId);

        Project.getProject().getDatabase().executeSQL(update);
    }

    /**
     * Group names whose password is non-empty.
     */
    public List<String> getPasswordsGroups() {

        List<String> list = new ArrayList<>();

        String query = "SELECT group_name, password FROM Passwords WHERE group_name IS NOT NULL";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            String password = orEmpty(cursor.getString(1));
            if(!Utils.isEmpty(password))
                list.add(orEmpty(cursor.getString(0)));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Full Passwords table for display or export; null text columns become "".
     */
    public List<PasswordItem> getPasswordsTableData() {

        List<PasswordItem> list = new ArrayList<>();

        String query = "SELECT channel_id, channel_name, group_name, password, dt_ms FROM Passwords";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            return list;
        }

        do {
            list.add(new PasswordItem(
                    cursor.getInt(0)
                    , orEmpty(cursor.getString(1))
                    , orEmpty(cursor.getString(2))
                    , orEmpty(cursor.getString(3))
                    , cursor.getLong(4)
            ));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * An empty time makes isNeedPasswordMain return true while a main password is set.
     */
    public void clearPasswordMainTime() {

        setSettingsValue("password_main_dt_ms", "");
    }

    public void setPasswordMainTime() {

        setSettingsValue("password_main_dt_ms", String.valueOf(System.currentTimeMillis()));
    }

    public String getPasswordMain() {
        return getSettingsValue("password_main");
    }

    /**
     * Clearing the main password also stores age_limit_disable in the age_limit setting.
     */
    public void setPasswordMain(final String passwordNew) {

        setSettingsValue("password_main", passwordNew);

        if(Utils.isEmpty(passwordNew))
            setSettingsValue("age_limit", "age_limit_disable");
    }

    /**
     * False when no main password is set. True when the stored time is empty or parses to 0, the
     * value setStartAppParameters seeds. A non-numeric stored value makes parseLong throw
     * NumberFormatException.
     */
    public boolean isNeedPasswordMain() {

        String password = getSettingsValue("password_main");
        if(Utils.isEmpty(password))
            return false;

        String dtMsStr = getSettingsValue("password_main_dt_ms");
        if(Utils.isEmpty(dtMsStr))
            return true;

        return Long.parseLong(dtMsStr) == 0;
    }

    public String getPasswordLibrary() {
        return getSettingsValue("password_library");
    }

    public void setPasswordLibrary(final String passwordNew) {

        setSettingsValue("password_library", passwordNew);
    }

    public void clearPasswordLibraryTime() {

        setSettingsValue("password_library_dt_ms", "");
    }

    public void setPasswordLibraryTime() {

        setSettingsValue("password_library_dt_ms", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Same rules as isNeedPasswordMain, applied to the library password and its time.
     */
    public boolean isNeedPasswordLibrary() {

        String password = getSettingsValue("password_library");
        if(Utils.isEmpty(password))
            return false;

        String dtMsStr = getSettingsValue("password_library_dt_ms");
        if(Utils.isEmpty(dtMsStr))
            return true;

        return Long.parseLong(dtMsStr) == 0;
    }

    /**
     * Returns false, and the three methods below route the library lock to the main password and
     * its time.
     */
    public boolean isLibraryLockOwn() {
        return false;
    }

    public String getLibraryLockPassword() {
        return getPasswordMain();
    }

    public boolean isNeedLibraryLock() {
        return isNeedPasswordMain();
    }

    public void setLibraryLockTime() {
        setPasswordMainTime();
    }

    /**
     * Writes a setting. A null value is stored as "". SettingsWritePlan compares the current
     * database value (null when the row is absent) with the wanted value, and decides whether to
     * skip, update or insert. Bound arguments handle quoting. The cache is invalidated only after
     * a real write.
     */
    public void setSettingsValue(final String name, final String value) {
        Utils.checkThread("setSettingsValue()");

        if(Utils.isEmpty(name))
            return;

        String wantedValue = value != null ? value : "";
        SettingsWritePlan.Action action = SettingsWritePlan.of(readSettingsValue(name), wantedValue);
        if(action == SettingsWritePlan.Action.SKIP)
            return;

        boolean update = action == SettingsWritePlan.Action.UPDATE;
        String query = update
                ? "UPDATE Settings SET value=? WHERE name=?;"
                : "INSERT INTO Settings (name, value) VALUES (?, ?);";
        Object[] args = update
                ? new Object[]{wantedValue, name}
                : new Object[]{name, wantedValue};

        Project.getProject().getDatabase().executeSQL(query, args);
        SettingsValueCache.invalidate();
    }

    /**
     * Reads the database directly, bypassing the cache, and returns null for a missing row, so an
     * absent setting is told apart from one stored as "".
     */
    private String readSettingsValue(final String name) {
        Utils.checkThread("readSettingsValue()");

        String query = Utils.getString("SELECT s.value FROM Settings s WHERE s.name=\"%s\"", name);
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null)
            return null;

        String value = null;
        if(cursor.getCount() != 0) {
            value = orEmpty(cursor.getString(0));
        }
        cursor.close();

        return value;
    }

    /**
     * Row-existence test, used by the language migration in setStartAppParameters.
     */
    private boolean isSettingsNameExist(String name) {
        Utils.checkThread("isSettingsNameExist()");

        boolean exist = false;

        String query = Utils.getString("SELECT * FROM Settings WHERE name=\"%s\"", name);
        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor != null)
            if(cursor.getCount() > 0)
                exist = true;

        if(cursor != null)
            cursor.close();

        return exist;
    }

    /**
     * Returns the cached value when there is one. A missing row yields "" and that "" is cached
     * too, so later reads skip SQL until a write invalidates the cache.
     */
    public String getSettingsValue(final String name) {
        Utils.checkThread("getSettingsValue()");

        String cached = SettingsValueCache.peek(name);
        if(cached != null)
            return cached;

        String values = "";

        // DISTINCT covers pk as well, so it does not merge rows; only the first row's value is
        // used.
        String query = Utils.getString("SELECT DISTINCT s.pk _id, s.id, s.value FROM Settings s WHERE s.name=\"%s\"", name);

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null)
                cursor.close();
            SettingsValueCache.remember(name, "");
            return values;
        }

        cursor.moveToFirst();

        values = orEmpty(cursor.getString(2));

        cursor.close();

        SettingsValueCache.remember(name, values);

        return values;
    }

    /**
     * Every setting as a (name, value) pair; null text becomes "".
     */
    public List<StringStringItem> getSettingsTableData() {

        List<StringStringItem> list = new ArrayList<>();

        String query = "SELECT s.name, s.value FROM Settings s";

        Cursor cursor = Project.getProject().getDatabase().getCursor(query);

        if(cursor == null || cursor.getCount() == 0) {

            if(cursor != null)
                cursor.close();

            L.log(N, "getSettingsTableData(): cursor = null || cursor count = 0"
                    , "Passwords", Log.DEBUG);

            return list;
        }

        do {
            list.add(new StringStringItem(
                    orEmpty(cursor.getString(0))
                    , orEmpty(cursor.getString(1))
            ));
        } while(cursor.moveToNext());

        cursor.close();

        return list;
    }

    /**
     * Every bulk delete on Settings invalidates the cache, or stale values would keep being
     * served.
     */
    public void clearSettings() {

        L.log(N, "clearSettings()", "Settings", Log.DEBUG);

        String delete = "DELETE FROM Settings";
        Project.getProject().getDatabase().executeSQL(delete);
        SettingsValueCache.invalidate();
    }

    public void deleteSettingsByName(String name) {

        L.log(N, "deleteSettingsByName(): name = " + name, "Settings", Log.DEBUG);

        String delete = Utils.getString("DELETE FROM Settings WHERE name=\"%s\"", name);

        Project.getProject().getDatabase().executeSQL(delete);
        SettingsValueCache.invalidate();
    }

    public void clearLanguagesSetValue() {

        // The Java literal is not passed through a formatter, so SQLite receives
        // "%%_language_id_set%%". In LIKE, % matches any run and _ any single character, so this
        // removes every name that has at least one character before "language", any single
        // character in place of each underscore, and "set" after.
        String query = "DELETE FROM Settings WHERE name LIKE \"%%_language_id_set%%\"";
        Project.getProject().getDatabase().executeSQL(query);
        SettingsValueCache.invalidate();
    }

    /**
     * The shared_prefs_file_name preference is read before clearPref and written back after it, so
     * it is kept. Then each listed table is emptied; Images is not in the list. clearTable also
     * invalidates the settings cache, so the final Settings clear leaves no cached values.
     */
    public void clearAppParameters() {

        String spFileName = Utils.getStringPref("shared_prefs_file_name");

        Utils.clearPref();

        Utils.putStringPref("shared_prefs_file_name", spFileName);

        clearTable("Channels");
        clearTable("ChannelsNum");
        clearTable("ChannelsShow");
        clearTable("Favorites");
        clearTable("GroupsNum");
        clearTable("GroupsShow");
        clearTable("Helper");
        clearTable("NewChannels");
        clearTable("Passwords");
        clearTable("RecentChannels");
        clearTable("RecentFilms");
        clearTable("Settings");
    }

    /**
     * Runs the recent-progress conversion first, then seeds each default only when the stored
     * value is empty, so user choices are kept.
     */
    public void setStartAppParameters() {

        setRecentsProgressConvertDB();

        String value;

        value = getSettingsValue("playlist_view");
        if(Utils.isEmpty(value))
            setSettingsValue("playlist_view", "sidebar");

        value = getSettingsValue("current_group");
        if(Utils.isEmpty(value))
            setSettingsValue("current_group", "\u0412\u0441\u0435 \u043a\u0430\u043d\u0430\u043b\u044b");

        value = getSettingsValue("buffer_size");
        if(Utils.isEmpty(value))
            setSettingsValue("buffer_size", "auto");

        value = getSettingsValue("password_main_dt_ms");
        if(Utils.isEmpty(value))
            setSettingsValue("password_main_dt_ms", String.valueOf(0L));

        value = getSettingsValue("player_live_video");
        if(Utils.isEmpty(value))
            setSettingsValue("player_live_video", IPTVApplication.getStringUI(R.string.player_hls));

        value = getSettingsValue("player_archive_video");
        if(Utils.isEmpty(value))
            setSettingsValue("player_archive_video", IPTVApplication.getStringUI(R.string.player_hls));

        value = getSettingsValue("show_time_on_screen");
        if(Utils.isEmpty(value))
            setSettingsValue("show_time_on_screen", "OFF");

        value = getSettingsValue("player_settings");
        if(Utils.isEmpty(value))
            setSettingsValue("player_settings", "auto");

        value = getSettingsValue("player_tv");
        if(Utils.isEmpty(value))
            setSettingsValue("player_tv", String.valueOf(2));

        value = getSettingsValue("player_library");
        if(Utils.isEmpty(value))
            setSettingsValue("player_library", String.valueOf(1));

        // languages

        if(isSettingsNameExist("library_current_language")) {
            value = getSettingsValue("library_current_language");
            setSettingsValue("languages_filter", value);
            deleteSettingsByName("library_current_language");
            deleteSettingsByName("language_filter_off");
        }
    }

    /**
     * The table name is formatted straight into the statement.
     */
    public void clearTable(String tabName) {

        String delete = Utils.getString("DELETE FROM %s", tabName);

        Project.getProject().getDatabase().executeSQL(delete);
        SettingsValueCache.invalidate();
    }

    /**
     * Both strings become "" when null, and each backslash-apostrophe pair is turned into a double
     * quote.
     */
    protected String[] getTitleDetails(String title, String details) {

        Utils.checkThread("getTitleDetails()");

        String t = orEmpty(title);
        String t2 = orEmpty(details);

        t = t.replace("\\'", "\"");
        t2 = t2.replace("\\'", "\"");

        return new String[] {t, t2};
    }

    /**
     * Builds a key from the string's bytes in the platform default charset, with the algorithm
     * name taken from a string resource.
     */
    public SecretKey gk(String data) {

        Utils.checkThread("gk()");

        return new SecretKeySpec(data.getBytes(), IPTVApplication.getStringUI(R.string.aes));
    }

    /**
     * The cipher transformation name is the Base64 form of a semicolon-separated byte list held in
     * a string resource. The decrypted bytes are read as UTF-8. Cipher failures propagate to the
     * caller.
     */
    public String ds(byte[] byd, SecretKey key) throws Exception {

        Utils.checkThread("ds()");

        Cipher cipher = Cipher.getInstance(
                sToS(IPTVApplication.getStringUI(R.string.settings_stub12)));
        cipher.init(Cipher.DECRYPT_MODE, key);
        String data = new String(cipher.doFinal(byd), Charsets.UTF_8);

        return data;
    }

    /**
     * Parses semicolon-separated signed bytes: "1;-2;3" gives {1, -2, 3}. A value outside
     * -128..127 makes parseByte throw NumberFormatException.
     */
    public byte[] sToB(String text) {

        Utils.checkThread("sToB()");

        String[] arr = text.split(";");
        byte[] byd = new byte[arr.length];
        for(int i=0; i<arr.length; i++) {
            byd[i] = Byte.parseByte(arr[i]);
        }
        return byd;
    }

    /**
     * Same parsing as sToB, then Base64 without padding: "1;2;3" gives the three bytes 01 02 03,
     * encoded as "AQID".
     */
    public String sToS(String text) {

        Utils.checkThread("sToS()");

        String[] arr = text.split(";");
        byte[] byd = new byte[arr.length];
        for(int i=0; i<arr.length; i++) {
            byd[i] = Byte.parseByte(arr[i]);
        }
        return Base64.encodeToString(byd, Base64.NO_PADDING);
    }

    protected String orEmpty(String value) {

        return ChannelSideTables.orEmpty(value);
    }

    /**
     * Wraps the value in single quotes and doubles any apostrophe: O'Neil becomes 'O''Neil'. A
     * null stays null and is appended as the word null.
     */
    protected String sqlLiteral(String value) {

        return value != null ? "'" + value.replace("'", "''") + "'" : null;
    }

    /**
     * Swaps apostrophes for double quotes without adding quotes around the value; null becomes "".
     */
    private static String dbText(String value) {

        return value == null ? "" : value.replace("'", "\"");
    }

    private static String nullToEmpty(String value) {

        return value == null ? "" : value;
    }

    /**
     * Wraps the value in single quotes after turning apostrophes into double quotes: O'Neil
     * becomes 'O"Neil'. A null stays null and is appended as the word null.
     */
    protected  String dbTextLiteral(String text) {

        return text != null ? "'" + text.replace("'", "\"") + "'" : null;
    }
}
