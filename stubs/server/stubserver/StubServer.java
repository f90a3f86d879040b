// Stand-in for the app's own REST server (which cannot be had): answers every call of
// com.dalvivik.gaanapehchana.api.ApiService on localhost. Users, playlists, scores and profiles live
// in memory; songs, games, clips and channels come from data.json; audio files are silent WAVs.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Answers the app's REST calls over HTTP on the loopback address through one handler, which
 * gathers query, form, multipart and JSON input and then sends each path to a method that reads or
 * changes in-memory maps. Users, sessions, codes, playlists and scores live in those maps, keyed
 * by user id, playlist id, token or composite "user|x" keys, while songs, clips, games, channels
 * and pages come from the data file read once in the constructor. A Fail thrown anywhere becomes a
 * JSON error body with its status, and any other runtime exception becomes a 500. Call start to
 * build and start a server and stop to end it. With no executor set, the HttpServer handles
 * requests on the one thread that start creates, so the plain maps are only touched from that
 * thread.
 */
public class StubServer {

    /**
     * Order matters: tmkGame takes LEVELS[i / 3] for i from 0 to 14, so five levels times three
     * chances give its 15 clips, and every new user gets all five.
     */
    private static final String[] LEVELS = {"Sa", "Re", "Ga", "Ma", "Pa"};
    /**
     * The long literal keeps the products in long: 30 * DAY is 2,592,000,000 ms, past the int
     * range.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final Gson gson = new Gson();
    /** A fixed seed: a run that takes the same steps is sent the same codes. */
    private final Random random = new Random(1);
    private final HttpServer http;
    /**
     * The parsed data file; its "songs", "clips", "tmk_games", "channels", "public_playlists" and
     * "decades" arrays and its "pages", "bbg" and "asn" objects are read by the routes below.
     */
    private final JsonObject data;
    /**
     * Keyed by song id in the data file's order; options() picks neighbours by that position and
     * randomSongs shuffles it.
     */
    private final Map<String, JsonObject> songs = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> playlists = new LinkedHashMap<>();
    /**
     * passwords maps user id to password (email accounts only), socialIds "source:authid" to user
     * id, tokens token to user id, resetCodes code to user id, otps "user|mobile" to code and
     * devices "user|device token" to the FCM token.
     */
    private final Map<String, String> passwords = new HashMap<>(), socialIds = new HashMap<>(), tokens = new HashMap<>(),
            resetCodes = new HashMap<>(), otps = new HashMap<>(), devices = new HashMap<>();
    /**
     * "user|GAME" to every score saved, each as {time in ms, points}.
     */
    private final Map<String, List<long[]>> scores = new HashMap<>();
    /**
     * "user|gameid" to the last TMK score, shown as my_score in the games list.
     */
    private final Map<String, Integer> tmkScores = new HashMap<>();
    private final List<Map<String, String>> comments = new ArrayList<>();
    /**
     * Upload path to picture bytes; handle serves any path found here.
     */
    private final Map<String, byte[]> pictures = new HashMap<>();
    /**
     * One counter for user ids and playlist ids ("up" + n), so a number is never handed out twice
     * across both.
     */
    private int nextId = 1;

