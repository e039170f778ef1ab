// Stands in for the provider's media: MPEG-TS streams (a picture of one solid colour in H.264, encoded here by
// jcodec, and silent AAC), placeholder PNG logos, zip archives and the guide's SQLite file, all made on this
// machine when asked for.
package com.velmevik.stubs.provider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.sqlite.SQLiteDataSource;

final class Media {
    private static final int PMT_PID = 0x1000;
    private static final int AUDIO_PID = 0x100;
    private static final int VIDEO_PID = 0x101;
    private static final int SAMPLE_RATE_INDEX = 3; // 48 kHz
    private static final long FRAME_TICKS = 1024L * 90000 / 48000; // 1920 ticks of 90 kHz per AAC frame
    private static final int FRAMES_PER_PES = 8;
    // An AAC-LC mono raw block that decodes to silence: a single channel element with no bands, then END.
    private static final byte[] SILENT_BLOCK = {0x00, 0x00, 0x00, 0x07};
    private static final int FPS = 25;
    private static final long PICTURE_TICKS = 90000 / FPS;
    private static final byte[] ACCESS_UNIT_DELIMITER = {0x00, 0x00, 0x00, 0x01, 0x09, (byte) 0xF0};
    private static byte[][] second;

    private Media() {
    }

    /**
     * A transport stream of {@code seconds} of a still picture with silence whose clock starts at {@code startSec}.
     * Pictures and audio frames lie on grids that start at time 0, so streams cut one after another join up.
     */
    static byte[] transportStream(long startSec, int seconds) {
        byte[][] pictures = second();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] counters = new int[4];
        long end = (startSec + seconds) * 90000L;
        long pts = (startSec * 90000L + FRAME_TICKS - 1) / FRAME_TICKS * FRAME_TICKS;
        long picture = startSec * 90000L;
        for (int pes = 0; pts < end || picture < end; pes++) {
            if (pes % 10 == 0) {
                packetize(out, 0, psi(0x00, 1, new byte[]{0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID}), null, counters, 0);
                // PMT: the clock rides on the audio stream, which is ADTS AAC (type 0x0F); the picture is H.264 (0x1B)
                packetize(out, PMT_PID, psi(0x02, 1, new byte[]{
                        (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x00,
                        0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x00,
                        0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0x00}), null, counters, 1);
            }
            if (picture < end && (picture <= pts || pts >= end)) {
                packetize(out, VIDEO_PID, pes(0xE0, picture, pictures[(int) (picture / PICTURE_TICKS % FPS)]), null, counters, 3);
                picture += PICTURE_TICKS;
            } else {
                int frames = (int) Math.min(FRAMES_PER_PES, (end - pts + FRAME_TICKS - 1) / FRAME_TICKS);
                packetize(out, AUDIO_PID, pes(0xC0, pts, silence(frames)), Math.max(0, pts - 9000), counters, 2);
                pts += FRAME_TICKS * frames;
            }
        }
        return out.toByteArray();
    }

    /** One second of pictures of one colour: an IDR picture with its parameter sets, then P pictures. */
    private static synchronized byte[][] second() {
        if (second == null) {
            H264Encoder encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(FPS);
            Picture picture = Picture.create(256, 144, ColorSpace.YUV420J);
            Arrays.fill(picture.getPlaneData(0), (byte) -40);
            Arrays.fill(picture.getPlaneData(1), (byte) 30);
            Arrays.fill(picture.getPlaneData(2), (byte) -20);
            second = new byte[FPS][];
            for (int i = 0; i < FPS; i++) {
                ByteBuffer frame = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData();
                // In MPEG-TS each access unit starts with an access unit delimiter (NAL type 9, any picture type).
                second[i] = new byte[ACCESS_UNIT_DELIMITER.length + frame.remaining()];
                System.arraycopy(ACCESS_UNIT_DELIMITER, 0, second[i], 0, ACCESS_UNIT_DELIMITER.length);
                frame.get(second[i], ACCESS_UNIT_DELIMITER.length, frame.remaining());
            }
        }
        return second;
    }

    /** A PSI section (PAT or PMT) with its pointer field and CRC. */
    private static byte[] psi(int tableId, int id, byte[] body) {
        int length = 5 + body.length + 4;
        byte[] section = new byte[1 + 3 + length];
        section[1] = (byte) tableId;
        section[2] = (byte) (0xB0 | length >> 8);
        section[3] = (byte) length;
        section[4] = (byte) (id >> 8);
        section[5] = (byte) id;
        section[6] = (byte) 0xC1;
        System.arraycopy(body, 0, section, 9, body.length);
        int crc = crc32(section, 1, 3 + length - 4);
        int at = section.length - 4;
        section[at] = (byte) (crc >>> 24);
        section[at + 1] = (byte) (crc >>> 16);
        section[at + 2] = (byte) (crc >>> 8);
        section[at + 3] = (byte) crc;
        return section;
    }

