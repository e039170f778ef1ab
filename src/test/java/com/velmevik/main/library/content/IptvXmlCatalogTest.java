/*
 * Parses small in-memory XML documents with IptvXmlCatalog.parse against one fixed document URL
 * and checks either the Catalog it returns or the Reason carried by the Failure it throws.
 * Relative folder and poster links are expected to resolve against that URL. A document with a
 * different root, a DOCTYPE, unclosed markup, a udp stream and an input one byte past
 * MAX_INPUT_BYTES each map to a Reason of their own.
 */
package com.velmevik.main.library.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The nested catalog document (job 7): what it accepts, what it refuses and why. */
public class IptvXmlCatalogTest {
    /**
     * The last path segment is "nested", which matters when relative links are resolved: a
     * query-only link keeps it, a path link replaces it.
     */
    private static final String URL = "https://new.media-service.example/library/DEMO0001/nested";

    private static InputStream text(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    private static IptvXmlCatalog.Reason refusal(InputStream input) {
        try {
            // A successful parse falls through to fail, which throws, so the closing return null
            // only satisfies the compiler.
            IptvXmlCatalog.parse(input, URL);
        } catch (IptvXmlCatalog.Failure failure) {
            return failure.getReason();
        }
        fail("parsed");
        return null;
    }

    @Test
    public void foldersAndStreamsResolveAgainstTheDocument() throws Exception {
        IptvXmlCatalog.Catalog catalog = IptvXmlCatalog.parse(text("<items><playlist_name>Library</playlist_name>"
                + "<channel><title>Comedy</title><playlist_url>?genre=Comedy</playlist_url></channel>"
                + "<channel><title>Quiet Harbour</title><stream_url>https://vod1.streams.example/vod/5002/index.m3u8</stream_url>"
                + "<logo_30x30>posters/5002.png</logo_30x30><adult>maybe</adult></channel></items>"), URL);
        assertEquals("Library", catalog.getTitle());
        IptvXmlCatalog.Entry folder = catalog.getEntries().get(0);
        assertTrue(folder.isFolder());
        // "?genre=Comedy" is query-only, so the whole document URL is kept and the query appended
        // to it.
        assertEquals(URL + "?genre=Comedy", folder.getFolderUrl());
        IptvXmlCatalog.Entry film = catalog.getEntries().get(1);
        assertFalse(film.isFolder());
        assertNull(film.getFolderUrl());
        // "posters/5002.png" replaces the segment "nested", giving
        // ".../DEMO0001/posters/5002.png".
        assertEquals("https://new.media-service.example/library/DEMO0001/posters/5002.png", film.getLogoUrl());
        assertTrue("anything but a false value is adult", film.getAdult());
    }

    @Test
    public void theProviderFormatAndDoctypesAreUnsupported() {
        assertEquals(IptvXmlCatalog.Reason.UNSUPPORTED_FORMAT,
                refusal(text("<catalog><categories><category><id>films</id></category></categories></catalog>")));
        assertEquals(IptvXmlCatalog.Reason.UNSUPPORTED_FORMAT,
                refusal(text("<!DOCTYPE items [<!ENTITY x \"y\">]><items><channel><title>&x;</title></channel></items>")));
        assertEquals(IptvXmlCatalog.Reason.MALFORMED_XML, refusal(text("<items><channel>")));
        // The channel is otherwise complete, so the udp stream URL alone makes it an invalid node.
        assertEquals(IptvXmlCatalog.Reason.INVALID_NODE,
                refusal(text("<items><channel><title>x</title><stream_url>udp://1.2.3.4</stream_url></channel></items>")));
    }

    @Test
    public void anOversizedDocumentIsCutOff() {
        // One byte past the limit, added after the 8-byte "<items>" tag, so the input passes the
        // limit by nine bytes; spaces keep the markup well formed, so size is the only ground for
        // refusal.
        byte[] padding = new byte[(int) IptvXmlCatalog.MAX_INPUT_BYTES + 1];
        java.util.Arrays.fill(padding, (byte) ' ');
        InputStream huge = new SequenceInputStream(text("<items>"), new ByteArrayInputStream(padding));
        assertEquals(IptvXmlCatalog.Reason.LIMIT_EXCEEDED, refusal(huge));
    }
}
