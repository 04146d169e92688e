#!/usr/bin/env python3
"""Stand-in for the user's IPTV server (an Xtream Codes panel), which cannot be had here.

Serves, on 127.0.0.1 only, the endpoints the app calls: player_api.php (user info and the
get_* actions), get.php (M3U), xmltv.php, the /live/, /movie/, /series/ stream URLs and the
/timeshift/ archive URLs (404 without a valid user or an archive reaching back to the start), every
answer computed from the JSON files in stubs/data and the request. Wrong credentials get the
Xtream refusal {"user_info": {"auth": 0}} (the M3U, XMLTV and stream URLs answer 401).
The guide is a repeating schedule laid on a fixed grid of programme_minutes slots.

    python3 stubs/iptv_server.py --port 8899      (--port 0 picks a free port)

It prints "listening on http://127.0.0.1:PORT" once it is ready.

Every stream is a two-minute 440 Hz tone (WAV) built at start, sent at playing speed after a 10 s
head start; a Range request gets 206 with the asked bytes, so a seek starts mid-file.
"""
import argparse, base64, io, json, math, os, re, struct, sys, time, wave
from datetime import datetime, timezone
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs
from xml.sax.saxutils import escape, quoteattr


def load(data_dir, name):
    with open(os.path.join(data_dir, name), encoding="utf-8") as f:
        return json.load(f)


def media_bytes(seconds=120):
    """Two minutes of a 440 Hz tone as WAV, built at start: long enough for resume to save a point."""
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(8000)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / 8000))) for i in range(8000)) * seconds)
    return out.getvalue()


