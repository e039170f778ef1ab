/*
 * Builds the ordered list of schema steps that brings a stored database from a given old version
 * to the layout that version 24 already has, and describes each step as a list of table actions.
 * forVersions chooses a starting point from the old version. Most versions take every Step
 * constant from their first migration to the end of the enum through addFrom, which skips
 * CREATE_OFFLINE_TABLES, while a few versions list their steps with add. CREATE_OFFLINE_TABLES is
 * then placed according to the version, so the enum's declaration order is the run order of every
 * plan.
 */
package com.velmevik.main.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DatabaseUpgradePlan {
    private DatabaseUpgradePlan() {
    }

    /**
     * The result is unmodifiable and its order is the run order; for example version 21 yields
     * MIGRATION_21_TO_22, MIGRATION_22_TO_23 and MIGRATION_23_TO_24 and nothing more, because 21
     * is above 16.
     */
    public static List<Step> forVersions(int oldVersion, int newVersion) {
        // Version 24 needs no steps, so it returns an empty list before the switch and before the
        // offline-table check.
        if (oldVersion == 24) {
            return Collections.emptyList();
        }

        List<Step> steps = new ArrayList<Step>();
        switch (oldVersion) {
            // Version 2 also gets MIGRATION_1_TO_2 ahead of MIGRATION_2_TO_3 and the run from
            // MIGRATION_3_TO_4 onward; CREATE_OFFLINE_TABLES is appended after the switch.
            case 2:
                add(steps, Step.MIGRATION_1_TO_2, Step.MIGRATION_2_TO_3);
                addFrom(steps, Step.MIGRATION_3_TO_4);
                break;
            case 3:
                // These are the same steps addFrom(MIGRATION_3_TO_4) would return, written out one
                // by one.
                add(steps, Step.MIGRATION_3_TO_4, Step.MIGRATION_4_TO_5, Step.MIGRATION_5_TO_6, Step.MIGRATION_6_TO_7,
                        Step.MIGRATION_7_TO_8, Step.MIGRATION_8_TO_9, Step.MIGRATION_9_TO_10, Step.MIGRATION_10_TO_11,
                        Step.MIGRATION_11_TO_12, Step.MIGRATION_12_TO_13, Step.MIGRATION_13_TO_14,
                        Step.MIGRATION_14_TO_15, Step.MIGRATION_15_TO_16, Step.MIGRATION_16_TO_17,
                        Step.MIGRATION_18_TO_19, Step.MIGRATION_19_TO_20, Step.MIGRATION_20_TO_21,
                        Step.MIGRATION_21_TO_22, Step.MIGRATION_22_TO_23, Step.MIGRATION_23_TO_24);
                // Returns before the offline-table check, so a plan from version 3 appends
                // CREATE_OFFLINE_TABLES itself.
                steps.add(Step.CREATE_OFFLINE_TABLES);
                return Collections.unmodifiableList(steps);
            case 4:
                // Same steps as addFrom(MIGRATION_4_TO_5); CREATE_OFFLINE_TABLES is added by the
                // check after the switch.
                add(steps, Step.MIGRATION_4_TO_5, Step.MIGRATION_5_TO_6, Step.MIGRATION_6_TO_7, Step.MIGRATION_7_TO_8,
                        Step.MIGRATION_8_TO_9, Step.MIGRATION_9_TO_10, Step.MIGRATION_10_TO_11, Step.MIGRATION_11_TO_12,
                        Step.MIGRATION_12_TO_13, Step.MIGRATION_13_TO_14, Step.MIGRATION_14_TO_15,
                        Step.MIGRATION_15_TO_16, Step.MIGRATION_16_TO_17, Step.MIGRATION_18_TO_19,
                        Step.MIGRATION_19_TO_20, Step.MIGRATION_20_TO_21, Step.MIGRATION_21_TO_22,
                        Step.MIGRATION_22_TO_23, Step.MIGRATION_23_TO_24);
                break;
            case 5:
                addFrom(steps, Step.MIGRATION_5_TO_6);
                break;
            case 6:
                addFrom(steps, Step.MIGRATION_6_TO_7);
                break;
            case 7:
                addFrom(steps, Step.MIGRATION_7_TO_8);
                break;
            case 8:
                addFrom(steps, Step.MIGRATION_8_TO_9);
                break;
            case 9:
                addFrom(steps, Step.MIGRATION_9_TO_10);
                break;
            case 10:
                addFrom(steps, Step.MIGRATION_10_TO_11);
                break;
            case 11:
                addFrom(steps, Step.MIGRATION_11_TO_12);
                break;
            case 12:
                addFrom(steps, Step.MIGRATION_12_TO_13);
                break;
            case 13:
                addFrom(steps, Step.MIGRATION_13_TO_14);
                break;
            case 14:
                addFrom(steps, Step.MIGRATION_14_TO_15);
                break;
            case 15:
                // Cases 15 and 16 spell out the tail of the enum without CREATE_OFFLINE_TABLES,
                // which matches what addFrom returns for their first step.
                add(steps, Step.MIGRATION_15_TO_16, Step.MIGRATION_16_TO_17, Step.MIGRATION_18_TO_19,
                        Step.MIGRATION_19_TO_20, Step.MIGRATION_20_TO_21, Step.MIGRATION_21_TO_22,
                        Step.MIGRATION_22_TO_23, Step.MIGRATION_23_TO_24);
                break;
            case 16:
                add(steps, Step.MIGRATION_16_TO_17, Step.MIGRATION_18_TO_19, Step.MIGRATION_19_TO_20,
                        Step.MIGRATION_20_TO_21, Step.MIGRATION_21_TO_22, Step.MIGRATION_22_TO_23,
                        Step.MIGRATION_23_TO_24);
                break;
            // Version 17 gets CREATE_OFFLINE_TABLES first and then falls through, with no break,
            // into the version 18 steps; version 18 itself gets no offline table.
            case 17:
                steps.add(Step.CREATE_OFFLINE_TABLES);
            case 18:
                add(steps, Step.MIGRATION_18_TO_19, Step.MIGRATION_19_TO_20, Step.MIGRATION_20_TO_21,
                        Step.MIGRATION_21_TO_22, Step.MIGRATION_22_TO_23, Step.MIGRATION_23_TO_24);
                break;
            case 19:
                addFrom(steps, Step.MIGRATION_19_TO_20);
                break;
            case 20:
                addFrom(steps, Step.MIGRATION_20_TO_21);
                break;
            case 21:
                addFrom(steps, Step.MIGRATION_21_TO_22);
                break;
            case 22:
                addFrom(steps, Step.MIGRATION_22_TO_23);
                break;
            // Only the last migration remains, so add gives the same single step that
            // addFrom(MIGRATION_23_TO_24) would give.
            case 23:
                add(steps, Step.MIGRATION_23_TO_24);
                break;
            // Versions with no case get no migrations: a version above 16 gives an empty list, and
            // a version of 16 or lower, such as 0 or 1, gives only CREATE_OFFLINE_TABLES.
            default:
                break;
        }

        // For version 16 and below, CREATE_OFFLINE_TABLES runs after every migration rather than
        // at its enum position. Example: version 15 gives MIGRATION_15_TO_16, MIGRATION_16_TO_17,
        // MIGRATION_18_TO_19 through MIGRATION_23_TO_24, then CREATE_OFFLINE_TABLES.
        if (oldVersion <= 16 && oldVersion != 3) {
            steps.add(Step.CREATE_OFFLINE_TABLES);
        }
        return Collections.unmodifiableList(steps);
    }

    /**
     * Walks the enum by ordinal from start to the end and skips CREATE_OFFLINE_TABLES, because
     * forVersions places that step itself. Example: start MIGRATION_19_TO_20 gives five steps,
     * ending with MIGRATION_23_TO_24. A constant declared after MIGRATION_23_TO_24 would join
     * every plan built here.
     */
    private static void addFrom(List<Step> steps, Step start) {
        Step[] values = Step.values();
        for (int index = start.ordinal(); index < values.length; index++) {
            if (values[index] != Step.CREATE_OFFLINE_TABLES) {
                steps.add(values[index]);
            }
        }
    }

    private static void add(List<Step> steps, Step... values) {
        Collections.addAll(steps, values);
    }

    /**
     * In these factories, relatedTable holds the destination for copy and rename, column is set
     * only by addColumn, and any slot a kind does not use stays null.
     */
    private static TableAction create(String table) {
        return new TableAction(TableActionKind.CREATE, table, null, null);
    }

    private static TableAction addColumn(String table, String column) {
        return new TableAction(TableActionKind.ADD_COLUMN, table, null, column);
    }

    private static TableAction copy(String from, String to) {
        return new TableAction(TableActionKind.COPY, from, to, null);
    }

    private static TableAction drop(String table) {
        return new TableAction(TableActionKind.DROP, table, null, null);
    }

    private static TableAction rename(String from, String to) {
        return new TableAction(TableActionKind.RENAME, from, to, null);
    }

    public enum TableActionKind {
        CREATE,
        ADD_COLUMN,
        COPY,
        DROP,
        RENAME
    }

    /**
     * One table change. For COPY and RENAME, table is the source and relatedTable is the
     * destination; for ADD_COLUMN, column names the new column.
     */
    public static final class TableAction {
        private final TableActionKind kind;
        private final String table;
        private final String relatedTable;
        private final String column;

        private TableAction(TableActionKind kind, String table, String relatedTable, String column) {
            this.kind = kind;
            this.table = table;
            this.relatedTable = relatedTable;
            this.column = column;
        }

        public TableActionKind kind() {
            return kind;
        }

        public String table() {
            return table;
        }

        public String relatedTable() {
            return relatedTable;
        }

        public String column() {
            return column;
        }
    }

    /**
     * Declared in run order, because addFrom reads the constants by ordinal; a constant with no
     * arguments carries an empty action list.
     */
    public enum Step {
        MIGRATION_1_TO_2(
                create("NewChannels")
        ),
        MIGRATION_2_TO_3(
                create("Images")
        ),
        MIGRATION_3_TO_4(),
        MIGRATION_4_TO_5(),
        MIGRATION_5_TO_6(
                addColumn("TVPrograms", "stub"),
                addColumn("Channels", "tv_updated_at"),
                addColumn("Passwords", "dt_ms")
        ),
        MIGRATION_6_TO_7(),
        MIGRATION_7_TO_8(
                create("RecentFilms")
        ),
        MIGRATION_8_TO_9(
                addColumn("Images", "url")
        ),
        MIGRATION_9_TO_10(
                drop("RecentFilms"),
                create("RecentFilms"),
                create("SerialItems")
        ),
        MIGRATION_10_TO_11(
                drop("RecentFilms"),
                drop("SerialItems"),
                create("RecentFilms"),
                create("SerialItems")
        ),
        MIGRATION_11_TO_12(
                drop("RecentFilms"),
                drop("SerialItems"),
                create("RecentFilms"),
                create("SerialItems")
        ),
        /**
         * Rebuilds Channels and NewChannels through a temporary table: create the _tmp table, copy
         * the rows, drop the original, then rename the copy back. Later steps repeat this
         * four-action pattern for RecentFilms, Channels and Logs.
         */
        MIGRATION_12_TO_13(
                addColumn("RecentFilms", "updated_at"),
                create("Channels_tmp"),
                copy("Channels", "Channels_tmp"),
                drop("Channels"),
                rename("Channels_tmp", "Channels"),
                create("NewChannels_tmp"),
                copy("NewChannels", "NewChannels_tmp"),
                drop("NewChannels"),
                rename("NewChannels_tmp", "NewChannels")
        ),
        MIGRATION_13_TO_14(
                addColumn("RecentFilms", "restriction")
        ),
        MIGRATION_14_TO_15(
                addColumn("RecentFilms", "locale")
        ),
        MIGRATION_15_TO_16(
                create("RecentFilms_tmp"),
                copy("RecentFilms", "RecentFilms_tmp"),
                drop("RecentFilms"),
                rename("RecentFilms_tmp", "RecentFilms"),
                drop("SerialItems")
        ),
        MIGRATION_16_TO_17(
                create("RecentFilms_tmp"),
                copy("RecentFilms", "RecentFilms_tmp"),
                drop("RecentFilms"),
                rename("RecentFilms_tmp", "RecentFilms")
        ),
        /**
         * Placed between MIGRATION_16_TO_17 and MIGRATION_18_TO_19 by ordinal, but addFrom skips
         * it and forVersions inserts it for versions 17 and below.
         */
        CREATE_OFFLINE_TABLES(
                create("offline_spans")
        ),
        MIGRATION_18_TO_19(
                create("Groups"),
                create("Channels_tmp"),
                copy("Channels", "Channels_tmp"),
                drop("Channels"),
                rename("Channels_tmp", "Channels")
        ),
        MIGRATION_19_TO_20(
                create("Channels_tmp"),
                copy("Channels", "Channels_tmp"),
                drop("Channels"),
                rename("Channels_tmp", "Channels"),
                drop("NewChannels"),
                create("NewChannels")
        ),
        MIGRATION_20_TO_21(
                create("Channels_tmp"),
                copy("Channels", "Channels_tmp"),
                drop("Channels"),
                rename("Channels_tmp", "Channels"),
                create("ChannelsShow"),
                create("ChannelsNum"),
                drop("Groups"),
                create("GroupsShow"),
                create("GroupsNum")
        ),
        MIGRATION_21_TO_22(
                addColumn("Logs", "time")
        ),
        MIGRATION_22_TO_23(
                create("Logs_tmp"),
                copy("Logs", "Logs_tmp"),
                drop("Logs"),
                rename("Logs_tmp", "Logs")
        ),
        MIGRATION_23_TO_24(
                addColumn("RecentFilms", "video_time")
        );

        private final List<TableAction> tableActions;

        /**
         * Wraps the varargs array in an unmodifiable list, which is empty when no arguments are
         * given.
         */
        Step(TableAction... tableActions) {
            this.tableActions = Collections.unmodifiableList(Arrays.asList(tableActions));
        }

        public List<TableAction> tableActions() {
            return tableActions;
        }
    }
}
