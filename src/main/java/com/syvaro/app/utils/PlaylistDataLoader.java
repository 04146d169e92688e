/*
 * Loads one section of a playlist (live channels, movies, series or another live mode), tries an
 * in-memory cache first, then files in the app's files or cache directory, then the network, and
 * reports through a Callback. For Xtream playlists it fetches a category list and an item list as
 * two separate JSON downloads; each download is written to a temporary file, renamed into place
 * and then read back from disk by a streaming JsonReader. M3U playlists are downloaded whole and
 * read line by line. A saved file is reused when it is under thirty minutes old or when there is
 * no active network, and a failed download falls back to any file still on disk. Progress
 * percentages are shared across phases: a download fills 0–50, parsing a fresh download fills
 * 50–100, and parsing a saved Xtream file fills 0–100.
 */
package com.syvaro.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.syvaro.app.LiveTVCategory;
import com.syvaro.app.LiveTVChannel;
import com.syvaro.app.network.ApiService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Centralized playlist data loading with optimized streaming, byte-level continuous progress,
 * and field-level bucket pre-allocation.
 */
public class PlaylistDataLoader {

    private static final String TAG = "PlaylistDataLoader";
    /**
     * Two worker threads, so at most two loads run at once and any further load waits in the
     * queue. An Xtream load can hold its thread for up to eight seconds while it waits for
     * categories.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(2);
    /**
     * Age is measured from the file's lastModified time. When the network is down, files older
     * than this are still used.
     */
    private static final long CACHE_EXPIRY_MS = 30 * 60 * 1000L; // 30 minutes

    public interface Callback {
        /**
         * percent runs from 0 to 100. indeterminate is true only for the early placeholder steps
         * at 10, 15 and 20.
         */
        void onProgress(String title, String message, int percent, boolean indeterminate);
        void onSuccess(List<LiveTVCategory> categories, List<LiveTVChannel> allChannels, Map<String, List<LiveTVChannel>> channelsByCategory);
        /**
         * A server refusal arrives as "AUTH_FAILED: " followed by a message, so callers can test
         * the prefix. Other failures carry a short description.
         */
        void onError(String error);
    }

