// Stands in for the provider's servers (every *.example host the program calls), on loopback only.
//
// As its own process (the start command), from the repository root after `mvn test-compile`:
//   java -Dprovider.port=18080 -Dprovider.dir=/tmp/velmevik-provider \
//        -cp target/test-classes:$HOME/.m2/repository/org/xerial/sqlite-jdbc/3.53.4.0/sqlite-jdbc-3.53.4.0.jar \
//        com.velmevik.stubs.provider.Provider
// It prints the settings the program's JVM (and Phone) then needs:
//   -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080 -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=18080
//   -Djavax.net.ssl.trustStore=/tmp/velmevik-provider/trust.p12 -Djavax.net.ssl.trustStorePassword=stand-in
//   -Djavax.net.ssl.trustStoreType=PKCS12 -Djdk.net.hosts.file=/tmp/velmevik-provider/hosts
// In tests: Provider.start() (once per JVM; later calls do nothing) sets those properties itself;
// ProviderListener calls it as the run starts, before any client is built or name looked up.
// -Dprovider.data names the data file (default stubs/provider/provider-data.txt, relative to the
// working directory).
//
// One port is an HTTP proxy: plain requests and CONNECT tunnels (TLS with a certificate made at
// start for the hosts below) reach the same handler. The speed test servers listen on port 80 and
// the syslog listener on UDP 514 of loopback addresses picked at start (127.x.y.z, printed).
package com.velmevik.stubs.provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Provider {
    private static final String RUNNING = "provider.stand-in.port";
    private static final String SERVICE_ADDRESS = "provider.stand-in.address";
    /** The certificate the update packages are signed with, which the device has as the program's signer. */
    private static final String SIGNER = "provider.signer";
    private static final List<String> UPDATE_CHANNELS = List.of("release", "release-legacy", "dealer", "dealer-legacy", "dev", "dealer-dev");
    private static final String DOMAIN = "new.media-service.example";
    private static final String STREAM_DOMAIN = "streams.example";
    /** Every host the program names; the certificate covers each and its subdomains. */
    private static final List<String> HOSTS = List.of("example", DOMAIN, STREAM_DOMAIN,
            "new.config-host.example", "api.media-host.example", "new.media-host.example", "time-server.example",
            "playlist.example", "logos.example", "new.logos.example", "v2.logos.example", "v2.media-cdn.example",
            "v2.epg-source.example", "new.streamhost.example", "new.library-host.example", "new.catalog.example",
            "catalog.provider.example", "speedtest.example", "updates.example", "v2.diag.example",
            "v2.channels-service.example", "sync.example", "v2.account-portal.example", "v2.ott-relay.example",
            "account.example", "v2.mediaapp.example", "app.iptv-host.example", "v2.downloads.example",
            "downloads.host.example");
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private static final Pattern PICTURE_SIZE = Pattern.compile("/(\\d{2,4})x(\\d{2,4})[/.]");
    private static final Pattern STREAM = Pattern.compile("/(vod/)?([\\w-]+)/(mpegts|index\\.m3u8|seg-(\\d+)\\.ts|timeshift_abs-(\\d+)\\.ts|archive-(\\d+)-now\\.ts)");
    private static final int SEGMENT_SECONDS = 4;
    /** A user's own plain playlist (README): https://playlist.example/own/playlist.m3u, its streams beside it. */
    private static final String OWN = "/own/";
    private static final int[] OWN_CHANNELS = {101, 102, 104};

    private final ProviderData data;
    private final LibraryXml library;
    private final Services services;
    private final String serviceAddress;
    private final List<String> speedTestUrls = new ArrayList<>();
    private final String playlistModified = HTTP_DATE.format(Instant.now());
    private final Updates updates;
    private final Map<Long, byte[]> guides = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "provider-stand-in");
        t.setDaemon(true);
        return t;
    });

    private Provider(ProviderData data, String serviceAddress, File dir) throws Exception {
        this.data = data;
        this.library = new LibraryXml(data);
        this.services = new Services(data);
        this.serviceAddress = serviceAddress;
        this.updates = new Updates(dir);
    }

    /** Starts the stand-in once per JVM and points this JVM's HTTP(S) clients at it. */
    public static synchronized void start() {
        if (System.getProperty(RUNNING) != null) return;
        try {
            Path dir = Files.createTempDirectory("provider-stand-in");
            // Set before this JVM's first name lookup, which is when the hosts file is read.
            System.setProperty("jdk.net.hosts.file", hostsFile(dir.toFile()).getPath());
            int port = launch(0, dir.toFile());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(port));
            System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", Tls.PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IllegalStateException("provider stand-in did not start", e);
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(System.getProperty("provider.dir", "/tmp/velmevik-provider"));
        dir.mkdirs();
        int port = launch(Integer.getInteger("provider.port", 18080), dir);
        File hosts = hostsFile(dir);
        System.out.println("provider stand-in: proxy 127.0.0.1:" + port + ", speed test and syslog on "
                + System.getProperty(SERVICE_ADDRESS) + ", program JVM settings:");
        System.out.println("  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + port
                + " -Djavax.net.ssl.trustStore=" + new File(dir, "trust.p12").getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + Tls.PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12"
                + " -Djdk.net.hosts.file=" + hosts.getAbsolutePath() + " -D" + SIGNER + "=" + System.getProperty(SIGNER));
        Thread.currentThread().join();
    }

    /** Utils.internetNotAvailable looks up google.com: the hosts file answers it without a network. */
    private static File hostsFile(File dir) throws IOException {
        File hosts = new File(dir, "hosts");
        Files.writeString(hosts.toPath(), "127.0.0.1 localhost\n127.0.0.1 google.com\n");
        return hosts;
    }

    private static int launch(int port, File dir) throws Exception {
        long now = Instant.now().getEpochSecond();
        ProviderData data = new ProviderData(Paths.get(System.getProperty("provider.data", "stubs/provider/provider-data.txt")), now);
        Random random = new Random();
        String address = "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
        Provider provider = new Provider(data, address, dir);
        Tls tls = new Tls(dir, HOSTS);

        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls.serverContext));
        for (HttpServer server : new HttpServer[]{plain, secure}) {
            server.createContext("/", provider::handle);
            server.setExecutor(provider.pool);
            server.start();
        }
        for (String name : new String[]{"s1", "s2"}) provider.speedTestUrls.add(provider.speedTestServer(name));
        provider.syslog();

        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        provider.pool.execute(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    provider.pool.execute(() -> provider.tunnel(client, plain.getAddress().getPort(), secure.getAddress().getPort()));
                } catch (IOException e) {
                    return;
                }
            }
        });
        System.setProperty(SERVICE_ADDRESS, address);
        System.setProperty(SIGNER, provider.updates.signer.getAbsolutePath());
        System.setProperty(RUNNING, String.valueOf(proxy.getLocalPort()));
        return proxy.getLocalPort();
    }

    /** The proxy: a CONNECT becomes a tunnel to the TLS server, any other request goes to the plain one. */
    private void tunnel(Socket client, int plainPort, int securePort) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0 || head.size() > 16384) return;
                head.write(b);
            }
            boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            // Every request ends at this process's own servers. A CONNECT is answered 200 and
            // tunnelled to the local TLS server, whatever host and port it names. Any other
            // request has its head passed unchanged to the local plain server. A forwarding HTTP
            // proxy would instead connect to the host the request names.
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), connect ? securePort : plainPort)) {
                if (connect) c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                else server.getOutputStream().write(head.toByteArray());
                pool.execute(() -> copy(c, server));
                copy(server, c);
            }
        } catch (IOException ignored) {
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /** A speed test server on port 80 of the service address (or any free port if 80 cannot be had). */
    private String speedTestServer(String name) throws IOException {
        HttpServer server;
        String url;
        try {
            server = HttpServer.create(new InetSocketAddress(serviceAddress(name), 80), 20);
            url = serviceAddress(name);
        } catch (IOException e) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 20);
            url = "127.0.0.1:" + server.getAddress().getPort();
        }
        server.createContext("/", exchange -> {
            // Up to 16 MiB of random bytes, the client measures how fast they come.
            byte[] chunk = new byte[1 << 16];
            new Random().nextBytes(chunk);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, 256L * chunk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 256; i++) out.write(chunk);
            } catch (IOException ignored) {
            }
        });
        server.setExecutor(pool);
        server.start();
        return url;
    }

    private String serviceAddress(String name) {
        return name.equals("s1") ? serviceAddress : serviceAddress.substring(0, serviceAddress.lastIndexOf('.') + 1)
                + (serviceAddress.endsWith(".254") ? 253 : Integer.parseInt(serviceAddress.substring(serviceAddress.lastIndexOf('.') + 1)) + 1);
    }

    /** Prints what the program sends to syslog (UDP 514 of the service address). */
    private void syslog() {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(serviceAddress, 514));
        } catch (IOException e) {
            System.out.println("[provider] syslog listener not started: " + e.getMessage());
            return;
        }
        pool.execute(() -> {
            byte[] buffer = new byte[8192];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                System.out.println("[provider] syslog: " + new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).trim());
            }
        });
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        /** A live stream goes out as it plays: this many seconds of it, one second a second. */
        int liveSeconds;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(value));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(exchange, host, exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()), body);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            reply = Reply.json(400, Json.map("error", String.valueOf(e.getMessage())));
        }
        if (reply == null) reply = Reply.json(404, Json.map("error", "not_found"));
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
        exchange.sendResponseHeaders(reply.status, head || reply.status == 304 ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int step = reply.liveSeconds > 0 ? reply.body.length / reply.liveSeconds + 1 : Math.max(1, reply.body.length);
            for (int at = 0; !head && reply.status != 304 && at < reply.body.length; at += step) {
                if (at > 0) LockSupport.parkNanos(1_000_000_000L);
                out.write(reply.body, at, Math.min(step, reply.body.length - at));
                out.flush();
            }
        }
    }

    private Reply route(HttpExchange exchange, String host, String method, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.equals("/api/android/get_config")) return Reply.json(200, config());
        if (path.equals("/api/android/check_ott")) return checkOtt(q.get("token"));
        if (path.equals("/api/android/time")) return new Reply(200, "text/plain", String.valueOf(Instant.now().getEpochSecond()));
        // Every request reaches the handler through a tunnel socket that the proxy opened on
        // loopback. The address returned is therefore a loopback one, not the address of the
        // device that asked.
        if (path.equals("/api/ip")) return Reply.json(200, Json.map("ip", exchange.getRemoteAddress().getAddress().getHostAddress()));
        if (path.startsWith(OWN)) return own(host, path);
        if (path.startsWith("/iptv/p/")) return playlist(path.split("/")[3], exchange.getRequestHeaders().getFirst("If-Modified-Since"));
        if (path.endsWith("/epg.sqlite.zip")) return guide();
        if (path.startsWith("/picons/") && path.endsWith(".zip")) return logoPack(path);
        if (path.endsWith(".png") || path.endsWith(".jpg")) return picture(path);
        if (path.startsWith("/library/")) return library(host, path, q);
        Matcher stream = STREAM.matcher(path);
        if (stream.matches()) return stream(stream, q.get("token"), false);
        if (path.equals("/api/speedtest_results")) return speedTestResults(Json.object(new String(body, StandardCharsets.UTF_8)));
        if (path.equals("/api/android/set_server")) return setServer(Json.object(new String(body, StandardCharsets.UTF_8)));
        if (path.equals("/api/versions.json")) return Reply.json(200, versions());
        if (path.startsWith("/app/") && path.endsWith(".apk")) return archive(path);
        if (path.startsWith("/api/v1/install") || path.startsWith("/api/v1/errors")) return diagnostics(path, body);
        if (path.equals("/api/android/upload_log")) return logUpload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        Services.Answer answer = services.answer(method, path, q, body, exchange.getRequestHeaders().getFirst("Authorization"));
        if (answer != null) return answer.raw != null ? new Reply(answer.status, "application/octet-stream", answer.raw)
                : Reply.json(answer.status, answer.json);
        return null;
    }

    private Map<String, Object> config() {
        String d = "https://{d}";
        Map<String, Object> config = Json.map(
                "config", d + "/api/android/get_config?filename=config2", "config_key", "",
                "ott_id", d + "/api/android/check_ott?token={ottId}", "time", d + "/api/android/time",
                "domains", List.of(DOMAIN), "domains_dynamic", List.of(),
                "playlist", d + "/iptv/p/{ottId}/playlist.m3u", "playlist_domains", List.of(DOMAIN),
                "logo", d + "/1230x660/", "epg_db", d + "/epg/epg.sqlite.zip", "epg_domains", List.of(DOMAIN),
                "media_library", d + "/library/{ottId}", "stream_domains", List.of(STREAM_DOMAIN),
                "logs", d + "/api/android/upload_log", "syslog_host", serviceAddress, "fetch_ip", d + "/api/ip");
        List<Object> servers = new ArrayList<>();
        for (int i = 0; i < speedTestUrls.size(); i++) {
            servers.add(Json.map("title", "Stand-in " + (i + 1), "server", "s" + (i + 1), "url", speedTestUrls.get(i), "hidden", false));
        }
        config.put("speedtest", Json.map("cdn", "cdn", "schema", "http", "download_path", "/speedtest/download",
                "results", d + "/api/speedtest_results", "set_server", d + "/api/android/set_server", "server_urls", servers));
        config.put("qr", Json.map(
                "support", Json.map("qr", d + "/app/support.png", "url", "https://support.example", "text", "support.example"),
                "lk", Json.map("qr", d + "/app/lk.png", "url", "https://account.example", "text", "account.example")));
        String[][] branches = {{"", "release"}, {"_dev", "dev"}, {"_dealer", "dealer"}, {"_dealer_dev", "dealer-dev"},
                {"_legacy", "release-legacy"}, {"_dealer_legacy", "dealer-legacy"}};
        for (String[] branch : branches) {
            config.put("app_version" + branch[0], "2.0.15.2015");
            config.put("app_download" + branch[0], "https://updates.example/app/anyplayer2-" + branch[1] + "-2.0.15.apk");
        }
        return config;
    }

    private Reply checkOtt(String token) {
        ProviderData.Account account = token == null ? null : data.accounts.get(token);
        if (account == null) return Reply.json(200, Json.map("status", 0, "comment", "Unknown OTT ID", "expires", "", "is_dealer", false, "server", ""));
        boolean expired = account.status != 2 || account.expires < Instant.now().getEpochSecond();
        return Reply.json(200, Json.map("status", expired ? 1 : 2, "comment", account.comment,
                "expires", DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(account.expires)),
                "is_dealer", account.dealer, "server", account.server));
    }

    private Reply playlist(String ott, String ifModifiedSince) {
        if (data.activeAccount(ott) == null) return Reply.json(403, Json.map("error", "forbidden"));
        // The header is compared as an exact string with the time this process started. Only that
        // same string gives 304. An HTTP server following the standard would also answer 304 for
        // any later date, and would read the date in any of its accepted formats.
        if (playlistModified.equals(ifModifiedSince)) return new Reply(304, "audio/x-mpegurl", new byte[0]);
        return new Reply(200, "audio/x-mpegurl", data.playlist(ott)).header("Last-Modified", playlistModified);
    }

    /**
     * The user's own playlist: a few channels in several groups with direct stream URLs on this host that
     * need no token; only the first has an archive. Its streams are the provider's, made by Media.
     */
    private Reply own(String host, String path) {
        if (!path.equals(OWN + "playlist.m3u")) {
            Matcher stream = STREAM.matcher(path.substring(OWN.length() - 1));
            return stream.matches() ? stream(stream, null, true) : null;
        }
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int id : OWN_CHANNELS) {
            ProviderData.Channel c = data.channel(id);
            int archiveDays = id == OWN_CHANNELS[0] ? c.archiveDays : 0;
            m3u.append("#EXTINF:-1 tvg-id=\"").append(c.id).append("\" tvg-logo=\"").append(c.logo)
                    .append("\" tvg-rec=\"").append(archiveDays).append("\" catchup-days=\"").append(archiveDays)
                    .append("\" group-title=\"").append(c.group).append("\",").append(c.name).append('\n')
                    .append("https://").append(host).append(OWN).append(c.id).append(c.hls ? "/index.m3u8" : "/mpegts").append('\n');
        }
        return new Reply(200, "audio/x-mpegurl", m3u.toString());
    }

    /** The guide archive, made again each hour so that it keeps a day on either side of now. */
    private synchronized Reply guide() throws Exception {
        long hour = Instant.now().getEpochSecond() / 3600 * 3600;
        byte[] zip = guides.get(hour);
        if (zip == null) {
            guides.clear();
            zip = Media.zip(Map.of("epg.sqlite", Media.epgDatabase(data.programmes(hour))));
            guides.put(hour, zip);
        }
        return new Reply(200, "application/zip", zip).header("ETag", "\"epg-" + hour + "\"")
                .header("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(hour)));
    }

    private Reply logoPack(String path) throws IOException {
        Matcher size = PICTURE_SIZE.matcher(path);
        if (!size.find()) return null;
        Map<String, byte[]> logos = new LinkedHashMap<>();
        for (ProviderData.Channel c : data.channels) {
            logos.put(c.logo, Media.png(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), c.logo));
        }
        return new Reply(200, "application/zip", Media.zip(logos)).header("ETag", "\"logos-" + data.channels.size() + "\"");
    }

    private Reply picture(String path) throws IOException {
        Matcher size = PICTURE_SIZE.matcher(path);
        boolean sized = size.find();
        int w = sized ? Integer.parseInt(size.group(1)) : 320;
        int h = sized ? Integer.parseInt(size.group(2)) : 180;
        return new Reply(200, "image/png", Media.png(w, h, path.substring(path.lastIndexOf('/') + 1)));
    }

    private Reply library(String host, String path, Map<String, String> q) {
        String[] p = path.split("/", 4);
        if (p.length < 3 || data.activeAccount(p[2]) == null) return Reply.json(403, Json.map("error", "forbidden"));
        String rest = p.length == 4 ? "/" + p[3] : "";
        String answer = library.answer("https://" + host + "/library/" + p[2], rest, q);
        if (answer == null) return null;
        return new Reply(200, rest.equals("/content_version") ? "application/json" : "application/xml; charset=utf-8", answer);
    }

    /** Live and archive streams of a channel, and films ("vod/"), as MPEG-TS or HLS of 4 s segments. */
    private Reply stream(Matcher m, String token, boolean own) {
        boolean vod = m.group(1) != null;
        ProviderData.Channel channel = vod || !m.group(2).matches("\\d+") ? null : data.channel(Integer.parseInt(m.group(2)));
        if (!vod && (channel == null || !own && data.activeAccount(token) == null)) return Reply.json(403, Json.map("error", "forbidden"));
        long now = Instant.now().getEpochSecond();
        String kind = m.group(3);
        String ts = "video/mp2t";
        if (kind.equals("mpegts")) {
            Reply live = new Reply(200, ts, Media.transportStream(now, 120));
            live.liveSeconds = 120;
            return live;
        }
        if (m.group(5) != null || m.group(6) != null) {
            long start = Long.parseLong(m.group(5) != null ? m.group(5) : m.group(6));
            if (vod || start > now || start < now - channel.archiveDays * 86400L) return Reply.json(404, Json.map("error", "no_archive"));
            return new Reply(200, ts, Media.transportStream(start, (int) Math.max(4, Math.min(60, now - start))));
        }
        if (m.group(4) != null) {
            long segment = Long.parseLong(m.group(4));
            return new Reply(200, ts, Media.transportStream(segment * SEGMENT_SECONDS, SEGMENT_SECONDS));
        }
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
        long first = vod ? 0 : now / SEGMENT_SECONDS - 3;
        long count = vod ? 30 : 3;
        m3u8.append(vod ? "#EXT-X-PLAYLIST-TYPE:VOD\n" : "").append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long n = first; n < first + count; n++) {
            m3u8.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg-").append(n).append(".ts")
                    .append(token == null ? "" : "?token=" + token).append('\n');
        }
        if (vod) m3u8.append("#EXT-X-ENDLIST\n");
        return new Reply(200, "application/vnd.apple.mpegurl", m3u8.toString());
    }

    private Reply setServer(Map<String, Object> request) {
        ProviderData.Account account = data.activeAccount((String) request.get("ottid"));
        String server = (String) request.get("server");
        if (account == null || server == null || !server.matches("s\\d+|cdn")) return Reply.json(400, List.of("Error"));
        account.server = server;
        return Reply.json(200, List.of("Ok"));
    }

    /** Verdicts per server from the measured results; the fastest server with a ping is the best. */
    @SuppressWarnings("unchecked")
    private Reply speedTestResults(Map<String, Object> request) {
        Map<String, Object> verdicts = new LinkedHashMap<>();
        String best = "";
        double bestSpeed = 0;
        for (Object item : (List<Object>) request.getOrDefault("Tests", List.of())) {
            Map<String, Object> test = (Map<String, Object>) item;
            double download = ((Number) test.getOrDefault("Download", 0L)).doubleValue();
            double ping = ((Number) test.getOrDefault("Ping", 0L)).doubleValue();
            String server = String.valueOf(test.get("ServerUrl"));
            verdicts.put(server, download >= 25 && ping > 0 && ping < 100 ? "Good" : download > 0 ? "Fair" : "Failed");
            if (ping > 0 && download > bestSpeed) {
                bestSpeed = download;
                best = server;
            }
        }
        return Reply.json(200, Json.map("Response2User", verdicts, "Best", best));
    }

    private Map<String, Object> versions() throws Exception {
        Map<String, Object> channels = new LinkedHashMap<>();
        for (String channel : UPDATE_CHANNELS) {
            Map<String, Object> latest = release(channel, "2.0.15", 2015, updates.archive("2.0.15", 2015));
            latest.put("history", List.of(release(channel, "2.0.14", 2014, null)));
            channels.put(channel, latest);
        }
        return Json.map("channels", channels);
    }

    private Map<String, Object> release(String channel, String name, int code, byte[] archive) throws Exception {
        return Json.map("channel", channel, "package", Updates.PACKAGE, "version_name", name, "version_code", code,
                "version_string", name + "." + code, "min_sdk", Updates.minSdk(), "size", archive == null ? 0 : archive.length,
                "sha256", archive == null ? "" : sha256(archive),
                "url", archive == null ? "" : "https://v2.downloads.example/app/anyplayer2-" + channel + "-" + name + ".apk",
                "published", "2026-01-01T00:00:00Z",
                "notes", Json.map("en", "Sample build " + name + " of the stand-in.", "ru", "Пробная сборка " + name + "."));
    }

    private Reply archive(String path) throws Exception {
        Matcher m = Pattern.compile("/app/anyplayer2-(.+)-2\\.0\\.15\\.apk").matcher(path);
        if (!m.matches() || !UPDATE_CHANNELS.contains(m.group(1))) return null;
        return new Reply(200, "application/vnd.android.package-archive", updates.archive("2.0.15", 2015));
    }

    private Reply diagnostics(String path, byte[] body) {
        Map<String, Object> report = Json.object(new String(body, StandardCharsets.UTF_8));
        Object lines = report.get("lines");
        System.out.println("[provider] diagnostics " + path + ": device " + report.get("device")
                + (lines instanceof List ? ", " + ((List<?>) lines).size() + " error lines" : ", app " + report.get("app")));
        return Reply.json(200, Json.map("ok", true));
    }

    /** Reads the multipart form and keeps nothing but a line about each file. */
    private Reply logUpload(String type, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(type));
        if (!boundary.find()) return Reply.json(400, Json.map("error", "not multipart"));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int files = 0;
        for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (!name.find() || start < 0) continue;
            files++;
            System.out.println("[provider] log upload: " + name.group(1) + ", " + (part.length() - start - 6) + " bytes");
        }
        return files == 0 ? Reply.json(400, Json.map("error", "no file")) : Reply.json(200, Json.map("result", "OK"));
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
