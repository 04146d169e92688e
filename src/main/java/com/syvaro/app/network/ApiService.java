/*
 * Builds HTTP requests for the app's own backend and for player_api.php style playlist servers,
 * and sends them asynchronously on one of two shared OkHttp clients. Every public request method
 * returns at once, and results arrive later on an OkHttp worker thread through an ApiCallback.
 * Most requests go through createCallback, which chooses progress, stream or whole-string delivery
 * from the callback's runtime type. User-supplied server URLs pass through normalizeUrl before the
 * path and the encoded query are appended. Heartbeats and error reports use their own callbacks
 * that discard the response, and error reports are throttled per key by a shared in-memory
 * cooldown map.
 */
package com.syvaro.app.network;

import android.net.Uri;
import android.os.Build;

import com.syvaro.app.utils.SecurityCheck;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * OkHttp tabanlı ApiService
 */
public class ApiService {

    /**
     * Read once when the class is initialised and joined directly to script names such as
     * get_config.php, so any separator between host path and script has to be part of this value.
     */
    private static final String BASE_URL = SecurityCheck.getBaseUrl();
    /**
     * Added as the User-Agent header on every request that this class builds, including M3U
     * downloads from provider URLs.
     */
    private static final String USER_AGENT = "VLC/3.0.18 LibVLC/3.0.18";
    
    // OkHttp client - standart timeout'lar
    private static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(SecurityCheck.getHandshakeInterceptor())
            .retryOnConnectionFailure(true)
            .build();

    // Daha uzun timeout'lar - büyük listeler için
    private static OkHttpClient longClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(SecurityCheck.getHandshakeInterceptor())
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Returns the shared client with 20-second timeouts, so other code can reuse its connection
     * pool and its interceptor instead of building a new client.
     */
    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * Returns the client with a 120-second read timeout, which this class uses for VOD and series
     * categories, stream lists and M3U downloads.
     */
    public static OkHttpClient getLongClient() {
        return longClient;
    }

    /**
     * Callback interface
     */
    public interface ApiCallback {
        /**
         * Runs on an OkHttp background thread for a 2xx response, so UI work must be posted back
         * to the main thread by the implementer.
         */
        void onSuccess(String response);
        /**
         * Receives the IOException message or "Connection failed", an "AUTH_FAILED: HTTP 401/403"
         * text, "Server error: <code>" for other non-2xx codes, or "URL empty" from request
         * methods given a blank server.
         */
        void onError(String error);
    }

    public interface ProgressApiCallback extends ApiCallback {
        /**
         * Called after each chunk is read; totalBytes is the Content-Length and is -1 when the
         * server sends none, so a percentage must check for that first.
         */
        void onProgress(long bytesRead, long totalBytes);
    }

    /**
     * Stream based callback for large files - Avoids OOM
     */
    public interface StreamApiCallback extends ApiCallback {
        /**
         * Gets the raw body stream; the response is closed as soon as this returns, so all reading
         * has to finish inside the call.
         */
        void onSuccessStream(InputStream inputStream) throws IOException;
        /**
         * Also receives the Content-Length (-1 if unknown); by default it drops the length and
         * delegates to the one-argument form, so implementers need only the simpler method.
         */
        default void onSuccessStream(InputStream stream, long totalBytes) throws IOException {
            onSuccessStream(stream);
        }
    }

    // ==============================
    // 🔧 Yardımcı metodlar
    // ==============================

    /**
     * Güvenli response body string - body yoksa boş string döner
     */
    private static String safeBodyString(Response response) throws IOException {
        // body.string() reads and decodes the whole body in memory, and a missing body gives ""
        // instead of a NullPointerException.
        ResponseBody body = response.body();
        if (body == null) return "";
        return body.string();
    }

    /**
     * Exception mesajını güvenli şekilde al
     */
    private static String safeErrorMessage(IOException e) {
        // An IOException such as a timeout may carry a null message, and the fallback keeps
        // callers from ever receiving null in onError.
        String msg = e.getMessage();
        return msg != null ? msg : "Connection failed";
    }

