#!/usr/bin/env python3
"""Stand-in for the subtitle cloud API (OpenSubtitlesManager's CLOUD_API_BASE), which cannot be had here.

Serves, on 127.0.0.1 only, the endpoints the app calls: /v1/player/tmdb_id/<id>, /v1/player/imdb_id/<id>
and /v1/player/query/<title> (a JSON array of file_id, language, download_count, ai_translated) and
/v1/download/<file_id> (the SRT file), computed from stubs/data/subtitles.json, which lists each subtitle
with the movie's TMDB id, IMDb id and title and its SRT file in stubs/data/subtitles (the file's name
without .srt is its file_id). An unknown id or title gets [], an unknown file id 404.

    python3 stubs/subtitle_server.py --port 8898      (--port 0 picks a free port)

It prints "listening on http://127.0.0.1:PORT" once it is ready; the app finds it through the Java
system property syvaro.subtitle.api.
"""
import argparse, json, os
from http.server import ThreadingHTTPServer
from urllib.parse import unquote_plus

import iptv_server


class Handler(iptv_server.StubHandler):
    data_dir = None

    def do_GET(self):
        with open(os.path.join(self.data_dir, "subtitles.json"), encoding="utf-8") as f:
            subtitles = json.load(f)
        parts = self.path.split("?")[0].strip("/").split("/")
        if len(parts) == 4 and parts[:2] == ["v1", "player"] and parts[2] in ("tmdb_id", "imdb_id", "query"):
            key, value = parts[2], unquote_plus(parts[3]).strip().lower()
            found = [s for s in subtitles if (value in s["title"].lower() if key == "query" else s[key].lower() == value)]
            return self.send(200, json.dumps([{"file_id": s["srt"][:-4], "language": s["language"],
                                               "download_count": s["download_count"], "ai_translated": s["ai_translated"]}
                                              for s in found]), "application/json")
        if len(parts) == 3 and parts[:2] == ["v1", "download"]:
            srt = next((s["srt"] for s in subtitles if s["srt"][:-4] == parts[2]), None)
            if srt is not None:
                with open(os.path.join(self.data_dir, "subtitles", srt), "rb") as f:
                    return self.send(200, f.read(), "application/x-subrip")
        self.send(404, "Not found", "text/plain")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8898)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    args = parser.parse_args()
    Handler.data_dir = args.data
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
