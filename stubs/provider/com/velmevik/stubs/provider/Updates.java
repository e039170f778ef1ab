// Stands in for the vendor's update builds: a package of this program at the feed's version, linked
// by aapt2 from the program's own manifest and compiled resources (build/prepare.py leaves them in
// <build>/res) under the program's application id, and signed by apksig (its default signature
// schemes) with a key made at start. The device has that key's certificate (file signer.crt, system property
// provider.signer) as the installed program's signer. The package is made on its first request.
// -Dprovider.framework names framework-res.apk and -Dprovider.build the build folder (defaults below,
// relative to the working directory as provider.data is).
package com.velmevik.stubs.provider;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Updates {
    /** The program's application id, which its packages carry. */
    static final String PACKAGE = "com.niceplayer.dev";
    private static final String MANIFEST = "src/main/AndroidManifest.xml";

    final File signer;
    private final File dir;
    private final KeyStore.PrivateKeyEntry key;
    private final Map<String, byte[]> packages = new HashMap<>();

    Updates(File dir) throws Exception {
        this.dir = dir;
        File keys = new File(dir, "signer.p12");
        signer = new File(dir, "signer.crt");
        keys.delete();
        Tls.keytool("-genkeypair", "-alias", "vendor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=update signer stand-in", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                "-storepass", Tls.PASSWORD);
        key = (KeyStore.PrivateKeyEntry) Tls.load(keys).getEntry("vendor", new KeyStore.PasswordProtection(Tls.PASSWORD.toCharArray()));
        Files.write(signer.toPath(), key.getCertificate().getEncoded());
    }

    /** The minSdkVersion of the program's manifest, which its packages keep. */
    static int minSdk() throws IOException {
        Matcher m = Pattern.compile("minSdkVersion=\"(\\d+)\"").matcher(Files.readString(Paths.get(MANIFEST), StandardCharsets.UTF_8));
        if (!m.find()) throw new IOException("no minSdkVersion in " + MANIFEST);
        return Integer.parseInt(m.group(1));
    }

    /** The signed package of this version. */
    synchronized byte[] archive(String name, int code) throws Exception {
        byte[] apk = packages.get(name);
        if (apk != null) return apk;
        File linked = new File(dir, "update-" + name + "-unsigned.apk");
        File signed = new File(dir, "update-" + name + ".apk");
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", linked.getPath(),
                "-I", System.getProperty("provider.framework", "/usr/share/android-framework-res/framework-res.apk"),
                "--manifest", MANIFEST, "--rename-manifest-package", PACKAGE,
                "--version-code", String.valueOf(code), "--version-name", name, "--replace-version", "--auto-add-overlay", "--no-version-vectors"));
        // The libraries' resources first and the program's last, so that it wins (as build/prepare.py links).
        File[] compiled = new File(System.getProperty("provider.build", "target"), "res").listFiles((d, n) -> n.endsWith(".zip"));
        if (compiled == null || compiled.length == 0) throw new IOException("no compiled resources; build the program first");
        Arrays.sort(compiled, Comparator.comparing((File f) -> f.getName().equals("app.zip")).thenComparing(File::getName));
        for (File zip : compiled) {
            link.add("-R");
            link.add(zip.getPath());
        }
        Process aapt2 = new ProcessBuilder(link).redirectErrorStream(true).start();
        String output = new String(aapt2.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt2.waitFor() != 0) throw new IOException("aapt2 link: " + output);
        ApkSigner.SignerConfig config = new ApkSigner.SignerConfig.Builder("vendor", key.getPrivateKey(),
                List.of((X509Certificate) key.getCertificate())).build();
        new ApkSigner.Builder(List.of(config)).setInputApk(linked).setOutputApk(signed).setMinSdkVersion(minSdk()).build().sign();
        apk = Files.readAllBytes(signed.toPath());
        packages.put(name, apk);
        return apk;
    }
}
