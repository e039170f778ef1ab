/*
 * Refreshes stored recent films and serials so their metadata matches the app language.
 * getRecentsData picks the items, taken from the database when none are passed, and runs each one
 * through updateRecent. updateRecent queues the URL of every item the locale rule flags and starts
 * an Item.load for it. Each load outcome, success or failure, removes its URL in
 * updateRecentsLoadingList, and the callback fires once that list is empty; if nothing was queued,
 * getRecentsData fires it directly. The callback, locale and loading list live on the shared
 * instance and are reset by every request.
 */
package com.velmevik.main.managers;

import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.RecentFilmItem;
import com.velmevik.main.managers.library.objects.Item;

import java.util.ArrayList;
import java.util.List;

public class RecentsUpdateManager {
    private static final String TAG = "RecentsUpdate";



    /**
     * Created on the first shared() call and reused afterwards.
     */
    private static RecentsUpdateManager instance = null;

    RecentsUpdateCallback callback;

    String locale;

    List<RecentFilmItem> recentItems;
    /**
     * URLs whose reload has started but not yet reported back; a URL appears once per queued item,
     * so duplicate URLs are counted separately.
     */
    List<String> recentsLoadingList;

    public static RecentsUpdateManager shared() {
        if (instance == null)
            instance = new RecentsUpdateManager();

        return instance;
    }

    //========================================================================

    public void getRecentsData(List<RecentFilmItem> recentsSavedItems, final RecentsUpdateCallback callback) {
        this.callback = callback;
        // Every item is compared against this locale and reloaded in it.
        this.locale = Project.getProject().getDBManager().getSettingsValue("app_language");

        recentsLoadingList = new ArrayList<>();

        // load saved recents from the database if none were passed
        boolean updateFlag = (recentsSavedItems == null);

        // When items come from the database, the rule reloads only those whose locale differs;
        // with passed-in items every non-null item is reloaded.
        this.recentItems = (updateFlag) ? Project.getProject().getDBManager().getRecentItems(null) : recentsSavedItems;

        // nothing to update
        if (recentItems.isEmpty()) {
            callback.runAfterRecentsUpdate();
            return;
        }

        // start loading
        L.log(TAG, "getRecentsData(): * : recentItems size = " + recentItems.size(),
                true, true, "Library");

        boolean queued = false;

        for (RecentFilmItem recentItem : recentItems) {
            // Applies the same null check and rule as updateRecent, so queued is true exactly when
            // at least one URL is added to recentsLoadingList.
            queued |= (recentItem != null) && RecentsLocaleRefreshRule.needsRefresh(
                    updateFlag, locale, recentItem.getLocale());

            updateRecent(recentItem, updateFlag);
        } // for recentItem

        // no item was queued for reload, so no load will report back
        if (!queued) {
            callback.runAfterRecentsUpdate();
        }
    }

    /**
     * Null items and items the rule does not flag return without queuing anything; any other item
     * has its URL recorded and its reload started.
     */
    private synchronized void updateRecent(RecentFilmItem recentItemNew, boolean updateFlag) {
        // check item
        if (recentItemNew == null) {
            L.log(TAG, "updateRecentLocale(): * : Error! : item = null : -> return",
                    true, true, "Library", 4);

            return;
        }

        // check item locale == locale if updateFlag = true
        boolean check = RecentsLocaleRefreshRule.needsRefresh(
                updateFlag, locale, recentItemNew.getLocale());

        // A matching item is not queued and does not report its URL; getRecentsData runs the
        // callback itself when no item was queued.
        if (!check) {
            L.log(TAG, "updateRecentLocale(): * : " +  recentItemNew.getTitle() + " : EQUALS" +
                    " : locale = " + locale +
                    " : -> return", true, true, "Library");

            return;
        }

        // different locale -> reload item
        recentsLoadingList.add(recentItemNew.getUrl());

        L.log(TAG, "updateRecentLocale(): * : " +  recentItemNew.getTitle() + " : LOADING" +
                        " : size = " + recentsLoadingList.size() +
                        " : locale = " + recentItemNew.getLocale() +  " -> " + locale +
                        " : -> getRecentsData()",
                true, true, "Library", 2);

        getRecentsData(recentItemNew.getUrl(), recentItemNew.getTitle());
    }

