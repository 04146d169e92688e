/*
 * Runs a small HTTP server on a fixed port that serves a single-page mobile web manager and a set
 * of JSON endpoints, so a browser on the same network can reorder categories and channels and
 * toggle category locks and channel favorites. start() opens the listening socket on a pool
 * thread, and each accepted connection is handled on its own pool task that reads only the request
 * line, routes by path and answers with one response before closing. Reads and changes go through
 * the WebServerListener, and positions sent by the page are the list indices that /api/data
 * produced. The static helpers return a LAN IPv4 address and render text as a QR code bitmap.
 */
package com.syvaro.app.server;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvaro.app.LiveTVCategory;
import com.syvaro.app.LiveTVChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FyroWebServer {

    /**
     * Callbacks the server uses to read and change the data. All position arguments are zero-based
     * indices into the lists handed out by the getters, in the order /api/data numbered them.
     * onToggleChannelFavorite receives no category id, so the implementer has to know which
     * channel list the position belongs to.
     */
    public interface WebServerListener {
        List<LiveTVCategory> getCategories();
        List<LiveTVChannel> getChannelsForCategory(String categoryId);
        String getSelectedCategoryId();
        void onReorderCategory(int fromPos, int toPos);
        void onReorderChannel(String categoryId, int fromPos, int toPos);
        void onToggleCategoryLock(int pos);
        void onToggleChannelFavorite(int pos);
    }

    private static final int PORT = 8080;
    private ServerSocket serverSocket;
    /**
     * Volatile because stop() writes it on the caller's thread while the accept loop reads it on a
     * pool thread.
     */
    private volatile boolean isRunning = false;
    private final WebServerListener listener;
    /**
     * One cached pool runs both the long-lived accept loop and a short task per client, so threads
     * grow with the number of connections open at once.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /** The category of the channel list the phone last loaded; its toggle_channel_fav pos is in that list. */
    private volatile String dataCategoryId;

    public FyroWebServer(WebServerListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized with stop() so the flag check and set cannot interleave with a stop. A second
     * call while running returns at once. The socket is bound inside the pool task, so start()
     * returns before the port is actually listening.
     */
    public synchronized void start() {
        if (isRunning) return;
        isRunning = true;
        threadPool.execute(() -> {
            try {
                serverSocket = new ServerSocket(PORT);
                while (isRunning && !serverSocket.isClosed()) {
                    try {
                        // accept() blocks until a client connects or the socket is closed. Each
                        // client is handed to its own task so a slow client does not hold up the
                        // next accept.
                        Socket clientSocket = serverSocket.accept();
                        threadPool.execute(() -> handleClient(clientSocket));
                    } catch (Exception e) {
                        // Closing the socket from stop() makes accept() throw; the cleared flag
                        // turns that into a clean exit. Errors that arrive while still running are
                        // swallowed and the loop accepts again.
                        if (!isRunning) break;
                    }
                }
                // A stop() that came before the socket existed could not close it.
                serverSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The flag is cleared before closing so that the exception the close causes in accept() is
     * read as a shutdown. The thread pool is left alive, so start() can be called again later.
     */
    public synchronized void stop() {
        isRunning = false;
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Exception ignored) {}
    }

    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                if (iface.isLoopback() || !iface.isUp()) continue;
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (addr.isLoopbackAddress()) continue;
                    if (addr instanceof Inet4Address) {
                        String ip = addr.getHostAddress();
                        if (ip != null && !ip.startsWith("127.")) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    /**
     * Encodes text as a QR code into a size-by-size opaque bitmap, with a one-module quiet zone
     * and UTF-8 so non-ASCII text survives. Any exception from encoding or bitmap creation, such
     * as empty text or a size of zero, is printed and null is returned, so callers must check for
     * null.
     */
    public static Bitmap generateQrCode(String text, int size) {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    // Set modules become opaque black and unset ones opaque white. Each pixel is
                    // written one at a time, so cost grows with size squared; a size of 400 means
                    // 160,000 calls.
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the first request line is read: headers and any body are ignored, and routing depends
     * on the path alone. The HTTP method plays no part in choosing a route. Every response closes
     * the connection, so one socket serves exactly one request.
     */
    private void handleClient(Socket socket) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             OutputStream out = socket.getOutputStream()) {

            String requestLine = in.readLine();
            if (requestLine == null || requestLine.isEmpty()) return;

            // A request line such as "GET /api/data?catId=5 HTTP/1.1" splits into the method, the
            // path with its query, and the version. Lines with fewer than two parts are dropped
            // without any reply.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) return;
            String method = parts[0];
            String path = parts[1];

            // Parse query params
            Map<String, String> queryParams = new HashMap<>();
            // The query is cut off before routing, so "/api/data?catId=5" matches "/api/data".
            // Pairs are split on "&" and then "=". Only pairs with exactly one key and one value
            // are kept: "catId=" splits to a single element because trailing empty strings are
            // dropped, and "a=b=c" splits to three, so both are ignored. For a repeated key the
            // last value wins, and URLDecoder turns "+" into a space.
            if (path.contains("?")) {
                int qIdx = path.indexOf("?");
                String queryPart = path.substring(qIdx + 1);
                path = path.substring(0, qIdx);
                String[] pairs = queryPart.split("&");
                for (String pair : pairs) {
                    String[] kv = pair.split("=");
                    if (kv.length == 2) {
                        queryParams.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                    }
                }
            }

            if ("/api/data".equals(path)) {
                // Missing catId yields null, which buildDataJson treats like an empty id and
                // replaces with the listener's selected category.
                String overrideCatId = queryParams.getOrDefault("catId", null);
                sendJsonResponse(out, buildDataJson(overrideCatId));
            } else if ("/api/move_category".equals(path)) {
                // A missing value becomes -1, and the listener is then skipped while success is
                // still reported. A non-numeric value makes parseInt throw; the outer catch logs
                // it and the socket closes without any response. Upper bounds are not checked here
                // and are left to the listener.
                int from = Integer.parseInt(queryParams.getOrDefault("from", "-1"));
                int to = Integer.parseInt(queryParams.getOrDefault("to", "-1"));
                if (from >= 0 && to >= 0 && listener != null) {
                    listener.onReorderCategory(from, to);
                }
                sendJsonResponse(out, "{\"success\":true}");
            } else if ("/api/move_channel".equals(path)) {
                // Defaults to an empty id when absent. The listener receives it as is.
                String catId = queryParams.getOrDefault("catId", "");
                int from = Integer.parseInt(queryParams.getOrDefault("from", "-1"));
                int to = Integer.parseInt(queryParams.getOrDefault("to", "-1"));
                if (from >= 0 && to >= 0 && listener != null) {
                    listener.onReorderChannel(catId, from, to);
                }
                sendJsonResponse(out, "{\"success\":true}");
            } else if ("/api/toggle_category_lock".equals(path)) {
                int pos = Integer.parseInt(queryParams.getOrDefault("pos", "-1"));
                if (pos >= 0 && listener != null) {
                    listener.onToggleCategoryLock(pos);
                }
                sendJsonResponse(out, "{\"success\":true}");
            } else if ("/api/toggle_channel_fav".equals(path)) {
                int pos = Integer.parseInt(queryParams.getOrDefault("pos", "-1"));
                if (pos >= 0 && listener != null) {
                    listener.onToggleChannelFavorite(pos);
                }
                sendJsonResponse(out, "{\"success\":true}");
            } else {
                // Every other path, including "/" and unknown API names, gets the web page. This
                // is how a browser opening the bare address loads the manager.
                sendHtmlResponse(out, getMobileWebHtml());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The try-with-resources has already closed the streams. This extra close also covers
            // failures that happen before the streams were opened.
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters: a body of "é" is 2 bytes, not 1. The
     * status is always 200, including for the "{}" that buildDataJson returns on error. The
     * wildcard CORS header lets pages from other origins read the JSON.
     */
    private void sendJsonResponse(OutputStream out, String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        String header = "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /**
     * Same framing as the JSON reply but with no CORS header. The page is meant to be loaded
     * directly from this server.
     */
    private void sendHtmlResponse(OutputStream out, String html) throws Exception {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        String header = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /**
     * Builds {"categories":[...],"activeCategoryId":...,"channels":[...]}, in which every entry's
     * pos is its list index; the page sends that index back in move and toggle requests. Null
     * names and ids become "" and a null quality becomes "HD". As a side effect, every call
     * records the category it resolved. A JSON exception yields "{}".
     */
    private String buildDataJson(String overrideCatId) {
        try {
            JSONObject data = new JSONObject();
            
            // Build categories array
            JSONArray catArr = new JSONArray();
            if (listener != null) {
                List<LiveTVCategory> cats = listener.getCategories();
                if (cats != null) {
                    for (int i = 0; i < cats.size(); i++) {
                        LiveTVCategory c = cats.get(i);
                        JSONObject catJson = new JSONObject();
                        catJson.put("pos", i);
                        catJson.put("id", c.categoryId != null ? c.categoryId : "");
                        catJson.put("name", c.name != null ? c.name : "");
                        catJson.put("locked", c.isLocked);
                        catJson.put("total", c.total);
                        catArr.put(catJson);
                    }
                }
            }
            data.put("categories", catArr);

            // Active Category ID
            String activeCatId = overrideCatId;
            if (activeCatId == null || activeCatId.isEmpty()) {
                activeCatId = listener != null ? listener.getSelectedCategoryId() : "";
            }
            data.put("activeCategoryId", activeCatId != null ? activeCatId : "");
            // Recorded even when no channels are built, so a later favorite toggle refers to
            // whatever category this response showed, which may be an empty one.
            dataCategoryId = activeCatId;

            // Build channels array for active category
            JSONArray chanArr = new JSONArray();
            // Channels are only fetched for a non-empty category id. Otherwise the array stays
            // empty, which is also what makes the page refetch when the Channels tab is opened.
            if (listener != null && activeCatId != null && !activeCatId.isEmpty()) {
                List<LiveTVChannel> chans = listener.getChannelsForCategory(activeCatId);
                if (chans != null) {
                    for (int i = 0; i < chans.size(); i++) {
                        LiveTVChannel ch = chans.get(i);
                        JSONObject chanJson = new JSONObject();
                        chanJson.put("pos", i);
                        chanJson.put("streamId", ch.streamId != null ? ch.streamId : "");
                        chanJson.put("name", ch.name != null ? ch.name : "");
                        chanJson.put("quality", ch.quality != null ? ch.quality : "HD");
                        chanJson.put("favorite", ch.isFavorite);
                        chanArr.put(chanJson);
                    }
                }
            }
            data.put("channels", chanArr);

            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Returns the whole page as one string. Its script keeps the last /api/data result in appData
     * and redraws the list from it. After every move or toggle it refetches, so the numbering
     * always matches the server's current indices. Requests for channels pass activeCategoryId
     * explicitly. This keeps the category the server records the same as the list whose positions
     * the favorite buttons send.
     */
    private String getMobileWebHtml() {
        // In each card, Top sends index 0 and the arrows send idx-1 and idx+1. The move functions
        // drop out-of-range targets before any request: ▲ on the first row gives -1, and ▼ on the
        // last gives the list length. Names and quality pass through esc() because they go into
        // innerHTML, while dropdown options use opt.text, which needs no escaping.
        return "<!DOCTYPE html>\n" +
        "<html lang=\"en\">\n" +
        "<head>\n" +
        "  <meta charset=\"UTF-8\">\n" +
        "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n" +
        "  <title>Fyro Player Pro - Mobile Web Manager</title>\n" +
        "  <style>\n" +
        "    * { box-sizing: border-box; margin: 0; padding: 0; -webkit-tap-highlight-color: transparent; }\n" +
        "    body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif; background: #0B111A; color: #FFFFFF; min-height: 100vh; padding-bottom: 40px; }\n" +
        "    header { background: #121D2C; padding: 14px 18px; display: flex; align-items: center; justify-content: space-between; border-bottom: 1px solid rgba(255,255,255,0.08); position: sticky; top: 0; z-index: 100; }\n" +
        "    .brand { font-size: 17px; font-weight: 800; color: #FF8C00; display: flex; align-items: center; gap: 8px; }\n" +
        "    .badge { font-size: 11px; font-weight: bold; padding: 4px 8px; border-radius: 12px; background: rgba(0,229,255,0.15); color: #00E5FF; border: 1px solid rgba(0,229,255,0.3); }\n" +
        "    .tabs { display: flex; background: #162436; margin: 12px 14px; border-radius: 10px; padding: 4px; gap: 4px; }\n" +
        "    .tab-btn { flex: 1; padding: 10px; border: none; background: transparent; color: #8899AA; font-size: 14px; font-weight: bold; border-radius: 8px; cursor: pointer; transition: all 0.2s; }\n" +
        "    .tab-btn.active { background: #FF8C00; color: #FFFFFF; box-shadow: 0 2px 8px rgba(255,140,0,0.35); }\n" +
        "    .sub-bar { padding: 0 14px 10px 14px; display: flex; gap: 10px; align-items: center; }\n" +
        "    select { flex: 1; padding: 10px 12px; background: #162436; border: 1px solid rgba(255,255,255,0.12); color: #FFFFFF; font-size: 13px; font-weight: bold; border-radius: 8px; outline: none; }\n" +
        "    .list-container { padding: 0 14px; display: flex; flex-direction: column; gap: 8px; }\n" +
        "    .card { background: #152232; border: 1px solid rgba(255,255,255,0.06); border-radius: 10px; padding: 12px 14px; display: flex; align-items: center; justify-content: space-between; gap: 10px; }\n" +
        "    .card-info { flex: 1; overflow: hidden; }\n" +
        "    .card-title { font-size: 14px; font-weight: 700; color: #FFFFFF; white-space: nowrap; overflow: hidden; margin-bottom: 2px; }\n" +
        "    .card-sub { font-size: 11px; color: #8899AA; font-weight: 600; }\n" +
        "    .btn-group { display: flex; gap: 6px; }\n" +
        "    .act-btn { border: none; padding: 8px 10px; font-size: 12px; font-weight: bold; border-radius: 6px; cursor: pointer; display: flex; align-items: center; justify-content: center; }\n" +
        "    .btn-top { background: linear-gradient(135deg, #FF8C00, #FF5500); color: #FFF; }\n" +
        "    .btn-step { background: #22344A; color: #E0E8F0; }\n" +
        "    .btn-lock { background: #22344A; color: #FFCC00; }\n" +
        "    .toast { position: fixed; bottom: 20px; left: 50%; transform: translateX(-50%); background: #00E5FF; color: #0B111A; padding: 10px 20px; font-size: 13px; font-weight: bold; border-radius: 20px; box-shadow: 0 4px 15px rgba(0,229,255,0.4); display: none; z-index: 200; }\n" +
        "  </style>\n" +
        "</head>\n" +
        "<body>\n" +
        "  <header>\n" +
        "    <div class=\"brand\">⚡ FYRO PLAYER PRO</div>\n" +
        "    <div class=\"badge\">● TV Sync Active</div>\n" +
        "  </header>\n" +
        "  <div class=\"tabs\">\n" +
        "    <button id=\"tabCats\" class=\"tab-btn active\" onclick=\"switchTab('cats')\">📁 Categories</button>\n" +
        "    <button id=\"tabChans\" class=\"tab-btn\" onclick=\"switchTab('chans')\">📺 Channels</button>\n" +
        "  </div>\n" +
        "  <div id=\"chanFilterBar\" class=\"sub-bar\" style=\"display:none;\">\n" +
        "    <select id=\"selCategory\" onchange=\"onCategoryDropdownChange()\"></select>\n" +
        "  </div>\n" +
        "  <div id=\"listItems\" class=\"list-container\"></div>\n" +
        "  <div id=\"toast\" class=\"toast\">✓ Updated TV Screen!</div>\n" +
        "  <script>\n" +
        "    let appData = { categories: [], channels: [], activeCategoryId: '' };\n" +
        "    let activeTab = 'cats';\n" +
        "    function esc(s) {\n" +
        "      return String(s).replace(/[&<>\"']/g, m => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '\"': '&quot;', \"'\": '&#39;' })[m]);\n" +
        "    }\n" +
        "    async function loadData(targetCatId) {\n" +
        "      try {\n" +
        "        const cid = targetCatId || appData.activeCategoryId;\n" +
        "        const url = '/api/data' + (cid ? ('?catId=' + encodeURIComponent(cid)) : '');\n" +
        "        const res = await fetch(url);\n" +
        "        appData = await res.json();\n" +
        "        render();\n" +
        "      } catch(e) { console.error(e); }\n" +
        "    }\n" +
        "    function showToast(msg) {\n" +
        "      const t = document.getElementById('toast');\n" +
        "      t.innerText = msg || '✓ Updated TV Screen!';\n" +
        "      t.style.display = 'block';\n" +
        "      setTimeout(() => { t.style.display = 'none'; }, 1500);\n" +
        "    }\n" +
        "    function switchTab(t) {\n" +
        "      activeTab = t;\n" +
        "      document.getElementById('tabCats').className = (t === 'cats') ? 'tab-btn active' : 'tab-btn';\n" +
        "      document.getElementById('tabChans').className = (t === 'chans') ? 'tab-btn active' : 'tab-btn';\n" +
        "      document.getElementById('chanFilterBar').style.display = (t === 'chans') ? 'flex' : 'none';\n" +
        "      if (t === 'chans' && (!appData.channels || appData.channels.length === 0)) {\n" +
        "        loadData(appData.activeCategoryId);\n" +
        "      } else {\n" +
        "        render();\n" +
        "      }\n" +
        "    }\n" +
        "    function render() {\n" +
        "      const container = document.getElementById('listItems');\n" +
        "      container.innerHTML = '';\n" +
        "      if (activeTab === 'cats') {\n" +
        "        appData.categories.forEach((c, idx) => {\n" +
        "          const card = document.createElement('div');\n" +
        "          card.className = 'card';\n" +
        "          card.innerHTML = `<div class=\"card-info\"><div class=\"card-title\">${idx + 1}. ${esc(c.name)}</div><div class=\"card-sub\">${c.total > 0 ? c.total + ' Channels' : ''} ${c.locked ? '🔒 Locked' : ''}</div></div><div class=\"btn-group\"><button class=\"act-btn btn-top\" onclick=\"moveCategory(${idx}, 0)\">🔝 Top</button><button class=\"act-btn btn-step\" onclick=\"moveCategory(${idx}, ${idx - 1})\">▲</button><button class=\"act-btn btn-step\" onclick=\"moveCategory(${idx}, ${idx + 1})\">▼</button><button class=\"act-btn btn-lock\" onclick=\"toggleCatLock(${idx})\">${c.locked ? '🔓' : '🔒'}</button></div>`;\n" +
        "          container.appendChild(card);\n" +
        "        });\n" +
        "      } else {\n" +
        "        const sel = document.getElementById('selCategory');\n" +
        "        sel.innerHTML = '';\n" +
        "        appData.categories.forEach(c => {\n" +
        "          const opt = document.createElement('option');\n" +
        "          opt.value = c.id;\n" +
        "          opt.text = c.name;\n" +
        "          if (c.id === appData.activeCategoryId) opt.selected = true;\n" +
        "          sel.appendChild(opt);\n" +
        "        });\n" +
        "        appData.channels.forEach((ch, idx) => {\n" +
        "          const card = document.createElement('div');\n" +
        "          card.className = 'card';\n" +
        "          card.innerHTML = `<div class=\"card-info\"><div class=\"card-title\">${idx + 1}. ${esc(ch.name)}</div><div class=\"card-sub\">${esc(ch.quality)} ${ch.favorite ? '★ Favorite' : ''}</div></div><div class=\"btn-group\"><button class=\"act-btn btn-top\" onclick=\"moveChannel(${idx}, 0)\">🔝 Top</button><button class=\"act-btn btn-step\" onclick=\"moveChannel(${idx}, ${idx - 1})\">▲</button><button class=\"act-btn btn-step\" onclick=\"moveChannel(${idx}, ${idx + 1})\">▼</button><button class=\"act-btn btn-lock\" onclick=\"toggleChanFav(${idx})\">${ch.favorite ? '★' : '☆'}</button></div>`;\n" +
        "          container.appendChild(card);\n" +
        "        });\n" +
        "      }\n" +
        "    }\n" +
        "    async function moveCategory(from, to) {\n" +
        "      if (to < 0 || to >= appData.categories.length || from === to) return;\n" +
        "      await fetch(`/api/move_category?from=${from}&to=${to}`);\n" +
        "      showToast('Moved Category to #' + (to + 1));\n" +
        "      loadData();\n" +
        "    }\n" +
        "    async function moveChannel(from, to) {\n" +
        "      if (to < 0 || to >= appData.channels.length || from === to) return;\n" +
        "      const catId = appData.activeCategoryId;\n" +
        "      await fetch(`/api/move_channel?catId=${encodeURIComponent(catId)}&from=${from}&to=${to}`);\n" +
        "      showToast('Moved Channel to #' + (to + 1));\n" +
        "      loadData(catId);\n" +
        "    }\n" +
        "    async function toggleCatLock(pos) {\n" +
        "      await fetch(`/api/toggle_category_lock?pos=${pos}`);\n" +
        "      showToast('Updated Lock Status');\n" +
        "      loadData();\n" +
        "    }\n" +
        "    async function toggleChanFav(pos) {\n" +
        "      await fetch(`/api/toggle_channel_fav?pos=${pos}`);\n" +
        "      showToast('Updated Favorite Status');\n" +
        "      loadData(appData.activeCategoryId);\n" +
        "    }\n" +
        "    async function onCategoryDropdownChange() {\n" +
        "      const sel = document.getElementById('selCategory');\n" +
        "      appData.activeCategoryId = sel.value;\n" +
        "      loadData(sel.value);\n" +
        "    }\n" +
        "    loadData();\n" +
        "  </script>\n" +
        "</body>\n" +
        "</html>";
    }

    /**
     * The same fixed port that start() binds. It is static, so it can be read without a server
     * instance.
     */
    public static int getPort() { return PORT; }

    /**
     * Category id recorded by the most recent /api/data request, or null if none has been served
     * yet. It is written on client threads, which is why the field is volatile.
     */
    public String getDataCategoryId() { return dataCategoryId; }
}
