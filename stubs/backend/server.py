#!/usr/bin/env python3
"""Stand-in for the app's two backends (the core host and the strapi host), which can't be had
here: a small local HTTP server for what ApiService calls, answering from data.json.

Usage: python3 server.py [port]   (default 8099; listens on 127.0.0.1)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, unquote, urlsplit

DATA = json.loads((Path(__file__).parent / "data.json").read_text(encoding="utf-8"))
SETTINGS_PATH = "/public/doctor-place-call-sms-settings/"
TOKENS = {}  # uuid -> the last TokenRequest body sent for it


def version_key(version):
    return [int(part) if part.isdigit() else 0 for part in version.split(".")]


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None):
        payload = b"" if body is None else json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.startswith(SETTINGS_PATH):
            device_id = unquote(url.path[len(SETTINGS_PATH):])
            settings = DATA["devices"].get(device_id)
            if settings is None:
                return self.answer(404, {"success": False, "message": "device not found", "code": "404", "data": None})
            return self.answer(200, {"success": True, "message": "ok", "code": "200",
                                     "data": dict(settings, deviceId=device_id)})
        if url.path == "/api/application/version-check":
            query = {key: values[0] for key, values in parse_qs(url.query).items()}
            latest = DATA["versions"].get(query.get("appName"), {}).get(query.get("os"))
            if latest is None or "versionName" not in query:
                return self.answer(404, {"status": 404, "message": "unknown application", "data": None})
            outdated = version_key(query["versionName"]) < version_key(latest["version"])
            return self.answer(200, {"status": 200, "message": "ok", "data": {
                "status": "update" if outdated else "latest",
                "versionCode": latest["versionCode"],
                "forceUpdate": outdated and latest["forceUpdate"],
                "nextVersion": {"version": latest["version"], "downloadLink": latest["downloadLink"]} if outdated else None,
            }})
        self.answer(404, {"success": False, "message": "not found"})

    def do_POST(self):
        if urlsplit(self.path).path != "/api/twa":
            return self.answer(404, {"success": False, "message": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            token = {key: str(body[key]) for key in ("firebaseToken", "uuid", "versionName")}
        except (ValueError, KeyError, TypeError):
            return self.answer(400, {"success": False, "message": "firebaseToken, uuid and versionName are required"})
        TOKENS[token["uuid"]] = token
        self.answer(200)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    print(f"backend stand-in on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