    /**
     * Loads one item by URL in the current locale. Every exit of the result handler, and an
     * exception thrown by load itself, ends in updateRecentsLoadingList, so the pending list
     * always drains.
     */
    private void getRecentsData(String url, String nameOld) {
        try {
            Item item = new Item();

            item.load(url, locale, (film, items, id, name, ex) -> {
                if (ex != null) {
                    L.log(TAG, "getRecentsData(): * : Error! : ex = " + ex.getMessage(),
                            true, true, "Library", 4);

                    updateRecentsLoadingList(url, nameOld);

                    return;
                }

                // The handler must deliver either a film or a list of items; both null or both set
                // are treated as failures and only release the URL.
                if ((film == null) && (items == null)) {
                    L.log(TAG, "getRecentsData(): * : Error! : film = null && items = null" +
                                    " : -> return",
                            true, true, "Library", 4);

                    updateRecentsLoadingList(url, nameOld);

                    return;
                }

                if ((film != null) && (items != null)) {
                    L.log(TAG, "getRecentsData(): * : Error! : film != null && items != null" +
                                    " : -> return",
                            true, true, "Library", 4);

                    updateRecentsLoadingList(url, nameOld);

                    return;
                }

                if (film != null) {
                    // film changed name, poster, length, locale
                    L.log(TAG, "getRecentsData(): * : FILM : name = " + nameOld +
                                    " -> " + film.getName(),
                            true, true, "Library");

                    // The film id arrives as a string and is converted before updateRecentFilm,
                    // which stores the new name, poster, length, locale and URL.
                    int filmId = Utils.getValidIntFromString(film.getId());
                    Project.getProject().getDBManager().updateRecentFilm(filmId, film.getName(), film.getPosterUrl(),
                            film.getLength(), locale, url);

                    updateRecentsLoadingList(url, nameOld);

                    return;
                }

                // serial changed name, series_id, locale

                L.log(TAG, "getRecentsData(): * : SERIAL : name = " + nameOld +
                                " -> " + name,
                        true, true, "Library");

                // Serial path, reached when only items is non-null: the id and name come from the
                // handler's own arguments, and nameOld is passed along to updateRecentSerial.
                int serialId = Utils.getValidIntFromString(id);
                Project.getProject().getDBManager().updateRecentSerial(serialId, name, locale, url, nameOld);

                updateRecentsLoadingList(url, nameOld);
            });
        }
        catch (Exception ex2) {
            L.log(TAG, "getRecentsData(): * : Error! : ex2 = " + ex2.getMessage(),
                    true, true, "Library", 4);

            updateRecentsLoadingList(url, nameOld);
        }
    }

    /**
     * Synchronized with updateRecent so adding and removing URLs cannot interleave. Only the first
     * matching entry is removed, and the callback runs only when nothing is left. For example,
     * with three queued URLs the first two completions log 3 -> 2 and 2 -> 1 and return, and the
     * third logs 1 -> 0 and runs the callback.
     */
    private synchronized void updateRecentsLoadingList(String url, String name) {
        int size = recentsLoadingList.size();
        recentsLoadingList.remove(url);

        if (!recentsLoadingList.isEmpty()) {
            L.log(TAG, "updateRecentsLoadingList(): * : recents loading size = " + size +
                            " -> " + recentsLoadingList.size() + " : name = " + name +
                            " : -> return",
                    true, true, "Library", 4);

            return;
        }

        L.log(TAG, "updateRecentsLoadingList(): * : recents loading size = " + size +
                        " -> " +   recentsLoadingList.size() + " : name = " + name +
                        " : -> callback.runAfterRecentsUpdate()",
                true, true, "Library", 4);



        callback.runAfterRecentsUpdate();
    }

    //========================================================================

    public interface RecentsUpdateCallback {
        void runAfterRecentsUpdate();
    }

}