    /** An error reply: HTTP status plus {"code","status_code","message"}. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        // A command-line port wins, then the gaanapehchana.port property, then 8089.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("gaanapehchana.port", 8089);
        StubServer server = start(port);
        System.out.println("Stub server on http://localhost:" + server.port() + "/");
    }

    /** Port 0 picks a free port; read it back with port(). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        // A delay of 0 stops without waiting for open exchanges.
        http.stop(0);
    }

    public int port() {
        // The port actually bound, which differs from the one passed to start when that was 0.
        return http.getAddress().getPort();
    }

    private StubServer(int port) throws IOException {
        // The default path is relative to the working directory.
        String file = System.getProperty("gaanapehchana.data", "stubs/server/data.json");
        // Fails at construction if the file is missing or is not a JSON object.
        data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("songs")) songs.put(s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        // Bound to loopback only, with the system's default backlog.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The root context receives every path; handle and route tell them apart.
        http.createContext("/", this::handle);
    }

    // region: dispatch

    private void handle(HttpExchange ex) throws IOException {
        // The leading slash is dropped so paths compare as "login", "tmk/game/12" and so on.
        String path = ex.getRequestURI().getPath().substring(1);
        // Kept only for the log line at the end.
        int status = 200;
        try {
            byte[] body = readAll(ex.getRequestBody());
            // String.valueOf turns a missing header into "null", so the startsWith checks below
            // never see null.
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = new HashMap<>();
            // Query parameters go in first; form or multipart fields of the same name then
            // overwrite them.
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), p);
            if (type.startsWith("multipart/form-data")) parseMultipart(body, type, p);
            // Any path under clips/ or songs/ gets a silent WAV without a lookup, its length fixed
            // by seconds(path).
            if (path.startsWith("clips/") || path.startsWith("songs/")) {
                send(ex, 200, "audio/wav", wav(seconds(path)));
            } else if (path.equals("blog") || path.equals("about-us")) {
                JsonObject page = data.getAsJsonObject("pages").getAsJsonObject(path);
                String html = "<html><head><meta charset=\"utf-8\"><title>" + s(page, "title") + "</title></head><body><h1>"
                        + s(page, "title") + "</h1>" + s(page, "body") + "</body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (pictures.containsKey(path)) {
                send(ex, 200, "image/jpeg", pictures.get(path));
            } else {
                // Only a JSON content type is parsed; otherwise the methods reading body see an
                // empty object and s() gives "" for every key.
                JsonObject json = type.startsWith("application/json")
                        ? new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
                sendJson(ex, 200, route(path, p, json));
            }
        } catch (Fail f) {
            status = f.status;
            sendJson(ex, f.status, obj("code", f.status, "status_code", f.status, "message", f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            sendJson(ex, 500, obj("code", 500, "status_code", 500, "message", String.valueOf(e)));
        }
        System.out.println(ex.getRequestMethod() + " /" + path + " " + status);
    }

    /**
     * Exact paths are matched first, so "playlist/create" and the like never reach the prefix
     * cases in default; both prefixes there are 9 characters, so "playlist/up4".substring(9) gives
     * "up4".
     */
    private JsonElement route(String path, Map<String, String> p, JsonObject body) {
        switch (path) {
            case "login": return login(body);
            case "register": return register(body);
            case "forgot-password": return forgotPassword(q(p, "email"));
            case "reset-password": return resetPassword(p);
            case "logout": return logout(p);
            case "update-profile": return updateProfile(p);
            case "update-password": return updatePassword(p);
            case "upload-profile-pic": return uploadProfilePic(p);
            case "verify-number": return verifyNumber(p);
            case "verify-otp": return verifyOtp(p);
            case "device-token":
                // user() throws 404 for an unknown user before anything is stored.
                user(q(p, "user_id"));
                devices.put(q(p, "user_id") + "|" + q(p, "device_token"), q(p, "fcm_token"));
                return ok("Device token saved");
            case "contact-us":
                // The whole parameter map is kept as the message.
                comments.add(p);
                return ok("Thank you for contacting us. We will get back to you soon.");
            case "page/about-us": {
                JsonObject page = data.getAsJsonObject("pages").getAsJsonObject("about-us");
                return obj("id", "1", "title", s(page, "title"), "description", s(page, "body"));
            }
            case "force-update": return forceUpdate(q(p, "os"));
            case "tmk/games": return gamesList(p);
            case "bbg/game": return gameReply(p, data.getAsJsonObject("bbg"));
            case "asn/game": return asnGame(p);
            case "tmk/score": return score("TMK", p);
            case "asn/score": return score("ASN", p);
            case "bbg/score": return score("BBG", p);
            case "random-songs": return randomSongs(q(p, "user_id"));
            case "channels": return channels(num(p, "page", 1), num(p, "limit", 10));
            case "my-playlist": return myPlaylists(q(p, "user_id"));
            case "public-playlist": return publicPlaylists();
            case "playlist/create": return createPlaylist(p);
            case "playlist/add-song": return addSong(p);
            case "playlist/delete": {
                JsonObject list = userPlaylist(q(p, "playlist_id"));
                playlists.remove(s(list, "id"));
                return ok("Playlist " + s(list, "radio_name") + " has been deleted.");
            }
            case "playlist/remove-song": {
                JsonObject list = userPlaylist(q(p, "playlist_id"));
                // Song ids are stored as JSON strings, so an equal JsonPrimitive removes the first
                // match; a song not in the list leaves it unchanged.
                list.getAsJsonArray("songs").remove(new JsonPrimitive(q(p, "song_id")));
                return ok("Song has been removed from " + s(list, "radio_name") + ".");
            }
            case "radio/search": return search(p);
            default:
                // Any other playlist/ path names a channel, public playlist or user playlist by
                // id.
                if (path.startsWith("playlist/")) return songsOf(anyList(path.substring(9)), q(p, "user_id"));
                if (path.startsWith("tmk/game/")) return tmkGame(path.substring(9));
                throw new Fail(404, "not_found");
        }
    }

