/*
 * Item is one library entry whose fields are name/value pairs read through getValue. Its loaders
 * fetch the entry's detail card as XML: the cache key is built from url and locale, and a fresh
 * file on disk is parsed on a new thread with no network request. Otherwise the card is downloaded
 * into a temporary file and committed under the cache name, but only if the catalog version
 * captured before the request still holds. Parsing yields a Film from the details block, related
 * Items from the items block, and this item's own top-level fields, all handed to the callback.
 */
package com.velmevik.main.managers.library.objects;

import android.content.Context;

import androidx.core.util.Pair;

import com.velmevik.IPTVApplication;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.EpisodeAge;
import com.velmevik.main.library.cache.LibraryCacheKeys;
import com.velmevik.main.managers.library.LibraryCache;
import com.velmevik.main.managers.library.LibraryManager;
import com.velmevik.main.managers.library.base.LibraryObjects;
import com.velmevik.main.server.base.ServerBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The Collection type argument and the values list of Pair entries come from LibraryObjects;
 * ofRecent and loadByFile append to that list directly.
 */
public class Item extends LibraryObjects<Collection> {

    public static final String TAG = "Item";

    @Override
    public String getTag() {
        return "item";
    }

    @Override
    public String getItemTag() {
        // Returns null, while the list classes in this package such as Items name a child tag
        // here.
        return null;
    }

    public String getId() {
        return getValue("id");
    }

    public String getName() {
        return getValue("name");
    }

    public String getAdded(){
        return getValue("added");
    }

    public String getType() {
        return getValue("type");
    }

    public String getLogo() {
        return getValue("logo");
    }

    public String getPoster() {
        return getValue("poster");
    }

    public String getUrl() {
        return getValue("url");
    }

    public String getYear(){
        return getValue("year");
    }

    public String getLength(){
        return getValue("length");
    }

    public String getGenres(){
        return getValue("genres");
    }

    public String getCountries(){
        return getValue("countries");
    }

    public String getRating(){
        return getValue("rating");
    }

    public String getDirector(){
        return getValue("director");
    }

    public String getActors(){
        return getValue("actors");
    }

    public String getDescription(){
        return getValue("description");
    }

    /**
     * title is a plain field, not one of the values pairs, so neither ofRecent nor loadByFile
     * fills it.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The key comes from EpisodeAge.providerTag(), the same key loadByFile uses when it stores the
     * text of a provider age tag.
     */
    public String getAgeMpaa() {
        return getValue(EpisodeAge.providerTag());
    }

    /**
     * Builds a light item from five fields, replacing each null with an empty string;
     * collectionType is stored under the key "type", so getType returns it.
     */
    public static Item ofRecent(String id, String name, String collectionType, String poster, String url) {
        Item item = new Item();
        item.values = new ArrayList<>();
        item.values.add(new Pair<>("id", id != null ? id : ""));
        item.values.add(new Pair<>("name", name != null ? name : ""));
        item.values.add(new Pair<>("type", collectionType != null ? collectionType : ""));
        item.values.add(new Pair<>("poster", poster != null ? poster : ""));
        item.values.add(new Pair<>("url", url != null ? url : ""));
        return item;
    }

    /**
     * Uses the item's own url; an empty one is reported through the callback with all results null
     * instead of by throwing.
     */
    public void load(String locale, LibraryManager.CallbackItem callback) throws Exception {
        String loadUrl = getUrl();

        if (Utils.isEmpty(loadUrl)) {
            L.log(TAG, "load(): #1 : Error! : url = null : locale = " + locale + " : -> return", "Library", 4);
            callback.done(null, null, null, null, new Exception("Пустой url"));
            return;
        }

        load(loadUrl, locale, callback);
    }

    /**
     * Screen path: a stale cached card is still parsed and shown while a network refresh runs.
     */
    public void load(String url, String locale, LibraryManager.CallbackItem callback) throws Exception {
        load(url, locale, true, callback);
    }

