/*
 * Reads program rows from the EPG database and turns them into TVProgramItem objects for channel
 * lists, the live banner, artwork, archive lookups and title search. Each channel-bound read first
 * calls isProviderChannel, so a channel that SourceCatalogSnapshot.isLegacyChannel rejects, or a
 * failed lookup, yields an empty list or null. SQL comes from EpgReadPlan. For the multi-row
 * paths, readPrograms copies cursor rows into EpgDedup.Row values and mergeProgramRows passes them
 * through EpgDedup.merge. Utils.getTimeTvProgramItem then derives date, time, progress and status
 * relative to a reference moment. The live and archive lookups instead read the first cursor row
 * directly.
 */
package com.velmevik.main.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.velmevik.config.IConstants;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.dto.TimeTvProgramItem;
import com.velmevik.main.playlist.SourceCatalogScope;
import com.velmevik.main.playlist.SourceCatalogSnapshot;
import com.velmevik.main.time.AnyPlayer2Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TVProgramManager extends DBManager {
    /**
     * search() passes its WHERE clause alongside this query to Utils.getString and appends its own
     * ORDER BY and LIMIT.
     */
    private static final String PROGRAMS_SQL = EpgReadPlan.PROGRAMS_SQL;
    public static TVProgramManager self = null;

    /**
     * Creates the instance on the first call and returns that same instance afterwards; the public
     * self field can also be read or replaced directly.
     */
    public static TVProgramManager shared() {
        if(self == null) self = new TVProgramManager();
        return self;
    }

    /**
     * Builds the program list for one channel around the current moment. Rows from every read that
     * EpgReadPlan.programs plans for the channel, number and count are gathered in plan order,
     * merged, then converted one by one. The caller's selected flag is passed on to the time
     * calculation for each item.
     */
    public List<TVProgramItem> getTVPrograms(final int xChannelId, final String xChannelNumber, final boolean selected, final int xCountOfPrograms) {
        if (!isProviderChannel(xChannelId)) {
            return new ArrayList<>();
        }

        // Runs after the channel test, so an unknown channel returns before the thread check.
        Utils.checkThread("getTVPrograms()");

        // An empty starting value makes the first item's date differ from it, unless getDate()
        // itself returns an empty string.
        String prevDate = "";
        // Both forms of now are taken once before the loop, so every item in the list is timed
        // against the same values.
        final String dateTimeString = Utils.getStringFromDateTime(AnyPlayer2Time.now());
        final long dtMs = AnyPlayer2Time.nowMs();
        List<TVProgramItem> TVProgramList = new ArrayList<>();
        List<EpgDedup.Row> rows = new ArrayList<>();
        for (EpgReadPlan.Read read : EpgReadPlan.programs(xChannelId, xChannelNumber, dtMs, xCountOfPrograms)) {
            // A backwards read comes back last-to-first, so rows holds each read's rows in the
            // order readPrograms visited them.
            rows.addAll(readPrograms(read.sql, read.backwards));
        }

        int id = 0;
        for (final EpgDedup.Row row : mergeProgramRows(rows)) {
            final TimeTvProgramItem ti = Utils.getTimeTvProgramItem(dateTimeString, dtMs, row.start, row.stop, row.selected, selected, true);
            // Marks the first item of each new date: with dates A, A, B the flags come out true,
            // false, true.
            boolean bShowDate = !prevDate.contentEquals(ti.getDate());

            prevDate = ti.getDate();
            String[] arrTitleDetails = getTitleDetails(row.title, row.details); // получить название и описание программы передачи

            TVProgramItem item = new TVProgramItem(
                    id,
                    xChannelId,
                    xChannelNumber,
                    arrTitleDetails[0],
                    arrTitleDetails[1],
                    row.start,
                    row.stop,
                    row.icon,
                    "",
                    null,
                    ti.getDate(),
                    ti.getTime(),
                    ti.getTimePassed(),
                    "",
                    ti.isLive(),
                    "",
                    "",
                    "",
                    bShowDate,
                    ti.getStatus(),
                    ti.isSelected(),
                    0,
                    ti.getDate2());
            TVProgramList.add(item);

            // Ids are positions in the returned list, 0 to n-1, not database keys.
            id += 1;
        }

        return TVProgramList;
    }

    /**
     * Runs one query and copies every cursor row into an EpgDedup.Row, converting start and stop
     * with EpgReadPlan.toMillis and mapping SELECTED == 1 to true. With backwards set, the walk
     * starts at the last row and moves toward the first, so the list is in reverse cursor order. A
     * null cursor gives an empty list; an empty cursor is closed before returning.
     */
    private List<EpgDedup.Row> readPrograms(final String sql, final boolean backwards) {
        List<EpgDedup.Row> rows = new ArrayList<>();
        Cursor cursor = EPGDatabaseManager.shared(null).getCursor(sql);
        if (cursor == null) return rows;
        if (cursor.getCount() == 0) {
            cursor.close();
            return rows;
        }
        // Without the backwards flag no repositioning happens here, and the loop starts from the
        // cursor's current position.
        if (backwards) cursor.moveToLast();

        do {
            EpgDedup.Row row = new EpgDedup.Row(
                    cursor.getInt(EpgReadPlan.Column.CHANNEL_ID.getIndex()),
                    cursor.getString(EpgReadPlan.Column.TITLE.getIndex()),
                    cursor.getString(EpgReadPlan.Column.DETAILS.getIndex()),
                    EpgReadPlan.toMillis(cursor.getLong(EpgReadPlan.Column.START.getIndex())),
                    EpgReadPlan.toMillis(cursor.getLong(EpgReadPlan.Column.STOP.getIndex())),
                    cursor.getInt(EpgReadPlan.Column.SELECTED.getIndex()) == 1,
                    orEmpty(cursor.getString(EpgReadPlan.Column.ICON.getIndex())));
            rows.add(row);
        } while (backwards ? cursor.moveToPrevious() : cursor.moveToNext());

        // Reached only after the loop has visited every row in the chosen direction.
        cursor.close();
        return rows;
    }

    /**
     * Package-visible wrapper so every multi-row path here goes through the same EpgDedup.merge
     * step.
     */
    static List<EpgDedup.Row> mergeProgramRows(final List<EpgDedup.Row> rows) {
        return EpgDedup.merge(rows);
    }

    /**
     * Returns the program airing now on the channel, built from the first row of
     * EpgReadPlan.airing at the current time, or null when the channel is rejected or nothing is
     * airing.
     */
    public TVProgramItem getTVProgramLive(final int xChannelId, final String xChannelNumber) {
        if (!isProviderChannel(xChannelId)) {
            return null;
        }

        final long dtMs = AnyPlayer2Time.nowMs();
        final String sql = EpgReadPlan.airing(xChannelId, dtMs);
        Cursor cursor = EPGDatabaseManager.shared(null).getCursor(sql);

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return null;
        }

        // Only the first row is used; any further rows the query returns are ignored.
        cursor.moveToFirst();

        // получить время
        final long tpStart =
                EpgReadPlan.toMillis(cursor.getLong(EpgReadPlan.Column.START.getIndex()));
        final long tpStop =
                EpgReadPlan.toMillis(cursor.getLong(EpgReadPlan.Column.STOP.getIndex()));
        String dateTimeString = Utils.getStringFromDateTime(AnyPlayer2Time.now());
        TimeTvProgramItem ti = Utils.getTimeTvProgramItem(
                dateTimeString,
                dtMs,
                tpStart,
                tpStop,
                cursor.getInt(EpgReadPlan.Column.SELECTED.getIndex()) == 1,
                true,
                false);

        String[] arrTitleDetails = getTitleDetails(
                cursor.getString(EpgReadPlan.Column.TITLE.getIndex()),
                cursor.getString(EpgReadPlan.Column.DETAILS.getIndex())); // получить название и описание программы передачи
        String icon = orEmpty(cursor.getString(EpgReadPlan.Column.ICON.getIndex()));

        // placeholder image when the program has no icon
        if(IConstants.TV_PROGRAMS_ICON_TMP) if(Utils.isEmpty(icon)) icon = "https://cnt-odcv-itv01.svc.iptv.rt.ru/sdp/ct/imp_stv746211328.jpg";

        // A single item, so the show-date flag is fixed to true and the last date field is left
        // empty.
        TVProgramItem program = new TVProgramItem(
                0,
                xChannelId,
                xChannelNumber,
                arrTitleDetails[0],
                arrTitleDetails[1],
                tpStart,
                tpStop,
                icon,
                "",
                null,
                ti.getDate(),
                ti.getTime(),
                ti.getTimePassed(),
                "",
                ti.isLive(),
                "",
                "",
                "",
                true,
                ti.getStatus(),
                ti.isSelected(),
                0,
                "");

        // Closed only after every column is read, because the getString and getInt calls above
        // need the open cursor.
        cursor.close();
        return program;
    }

    /**
     * Returns the first merged row that starts inside the window according to
     * EpgReadPlan.withinWindow and has both an icon and a title, or null if none qualifies.
     */
    public TVProgramItem getFirstTVProgramWithImageStartingBetween(int xChannelId, String xChannelNumber, long dtFromMs, long dtToMs) {
        // A reversed window returns null at once; equal bounds still run the query.
        if(dtToMs < dtFromMs) return null;
        if (!isProviderChannel(xChannelId)) {
            return null;
        }

        EpgReadPlan.Read read =
                EpgReadPlan.artwork(xChannelId, xChannelNumber, dtFromMs, dtToMs);
        final long now = AnyPlayer2Time.nowMs();
        final String dateTimeString = Utils.getStringFromDateTime(AnyPlayer2Time.now());
        for (final EpgDedup.Row row : mergeProgramRows(readPrograms(read.sql, read.backwards))) {
            // The window test is applied again to each row, so rows returned by the planned read
            // that fall outside it are skipped.
            if (!EpgReadPlan.withinWindow(row.start, dtFromMs, dtToMs)) continue;
            // Rows with an empty icon or empty title are passed over and the search continues with
            // the next row.
            if (Utils.isEmpty(row.icon) || Utils.isEmpty(row.title)) continue;

            // Timed against the real current moment, not against the window bounds.
            final TimeTvProgramItem ti = Utils.getTimeTvProgramItem(dateTimeString, now, row.start, row.stop, row.selected, true, true);
            String[] arrTitleDetails = getTitleDetails(row.title, row.details);
            return new TVProgramItem(0,
                    xChannelId,
                    xChannelNumber,
                    arrTitleDetails[0],
                    arrTitleDetails[1],
                    row.start,
                    row.stop,
                    row.icon,
                    "",
                    null,
                    ti.getDate(),
                    ti.getTime(),
                    ti.getTimePassed(),
                    "",
                    ti.isLive(),
                    "",
                    "",
                    "",
                    true,
                    ti.getStatus(),
                    ti.isSelected(),
                    0,
                    ti.getDate2());
        }

        return null;
    }

    /**
     * Same single-row lookup as getTVProgramLive, but both the query and the time texts use
     * xDTArchive as the reference moment, so status and time passed describe the program as of
     * that past instant.
     */
    public TVProgramItem getTVProgramArchive(final int xChannelId, final String xChannelNumber, final long xDTArchive) {
        if (!isProviderChannel(xChannelId)) {
            return null;
        }

        final String sql = EpgReadPlan.airing(xChannelId, xDTArchive);
        Cursor cursor = EPGDatabaseManager.shared(null).getCursor(sql);

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();

            L.log("DB", "getTVProgramArchive(): cursor = null || cursor.getCount() = 0 : channelId = " + xChannelId + " : dtMs = " + xDTArchive + " : -> return", "TV Programs", Log.INFO);
            return null;
        }

        cursor.moveToFirst();

        // получить время
        final long tpStart =
                EpgReadPlan.toMillis(cursor.getLong(EpgReadPlan.Column.START.getIndex()));
        final long tpStop =
                EpgReadPlan.toMillis(cursor.getLong(EpgReadPlan.Column.STOP.getIndex()));
        String dateTimeString = Utils.getStringFromDateTime(new Date(xDTArchive));
        TimeTvProgramItem ti = Utils.getTimeTvProgramItem(
                dateTimeString,
                xDTArchive,
                tpStart,
                tpStop,
                cursor.getInt(EpgReadPlan.Column.SELECTED.getIndex()) == 1,
                true,
                false);

        String[] arrTitleDetails = getTitleDetails(
                cursor.getString(EpgReadPlan.Column.TITLE.getIndex()),
                cursor.getString(EpgReadPlan.Column.DETAILS.getIndex())); // получить название и описание программы передачи
        String icon = orEmpty(cursor.getString(EpgReadPlan.Column.ICON.getIndex()));

        TVProgramItem program = new TVProgramItem(
                0,
                xChannelId,
                xChannelNumber,
                arrTitleDetails[0],
                arrTitleDetails[1],
                tpStart,
                tpStop,
                icon,
                "",
                null,
                ti.getDate(),
                ti.getTime(),
                ti.getTimePassed(),
                "",
                ti.isLive(),
                "",
                "",
                "",
                true,
                ti.getStatus(),
                ti.isSelected(),
                0,
                "");

        cursor.close();
        return program;
    }

    /**
     * Finds programs on any channel whose lowercased title contains the lowercased query, nearest
     * start time to now first, up to xLimit items. Only channels the catalog snapshot accepts are
     * kept. Items carry an empty channel number because the rows come from many channels.
     */
    public List<TVProgramItem> search(final String xSearch, final int xLimit) {
        Utils.checkThread("search()");

        // An empty query or a non-positive limit returns an empty list before any database work.
        if (Utils.isEmpty(xSearch)) return new ArrayList<>();
        if (xLimit <= 0) return new ArrayList<>();
        final SourceCatalogScope sourceScope;
        // The catalog snapshot is read once and reused for every row; if reading it throws one of
        // these exceptions, the search returns an empty list.
        try {
            sourceScope = SourceCatalogSnapshot.read(Project.getProject().getDatabase().getDB());
        } catch (SQLiteException | IllegalStateException | IllegalArgumentException exception) {
            return new ArrayList<>();
        }

        final String dateTimeString = Utils.getStringFromDateTime(AnyPlayer2Time.now());
        final long dtMs = AnyPlayer2Time.nowMs();
        // Seconds for the ORDER BY, e.g. 90,500 ms becomes 90.
        final long currTime = dtMs / 1000;
        List<TVProgramItem> TVProgramList = new ArrayList<>();
        String search = xSearch.toLowerCase();
        // strip characters that would break out of the quoted LIKE pattern
        search = search.replace("\"", "");
        search = search.replace("%", "");

        // %%%s%% formats to %term%, a substring match, so the query news matches any title that
        // contains it.
        String _where = String.format("WHERE lower(tv.title) like \"%%%s%%\"", search);
        // ABS(tv.start - currTime) ranks by distance from now in either direction, so the nearest
        // past and future programs come first; LIMIT applies before the catalog filter below.
        final String sql = Utils.getString(PROGRAMS_SQL + " ORDER BY ABS(tv.start - " + currTime + ") ASC LIMIT " + xLimit, _where);
        int id = 0;
        for (final EpgDedup.Row row : mergeProgramRows(readPrograms(sql, false))) {
            // Filtering happens after the SQL LIMIT, so rejected rows are not replaced and the
            // result can be shorter than xLimit.
            if (!sourceScope.isLegacyChannel(row.channelId)) continue;

            final TimeTvProgramItem ti = Utils.getTimeTvProgramItem(dateTimeString, dtMs, row.start, row.stop, row.selected, true, true);

            String[] arrTitleDetails = getTitleDetails(row.title, row.details); // получить название и описание программы передачи

            TVProgramItem item = new TVProgramItem(
                    id,
                    row.channelId,
                    "",
                    arrTitleDetails[0],
                    arrTitleDetails[1],
                    row.start,
                    row.stop,
                    row.icon,
                    "",
                    null,
                    ti.getDate(),
                    ti.getTime(),
                    ti.getTimePassed(),
                    "",
                    ti.isLive(),
                    "",
                    "",
                    "",
                    true,
                    ti.getStatus(),
                    ti.isSelected(),
                    0,
                    ti.getDate2());
            TVProgramList.add(item);

            id += 1;
            // Stops once xLimit items are kept; id counts only kept items.
            if (id >= xLimit) break;
        }

        return TVProgramList;
    }

    /**
     * An SQLite, state or argument exception during the lookup counts as not a provider channel,
     * which turns every caller's result into an empty list or null.
     */
    public static boolean isProviderChannel(final int channelId) {
        try {
            return SourceCatalogSnapshot.isLegacyChannel(
                    Project.getProject().getDatabase().getDB(),
                    channelId);
        } catch (SQLiteException | IllegalStateException | IllegalArgumentException exception) {
            return false;
        }
    }
}
