/*
 * Searches a subtitle cloud API on background threads and downloads chosen files into the app's
 * cache directory, reporting results to callbacks on the main thread. searchSubtitles tries the
 * tmdbId, then the imdbId, then an ID looked up on a player_api.php server, then a cleaned title,
 * each through queryEndpoint, which keeps one best SubtitleResult per language. downloadSubtitle
 * and precacheSubtitles both name files through cacheFile, so a file precached earlier is returned
 * by a later download without a new request. precacheSubtitles works silently and reports nothing.
 */
package com.syvaro.app.subtitles;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OpenSubtitles Cloud API manager for Hot Player subtitle search and download.
 */
public class OpenSubtitlesManager {

    /**
     * Tag shared by every log call in this class.
     */
    private static final String TAG = "SubtitleService";
    /**
     * Used only when the syvaro.subtitle.api system property is unset (see cloudApiBase).
     */
    private static final String CLOUD_API_BASE = "https://backend.example";
    /**
     * Connect and read timeouts in milliseconds for searches and user downloads; precaching and
     * server ID lookups use shorter values of their own.
     */
    private static final int CONN_TO = 10_000;
    private static final int READ_TO = 15_000;
    private static final String USER_AGENT = "SyvaRo/2.0.0 (Android)";

    /**
     * Keyed by lowercase code; langName lowercases before lookup, so "PT-BR" finds "Portuguese
     * (BR)". A code missing from the map is shown as its uppercase code.
     */
    private static final java.util.Map<String, String> LANGS = new java.util.HashMap<>();

    static {
        LANGS.put("en", "English");
        LANGS.put("ar", "Arabic");
        LANGS.put("ur", "Urdu");
        LANGS.put("fr", "French");
        LANGS.put("de", "German");
        LANGS.put("es", "Spanish");
        LANGS.put("it", "Italian");
        LANGS.put("pt", "Portuguese");
        LANGS.put("pt-pt", "Portuguese (PT)");
        LANGS.put("pt-br", "Portuguese (BR)");
        LANGS.put("zh-cn", "Chinese (Simplified)");
        LANGS.put("zh-tw", "Chinese (Traditional)");
        LANGS.put("zh", "Chinese");
        LANGS.put("ja", "Japanese");
        LANGS.put("ko", "Korean");
        LANGS.put("ru", "Russian");
        LANGS.put("tr", "Turkish");
        LANGS.put("nl", "Dutch");
        LANGS.put("pl", "Polish");
        LANGS.put("sv", "Swedish");
        LANGS.put("no", "Norwegian");
        LANGS.put("fi", "Finnish");
        LANGS.put("da", "Danish");
        LANGS.put("cs", "Czech");
        LANGS.put("sk", "Slovak");
        LANGS.put("ro", "Romanian");
        LANGS.put("hu", "Hungarian");
        LANGS.put("hr", "Croatian");
        LANGS.put("sr", "Serbian");
        LANGS.put("bg", "Bulgarian");
        LANGS.put("el", "Greek");
        LANGS.put("he", "Hebrew");
        LANGS.put("hi", "Hindi");
        LANGS.put("bn", "Bengali");
        LANGS.put("id", "Indonesian");
        LANGS.put("ms", "Malay");
        LANGS.put("ms-ind", "Malay (Indonesia)");
        LANGS.put("th", "Thai");
        LANGS.put("vi", "Vietnamese");
        LANGS.put("uk", "Ukrainian");
        LANGS.put("fa", "Persian");
        LANGS.put("te", "Telugu");
        LANGS.put("ta", "Tamil");
        LANGS.put("ml", "Malayalam");
        LANGS.put("kn", "Kannada");
        LANGS.put("gl", "Galician");
        LANGS.put("eu", "Basque");
        LANGS.put("ca", "Catalan");
        LANGS.put("sq", "Albanian");
        LANGS.put("sl", "Slovenian");
        LANGS.put("lt", "Lithuanian");
        LANGS.put("lv", "Latvian");
        LANGS.put("et", "Estonian");
        LANGS.put("mk", "Macedonian");
        LANGS.put("ea", "Spanish (EA)");
        LANGS.put("oc", "Occitan");
        LANGS.put("uz", "Uzbek");
    }

