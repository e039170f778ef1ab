package com.velmevik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkVerifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;
import java.security.cert.X509Certificate;

/**
 * The device's package manager, where Robolectric's falls short: it reads an archive's signers.
 * Robolectric parses an archive with the platform's parser, but the platform's signature check
 * cannot run on the JVM (it maps the file through java.nio internals), so an archive asked for with
 * its signing certificates never parses. Here the archive is parsed without them, and its v1/v2/v3
 * signatures are verified by apksig, the verifier of Android's own build tools; an archive whose
 * signatures do not verify does not parse, as on a device. Registered in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    @SuppressWarnings("deprecation")
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        int signing = flags & (PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~signing);
        if (info == null || signing == 0) return info;
        try {
            ApkVerifier.Result result = new ApkVerifier.Builder(new File(archiveFilePath)).build().verify();
            if (!result.isVerified()) return null;
            Signature[] signers = new Signature[result.getSignerCertificates().size()];
            for (int i = 0; i < signers.length; i++) {
                X509Certificate certificate = result.getSignerCertificates().get(i);
                signers[i] = new Signature(certificate.getEncoded());
            }
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(signers);
            info.signatures = signers;
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
