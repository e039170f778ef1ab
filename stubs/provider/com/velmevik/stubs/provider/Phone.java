// Stands in for the phone that scans the TV's QR codes (its app is not in this tree). It reads the
// session from the address the TV shows, encrypts the claim with the session's public key the way
// OttLoginClient and PlaylistTransferEnvelope decrypt it, and posts it to the relay; for account
// pairing it confirms the code. Needs the same JVM settings as the program (see Provider).
//   java <settings> -cp <build>/test-classes com.velmevik.stubs.provider.Phone login <tv url> <ott id> [zone]
//   ... Phone playlist <tv url> <playlist link> [library link] [zone]
//   ... Phone playlist-file <tv url> <m3u file>
//   ... Phone pair <code or pairing url> [email]
package com.velmevik.stubs.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class Phone {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Phone() {
    }

    public static void main(String[] args) throws Exception {
        switch (args.length == 0 ? "" : args[0]) {
            case "login": login(args[1], args[2], arg(args, 3)); break;
            case "playlist": playlistLink(args[1], args[2], arg(args, 3), arg(args, 4)); break;
            case "playlist-file":
                playlistFile(args[1], Paths.get(args[2]).getFileName().toString(), Files.readAllBytes(Paths.get(args[2])));
                break;
            case "pair": pair(args[1], arg(args, 2)); break;
            default: throw new IllegalArgumentException("login | playlist | playlist-file | pair");
        }
        System.out.println("phone: sent");
    }

    private static String arg(String[] args, int i) {
        return args.length > i ? args[i] : "";
    }

    /** Sends an OTT id (and the time zone) to the TV showing the login QR code. */
    public static void login(String tvUrl, String ott, String zone) throws Exception {
        submit(tvUrl, Json.map("ott", ott, "zone", zone));
    }

    /** Sends a playlist link (and a library link) to the TV showing the playlist QR code. */
    public static void playlistLink(String tvUrl, String playlist, String library, String zone) throws Exception {
        submit(tvUrl, Json.map("source", "link", "playlist", playlist, "library", library, "zone", zone));
    }

    /** Sends a playlist file: the file goes to the relay as an NPL1 frame, then the claim that names it. */
    public static void playlistFile(String tvUrl, String name, byte[] playlist) throws Exception {
        PublicKey key = sessionKey(tvUrl);
        byte[] dataKey = random(32);
        byte[] iv = random(12);
        byte[] wrapped = rsa(key).doFinal(dataKey);
        byte[] sealed = aes(dataKey, iv).doFinal(playlist);
        ByteBuffer frame = ByteBuffer.allocate(8 + wrapped.length + iv.length + sealed.length);
        frame.put("NPL1".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 0).putShort((short) wrapped.length)
                .put(wrapped).put(iv).put(sealed);
        call("POST", session(tvUrl) + "/file", frame.array(), "application/octet-stream");
        submit(tvUrl, Json.map("source", "file", "file", Json.map("name", name, "bytes", (long) playlist.length,
                "sha256", Provider.sha256(playlist))));
    }

    /** Confirms an account pairing, by the code the TV shows or by the address in its QR code. */
    public static void pair(String codeOrUrl, String email) throws Exception {
        String[] query = codeOrUrl.contains("pair=") ? new String[]{"pair", codeOrUrl.replaceFirst(".*pair=", "")} : new String[]{"code", codeOrUrl};
        Map<String, Object> body = Json.map(query[0], query[1]);
        if (!email.isEmpty()) body.put("email", email);
        call("POST", "https://v2.account-portal.example/account/api/pair/confirm", Json.write(body).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void submit(String tvUrl, Map<String, Object> claim) throws Exception {
        byte[] dataKey = random(32);
        byte[] iv = random(12);
        String envelope = Json.write(Json.map("v", 1L,
                "k", Base64.getEncoder().encodeToString(rsa(sessionKey(tvUrl)).doFinal(dataKey)),
                "i", Base64.getEncoder().encodeToString(iv),
                "c", Base64.getEncoder().encodeToString(aes(dataKey, iv).doFinal(Json.write(claim).getBytes(StandardCharsets.UTF_8)))));
        String ciphertext = Base64.getEncoder().encodeToString(envelope.getBytes(StandardCharsets.UTF_8));
        call("POST", session(tvUrl) + "/submit", Json.write(Json.map("ciphertext", ciphertext)).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** "https://relay/q/{id}" names the session "https://relay/api/v1/ott/sessions/{id}". */
    private static String session(String tvUrl) {
        URI uri = URI.create(tvUrl);
        return "https://" + uri.getHost() + "/api/v1/ott/sessions/" + uri.getPath().replaceFirst(".*/", "");
    }

    private static PublicKey sessionKey(String tvUrl) throws Exception {
        String key = (String) Json.object(new String(call("GET", session(tvUrl) + "/key", null, null), StandardCharsets.UTF_8)).get("public_key");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    private static Cipher rsa(PublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return cipher;
    }

    private static Cipher aes(byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] call(String method, String url, byte[] body, String type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] answer = in == null ? new byte[0] : in.readAllBytes();
            if (code >= 300) throw new IOException(method + " " + url + ": " + code + " " + new String(answer, StandardCharsets.UTF_8));
            return answer;
        }
    }
}