    // ── Callbacks ──
    public interface SearchCallback {
        /**
         * Runs on the main thread and never receives null; an empty list means nothing was found.
         */
        void onResults(List<SubtitleResult> results);
        void onError(String msg);
    }
    public interface DownloadCallback {
        /**
         * Absolute path of the cached .srt file inside the app's subtitles cache directory.
         */
        void onComplete(String localPath);
        void onError(String msg);
    }

    // ── SubtitleResult data class ──
    public static class SubtitleResult {
        /**
         * Uppercased from the JSON "language" field, e.g. "EN"; parseCloudResults also uses it as
         * the key for keeping one entry per language.
         */
        public final String languageCode;
        public final String languageName;
        public final String fileId;
        public final int downloadCount;
        /**
         * True when either ai_translated or machine_translated was true; such an entry loses to a
         * non-translated one in the same language.
         */
        public final boolean isAiTranslated;

        public SubtitleResult(String languageCode, String languageName, String fileId, int downloadCount, boolean isAiTranslated) {
            this.languageCode = languageCode;
            this.languageName = languageName;
            this.fileId = fileId;
            this.downloadCount = downloadCount;
            this.isAiTranslated = isAiTranslated;
        }

        @Override
        public String toString() {
            // Gives for example "English [EN]".
            return languageName + " [" + languageCode + "]";
        }
    }

    // ═══════════════ PUBLIC METHODS ═══════════════

    /**
     * Search subtitles using TMDB ID (preferred) or IMDB ID fallback.
     */
    public static void searchSubtitles(
            String tmdbId,
            String imdbId,
            String movieName,
            String extUrl,
            String extUser,
            String extPass,
            String extId,
            SearchCallback callback) {

        // All network calls run on this new thread; an exception from any query skips the
        // remaining fallbacks and goes to onError.
        new Thread(() -> {
            List<SubtitleResult> results = null;
            // Once any ID query has run, the title search is skipped even if that query came back
            // empty. Example: tmdbId "123" returns nothing and imdbId is absent, so the callback
            // gets an empty list without a title search.
            boolean queried = false;
            try {
                if (isValidId(tmdbId)) {
                    Log.d(TAG, "Searching subtitles by TMDB ID: " + tmdbId);
                    results = queryEndpoint("/v1/player/tmdb_id/" + tmdbId.trim());
                    queried = true;
                }
                // The imdbId is used only with its "tt" prefix; a bare "0133093" is skipped.
                if ((results == null || results.isEmpty()) && isValidId(imdbId) && imdbId.trim().startsWith("tt")) {
                    Log.d(TAG, "Searching subtitles by IMDb ID: " + imdbId);
                    results = queryEndpoint("/v1/player/imdb_id/" + imdbId.trim());
                    queried = true;
                }
                // The server lookup runs only when no ID query has run yet and extId, extUrl and
                // extUser all pass isValidId.
                if ((results == null || results.isEmpty()) && !queried && isValidId(extId) && isValidId(extUrl) && isValidId(extUser)) {
                    String resolved = fetchVodTmdbId(extUrl, extUser, extPass, extId);
                    if (isValidId(resolved)) {
                        Log.d(TAG, "Resolved TMDB ID from Xtream: " + resolved);
                        // A resolved value starting with "tt" goes to the imdb_id path, anything
                        // else to the tmdb_id path.
                        results = queryEndpoint((resolved.trim().startsWith("tt") ? "/v1/player/imdb_id/" : "/v1/player/tmdb_id/") + resolved.trim());
                        queried = true;
                    }
                }
                if (!queried && (results == null || results.isEmpty())) {
                    String cleanName = cleanMovieTitle(movieName);
                    Log.d(TAG, "Searching subtitles by clean title: '" + cleanName + "' (raw: '" + movieName + "')");
                    // Titles shorter than 4 characters after cleaning, such as "Up", are not
                    // queried; results stays null and becomes an empty list below.
                    if (!cleanName.isEmpty() && cleanName.length() >= 4) {
                        String encoded = URLEncoder.encode(cleanName, "UTF-8");
                        results = queryEndpoint("/v1/player/query/" + encoded);
                    }
                }
                // Turns a null result into an empty list so onResults never receives null.
                final List<SubtitleResult> finalR = (results != null) ? results : new ArrayList<>();
                postToMainThread(() -> callback.onResults(finalR));
            } catch (Exception e) {
                Log.e(TAG, "Error fetching subtitles", e);
                postToMainThread(() -> callback.onError(e.getMessage() != null ? e.getMessage() : "Failed to load subtitles"));
            }
        }, "Sub-SearchThread").start();
    }

