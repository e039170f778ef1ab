package com.velmevik.host;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velmevik.BuildConfig;
import com.velmevik.main.player.timeshift.TimeshiftRuntime;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import org.robolectric.shadows.ShadowSurfaceView;

/** The device under Robolectric, for the start command and the tests that need it. */
public final class Device {
    private Device() {
    }

    /**
     * 4 GiB of memory, a 64 MiB heap class (a 32 MiB ring), an AAC decoder for the stand-in's silent audio, an
     * H.264 decoder for its picture and the program installed as an update would find it (see {@link #installed()}).
     */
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
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {baseline, high})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // Each access unit decodes to one picture, which the player releases to the surface.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1280 * 720 * 3 / 2, (in, out) -> out.position(out.limit())));
        installed();
    }

    /** What the device has before the program starts: its external storage mounted and its ANDROID_ID. */
    public static void boot() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, String.format("%016x", new SecureRandom().nextLong()));
    }

    /**
     * The program as installed: under its application id, signed by the vendor's key (the provider
     * stand-in's, whose certificate -Dprovider.signer names), allowed to install packages, and a
     * package installer that takes them.
     */
    public static void installed() {
        ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        String signer = System.getProperty("provider.signer");
        if (signer != null) {
            PackageInfo program = new PackageInfo();
            program.packageName = BuildConfig.APPLICATION_ID;
            program.applicationInfo = new ApplicationInfo();
            program.applicationInfo.packageName = BuildConfig.APPLICATION_ID;
            program.signingInfo = new SigningInfo();
            try {
                Shadows.shadowOf(program.signingInfo).setSignatures(new Signature[]{new Signature(Files.readAllBytes(Paths.get(signer)))});
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            packages.installPackage(program);
        }
        packages.setCanRequestPackageInstalls(true);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        packages.addActivityIfNotPresent(installer);
        IntentFilter install = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        install.addDataScheme("content");
        try {
            install.addDataType("application/vnd.android.package-archive");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        packages.addIntentFilterForActivity(installer, install);
    }

    /**
     * The device's video layer: a SurfaceView's holder has a surface to render to, as on a device once it is shown
     * (an image reader's, which is valid under both of Robolectric's graphics modes).
     */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private ImageReader layer;

            @Override
            public Surface getSurface() {
                if (layer == null) layer = ImageReader.newInstance(1280, 720, PixelFormat.RGBA_8888, 2);
                return layer.getSurface();
            }

            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, realView.getWidth(), realView.getHeight());
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * The device's speaker: it plays what the player wrote at the track's sample rate, as audio hardware does
     * (Robolectric's track counts everything written as played at once), and stops when it runs dry or is paused.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        private long playedNanos;
        private long since = -1;

        @Implementation
        @Override
        protected void play() {
            super.play();
            since = System.nanoTime();
        }

        @Implementation
        protected void native_pause() {
            getPlaybackHeadPosition();
            since = -1;
        }

        @Implementation
        protected void native_stop() {
            native_pause();
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            playedNanos = 0;
        }

        /** The frame playing now and when, as audio hardware reports it. */
        @Implementation
        protected int native_get_timestamp(long[] timestamp) {
            timestamp[0] = getPlaybackHeadPosition();
            timestamp[1] = System.nanoTime();
            return AudioTrack.SUCCESS;
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long written = super.getPlaybackHeadPosition();
            if (since >= 0) {
                long now = System.nanoTime();
                playedNanos = Math.min(playedNanos + now - since, written * 1_000_000_000L / track.getSampleRate());
                since = now;
            }
            return (int) (playedNanos * track.getSampleRate() / 1_000_000_000L);
        }
    }
}
