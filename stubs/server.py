#!/usr/bin/env python3
"""Stand-in for the program's own server and the cloud drives behind it.

The real server (update check, streaming log, music service, and the gateway to Google Drive,
OneDrive as "skydrive", Dropbox and SugarSync) can't be had here, and the drives are sign-in
services. This one program answers the calls the player makes, on this machine: it serves the
MP3s of one music folder as every service's files, signs in with its own allow/deny pages and one
SugarSync account, and keeps codes, tokens, synced playlists and the streaming log in memory
(the log lines also go to a file). Python 3's standard library only.
"""
import argparse
import html
import json
import os
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CLOUD = ("google-drive", "skydrive", "dropbox")
SERVICES = CLOUD + ("sugarsync", "tunes")
SYNC_FILE = "3launchpad-tags.json"

parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
parser.add_argument("--port", type=int, default=8765)
parser.add_argument("--music", default=os.path.join(HERE, "music"), help="folder of MP3s to serve")
parser.add_argument("--user", default="user", help="the SugarSync account's user name")
parser.add_argument("--password", default="secret", help="the SugarSync account's password")
parser.add_argument("--release", default="1.1", help="the current release of the player")
parser.add_argument("--log", default=os.path.join(HERE, "streaming.log"), help="file of streaming log lines")
args = parser.parse_args()

lock = threading.Lock()
codes = {}      # code -> service, until it is used
tokens = {}     # token -> service
used = {}       # code -> the token it gave
synced = {}     # service -> playlists JSON text


def version(text):
    return [int(part) for part in re.findall(r"\d+", text or "")]


def songs():
    return sorted(name for name in os.listdir(args.music) if name.lower().endswith(".mp3"))


def tags(name):
    """Track and artist from an "Artist - Title.mp3" file name; empty when it doesn't fit."""
    match = re.match(r"^(.+?) - (.+)\.mp3$", name, re.IGNORECASE)
    return {"artist": match.group(1), "track": match.group(2)} if match else {}


