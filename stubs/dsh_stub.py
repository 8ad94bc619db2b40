#!/usr/bin/env python3
"""Stand-in, not the real thing: a small DSH service, its Cloudflare Access sign-in and the release
manifest server, written from the app's calls so that the app's jobs run on this machine.

- Direct mode: plain HTTP on 127.0.0.1:--port (0 picks one); /mobile/v1 wants `Authorization: Bearer
  --token`, else 401.
- remote.example: HTTPS on --https-port (443); every path wants the CF_Authorization cookie that
  GET /cdn-cgi/access/login sets (it then redirects to /mobile/v1/ping), else a 302 to that sign-in.
- updates.example: HTTPS on the same port, /packages/android/dsh/latest.json from --manifest.

Sessions live in memory and are made on first use. A prompt runs a turn whose reply echoes the
prompt: stream start, a tool step, text deltas, end committed, then the assistant message. An agent
is not rebuilt. Prints `port N` once both servers listen.
"""
import argparse
import json
import os
import secrets
import ssl
import threading
import time
import uuid
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.Condition()
SESSIONS = {}
ACCESS = {}  # CF_Authorization cookie value -> expiry, epoch ms
ACCESS_TTL_MS = 24 * 3600 * 1000
CHUNK_CHARS = 4
CHUNK_DELAY_S = 0.04
KEEPALIVE_S = 5
WEB_PAGE = b"<!doctype html><html><head><title>DSH</title></head><body>DSH</body></html>"


class Session:
    def __init__(self):
        self.messages = []
        self.events = []  # (name, data) in order; each follower keeps its own index
        self.next_seq = 1
        self.attempt = None  # {"attemptId", "text"} while a turn runs
        self.cancelled = False

    def emit(self, name, data):
        self.events.append((name, data))
        LOCK.notify_all()

    def add_message(self, role, text, tool=None):
        message = {"seq": self.next_seq, "role": role, "text": text}
        if tool:
            message["tool"] = tool
        self.next_seq += 1
        self.messages.append(message)
        self.emit("message", message)
        return message

    def page(self, limit, before=None):
        older = [m for m in self.messages if before is None or m["seq"] < before]
        page = older[-limit:] if limit > 0 else []
        return page, len(older) > len(page)


def session(session_id):
    if session_id not in SESSIONS:
        SESSIONS[session_id] = Session()
    return SESSIONS[session_id]


def run_turn(current, text):
    reply = "回声：" + text
    attempt_id = current.attempt["attemptId"]
    with LOCK:
        current.emit("stream", {"phase": "start", "attemptId": attempt_id})
        current.emit("stream", {"phase": "chunk", "attemptId": attempt_id,
                                "kind": "tool-call-delta", "tool": "echo"})
        current.add_message("tool", "echo", tool="echo")
    for start in range(0, len(reply), CHUNK_CHARS):
        time.sleep(CHUNK_DELAY_S)
        with LOCK:
            if current.cancelled:
                break
            piece = reply[start:start + CHUNK_CHARS]
            current.attempt["text"] += piece
            current.emit("stream", {"phase": "chunk", "attemptId": attempt_id,
                                    "kind": "text-delta", "text": piece})
    with LOCK:
        if current.cancelled:
            current.emit("stream", {"phase": "end", "attemptId": attempt_id,
                                    "outcome": {"kind": "cancelled"}})
        else:
            current.emit("stream", {"phase": "end", "attemptId": attempt_id,
                                    "outcome": {"kind": "committed", "seq": current.next_seq}})
            current.add_message("assistant", reply)
        current.attempt = None


