package com.velmevik.host;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.velmevik.main.player.timeshift.TimeshiftRuntime;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The device under Robolectric, for the start command and the tests that need it. */
public final class Device {
    private Device() {
    }

    /** 4 GiB of memory, a 64 MiB heap class (a 32 MiB ring) and an AAC decoder for the stand-in's silent audio. */
    public static void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4096L << 20;
        memory.availMem = 2048L << 20;
        memory.threshold = 200L << 20;
        Shadows.shadowOf(am).setMemoryInfo(memory);
        Shadows.shadowOf(am).setMemoryClass(64);
        // The application read the memory of a bare host as it started; it reads this device's now.
        TimeshiftRuntime.resetForTests();
        TimeshiftRuntime.initialize(context);
        MediaCodecInfo.CodecProfileLevel lc = new MediaCodecInfo.CodecProfileLevel();
        lc.profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {lc}).build())
                .build());
        // Each AAC frame decodes to 1024 silent 16-bit samples.
        ShadowMediaCodec.addDecoder("test.aac.decoder", new ShadowMediaCodec.CodecConfig(8192, 2048, (in, out) -> out.put(new byte[2048])));
    }
}
