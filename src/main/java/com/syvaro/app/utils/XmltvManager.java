/*
 * Downloads an XMLTV programme guide for one playlist, keeps it as a disk file and as in-memory
 * maps, and answers per-channel lookups from those maps. loadEpgAsync does its work on a single
 * background thread. It reuses a disk file younger than eight hours, or else calls
 * downloadXmltvToFile. parseXmltvFile then streams the file, keeps only programmes near the
 * current time, replaces the contents of the three maps and calls notifyLoaded, which posts the
 * channel count to listeners on the main thread. getProgramsForChannel and getEpgListingsJson
 * return null until a parse has succeeded, and normalizeChannelName builds the shared keys that
 * let playlist names match guide channels.
 */
package com.syvaro.app.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.syvaro.app.network.ApiService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;

/**
 * Background EPG Manager to download, parse, and cache XMLTV guide listings.
 * Incorporates compression detection, memory-friendly streaming parse, memory caching,
 * and normalization mapping.
 */
public class XmltvManager {
    private static final String TAG = "XmltvManager";
    private static volatile XmltvManager instance;
    private final Context context;
    /**
     * One worker thread runs loads in order, so the parse is the only writer of the maps and of
     * the per-channel lists.
     */
    private final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    // Caching constants
    private static final long CACHE_MAX_AGE_MS = 8 * 60 * 60 * 1000; // 8 hours disk cache freshness
    /**
     * Both products fit in an int before widening to long (14,400,000 and 86,400,000 ms). A
     * programme is kept if it ends after now minus 4 hours and starts before now plus 24 hours.
     */
    private static final long TIME_WINDOW_PAST_MS = 4 * 60 * 60 * 1000; // Keep 4 hours in past
    private static final long TIME_WINDOW_FUTURE_MS = 24 * 60 * 60 * 1000; // Keep 24 hours in future

    // Memory caches thread-safe
    private final Map<String, List<EpgProgram>> programmesByChannelId = new ConcurrentHashMap<>();
    /**
     * Keys are normalized display names and normalized XMLTV ids; values are raw XMLTV channel
     * ids. When two channels normalize to the same key, the one parsed later overwrites the
     * earlier one.
     */
    private final Map<String, String> normalizedKeyToChannelId = new ConcurrentHashMap<>();
    /**
     * Holds the last display-name seen for each XMLTV channel id.
     */
    private final Map<String, String> channelDisplayNames = new ConcurrentHashMap<>();

    /**
     * These flags are volatile because callers read them on their own threads while the worker
     * thread writes them.
     */
    private volatile boolean isLoaded = false;
    private volatile boolean isLoading = false;
    /**
     * Also forms part of the disk cache file name, so each playlist gets its own file; a null
     * playlist id becomes "default".
     */
    private String currentActivePlaylistId = "";

    /**
     * Changed only inside the synchronized add and remove methods; notifyLoaded iterates over a
     * copy.
     */
    private final List<OnEpgLoadedListener> listeners = new java.util.ArrayList<>();

    public interface OnEpgLoadedListener {
        void onEpgLoaded(int channelsLoaded);
    }