    /**
     * Uses 1024-based units, and Locale.US keeps '.' as the decimal mark. Zero or negative input
     * reads "0 KB". For example, 1536 gives "1.5 KB" and 5242880 gives "5.00 MB".
     */
    public static String formatBytes(long bytes) {
        if (bytes <= 0) return "0 KB";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * A usable memory hit calls the callback synchronously on the caller's thread; every other
     * path reports from the executor or a download callback. A null categoryId means "live", so
     * memoryKey is the playlist prefix plus "_live" ("_live_catchup" for the catch-up lists).
     */
    public static void load(Context context, String playlistId, String xtreamUrl, String xtreamUsername, String xtreamPassword, String m3uUrl, String categoryId, boolean isCatchUpMode, Callback callback) {
        // Only "movies" and "series" change the Xtream endpoints. Every other id, such as
        // "sports", uses the live endpoints under its own cache files.
        String mode = categoryId != null ? categoryId : "live";
        String playlistKey = PlaylistCache.getPlaylistPrefix(m3uUrl, xtreamUrl, xtreamUsername);
        String memoryKey = playlistKey + "_" + mode + (isCatchUpMode ? "_catchup" : "");

        // Catch-up requests skip this lookup entirely and always go to file or network.
        if (!isCatchUpMode && PlaylistCache.hasMemoryCache(memoryKey)) {
            PlaylistCache.SectionData cached = PlaylistCache.getMemoryCache(memoryKey);
            // An entry with no categories or no channels counts as a miss, so an empty result is
            // loaded again on each call rather than served from memory.
            if (cached != null && cached.categories != null && !cached.categories.isEmpty()
                    && cached.allChannelsBackup != null && !cached.allChannelsBackup.isEmpty()) {
                callback.onProgress("Opening Live TV", "Channels ready", 100, false);
                callback.onSuccess(cached.categories, cached.allChannelsBackup, cached.channelsByCategory);
                return;
            }
        }

        // Xtream wins when both URLs are set. Everything below runs on a pool thread.
        executorService.execute(() -> {
            try {
                if (xtreamUrl != null && !xtreamUrl.isEmpty()) {
                    loadXtream(context, playlistId, xtreamUrl, xtreamUsername, xtreamPassword, categoryId, mode, playlistKey, memoryKey, isCatchUpMode, callback);
                } else if (m3uUrl != null && !m3uUrl.isEmpty()) {
                    loadM3U(context, playlistId, m3uUrl, mode, playlistKey, memoryKey, callback);
                } else {
                    callback.onError("No playlist URL found");
                }
            } catch (Throwable e) {
                // Catching Throwable also turns errors such as running out of memory on a huge
                // list into an onError call, instead of losing them on the worker thread.
                Log.e(TAG, "Fatal loading error", e);
                callback.onError("Failed to load playlist: " + e.getMessage());
            }
        });
    }

    private static void loadXtream(Context context, String playlistId, String url, String user, String pass, String categoryId, String mode, String playlistKey, String memoryKey, boolean isCatchUpMode, Callback callback) {
        boolean isVod = "movies".equals(categoryId);
        boolean isSeries = "series".equals(categoryId);
        String typeLabel = isVod ? "Movies" : (isSeries ? "Series" : "Live Channels");
        String typePlural = isVod ? "movies" : (isSeries ? "series" : "channels");

        // Categories are read first because their ids are needed to total the items read in the
        // next step.
        callback.onProgress("Loading " + typeLabel, "Reading playlist categories", 10, true);

        // The name includes both mode and playlist key, so each section of each playlist has its
        // own category file.
        String catCacheFileName = "cache_cats_" + mode + "_" + playlistKey + ".json";
        boolean isCatExpired = isFileCacheExpired(context, catCacheFileName);
        boolean networkAvailable = isNetworkAvailable(context);

        List<LiveTVCategory> categories = new ArrayList<>();

        InputStream catStream = null;
        // The saved file is bypassed only when it is both expired and the network is up. A missing
        // file makes getFileCacheStream return null, which also leads to the download.
        boolean shouldSkipCatCache = isCatExpired && networkAvailable;
        if (!shouldSkipCatCache) {
            catStream = getFileCacheStream(context, catCacheFileName);
        }
        if (catStream != null) {
            categories = parseCategories(catStream, categoryId, isCatchUpMode, playlistId, context);
        } else {
            // One-element arrays let the anonymous callback hand results back to this thread.
            // catHolder starts as an empty list, so a wait that times out continues with no
            // categories.
            final List[] catHolder = {new ArrayList<LiveTVCategory>()};
            final Object catLock = new Object();
            final boolean[] catDone = {false};

            ApiService.StreamApiCallback catCallback = new ApiService.StreamApiCallback() {
                @Override public void onSuccess(String d) {}

                @Override
                public void onSuccessStream(InputStream is) {
                    onSuccessStream(is, -1);
                }

                @Override
                public void onSuccessStream(InputStream is, long contentLength) {
                    // The response is saved first and then parsed from the saved copy, so the file
                    // and the parsed list always match. streamToFile closes the network stream on
                    // every path.
                    boolean saved = streamToFile(context, is, catCacheFileName, contentLength);
                    // When saving fails, catHolder keeps its empty list.
                    if (saved) {
                        InputStream savedStream = getFileCacheStream(context, catCacheFileName);
                        if (savedStream != null) {
                            catHolder[0] = parseCategories(savedStream, categoryId, isCatchUpMode, playlistId, context);
                        }
                    }
                    // catHolder is written before this block, so a waiter that sees catDone set
                    // under the same lock also sees the parsed list.
                    synchronized (catLock) {
                        catDone[0] = true;
                        catLock.notifyAll();
                    }
                }

                @Override
                public void onError(String e) {
                    // On a network error, any saved file is used, however old.
                    InputStream fallback = getFileCacheStream(context, catCacheFileName);
                    if (fallback != null) {
                        catHolder[0] = parseCategories(fallback, categoryId, isCatchUpMode, playlistId, context);
                    }
                    synchronized (catLock) {
                        catDone[0] = true;
                        catLock.notifyAll();
                    }
                }
            };

            if (isVod) {
                ApiService.getXtreamVODCategories(url, user, pass, catCallback);
            } else if (isSeries) {
                ApiService.getXtreamSeriesCategories(url, user, pass, catCallback);
            } else {
                ApiService.getXtreamCategories(url, user, pass, catCallback);
            }

            // Wait at most one 8 second period for the categories; only an interrupt restarts the wait
            synchronized (catLock) {
                while (!catDone[0]) {
                    try {
                        catLock.wait(8000);
                    } catch (InterruptedException ignored) {
                        continue;
                    }
                    break;
                }
            }
            // A callback that finishes after the timeout replaces catHolder[0] but not this
            // reference, so its categories are not used for this load. Its file is still saved for
            // later loads.
            categories = catHolder[0];
        }

        String chCacheFileName = "cache_all_channels_" + mode + "_" + playlistKey + ".json";
        boolean isChExpired = isFileCacheExpired(context, chCacheFileName);
        // Measured before any download. It serves as the progress total when a saved file is
        // parsed, including the fallback paths below.
        long chContentLength = getFileCacheLength(context, chCacheFileName);
        // Both names are passed on so that a refusal answer deletes both files.
        String[] cacheFiles = {catCacheFileName, chCacheFileName};

        InputStream chStream = null;
        // Decided independently of the category file, so categories may come from disk while items
        // are downloaded, or the other way round.
        boolean shouldSkipChCache = isChExpired && networkAvailable;
        if (!shouldSkipChCache) {
            chStream = getFileCacheStream(context, chCacheFileName);
        }
        if (chStream != null) {
            callback.onProgress("Opening " + typeLabel, "Reading saved items from local storage", 25, false);
            // fromCache=true makes parse progress span the full 0–100.
            parseAndFinishXtreamChannels(context, chStream, categories, url, user, pass, isVod, isSeries, chContentLength, true, typeLabel, typePlural, memoryKey, cacheFiles, callback);
        } else {
            callback.onProgress("Downloading " + typeLabel, "Connecting to playlist server", 15, true);

            // The anonymous callback needs an effectively final reference.
            final List<LiveTVCategory> finalCategories = categories;
            ApiService.StreamApiCallback chCallback = new ApiService.StreamApiCallback() {
                @Override public void onSuccess(String d) {}

                @Override
                public void onSuccessStream(InputStream is) {
                    onSuccessStream(is, -1);
                }

                @Override
                public void onSuccessStream(InputStream is, long contentLength) {
                    // This call reports the download as 0–50 percent.
                    boolean dlOk = streamToFileWithProgress(context, is, chCacheFileName, contentLength, typeLabel, callback);
                    if (dlOk) {
                        // Uses the real size of the written file, so parse progress has a true
                        // total even when the server sent no length (contentLength -1).
                        long actualLength = getFileCacheLength(context, chCacheFileName);
                        InputStream saved = getFileCacheStream(context, chCacheFileName);
                        if (saved != null) {
                            // The return keeps the fallback below from parsing a second time.
                            parseAndFinishXtreamChannels(context, saved, finalCategories, url, user, pass, isVod, isSeries, actualLength, false, typeLabel, typePlural, memoryKey, cacheFiles, callback);
                            return;
                        }
                    }
                    // Reached when the save or the reread failed. Whatever file remains is parsed,
                    // with the length measured before the download.
                    InputStream fallback = getFileCacheStream(context, chCacheFileName);
                    if (fallback != null) {
                        parseAndFinishXtreamChannels(context, fallback, finalCategories, url, user, pass, isVod, isSeries, chContentLength, true, typeLabel, typePlural, memoryKey, cacheFiles, callback);
                    } else {
                        callback.onError("Failed to download or parse channels");
                    }
                }

                @Override
                public void onError(String e) {
                    InputStream fallback = getFileCacheStream(context, chCacheFileName);
                    if (fallback != null) {
                        parseAndFinishXtreamChannels(context, fallback, finalCategories, url, user, pass, isVod, isSeries, chContentLength, true, typeLabel, typePlural, memoryKey, cacheFiles, callback);
                    } else if (e != null && e.startsWith("AUTH_FAILED")) {
                        callback.onError(e);
                    } else {
                        callback.onError("Connection error: " + e);
                    }
                }
            };

            if (isVod) {
                ApiService.getXtreamVODStreams(url, user, pass, "", chCallback);
            } else if (isSeries) {
                ApiService.getXtreamSeries(url, user, pass, "", chCallback);
            } else {
                ApiService.getXtreamChannels(url, user, pass, "", chCallback);
            }
        }
    }

    /**
     * Highly optimized JSON streaming parser to process massive IPTV lists efficiently.
     */
    private static void parseAndFinishXtreamChannels(Context context, InputStream is, List<LiveTVCategory> categories, String url, String user, String pass, boolean isVod, boolean isSeries, long contentLength, boolean fromCache, String typeLabel, String typePlural, String memoryKey, String[] cacheFiles, Callback callback) {
        // CountingInputStream counts bytes as the InputStreamReader pulls them in chunks, so the
        // count runs somewhat ahead of the exact parse position. This is close enough for a
        // percentage.
        try {
            CountingInputStream cis = new CountingInputStream(is);
            Map<String, Integer> categoryTotals = new HashMap<>();
            Map<String, List<LiveTVChannel>> channelsByCategory = new HashMap<>();
            // Maps each category id string to its first instance, so all items of one category
            // share a single String instead of holding one copy each.
            Map<String, String> categoryIdCache = new HashMap<>(512);
            // The large initial capacity avoids repeated array growth on big lists.
            List<LiveTVChannel> allChannels = new ArrayList<>(25000);
            long lastProgressUpdate = 0;
            // Sequential numbers for items that lack a positive "num".
            int nextCh = 1;

            String defContainerExt = isVod ? "mp4" : "ts";
            String defaultType = isVod ? "VOD" : (isSeries ? "SERIES" : "HD");

            // Series favourites live in their own preferences file. Live and movie items share
            // "favorites".
            SharedPreferences favPrefs = context.getSharedPreferences(isSeries ? "series_favorites" : "favorites", Context.MODE_PRIVATE);
            // A single getAll snapshot is read once and then looked up by stream id for every
            // item.
            Map<String, ?> allFavs = favPrefs != null ? favPrefs.getAll() : null;

            JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(cis, StandardCharsets.UTF_8), 65536));

            // A top-level object instead of an array is always treated as a refusal, whatever it
            // contains. Its fields only choose the message text. For example,
            // {"user_info":{"auth":0}} gives "AUTH_FAILED: Authentication failed (auth: 0)".
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                String serverMessage = "Authentication failed: Invalid username or password";
                try {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if ("message".equalsIgnoreCase(name)) {
                            serverMessage = safeReadString(reader);
                        } else if ("user_info".equalsIgnoreCase(name) && reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String subName = reader.nextName();
                                if ("auth".equalsIgnoreCase(subName)) {
                                    try {
                                        // Fields are handled in stream order, so a "message" that
                                        // comes after auth 0 replaces this text.
                                        if (reader.nextInt() == 0) serverMessage = "Authentication failed (auth: 0)";
                                    } catch (Exception e) { reader.skipValue(); }
                                } else if ("message".equalsIgnoreCase(subName)) {
                                    serverMessage = safeReadString(reader);
                                } else reader.skipValue();
                            }
                            reader.endObject();
                        } else reader.skipValue();
                    }
                    reader.endObject();
                } catch (Exception ignored) {}
                try { reader.close(); cis.close(); } catch (Exception ignored) {}
                // A refused answer is not kept, so the next load asks the server again.
                for (String file : cacheFiles) context.deleteFile(file);
                callback.onError("AUTH_FAILED: " + serverMessage);
                return;
            }

            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String name = "Content";
                // Every item starts from these defaults, and a missing or null field keeps them.
                String sid = "", category_id = "", sicon = "", containerExt = defContainerExt, epgChannelId = "";
                int tvArchive = 0, tvArchiveDuration = 0, num = 0;
                long addedTimestamp = 0;

                while (reader.hasNext()) {
                    String fieldName = reader.nextName();
                    // Null values are skipped before the switch so that typed reads such as
                    // nextInt never see them.
                    if (reader.peek() == JsonToken.NULL) { reader.skipValue(); continue; }
                    switch (fieldName) {
                        // The two spellings map to the same field, and whichever appears later in
                        // the object wins. stream_id and series_id behave the same way.
                        case "name": case "title": name = safeReadString(reader); break;
                        case "stream_id": case "series_id": sid = safeReadString(reader); break;
                        case "category_id":
                            category_id = safeReadString(reader);
                            String cachedCat = categoryIdCache.get(category_id);
                            // The cached instance replaces the freshly read string.
                            if (cachedCat == null) { categoryIdCache.put(category_id, category_id); } else { category_id = cachedCat; }
                            break;
                        case "stream_icon": case "cover": case "cover_big": case "backdrop_path": case "movie_image":
                            // The first non-empty image field in stream order is kept. An empty
                            // value leaves the slot open for a later field.
                            String icon = safeReadString(reader); if (sicon.isEmpty()) sicon = icon; break;
                        case "container_extension":
                            String ext = safeReadString(reader);
                            // Known extensions are stored in lowercase, any other non-empty value
                            // is kept as given, and an empty value keeps the mp4 or ts default.
                            if ("mp4".equalsIgnoreCase(ext)) containerExt = "mp4";
                            else if ("mkv".equalsIgnoreCase(ext)) containerExt = "mkv";
                            else if ("ts".equalsIgnoreCase(ext)) containerExt = "ts";
                            else if (!ext.isEmpty()) containerExt = ext;
                            break;
                        // JsonReader.nextInt also accepts numeric strings such as "1". A
                        // non-numeric value throws and ends the whole parse in the outer catch.
                        case "tv_archive": tvArchive = reader.nextInt(); break;
                        case "tv_archive_duration": tvArchiveDuration = reader.nextInt(); break;
                        case "epg_channel_id": epgChannelId = safeReadString(reader); break;
                        case "num":
                            // If both the numeric read and the string read fail, num stays 0 and
                            // the item takes the next sequential number.
                            try { num = reader.nextInt(); } catch (Exception e) { try { num = Integer.parseInt(safeReadString(reader)); } catch (Exception ex) {} }
                            break;
                        case "added": case "last_modified":
                            // Decimal or non-numeric values leave the timestamp at 0.
                            try { addedTimestamp = Long.parseLong(safeReadString(reader)); } catch (Exception e2) {} break;
                        default: reader.skipValue(); break;
                    }
                }
                reader.endObject();

                // Items with no category_id are counted under the empty string.
                categoryTotals.put(category_id, categoryTotals.getOrDefault(category_id, 0) + 1);
                LiveTVChannel ch = new LiveTVChannel(name, defaultType, 0);
                // For example, nums of 0, 0 and 7 give channel numbers 1, 2 and 7. The counter
                // advances only for unnumbered items, so it can repeat a server-given number.
                ch.channelNumber = num > 0 ? num : nextCh++;
                ch.streamId = sid;
                ch.streamIcon = sicon.isEmpty() ? null : sicon;
                ch.categoryId = category_id;
                ch.containerExtension = containerExt;
                ch.tvArchive = tvArchive;
                ch.tvArchiveDuration = tvArchiveDuration;
                ch.epgChannelId = epgChannelId;
                ch.addedTimestamp = addedTimestamp;

                if (allFavs != null && allFavs.containsKey(ch.streamId)) {
                    Object favVal = allFavs.get(ch.streamId);
                    // A stored Boolean is used as is. A stored value of any other type still marks
                    // the item as a favourite.
                    ch.isFavorite = (favVal instanceof Boolean) ? (Boolean) favVal : true;
                }

                allChannels.add(ch);
                // Per-category lists keep stream order and hold the same objects as allChannels.
                List<LiveTVChannel> catList = channelsByCategory.get(category_id);
                if (catList == null) { catList = new ArrayList<>(32); channelsByCategory.put(category_id, catList); }
                catList.add(ch);

                long now = System.currentTimeMillis();
                // Progress is sent at most about every 100 ms, to avoid one callback per item on
                // lists with tens of thousands of entries.
                if (now - lastProgressUpdate >= 100) {
                    long streamed = cis.getBytesRead();
                    int count = allChannels.size();
                    String sizeStr = formatBytes(streamed);

                    if (contentLength > 0) {
                        // The multiply comes before the divide to keep integer precision. For
                        // example, 30 MB streamed of 60 MB is 50%. A fresh download reports 50 +
                        // 25 = 75, while a saved file reports 50.
                        int actualPercent = (int) Math.min(100, Math.max(0, (streamed * 100) / contentLength));
                        String totalStr = formatBytes(contentLength);
                        int mappedPct = fromCache ? actualPercent : (50 + (actualPercent / 2));
                        String title = fromCache ? ("Opening " + typeLabel) : ("Processing " + typeLabel);
                        String subMsg = String.format(Locale.US, "Loaded %,d %s \u2022 %s / %s (%d%%)", count, typePlural, sizeStr, totalStr, actualPercent);
                        callback.onProgress(title, subMsg, mappedPct, false);
                    } else {
                        String subMsg = String.format(Locale.US, "Loaded %,d %s \u2022 %s", count, typePlural, sizeStr);
                        // Without a known total, a fixed 75 is shown.
                        callback.onProgress("Processing " + typeLabel, subMsg, 75, false);
                    }
                    lastProgressUpdate = now;
                }
            }
            reader.endArray(); reader.close(); cis.close();

            int totalCount = allChannels.size();
            for (LiveTVCategory cat : categories) {
                // Categories with no matching items keep the 0 set in parseCategories. Items whose
                // category_id matches no category still appear in allChannels and
                // channelsByCategory.
                if (categoryTotals.containsKey(cat.categoryId)) cat.total = categoryTotals.get(cat.categoryId);
                if ("recent_movies".equals(cat.categoryId) || "recent_series".equals(cat.categoryId)) {
                    // The recent pseudo-categories show up to 100 of all items. For example, 25000
                    // movies show 100 and 40 movies show 40.
                    cat.total = Math.min(100, totalCount);
                }
            }

            // Total size comes from the counting stream, which has been read to the end.
            String finalTotalSize = formatBytes(cis.getBytesRead());
            String donePercent = String.format(Locale.US, "Loaded %,d %s \u2022 %s (100%%)", totalCount, typePlural, finalTotalSize);
            callback.onProgress("Opening " + typeLabel, donePercent, 100, false);

            // The memory entry is stored before onSuccess, so a load started from inside onSuccess
            // already gets the memory hit.
            PlaylistCache.putMemoryCache(memoryKey, categories, allChannels, channelsByCategory);
            callback.onSuccess(categories, allChannels, channelsByCategory);

        } catch (Exception e) {
            // On a parse error nothing is cached in memory, and the loading screen gets an error
            // instead of 100%.
            try { is.close(); } catch (Exception ignored) {}
            Log.e(TAG, "parseAndFinishXtreamChannels error", e);
            callback.onError("Parsing failed: " + e.getMessage());
        }
    }

    /**
     * Returns an empty list for a refusal object and, after logging, a list of whatever was read
     * before any error. Errors are never reported through the Callback.
     */
    private static List<LiveTVCategory> parseCategories(InputStream is, String categoryId, boolean isCatchUpMode, String playlistId, Context context) {
        List<LiveTVCategory> categories = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 65536);
            JsonReader jsonReader = new JsonReader(reader);

            // The same refusal is detected again, and reported, when the item list is parsed.
            if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                try { jsonReader.close(); is.close(); } catch (Exception ignored) {}
                return categories;
            }

            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                jsonReader.beginObject();
                String catName = "", catId = "";
                while (jsonReader.hasNext()) {
                    String fieldName = jsonReader.nextName();
                    if (jsonReader.peek() == JsonToken.NULL) { jsonReader.skipValue(); continue; }
                    switch (fieldName) {
                        // Category names pass through decodeEPGString, so Base64-looking names are
                        // shown decoded.
                        case "category_name": catName = decodeEPGString(safeReadString(jsonReader)); break;
                        case "category_id": catId = safeReadString(jsonReader); break;
                        default: jsonReader.skipValue(); break;
                    }
                }
                jsonReader.endObject();

                // Keeps only categories whose lowercase name contains one of these substrings. For
                // example, "Football UK" is kept and "News" is dropped.
                if ("sports".equals(categoryId)) {
                    String lower = catName.toLowerCase(Locale.US);
                    boolean isSportRelated = lower.contains("sport") || lower.contains("cricket") ||
                            lower.contains("foot") || lower.contains("ball") ||
                            lower.contains("bein") || lower.contains("espn") ||
                            lower.contains("sky") || lower.contains("star") ||
                            lower.contains("sony");
                    if (!isSportRelated) continue;
                }

                // The total stays 0 until the item parse fills it in.
                LiveTVCategory cat = new LiveTVCategory(catName, 0, false);
                cat.categoryId = catId;
                categories.add(cat);
            }
            jsonReader.endArray(); jsonReader.close(); is.close();

            // Added after the loop at index 0 so it is listed first. A parse error jumps past
            // this, so a failed parse returns no pseudo-category. Catch-up live lists get none.
            if ("movies".equals(categoryId)) {
                LiveTVCategory recent = new LiveTVCategory("Recently Added", 0, false);
                recent.categoryId = "recent_movies";
                categories.add(0, recent);
            } else if ("series".equals(categoryId)) {
                LiveTVCategory recent = new LiveTVCategory("Recently Added", 0, false);
                recent.categoryId = "recent_series";
                categories.add(0, recent);
            } else if (!isCatchUpMode) {
                LiveTVCategory recent = new LiveTVCategory("Recently Watched", 0, false);
                recent.categoryId = "recent_live";
                categories.add(0, recent);
            }

        } catch (Exception e) { try { is.close(); } catch (Exception ignored) {} Log.e(TAG, "parseCategories error", e); }
        return categories;
    }

    private static void loadM3U(Context context, String playlistId, String url, String mode, String playlistKey, String memoryKey, Callback callback) {
        callback.onProgress("Loading Playlist", "Reading M3U playlist", 20, true);

        // The name depends only on the playlist key, so every mode reads the same M3U file.
        String fileName = "cache_m3u_" + playlistKey + ".m3u";
        boolean isExpired = isFileCacheExpired(context, fileName);
        boolean networkAvailable = isNetworkAvailable(context);

        InputStream cachedStream = null;
        boolean shouldSkipCache = isExpired && networkAvailable;
        if (!shouldSkipCache) {
            cachedStream = getFileCacheStream(context, fileName);
        }
        if (cachedStream != null) {
            parseM3UAndFinish(context, cachedStream, memoryKey, callback);
        } else {
            ApiService.downloadM3U(url, new ApiService.StreamApiCallback() {
                @Override public void onSuccess(String d) {}

                @Override
                public void onSuccessStream(InputStream is) {
                    onSuccessStream(is, -1);
                }

                @Override
                public void onSuccessStream(InputStream is, long contentLength) {
                    // Unlike the Xtream item download, this saves without progress, so the 20%
                    // indeterminate step stays until the result arrives.
                    boolean dlOk = streamToFile(context, is, fileName, contentLength);
                    if (dlOk) {
                        InputStream saved = getFileCacheStream(context, fileName);
                        if (saved != null) {
                            parseM3UAndFinish(context, saved, memoryKey, callback);
                            return;
                        }
                    }
                    // Reached when saving or rereading failed. Any older saved file is used
                    // instead.
                    InputStream fallback = getFileCacheStream(context, fileName);
                    if (fallback != null) parseM3UAndFinish(context, fallback, memoryKey, callback);
                    else callback.onError("M3U download failed");
                }

                @Override
                public void onError(String e) {
                    InputStream fallback = getFileCacheStream(context, fileName);
                    if (fallback != null) parseM3UAndFinish(context, fallback, memoryKey, callback);
                    else callback.onError("M3U connection error: " + e);
                }
            });
        }
    }

    /**
     * An #EXTINF line sets the pending name, logo and group, and the next non-empty line that is
     * not a comment is taken as that entry's URL. Categories are created in first-seen order.
     */
    private static void parseM3UAndFinish(Context context, InputStream is, String memoryKey, Callback callback) {
        try {
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8), 65536);
            List<LiveTVCategory> categories = new ArrayList<>();
            List<LiveTVChannel> allChannels = new ArrayList<>();
            Map<String, List<LiveTVChannel>> channelsByCategory = new HashMap<>();
            Map<String, LiveTVCategory> categoryMap = new HashMap<>();

            String line, currentGroup = "ALL", currentName = "", currentLogo = "";
            int nextCh = 1;
            while ((line = reader.readLine()) != null) {
                // Removes byte-order marks anywhere in the line, not only at the start of the
                // file.
                line = line.replace("\uFEFF", "").trim();
                if (line.startsWith("#EXTINF:")) {
                    currentName = extractM3uAttr(line, "tvg-name");
                    // Without tvg-name, the text after the last comma is used. For example,
                    // #EXTINF:-1 group-title="News",News 24 gives the name "News 24" in group
                    // "News".
                    if (currentName.isEmpty()) {
                        int ci = line.lastIndexOf(',');
                        if (ci >= 0 && ci < line.length() - 1) currentName = line.substring(ci + 1).trim();
                    }
                    currentLogo = extractM3uAttr(line, "tvg-logo");
                    currentGroup = extractM3uAttr(line, "group-title");
                    // An #EXTINF line without group-title files the entry under "General".
                    if (currentGroup.isEmpty()) currentGroup = "General";
                } else if (!line.startsWith("#") && !line.isEmpty()) {
                    // A URL with no preceding #EXTINF keeps the reset values: group "ALL" and the
                    // name "Channel N", where N is its number.
                    if (currentName.isEmpty()) currentName = "Channel " + nextCh;
                    LiveTVChannel channel = new LiveTVChannel(currentName, "HD", 0);
                    channel.streamUrl = line;
                    channel.streamIcon = currentLogo.isEmpty() ? null : currentLogo;
                    channel.categoryId = currentGroup;
                    channel.channelNumber = nextCh++;
                    allChannels.add(channel);

                    if (!categoryMap.containsKey(currentGroup)) {
                        LiveTVCategory cat = new LiveTVCategory(currentGroup, 0, false);
                        cat.categoryId = currentGroup;
                        categoryMap.put(currentGroup, cat);
                        categories.add(cat);
                    }
                    // The total is counted as entries arrive, so it always equals that group's
                    // list size.
                    categoryMap.get(currentGroup).total++;

                    List<LiveTVChannel> catList = channelsByCategory.get(currentGroup);
                    if (catList == null) { catList = new ArrayList<>(); channelsByCategory.put(currentGroup, catList); }
                    catList.add(channel);
                    // Pending values are reset after each URL so that one entry's attributes never
                    // carry over to the next.
                    currentGroup = "ALL"; currentName = ""; currentLogo = "";
                }
            }
            reader.close(); is.close();
            PlaylistCache.putMemoryCache(memoryKey, categories, allChannels, channelsByCategory);
            callback.onSuccess(categories, allChannels, channelsByCategory);
        } catch (Exception e) {
            Log.e(TAG, "parseM3UAndFinish error", e); callback.onError("M3U parsing failed: " + e.getMessage());
        }
    }

    private static String extractM3uAttr(String line, String attr) {
        // Matching is case-sensitive and takes the first occurrence. An empty value or a missing
        // closing quote yields "".
        String key = attr + "=\"";
        int idx = line.indexOf(key);
        if (idx >= 0) {
            int start = idx + key.length(); int end = line.indexOf("\"", start);
            if (end > start) return line.substring(start, end).trim();
        }
        return "";
    }

    private static boolean streamToFileWithProgress(Context context, InputStream is, String fileName, long contentLength, String typeLabel, Callback callback) {
        // Data goes to a .tmp file, and the real file is replaced only after a complete, non-empty
        // write, so an interrupted download never leaves a partial cache file.
        File file = new File(context.getFilesDir(), fileName);
        File temp = new File(context.getFilesDir(), fileName + ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(temp);
            byte[] buffer = new byte[65536];
            int len; long totalBytesRead = 0, lastUpdate = 0;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len); totalBytesRead += len;
                long now = System.currentTimeMillis();
                if (now - lastUpdate >= 100) {
                    String savedSizeStr = formatBytes(totalBytesRead);
                    if (contentLength > 0) {
                        int percent = (int) Math.min(100, Math.max(0, (totalBytesRead * 100) / contentLength));
                        String totalSizeStr = formatBytes(contentLength);
                        // Halving keeps the download within 0–50. The parse of the fresh file
                        // fills 50–100.
                        callback.onProgress("Downloading " + typeLabel, String.format(Locale.US, "Downloading \u2022 %s / %s (%d%%)", savedSizeStr, totalSizeStr, percent), percent / 2, false);
                    } else {
                        // An unknown size is measured against a nominal 20 MB and capped at 96.
                        // For example, 10 MB received shows 50, which is reported as 25 after
                        // halving.
                        int estPercent = (int) Math.min(96, Math.max(0, (totalBytesRead * 100) / (20 * 1024 * 1024)));
                        callback.onProgress("Downloading " + typeLabel, String.format(Locale.US, "Downloading \u2022 %s received", savedSizeStr), estPercent / 2, false);
                    }
                    lastUpdate = now;
                }
            }
            fos.flush(); fos.close(); fos = null;
            // An empty response returns false and leaves any existing file untouched.
            if (totalBytesRead <= 0) return false;
            // The old file is deleted first, and the rename's result decides success.
            if (file.exists()) file.delete(); return temp.renameTo(file);
        } catch (Exception e) { Log.e(TAG, "streamToFileWithProgress error", e); return false; }
        finally { try { if (fos != null) fos.close(); } catch (Exception ignored) {} try { is.close(); } catch (Exception ignored) {} }
    }

    private static boolean streamToFile(Context context, InputStream is, String fileName, long contentLength) {
        File file = new File(context.getFilesDir(), fileName);
        File temp = new File(context.getFilesDir(), fileName + ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(temp);
            byte[] buffer = new byte[65536];
            int len; long totalBytesRead = 0;
            // The same temporary-file scheme as streamToFileWithProgress, without progress
            // reports.
            while ((len = is.read(buffer)) != -1) { fos.write(buffer, 0, len); totalBytesRead += len; }
            fos.flush(); fos.close(); fos = null;
            if (totalBytesRead <= 0) return false;
            if (file.exists()) file.delete(); return temp.renameTo(file);
        } catch (Exception e) { Log.e(TAG, "streamToFile error", e); return false; }
        finally { try { if (fos != null) fos.close(); } catch (Exception ignored) {} try { is.close(); } catch (Exception ignored) {} }
    }

    private static InputStream getFileCacheStream(Context context, String fileName) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            // The files directory is checked first, then the cache directory.
            if (!file.exists()) file = new File(context.getCacheDir(), fileName);
            // An empty file counts as absent. The caller must close the returned stream.
            if (file.exists() && file.length() > 0) return new BufferedInputStream(new FileInputStream(file), 65536);
        } catch (Exception ignored) {} return null;
    }

    private static boolean isFileCacheExpired(Context context, String fileName) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            if (!file.exists()) file = new File(context.getCacheDir(), fileName);
            // For example, a file modified 31 minutes ago is expired and one modified 29 minutes
            // ago is not. A missing file counts as expired.
            if (file.exists()) return (System.currentTimeMillis() - file.lastModified() > CACHE_EXPIRY_MS);
        } catch (Exception ignored) {} return true;
    }

    private static long getFileCacheLength(Context context, String fileName) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            if (!file.exists()) file = new File(context.getCacheDir(), fileName);
            // Returns 0 when the file is missing, which makes later progress use the
            // unknown-length branch.
            if (file.exists()) return file.length();
        } catch (Exception ignored) {} return 0;
    }

    private static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any failure counts as offline, which lets saved files be used at any age.
            if (cm == null) return false; NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception ignored) {} return false;
    }

    private static String safeReadString(JsonReader reader) throws java.io.IOException {
        // Converts any scalar to text: 123 gives "123" and true gives "true". Nested arrays and
        // objects are skipped and give "", which keeps the reader positioned for the next field.
        JsonToken peek = reader.peek();
        if (peek == JsonToken.NULL) { reader.skipValue(); return ""; }
        else if (peek == JsonToken.BOOLEAN) return String.valueOf(reader.nextBoolean());
        else if (peek == JsonToken.NUMBER || peek == JsonToken.STRING) return reader.nextString();
        else { reader.skipValue(); return ""; }
    }

    /**
     * Only text that fully matches the Base64 pattern, is at least 4 characters long and has no
     * spaces is decoded. A 4-character name such as "News" is kept unless it contains '=', '+' or
     * '/'. A decode that fails, is empty, holds a NUL character or is not valid UTF-8 (a plain
     * name such as "Football" fits the pattern) returns the input unchanged.
     */
    public static String decodeEPGString(String text) {
        if (text == null || text.isEmpty()) return "";
        try {
            String trimmed = text.trim();
            if (trimmed.length() >= 4 && !trimmed.contains(" ") && trimmed.matches("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$")) {
                if (trimmed.length() > 4 || trimmed.contains("=") || trimmed.contains("+") || trimmed.contains("/")) {
                    byte[] decodedBytes = Base64.decode(trimmed, Base64.DEFAULT);
                    String decodedStr = new String(decodedBytes, StandardCharsets.UTF_8);
                    if (!decodedStr.isEmpty() && !decodedStr.contains("\0") && !decodedStr.contains("\uFFFD")) return decodedStr;
                }
            }
        } catch (Exception ignored) {} return text;
    }

    /**
     * FilterInputStream.read(byte[]) calls the three-argument read below, so overriding both of
     * these is enough to count each byte once. Bytes passed over by skip are not counted.
     */
    private static class CountingInputStream extends FilterInputStream {
        private long bytesRead = 0;
        CountingInputStream(InputStream in) { super(in); }
        @Override public int read() throws IOException { int res = super.read(); if (res != -1) bytesRead++; return res; }
        @Override public int read(byte b[], int off, int len) throws IOException { int res = super.read(b, off, len); if (res != -1) bytesRead += res; return res; }
        long getBytesRead() { return bytesRead; }
    }
}
