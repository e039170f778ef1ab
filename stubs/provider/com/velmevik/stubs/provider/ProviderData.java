// Stands in for the provider's own records (subscribers, channels, guide, media library), read from
// stubs/provider/provider-data.txt; the guide is laid out around the current time.
package com.velmevik.stubs.provider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ProviderData {
    static final int SLOT_SECONDS = 30 * 60;
    private static final int GUIDE_HOURS = 24;

    static final class Account {
        final String ott;
        final int status;
        final long expires;
        final boolean dealer;
        final String comment;
        volatile String server;

        Account(String[] f, long now) {
            ott = f[1];
            status = Integer.parseInt(f[2]);
            expires = now + Long.parseLong(f[3]) * 86400L;
            dealer = Boolean.parseBoolean(f[4]);
            server = f[5];
            comment = f[6];
        }
    }

    static final class Channel {
        final int id;
        final String name;
        final String group;
        final String logo;
        final int archiveDays;
        final boolean hls;
        final String[] titles;

        Channel(String[] f) {
            id = Integer.parseInt(f[1]);
            name = f[2];
            group = f[3];
            logo = f[4];
            archiveDays = Integer.parseInt(f[5]);
            hls = f[6].equals("hls");
            titles = f[7].split("\\s*;\\s*");
        }
    }

    static final class Title {
        final String id;
        final String name;
        final String type;
        final String year;
        final String genre;
        final String language;
        final int minutes;
        final String age;
        final int seasons;
        final int episodes;
        final String description;

        Title(String[] f) {
            id = f[1];
            name = f[2];
            type = f[3];
            year = f[4];
            genre = f[5];
            language = f[6];
            minutes = Integer.parseInt(f[7]);
            age = f[8];
            String[] shape = f[9].isEmpty() ? new String[]{"0", "0"} : f[9].split("x");
            seasons = Integer.parseInt(shape[0]);
            episodes = Integer.parseInt(shape[1]);
            description = f[10];
        }
    }

    static final class Programme {
        final Channel channel;
        final String title;
        final String details;
        final long start;
        final long stop;
        final String icon;

        Programme(Channel channel, String title, long start) {
            this.channel = channel;
            this.title = title;
            this.details = title + " on " + channel.name;
            this.start = start;
            this.stop = start + SLOT_SECONDS;
            this.icon = "http://new.logos.example/epg/" + channel.id + "-" + start + ".png";
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Channel> channels = new ArrayList<>();
    final List<Title> titles = new ArrayList<>();

    ProviderData(Path file, long now) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\s*\\|\\s*", -1);
            switch (f[0].trim()) {
                case "account": accounts.put(f[1], new Account(f, now)); break;
                case "channel": channels.add(new Channel(f)); break;
                case "title": titles.add(new Title(f)); break;
                default: throw new IOException("provider data: unknown line " + line);
            }
        }
    }

    Account activeAccount(String ott) {
        Account account = ott == null ? null : accounts.get(ott);
        return account != null && account.status == 2 ? account : null;
    }

    Channel channel(int id) {
        for (Channel c : channels) if (c.id == id) return c;
        return null;
    }

    Title title(String id) {
        for (Title t : titles) if (t.id.equals(id)) return t;
        return null;
    }

    /** Each channel's titles in turn, one a half hour, from a day before {@code now} to a day after. */
    List<Programme> programmes(long now) {
        List<Programme> list = new ArrayList<>();
        long first = now / SLOT_SECONDS * SLOT_SECONDS - GUIDE_HOURS * 3600L;
        for (Channel c : channels) {
            for (long start = first; start < first + 2 * GUIDE_HOURS * 3600L; start += SLOT_SECONDS) {
                list.add(new Programme(c, c.titles[(int) (start / SLOT_SECONDS % c.titles.length)], start));
            }
        }
        return list;
    }

    /** The provider playlist of one subscriber; stream addresses name the domain the program picks. */
    String playlist(String ott) {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (Channel c : channels) {
            m3u.append("#EXTINF:-1 tvg-id=\"").append(c.id).append("\" tvg-logo=\"").append(c.logo)
                    .append("\" tvg-rec=\"").append(c.archiveDays).append("\" catchup-days=\"").append(c.archiveDays)
                    .append("\" group-title=\"").append(c.group).append("\",").append(c.name).append('\n')
                    .append("https://{domain_stream}/").append(c.id).append(c.hls ? "/index.m3u8" : "/mpegts")
                    .append("?token=").append(ott).append('\n');
        }
        return m3u.toString();
    }
}