class Catalogue:
    def __init__(self, data_dir):
        self.users = load(data_dir, "users.json")
        self.live = load(data_dir, "live.json")
        self.vod = load(data_dir, "vod.json")
        self.series = load(data_dir, "series.json")
        self.epg = load(data_dir, "epg.json")
        self.media = media_bytes()

    def user(self, q):
        name, password = q.get("username", [""])[0], q.get("password", [""])[0]
        return next((u for u in self.users if u["username"] == name and u["password"] == password), None)

    def programmes(self, epg_id, start, end):
        """The programmes of one guide channel that overlap [start, end), as (start, stop, entry)."""
        schedule = self.epg["schedules"].get(epg_id)
        if not schedule:
            return []
        slot = self.epg["programme_minutes"] * 60
        return [(k * slot, (k + 1) * slot, schedule[k % len(schedule)])
                for k in range(int(start // slot), int(math.ceil(end / slot)))]


def fmt(ts, pattern):
    return datetime.fromtimestamp(ts, timezone.utc).strftime(pattern)


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


class StubHandler(BaseHTTPRequestHandler):
    """Quiet log and send(code, body, ctype), shared with the subtitle stand-in."""

    def log_message(self, *args):
        pass

    def send(self, code, body, ctype):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)


class Handler(StubHandler):
    cat: Catalogue = None

    def send_json(self, value):
        self.send(200, json.dumps(value), "application/json")

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        base = "http://%s:%d" % self.server.server_address[:2]
        if url.path == "/player_api.php":
            user = self.cat.user(q)
            if user is None:
                return self.send_json({"user_info": {"auth": 0}})
            return self.player_api(user, q, base)
        if url.path == "/get.php":
            user = self.cat.user(q)
            if user is None:
                return self.send(401, "Unauthorized", "text/plain")
            return self.send(200, self.m3u(user, base), "audio/x-mpegurl")
        if url.path == "/xmltv.php":
            if self.cat.user(q) is None:
                return self.send(401, "Unauthorized", "text/plain")
            return self.send(200, self.xmltv(), "application/xml")
        parts = url.path.strip("/").split("/")
        if len(parts) == 4 and parts[0] in ("live", "movie", "series"):
            user = self.cat.user({"username": [parts[1]], "password": [parts[2]]})
            if user is None:
                return self.send(401, "Unauthorized", "text/plain")
            if parts[3].rsplit(".", 1)[0] not in self.stream_ids(parts[0]):
                return self.send(404, "Not found", "text/plain")
            return self.send_media()
        if len(parts) == 6 and parts[0] == "timeshift":  # timeshift/user/password/minutes/Y-m-d:H-M/stream_id.ts
            user = self.cat.user({"username": [parts[1]], "password": [parts[2]]})
            stream = next((s for s in self.cat.live["streams"] if str(s["stream_id"]) == parts[5].rsplit(".", 1)[0]), None)
            try:
                start = datetime.strptime(parts[4], "%Y-%m-%d:%H-%M").replace(tzinfo=timezone.utc).timestamp()
            except ValueError:
                start = None
            if user and stream and start is not None and self.archived(stream, start) and start <= time.time():
                return self.send_media()
        self.send(404, "Not found", "text/plain")

    def archived(self, stream, start):
        """The stream keeps an archive and start lies within its tv_archive_duration days."""
        return bool(stream["tv_archive"]) and start >= time.time() - stream["tv_archive_duration"] * 86400

    def send_media(self):
        """The media file from the asked byte on (206 for a Range), paced as a panel paces its streams."""
        media = self.cat.media
        m = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        start, end = (int(m.group(1)), min(int(m.group(2) or len(media) - 1), len(media) - 1)) if m else (0, len(media) - 1)
        if start > end:
            self.send_response(416)
            self.send_header("Content-Range", "bytes */%d" % len(media))
            self.send_header("Content-Length", "0")
            return self.end_headers()
        self.send_response(206 if m else 200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end + 1 - start))
        if m:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(media)))
        self.end_headers()
        if self.command == "HEAD":
            return
        second = 16000  # bytes of one second of the 8 kHz 16-bit tone
        try:
            for k, pos in enumerate(range(start, end + 1, second)):
                if k >= 10:
                    time.sleep(1)
                self.wfile.write(media[pos:min(pos + second, end + 1)])
        except ConnectionError:
            pass  # the player closed the stream (stop, seek)

    def stream_ids(self, kind):
        if kind == "live":
            return {str(s["stream_id"]) for s in self.cat.live["streams"]}
        if kind == "movie":
            return {str(s["stream_id"]) for s in self.cat.vod["streams"]}
        return {e["id"] for s in self.cat.series["series"] for eps in s["seasons"].values() for e in eps}

    def player_api(self, user, q, base):
        action = q.get("action", [""])[0]
        category = q.get("category_id", [""])[0]
        now = int(time.time())
        if action == "":
            host, port = self.server.server_address[:2]
            return self.send_json({
                "user_info": {"username": user["username"], "password": user["password"], "auth": 1,
                              "status": "Active" if user["exp_date"] > now else "Expired",
                              "exp_date": str(user["exp_date"]), "is_trial": "0", "active_cons": "0",
                              "created_at": str(user["created_at"]), "max_connections": str(user["max_connections"]),
                              "allowed_output_formats": ["ts"]},
                "server_info": {"url": host, "port": str(port), "server_protocol": "http", "timezone": "UTC",
                                "timestamp_now": now, "time_now": fmt(now, "%Y-%m-%d %H:%M:%S")}})
        if action == "get_live_categories":
            return self.send_json(self.cat.live["categories"])
        if action == "get_vod_categories":
            return self.send_json(self.cat.vod["categories"])
        if action == "get_series_categories":
            return self.send_json(self.cat.series["categories"])
        if action == "get_live_streams":
            return self.send_json([{
                "num": i + 1, "name": s["name"], "stream_type": "live", "stream_id": s["stream_id"],
                "stream_icon": "", "epg_channel_id": s["epg_channel_id"], "added": str(self.cat.users[0]["created_at"]),
                "category_id": s["category_id"], "tv_archive": s["tv_archive"], "tv_archive_duration": s["tv_archive_duration"]}
                for i, s in enumerate(self.cat.live["streams"]) if category in ("", s["category_id"])])
        if action == "get_vod_streams":
            return self.send_json([{
                "num": i + 1, "name": s["name"], "stream_type": "movie", "stream_id": s["stream_id"], "stream_icon": "",
                "rating": s["rating"], "added": str(self.cat.users[0]["created_at"]), "category_id": s["category_id"],
                "container_extension": s["container_extension"]}
                for i, s in enumerate(self.cat.vod["streams"]) if category in ("", s["category_id"])])
        if action == "get_series":
            return self.send_json([{
                "num": i + 1, "name": s["name"], "series_id": s["series_id"], "cover": "", "plot": s["plot"],
                "genre": s["genre"], "releaseDate": s["releasedate"], "rating": s["rating"],
                "last_modified": str(self.cat.users[0]["created_at"]), "category_id": s["category_id"]}
                for i, s in enumerate(self.cat.series["series"]) if category in ("", s["category_id"])])
        if action == "get_vod_info":
            movie = next((s for s in self.cat.vod["streams"] if str(s["stream_id"]) == q.get("vod_id", [""])[0]), None)
            if movie is None:
                return self.send_json({"info": [], "movie_data": []})
            info = {k: movie[k] for k in ("name", "plot", "genre", "releasedate", "director", "cast", "rating", "tmdb_id",
                                          "youtube_trailer", "duration_secs")}
            info.update(actors=movie["cast"], movie_image="", duration=fmt(movie["duration_secs"], "%H:%M:%S"))
            return self.send_json({"info": info, "movie_data": {
                "stream_id": movie["stream_id"], "name": movie["name"], "category_id": movie["category_id"],
                "container_extension": movie["container_extension"]}})
        if action == "get_series_info":
            show = next((s for s in self.cat.series["series"] if str(s["series_id"]) == q.get("series_id", [""])[0]), None)
            if show is None:
                return self.send_json({"seasons": [], "info": [], "episodes": []})
            episodes = {season: [{"id": e["id"], "episode_num": n + 1, "title": e["title"], "season": int(season),
                                  "container_extension": e["container_extension"],
                                  "info": {"duration_secs": e["duration_secs"], "plot": "", "movie_image": ""}}
                                 for n, e in enumerate(eps)] for season, eps in show["seasons"].items()}
            return self.send_json({
                "seasons": [{"season_number": int(s), "name": "Season " + s, "episode_count": len(e), "cover": ""}
                            for s, e in show["seasons"].items()],
                "info": {k: show[k] for k in ("name", "plot", "genre", "releasedate", "cast", "director", "rating")}
                        | {"cover": "", "category_id": show["category_id"]},
                "episodes": episodes})
        if action in ("get_short_epg", "get_simple_data_table"):
            stream = next((s for s in self.cat.live["streams"] if str(s["stream_id"]) == q.get("stream_id", [""])[0]), None)
            if stream is None:
                return self.send_json({"epg_listings": []})
            if action == "get_short_epg":
                progs = self.cat.programmes(stream["epg_channel_id"], now, now + 2 * 86400)[:int(q.get("limit", ["4"])[0])]
            else:  # today and the days the archive reaches back
                day = now - now % 86400
                progs = self.cat.programmes(stream["epg_channel_id"], day - stream["tv_archive_duration"] * 86400, day + 86400)
            return self.send_json({"epg_listings": [{
                "id": str(start), "epg_id": str(stream["stream_id"]), "title": b64(p["title"]), "lang": "en",
                "start": fmt(start, "%Y-%m-%d %H:%M:%S"), "end": fmt(stop, "%Y-%m-%d %H:%M:%S"),
                "description": b64(p["desc"]), "channel_id": stream["epg_channel_id"],
                "start_timestamp": str(start), "stop_timestamp": str(stop),
                "now_playing": 1 if start <= now < stop else 0, "has_archive": 1 if self.archived(stream, start) and stop <= now else 0}
                for start, stop, p in progs]})
        self.send_json([])

    def m3u(self, user, base):
        creds = "%s/%s" % (user["username"], user["password"])
        cats = {c["category_id"]: c["category_name"] for key in ("live", "vod", "series")
                for c in getattr(self.cat, key)["categories"]}
        lines = ["#EXTM3U"]
        for s in self.cat.live["streams"]:
            lines += ['#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="" group-title="%s",%s'
                      % (s["epg_channel_id"], s["name"], cats[s["category_id"]], s["name"]),
                      "%s/live/%s/%s.ts" % (base, creds, s["stream_id"])]
        for s in self.cat.vod["streams"]:
            lines += ['#EXTINF:-1 tvg-name="%s" tvg-logo="" group-title="%s",%s' % (s["name"], cats[s["category_id"]], s["name"]),
                      "%s/movie/%s/%s.%s" % (base, creds, s["stream_id"], s["container_extension"])]
        for show in self.cat.series["series"]:
            for season, eps in show["seasons"].items():
                for n, e in enumerate(eps):
                    title = "%s S%02dE%02d" % (show["name"], int(season), n + 1)
                    lines += ['#EXTINF:-1 tvg-name="%s" tvg-logo="" group-title="%s",%s' % (title, cats[show["category_id"]], title),
                              "%s/series/%s/%s.%s" % (base, creds, e["id"], e["container_extension"])]
        return "\n".join(lines) + "\n"

    def xmltv(self):
        now = int(time.time())
        out = ['<?xml version="1.0" encoding="UTF-8"?>', "<tv>"]
        epg_ids = [s["epg_channel_id"] for s in self.cat.live["streams"] if s["epg_channel_id"]]
        for s in self.cat.live["streams"]:
            if s["epg_channel_id"]:
                out.append("  <channel id=%s><display-name>%s</display-name></channel>"
                           % (quoteattr(s["epg_channel_id"]), escape(s["name"])))
        for epg_id in epg_ids:
            for start, stop, p in self.cat.programmes(epg_id, now - 86400, now + 86400):
                out.append('  <programme start="%s" stop="%s" channel=%s><title>%s</title><desc>%s</desc></programme>'
                           % (fmt(start, "%Y%m%d%H%M%S +0000"), fmt(stop, "%Y%m%d%H%M%S +0000"), quoteattr(epg_id),
                              escape(p["title"]), escape(p["desc"])))
        out.append("</tv>")
        return "\n".join(out) + "\n"


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8899)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    args = parser.parse_args()
    Handler.cat = Catalogue(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