    /**
     * Download a subtitle file and cache it locally.
     */
    public static void downloadSubtitle(
            Context context,
            String fileId,
            DownloadCallback callback) {

        // A blank ID is rejected before any thread starts, but the error is still posted, so the
        // callback always arrives later on the main thread.
        if (fileId == null || fileId.trim().isEmpty()) {
            postToMainThread(() -> callback.onError("Invalid subtitle ID"));
            return;
        }

        new Thread(() -> {
            try {
                // cacheFile throws for an ID that resolves outside the subtitles directory, such
                // as "../x"; the catch below reports it through onError.
                File cacheFile = cacheFile(context, fileId.trim());

                // A cached file of 50 bytes or fewer is treated as missing and downloaded again.
                if (cacheFile.exists() && cacheFile.length() > 50) {
                    // Grants read permission to all users, not only the owner, before handing out
                    // the path.
                    cacheFile.setReadable(true, false);
                    postToMainThread(() -> callback.onComplete(cacheFile.getAbsolutePath()));
                    return;
                }

                String url = cloudApiBase() + "/v1/download/" + fileId.trim();
                // Writing to a temporary name keeps a partial file from ever carrying the final
                // name that the cache check above looks for.
                File tempFile = new File(cacheFile.getAbsolutePath() + ".dl.tmp");
                tempFile.getParentFile().mkdirs();

                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(CONN_TO);
                conn.setReadTimeout(READ_TO);
                conn.setRequestProperty("User-Agent", USER_AGENT);

                // Any status other than 200 throws, so the caller gets "Download failed with HTTP"
                // and the code.
                int code = conn.getResponseCode();
                if (code != 200) {
                    conn.disconnect();
                    throw new Exception("Download failed with HTTP " + code);
                }

                try (InputStream is = conn.getInputStream();
                     java.io.FileOutputStream fos = new java.io.FileOutputStream(tempFile)) {
                    byte[] buf = new byte[8192];
                    int len;
                    // A read returning 0 or -1 ends the copy.
                    while ((len = is.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }
                }

                // Atomic move
                tempFile.renameTo(cacheFile);
                // Applies the same all-users read permission to the file under its final name.
                cacheFile.setReadable(true, false);

                Log.d(TAG, "Subtitle ready: " + cacheFile.getAbsolutePath() + " (" + cacheFile.length() + " bytes)");
                postToMainThread(() -> callback.onComplete(cacheFile.getAbsolutePath()));

            } catch (Exception e) {
                Log.e(TAG, "Error downloading subtitle", e);
                postToMainThread(() -> callback.onError(
                        e.getMessage() != null ? e.getMessage() : "Subtitle download failed"));
            }
        }, "Sub-DownloadThread").start();
    }

    /**
     * Precache top subtitles in background (no callbacks).
     */
    public static void precacheSubtitles(
            Context context,
            List<SubtitleResult> results) {

        // Returns early on a null context because cacheFile needs getCacheDir.
        if (results == null || results.isEmpty() || context == null) return;

        new Thread(() -> {
            // With a list from searchSubtitles, these first 8 are English followed by the
            // most-downloaded languages, given parseCloudResults' ordering.
            int limit = Math.min(results.size(), 8); // Cache top 8 subs max
            for (int i = 0; i < limit; i++) {
                SubtitleResult item = results.get(i);
                if (item == null || item.fileId == null || item.fileId.trim().isEmpty()) continue;

                try {
                    File cf = cacheFile(context, item.fileId.trim());
                    // Here a file of at least 50 bytes counts as cached and is skipped.
                    if (cf.exists() && cf.length() >= 50) continue;

                    String url = cloudApiBase() + "/v1/download/" + item.fileId.trim();
                    cf.getParentFile().mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Shorter timeouts than a user download, 5 s to connect and 6 s to read, so
                    // one slow file holds up the remaining items less.
                    conn.setConnectTimeout(5_000);
                    conn.setReadTimeout(6_000);
                    conn.setRequestProperty("User-Agent", USER_AGENT);

                    // A non-200 answer skips this item and the loop moves to the next one.
                    if (conn.getResponseCode() != 200) continue;

                    // The ".pre.tmp" suffix differs from downloadSubtitle's ".dl.tmp", so a
                    // download of the same ID running at the same time writes to a different
                    // temporary file.
                    File tmp = new File(cf.getAbsolutePath() + ".pre.tmp");
                    try (InputStream is = conn.getInputStream();
                         java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = is.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                        }
                    }
                    // Bodies of 50 bytes or fewer are discarded instead of being cached.
                    if (tmp.length() > 50) {
                        tmp.renameTo(cf);
                        cf.setReadable(true, false);
                    } else {
                        tmp.delete();
                    }
                } catch (Throwable ignored) {
                    // Skip failures silently — precaching is best-effort
                }
            }
        }, "Sub-PrecacheWorker").start();
    }