    /**
     * Warm-up path: a stale card is not parsed, and since forScreen is false, no posters are
     * downloaded.
     */
    public void loadForPrefetch(String url, String locale, LibraryManager.CallbackItem callback) throws Exception {
        load(url, locale, false, callback);
    }

    /**
     * The url argument wins, and getUrl is the fallback when it is empty.
     */
    private void load(String url, String locale, boolean useStaleCache,
                      LibraryManager.CallbackItem callback) throws Exception {
        String loadUrl = url;
        if (Utils.isEmpty(loadUrl)) {
            loadUrl = getUrl();
        }

        if (Utils.isEmpty(loadUrl)) {
            L.log(TAG, "load(): #2 : Error! : url = null : locale = " + locale + " : -> return", true, true, "Library", 4);
            callback.done(null, null, null,null, new Exception("Пустой url"));
            return;
        }

        // The key folds in the locale, so each language has its own cached card; the same key is
        // also the address requested at the end.
        String urlRes = LibraryCacheKeys.detailUrl(loadUrl, locale);
        // A null result skips the disk check entirely, leaving startAsyncLoad false and the
        // network path as the only source.
        String cacheXML = Utils.getCacheXML(urlRes);
        boolean isCardLoaded = false;
        boolean startAsyncLoad = false;

        if (cacheXML != null) {
            File fXmlFile = new File(cacheXML);
            if (fXmlFile.exists()) {
                // A fresh card is touched and then parsed, and the return below skips the request.
                isCardLoaded = LibraryCache.isFresh(urlRes);
                if (isCardLoaded) {
                    LibraryCache.touch(urlRes);
                }
                // Three cases: fresh means parse and no fetch; stale on screen means parse now and
                // also fetch; stale during warm-up means no parse, fetch, and parse after saving.
                startAsyncLoad = isCardLoaded || useStaleCache;
                if (startAsyncLoad) {
                    Context context = IPTVApplication.getAppContext();
                    Runnable r = new ServerBase.RunnableHelper(context, null) {
                        @Override
                        public void run() {
                            // Runs on the new thread, so the callback is invoked off the calling
                            // thread.
                            loadByFile(cacheXML, callback, useStaleCache);
                        }
                    };
                    new Thread(r).start();
                }
            }
        }

        L.log(TAG, "load(): " + (useStaleCache ? "экран" : "прогрев") + " : "
                + (isCardLoaded ? "карточка с диска, запроса нет" : "карточка из сети")
                + " : " + shortKey(urlRes), "Library", false);

        if (isCardLoaded) return;

        final Context finalContext = IPTVApplication.getAppContext();
        // True when a stale file is already being parsed for the screen, so the network result
        // only refreshes the cache: its errors are dropped and the callback is not called a second
        // time.
        final boolean onlySave = startAsyncLoad;
        // Captured before the request so that a catalog update during the download makes both
        // checks below discard the result.
        final String requestVersion = LibraryCache.currentVersion();
        ServerBase.ResultDone resultDone = new ServerBase.ResultDone() {
            @Override
            public void done(Context context, InputStream is, Exception ex) {
                if (ex != null) {
                    if (!onlySave) callback.done(null, null, null, null, new Exception("#1 " + ex.getMessage()));
                } else
                if (!LibraryCache.isCurrentVersion(requestVersion)) {
                    if (!onlySave) callback.done(null, null, null, null, new Exception("Каталог обновился во время загрузки"));
                } else {
                    // Write to a temporary file first, then commit it under the cache name
                    String ext = "." + Utils.generateUniqueName();
                    // The unique suffix gives each download its own temporary file beside the
                    // cache path, for example cacheXML plus "." plus the generated name.
                    String tempCacheXML = cacheXML + ext;

                    try {
                        copyStream(is, tempCacheXML);
                    } catch (Exception e) {
                        if (!onlySave) callback.done(null, null, null, null, new Exception("#2 " + e.getMessage()));
                        return;
                    }

                    // A false result is reported as a failure, and no file is parsed.
                    if (!LibraryCache.commitCard(
                            urlRes,
                            tempCacheXML,
                            cacheXML,
                            requestVersion)) {
                        if (!onlySave) callback.done(null, null, null, null, new Exception("Каталог обновился во время сохранения"));
                        return;
                    }

                    // Parses the newly committed file, but only when no stale copy has already
                    // served this callback.
                    if (!onlySave) {
                        loadByFile(cacheXML, callback, useStaleCache);
                    }
                }
            }
        };

        Project.getProject().getServerManager().fetchInputStreamByURL(finalContext, urlRes, resultDone);
    }