    private XmltvManager(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile instance field. Only the application context is
     * stored, so the singleton never holds on to the caller's own context.
     */
    public static XmltvManager getInstance(Context context) {
        if (instance == null) {
            synchronized (XmltvManager.class) {
                if (instance == null) {
                    instance = new XmltvManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Duplicates are ignored. A listener added after a successful load is sent the current channel
     * count at once, through the main thread like every other callback.
     */
    public synchronized void addListener(OnEpgLoadedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            if (isLoaded) {
                int size = programmesByChannelId.size();
                mainHandler.post(() -> listener.onEpgLoaded(size));
            }
        }
    }

    public synchronized void removeListener(OnEpgLoadedListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Downloads and caches XMLTV EPG listings in the background asynchronously.
     */
    public void loadEpgAsync(String baseUrl, String username, String password, String playlistId, OnEpgLoadedListener listener) {
        // The listener is registered before the credential check, so it still hears about loads
        // started by other calls.
        if (listener != null) {
            addListener(listener);
        }

        // Missing credentials end the call with no callback and no change to state.
        if (baseUrl == null || baseUrl.isEmpty() || username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return;
        }

        // Check memory cache freshness
        if (isLoaded && playlistId != null && playlistId.equals(currentActivePlaylistId)) {
            Log.d(TAG, "XMLTV already in memory for playlist " + playlistId);
            // This notifies every registered listener, not only the new one, so earlier listeners
            // receive a repeat callback.
            notifyLoaded();
            return;
        }

        // A call for a different playlist during a running load is dropped here, but its listener
        // will still hear the result of the running load.
        if (isLoading) {
            Log.d(TAG, "XMLTV loading already in progress...");
            return;
        }

        // Set on the caller's thread before the task is queued, so a second call made right away
        // sees the load as in progress.
        isLoading = true;
        // The guide in memory belongs to another playlist, or failed to load: it is not served
        // while this one loads, nor after its load fails.
        isLoaded = false;
        currentActivePlaylistId = playlistId != null ? playlistId : "default";

        executor.execute(() -> {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // One trailing slash is removed so that appending "/xmltv.php" does not produce a
                // double slash.
                String cleanUrl = baseUrl;
                if (cleanUrl.endsWith("/")) {
                    cleanUrl = cleanUrl.substring(0, cleanUrl.length() - 1);
                }

                // The credentials are URL-encoded so characters such as '&' or '=' cannot break
                // the query string.
                String xmltvUrl = cleanUrl + "/xmltv.php?username=" + java.net.URLEncoder.encode(username, "UTF-8") + "&password=" + java.net.URLEncoder.encode(password, "UTF-8");
                File cacheDir = context.getCacheDir();
                File cacheFile = new File(cacheDir, "xmltv_cache_" + currentActivePlaylistId + ".xml");

                // Check if file cache exists and is fresh enough
                boolean downloadNeeded = true;
                // A file of 1024 bytes or less is not trusted as a cache and is downloaded again.
                if (cacheFile.exists() && cacheFile.length() > 1024) {
                    long ageMs = System.currentTimeMillis() - cacheFile.lastModified();
                    if (ageMs < CACHE_MAX_AGE_MS) {
                        downloadNeeded = false;
                        Log.d(TAG, "Using existing fresh XMLTV disk cache: " + cacheFile.getAbsolutePath() + " (" + cacheFile.length() + " bytes)");
                    }
                }

                if (downloadNeeded) {
                    Log.d(TAG, "Fetching live XMLTV from: " + cleanUrl + "/xmltv.php");
                    boolean downloaded = downloadXmltvToFile(xmltvUrl, cacheFile);
                    // If the download fails but an older non-empty file exists, that file is
                    // parsed even though it is stale. If neither exists, the return leaves
                    // isLoaded false and no listener is called.
                    if (!downloaded && (!cacheFile.exists() || cacheFile.length() == 0)) {
                        Log.e(TAG, "Failed to download XMLTV and no existing cache available.");
                        return;
                    }
                }

                // Parse streaming XMLTV file
                parseXmltvFile(cacheFile);

            } catch (Throwable t) {
                // Throwable is caught so that any error still reaches the finally block, which
                // clears isLoading and lets a later call retry.
                Log.e(TAG, "Error in loadEpgAsync", t);
            } finally {
                isLoading = false;
            }
        });
    }

    private boolean downloadXmltvToFile(String urlStr, File targetFile) {
        // The body is written to a ".tmp" sibling and renamed only when complete, so a broken
        // download never replaces a good cache file.
        File tempFile = new File(targetFile.getAbsolutePath() + ".tmp");
        try {
            // Because the request sets Accept-Encoding itself, OkHttp does not decompress the
            // response. A gzip body is therefore saved as raw gzip bytes, and parseXmltvFile
            // detects that from the file's header.
            Request request = new Request.Builder()
                    .url(urlStr)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                    .header("Accept-Encoding", "gzip")
                    .build();

            // A blocking call, made here on the worker thread.
            Response response = ApiService.getLongClient().newCall(request).execute();

            if (!response.isSuccessful()) {
                Log.e(TAG, "XMLTV HTTP error: " + response.code());
                response.close();
                return false;
            }

            ResponseBody body = response.body();
            if (body == null) {
                response.close();
                return false;
            }

            InputStream inputStream = body.byteStream();

            // Copies the body in 32 KB chunks, so the file is never held whole in memory.
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[32 * 1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
                fos.flush();
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                response.close();
            }

            if (tempFile.exists() && tempFile.length() > 0) {
                // The old file is deleted first because File.renameTo's behaviour with an existing
                // target depends on the platform.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                // A failed rename returns false, and the caller then falls back to whatever target
                // file still exists.
                return tempFile.renameTo(targetFile);
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Failed to download XMLTV to file", e);
            // Removes any partial temp file after an exception.
            if (tempFile.exists()) tempFile.delete();
            return false;
        }
    }

    private void parseXmltvFile(File file) {
        // A missing or empty file returns early, leaving the maps and isLoaded as they were.
        if (!file.exists() || file.length() == 0) return;

        long startTimeMs = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        // Example: at now 12:00, minTime is 08:00 and maxTime is 12:00 the next day.
        long minTime = now - TIME_WINDOW_PAST_MS;
        long maxTime = now + TIME_WINDOW_FUTURE_MS;

        // Results are built in fresh maps, so a parse that throws part-way leaves the existing
        // maps untouched.
        Map<String, List<EpgProgram>> newProgrammes = new ConcurrentHashMap<>();
        Map<String, String> newNormalized = new ConcurrentHashMap<>();
        Map<String, String> newDisplayNames = new ConcurrentHashMap<>();

        // Expects 14 digits, a space and a numeric offset such as +0100. One instance is shared by
        // every date parse in this run.
        java.text.SimpleDateFormat offsetSdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US);

        // The pushback buffer of 2 bytes lets the parser peek at the gzip magic bytes and then
        // push them back.
        try (FileInputStream fis = new FileInputStream(file);
             java.io.PushbackInputStream pis = new java.io.PushbackInputStream(fis, 2)) {

            // Check for GZIP compression magic header: 0x1F 0x8B
            byte[] header = new byte[2];
            int read = pis.read(header);
            // The cached file may be compressed or plain depending on what the server sent, so the
            // format is sniffed rather than assumed.
            boolean isGzip = read == 2 && header[0] == (byte) 0x1F && header[1] == (byte) 0x8B;
            
            // Only the bytes actually read are pushed back. A 1-byte file has 1 byte pushed back
            // and is parsed as plain text.
            if (read > 0) {
                pis.unread(header, 0, read);
            }

            InputStream streamToParse = isGzip ? new GZIPInputStream(pis) : pis;

            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName returns tag names exactly as written. The
            // relaxed-parsing feature is attempted, and ignored where the parser does not support
            // it.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            try {
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            } catch (Exception ignored) {}
            parser.setInput(streamToParse, "UTF-8");

            int eventType = parser.getEventType();
            // Set at each <channel> start and cleared at its end, so a display-name only counts
            // inside a channel element.
            String currentChannelId = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events; equalsIgnoreCase then returns false, so those
                // events fall through.
                String tagName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("channel".equalsIgnoreCase(tagName)) {
                        currentChannelId = parser.getAttributeValue(null, "id");
                    } else if ("display-name".equalsIgnoreCase(tagName) && currentChannelId != null) {
                        // safeNextText consumes up to the display-name's closing tag.
                        String displayName = safeNextText(parser);
                        if (displayName != null && !displayName.isEmpty()) {
                            newDisplayNames.put(currentChannelId, displayName);
                            String norm = normalizeChannelName(displayName);
                            if (!norm.isEmpty()) newNormalized.put(norm, currentChannelId);
                            
                            // Also map by XMLTV channel ID itself normalized
                            String idNorm = normalizeChannelName(currentChannelId);
                            // The channel's own id is indexed only when it has a non-empty display
                            // name.
                            if (!idNorm.isEmpty()) newNormalized.put(idNorm, currentChannelId);
                        }
                    } else if ("programme".equalsIgnoreCase(tagName)) {
                        String chId = parser.getAttributeValue(null, "channel");
                        String startStr = parser.getAttributeValue(null, "start");
                        String stopStr = parser.getAttributeValue(null, "stop");
                        String startTsStr = parser.getAttributeValue(null, "start_timestamp");
                        String stopTsStr = parser.getAttributeValue(null, "stop_timestamp");
                        
                        // Zero means no time has been parsed yet.
                        long sMs = 0;
                        long eMs = 0;
                        
                        if (startTsStr != null && !startTsStr.isEmpty()) {
                            // Unix seconds are converted to milliseconds. A bad number leaves 0,
                            // which sends the code to the XMLTV date string below.
                            try { sMs = Long.parseLong(startTsStr) * 1000L; } catch (Exception ignored) {}
                        }
                        if (stopTsStr != null && !stopTsStr.isEmpty()) {
                            try { eMs = Long.parseLong(stopTsStr) * 1000L; } catch (Exception ignored) {}
                        }
                        
                        // The date string is only used when no positive timestamp was found.
                        if (sMs <= 0 && startStr != null) sMs = parseXmltvDate(startStr, offsetSdf);
                        if (eMs <= 0 && stopStr != null) eMs = parseXmltvDate(stopStr, offsetSdf);
                        
                        // Keep only valid programmes that overlap the time window
                        if (chId != null && eMs >= minTime && sMs <= maxTime && eMs > sMs) {
                            // Entry is within range, parse subnodes
                            int pEvent = parser.next();
                            // Example for the condition above: with minTime 08:00, a show from
                            // 07:00 to 08:30 is kept. A programme whose end never parsed keeps eMs
                            // at 0, fails eMs >= minTime and is skipped whole.
                            String title = "";
                            String desc = "";
                            
                            // Reads until the matching </programme> or the end of a cut-off
                            // document. Child tags other than title and desc are consumed whole,
                            // so their nested content is never mistaken for a title.
                            while (pEvent != XmlPullParser.END_DOCUMENT && !(pEvent == XmlPullParser.END_TAG && "programme".equalsIgnoreCase(parser.getName()))) {
                                if (pEvent == XmlPullParser.START_TAG) {
                                    String subTag = parser.getName();
                                    if ("title".equalsIgnoreCase(subTag)) {
                                        // safeNextText stops on title's closing tag, and the
                                        // loop's next() then moves past it. A later title element
                                        // overwrites an earlier one.
                                        title = safeNextText(parser);
                                    } else if ("desc".equalsIgnoreCase(subTag)) {
                                        desc = safeNextText(parser);
                                    } else {
                                        skipSubTag(parser);
                                    }
                                }
                                pEvent = parser.next();
                            }
                            
                            // A programme without a title is dropped even when it is in range.
                            if (!title.isEmpty()) {
                                // A plain ArrayList is used because only this worker thread adds
                                // to it.
                                List<EpgProgram> progs = newProgrammes.get(chId);
                                if (progs == null) {
                                    progs = new java.util.ArrayList<>();
                                    newProgrammes.put(chId, progs);
                                }
                                progs.add(new EpgProgram(chId, title, desc, sMs, eMs));
                            }
                        } else {
                            // Skip subtags if out of range or invalid
                            skipSubTag(parser);
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && "channel".equalsIgnoreCase(tagName)) {
                    // Ends the scope for display-name handling.
                    currentChannelId = null;
                }
                // After skipSubTag or safeNextText the parser rests on an END_TAG, so this next()
                // continues after it.
                eventType = parser.next();
            }

            // Sort programs for each channel by start timestamp
            for (List<EpgProgram> progs : newProgrammes.values()) {
                // Sorts each channel's list by start time, ascending. Ties keep their file order
                // because the sort is stable.
                java.util.Collections.sort(progs, (p1, p2) -> Long.compare(p1.startMs, p2.startMs));
            }

            // Each map is cleared and refilled. Readers are kept out during this step because
            // loadEpgAsync cleared isLoaded before the load began.
            programmesByChannelId.clear();
            programmesByChannelId.putAll(newProgrammes);
            normalizedKeyToChannelId.clear();
            normalizedKeyToChannelId.putAll(newNormalized);
            channelDisplayNames.clear();
            channelDisplayNames.putAll(newDisplayNames);

            // isLoaded is set only after all three maps are filled.
            isLoaded = true;
            Log.d(TAG, "XMLTV parsed successfully in " + (System.currentTimeMillis() - startTimeMs) + "ms. Channels with EPG: " + programmesByChannelId.size());
            
            notifyLoaded();

        } catch (Exception e) {
            // A parse failure leaves isLoaded false, and no listener is called.
            Log.e(TAG, "Failed to parse XMLTV file", e);
        }
    }

    /**
     * Consumes the current element and all of its children by counting depth. Starting on <a> in
     * <a><b/></a>: <b> raises depth to 2, </b> lowers it to 1, and </a> lowers it to 0. The parser
     * is left on the matching end tag. If the parser is not on a start tag, nothing happens.
     */
    private void skipSubTag(XmlPullParser parser) {
        try {
            if (parser.getEventType() != XmlPullParser.START_TAG) return;
            int depth = 1;
            while (depth != 0) {
                int nextType = parser.next();
                if (nextType == XmlPullParser.END_TAG) {
                    depth--;
                } else if (nextType == XmlPullParser.START_TAG) {
                    depth++;
                } else if (nextType == XmlPullParser.END_DOCUMENT) {
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Joins text, entity and CDATA events until the first END_TAG, which may belong to a nested
     * child. For <title>A<b>B</b>C</title> it returns "AB" and leaves the parser on </b>. The
     * result is HTML-decoded, so markup is stripped and escapes are resolved. Any error returns
     * "".
     */
    private String safeNextText(XmlPullParser parser) {
        try {
            int type = parser.next();
            StringBuilder text = new StringBuilder();
            while (type != XmlPullParser.END_TAG) {
                if (type == XmlPullParser.TEXT || type == XmlPullParser.ENTITY_REF || type == XmlPullParser.CDSECT) {
                    String val = parser.getText();
                    if (val != null) text.append(val);
                }
                if (type == XmlPullParser.END_DOCUMENT) break;
                type = parser.next();
            }
            String result = text.toString().trim();
            if (!result.isEmpty()) {
                result = android.text.Html.fromHtml(result).toString();
            }
            return result.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * First tries the offset form. If that fails, it parses the first space-separated token as 14
     * digits with no offset, in the device's default time zone. Returns 0 for an empty value or an
     * unparseable one.
     */
    private long parseXmltvDate(String rawDate, java.text.SimpleDateFormat offsetSdf) {
        if (rawDate == null || rawDate.isEmpty()) return 0;
        try {
            rawDate = rawDate.trim();
            java.util.Date date = offsetSdf.parse(rawDate);
            return date != null ? date.getTime() : 0;
        } catch (Exception e) {
            try {
                String datePart = rawDate.trim().split(" ")[0];
                if (datePart.length() >= 14) {
                    java.text.SimpleDateFormat plainSdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US);
                    java.util.Date date = plainSdf.parse(datePart);
                    return date != null ? date.getTime() : 0;
                }
            } catch (Exception ignored) {}
            return 0;
        }
    }

    /**
     * The count is read on the calling thread. The listener list is copied on the main thread, so
     * a listener may remove itself during its callback, and an exception in one listener does not
     * stop the others.
     */
    private void notifyLoaded() {
        int size = programmesByChannelId.size();
        mainHandler.post(() -> {
            for (OnEpgLoadedListener l : new java.util.ArrayList<>(listeners)) {
                try {
                    l.onEpgLoaded(size);
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Finds matching EPG program list for a given channel by EPG ID, stream ID,
     * normalized name and substring matching.
     */
    public List<EpgProgram> getProgramsForChannel(com.syvaro.app.LiveTVChannel channel) {
        // Returns the list stored in the map itself, or null when nothing is loaded or no step
        // below finds a non-empty list. The steps run in order, and the first hit wins.
        if (channel == null || !isLoaded) return null;
        
        // 1. Check exact XMLTV EPG Channel ID match
        if (channel.epgChannelId != null && !channel.epgChannelId.isEmpty()) {
            // Example: a playlist channel "UK: BBC One HD" has no exact id hit but normalizes to
            // "bbcone", which matches a guide display name "BBC One" in the name lookup further
            // down.
            List<EpgProgram> progs = programmesByChannelId.get(channel.epgChannelId);
            if (progs != null && !progs.isEmpty()) return progs;
            
            // Try looking up epgChannelId in our normalized mapping
            String norm = normalizeChannelName(channel.epgChannelId);
            String mappedId = normalizedKeyToChannelId.get(norm);
            if (mappedId != null) {
                progs = programmesByChannelId.get(mappedId);
                if (progs != null && !progs.isEmpty()) return progs;
            }
        }

        // 2. Check stream ID matches
        if (channel.streamId != null && !channel.streamId.isEmpty()) {
            // The stream id is tried directly as an XMLTV channel id.
            List<EpgProgram> progs = programmesByChannelId.get(channel.streamId);
            if (progs != null && !progs.isEmpty()) return progs;
        }

        // 3. Normalized channel name lookup
        String normName = normalizeChannelName(channel.name);
        if (!normName.isEmpty()) {
            String mappedId = normalizedKeyToChannelId.get(normName);
            if (mappedId != null) {
                List<EpgProgram> progs = programmesByChannelId.get(mappedId);
                if (progs != null && !progs.isEmpty()) return progs;
            }
        }

        // 4. Aggressive Substring matching
        if (normName.length() >= 4) {
            // The first matching key in the map's iteration order wins, and ConcurrentHashMap
            // defines no order, so an ambiguous name can resolve to any of the matching channels.
            // Requiring at least 4 characters on both sides stops very short keys from matching
            // almost everything.
            for (Map.Entry<String, String> entry : normalizedKeyToChannelId.entrySet()) {
                String key = entry.getKey();
                if (key.length() >= 4 && (key.contains(normName) || normName.contains(key))) {
                    List<EpgProgram> progs = programmesByChannelId.get(entry.getValue());
                    if (progs != null && !progs.isEmpty()) return progs;
                }
            }
        }

        return null;
    }

    /**
     * Builds a JSON string with an "epg_listings" array for the given channel.
     */
    public String getEpgListingsJson(com.syvaro.app.LiveTVChannel channel) {
        // Returns null both when no programmes match and when building the JSON fails.
        List<EpgProgram> progs = getProgramsForChannel(channel);
        if (progs == null || progs.isEmpty()) return null;

        try {
            // The "start" and "end" strings are formatted in the device's default time zone.
            java.text.SimpleDateFormat outputSdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            org.json.JSONArray progsArr = new org.json.JSONArray();
            for (EpgProgram p : progs) {
                progsArr.put(p.toJsonObject(outputSdf));
            }
            org.json.JSONObject wrapper = new org.json.JSONObject();
            wrapper.put("epg_listings", progsArr);
            return wrapper.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error building EPG listings JSON", e);
            return null;
        }
    }

    /**
     * Normalizes a channel name for matching:
     * - Decodes HTML and replaces "&" with "and"
     * - Removes leading country prefixes (IN, UK, ...) and quality tags (HD, FHD, VIP, ...)
     * - Strips all non-alphanumeric characters and lowercases the result
     */
    public static String normalizeChannelName(String name) {
        // Example: "UK: BBC One HD" loses "UK: ", then "HD", then the space, giving "bbcone". "&"
        // is replaced after the HTML decode, so "&amp;" also becomes "and".
        if (name == null) return "";
        // Sample effects of the rules below: "UKTV" keeps its "UK" because \b fails before the T,
        // while "USA: X" loses "USA: ".
        String n = name.trim();
        try {
            n = android.text.Html.fromHtml(n).toString();
        } catch (Exception ignored) {}
        
        n = n.replace("&", "and");
        
        // Remove common country/category prefix labels at the beginning
        // e.g. "IN: [TV5MONDE] FHD", "IN | [TV5MONDE] FHD", "IND: [SONY WAH] FHD"
        n = n.replaceAll("(?i)^(\\s*\\|?\\s*(IN|IND|PAK|PK|BOSTV|Cricket|UK|US|CAN|USA)\\b\\s*(\\||:)?\\s*\\|?\\s*)", "");
        
        // Remove common spaced resolution suffixes
        n = n.replaceAll("(?i)\\b(4k\\s*ultra\\s*hd|ultra\\s*hd|4k|fhd|uhd|hd|sd|vip|\u1d34\u1d30)\\b", "");
        
        // Remove remaining special symbols and condense
        n = n.replaceAll("[^a-zA-Z0-9]", "");
        // Only ASCII letters and digits survive the step above, so a name written wholly in
        // another script becomes "", and every caller skips empty keys.
        return n.toLowerCase(java.util.Locale.ROOT).trim();
    }

    /**
     * A mutable holder for one programme, with times in epoch milliseconds.
     */
    public static class EpgProgram {
        public String channelId;
        public String title;
        public String description;
        public long startMs;
        public long endMs;

        /**
         * A null title or description becomes "", so JSON output never holds null text.
         */
        public EpgProgram(String channelId, String title, String description, long startMs, long endMs) {
            this.channelId = channelId;
            this.title = title != null ? title : "";
            this.description = description != null ? description : "";
            this.startMs = startMs;
            this.endMs = endMs;
        }

        /**
         * Times are written as whole epoch seconds (integer division truncates), plus formatted
         * strings when a formatter is given. A failing put is ignored, so a partial object can be
         * returned.
         */
        public org.json.JSONObject toJsonObject(java.text.SimpleDateFormat sdf) {
            org.json.JSONObject obj = new org.json.JSONObject();
            try {
                obj.put("title", title);
                obj.put("description", description);
                obj.put("start_timestamp", String.valueOf(startMs / 1000L));
                obj.put("stop_timestamp", String.valueOf(endMs / 1000L));
                if (sdf != null) {
                    obj.put("start", sdf.format(new java.util.Date(startMs)));
                    obj.put("end", sdf.format(new java.util.Date(endMs)));
                }
                // Flag whether the programme is currently on air
                long currentMs = System.currentTimeMillis();
                // The interval is half-open: a show from 10:00 to 11:00 gives 1 at 10:00 and 0 at
                // 11:00. The flag is computed when this method is called, not when the guide was
                // parsed.
                obj.put("now_playing", (currentMs >= startMs && currentMs < endMs) ? 1 : 0);
            } catch (Exception ignored) {}
            return obj;
        }
    }
}