    // endregion dispatch


    // region: account

    private JsonElement login(JsonObject body) {
        // A social account has no stored password, so passwords.get gives null and its login ends
        // in 401.
        String id = byEmail(s(body, "email"));
        if (id == null || !s(body, "password").equals(passwords.get(id))) throw new Fail(401, "invalid_credentials");
        return session(id);
    }

    /** Email accounts (source "M") need a new email; social accounts are found by authid, then email. */
    private JsonElement register(JsonObject body) {
        // id stays null for email sign-ups, so they always get a new user.
        String source = s(body, "source"), email = s(body, "email"), id = null;
        if ("M".equals(source)) {
            if (email.isEmpty() || s(body, "password").isEmpty()) throw new Fail(422, "email and password are required");
            // The message is itself JSON text, sent inside the message field.
            if (byEmail(email) != null) throw new Fail(400, "{\"email\":[\"The email has already been taken.\"]}");
        } else {
            // A social sign-in is found by its source and authid, else by email, so a social
            // sign-in with the email of an existing account joins that account.
            id = socialIds.get(source + ":" + s(body, "authid"));
            if (id == null) id = byEmail(email);
        }
        if (id == null) {
            id = String.valueOf(nextId++);
            users.put(id, newUser(id, s(body, "fullname"), email, source, s(body, "image")));
            if ("M".equals(source)) passwords.put(id, s(body, "password"));
        }
        // Written on every social sign-in, so a sign-in found by email is later found by authid.
        if (!"M".equals(source)) socialIds.put(source + ":" + s(body, "authid"), id);
        return session(id);
    }

    private JsonObject newUser(String id, String name, String email, String source, String pic) {
        JsonArray levels = new JsonArray();
        for (String level : LEVELS) levels.add(level);
        JsonObject notifications = new JsonObject();
        for (String key : new String[]{"blog", "tmk_game", "mlb_position", "system_messages"}) {
            notifications.add(key, obj("email", 1, "sms", 0, "push", 1));
        }
        // decades is deep-copied so each user holds an array apart from the data file's.
        return obj("user_id", id, "email", email, "full_name", name, "source", source, "reg_type", source, "pic", pic,
                "mobile_number", "", "country", "", "is_mobile_verified", "0", "date_added", now(),
                "total_games_masterboard", 0, "decades", data.get("decades").deepCopy(), "difficulty_levels", levels,
                "unotifications", notifications);
    }

    private JsonObject session(String id) {
        // A new token on every sign-in; earlier ones stay in tokens, and only logout clears them.
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        JsonObject reply = ok("success");
        reply.add("data", obj("token", token, "user", users.get(id)));
        return reply;
    }

    private JsonElement forgotPassword(String email) {
        String id = byEmail(email);
        if (id == null) throw new Fail(404, "email does not exist");
        // Example: nextInt gives 42, the code is "0042". Codes are the map keys, so a code drawn
        // again points to the later user.
        String code = String.format("%04d", random.nextInt(10000)); // the app takes 4-character codes
        resetCodes.put(code, id);
        // Printed to the console, as the code is not in the reply.
        System.out.println("reset code for " + email + ": " + code);
        return ok("A reset code has been sent to " + email);
    }

    private JsonElement resetPassword(Map<String, String> p) {
        // A wrong code fails with 422; a mismatch of the two passwords leaves the code usable, and
        // success removes it.
        String id = resetCodes.get(q(p, "code"));
        if (id == null) throw new Fail(422, "invalid code");
        if (!q(p, "password").equals(q(p, "password_confirmation"))) throw new Fail(422, "passwords do not match");
        passwords.put(id, q(p, "password"));
        resetCodes.remove(q(p, "code"));
        return ok("Password has been reset");
    }

    private JsonElement logout(Map<String, String> p) {
        String id = q(p, "user_id");
        user(id);
        devices.remove(id + "|" + q(p, "device_id"));
        // Removing through the values view drops every token of this user from the map.
        tokens.values().removeIf(id::equals);
        return ok("Logged out");
    }

