// Stands in for the provider's media library service: the XML documents that LibraryManager,
// Category, Item (catalog, content, search, cards, seasons) and IptvXmlCatalog (nested catalog) read,
// and the content version JSON, built from the titles in provider-data.txt.
package com.velmevik.stubs.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class LibraryXml {
    private final ProviderData data;

    LibraryXml(ProviderData data) {
        this.data = data;
    }

    /** Answers {@code rest}, the path after {@code base} ("https://host/library/ott"); null when unknown. */
    String answer(String base, String rest, Map<String, String> query) {
        String[] p = rest.isEmpty() ? new String[0] : rest.substring(1).split("/");
        if (p.length == 0) return home(base);
        switch (p[0]) {
            case "content":
            case "search":
                return list(base, query, null, null);
            case "category":
                return p.length >= 2 ? list(base, query, p[1], null) : null;
            case "collection":
                return p.length >= 2 ? list(base, query, null, p[1]) : null;
            case "content_version":
                return contentVersion();
            case "nested":
                return nested(query.get("genre"));
            case "item":
                ProviderData.Title t = p.length >= 2 ? data.title(p[1]) : null;
                if (t == null) return null;
                if (p.length == 2) return t.seasons == 0 ? card(base, t, null) : seasons(base, t);
                if (p.length == 4 && p[2].equals("season")) return episodes(base, t, Integer.parseInt(p[3]));
                if (p.length == 6 && p[4].equals("episode")) return card(base, t, p[3] + "-" + p[5]);
                return null;
            default:
                return null;
        }
    }

    private String home(String base) {
        StringBuilder x = new StringBuilder("<catalog>").append(filter()).append(categories(base)).append("<collections>");
        for (String genre : distinct("genre")) {
            x.append("<collection>").append(field("name", genre)).append(field("url", base + "/collection/" + genre))
                    .append(items(base, select(null, genre, Map.of()))).append("</collection>");
        }
        return x.append("</collections></catalog>").toString();
    }

    private String list(String base, Map<String, String> query, String type, String genre) {
        return "<catalog>" + filter() + categories(base) + items(base, select(type, genre, query)) + "</catalog>";
    }

    /** The titles a query asks for: name part, years, genres, languages, type or category, age ceiling, order. */
    private List<ProviderData.Title> select(String type, String genre, Map<String, String> q) {
        List<String> years = values(q.get("year"));
        List<String> genres = values(q.get("genre"));
        List<String> langs = values(q.get("lang"));
        String name = q.getOrDefault("name", "").toLowerCase();
        String kind = type != null ? type : q.getOrDefault("type", q.get("category"));
        List<ProviderData.Title> list = new ArrayList<>();
        for (ProviderData.Title t : data.titles) {
            if (!t.name.toLowerCase().contains(name)) continue;
            if (kind != null && !kind.equals(t.type)) continue;
            if (genre != null && !genre.equals(t.genre)) continue;
            if (!years.isEmpty() && !years.contains(t.year)) continue;
            if (!genres.isEmpty() && !genres.contains(t.genre)) continue;
            if (!langs.isEmpty() && !langs.contains(languageName(t))) continue;
            if (q.containsKey("age") && Integer.parseInt(t.age) > Integer.parseInt(q.get("age"))) continue;
            list.add(t);
        }
        String order = q.getOrDefault("order", "");
        Comparator<ProviderData.Title> by = order.equals("year") ? Comparator.comparing(t -> t.year)
                : order.equals("name") ? Comparator.comparing(t -> t.name) : Comparator.comparing(t -> t.id);
        list.sort("true".equals(q.get("reverse")) ? by.reversed() : by);
        return list;
    }

    private static List<String> values(String list) {
        return list == null || list.isEmpty() ? List.of() : Arrays.asList(list.split(","));
    }

    private String filter() {
        StringBuilder x = new StringBuilder("<filter><genres>");
        for (String g : distinct("genre")) x.append(field("genre", g));
        x.append("</genres><years>");
        for (String y : distinct("year")) x.append(field("year", y));
        x.append("</years><langs>");
        for (String l : distinct("language")) x.append(field("lang", l));
        return x.append("</langs></filter>").toString();
    }

    private String categories(String base) {
        StringBuilder x = new StringBuilder("<categories>");
        for (String type : distinct("type")) {
            x.append("<category>").append(field("id", type)).append(field("name", type.equals("films") ? "Films" : "Series"))
                    .append(field("type", type)).append(field("logo", base + "/posters/" + type + ".png"))
                    .append(field("url", base + "/category/" + type)).append("</category>");
        }
        return x.append("</categories>").toString();
    }

    private Set<String> distinct(String what) {
        Set<String> set = new LinkedHashSet<>();
        for (ProviderData.Title t : data.titles) {
            set.add(what.equals("genre") ? t.genre : what.equals("year") ? t.year : what.equals("type") ? t.type : languageName(t));
        }
        return set;
    }

    /** A title's language as the service names it, in English ("German"): the names the library's filter lists and takes. */
    private static String languageName(ProviderData.Title t) {
        return Locale.forLanguageTag(t.language).getDisplayLanguage(Locale.ENGLISH);
    }

    private String items(String base, List<ProviderData.Title> titles) {
        StringBuilder x = new StringBuilder("<items>");
        for (ProviderData.Title t : titles) x.append("<item>").append(fields(base, t, t.id, t.name)).append("</item>");
        return x.append("</items>").toString();
    }

    private String fields(String base, ProviderData.Title t, String id, String name) {
        return field("id", id) + field("name", name) + field("added", t.year + "-01-01") + field("type", t.type.equals("films") ? "Film" : "Series")
                + field("logo", base + "/posters/" + id + ".png") + field("poster", base + "/posters/" + id + ".png")
                + field("url", base + "/item/" + id.replaceFirst("-(\\d+)-", "/season/$1/episode/"))
                + field("year", t.year) + field("length", String.valueOf(t.minutes)) + field("genres", t.genre)
                + field("countries", t.language.toUpperCase()) + field("rating", "7.5") + field("director", "A. Director")
                + field("actors", "A. Actor, B. Actor") + field("description", t.description) + field("age-mpaa", t.age + "+");
    }

    /** A title's card; {@code episode} ("season-episode") picks an episode of a serial. */
    private String card(String base, ProviderData.Title t, String episode) {
        String id = episode == null ? t.id : t.id + "-" + episode;
        String name = episode == null ? t.name : t.name + " " + episode;
        String details = "<details>" + field("id", id) + field("name", name) + field("poster", base + "/posters/" + id + ".png")
                + field("year", t.year) + field("length", String.valueOf(t.minutes)) + field("genres", t.genre)
                + field("countries", t.language.toUpperCase()) + field("rating", "7.5") + field("rating_kp", "7.1")
                + field("rating_imdb", "7.3") + field("director", "A. Director") + field("actors", "A. Actor, B. Actor")
                + field("description", t.description) + field("age-mpaa", t.age + "+")
                + field("stream_url", "https://{domain_stream}/vod/" + id + "/index.m3u8") + "</details>";
        List<ProviderData.Title> alike = new ArrayList<>();
        for (ProviderData.Title other : data.titles) if (other != t && other.genre.equals(t.genre)) alike.add(other);
        return "<item>" + field("id", id) + field("name", name) + details + items(base, alike) + "</item>";
    }

    private String seasons(String base, ProviderData.Title t) {
        StringBuilder x = new StringBuilder("<item>").append(field("id", t.id)).append(field("name", t.name))
                .append(field("age-mpaa", t.age + "+")).append("<items>");
        for (int s = 1; s <= t.seasons; s++) {
            x.append("<item>").append(field("id", t.id + "-" + s)).append(field("name", "Season " + s))
                    .append(field("url", base + "/item/" + t.id + "/season/" + s)).append("</item>");
        }
        return x.append("</items></item>").toString();
    }

    private String episodes(String base, ProviderData.Title t, int season) {
        if (season < 1 || season > t.seasons) return null;
        StringBuilder x = new StringBuilder("<item>").append(field("id", t.id + "-" + season)).append("<items>");
        for (int e = 1; e <= t.episodes; e++) x.append("<item>").append(fields(base, t, t.id + "-" + season + "-" + e, "Episode " + e)).append("</item>");
        return x.append("</items></item>").toString();
    }

    /** The nested catalog form (items of channels): genres as folders, titles as streams. */
    private String nested(String genre) {
        StringBuilder x = new StringBuilder("<items>").append(field("playlist_name", genre == null ? "Library" : genre));
        for (String g : genre == null ? distinct("genre") : Set.<String>of()) {
            x.append("<channel>").append(field("title", g)).append(field("playlist_url", "?genre=" + g)).append("</channel>");
        }
        for (ProviderData.Title t : genre == null ? List.<ProviderData.Title>of() : select(null, genre, Map.of())) {
            x.append("<channel>").append(field("title", t.name)).append(field("description", t.description))
                    .append(field("logo_30x30", "posters/" + t.id + ".png"))
                    .append(field("stream_url", "https://vod1.streams.example/vod/" + t.id + "/index.m3u8"))
                    .append(field("adult", "0")).append("</channel>");
        }
        return x.append("</items>").toString();
    }

    private String contentVersion() {
        StringBuilder json = new StringBuilder();
        int version = 0;
        for (ProviderData.Title t : data.titles) version = 31 * version + (t.id + t.name).hashCode();
        json.append("{\"version\":\"").append(Integer.toHexString(version)).append('"');
        for (String type : new String[]{"films", "serials"}) {
            int count = 0;
            String last = "";
            for (ProviderData.Title t : data.titles) {
                if (!t.type.equals(type)) continue;
                count++;
                if (t.year.compareTo(last) > 0) last = t.year;
            }
            json.append(",\"").append(type.equals("films") ? "cinema" : "serials").append("\":{\"version\":\"")
                    .append(type).append('-').append(count).append("\",\"count\":").append(count)
                    .append(",\"last_added\":\"").append(last).append("-01-01\"}");
        }
        return json.append('}').toString();
    }

    private static String field(String tag, String value) {
        return "<" + tag + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + tag + ">";
    }
}
