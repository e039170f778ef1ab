/*
 * Reads a channel playlist from a stream, parses it with M3uListPolicy.parse and turns each parsed
 * item into a ChannelItem, building its logo URL from the entry's image file name. Any failure
 * yields an empty list, and the stream is always closed. Line, error and result counts are logged.
 */
package com.velmevik.main;

import com.velmevik.main.dto.ChannelItem;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class XmlTvParser {

    public static final String N = "XmlTvParser";

    public XmlTvParser() {

    }

    public static List<ChannelItem> getChannelsListFromStream(InputStream inputStream) throws IOException {
        List<ChannelItem> list = new ArrayList<>();

        // InputStreamReader without a charset uses the platform default encoding.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufReader = new BufferedReader(inputStreamReader);

        int linesQty = 0;
        int errorsQty = 0;

        try {
            // The whole stream is buffered in memory before parsing starts.
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = bufReader.readLine()) != null) {
                lines.add(line);
            }

            M3uListPolicy.Result result = M3uListPolicy.parse(lines);
            linesQty = result.linesQty;
            errorsQty = result.errorsQty;
            for (M3uListPolicy.Item item : result.items) {
                M3uEntryPolicy.Entry entry = item.entry;
                String logoUrl = "http://new.logos.example/1230x660/" + entry.imageFileName;
                list.add(
                        new ChannelItem(
                                item.id, entry.group, entry.title, item.url, logoUrl,
                                entry.tvgRec, entry.catchupDays, entry.catchupType,
                                null, null, false, 0, "", 0,
                                entry.imageFileName, false, false, "", false, false, false));
            }
        } catch (Exception ex) {
            // Counts stay 0 if reading fails before parsing; the list is then reset to empty.
            L.log(N, "getChannelsListFromStream(): Error! : lines = " + linesQty + " : errors = " + errorsQty + " : list size = " + list.size() + " -> 0 : ex = " + ex.getMessage(), "Channels", 4);
            list = new ArrayList<>();
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and the input stream.
            closeQuietly(bufReader);
        }

        L.log(N, "getChannelsListFromStream(): lines = " + linesQty + " : errors = " + errorsQty + " : list size = " + list.size(), "Channels");

        return list;
    }

    /**
     * Null is ignored and any exception from close is discarded.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {

        }
    }
}