    /** Keys of the form: full_name, mobile, country, notifications (JSON), decades "5,7", difficulty "Sa,Re". */
    private JsonElement updateProfile(Map<String, String> p) {
        // Only keys present in the request change the user.
        JsonObject u = user(q(p, "user_id"));
        if (p.containsKey("full_name")) u.addProperty("full_name", p.get("full_name"));
        if (p.containsKey("country")) u.addProperty("country", p.get("country"));
        // A new number resets verification; sending the same number keeps it.
        if (p.containsKey("mobile") && !p.get("mobile").equals(s(u, "mobile_number"))) {
            u.addProperty("mobile_number", p.get("mobile"));
            u.addProperty("is_mobile_verified", "0");
        }
        if (p.containsKey("notifications")) u.add("unotifications", new JsonParser().parse(p.get("notifications")));
        if (p.containsKey("decades")) {
            Set<String> ids = new HashSet<>();
            // Only ids found in the data file are kept, in the file's order: "7,5" gives decade 5
            // then 7, and an unknown id is dropped.
            Collections.addAll(ids, p.get("decades").split(","));
            JsonArray decades = new JsonArray();
            for (JsonElement d : data.getAsJsonArray("decades")) {
                if (ids.contains(s(d.getAsJsonObject(), "id"))) decades.add(d);
            }
            u.add("decades", decades);
            u.addProperty("preferred_decade", p.get("decades"));
        }
        if (p.containsKey("difficulty")) {
            JsonArray levels = new JsonArray();
            // Levels are stored as given, with no check against LEVELS.
            for (String level : p.get("difficulty").split(",")) levels.add(level);
            u.add("difficulty_levels", levels);
            u.addProperty("difficulty_level", p.get("difficulty"));
        }
        return userReply(u);
    }

    /** Email accounts must give the old password; social accounts have none to check. */
    private JsonElement updatePassword(Map<String, String> p) {
        String id = q(p, "user_id");
        user(id);
        // Social accounts have no stored password, so null skips the check and the new one is
        // stored.
        String old = passwords.get(id);
        if (old != null && !old.equals(q(p, "old_password"))) throw new Fail(500, "Old password is incorrect");
        passwords.put(id, q(p, "new_password"));
        return ok("Password has been changed");
    }

    private JsonElement uploadProfilePic(Map<String, String> p) {
        JsonObject u = user(q(p, "user_id"));
        // For a multipart upload this is the file name; its bytes are under "image.bytes".
        if (q(p, "image").isEmpty()) throw new Fail(422, "image is required");
        // the picture is kept and served at a new address, so a changed picture gets a new URL
        String path = "pics/" + q(p, "user_id") + "/" + pictures.size() + "-" + q(p, "image");
        // parseMultipart read the body as ISO-8859-1, one char per byte, so encoding back gives
        // the uploaded bytes.
        pictures.put(path, q(p, "image.bytes").getBytes(StandardCharsets.ISO_8859_1));
        u.addProperty("pic", "http://localhost:" + port() + "/" + path);
        return userReply(u);
    }

    private JsonElement verifyNumber(Map<String, String> p) {
        user(q(p, "user_id"));
        String otp = String.format("%04d", random.nextInt(10000));
        // Keyed by user and number, so a new request for the same number replaces the earlier
        // code.
        otps.put(q(p, "user_id") + "|" + q(p, "mobile"), otp);
        System.out.println("OTP for " + q(p, "mobile") + ": " + otp); // sent to the phone alone, not in the reply
        return obj("user_id", q(p, "user_id"), "mobile", q(p, "mobile"), "country_code", q(p, "country_code"));
    }

    private JsonElement verifyOtp(Map<String, String> p) {
        JsonObject u = user(q(p, "user_id"));
        String key = q(p, "user_id") + "|" + q(p, "mobile");
        // A wrong code leaves the stored one in place for another try.
        boolean verified = q(p, "otp").equals(otps.get(key));
        if (verified) {
            otps.remove(key);
            u.addProperty("mobile_number", q(p, "mobile"));
            u.addProperty("is_mobile_verified", "1");
        }
        return obj("verified", verified ? "1" : "0", "message", verified ? "Mobile number verified" : "Invalid OTP");
    }

    // endregion account


    // region: games

    private JsonElement forceUpdate(String os) {
        JsonObject update = obj("id", 1, "os", os, "version", data.get("version"), "forceupdate", data.get("forceupdate"));
        return obj("data", update, "decades", data.get("decades"), "categories", data.get("categories"));
    }

