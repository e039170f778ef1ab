// Stands in for the provider's HTTPS certificates: keytool makes a key pair at start whose
// certificate names every host the program calls, and a trust store that trusts it.
package com.velmevik.stubs.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {
    static final String PASSWORD = "stand-in";

    final File trustStore;
    final SSLContext serverContext;

    Tls(File dir, List<String> hosts) throws Exception {
        File keys = new File(dir, "server.p12");
        File cert = new File(dir, "server.crt");
        trustStore = new File(dir, "trust.p12");
        for (File old : new File[]{keys, cert, trustStore}) old.delete();
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
        for (String host : hosts) san.append(",dns:").append(host).append(",dns:*.").append(host);
        keytool("-genkeypair", "-alias", "provider", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=provider stand-in", "-ext", san.toString(),
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "provider", "-rfc", "-file", cert.getPath(),
                "-keystore", keys.getPath(), "-storepass", PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "provider", "-file", cert.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);

        // Providers in the JVM's order: under Robolectric Conscrypt comes first, and the JDK's own
        // TLS then fails on curves Conscrypt cannot describe unless it was set up before.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(load(keys), PASSWORD.toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        serverContext.createSSLEngine();
    }

    static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String a : args) command.add(a);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException("keytool " + args[0] + ": " + output);
    }
}
