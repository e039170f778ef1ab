/*
 * Fetches library XML from the server, keeps it in cache files and parses it with XmlPullParser
 * into Filters, Categories, Collections and Items handed to callbacks. Load, search, getCategories
 * and foreground getContent follow a cache-first path: when a cached file exists it is parsed at
 * once on a new thread and the network body only rewrites that file; otherwise the callback waits
 * for the download. Paging shares state: searchByFile(String) makes its parser and stream current,
 * and nextContent resumes them page by page. Base-catalog responses go through CatalogSnapshotFile
 * before replacing their stable cache file and are published with a ticket, while other content
 * queries write to rotating scratch files.
 */
package com.velmevik.main.managers.library;

import android.content.Context;

import com.velmevik.BuildConfig;
import com.velmevik.IPTVApplication;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.library.content.CatalogSnapshotFile;
import com.velmevik.main.library.content.LibraryContentRequest;
import com.velmevik.main.managers.library.base.LibraryBase;
import com.velmevik.main.managers.library.base.LibraryObject;
import com.velmevik.main.managers.library.objects.Categories;
import com.velmevik.main.managers.library.objects.Collection;
import com.velmevik.main.managers.library.objects.Collections;
import com.velmevik.main.managers.library.objects.Film;
import com.velmevik.main.managers.library.objects.Filters;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.main.managers.library.objects.Items;
import com.velmevik.main.server.base.ServerBase;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LibraryManager extends LibraryBase {
    public final static String N = "LibraryManager";
    /**
     * With three kept, creating a fourth scratch path deletes the oldest one.
     */
    private static final int SCRATCH_KEEP = 3;
    /**
     * Created on the first shared() call and reused afterwards.
     */
    public static LibraryManager self = null;
    String charset = Charsets.UTF_8.name();
    /**
     * Set while a nextContent page thread is pending, so a second call does not start another read
     * on the same parser; cleared after a resumed page and whenever searchByFile(String) installs
     * a new parser.
     */
    Boolean mIsBusy = false;
    /**
     * Stream behind mXmlCurrentPullParser; it stays open between pages while a page reaches 36
     * entries, and is closed when a new file is opened.
     */
    InputStream mCurrentStream = null;
    /**
     * Parser that nextContent resumes; null means no half-read document, so nextContent reopens
     * mLastContentFile from the start.
     */
    XmlPullParser mXmlCurrentPullParser = null;
    /**
     * Set only by foreground getContent calls, not by the network-wait path; nextContent needs it
     * non-null before it reopens a file.
     */
    String mLastURL = null;
    /**
     * File the last foreground getContent reads from or writes to; nextContent reopens it.
     */
    String mLastContentFile = null;
    /**
     * Hands out a ticket when each base-catalog request starts and records the path published with
     * it; lastPublishedBaseCatalogPath reads that path back.
     */
    private final BaseCatalogPublication mBaseCatalogPublication = new BaseCatalogPublication();
    /**
     * Per-request scratch catalog files; at most {@link #SCRATCH_KEEP} are kept.
     */
    private final List<String> mScratchFiles = new ArrayList<>();

    public static LibraryManager shared() {
        if (self == null) {
            self = new LibraryManager();
        }

        return self;
    }

    public interface Callback {
        void done(Exception ex);
    }

    /**
     * On failure each callback here gets the exception with null results; the parse paths call it
     * from a Thread started here or from the fetch callback.
     */
    public interface CallbackMain {
        void done(Filters filter, Categories categories, Collections collections, Exception ex);
    }

    public interface CallbackSearch {
        void done(Filters filter, Items items, Categories categories, Exception ex);
    }

    public interface CallbackItem {
        void done(Film film, Items items, String firstCats, String aantalCats, Exception ex);
    }

    public interface BaseCatalogCallback {
        void done(boolean success);
    }

    /**
     * Parses the whole file in one pass, with Filters, Categories and Collections each filled from
     * its matching tag, then passes the first collection logos on and calls back. A parse error
     * closes the stream and reports the error; the outer catch covers a missing file or a failed
     * close.
     */
    void loadByFile( String fileStr, CallbackMain callback ){
        try {
            InputStream stream = new FileInputStream(fileStr);

            Filters fs = new Filters();
            Categories cs = new Categories();
            Collections cols = new Collections();

            List<LibraryObject> objects = new ArrayList<>();
            objects.add(fs);
            objects.add(cs);
            objects.add(cols);

            try {
                parse(stream, objects);
            }
            catch (Exception ex) {
                try { stream.close(); } catch (Exception ignored) { }
                callback.done(null, null, null, ex);
                return;
            }
            stream.close();

            // download first logos
            downloadFirstImages(cols);

            //@todo do now in main thread
            callback.done(fs, cs, cols, null);

        }
        catch (Exception ex) {
            callback.done(null,null,null ,ex);
        }
    }

    /**
     * Walks every event to the end of the document; at each start tag, every object whose getTag
     * matches the tag name case-insensitively parses from there, in list order, and the loop then
     * advances from wherever that object left the parser.
     */
    void parse (InputStream stream, List<LibraryObject> objects) throws Exception {
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.setNamespaceAware(true);
        XmlPullParser xpp = xmlFactoryObject.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration or use its
        // default.
        xpp.setInput(stream, null);

        int event = xpp.getEventType();

        while ( event != XmlPullParser.END_DOCUMENT ) {
            if (event == XmlPullParser.START_TAG) {
                String prefix = xpp.getName();
                for ( int i=0; i<objects.size(); i++){
                    String tag = objects.get(i).getTag();
                    if (tag.equalsIgnoreCase(prefix)) {
                        objects.get(i).parse(xpp,0);
                    }
                }
            }

            event = xpp.next();
        }
    }

    /**
     * Cache-first load of main-screen data: with an existing cached file the caller gets the
     * cached parse from a new thread and the network body only refreshes the file; without one,
     * the callback runs once, after download and parse.
     */
    public void load(String url, CallbackMain callback) throws Exception {

        // When this path is null, no cached read is started.
        final String createdFile = Utils.getCacheXML(url);
        boolean withFile = false;

        if(createdFile != null){
            File file = new File(createdFile);
            if (file.exists()) {
                withFile = true;
                class SearchThread extends ServerBase.RunnableHelper {

                    public SearchThread(Context ctx, ServerBase.ResultJSONDone arg) {
                        super(ctx, arg);
                    }
                    @Override
                    public void run() {
                        loadByFile( createdFile, callback );
                    }
                }

                Context ctx = IPTVApplication.getAppContext();
                SearchThread runnable = new SearchThread(ctx,null);
                Thread searchThread = new Thread(runnable);
                searchThread.start();
            }
        }

        // Effectively-final copy so the lambda can read it.
        final boolean isWithFile = withFile;
        Project.getProject().getServerManager().fetchInputStreamByURL(IPTVApplication.getAppContext(), url, (context, stream, ex) -> {

            if (ex != null) {
                // When the cached parse already answered, network errors are dropped so the caller
                // is not called twice.
                if(!isWithFile) {
                    callback.done(null, null, null, ex);
                }
                return;
            }
            else {
                try {
                    // When a cached read was just started on its own thread, the refresh waits one
                    // second before rewriting the same file.
                    if (isWithFile)
                        Thread.sleep(1000);

                    copyStream(stream, createdFile);

                } catch (Exception e) {
                    if(!isWithFile) {
                        callback.done(null, null, null, e);
                    }
                    return;
                }
            }

            // Only the no-cache path parses the fresh file; otherwise the file is left for the
            // next load.
            if(!isWithFile) {
                loadByFile(createdFile, callback);
            }
        });
    }

    /**
     * Scans the document from the parser's current position: a filter tag advances one event and
     * fills Filters, while items and categories tags parse from offset. When the items or
     * categories count reaches 36 the scan stops and the stream stays open so nextContent can
     * resume; otherwise the stream is closed at the end. The first posters go to
     * downloadFirstImagesForItems before the callback.
     */
    void searchByFile (XmlPullParser xpp, InputStream stream, CallbackSearch callback, int offset ){
        boolean needToClose = true;
        Filters fs = new Filters();
        Items items = new Items();
        Categories cs = new Categories();

        int event = 0;

        try {
            event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {

                if (event == XmlPullParser.START_TAG) {
                    String prefix = xpp.getName();
                    if (prefix.equalsIgnoreCase("filter")) {
                        // look for <filter> -> activate -> eat filter.value
                        xpp.next();
                        fs.parse(xpp, 0);
                    } else if (prefix.equalsIgnoreCase("items")) {
                        items.parse(xpp, offset);
                        if (items.getCount() >= 36) {
                            needToClose = false;
                            break;
                        }
                    } else if (prefix.equalsIgnoreCase("categories")) {
                        cs.parse(xpp, offset);
                        if (cs.getCount() >= 36) {
                            needToClose = false;
                            break;
                        }
                    }
                }
                event = xpp.next();
            }
            if (needToClose) {
                stream.close();
            }
        }
        catch (Exception e) {
            try { stream.close(); } catch (Exception ignored) { }
            // Dropping the paging parser makes the next nextContent reopen mLastContentFile rather
            // than read this failed stream.
            if (mXmlCurrentPullParser == xpp)
                mXmlCurrentPullParser = null;
            callback.done(null, null, null, e);
            return;
        }

        downloadFirstImagesForItems(items, true);

        //@todo do now in main thread
        callback.done(fs, items, cs, null);
    }
    /**
     * Parses one more page of items from where the paging parser stopped. It returns false when
     * the count reaches 36, keeping the stream open; a shorter page counts as the end of the
     * document, so the stream is closed and true tells the caller to drop the parser. Example: 20
     * items left give true. Errors also return true, after reporting the exception.
     */
    Boolean searchByFileItems (XmlPullParser xpp, InputStream stream, CallbackSearch callback, int offset ) {
        boolean needToClose = true;
        Items items = new Items();

        try {
            items.parse(xpp, offset);
            if (items.getCount() >= 36) {
                needToClose = false;
            }
            if (needToClose) {
                stream.close();
            }
        }
        catch (Exception e) {
            try { stream.close(); } catch (Exception ignored) { }
            callback.done(null, null, null, e);
            return true;
        }

        downloadFirstImagesForItems(items, false);

        //@todo do now in main thread
        callback.done(null, items, null, null);

        return needToClose;
    }

    /**
     * Starts paging a file: it opens a new parser, closes the previous current stream, installs
     * the new pair as current and clears mIsBusy, then reads the first page. It is synchronized on
     * the manager, so it cannot interleave with nextContent or a page thread.
     */
    synchronized void searchByFile (String fileStr, CallbackSearch callback, int offset ){

        try {
            InputStream stream = new FileInputStream(fileStr);

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xpp = xmlFactoryObject.newPullParser();
            xpp.setInput(stream, null);

            if (mCurrentStream != null) {
                try { mCurrentStream.close(); } catch (Exception ignored) { }
            }
            mXmlCurrentPullParser = xpp;
            mCurrentStream = stream;
            mIsBusy = false;

            searchByFile(xpp, stream, callback, offset);
        }
        catch (Exception ex) {
            callback.done(null,null,null ,ex);
        }
    }

    /**
     * Parses a file once without making it the current paging parser; the stream is closed after.
     */
    private void searchByFileOnce(String fileStr, CallbackSearch callback) {
        InputStream stream = null;
        try {
            stream = new FileInputStream(fileStr);

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xpp = xmlFactoryObject.newPullParser();
            xpp.setInput(stream, null);

            searchByFile(xpp, stream, callback, 0);
        }
        catch (Exception ex) {
            callback.done(null,null,null ,ex);
        }
        finally {
            // Closing here also covers a page that reached 36 entries and left the stream open,
            // since this parser is never resumed.
            if (stream != null) {
                try { stream.close(); } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Builds a search url: a non-empty name is used alone; otherwise years come first, then
     * genres, each list joined with commas. Example: years [2020, 2021] and genre [Drama] give
     * urlStart + "/search?year=2020,2021&genre=Drama", and the name "a b" gives
     * "/search?name=a+b". Delivery then follows the same cache-first path as load, paging through
     * searchByFile(String).
     */
    public void search(String urlStart, String name, List<String> genres, List<String> years, CallbackSearch callback) throws Exception {
        String url = urlStart + "/";

        String nameUnc = "";

        if( !Utils.isEmpty(name)) {
            String nameEncoded = URLEncoder.encode(name, charset);
            nameUnc = "search?name="+nameEncoded;
            url = url + nameUnc;
        }
        else {
            int i = 0;
            if (years != null) {
                for (i = 0; i < years.size(); i++) {
                    if (i == 0) {
                        nameUnc = nameUnc + "search?year=" + URLEncoder.encode(years.get(i), charset);
                    } else {
                        nameUnc = nameUnc + "," + URLEncoder.encode(years.get(i), charset);
                    }
                }
            }

            if (genres != null) {
                for (i = 0; i < genres.size(); i++) {
                    if (i == 0) {
                        // The genre key opens the query only when no year clause came before it.
                        if((url + nameUnc).contains("year="))
                            nameUnc = nameUnc + "&genre=" + URLEncoder.encode(genres.get(i), charset);
                        else
                            nameUnc = nameUnc + "search?genre=" + URLEncoder.encode(genres.get(i), charset);
                    } else {
                        nameUnc = nameUnc + "," + URLEncoder.encode(genres.get(i), charset);
                    }
                }
            }

            url = url + nameUnc;
        }

        final String createdFile = Utils.getCacheXML( url );
        boolean withFile = false;

        if(createdFile != null ){
            File file = new File(createdFile);
            if (file.exists()) {
                withFile = true;
                class SearchThread extends ServerBase.RunnableHelper {

                    public SearchThread(Context ctx, ServerBase.ResultJSONDone arg) {
                        super(ctx, arg);
                    }
                    @Override
                    public void run() {
                        searchByFile( createdFile, callback, 0 );
                    }
                }

                Context ctx = IPTVApplication.getAppContext();
                SearchThread runnable = new SearchThread(ctx,null);
                Thread searchThread = new Thread(runnable);
                searchThread.start();
            }
        }

        L.log("LibraryManager", "search(): url = "+url, "Library");

        final boolean isWithFile = withFile;
        Project.getProject().getServerManager().fetchInputStreamByURL(IPTVApplication.getAppContext(), url, (context, stream, ex) -> {
            if ( ex != null){
                if(!isWithFile) {
                    callback.done(null, null, null, ex);
                }
                return;
            }
            else {
                try {
                    copyStream(stream, createdFile);
                } catch (Exception e) {
                    if(!isWithFile) {
                        callback.done(null, null, null, e);
                    }
                    return;
                }
            }

            // Only the no-cache path parses here; while a cached read runs, the fresh file serves
            // later calls.
            if(!isWithFile)
                searchByFile(createdFile, callback, 0);
        });
    }

    /**
     * Collects logos across collections in order and stops at the 19th, since each check is size >
     * 18, then passes the list to downloadImages.
     */
    void downloadFirstImages ( Collections cols ){
        if (cols == null || cols.getCount() == 0)
            return;

        List<String> logos = new ArrayList<>();

        for (Collection collection: cols.getItems()) {
            for (Item item : collection.items.getItems()) {
                logos.add(item.getLogo());
                // This break only leaves the inner loop; the outer check stops the collection loop
                // as well.
                if (logos.size() > 18)
                    break;
            }
            if (logos.size() > 18)
                break;
        }
        Project.getProject().getImageManager().downloadImages(logos, 140, true);
    }

    /**
     * Uses the same limit of 19 posters as downloadFirstImages; an Items with a null list is
     * skipped.
     */
    void downloadFirstImagesForItems (Items items, Boolean waitForFirsts ){
        if (items == null || items.getItems() == null)
            return;

        List<String> logos = new ArrayList<>();

        for (Item item : items.getItems()) {
            logos.add(item.getPoster());
            if (logos.size() > 18)
                break;
        }
        Project.getProject().getImageManager().downloadImages(logos, 140, waitForFirsts);
    }

    public void clear (){

    }

    // url without ?
    public void getContent(String urlStart, String name, List<String> years, List<String> genres, List<String> languages,
                           String order, String reverse, String type, String category, String locale, String parental,
                           String tag, CallbackSearch callback) throws Exception
    {
        // The public entry is the foreground query: it may show a cached base catalog first and it
        // updates the paging state nextContent uses.
        getContent(urlStart, name, years, genres, languages,
                           order, reverse, type, category, locale, parental,
                           tag, callback, false);
    }

    /**
     * Content pipeline. When {@code waitForNetworkCatalog} is true the cached file is
     * not loaded first: {@code callback} is only called after the network response
     * has been stored.
     *
     * <p>Base-catalog responses are validated before they replace the cached file; on
     * failure the cached file is kept.
     */
    private void getContent(String urlStart, String name, List<String> years, List<String> genres, List<String> languages,
                            String order, String reverse, String type, String category, String locale, String parental,
                            String tag, CallbackSearch callback, boolean waitForNetworkCatalog) throws Exception
    {

        // Each present filter adds key=value, and has decides whether a leading & is needed.
        // Example: languages [en, de] and order title alone give urlStart +
        // "/content?lang=en,de&order=title". Name and list values are URL-encoded, the other
        // strings are appended verbatim, and parental is sent as age.
        StringBuilder urlSb = new StringBuilder(urlStart + "/content?");
        boolean has = false;

        if( !Utils.isEmpty(name)) {
            String nameEncoded = URLEncoder.encode(name, charset);
            urlSb.append("name=").append(nameEncoded);
            has = true;
        }
        if( years!=null && !years.isEmpty()) {
            for (int i = 0; i < years.size(); i++) {
                if (i == 0)
                    urlSb.append(has ? "&year=" : "year=").append(URLEncoder.encode(years.get(i), charset));
                else
                    urlSb.append(",").append(URLEncoder.encode(years.get(i), charset));
            }
            has = true;
        }

        if( genres!=null && !genres.isEmpty()) {
            for (int i = 0; i < genres.size(); i++) {
                if (i == 0)
                    urlSb.append(has ? "&genre=" : "genre=").append(URLEncoder.encode(genres.get(i), charset));
                else
                    urlSb.append(",").append(URLEncoder.encode(genres.get(i), charset));
            }
            has = true;
        }

        if( languages!=null && !languages.isEmpty()) {
            for (int i = 0; i < languages.size(); i++) {
                if (i == 0)
                    urlSb.append(has ? "&lang=" : "lang=").append(URLEncoder.encode(languages.get(i), charset));
                else
                    urlSb.append(",").append(URLEncoder.encode(languages.get(i), charset));
            }
            has = true;
        }

        if(order != null){
            urlSb.append(has ? "&order=" : "order=").append(order);
            has = true;
        }

        if(reverse != null){
            urlSb.append(has ? "&reverse=" : "reverse=").append(reverse);
            has = true;
        }

        if(type != null){
            urlSb.append(has ? "&type=" : "type=").append(type);
            has = true;
        }

        if(category != null){
            urlSb.append(has ? "&category=" : "category=").append(category);
            has = true;
        }

        if(locale != null){
            urlSb.append(has ? "&locale=" : "locale=").append(locale);
            has = true;
        }

        if(parental != null){
            urlSb.append(has ? "&age=" : "age=").append(parental);
        }

        // With no filters the url is urlStart + "/content?", and the ? is removed below.
        String url = urlSb.toString();

        // just in case when url ends with "?" we strip it
        if (url.endsWith("?"))
            url = url.replace("?", "");

        // The network-wait path leaves mLastURL and mLastContentFile alone, so a background
        // base-catalog refresh does not redirect nextContent.
        if (!waitForNetworkCatalog)
            mLastURL = url;

        // languages and locale are not passed, so a query that differs only in language or locale
        // can still be a base catalog.
        final boolean isBaseCatalog = LibraryContentRequest.isBaseCatalog(
                name, years, genres, order, reverse, type, category, parental);

        // Each query writes to its own scratch file so an in-flight query can never
        // overwrite another in-flight query's file. Base catalog is the one exception:
        // it caches to its stable path.
        final String createdFile = isBaseCatalog ? Utils.getCacheXML( url ) : nextScratchFile();
        if (!waitForNetworkCatalog)
            mLastContentFile = createdFile;

        // Capture this base-catalog download's publication ticket before the network
        // callback can run.
        final long publicationTicket = isBaseCatalog ? mBaseCatalogPublication.beginRequest() : 0;

        boolean withFile = false;

        // Only the base catalog has a stable file to show first; scratch paths are new for every
        // query, so those queries always wait for the network.
        if( isBaseCatalog && createdFile != null ){
            File file = new File(createdFile);
            if (file.exists()) {
                withFile = true;
                // With waitForNetworkCatalog the cached file is not read, but withFile stays true.
                if(!waitForNetworkCatalog) {
                    class SearchThread extends ServerBase.RunnableHelper {

                        public SearchThread(Context ctx, ServerBase.ResultJSONDone arg) {
                            super(ctx, arg);
                        }

                        @Override
                        public void run() {
                            searchByFile(createdFile, callback, 0);
                        }
                    }

                    Context ctx = IPTVApplication.getAppContext();
                    SearchThread runnable = new SearchThread(ctx, null);
                    Thread searchThread = new Thread(runnable);
                    searchThread.start();
                }
            }
        }

        L.log("LibraryManager", "getContent(): "+tag+" : LIBRARY : url = "+url, "Library");

        final boolean isWithFile = withFile;

        Project.getProject().getServerManager().fetchInputStreamByURL(IPTVApplication.getAppContext(), url, (context, stream, ex) -> {

            if (ex != null) {
                // Errors reach the caller only when nothing was shown from cache or when the
                // caller waits on the network; the prefix tells a fetch failure (#1) from a store
                // failure (#2).
                if (!isWithFile || waitForNetworkCatalog) {
                    callback.done(null, null, null, new Exception("#1 "+ex.getMessage()));
                }
                return;
            } else {

                try {
                    if (isBaseCatalog) {
                        // Validate the body before it replaces the stable cache, then publish it.
                        String rejectedPath = null;
                        // Only debug builds pass a path for the rejected body, inside the app
                        // cache dir.
                        if (BuildConfig.DEBUG && IPTVApplication.getAppContext().getCacheDir() != null) {
                            rejectedPath = new File(IPTVApplication.getAppContext().getCacheDir(), "rejected-catalog.xml").getAbsolutePath();
                        }
                        CatalogSnapshotFile.writeValidatedAndReplace(stream, createdFile, rejectedPath);
                        // Reached only after writeValidatedAndReplace returns; a throw skips
                        // publishing.
                        mBaseCatalogPublication.publish(publicationTicket, createdFile);
                    } else {
                        copyStream(stream, createdFile);
                    }

                } catch (Exception e) {
                    L.log("LibraryManager", "getContent(): rejected catalog: " + e.getMessage(), "Library", 4);
                    if (!isWithFile || waitForNetworkCatalog) {
                        callback.done(null, null, null, new Exception("#2 "+e.getMessage()));
                    }
                    return;
                }
            }
            // Waiting callers parse once without touching paging state; foreground queries without
            // a cached view start paging; when a cached view was already delivered, nothing more
            // is parsed.
            if (waitForNetworkCatalog)
                searchByFileOnce(createdFile, callback);
            else if (!isWithFile)
                searchByFile(createdFile, callback, 0);
        });
    }

    /**
     * Delivers the next page of the current query. With no live parser, a last query and an
     * existing file, the file is reopened on a new thread and read from offset through
     * searchByFile(String), which makes it current. With a live, idle parser, a page thread
     * resumes it. Otherwise, while busy or with no last query, the call returns and the callback
     * is never called.
     */
    public synchronized void nextContent( int offset, CallbackSearch callback){
        if( mXmlCurrentPullParser == null && mLastURL != null && mLastContentFile != null ) {

            final String createFile = mLastContentFile;

            File file = new File(createFile);
            if (file.exists()) {
                class SearchThread extends ServerBase.RunnableHelper {

                    public SearchThread(Context ctx, ServerBase.ResultJSONDone arg) {
                        super(ctx, arg);
                    }

                    @Override
                    public void run() {
                        searchByFile(createFile, callback, offset);
                    }
                }

                Context ctx = IPTVApplication.getAppContext();
                SearchThread runnable = new SearchThread(ctx, null);
                Thread searchThread = new Thread(runnable);
                searchThread.start();
            }
        }
        else if( mXmlCurrentPullParser != null && !mIsBusy ){
            // Set before the thread starts, so another nextContent in the meantime falls through.
            mIsBusy = true;
            final XmlPullParser xpp = mXmlCurrentPullParser;

            class SearchThread extends ServerBase.RunnableHelper {

                public SearchThread(Context ctx, ServerBase.ResultJSONDone arg) {
                    super(ctx, arg);
                }
                @Override
                public void run() {
                    synchronized (LibraryManager.this) {
                        // searchByFile(String) may have installed a newer parser before this
                        // thread got the lock.
                        if (mXmlCurrentPullParser == xpp) {
                            // A true result means the document ended or failed, so the next call
                            // reopens the file instead.
                            if (searchByFileItems( xpp, mCurrentStream, callback, 0 ) == true)
                                mXmlCurrentPullParser = null;
                            mIsBusy = false;
                        } else {
                            // A newer query replaced the parser: this page is gone, so an empty
                            // one is reported and the caller can ask again.
                            callback.done(null, new Items(), null, null);
                        }
                    }
                }
            }

            Context ctx = IPTVApplication.getAppContext();
            SearchThread runnable = new SearchThread(ctx,null);
            Thread searchThread = new Thread(runnable);
            searchThread.start();
        }
    }

    /**
     * Same cache-first path as search for a categories url, with locale as the only query
     * parameter; parsing goes through paging searchByFile(String).
     */
    public void getCategories(String urlStart, String locale, CallbackSearch callback) throws Exception{

        String url = urlStart;

        if(locale != null)
            url = url+"?locale="+locale;

        // just in case when url ends with "?" we strip it
        if (url.endsWith("?"))
            url = url.replace("?", "");

        final String createdFile = Utils.getCacheXML( url );
        boolean withFile = false;

        if(createdFile != null ){
            File file = new File(createdFile);
            if (file.exists() ) {
                withFile = true;

                class SearchThread extends ServerBase.RunnableHelper {

                    public SearchThread (Context ctx, ServerBase.ResultJSONDone arg) {
                        super(ctx, arg);
                    }
                    @Override
                    public void run() {

                        try {
                            // The cached read waits 100 ms before opening the file; an interrupt
                            // ends the thread without a callback.
                            Thread.sleep(100 );
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }

                        searchByFile( createdFile, callback, 0 );
                    }
                }

                Context ctx = IPTVApplication.getAppContext();
                SearchThread runnable = new SearchThread(ctx,null);
                Thread searchThread = new Thread(runnable);
                searchThread.start();
            }
        }

        L.log("LibraryManager", "getCategories(): LIBRARY : url = "+url, "Library");

        final boolean isWithFile = withFile;

        Project.getProject().getServerManager().fetchInputStreamByURL(IPTVApplication.getAppContext(), url, (context, stream, ex) -> {

            if (ex != null) {
                if (!isWithFile) {
                    callback.done(null, null, null, new Exception("#1 " + ex.getMessage()));
                }
                return;
            } else {

                try {
                    copyStream(stream, createdFile);

                } catch (Exception e) {
                    if (!isWithFile) {
                        callback.done(null, null, null, new Exception("#2 " + e.getMessage()));
                    }
                    return;
                }
            }
            if (!isWithFile)
                searchByFile(createdFile, callback, 0);
        });
    }

    /**
     * Refreshes the full base catalog from the configured library url with the app language and
     * language filter. getContent runs with waitForNetworkCatalog true, so the callback reports
     * true only after a fresh body was stored and parsed, and false on an empty url or any error.
     */
    public void loadBaseCatalog(BaseCatalogCallback callback){

        String urlLibrary = Project.getProject().getConfigManager().getUrlByDefaultDomain("https://new.streamhost.example/library/{ottId}", "Library");

        if( Utils.isEmpty(urlLibrary) ){
            L.log("LibraryManager", "loadBaseCatalog(): Error! : url = null : -> return", "Library", 4);
            callback.done(false);
            return;
        }

        // An empty language setting sends no locale.
        String locale = Project.getProject().getDBManager().getSettingsValue("app_language");
        List<String> languages = Utils.getStringsList("languages_filter");
        // Fetch the full catalog; no type, category, age or order restricts this query.
        try{

            // "HOURLY" is the tag argument, which getContent only writes to the log.
            getContent(
                    urlLibrary,null, null, null,
                    languages,null, null, null,
                    null,Utils.isEmpty(locale) ? null : locale,null, "HOURLY",
                    (filters, items, categories, ex) -> {

                        if(ex!=null){
                            L.log("LibraryManager", "loadBaseCatalog(): Error! : ex = "+ex.getMessage(), "Library", 4);
                        }
                        callback.done(ex == null);
                    }, true );
        }
        catch (Exception ex){
            L.log("LibraryManager", "loadBaseCatalog(): Error! : ex = "+ex.getMessage(), "Library", 4);
            callback.done(false);
        }
    }

    /** The path of the last published base catalog. */
    public String lastPublishedBaseCatalogPath() {
        return mBaseCatalogPublication.currentPath();
    }

    /**
     * Returns the path of a query-unique scratch catalog in the app cache.
     */
    private synchronized String nextScratchFile() {
        File cache = IPTVApplication.getAppContext().getCacheDir();
        if (cache == null) {
            return null;
        }

        if (!cache.exists() && !cache.mkdir()) {
            return null;
        }

        String name = LibraryContentRequest.scratchFileName(Utils.generateUniqueName());
        String path = new File(cache, name).getAbsolutePath();

        mScratchFiles.add(path);
        while (mScratchFiles.size() > SCRATCH_KEEP) {
            deleteQuietly(mScratchFiles.remove(0));
        }

        return path;
    }

    /**
     * Removes scratch catalogs in the app cache that are not tracked in mScratchFiles.
     */
    public synchronized void sweepQueryScratchFiles() {
        File cache = IPTVApplication.getAppContext().getCacheDir();
        if (cache == null) {
            return;
        }

        File[] files = cache.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!LibraryContentRequest.isScratchFileName(file.getName())) {
                continue;
            }
            if (!mScratchFiles.contains(file.getAbsolutePath())) {
                deleteQuietly(file.getAbsolutePath());
            }
        }
    }

    /**
     * Empty or null paths are ignored; File.delete reports failure by returning false, and a
     * SecurityException is swallowed.
     */
    private void deleteQuietly(String path) {
        if (Utils.isEmpty(path)) {
            return;
        }
        try {
            // A failed delete must not affect the caller.
            new File(path).delete();
        } catch (SecurityException ignored) {
        }
    }
}