def page(title, body):
    return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head>"
            "<body style='font-family:sans-serif'><h3>%s</h3>%s</body></html>" % (title, title, body))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def base(self):
        return "http://%s" % (self.headers.get("Host") or "localhost:%d" % args.port)

    def reply(self, body, status=200, kind="text/plain; charset=utf-8"):
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def query(self):
        parts = urlsplit(self.path)
        return unquote(parts.path), {k: v[0] for k, v in parse_qs(parts.query).items()}

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path, query = self.query()
        if path == "/products/0":
            if version(args.release) > version(query.get("version")):
                return self.reply("%s/download/3-launchpad-%s" % (self.base(), args.release))
            return self.reply("0")
        if path == "/Logger/api/log/info":
            line = " ".join("%s=%s" % (key, query.get(key, "")) for key in ("caller", "subject", "object", "action", "input"))
            with lock, open(args.log, "a", encoding="utf-8") as log:
                log.write(line + "\n")
            return self.reply("1")
        if path == "/api/tunes/index.html":
            return self.reply(self.tunes(), kind="text/html; charset=utf-8")
        match = re.match(r"^/signin/([\w-]+)(/done)?$", path)
        if match and match.group(1) in CLOUD:
            return self.signin(match.group(1), match.group(2), query)
        match = re.match(r"^/iroute/api/([\w-]+)/files$", path)
        if match and match.group(1) in SERVICES:
            return self.files(match.group(1), query)
        if path == "/iroute/api/id3-engine/tag":
            song = json.loads(self.headers.get("song") or "{}")
            song["id3"] = tags(song.get("name", ""))
            return self.reply(json.dumps(song))
        match = re.match(r"^/music/([\w-]+)/([^/]+)$", path)
        if match and match.group(1) in SERVICES:
            return self.music(match.group(1), match.group(2))
        self.reply("not found", 404)

    def do_POST(self):
        path, query = self.query()
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()} if length else {}
        match = re.match(r"^/iroute/api/([\w-]+)/(get|set|login|sync)$", path)
        service, action = (match.group(1), match.group(2)) if match else (None, None)
        if service in CLOUD and action == "get":
            return self.reply("%s/signin/%s" % (self.base(), service))
        if service in CLOUD and action == "set":
            code = query.get("code")
            with lock:
                known = codes.pop(code, None) == service
                # a code used again revokes the token it gave, as OAuth 2.0 providers do
                tokens.pop(used.pop(code, None), None)
            return self.reply(self.token(service, code) if known else "0")
        if service == "sugarsync" and action == "login" and "username" in form:
            right = form.get("username") == args.user and form.get("password") == args.password
            return self.reply(self.token(service) if right else "0")
        if service in SERVICES and action == "login":
            return self.reply("1" if tokens.get(query.get("token")) == service else "0")
        if service in SERVICES and action == "sync":
            synced[service] = self.headers.get("data") or "{}"
            return self.reply("1")
        self.reply("not found", 404)

    def token(self, service, code=None):
        token = secrets.token_hex(12)
        with lock:
            tokens[token] = service
            if code:
                used[code] = token
        return ":protocol://:host/iroute/api/%s/login?token=%s" % (service, token)

    def signin(self, service, done, query):
        if done:
            text = "Access denied." if "error" in query else "Signed in, you can close this window."
            return self.reply(page(service, "<p>%s</p>" % text), kind="text/html; charset=utf-8")
        code = secrets.token_hex(8)
        with lock:
            codes[code] = service
        allow = "/signin/%s/done?%scode=%s" % (service, "uid=1&" if service == "dropbox" else "", code)
        deny = "/signin/%s/done?error=access_denied" % service
        body = ("<p>3-launchpad asks to read your music.</p>"
                "<a id='allow' href='%s'>Allow</a> <a id='deny' href='%s'>Deny</a>" % (allow, deny))
        self.reply(page("Sign in to " + service, body), kind="text/html; charset=utf-8")

    def listing(self, service, prefix):
        names = songs() + ([SYNC_FILE] if service in synced else [])
        return [{"name": name, "url": "%s/music/%s/%s" % (prefix, service, quote(name))} for name in names]

    def files(self, service, query):
        files = self.listing(service, query.get("prefix") or self.base())
        if "filter" in query:
            files = [f for f in files if f["name"] == query["filter"]]
        self.reply(json.dumps(files), kind="application/json")

    def tunes(self):
        rows = "".join(
            "<label><input type='checkbox' data-name='%s' data-url='%s' data-artist='%s' data-track='%s'> %s</label><br>"
            % tuple(html.escape(v, quote=True) for v in (f["name"], f["url"], tags(f["name"]).get("artist", ""),
                                                         tags(f["name"]).get("track", ""), f["name"]))
            for f in self.listing("tunes", self.base()))
        script = """<script>
function add() {
  var list = [];
  document.querySelectorAll('input:checked').forEach(function (box) {
    list.push({name: box.dataset.name, url: box.dataset.url, log: 1,
               id3: {artist: box.dataset.artist, track: box.dataset.track}});
  });
  Handler.loadTracks('Tunes', JSON.stringify(list));
  Handler.close();
}
</script>"""
        buttons = "<button type='button' id='add' onclick='add()'>Add</button> <button type='button' id='close' onclick='Handler.close()'>Close</button>"
        return page("Tunes", rows + buttons + script)

    def music(self, service, name):
        if name == SYNC_FILE and service in synced:
            return self.reply(synced[service], kind="application/json")
        if name not in songs():
            return self.reply("not found", 404)
        with open(os.path.join(args.music, name), "rb") as song:
            data = song.read()
        match = re.match(r"bytes=(\d*)-(\d*)", self.headers.get("Range") or "")
        if not match or not (match.group(1) or match.group(2)):
            return self.reply(data, kind="audio/mpeg")
        start = int(match.group(1) or 0) if match.group(1) else max(0, len(data) - int(match.group(2)))
        end = min(int(match.group(2)), len(data) - 1) if match.group(1) and match.group(2) else len(data) - 1
        self.send_response(206)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))
        self.send_header("Content-Length", str(end - start + 1))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data[start:end + 1])

    def log_message(self, format, *values):
        sys.stderr.write("%s %s\n" % (self.command, format % values))


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    print("stand-in server on http://localhost:%d, music from %s" % (args.port, args.music), flush=True)
    server.serve_forever()
