/*
 * Keeps an app's playlist state in one SharedPreferences file: install time, the last connected
 * playlist id and URL, the last played channel, a JSON array of saved playlists, and per-playlist
 * expiry labels. Each change to saved playlists reads the whole array, matches entries by a unique
 * key built from id or URL plus username, and writes the whole array back. getActivePlaylist
 * combines the last connected id and URL with that list to choose one playlist. Separately, a
 * process-wide in-memory cache holds live TV section data under a 24-hour TTL, and file helpers
 * derive cache prefixes, check file age against the same TTL and delete cache files.
 */
package com.syvaro.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syvaro.app.LiveTVCategory;
import com.syvaro.app.LiveTVChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistCache {

    private static final String KEY_INSTALL_TIME = "install_time";

    public static void saveInstallTime(Context context, long installTime) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_INSTALL_TIME, installTime)
                .apply();
    }

    /**
     * Returns 0 when no install time has been saved.
     */
    public static long getInstallTime(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_INSTALL_TIME, 0);
    }

    /**
     * Every preference in this class, including the per-playlist expiry keys, lives in this one
     * file.
     */
    private static final String PREFS_NAME              = "PlaylistCache";
    private static final String KEY_LAST_CONNECTED_URL  = "last_connected_url";
    private static final String KEY_LAST_CONNECTED_ID   = "last_connected_id";

    public static void setLastConnectedUrl(Context context, String url) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_CONNECTED_URL, url)
                .apply();
    }

    /**
     * Returns null until setLastConnectedUrl has stored a value.
     */
    public static String getLastConnectedUrl(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_CONNECTED_URL, null);
    }

    public static void setLastConnectedId(Context context, String id) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_CONNECTED_ID, id)
                .apply();
    }

    public static String getLastConnectedId(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_CONNECTED_ID, null);
    }

    public static SavedPlaylist getActivePlaylist(Context context) {
        if (context == null) return null;
        String lastId = getLastConnectedId(context);
        String lastUrl = getLastConnectedUrl(context);
        List<SavedPlaylist> playlists = getSavedPlaylists(context);

        if (lastId != null && !lastId.isEmpty()) {
            for (SavedPlaylist pl : playlists) {
                if (lastId.equals(pl.id)) return pl;
            }
        }
        if (lastUrl != null && !lastUrl.isEmpty()) {
            for (SavedPlaylist pl : playlists) {
                if (lastUrl.equals(pl.url)) return pl;
            }
        }
        return playlists.isEmpty() ? null : playlists.get(0);
    }

    private static final String KEY_LAST_PLAYED_CATEGORY_ID  = "last_played_category_id";
    private static final String KEY_LAST_PLAYED_STREAM_ID    = "last_played_stream_id";

    /**
     * Both ids go into one editor, so they are applied together and never appear half-updated.
     */
    public static void setLastPlayedChannel(Context context, String categoryId, String streamId) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_PLAYED_CATEGORY_ID, categoryId)
                .putString(KEY_LAST_PLAYED_STREAM_ID, streamId)
                .apply();
    }

    public static String getLastPlayedCategoryId(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_PLAYED_CATEGORY_ID, null);
    }

    public static String getLastPlayedStreamId(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_PLAYED_STREAM_ID, null);
    }

    private static final String KEY_SAVED_PLAYLISTS = "saved_playlists";

    private static String getUniqueKey(JSONObject obj) {
        String id = obj.optString("id", "");
        if (!id.isEmpty()) {
            return ("id:" + id).trim();
        }
        String url  = obj.optString("url", "");
        String user = obj.optString("username", "");
        return (url + "|" + user).trim();
    }

    /**
     * Must produce the same key as the JSON version above so saves and deletes find stored
     * entries; a null url or username becomes the text "null" through string concatenation.
     */
    private static String getUniqueKey(SavedPlaylist pl) {
        if (pl.id != null && !pl.id.isEmpty()) {
            return ("id:" + pl.id).trim();
        }
        return (pl.url + "|" + pl.username).trim();
    }

    /**
     * Rewrites the saved list without the entries whose name starts with the "🌐 " prefix, keeping
     * the rest in their order.
     */
    public static void clearServerPlaylists(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String jsonStr = prefs.getString(KEY_SAVED_PLAYLISTS, "[]");
            JSONArray array = new JSONArray(jsonStr);
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.optString("name", "");
                if (!name.startsWith("🌐 ")) {
                    filtered.put(obj);
                }
            }
            prefs.edit().putString(KEY_SAVED_PLAYLISTS, filtered.toString()).apply();
        } catch (Exception e) {
            Log.e("PlaylistCache", "clearServerPlaylists error", e);
        }
    }

    /**
     * Inserts or updates by unique key: the first stored entry with the same key has every field
     * overwritten, including id; otherwise a new entry is appended at the end.
     */
    public static void savePlaylist(Context context, SavedPlaylist playlist) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String jsonStr = prefs.getString(KEY_SAVED_PLAYLISTS, "[]");
            JSONArray array = new JSONArray(jsonStr);

            String targetKey = getUniqueKey(playlist);
            boolean exists = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (getUniqueKey(obj).equals(targetKey)) {
                    obj.put("id", playlist.id);
                    obj.put("name", playlist.name);
                    obj.put("url", playlist.url);
                    obj.put("username", playlist.username);
                    obj.put("password", playlist.password);
                    obj.put("type", playlist.type);
                    obj.put("status", playlist.status);
                    obj.put("expiry", playlist.expiry);
                    obj.put("hasPin", playlist.hasPin);
                    exists = true;
                    // Only the first match is updated, so a duplicate key further on stays
                    // unchanged.
                    break;
                }
            }

            if (!exists) {
                JSONObject obj = new JSONObject();
                obj.put("id", playlist.id);
                obj.put("name", playlist.name);
                obj.put("url", playlist.url);
                obj.put("username", playlist.username);
                obj.put("password", playlist.password);
                obj.put("type", playlist.type);
                obj.put("status", playlist.status);
                obj.put("expiry", playlist.expiry);
                obj.put("hasPin", playlist.hasPin);
                array.put(obj);
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following getSavedPlaylists already sees the change.
            prefs.edit().putString(KEY_SAVED_PLAYLISTS, array.toString()).apply();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * With no id, the key is always the URL|username form, so this overload only removes stored
     * entries that also have no id.
     */
    public static void deletePlaylist(Context context, String url, String username) {
        deletePlaylist(context, null, url, username);
    }

    /**
     * Nulls become "" before the key is built. A non-empty id gives an "id:" key, which only
     * stored entries with the same id can match; an empty id matches on URL and username. Example:
     * id null, url "u", username null gives key "u|".
     */
    public static void deletePlaylist(Context context, String id, String url, String username) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String jsonStr = prefs.getString(KEY_SAVED_PLAYLISTS, "[]");
            JSONArray array = new JSONArray(jsonStr);

            JSONArray newArray = new JSONArray();
            SavedPlaylist temp = new SavedPlaylist();
            temp.id = id != null ? id : "";
            temp.url = url != null ? url : "";
            temp.username = username != null ? username : "";
            String targetKey = getUniqueKey(temp);

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (!getUniqueKey(obj).equals(targetKey)) {
                    newArray.put(obj);
                }
            }
            prefs.edit().putString(KEY_SAVED_PLAYLISTS, newArray.toString()).apply();

            // Only the stored last URL is cleared when it matches; the last connected id is left
            // as is.
            String lastUrl = prefs.getString(KEY_LAST_CONNECTED_URL, null);
            if (url != null && url.equals(lastUrl)) {
                prefs.edit().remove(KEY_LAST_CONNECTED_URL).apply();
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Returns entries in stored order, with missing fields given the same defaults as
     * SavedPlaylist. If an element fails to parse, the entries read before it are still returned.
     */
    public static List<SavedPlaylist> getSavedPlaylists(Context context) {
        List<SavedPlaylist> list = new ArrayList<>();
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String jsonStr = prefs.getString(KEY_SAVED_PLAYLISTS, "[]");
            JSONArray array = new JSONArray(jsonStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                SavedPlaylist p = new SavedPlaylist();
                p.id       = obj.optString("id", "");
                p.name     = obj.optString("name", "");
                p.url      = obj.optString("url", "");
                p.username = obj.optString("username", "");
                p.password = obj.optString("password", "");
                p.type     = obj.optString("type", "");
                p.status   = obj.optString("status", "Active");
                p.expiry   = obj.optString("expiry", "");
                p.hasPin   = obj.optBoolean("hasPin", false);
                list.add(p);
            }
        } catch (Exception e) {
            // Ignore
        }
        return list;
    }

    /**
     * Mutable holder for one saved playlist, with field defaults that match those used when
     * reading from storage.
     */
    public static class SavedPlaylist {
        public String id      = "";
        public String name    = "";
        public String url     = "";
        public String username = "";
        public String password = "";
        public String type    = "";
        public String status  = "Active";
        public String expiry  = "";
        public boolean hasPin = false;
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; shared by the memory cache check and isFileExpired.
     */
    public static final long   CACHE_TTL_MS        = 24L * 60 * 60 * 1000; // 24 hours
    private static final int   MAX_MEMORY_SECTIONS = 2;

    /**
     * Snapshot of one loaded section. The constructor copies the lists and map into new
     * containers, so later changes to the caller's collections do not reach the cache, though the
     * channel and category objects are shared. cachedTime is the moment of construction.
     */
    public static class SectionData {
        public final List<LiveTVCategory>             categories;
        public final List<LiveTVChannel>              allChannelsBackup;
        public final Map<String, List<LiveTVChannel>> channelsByCategory;
        public final long                             cachedTime;

        public SectionData(List<LiveTVCategory>             categories,
                           List<LiveTVChannel>              allChannels,
                           Map<String, List<LiveTVChannel>> byCategory) {
            this.categories        = new ArrayList<>(categories);
            this.allChannelsBackup = new ArrayList<>(allChannels);
            this.channelsByCategory= new HashMap<>(byCategory);
            this.cachedTime        = System.currentTimeMillis();
        }
    }

    /**
     * Access-ordered LinkedHashMap (third argument true) that drops the least recently used entry
     * once size exceeds MAX_MEMORY_SECTIONS. The synchronized wrapper guards single calls;
     * iteration must hold the map's lock, as getLiveChannels does.
     */
    private static final Map<String, SectionData> memoryCache =
        Collections.synchronizedMap(new LinkedHashMap<String, SectionData>(
            MAX_MEMORY_SECTIONS, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, SectionData> eldest) {
                return size() > MAX_MEMORY_SECTIONS;
            }
        });

    public static SectionData getMemoryCache(String sectionKey) {
        return memoryCache.get(sectionKey);
    }

    /**
     * Tries the "<tab>_live" entry first, then the first entry whose key ends in "_live" with a
     * non-empty channel list. It returns a new list so callers cannot change the cache, or null
     * when nothing matches. Because the map is access-ordered, the direct lookup also marks that
     * entry as recently used.
     */
    public static List<LiveTVChannel> getLiveChannels(String tab) {
        synchronized (memoryCache) {
            if (tab != null && !tab.isEmpty()) {
                SectionData data = memoryCache.get(tab + "_live");
                if (data != null && data.allChannelsBackup != null && !data.allChannelsBackup.isEmpty()) {
                    return new ArrayList<>(data.allChannelsBackup);
                }
            }
            // Fallback: search any live tab
            for (Map.Entry<String, SectionData> entry : memoryCache.entrySet()) {
                if (entry.getKey() != null && entry.getKey().endsWith("_live")) {
                    SectionData data = entry.getValue();
                    if (data != null && data.allChannelsBackup != null && !data.allChannelsBackup.isEmpty()) {
                        return new ArrayList<>(data.allChannelsBackup);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Passing null skips the tab lookup and goes straight to the scan of all "_live" entries.
     */
    public static List<LiveTVChannel> getAnyCachedChannels() {
        return getLiveChannels(null);
    }

    /**
     * Incomplete data is ignored, so an empty load never replaces a good entry. Clearing before
     * put means the map holds at most one section at a time, below the limit of two.
     */
    public static void putMemoryCache(String sectionKey,
                                      List<LiveTVCategory>             categories,
                                      List<LiveTVChannel>              allChannels,
                                      Map<String, List<LiveTVChannel>> byCategory) {
        if (categories == null || categories.isEmpty() || 
            allChannels == null || allChannels.isEmpty() ||
            byCategory == null || byCategory.isEmpty()) {
            return;
        }
        memoryCache.clear();
        memoryCache.put(sectionKey, new SectionData(categories, allChannels, byCategory));
    }

    /**
     * Returns true only if all three collections are non-empty and the entry's age is within the
     * TTL. Otherwise any entry found is removed. Example: cached at time t and checked at t +
     * 86,400,001 ms, it is removed and false is returned.
     */
    public static boolean hasMemoryCache(String sectionKey) {
        SectionData data = memoryCache.get(sectionKey);

        if (data == null || data.categories == null || data.categories.isEmpty() ||
            data.allChannelsBackup == null || data.allChannelsBackup.isEmpty() ||
            data.channelsByCategory == null || data.channelsByCategory.isEmpty()) {
            if (data != null) memoryCache.remove(sectionKey);
            return false;
        }

        if (System.currentTimeMillis() - data.cachedTime > CACHE_TTL_MS) {
            memoryCache.remove(sectionKey);
            return false;
        }
        return true;
    }

    public static void clearMemoryCache() {
        memoryCache.clear();
    }

    // ─── File helpers ─────────────────────────────────────────────────────────

    public static String getPlaylistPrefix(String m3uUrl, String server, String username) {
        // An M3U URL takes priority and gives "m3u_" plus the absolute hash of the trimmed URL;
        // otherwise the prefix is "xc_" plus the absolute hash of "server_username". Example:
        // server "s", username "u" hashes "s_u".
        if (m3uUrl != null && !m3uUrl.isEmpty()) {
            return "m3u_" + Math.abs(m3uUrl.trim().hashCode());
        }
        String u = username != null ? username.trim() : "";
        String s = server   != null ? server.trim()   : "";
        return "xc_" + Math.abs((s + "_" + u).hashCode());
    }

    /**
     * The argument order is (username, server), the reverse of the three-argument form's last two
     * parameters.
     */
    public static String getPlaylistPrefix(String username, String server) {
        return getPlaylistPrefix(null, server, username);
    }

    public static boolean isFileExpired(File file) {
        // A null, missing or zero-length file counts as expired, so callers reload it instead of
        // reading empty content.
        if (file == null || !file.exists() || file.length() == 0) return true;
        return (System.currentTimeMillis() - file.lastModified()) > CACHE_TTL_MS;
    }

    public static void clearFileCache(Context context) {
        // The memory cache is cleared first, so in-memory sections are gone even if deleting files
        // fails.
        clearMemoryCache();
        try {
            File filesDir = context.getFilesDir();
            if (filesDir != null) {
                // In the files directory, only names matching "cache_*.json" or "cache_*.m3u" are
                // deleted.
                File[] filesInFilesDir = filesDir.listFiles((dir, name) -> 
                    name.startsWith("cache_") && (name.endsWith(".json") || name.endsWith(".m3u")));
                if (filesInFilesDir != null) {
                    for (File f : filesInFilesDir) {
                        f.delete();
                    }
                }
            }

            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                // In the cache directory, the same cache files plus every ".srt" file are deleted.
                File[] filesInCacheDir = cacheDir.listFiles((dir, name) -> 
                    (name.startsWith("cache_") && (name.endsWith(".json") || name.endsWith(".m3u"))) ||
                    name.endsWith(".srt"));
                if (filesInCacheDir != null) {
                    for (File f : filesInCacheDir) {
                        f.delete();
                    }
                }
            }

            // Every entry under cache/subtitles is deleted, but the directory itself stays.
            // File.delete does not remove non-empty subdirectories, and failed deletes are not
            // reported.
            File subDir = new File(cacheDir, "subtitles");
            if (subDir.exists() && subDir.isDirectory()) {
                File[] subFiles = subDir.listFiles();
                if (subFiles != null) {
                    for (File f : subFiles) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Stores a display label and an expired flag under "pl_exp_fmt_" and "pl_exp_state_" plus the
     * key; does nothing for a null context or empty key.
     */
    public static void setCachedPlaylistExpiry(Context context, String playlistKey,
                                               String expiryLabel, boolean isExpired) {
        if (context == null || playlistKey == null || playlistKey.isEmpty()) return;
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString("pl_exp_fmt_"   + playlistKey, expiryLabel)
                    .putBoolean("pl_exp_state_" + playlistKey, isExpired)
                    .apply();
        } catch (Exception ignored) {}
    }

    /**
     * Returns null when no label is stored or the input is unusable.
     */
    public static String getCachedPlaylistExpiry(Context context, String playlistKey) {
        if (context == null || playlistKey == null || playlistKey.isEmpty()) return null;
        try {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString("pl_exp_fmt_" + playlistKey, null);
        } catch (Exception e) { return null; }
    }

    /**
     * Defaults to false, meaning not expired, when nothing is stored or the input is unusable.
     */
    public static boolean getCachedPlaylistExpiredState(Context context, String playlistKey) {
        if (context == null || playlistKey == null || playlistKey.isEmpty()) return false;
        try {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean("pl_exp_state_" + playlistKey, false);
        } catch (Exception e) { return false; }
    }

    public static String getPlaylistKey(String serverUrl, String m3uUrl, String username) {
        if (serverUrl != null && !serverUrl.trim().isEmpty()) {
            return serverUrl.trim();
        }
        if (m3uUrl != null && !m3uUrl.trim().isEmpty()) {
            return (username != null ? username.trim() + "@" : "") + m3uUrl.trim();
        }
        return "default_playlist";
    }
}