    /**
     * Search by movie title only (no TMDB/IMDB IDs required).
     */
    public static void searchByTitle(
            String title,
            int year,
            SearchCallback callback) {
        // Passes only the title with every ID null, so no ID query runs and searchSubtitles goes
        // straight to the cleaned-title search.
        searchSubtitles(null, null, title, null, null, null, null, callback);
    }

    // ═══════════════ INTERNAL HELPERS ═══════════════

    /** The cloud API's address: the system property syvaro.subtitle.api, else CLOUD_API_BASE. */
    private static String cloudApiBase() {
        return System.getProperty("syvaro.subtitle.api", CLOUD_API_BASE);
    }

    /**
     * A non-200 answer returns an empty list rather than throwing, letting searchSubtitles try its
     * next fallback; connection and read failures do throw and end the search with onError.
     */
    private static List<SubtitleResult> queryEndpoint(String path) throws Exception {
        String fullUrl = cloudApiBase() + path;
        HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONN_TO);
        conn.setReadTimeout(READ_TO);
        conn.setRequestProperty("User-Agent", USER_AGENT);
        conn.setRequestProperty("Accept", "application/json");

        int code = conn.getResponseCode();
        if (code != 200) {
            Log.w(TAG, "Endpoint " + fullUrl + " returned HTTP " + code);
            return new ArrayList<>();
        }

