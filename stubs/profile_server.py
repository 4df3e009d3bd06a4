#!/usr/bin/env python3
# Stand-in profile (sign-in) server: answers POST /api/profiles.json from stubs/users.json, pointing at the local murmurd.
# Usage: profile_server.py PORT MURMUR_PORT [USERS_FILE]   (listens on 127.0.0.1; Python 3 standard library only)
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "127.0.0.1"
FIELDS = ("name", "domain", "employee_name", "employee_id", "leader_mobile", "leader_name", "is_priority_speaker")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.split("?")[0] != "/api/profiles.json":
            self.send_error(404)
            return
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length).decode("utf-8"))
            mobile, password = str(body.get("mobile", "")), str(body.get("password", ""))
        except (ValueError, AttributeError):
            self.send_error(400)
            return
        user = next((u for u in self.server.users if u["mobile"] == mobile), None)
        if user is None:
            reply = {"errCode": "1", "error": "user is not exist"}
        elif user["password"] != password:
            reply = {"errCode": "1", "error": "password error"}
        else:
            reply = {"errCode": "0"}
            reply.update({k: str(user[k]) for k in FIELDS})
            reply.update({"ptt_ip": HOST, "ptt_port": str(self.server.murmur_port)})
        data = json.dumps(reply).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    if len(sys.argv) not in (3, 4):
        sys.exit("usage: profile_server.py PORT MURMUR_PORT [USERS_FILE]")
    port, murmur_port = int(sys.argv[1]), int(sys.argv[2])
    users_file = sys.argv[3] if len(sys.argv) == 4 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "users.json")
    with open(users_file, encoding="utf-8") as f:
        users = json.load(f)["users"]
    server = ThreadingHTTPServer((HOST, port), Handler)
    server.users, server.murmur_port = users, murmur_port
    print("profile server on %s:%d (murmur port %d, %d users)" % (HOST, port, murmur_port, len(users)), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