class Handler(BaseHTTPRequestHandler):
    server_version = "dsh-stub"

    def log_message(self, *args):
        pass

    def send_json(self, status, data, headers=()):
        body = json.dumps(data).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def redirect(self, location, headers=()):
        self.send_response(302)
        self.send_header("Location", location)
        self.send_header("Content-Length", "0")
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()

    def access_expiry(self):
        """The expiry of a valid CF_Authorization cookie, else None (remote host only)."""
        for part in self.headers.get("Cookie", "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == "CF_Authorization":
                with LOCK:
                    expires = ACCESS.get(value)
                if expires and expires > time.time() * 1000:
                    return expires
        return None

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0]
        expires = 0
        if self.server.remote:
            if host == "updates.example":
                return self.serve_manifest(url.path)
            if url.path == "/cdn-cgi/access/login":
                return self.sign_in()
            expires = self.access_expiry()
            if expires is None:
                return self.redirect("https://remote.example/cdn-cgi/access/login")
        if url.path == "/":
            return self.serve_web()
        if not self.server.remote and \
                self.headers.get("Authorization") != "Bearer " + self.server.token:
            return self.send_json(401, {"error": "unauthorized"})
        query = parse_qs(url.query)
        parts = url.path.strip("/").split("/")
        if parts == ["mobile", "v1", "ping"] and method == "GET":
            return self.send_json(200, {"service": "dsh-mobile-api", "ok": True,
                                        "controller": True, "accessExpiresAt": expires})
        if parts[:3] != ["mobile", "v1", "session"] or len(parts) not in (4, 5):
            return self.send_json(404, {"error": "not found"})
        action = parts[4] if len(parts) == 5 else ""
        limit = int(query.get("limit", ["50"])[0])
        if method == "GET" and action == "":
            before = query.get("before")
            with LOCK:
                current = session(parts[3])
                page, more = current.page(limit, int(before[0]) if before else None)
                running = current.attempt is not None
            return self.send_json(200, {"messages": page, "hasMore": more,
                                        "state": {"running": running}})
        if method == "GET" and action == "follow":
            return self.follow(parts[3], limit)
        if method == "POST" and action in ("prompt", "cancel"):
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}")
            return self.prompt(parts[3], body) if action == "prompt" else self.cancel(parts[3])
        return self.send_json(404, {"error": "not found"})

    def serve_web(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(WEB_PAGE)))
        self.end_headers()
        self.wfile.write(WEB_PAGE)

    def serve_manifest(self, path):
        if path != "/packages/android/dsh/latest.json":
            return self.send_json(404, {"error": "not found"})
        with open(self.server.manifest, encoding="utf-8") as source:
            self.send_json(200, json.load(source))

    def sign_in(self):
        token = secrets.token_hex(16)
        expires = int(time.time() * 1000) + ACCESS_TTL_MS
        with LOCK:
            ACCESS[token] = expires
        cookie = "CF_Authorization=%s; Path=/; Expires=%s; Secure; HttpOnly" % (
            token, formatdate(expires / 1000, usegmt=True))
        self.redirect("/mobile/v1/ping", [("Set-Cookie", cookie)])

    def prompt(self, session_id, body):
        text = str(body.get("text", "")).strip()
        with LOCK:
            current = session(session_id)
            if not text or current.attempt is not None:
                return self.send_json(409, {"error": "empty prompt or a turn is running"})
            current.add_message("user", text)
            current.attempt = {"attemptId": uuid.uuid4().hex, "text": ""}
            current.cancelled = False
        threading.Thread(target=run_turn, args=(current, text), daemon=True).start()
        self.send_json(200, {})

    def cancel(self, session_id):
        with LOCK:
            current = session(session_id)
            if current.attempt is not None:
                current.cancelled = True
        self.send_json(200, {})

    def follow(self, session_id, limit):
        with LOCK:
            current = session(session_id)
            page, more = current.page(limit)
            stream = {"activeAttempt": dict(current.attempt)} if current.attempt else {}
            snapshot = {"messages": page, "hasMore": more, "assistantStream": stream}
            sent = len(current.events)
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        try:
            self.send_event("snapshot", snapshot)
            while True:
                with LOCK:
                    if len(current.events) == sent:
                        LOCK.wait(KEEPALIVE_S)
                    pending = current.events[sent:]
                    sent += len(pending)
                if not pending:
                    self.wfile.write(b": keepalive\n\n")
                for name, data in pending:
                    self.send_event(name, data)
        except OSError:
            pass  # the app closed the stream

    def send_event(self, name, data):
        self.wfile.write(("event: %s\ndata: %s\n\n" % (name, json.dumps(data))).encode())


def serve(port, remote, args, context=None):
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    server.remote, server.token, server.manifest = remote, args.token, args.manifest
    if context:
        server.socket = context.wrap_socket(server.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--token", default="dsh-token")
    parser.add_argument("--https-port", type=int, default=443)
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--manifest", default=os.path.join(here, "latest.json"))
    args = parser.parse_args()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    serve(args.https_port, True, args, context)
    direct = serve(args.port, False, args)
    print("port %d" % direct.server_address[1], flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