        // Lines are joined with '\n' before the whole text is parsed as one JSON array.
        StringBuilder payload = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) payload.append(line).append('\n');
        }

        return parseCloudResults(payload.toString());
    }

    private static List<SubtitleResult> parseCloudResults(String json) {
        // One entry per uppercase language code, in first-seen order until the sort below.
        java.util.Map<String, SubtitleResult> best = new java.util.LinkedHashMap<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String fileId = obj.optString("file_id", "");
                // Uppercasing makes "en" and "EN" the same key.
                String lang = obj.optString("language", "").toUpperCase(Locale.ROOT).trim();
                int downloads = obj.optInt("download_count", 0);
                boolean aiTranslated = obj.optBoolean("ai_translated", false) ||
                        obj.optBoolean("machine_translated", false);
                // Entries without a file_id or a language are dropped.
                if (fileId.isEmpty() || lang.isEmpty()) continue;

                SubtitleResult item = new SubtitleResult(lang, langName(lang), fileId, downloads, aiTranslated);
                SubtitleResult current = best.get(lang);

                // A non-translated file beats a translated one whatever the downloads; between two
                // of the same kind the higher download count wins and a tie keeps the earlier one.
                // Example: EN translated 900, then EN human 10 keeps the human 10, then EN human
                // 50 replaces it.
                if (current == null) {
                    best.put(lang, item);
                } else if (current.isAiTranslated && !item.isAiTranslated) {
                    best.put(lang, item);
                } else if (current.isAiTranslated == item.isAiTranslated && item.downloadCount > current.downloadCount) {
                    best.put(lang, item);
                }
            }
        } catch (Exception e) {
            // A parse failure keeps the entries collected before it and still returns them sorted.
            Log.e(TAG, "Error parsing cloud results", e);
        }

        ArrayList<SubtitleResult> out = new ArrayList<>(best.values());
        // EN comes first, the rest by download count, highest first. Example: FR 300, EN 5, DE 800
        // sorts to EN, DE, FR.
        Collections.sort(out, (a, b) -> {
            if ("EN".equalsIgnoreCase(a.languageCode)) return -1;
            if ("EN".equalsIgnoreCase(b.languageCode)) return 1;
            return Integer.compare(b.downloadCount, a.downloadCount);
        });
        return out;
    }

    private static String fetchVodTmdbId(String serverUrl, String user, String pass, String vodId) {
        try {
            String base = serverUrl.trim();
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);

            // Try VOD info
            String vodUrl = base + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8") +
                    "&action=get_vod_info&vod_id=" + vodId;
            // The same ID is tried first as a VOD, then as a series; the first usable value wins.
            String vodTmdbId = extractTmdbFromJsonUrl(vodUrl);
            if (isValidId(vodTmdbId)) return vodTmdbId;

            // Try series info
            String seriesUrl = base + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8") +
                    "&action=get_series_info&series_id=" + vodId;
            String seriesTmdbId = extractTmdbFromJsonUrl(seriesUrl);
            if (isValidId(seriesTmdbId)) return seriesTmdbId;

        } catch (Throwable e) {
            Log.w(TAG, "Xtream tmdb lookup error: " + e.getMessage());
        }
        // Null when neither lookup yields a usable ID or when building the request fails.
        return null;
    }

    private static String extractTmdbFromJsonUrl(String urlString) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setConnectTimeout(6_000);
            conn.setReadTimeout(6_000);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            // Any status other than 200 gives null.
            if (conn.getResponseCode() != 200) { conn.disconnect(); return null; }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String l;
                while ((l = br.readLine()) != null) sb.append(l);
            }
            // Checks info.tmdb_id, then info.tmdb, then info.custom_sid only when it starts with
            // "tt", then movie_data.tmdb_id; malformed JSON or a network failure gives null
            // through the catch below.
            JSONObject root = new JSONObject(sb.toString());
            JSONObject info = root.optJSONObject("info");
            if (info != null) {
                String tmdb = info.optString("tmdb_id", "");
                if (isValidId(tmdb)) return tmdb;
                String tmdb2 = info.optString("tmdb", "");
                if (isValidId(tmdb2)) return tmdb2;
                String custom = info.optString("custom_sid", "");
                if (isValidId(custom) && custom.startsWith("tt")) return custom;
            }
            JSONObject movieData = root.optJSONObject("movie_data");
            if (movieData != null) {
                String tmdbInfo = movieData.optString("tmdb_id", "");
                if (isValidId(tmdbInfo)) return tmdbInfo;
            }
        } catch (Throwable e) {
            // ignore
        }
        return null;
    }

    /**
     * Reduces a channel-style name to a bare title for the text search; null gives "".
     */
    public static String cleanMovieTitle(String name) {
        if (name == null) return "";
        String clean = name;
        // Strips a leading tag of up to 6 capital letters, digits, "_" or "-" followed by "|", ":",
        // "-" or ">", such as "EN | ". A title's own first word, as in "Alien: Romulus", stays.
        clean = clean.replaceAll("^[A-Z0-9_\\-]{1,6}\\s*(\\||:|-|>)\\s*", "");
        // Removes one leading bracketed group, e.g. "[Group] Heat" becomes "Heat".
        clean = clean.replaceAll("^\\[.*?\\]\\s*", "");
        // Quality and codec tokens, matched case-insensitively as whole words, are deleted.
        // Example: "Dune Part Two 2160p HDR" becomes "Dune Part Two" once spaces collapse.
        String[] removeArr = {
                "\\b4K\\b","\\b2160p\\b","\\b1080p\\b","\\b720p\\b","\\b480p\\b",
                "\\bUHD\\b","\\bFHD\\b","\\bHD\\b","\\bHDR10\\+?\\b","\\bHDR\\b",
                "\\bHEVC\\b","\\bx264\\b","\\bx265\\b","\\bH264\\b","\\bH265\\b",
                "\\b10bit\\b","\\bBluRay\\b","\\bBRRip\\b","\\bWEBRip\\b",
                "\\bWEB-DL\\b","\\bHDTV\\b","\\bDVDRip\\b","\\bDual Audio\\b",
                "\\bMulti Audio\\b","\\bAAC\\b","\\bAC3\\b","\\bDTS\\b",
                "\\b5\\.1\\b","\\b7\\.1\\b"
        };
        for (String r : removeArr) {
            clean = clean.replaceAll("(?i)" + r, "");
        }
        // Years from 1900 to 2099 go in three forms: "(1995)", "[1995]" and a bare four-digit word
        // after whitespace, so "Heat (1995)" and "Heat 1995" both become "Heat".
        clean = clean.replaceAll("\\s*\\((19|20)\\d{2}\\)", "");
        clean = clean.replaceAll("\\s*\\[(19|20)\\d{2}\\]", "");
        clean = clean.replaceAll("\\s+\\b(19|20)\\d{2}\\b", "");
        // Leftover brackets, braces and pipes become spaces, and the next step collapses runs of
        // spaces and trims.
        clean = clean.replaceAll("[\\[\\](){}|]", " ");
        clean = clean.replaceAll("\\s{2,}", " ").trim();
        return clean;
    }

    /**
     * Rejects null, blank, the text "null" in any case and "0", after trimming.
     */
    private static boolean isValidId(String value) {
        return value != null && !value.trim().isEmpty()
                && !"null".equalsIgnoreCase(value.trim())
                && !"0".equals(value.trim());
    }

    /**
     * Resolves the file to its canonical path and requires it to stay under the subtitles
     * directory; the trailing separator in the prefix stops a sibling such as "subtitles2" from
     * passing.
     */
    private static File cacheFile(Context ctx, String fileId) {
        File dir = new File(ctx.getCacheDir(), "subtitles");
        File file = new File(dir, fileId + ".srt");
        try {
            String base = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new IllegalArgumentException("Invalid subtitle ID");
            }
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Invalid subtitle ID", e);
        }
        return file;
    }

    private static void postToMainThread(Runnable r) {
        // Posting to the main looper runs every callback on the main thread whichever thread calls
        // this.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Null gives "Unknown"; a code not in LANGS comes back uppercased, e.g. "xx" becomes "XX".
     */
    public static String langName(String code) {
        if (code == null) return "Unknown";
        String name = LANGS.get(code.toLowerCase(Locale.ROOT));
        return (name != null) ? name : code.toUpperCase(Locale.ROOT);
    }

}