    /**
     * Returns the last path segment for logging: "a/b/c.xml" gives "c.xml", a key with no slash
     * comes back whole, and an empty key gives "".
     */
    private static String shortKey(String urlRes) {
        if (Utils.isEmpty(urlRes)) return "";
        int i = urlRes.lastIndexOf('/');
        return (i < 0) ? urlRes : urlRes.substring(i + 1);
    }

    /**
     * Pull-parses the cached XML. The has flags record which field tag is currently open, and each
     * text event inside one is appended to values. isItems starts true and turns false at the
     * first details or items tag, so only fields that come before either block belong to this
     * item.
     */
    private void loadByFile(String cacheXML, LibraryManager.CallbackItem callback, boolean forScreen) {
        Film film = null;
        Items moreLikeThis = null;
        String cId = null;
        String cName = null;
        Exception ex;
        try (InputStream is = new FileInputStream(cacheXML)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, null);
            int eventType = xpp.getEventType();
            boolean isItems = true;
            boolean hasId = false;
            boolean hasName = false;
            boolean hasDescription = false;
            boolean hasPoster = false;
            boolean hasRating = false;
            boolean hasCountries = false;
            boolean hasYear = false;
            boolean hasAge = false;
            boolean hasAgeMpaa = false;
            boolean hasGenres = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xpp.getName();

                    // Advances one event past the start tag before Film.parse reads the block.
                    if (name.equalsIgnoreCase("details")) {
                        xpp.next();
                        isItems = false;
                        film = new Film();

                        film.parse(xpp, 0);
                    }

                    if (name.equalsIgnoreCase("items")){

                        isItems = false;
                        moreLikeThis = new Items();

                        moreLikeThis.parse(xpp, 0);
                        // Stops reading the whole document once the related list holds 36 or more
                        // entries; any elements after it, including a later details block, are
                        // ignored.
                        if (moreLikeThis.getCount() >= 36) break;

                    }

                    if (name.equalsIgnoreCase("id"))            hasId = true;
                    if (name.equalsIgnoreCase("name"))          hasName = true;
                    if (name.equalsIgnoreCase("poster"))        hasPoster = true;
                    if (name.equalsIgnoreCase("description"))   hasDescription = true;
                    if (name.equalsIgnoreCase("rating"))        hasRating = true;
                    if (name.equalsIgnoreCase("countries"))     hasCountries = true;
                    if (name.equalsIgnoreCase("year"))          hasYear = true;
                    if (name.equalsIgnoreCase("age"))           hasAge = true;
                    // The provider age tag is matched by EpisodeAge.isProviderTag rather than by a
                    // fixed name.
                    if (EpisodeAge.isProviderTag(name))         hasAgeMpaa = true;
                    if (name.equalsIgnoreCase("genres"))        hasGenres = true;

                }

                // Clearing the flag at the closing tag keeps text between tags, such as
                // whitespace, out of values.
                if (eventType == XmlPullParser.END_TAG) {
                    String name = xpp.getName();
                    if (name.equalsIgnoreCase("id"))            hasId = false;
                    if (name.equalsIgnoreCase("name"))          hasName = false;
                    if (name.equalsIgnoreCase("poster"))        hasPoster = false;
                    if (name.equalsIgnoreCase("description"))   hasDescription = false;
                    if (name.equalsIgnoreCase("rating"))        hasRating = false;
                    if (name.equalsIgnoreCase("countries"))     hasCountries = false;
                    if (name.equalsIgnoreCase("year"))          hasYear = false;
                    if (name.equalsIgnoreCase("age"))           hasAge = false;
                    if (EpisodeAge.isProviderTag(name))         hasAgeMpaa = false;
                    if (name.equalsIgnoreCase("genres"))        hasGenres = false;
                }