    /**
     * Ortak callback oluşturucu - progress, stream ve string yanıtları ayırır
     */
    private static Callback createCallback(ApiCallback callback) {
        // onFailure covers connection-level errors such as DNS failures and timeouts, while
        // onResponse receives every HTTP status, including errors.
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(safeErrorMessage(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The finally block closes the response after every branch, so a StreamApiCallback
                // cannot keep the InputStream past onSuccessStream. An IOException thrown while
                // reading the body is turned into onError.
                try {
                    // Only 2xx statuses reach the body-handling branches; any other status
                    // produces onError without the body being read.
                    if (response.isSuccessful()) {
                        // The progress check comes first, so a callback that implements both
                        // ProgressApiCallback and StreamApiCallback takes this buffered path.
                        if (callback instanceof ProgressApiCallback && response.body() != null) {
                            ResponseBody body = response.body();
                            // Stays -1 when the length is unknown and is passed unchanged to every
                            // onProgress call.
                            long totalBytes = body.contentLength();
                            InputStream is = body.byteStream();
                            // Progress reporting still gathers the full body in memory before
                            // onSuccess is called.
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            long bytesRead = 0;
                            int len;
                            // read may return fewer than 8192 bytes, and bytesRead adds what
                            // actually arrived; for a 20000-byte body, chunks of 8192, 8192 and
                            // 3616 report 8192, 16384 and 20000.
                            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                                bos.write(buffer, 0, len);
                                bytesRead += len;
                                ((ProgressApiCallback) callback).onProgress(bytesRead, totalBytes);
                            }
                            bos.flush();
                            // The text is always decoded as UTF-8, whatever charset the server
                            // declares.
                            callback.onSuccess(bos.toString("UTF-8"));
                        } else if (callback instanceof StreamApiCallback && response.body() != null) {
                            // Stream-based processing for large lists
                            long totalBytes = response.body().contentLength();
                            ((StreamApiCallback) callback).onSuccessStream(response.body().byteStream(), totalBytes);
                        } else {
                            // Reached by plain callbacks, and by progress or stream callbacks when
                            // the body is null, in which case onSuccess gets "".
                            String body = safeBodyString(response);
                            callback.onSuccess(body);
                        }
                    } else {
                        // 401 and 403 share the AUTH_FAILED prefix and the word Unauthorized, so
                        // callers can tell credential failures from other statuses by the prefix.
                        if (response.code() == 401 || response.code() == 403) {
                            callback.onError("AUTH_FAILED: HTTP " + response.code() + " Unauthorized");
                        } else {
                            callback.onError("Server error: " + response.code());
                        }
                    }
                } catch (IOException e) {
                    // Also catches an IOException thrown by the callback's own onSuccessStream, so
                    // that callback can receive onError after it has started reading.
                    callback.onError(safeErrorMessage(e));
                } finally {
                    // Response kapatmayı garanti et - bellek sızıntısını önler
                    response.close();
                }
            }
        };
    }

    /**
     * URL Normalizasyonu - Tüm kritik katmanlar için merkezi düzeltici
     */
    private static String normalizeUrl(String url) {
        // Null becomes "", which every player_api caller rejects with "URL empty".
        if (url == null) return "";
        url = url.trim();
        
        // 1. Sorgu parametrelerini temizle (?...)
        if (url.contains("?")) {
            // Everything from the first '?' onward is dropped, so a pasted full API URL keeps only
            // its scheme, host and path.
            url = url.substring(0, url.indexOf("?"));
        }
        
        // 2. Sondaki slash'ı temizle
        if (url.endsWith("/")) {
            // Only one trailing slash is removed: "host//" becomes "host/". The player_api.php
            // suffix check after it ignores case.
            url = url.substring(0, url.length() - 1);
        }

        // 3. Tekrarlayan player_api.php temizliği
        if (url.toLowerCase().endsWith("/player_api.php"))
            url = url.substring(0, url.length() - 15);

        // 4. Protokol kontrolü
        if (!url.isEmpty() && !url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            url = "http://" + url;
        }

        return url.replace(" ", "%20");
    }

    /**
     * Get configuration from server
     */
    public static void getConfig(String macAddress, ApiCallback callback) {
        // The model and OS release come from the Build constants and are percent-encoded like the
        // MAC, so spaces or symbols in them cannot break the query.
        String model = Build.MODEL;
        String version = Build.VERSION.RELEASE;
        String url = BASE_URL + "get_config.php?mac_address=" + uriEncode(macAddress) +
                "&model=" + uriEncode(model) +
                "&version=" + uriEncode(version);

        // Request.Builder.url throws IllegalArgumentException for a malformed URL; the catch turns
        // that into onError instead of an exception on the caller's thread.
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", USER_AGENT)
                    .build();

            client.newCall(request).enqueue(createCallback(callback));
        } catch (Exception e) {
            callback.onError(e.getMessage() != null ? e.getMessage() : "Unknown error");
        }
    }

    /**
     * Send heartbeat to server
     */
    public static void sendHeartbeat(String macAddress) {
        // A blank MAC sends nothing, so a heartbeat never goes out with an empty mac_address.
        if (macAddress == null || macAddress.trim().isEmpty()) {
            return;
        }

        String url = BASE_URL + "heartbeat.php?mac_address=" + uriEncode(macAddress);

        Request request;
        try {
            request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", USER_AGENT)
                    .build();
        } catch (Exception e) {
            return; // an unusable URL fails like a lost connection: silently
        }

        // Asynchronous call - Don't block the UI thread
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // İnternet kesilmesi gibi durumlarda çökmeyi engelle
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response is closed without its body being read, which frees the connection
                // for reuse.
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    /**
     * Null-safe Uri.encode for MAC and simple params
     */
    private static String uriEncode(String value) {
        // Null becomes an empty value rather than "null". Uri.encode percent-escapes reserved
        // characters such as '&', '=' and spaces, so a password containing them cannot split the
        // query.
        if (value == null) return "";
        return Uri.encode(value);
    }

    /**
     * Redeem promo code
     */
    public static void redeemPromoCode(String macAddress, String promoCode, ApiCallback callback) {
        String url = BASE_URL + "redeem_code.php";

        try {
            // org.json removes a key when put is given null, so a null MAC or code is left out of
            // the body rather than sent as null.
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("mac_address", macAddress);
            jsonBody.put("promo_code", promoCode);

            // The string is encoded with the charset named in the media type, here UTF-8.
            RequestBody body = RequestBody.create(
                    jsonBody.toString(),
                    MediaType.parse("application/json; charset=utf-8"));

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("User-Agent", USER_AGENT)
                    .build();

            client.newCall(request).enqueue(createCallback(callback));

        } catch (Exception e) {
            // Both a JSONException from put and an IllegalArgumentException from an unusable URL
            // reach this catch.
            callback.onError(e.getMessage() != null ? e.getMessage() : "Unknown error");
        }
    }

    // ==============================
    // 🔹 Xtream Codes API Methods
    // ==============================

    public static void getXtreamUserInfo(String server, String username, String password, ApiCallback callback) {
        // Only an empty result is rejected here; any other malformed value makes
        // Request.Builder.url throw IllegalArgumentException straight to the caller.
        String serverUrl = normalizeUrl(server);
        if (serverUrl.isEmpty()) {
            callback.onError("URL empty");
            return;
        }

        // The base request carries no action parameter. The methods below build the same base URL
        // with percent-encoded credentials and append an action.
        String url = serverUrl +
                "/player_api.php?username=" + uriEncode(username) + "&password=" + uriEncode(password);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .build();

        client.newCall(request).enqueue(createCallback(callback));
    }

    public static void getXtreamCategories(String server, String username, String password, ApiCallback callback) {
        String serverUrl = normalizeUrl(server);
        if (serverUrl.isEmpty()) {
            callback.onError("URL empty");
            return;
        }

        String url = serverUrl +
                "/player_api.php?username=" + uriEncode(username) + "&password=" + uriEncode(password) +
                "&action=get_live_categories";

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .build();

        // Live categories use the 20-second client, while the VOD and series category requests
        // below use longClient.
        client.newCall(request).enqueue(createCallback(callback));
    }

    public static void getXtreamVODCategories(String server, String username, String password, ApiCallback callback) {
        String serverUrl = normalizeUrl(server);
        if (serverUrl.isEmpty()) { callback.onError("URL empty"); return; }

        String url = serverUrl + "/player_api.php?username=" + uriEncode(username) + "&password=" + uriEncode(password) +
                "&action=get_vod_categories";

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .build();
        longClient.newCall(request).enqueue(createCallback(callback));
    }

    public static void getXtreamSeriesCategories(String server, String username, String password, ApiCallback callback) {
        String serverUrl = normalizeUrl(server);
        if (serverUrl.isEmpty()) { callback.onError("URL empty"); return; }

        String url = serverUrl + "/player_api.php?username=" + uriEncode(username) + "&password=" + uriEncode(password) +
                "&action=get_series_categories";

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .build();
        longClient.newCall(request).enqueue(createCallback(callback));
    }

    public static void getXtreamChannels(String server, String username, String password, String categoryId,
                                          ApiCallback callback) {
        String serverUrl = normalizeUrl(server);
        if (serverUrl.isEmpty()) {
            callback.onError("URL empty");
            return;
        }
        
        String url = serverUrl + "/player_api.php?username=" + uriEncode(username) + "&password=" + uriEncode(password) +
                "&action=get_live_streams";

        // A null or empty categoryId leaves out the category_id parameter entirely rather than
        // sending an empty value.
        if (categoryId != null && !categoryId.isEmpty()) {
            url += "&category_id=" + uriEncode(categoryId);
        }

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .build();

        // Büyük JSON listesi için longClient
        longClient.newCall(request).enqueue(createCallback(callback));
    }

    public static void getXtreamVODStreams(String server, String username, String password, String categoryId, ApiCallback callback) {
        String serverUrl = normalizeUrl(server);
        if (serverUrl.isEmpty()) { callback.onError("URL empty"); return; }

        String url = serverUrl + "/player_api.php?username=" + uriEncode(username) + "&password=" + uriEncode(password) +
                "&action=get_vod_streams";

        if (categoryId != null && !categoryId.isEmpty())
            url += "&category_id=" + uriEncode(categoryId);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .build();
        longClient.newCall(request).enqueue(createCallback(callback));
    }

    public static void getXtreamSeries(String server, String username, String password, String categoryId, ApiCallback callback) {
        String serverUrl = normalizeUrl(server);
        if (serverUrl.isEmpty()) { callback.onError("URL empty"); return; }

        String url = serverUrl + "/player_api.php?username=" + uriEncode(username) + "&password=" + uriEncode(password) +
                "&action=get_series";

        if (categoryId != null && !categoryId.isEmpty())
            url += "&category_id=" + uriEncode(categoryId);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .build();
        longClient.newCall(request).enqueue(createCallback(callback));
    }

    public static void getSeriesInfo(String server, String username, String password, String seriesId, ApiCallback callback) {
        String serverUrl = normalizeUrl(server);
        if (serverUrl.isEmpty()) { callback.onError("URL empty"); return; }

        // seriesId is not checked, so a null id becomes an empty series_id value through
        // uriEncode.
        String url = serverUrl + "/player_api.php?username=" + uriEncode(username) + "&password=" + uriEncode(password) +
                "&action=get_series_info&series_id=" + uriEncode(seriesId);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .build();
        client.newCall(request).enqueue(createCallback(callback));
    }

    public static void getXtreamVODInfo(String server, String username, String password, String vodId, ApiCallback callback) {
        String serverUrl = normalizeUrl(server);
        if (serverUrl.isEmpty()) { callback.onError("URL empty"); return; }

        // Same pattern as the series request, keyed by vod_id on the 20-second client.
        String url = serverUrl + "/player_api.php?username=" + uriEncode(username) + "&password=" + uriEncode(password) +
                "&action=get_vod_info&vod_id=" + uriEncode(vodId);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .build();
        client.newCall(request).enqueue(createCallback(callback));
    }

    public static void getSimpleDataTable(String server, String username, String password,
                                           String streamId, ApiCallback callback) {
        String serverUrl = normalizeUrl(server);
        if (serverUrl.isEmpty()) {
            callback.onError("URL empty");
            return;
        }

        String url = serverUrl + "/player_api.php?username=" + uriEncode(username) + "&password=" + uriEncode(password) +
                "&action=get_simple_data_table&stream_id=" + uriEncode(streamId);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .build();

        client.newCall(request).enqueue(createCallback(callback));
    }

    public static void getShortEPG(String server, String username, String password,
                                    String streamId, ApiCallback callback) {
        String serverUrl = normalizeUrl(server);
        if (serverUrl.isEmpty()) {
            callback.onError("URL empty");
            return;
        }

        // The limit parameter is fixed at 15, and callers cannot change it.
        String url = serverUrl + "/player_api.php?username=" + uriEncode(username) + "&password=" + uriEncode(password) +
                "&action=get_short_epg&stream_id=" + uriEncode(streamId) + "&limit=15";

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .build();

        client.newCall(request).enqueue(createCallback(callback));
    }

    /**
     * Download M3U Playlist from provider URL
     */
    public static void downloadM3U(String m3uUrl, ApiCallback callback) {
        if (m3uUrl == null) {
            callback.onError("URL empty");
            return;
        }
        m3uUrl = m3uUrl.trim();
        if (m3uUrl.isEmpty()) {
            callback.onError("URL empty");
            return;
        }

        // Protokol yoksa http ekle
        if (!m3uUrl.toLowerCase().startsWith("http://") && !m3uUrl.toLowerCase().startsWith("https://")) {
            m3uUrl = "http://" + m3uUrl;
        }
        m3uUrl = m3uUrl.replace(" ", "%20");

        // Unlike the backend methods there is no catch, so a malformed URL makes
        // Request.Builder.url throw to the caller.
        Request request = new Request.Builder()
                .url(m3uUrl)
                .addHeader("User-Agent", USER_AGENT)
                .build();

        // Büyük M3U dosyaları için longClient - 120s readTimeout
        longClient.newCall(request).enqueue(createCallback(callback));
    }

    /**
     * Verify PIN with server
     */
    public static void verifyPin(String macAddress, String playlistId, String pin, String playlistType,
                          ApiCallback callback) {
        String url = BASE_URL + "verify_pin.php";

        try {
            // All four values travel in a JSON POST body rather than in the query string.
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("mac_address", macAddress);
            jsonBody.put("playlist_id", playlistId);
            jsonBody.put("pin", pin);
            jsonBody.put("playlist_type", playlistType);

            RequestBody body = RequestBody.create(
                    jsonBody.toString(),
                    MediaType.parse("application/json; charset=utf-8"));

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("User-Agent", USER_AGENT)
                    .build();

            client.newCall(request).enqueue(createCallback(callback));

        } catch (Exception e) {
            callback.onError(e.getMessage() != null ? e.getMessage() : "Unknown error");
        }
    }

    /**
     * Delete playlist from server
     */
    public static void deletePlaylist(String macAddress, String playlistId, String playlistUrl,
            ApiCallback callback) {
        String url = BASE_URL + "delete_playlist.php";

        try {
            // The playlist is identified by both its id and its URL, under the keys "id" and
            // "url".
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("mac_address", macAddress);
            jsonBody.put("id", playlistId);
            jsonBody.put("url", playlistUrl);

            RequestBody body = RequestBody.create(
                    jsonBody.toString(),
                    MediaType.parse("application/json; charset=utf-8"));

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("User-Agent", USER_AGENT)
                    .build();

            client.newCall(request).enqueue(createCallback(callback));

        } catch (Exception e) {
            callback.onError(e.getMessage() != null ? e.getMessage() : "Unknown error");
        }
    }

    // Aynı hata için MAC başına 1 kez gönder — 1 saat cooldown, boşluk gözardı
    private static final Map<String, Long> errorCooldownMap = new ConcurrentHashMap<>();
    /**
     * 3,600,000 ms; a report whose key was sent within this window is dropped.
     */
    private static final long ERROR_COOLDOWN_MS = 60 * 60 * 1000L; // 1 saat

    /**
     * Report App Error to Server
     * Fire and Forget - No callback needed
     */
    public static void reportAppError(String macAddress, String deviceModel,
            String errorType, String errorMessage,
            String channelName) {
        // Reports without a MAC are dropped before the cooldown map is touched.
        if (macAddress == null || macAddress.trim().isEmpty()) return;

        // Normalize key: lowercase + trim + MAC + errorType + channel
        String cooldownKey = macAddress.trim().toLowerCase()
                + "|" + (errorType != null ? errorType.trim().toLowerCase() : "")
                + "|" + (channelName != null ? channelName.trim().toLowerCase() : "");
        // errorMessage is not part of the key, so different messages for the same type and channel
        // share one cooldown. Example: a key sent at t=0 is skipped at 59 minutes and sent again
        // at 61 minutes.
        long now = System.currentTimeMillis();
        Long lastTime = errorCooldownMap.get(cooldownKey);
        if (lastTime != null && (now - lastTime) < ERROR_COOLDOWN_MS) {
            return; // 1 saat içinde aynı hata gönderilmiş, atla
        }
        // The timestamp is stored before the request is built and whether or not sending succeeds,
        // so a failed report still blocks repeats for an hour.
        errorCooldownMap.put(cooldownKey, now);

        // Map büyürse eski kayıtları temizle
        if (errorCooldownMap.size() > 200) {
            // Pruning starts only above 200 entries and removes only entries older than the
            // cooldown, so the map can stay above 200 when all entries are recent.
            errorCooldownMap.entrySet().removeIf(e -> (now - e.getValue()) > ERROR_COOLDOWN_MS);
        }

        String url = BASE_URL + "report_error.php";

        try {
            JSONObject jsonBody = new JSONObject();
            // Null arguments are dropped from the JSON by put rather than sent as null.
            jsonBody.put("mac_address", macAddress);
            jsonBody.put("device_model", deviceModel);
            jsonBody.put("error_type", errorType);
            jsonBody.put("error_message", errorMessage);
            jsonBody.put("channel_name", channelName);

            RequestBody body = RequestBody.create(
                    jsonBody.toString(),
                    MediaType.parse("application/json; charset=utf-8"));

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("User-Agent", USER_AGENT)
                    .build();

            // Fire and Forget - Ignore Response
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Ignore failure
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing the body releases the connection; the reply itself is never read.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            });

        } catch (Exception e) {
            // Ignore errors during reporting
        }
    }
}
