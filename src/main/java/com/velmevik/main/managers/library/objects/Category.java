/*
 * Represents one catalog section whose fields come from a parsed category element, and loads that
 * section's content. A request URL is built from getUrl and optional search terms, and the
 * response XML is written to a local cache file. That file is then parsed for a filter block and
 * an item list capped at 36 items. Results reach the caller through CallbackSearch.done after
 * poster images for the first items are requested.
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.IPTVApplication;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.managers.library.LibraryManager;
import com.velmevik.main.managers.library.base.LibraryObjects;
import com.velmevik.main.server.base.ServerBase;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Category extends LibraryObjects {
    String filter;
    String title;
    /**
     * checked and selected are view state set by callers; parsing never touches them.
     */
    boolean checked;
    boolean selected;

    public Category() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public String getTag() {
        return "category";
    }

    /**
     * No item elements, so parsing keeps only the category's own fields.
     */
    @Override
    public String getItemTag() {
        return null;
    }

    public String getType() {
        return getValue("type");
    }

    public String getIdStr() {
        return getValue("id");
    }

    public String getName() {
        return getValue("name");
    }

    public String getLogo() {
        return getValue("logo");
    }

    public String getUrl() {
        return getValue("url");
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Each value is URL-encoded separately, and list values are joined with commas. The endsWith
     * check picks search? for the first parameter and & for later ones. Example with getUrl()
     * returning base, search null and years 1999 and 2000: base/ gains search?year=1999 and then
     * ,2000, giving base/search?year=1999,2000.
     */
    public void search(final String search, final List<String> genres, final List<String> years, LibraryManager.CallbackSearch callback) throws Exception {
        String url = getUrl() + "/";
        if (search != null) {
            url += "search?name=" + URLEncoder.encode(search, Charsets.UTF_8.name());
        }
        if (genres != null) {
            for (int i = 0; i < genres.size(); i++) {
                if (i == 0) {
                    url += (url.endsWith("/") ? "search?" : "&") + "genre=" + URLEncoder.encode(genres.get(i), Charsets.UTF_8.name());
                } else {
                    url += "," + URLEncoder.encode(genres.get(i), Charsets.UTF_8.name());
                }
            }
        }
        if (years != null) {
            for (int i = 0; i < years.size(); i++) {
                if (i == 0) {
                    url += (url.endsWith("/") ? "search?" : "&") + "year=" + URLEncoder.encode(years.get(i), Charsets.UTF_8.name());
                } else {
                    url += "," + URLEncoder.encode(years.get(i), Charsets.UTF_8.name());
                }
            }
        }
        // Load
        load(url, callback);
    }

    public void load(LibraryManager.CallbackSearch callback) throws Exception {
        load(getUrl(), callback);
    }

    /**
     * Runs on the calling thread and reports through callback: with the error if opening or
     * parsing fails, otherwise with the filter and items after image downloads are requested. The
     * first offset items of the list are skipped, which is how getNextPage pages.
     */
    void loadByFile(final String path, final LibraryManager.CallbackSearch callback, int offset) {
        Filters filter = new Filters();
        Items items = new Items();
        try (InputStream local = new FileInputStream(path)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(local, null);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String name = xpp.getName();
                    if (name.equalsIgnoreCase("filter")) { // Filter
                        xpp.next();
                        filter.parse(xpp, 0);
                    } else if (name.equalsIgnoreCase("items")) {
                        items.parse(xpp, offset);
                        // Stops scanning once a full page of 36 items is held, leaving later items
                        // in the file unread.
                        if (items.getCount() >= 36) {
                            break;
                        }
                    }
                }
                // Next
                eventType = xpp.next();
            }
            local.close();
        } catch (Exception e) {
            // Images are not requested on failure.
            callback.done(null, null, null, e);
            return;
        }
        // Download
        downloadFirstImages(items);
        callback.done(filter, items, null, null);
    }

    /**
     * If a cached copy exists, it is parsed at once on a new thread and reported, and the fetch
     * then only refreshes the file for later calls. A fetch error is reported either way, but
     * write or rename errors are reported only when there was no cached copy. Without a cache, the
     * fresh file is parsed in the fetch callback.
     */
    void load(String url, final LibraryManager.CallbackSearch callback) throws Exception {
        final String xml = Utils.getCacheXML(url);
        boolean findCache = false;
        if (xml != null) {
            final File file = new File(xml);
            if (file.exists()) {
                findCache = true;
                new Thread(new ServerBase.RunnableHelper(IPTVApplication.getAppContext(), null) {
                    @Override
                    public void run() {
                        loadByFile(xml, callback, 0);
                    }
                }).start();
            }
        }
        // Load
        final boolean onlySaveCopy = findCache;
        Project.getProject().getServerManager().fetchInputStreamByURL(IPTVApplication.getAppContext(), url, (context, stream, ex) -> {
            if (ex != null) {
                callback.done(null, null, null, ex);
            } else {
                try {
                    // Copy page to a side file, then move it over the cache in one step
                    final File tmp = new File(xml + "." + Utils.generateUniqueName());
                    copyStream(stream, tmp.getPath());
                    if (!tmp.renameTo(new File(xml))) {
                        throw new IOException("Cannot replace " + xml);
                    }
                } catch (Exception ex2) {
                    if (!onlySaveCopy) {
                        callback.done(null, null, null, ex2);
                    }
                    return;
                }
                // Parse
                if (!onlySaveCopy) {
                    loadByFile(xml, callback, 0);
                }
            }
        });
    }

    /**
     * Collects the posters of at most the first 18 items and passes them on in one call; it
     * returns early when there are none, which also covers a null item list.
     */
    void downloadFirstImages(Items items) {
        if (items.getCount() == 0) {
            return;
        }
        List<String> urls = new ArrayList<>();
        for (final Item item : items.getItems()) {
            urls.add(item.getPoster());
            if (urls.size() >= 18) {
                break;
            }
        }
        // Download images
        Project.getProject().getImageManager().downloadImages(urls, 140, true);
    }

    /**
     * Re-reads only the cached file from an earlier load, with no network request, skipping offset
     * items; if that file is missing, FileInputStream fails and the callback gets the error.
     */
    public void getNextPage(final int offset, LibraryManager.CallbackSearch callback) {
        final String xml = Utils.getCacheXML(getUrl());
        new Thread(new ServerBase.RunnableHelper(IPTVApplication.getAppContext(), null) {
            @Override
            public void run() {
                loadByFile(xml, callback, offset);
            }
        }).start();
    }
}
