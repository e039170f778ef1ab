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
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.velmevik.BuildConfig;
import com.velmevik.main.player.timeshift.TimeshiftRuntime;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The device under Robolectric, for the start command and the tests that need it. */
public final class Device {
    private Device() {
    }

    /**
     * 4 GiB of memory, a 64 MiB heap class (a 32 MiB ring), an AAC decoder for the stand-in's silent
     * audio and the program installed as an update would find it (see {@link #installed()}).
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
        installed();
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
}
