// Stands in for the services beside the provider, keeping their state in memory: the channel-lists
// service (ChannelListsRepository), the playlist-settings sync (PlaylistSettingsSyncClient), the
// account portal (AccountClient, paths as its comment lists; the phone confirms a pairing at
// /account/api/pair/confirm) and the OTT/playlist QR relay (OttLoginClient; the phone reads a
// session's key at /api/v1/ott/sessions/{id}/key and posts to .../submit and .../file).
package com.velmevik.stubs.provider;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Services {
    private static final String CHANNEL_LISTS = "/api/v1/channel-lists";
    private static final String SETTINGS = "/api/v1/playlist-settings/";
    private static final String DEVICE = "/api/device/";
    private static final String RELAY = "/api/v1/ott/sessions";
    private static final String CODE_LETTERS = "ACDEFGHJKMNPQRTUVWXY34679";
    private static final int MAX_FRAME_BYTES = 20972580;

    static final class Answer {
        final int status;
        final Object json;
        final byte[] raw;

        Answer(int status, Object json, byte[] raw) {
            this.status = status;
            this.json = json;
            this.raw = raw;
        }
    }

    private static final class Profile {
        String deviceName;
        long revision;
        long updatedAt;
        String payload;
        String digest;
    }

    private static final class Pair {
        final String pair = token(32);
        final String code = code();
        final String secret = token(32);
        final String device;
        final long expiresAt = now() + 600;
        Linked linked;

        Pair(String device) {
            this.device = device;
        }
    }

    private static final class Linked {
        final String id = token(16);
        final String token = token(32);
        final String name;
        final String email;
        final long revision = 1;

        Linked(String name, String email) {
            this.name = name;
            this.email = email;
        }
    }

    private static final class Session {
        final String id = token(16);
        final String claimToken = token(32);
        final String code = code();
        final long expiresAt = now() + 1800;
        final Map<String, Object> request;
        String ciphertext;
        byte[] frame;
        boolean closed;

        Session(Map<String, Object> request) {
            this.request = request;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final ProviderData data;
    private final Map<String, Map<String, Object>> channelLists = new HashMap<>();
    private final Map<String, Map<String, Profile>> profiles = new HashMap<>();
    private final Map<String, Pair> pairs = new HashMap<>();
    private final Map<String, Linked> devices = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    Services(ProviderData data) {
        this.data = data;
    }

    synchronized Answer answer(String method, String path, Map<String, String> q, byte[] body, String authorization) {
        boolean post = method.equals("POST");
        Map<String, Object> in = post && body.length > 0 && body[0] == '{' ? Json.object(new String(body, StandardCharsets.UTF_8)) : Map.of();
        if (path.equals(CHANNEL_LISTS)) return post ? saveLists(in) : ok(channelLists.getOrDefault(q.get("account"), emptyLists()));
        if (path.startsWith(SETTINGS)) return settings(path.substring(SETTINGS.length()), q, in, post);
        if (path.equals("/account/api/pair/confirm")) return confirmPair(in);
        if (path.startsWith(DEVICE)) return device(path.substring(DEVICE.length()), q, in, body, authorization);
        if (path.startsWith(RELAY)) return relay(path.substring(RELAY.length()), in, body);
        return null;
    }

    private static Answer ok(Object json) {
        return new Answer(200, json, null);
    }

    private static Answer error(int status, String error) {
        return new Answer(status, Json.map("ok", false, "error", error), null);
    }

    private static Map<String, Object> emptyLists() {
        return Json.map("schema", 1L, "revision", 0L, "lists", List.of(), "active_list_id", null);
    }

    /** A write applies only on top of the current revision; otherwise 409 with the current snapshot. */
    @SuppressWarnings("unchecked")
    private Answer saveLists(Map<String, Object> in) {
        String account = (String) in.get("account");
        Map<String, Object> current = channelLists.getOrDefault(account, emptyLists());
        long revision = (Long) current.get("revision");
        if (account == null || !(in.get("snapshot") instanceof Map)) return error(400, "bad_request");
        if (((Number) in.get("base_revision")).longValue() != revision) {
            return new Answer(409, Json.map("ok", false, "error", "stale_revision", "current", current), null);
        }
        Map<String, Object> next = new LinkedHashMap<>((Map<String, Object>) in.get("snapshot"));
        if (((List<Object>) next.getOrDefault("lists", List.of())).size() > 10) return error(400, "too_many_lists");
        next.put("schema", 1L);
        next.put("revision", revision + 1);
        channelLists.put(account, next);
        return ok(Json.map("ok", true, "revision", revision + 1, "mutation_id", in.get("mutation_id")));
    }

    @SuppressWarnings("unchecked")
    private Answer settings(String what, Map<String, String> q, Map<String, Object> in, boolean post) {
        Map<String, Profile> own = profiles.computeIfAbsent(post ? (String) in.get("account") : q.get("account"), k -> new LinkedHashMap<>());
        if (what.equals("profiles")) {
            List<Object> list = new ArrayList<>();
            own.forEach((id, p) -> list.add(Json.map("profile_id", id, "device_name", p.deviceName, "revision", p.revision,
                    "updated_at", p.updatedAt, "legacy", false)));
            return ok(Json.map("schema", 2L, "profiles", list));
        }
        if (!what.equals("profile")) return null;
        if (!post) {
            Profile p = own.get(q.get("profile_id"));
            return p == null ? error(404, "no_profile") : ok(snapshot(p));
        }
        Map<String, Object> snapshot = (Map<String, Object>) in.get("snapshot");
        String payload = (String) snapshot.get("payload");
        String digest;
        try {
            digest = Provider.sha256(Base64.getDecoder().decode(payload));
        } catch (Exception e) {
            return error(400, "payload");
        }
        if (!digest.equals(snapshot.get("payload_sha256"))) return error(400, "payload_sha256");
        Profile p = own.computeIfAbsent((String) in.get("profile_id"), k -> new Profile());
        if (((Number) in.get("base_revision")).longValue() != p.revision) {
            return new Answer(409, Json.map("ok", false, "error", "stale_revision", "current", snapshot(p)), null);
        }
        p.revision++;
        p.deviceName = (String) in.get("device_name");
        p.updatedAt = now();
        p.payload = payload;
        p.digest = digest;
        return ok(Json.map("ok", true, "revision", p.revision, "mutation_id", in.get("mutation_id")));
    }

    private static Map<String, Object> snapshot(Profile p) {
        return Json.map("schema", 1L, "revision", p.revision, "payload", p.payload, "payload_sha256", p.digest);
    }

    private Answer device(String what, Map<String, String> q, Map<String, Object> in, byte[] body, String authorization) {
        if (what.equals("pair")) {
            Pair pair = new Pair(String.valueOf(in.get("device")));
            pairs.put(pair.pair, pair);
            return ok(Json.map("pair", pair.pair, "code", pair.code, "secret", pair.secret, "expires_in", 600L));
        }
        if (what.startsWith("pair/")) {
            Pair pair = pairs.get(String.valueOf(in.get("pair")));
            if (pair == null || !pair.secret.equals(in.get("secret"))) return error(404, "no_pair");
            if (what.equals("pair/cancel")) {
                pairs.remove(pair.pair);
                return ok(Json.map("ok", true));
            }
            if (pair.linked != null) return ok(Json.map("state", "linked", "device", pair.linked.id, "token", pair.linked.token));
            if (pair.expiresAt < now()) return ok(Json.map("state", "expired"));
            return ok(Json.map("state", "waiting", "expires_in", pair.expiresAt - now()));
        }
        Linked device = authorization == null ? null : devices.get(authorization.replaceFirst("^Bearer ", ""));
        if (device == null) return error(401, "unlinked");
        switch (what) {
            case "config":
                if (String.valueOf(device.revision).equals(q.get("revision"))) return ok(Json.map("revision", device.revision, "unchanged", true));
                return ok(accountConfig(device));
            case "playlists/pl-file-01/file":
                return new Answer(200, null, data.playlist(demoOtt()).getBytes(StandardCharsets.UTF_8));
            case "catalog":
            case "report":
                System.out.println("[provider] account " + what + " from " + device.id + ": " + new String(body, StandardCharsets.UTF_8));
                return ok(Json.map("ok", true));
            case "unlink":
                devices.remove(device.token);
                return ok(Json.map("ok", true));
            default:
                return null;
        }
    }

    /** The phone side of account pairing: the person confirms the code (or the pair from the QR). */
    private Answer confirmPair(Map<String, Object> in) {
        for (Pair pair : pairs.values()) {
            if (pair.linked == null && pair.expiresAt >= now() && (pair.code.equals(in.get("code")) || pair.pair.equals(in.get("pair")))) {
                pair.linked = new Linked(pair.device, String.valueOf(in.getOrDefault("email", "viewer@account.example")));
                devices.put(pair.linked.token, pair.linked);
                return ok(Json.map("ok", true, "device", pair.linked.id));
            }
        }
        return error(404, "no_pair");
    }

    private Map<String, Object> accountConfig(Linked device) {
        String ott = demoOtt();
        String site = "https://new.media-service.example";
        return Json.map("revision", device.revision,
                "device", Json.map("id", device.id, "name", device.name, "note", ""),
                "account", Json.map("email", device.email),
                "playlists", List.of(
                        Json.map("id", "pl-link-01", "name", "Provider playlist", "url", site + "/iptv/p/" + ott + "/playlist.m3u",
                                "library", site + "/library/" + ott, "file", false, "updated_at", now()),
                        Json.map("id", "pl-file-01", "name", "Playlist file", "url", "", "library", "", "file", true, "updated_at", now())),
                "list", Json.map("id", "list-main-01", "name", "Main", "version", 1L,
                        "doc", Json.map("groups", Json.map("pl-link-01:" + data.channels.get(data.channels.size() - 1).group, false),
                                "channels", Json.map("pl-link-01:" + data.channels.get(0).id, true), "default_group", true)));
    }

    private String demoOtt() {
        for (ProviderData.Account a : data.accounts.values()) if (a.status == 2) return a.ott;
        return "";
    }

    private Answer relay(String what, Map<String, Object> in, byte[] body) {
        if (what.isEmpty()) {
            Session s = new Session(in);
            sessions.put(s.id, s);
            return new Answer(201, Json.map("session_id", s.id, "claim_token", s.claimToken,
                    "url", "https://v2.ott-relay.example/q/" + s.id, "display_code", s.code,
                    "accepts", in.getOrDefault("accepts", List.of("link")), "expires_at", s.expiresAt, "expires_in", 1800L), null);
        }
        String[] p = what.substring(1).split("/");
        Session s = sessions.get(p.length == 2 && !what.startsWith("/playlist/") ? p[0] : String.valueOf(in.get("session_id")));
        if (s == null || s.closed) return error(410, "gone");
        if (s.expiresAt < now()) return error(410, "expired");
        if (p.length == 2 && p[0].equals(s.id)) return phone(s, p[1], in, body);
        if (!s.claimToken.equals(in.get("claim_token"))) return error(403, "claim_token");
        switch (what) {
            case "/claim":
                return s.ciphertext == null ? new Answer(202, Json.map("expires_at", s.expiresAt), null) : ok(Json.map("ciphertext", s.ciphertext));
            case "/complete":
            case "/cancel":
                s.closed = true;
                return ok(Json.map("ok", true));
            case "/playlist/fetch":
                return s.frame == null ? error(404, "no_file") : new Answer(200, null, s.frame);
            default:
                return null;
        }
    }

    /** What the phone that scanned the code may do: read the session's key, send a claim, send a file. */
    private Answer phone(Session s, String action, Map<String, Object> in, byte[] body) {
        switch (action) {
            case "key":
                return ok(Json.map("public_key", s.request.get("public_key"), "accepts", s.request.getOrDefault("accepts", List.of("link")),
                        "device_name", s.request.get("device_name"), "locale", s.request.get("locale")));
            case "submit":
                if (s.ciphertext != null) return error(409, "already_submitted");
                s.ciphertext = String.valueOf(in.get("ciphertext"));
                return ok(Json.map("ok", true));
            case "file":
                if (body.length > MAX_FRAME_BYTES) return error(413, "too_large");
                s.frame = body;
                return ok(Json.map("ok", true, "bytes", (long) body.length));
            default:
                return null;
        }
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String code() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
        return code.toString();
    }
}
