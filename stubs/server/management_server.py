#!/usr/bin/env python3
"""Stand-in for the management server the app talks to (REST under Utilities.apiInstance).

A small working replacement, not the real service: it keeps cities, stores, brands, models,
channels and contents from seed.json beside it, and the terminals, channel links, monitoring
reports and screenshots it receives, in memory (screenshots also under screenshots/).
Media files are served from media/. Usage: management_server.py PORT  (listens on 127.0.0.1).
"""
import email.parser
import email.policy
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as seed:
    DATA = json.load(seed)
DATA.update(terminals=[], terminal_channels=[], reports=[])
LOCK = threading.Lock()


def first_int(query, name):
    return int(query[name][0])


class Handler(BaseHTTPRequestHandler):

    def reply(self, value, code=200, content_type="application/json"):
        body = value if isinstance(value, bytes) else json.dumps(value).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def terminal(self, terminal_id):
        return next((t for t in DATA["terminals"] if t["id"] == terminal_id), None)

    def contents_of(self, terminal_id):
        channels = {link["channel"] for link in DATA["terminal_channels"] if link["terminal"] == terminal_id}
        base = "http://%s:%d/media/" % self.server.server_address
        return [dict(c, file=base + c["file"]) for c in DATA["contents"] if c["channel"] in channels]

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        path = url.path.rstrip("/")
        with LOCK:
            if path == "/cities":
                return self.reply([c for c in DATA["cities"] if c["country"] == first_int(query, "country")])
            if path == "/stores":
                return self.reply([s for s in DATA["stores"] if s["city"] == first_int(query, "city")])
            if path == "/brands":
                return self.reply(DATA["brands"])
            if path == "/models":
                return self.reply([m for m in DATA["models"] if m["brand"] == first_int(query, "brand")])
            if path == "/channels":
                return self.reply(DATA["channels"])
            if path == "/terminals":
                return self.reply([t for t in DATA["terminals"] if t["mac"] == query["mac"][0]])
            match = re.fullmatch(r"/terminals/(\d+)", path)
            if match:
                terminal = self.terminal(int(match.group(1)))
                return self.reply(terminal) if terminal else self.reply({"error": "not found"}, 404)
            if path == "/contents":
                return self.reply(self.contents_of(first_int(query, "terminal")))
        match = re.fullmatch(r"/media/([\w.-]+)", path)
        if match and os.path.isfile(os.path.join(HERE, "media", match.group(1))):
            with open(os.path.join(HERE, "media", match.group(1)), "rb") as media:
                return self.reply(media.read(), content_type="application/octet-stream")
        self.reply({"error": "not found"}, 404)

    def do_POST(self):
        path = urlparse(self.path).path.rstrip("/")
        match = re.fullmatch(r"/terminals/(\d+)/screenshot", path)
        if match:
            return self.keep_screenshot(int(match.group(1)))
        sent = json.loads(self.body() or b"{}")
        with LOCK:
            if path == "/terminals":
                terminal = dict(sent, id=len(DATA["terminals"]) + 1, is_active=False)
                DATA["terminals"].append(terminal)
                return self.reply(terminal, 201)
            if path == "/terminals_channel":
                DATA["terminal_channels"].append(sent)
                return self.reply(sent, 201)
            if path == "/monitoring":
                DATA["reports"].append(sent)
                apk = {"id": -1, "apk_url": "http://%s:%d/" % self.server.server_address + DATA["apk"]["url"],
                       "apk_version": DATA["apk"]["version"]}
                return self.reply(self.contents_of(sent["terminal"]) + [apk])
        self.reply({"error": "not found"}, 404)

    def do_PATCH(self):
        match = re.fullmatch(r"/terminals/(\d+)", urlparse(self.path).path.rstrip("/"))
        with LOCK:
            terminal = self.terminal(int(match.group(1))) if match else None
            if terminal is None:
                return self.reply({"error": "not found"}, 404)
            terminal.update(json.loads(self.body()))
            return self.reply(terminal)

    def keep_screenshot(self, terminal_id):
        head = "Content-Type: %s\r\n\r\n" % self.headers["Content-Type"]
        message = email.parser.BytesParser(policy=email.policy.default).parsebytes(head.encode() + self.body())
        folder = os.path.join(HERE, "screenshots")
        os.makedirs(folder, exist_ok=True)
        for part in message.iter_parts():
            name = "%d-%s" % (terminal_id, os.path.basename(part.get_filename() or "screenshot"))
            with open(os.path.join(folder, name), "wb") as out:
                out.write(part.get_payload(decode=True))
        self.reply({"terminal": terminal_id}, 201)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("management stand-in on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    server.serve_forever()