    private JsonElement gamesList(Map<String, String> p) {
        // An empty category_slug lists every game.
        String slug = q(p, "category_slug"), userId = q(p, "user_id");
        int page = num(p, "page", 1), limit = num(p, "limit", 10);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("tmk_games")) {
            if (slug.isEmpty() || slug.equals(s(e.getAsJsonObject(), "category"))) found.add(e.getAsJsonObject());
        }
        JsonArray games = new JsonArray();
        // Page 2 with limit 10 takes indices 10 to 19, capped at the list size; a page past the
        // end gives no games.
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
            JsonObject g = found.get(i);
            Integer mine = tmkScores.get(userId + "|" + s(g, "gameid"));
            games.add(obj("gameid", s(g, "gameid"), "title", s(g, "title"), "theme", s(g, "theme"), "thumbnail", "",
                    "my_score", mine == null ? "--" : String.valueOf(mine)));
        }
        JsonObject reply = ok("");
        // Ceiling division with at least 1: 23 games with limit 10 give 3 pages, none gives 1.
        reply.add("paination", obj("last_page_no", Math.max(1, (found.size() + limit - 1) / limit)));
        reply.add("games", games);
        return reply;
    }

    /** 15 clips: clip i has level LEVELS[i / 3], chance i % 3 + 1 and the game's song i mod n. */
    private JsonElement tmkGame(String id) {
        // Every game is scanned, so for a repeated id the last one wins.
        JsonObject game = null;
        for (JsonElement e : data.getAsJsonArray("tmk_games")) {
            if (id.equals(s(e.getAsJsonObject(), "gameid"))) game = e.getAsJsonObject();
        }
        if (game == null) throw new Fail(404, "game not found");
        JsonArray songIds = game.getAsJsonArray("songs"), clips = new JsonArray();
        for (int i = 0; i < 15; i++) {
            // Example: i = 7 gives level LEVELS[2] "Ga", chance 2, song 7 mod n and file
            // "tmk_<id>_ga2.wav".
            String songId = songIds.get(i % songIds.size()).getAsString(), level = LEVELS[i / 3];
            JsonObject song = songs.get(songId);
            JsonObject clip = obj("ClipFileName", "tmk_" + id + "_" + level.toLowerCase() + (i % 3 + 1) + ".wav",
                    "ClipLevel", level, "chance", i % 3 + 1, "options", options(songId, i), "songid", songId,
                    "songname", s(song, "song"));
            // Only the keys the song has are copied.
            for (String key : new String[]{"mp3_file", "movie_name", "year", "thumbnail", "singer1", "composer1", "lyricist", "ratingavg", "comments1"}) {
                if (song.has(key)) clip.add(key, song.get(key));
            }
            clips.add(clip);
        }
        return obj("lists", obj("id", id, "bonus", game.get("bonus"), "bonus_tmk2", game.get("bonus_tmk2"),
                "bonus_tmk3", game.get("bonus_tmk3"), "score", data.get("tmk_score"), "clips", clips));
    }

    private JsonElement asnGame(Map<String, String> p) {
        // interval and is_demo are added to the gameReply result, including its error reply.
        JsonObject settings = data.getAsJsonObject("asn"), reply = gameReply(p, settings);
        reply.add("interval", settings.get("interval"));
        reply.add("is_demo", settings.get("is_demo"));
        return reply;
    }

    /** Clips whose level is among difficulty_level[i] and whose song's decade is among decade_ids[i]. */
    private JsonObject gameReply(Map<String, String> p, JsonObject settings) {
        // Form keys such as difficulty_level[0] and decade_ids[1] are gathered by prefix and
        // lowercased.
        Set<String> levels = values(p, "difficulty_level["), decades = values(p, "decade_ids[");
        JsonArray clips = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("clips")) {
            JsonObject c = e.getAsJsonObject(), song = songs.get(s(c, "song"));
            // An empty set means no filter on that field.
            if (!levels.isEmpty() && !levels.contains(s(c, "level").toLowerCase())) continue;
            if (!decades.isEmpty() && !decades.contains(s(song, "decade"))) continue;
            // Cliplength is computed from "clips/" + file, the same path handle gets for this
            // clip, so the stated length matches the WAV served.
            String file = "clip_" + s(c, "id") + ".wav";
            JsonObject details = obj("id", s(c, "id"), "ClipID", s(c, "id"), "songid", s(song, "id"),
                    "songname", s(song, "song"), "ClipTitle", s(song, "song"), "ClipSinger", s(song, "singer1"),
                    "ClipYear", s(song, "year"), "ClipComposer", s(song, "composer1"), "ClipLyricist", s(song, "lyricist"),
                    "ClipMovieName", s(song, "movie_name"), "ClipFileName", file,
                    "Cliplength", String.valueOf(seconds("clips/" + file)), "ClipLevel", s(c, "level"));
            // The seed is this clip's index among the kept clips, so the correct option's position
            // varies from clip to clip.
            clips.add(obj("details", details, "songdetails", songJson(s(song, "id"), ""),
                    "options", options(s(song, "id"), clips.size())));
        }
        // No match is still sent with HTTP 200, carrying error 1.
        if (clips.size() == 0) return obj("error", 1, "message", "No clips for the chosen decades and levels");
        JsonObject reply = ok("");
        reply.add("length", settings.get("length"));
        reply.add("scoring", settings.get("scoring"));
        reply.add("clips", clips);
        return reply;
    }

    /** Four choices: the clip's song (ClipCorrectOption "c") and the next three songs, at a position set by seed. */
    private JsonArray options(String songId, int seed) {
        // Example: five songs and the clip's song at index 3 give songs 3, 4, 0, 1; with seed 6
        // the rotation is 2, putting the correct option at index 2. With fewer than four songs,
        // choices repeat.
        List<String> ids = new ArrayList<>(songs.keySet());
        int at = ids.indexOf(songId);
        List<JsonObject> choices = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            choices.add(obj("ClipOptionDesc", s(songs.get(ids.get((at + k) % ids.size())), "song"),
                    "ClipCorrectOption", k == 0 ? "c" : "w"));
        }
        Collections.rotate(choices, seed % 4);
        JsonArray array = new JsonArray();
        for (JsonObject option : choices) array.add(option);
        return array;
    }

    /** Totals and counts of this user's scores in the game over 7 days, 30 days and all time. */
    private JsonElement score(String game, Map<String, String> p) {
        String userId = q(p, "user_id");
        user(userId);
        // A missing or non-numeric score throws and is answered as 500.
        int points = Integer.parseInt(q(p, "score"));
        long now = System.currentTimeMillis();
        List<long[]> list = scores.computeIfAbsent(userId + "|" + game, k -> new ArrayList<>());
        list.add(new long[]{now, points});
        // Keeps only the latest TMK score per game, as shown in the games list.
        if (game.equals("TMK")) tmkScores.put(userId + "|" + q(p, "game_id"), points);
        // Long.MAX_VALUE makes the third span hold every entry; the one just added has age 0 and
        // counts in all three.
        long[] span = {7 * DAY, 30 * DAY, Long.MAX_VALUE}, total = new long[3], count = new long[3];
        for (long[] entry : list) {
            for (int k = 0; k < 3; k++) {
                if (now - entry[0] <= span[k]) {
                    total[k] += entry[1];
                    count[k]++;
                }
            }
        }
        return obj("error", false, "message", "Score saved",
                "score", obj("sevendays", total[0], "monthly", total[1], "lifetime", total[2]),
                "count", obj("sevendays", count[0], "monthly", count[1], "lifetime", count[2]));
    }

    // endregion games


    // region: radio and playlists

    private JsonElement randomSongs(String userId) {
        List<String> ids = new ArrayList<>(songs.keySet());
        // Shuffled with the seeded random, so the order repeats when earlier draws are the same.
        Collections.shuffle(ids, random);
        JsonArray list = new JsonArray();
        for (String id : ids) list.add(songJson(id, userId));
        return list;
    }

    private JsonElement channels(int page, int limit) {
        JsonArray all = data.getAsJsonArray("channels"), channels = new JsonArray();
        // Paged as in gamesList; each channel's songs come without a user, so inmyplaylist is
        // false.
        for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) {
            JsonObject c = all.get(i).getAsJsonObject();
            channels.add(obj("id", s(c, "id"), "radio_name", s(c, "radio_name"),
                    "total_songs", c.getAsJsonArray("songs").size(), "songs", songsOf(c, "")));
        }
        return obj("pagination", obj("last_page", Math.max(1, (all.size() + limit - 1) / limit)), "data", channels);
    }

    private JsonElement myPlaylists(String userId) {
        JsonArray lists = new JsonArray();
        for (JsonObject list : playlists.values()) {
            // All of the user's playlists, whatever their privacy.
            if (userId.equals(s(list, "added_by_id"))) lists.add(playlistJson(list));
        }
        return lists;
    }

    /** The data file's public playlists plus users' playlists with privacy 0. */
    private JsonElement publicPlaylists() {
        JsonArray lists = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("public_playlists")) lists.add(playlistJson(e.getAsJsonObject()));
        for (JsonObject list : playlists.values()) {
            // Only the string "0" is public; any other privacy value keeps the list out.
            if ("0".equals(s(list, "privacy"))) lists.add(playlistJson(list));
        }
        return lists;
    }

    private JsonObject playlistJson(JsonObject list) {
        // A deep copy, so dropping songs does not touch the stored list.
        JsonObject o = list.deepCopy();
        // The song ids are replaced by their count, sent under both keys.
        int total = o.remove("songs").getAsJsonArray().size();
        o.addProperty("total_songs", total);
        o.addProperty("total_song", total);
        return o;
    }

    private JsonElement createPlaylist(Map<String, String> p) {
        JsonObject owner = user(q(p, "user_id"));
        String id = "up" + nextId++;
        // The description is trimmed, the name is not.
        playlists.put(id, obj("id", id, "radio_name", q(p, "name"), "radio_description", q(p, "description").trim(),
                "radio_type", "user", "privacy", q(p, "privacy"), "added_by", s(owner, "full_name"),
                "added_by_id", s(owner, "user_id"), "created_on", now(), "songs", new JsonArray()));
        return ok("Playlist " + q(p, "name") + " has been created.");
    }

    private JsonElement addSong(Map<String, String> p) {
        JsonObject list = userPlaylist(q(p, "playlist_id"));
        String songId = q(p, "song_id");
        // Unknown songs get 404; a song already in the list is not added again, yet the reply is
        // still success.
        if (!songs.containsKey(songId)) throw new Fail(404, "song not found");
        JsonArray ids = list.getAsJsonArray("songs");
        for (JsonElement e : ids) {
            if (songId.equals(e.getAsString())) return ok("Song is already in " + s(list, "radio_name") + ".");
        }
        ids.add(songId);
        return ok("Song has been added to " + s(list, "radio_name") + ".");
    }

    private JsonObject userPlaylist(String id) {
        JsonObject list = playlists.get(id);
        if (list == null) throw new Fail(404, "playlist not found");
        return list;
    }

    /** A channel, a public playlist or a user's playlist. */
    private JsonObject anyList(String id) {
        // Channels, then public playlists, then users' playlists: an id found in more than one
        // gives the first.
        for (String key : new String[]{"channels", "public_playlists"}) {
            for (JsonElement e : data.getAsJsonArray(key)) {
                if (id.equals(s(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
            }
        }
        return userPlaylist(id);
    }

    private JsonArray songsOf(JsonObject list, String userId) {
        JsonArray array = new JsonArray();
        // Each id must be in songs, as songJson looks it up without a check.
        for (JsonElement id : list.getAsJsonArray("songs")) array.add(songJson(id.getAsString(), userId));
        return array;
    }

    /** type "song" matches names, "movie" movie names, anything else both. */
    private JsonElement search(Map<String, String> p) {
        // An empty q matches every song, since every name contains "".
        String text = q(p, "q").toLowerCase(), type = q(p, "type");
        JsonArray found = new JsonArray();
        for (JsonObject song : songs.values()) {
            boolean byName = !type.equals("movie") && s(song, "song").toLowerCase().contains(text);
            boolean byMovie = !type.equals("song") && s(song, "movie_name").toLowerCase().contains(text);
            if (byName || byMovie) found.add(songJson(s(song, "id"), q(p, "user_id")));
        }
        JsonObject reply = ok("");
        reply.add("data", found);
        return reply;
    }

    private JsonObject songJson(String id, String userId) {
        // A deep copy, so removing decade and adding fields does not change the stored song.
        JsonObject song = songs.get(id).deepCopy();
        song.remove("decade");
        song.addProperty("song_id", id);
        // True when any of the user's playlists holds the song; an empty user id matches no
        // playlist, as each stored one has its owner's numeric id.
        boolean mine = false;
        for (JsonObject list : playlists.values()) {
            if (userId.equals(s(list, "added_by_id"))) {
                for (JsonElement e : list.getAsJsonArray("songs")) mine |= id.equals(e.getAsString());
            }
        }
        song.addProperty("inmyplaylist", mine);
        return song;
    }

    // endregion radio and playlists


    // region: helpers

    private JsonObject user(String id) {
        JsonObject u = users.get(id);
        if (u == null) throw new Fail(404, "user not found");
        return u;
    }

    private String byEmail(String email) {
        for (JsonObject u : users.values()) {
            // Case-insensitive, first match in insertion order; an empty email never matches.
            if (!email.isEmpty() && email.equalsIgnoreCase(s(u, "email"))) return s(u, "user_id");
        }
        return null;
    }

    private static JsonObject userReply(JsonObject u) {
        return obj("user", u);
    }

    private static JsonObject ok(String message) {
        return obj("error", 0, "message", message);
    }

    /** A JSON object from key, value pairs; values are JsonElements, numbers, booleans or strings. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        // Pairs are key, value in turn: obj("error", 0) gives {"error":0}; a null value becomes
        // the string "null".
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static String s(JsonObject o, String key) {
        // A missing key or JSON null gives ""; a number gives its text, such as "5".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String q(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static int num(Map<String, String> p, String key, int fallback) {
        // A non-numeric value throws and is answered as 500.
        return p.containsKey(key) ? Integer.parseInt(p.get(key)) : fallback;
    }

    private static Set<String> values(Map<String, String> p, String prefix) {
        Set<String> set = new HashSet<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            // Values are lowercased to match the lowercased clip levels in gameReply.
            if (e.getKey().startsWith(prefix)) set.add(e.getValue().toLowerCase());
        }
        return set;
    }

    private static String now() {
        // Formatted in the server's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Clips last 3 to 6 seconds, songs 5 to 9, fixed per file name. */
    private static int seconds(String path) {
        // Masking the sign bit keeps h non-negative: h % 4 gives 0 to 3, so clips last 3 to 6 s,
        // and h % 5 gives songs of 5 to 9 s.
        int h = path.hashCode() & 0x7fffffff;
        return path.startsWith("clips/") ? 3 + h % 4 : 5 + h % 5;
    }

    /** Silent PCM WAV, 8 kHz, 16-bit, mono. */
    private static byte[] wav(int seconds) {
        // 8000 samples a second at 2 bytes each is 16000 bytes a second: 4 s give 64000 data bytes
        // in a 64044-byte file.
        int size = seconds * 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts the file less its first 8 bytes: 36 header bytes plus the data.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk: 16 bytes long, format 1 (PCM), 1 channel, 8000 Hz, 16000 bytes a second, 2
        // bytes a frame, 16 bits a sample. The buffer starts zeroed, so the samples are silence.
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return b.array();
    }

    private static void parseForm(String text, Map<String, String> p) throws UnsupportedEncodingException {
        // getRawQuery gives null when the request has no query.
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            // Limit 2 keeps any '=' inside the value; a key with no '=' gets "".
            String[] kv = pair.split("=", 2);
            // URLDecoder also turns '+' into a space.
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    /** Text parts give their value; file parts give their file name, and their bytes under name + ".bytes". */
    private static void parseMultipart(byte[] body, String type, Map<String, String> p) {
        // Quotes around the boundary are dropped, and each delimiter in the body is the boundary
        // after "--".
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so file bytes pass through the split intact; text
        // values are decoded as UTF-8 afterwards.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            // The empty piece before the first boundary and the closing "--" piece have no blank
            // line and are skipped.
            if (split < 0) continue;
            String headers = part.substring(0, split), name = attribute(headers, "name"), file = attribute(headers, "filename");
            String value = part.substring(split + 4);
            // The CRLF before the next delimiter belongs to the delimiter, not the value.
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            if (name != null) p.put(name, file != null ? file : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            if (name != null && file != null) p.put(name + ".bytes", value);
        }
    }

    private static String attribute(String headers, String key) {
        // The leading space or semicolon keeps "name" from matching inside "filename": in
        // form-data; name="image"; filename="a.jpg", name gives "image" and filename gives
        // "a.jpg".
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) at = headers.indexOf(";" + key + "=\"");
        if (at < 0) return null;
        // Skips the leading character, the key, '=' and the opening quote: 4 + 3 characters past
        // at for "name".
        int start = at + key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is exact; for an empty body HttpExchange takes 0 to mean chunked output of
        // any length.
        ex.sendResponseHeaders(status, bytes.length);
        // Closing the response body stream finishes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // endregion helpers
}
