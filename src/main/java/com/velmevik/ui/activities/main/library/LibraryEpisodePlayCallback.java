/*
 * Captures every argument of one episode playback request when it is created, then waits for
 * LibraryManager to call done. done passes the captured values, followed by the manager's result
 * (film, items, names, exception), to a single method on the fragment. No work is done here
 * besides holding and forwarding those values.
 */
package com.velmevik.ui.activities.main.library;

import com.velmevik.main.managers.library.LibraryManager;
import com.velmevik.main.managers.library.objects.Film;
import com.velmevik.main.managers.library.objects.Items;

import java.util.List;

public final class LibraryEpisodePlayCallback implements LibraryManager.CallbackItem {
    public final LibraryFragment fragment;
    public final String title;
    public final String subtitle;
    public final String poster;
    public final String url;
    public final int season;
    public final int episode;
    public final long duration;
    public final int position;
    public final String name;
    public final LibraryEpisodeRow episodeRow;
    public final List playlist;
    public final String language;
    public final List subtitles;

    /**
     * The lists are stored as given, not copied, so changes the caller later makes to playlist or
     * subtitles are seen when done runs.
     */
    public LibraryEpisodePlayCallback(LibraryFragment fragment, String title, String subtitle, String poster, String url, int season, int episode, long duration, int position, String name, LibraryEpisodeRow episodeRow, List playlist, String language, List subtitles) {
        this.fragment = fragment;
        this.title = title;
        this.subtitle = subtitle;
        this.poster = poster;
        this.url = url;
        this.season = season;
        this.episode = episode;
        this.duration = duration;
        this.position = position;
        this.name = name;
        this.episodeRow = episodeRow;
        this.playlist = playlist;
        this.language = language;
        this.subtitles = subtitles;
    }

    /**
     * Passes all 18 values positionally: the 13 captured fields first, then the 5 result
     * arguments. A failure reaches the fragment through exception, not as a thrown error.
     */
    @Override
    public final void done(Film film, Items items, String itemsName, String titleCat, Exception exception) {
        fragment._lambda$playEpisode$42$com_velmevik_ui_activities_main_library_LibraryFragment(title, subtitle, poster, url, season, episode, duration, position, name, episodeRow, playlist, language, subtitles, film, items, itemsName, titleCat, exception);
    }
}