                // values is created lazily on the first captured field. cId and cName keep the
                // last id and name text seen and are passed to the callback.
                if (eventType == XmlPullParser.TEXT) {
                    if (hasId && isItems) {
                        cId = xpp.getText();
                        if (values == null) values = new ArrayList<>();
                        values.add(new Pair<>("id", cId));
                    }
                    if (hasName && isItems) {
                        cName = xpp.getText();
                        if (values == null) values = new ArrayList<>();
                        values.add(new Pair<>("name", cName));
                    }
                    if (hasPoster && isItems) {
                        if (values == null) values = new ArrayList<>();
                        values.add(new Pair<>("poster", xpp.getText()));
                    }
                    if (hasDescription && isItems) {
                        if (values == null) values = new ArrayList<>();
                        values.add(new Pair<>("description", xpp.getText()));
                    }
                    if (hasRating && isItems) {
                        if (values == null) values = new ArrayList<>();
                        values.add(new Pair<>("rating", xpp.getText()));
                    }
                    if (hasCountries && isItems) {
                        if (values == null) values = new ArrayList<>();
                        values.add(new Pair<>("countries", xpp.getText()));
                    }
                    if (hasYear && isItems) {
                        if (values == null) values = new ArrayList<>();
                        values.add(new Pair<>("year", xpp.getText()));
                    }
                    if (hasAge && isItems){
                        if (values == null) values = new ArrayList<>();
                        values.add(new Pair<>("age", xpp.getText()));
                    }
                    if (hasAgeMpaa && isItems){
                        if (values == null) values = new ArrayList<>();
                        values.add(new Pair<>(EpisodeAge.providerTag(), xpp.getText()));
                    }
                    if (hasGenres && isItems){
                        if (values == null) values = new ArrayList<>();
                        values.add(new Pair<>("genres", xpp.getText()));
                    }
                }
                eventType = xpp.next();
            }

            is.close();

        }catch (Exception fne) {
            // Any failure, such as a missing file, malformed XML, or an error inside Film or Items
            // parsing, is passed to the callback with every result null, and no images are
            // downloaded.
            ex = fne;
            L.log(TAG, "load(): Error! : file = " + cacheXML + " : ex = " + ex.getMessage(), "Library", 4);

            callback.done(null, null, null,null, ex);

            return;
        }

        // Prefetch the posters of the card and of the related items
        if (forScreen) {
            downloadFirstImages(moreLikeThis, film);
        }

        // film and moreLikeThis stay null when their blocks are absent, and cId and cName stay
        // null when no top-level id or name comes before them.
        callback.done(film, moreLikeThis, cId, cName,null);

    }

    /**
     * Collects poster URLs in order: this item's poster, then the film's poster, then the related
     * items' posters, skipping any that checkPosterUrl returns as null. The check after each add
     * stops the list at 19, for example 2 own posters plus 17 related ones.
     */
    void downloadFirstImages(Items moreLikeThis, Film film) {
        List<String> urls = new ArrayList<>();
        String url;

        url = Utils.checkPosterUrl(getPoster());
        if (url != null) urls.add(url);

        if (film != null) {
            url = Utils.checkPosterUrl(film.getPosterUrl());
            if (url != null) urls.add(url);
        }
        if (moreLikeThis != null) {
            for (Item item: moreLikeThis.getItems()) {
                url = Utils.checkPosterUrl(item.getPoster());
                if (url != null) urls.add(url);
                if (urls.size() > 18) break;
            }
        }

        Project.getProject().getImageManager().downloadImages(urls, 220, true);

    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Not filled by loadByFile or ofRecent; only setProgress in this class writes it.
     */
    float progress;
    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    /**
     * Like progress, this is held outside values, and in this class only setViewed changes it.
     */
    boolean viewed;

    String title;
}