    /** {@code frames} ADTS frames of silence. */
    private static byte[] silence(int frames) {
        int frameLength = 7 + SILENT_BLOCK.length;
        byte[] adts = new byte[frameLength * frames];
        for (int f = 0; f < frames; f++) {
            int at = f * frameLength;
            adts[at] = (byte) 0xFF;
            adts[at + 1] = (byte) 0xF1;
            adts[at + 2] = (byte) (1 << 6 | SAMPLE_RATE_INDEX << 2);
            adts[at + 3] = (byte) (1 << 6 | frameLength >> 11);
            adts[at + 4] = (byte) (frameLength >> 3);
            adts[at + 5] = (byte) ((frameLength & 7) << 5 | 0x1F);
            adts[at + 6] = (byte) 0xFC;
            System.arraycopy(SILENT_BLOCK, 0, adts, at + 7, SILENT_BLOCK.length);
        }
        return adts;
    }

    /** One PES packet of the stream {@code streamId} with its presentation time. */
    private static byte[] pes(int streamId, long pts, byte[] payload) {
        byte[] pes = new byte[14 + payload.length];
        pes[2] = 0x01;
        pes[3] = (byte) streamId;
        int length = payload.length + 8 > 0xFFFF ? 0 : payload.length + 8;
        pes[4] = (byte) (length >> 8);
        pes[5] = (byte) length;
        pes[6] = (byte) 0x80;
        pes[7] = (byte) 0x80;
        pes[8] = 5;
        pts &= 0x1FFFFFFFFL;
        pes[9] = (byte) (0x21 | (pts >> 29) & 0x0E);
        pes[10] = (byte) (pts >> 22);
        pes[11] = (byte) ((pts >> 14) | 1);
        pes[12] = (byte) (pts >> 7);
        pes[13] = (byte) ((pts << 1) | 1);
        System.arraycopy(payload, 0, pes, 14, payload.length);
        return pes;
    }

    /** Cuts a payload into 188-byte packets; the first carries the clock when {@code pcr} is given. */
    private static void packetize(ByteArrayOutputStream out, int pid, byte[] payload, Long pcr, int[] counters, int counter) {
        int done = 0;
        boolean first = true;
        while (done < payload.length) {
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[1] = (byte) ((first ? 0x40 : 0) | pid >> 8);
            packet[2] = (byte) pid;
            boolean withClock = first && pcr != null;
            int left = payload.length - done;
            int fieldLength = withClock ? 8 : 0;
            if (left < 184 - fieldLength) fieldLength = 184 - left;
            int take = Math.min(left, 184 - fieldLength);
            packet[3] = (byte) ((fieldLength > 0 ? 0x30 : 0x10) | (counters[counter]++ & 0x0F));
            if (fieldLength > 0) {
                packet[4] = (byte) (fieldLength - 1);
                if (fieldLength > 1) {
                    packet[5] = (byte) (withClock ? 0x10 : 0x00);
                    int at = 6;
                    if (withClock) {
                        long base = pcr & 0x1FFFFFFFFL;
                        packet[6] = (byte) (base >> 25);
                        packet[7] = (byte) (base >> 17);
                        packet[8] = (byte) (base >> 9);
                        packet[9] = (byte) (base >> 1);
                        packet[10] = (byte) ((base & 1) << 7 | 0x7E);
                        at = 12;
                    }
                    for (; at < 4 + fieldLength; at++) packet[at] = (byte) 0xFF;
                }
            }
            System.arraycopy(payload, done, packet, 4 + fieldLength, take);
            done += take;
            first = false;
            out.write(packet, 0, 188);
        }
    }

    private static int crc32(byte[] data, int from, int length) {
        int crc = 0xFFFFFFFF;
        for (int i = from; i < from + length; i++) {
            crc ^= (data[i] & 0xFF) << 24;
            for (int b = 0; b < 8; b++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }

    /** A plain placeholder picture: a solid colour taken from the name, with a lighter panel. */
    static byte[] png(int width, int height, String name) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = Color.getHSBColor((name.hashCode() & 0xFFFF) / 65535f, 0.6f, 0.7f);
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.brighter());
        g.fillRect(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The guide as the program downloads it: an SQLite file with the table {@code epg}. */
    static byte[] epgDatabase(List<ProviderData.Programme> programmes) throws Exception {
        File file = File.createTempFile("epg", ".sqlite");
        try {
            SQLiteDataSource source = new SQLiteDataSource();
            source.setUrl("jdbc:sqlite:" + file.getPath());
            try (Connection db = source.getConnection()) {
                try (Statement create = db.createStatement()) {
                    create.execute("CREATE TABLE epg (channel_id INTEGER, channel_name TEXT, title TEXT,"
                            + " details TEXT, start INTEGER, stop INTEGER, icon TEXT)");
                }
                db.setAutoCommit(false);
                try (PreparedStatement insert = db.prepareStatement("INSERT INTO epg VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                    for (ProviderData.Programme p : programmes) {
                        insert.setInt(1, p.channel.id);
                        insert.setString(2, p.channel.name);
                        insert.setString(3, p.title);
                        insert.setString(4, p.details);
                        insert.setLong(5, p.start);
                        insert.setLong(6, p.stop);
                        insert.setString(7, p.icon);
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
                db.commit();
            }
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }
}
