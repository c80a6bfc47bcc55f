#!/usr/bin/env python3
"""Stand-in for the account cloud (a sign-in service), for runs and tests on this machine.

Not the real service: a plain replacement that answers what the app asks through api/CloudApi.kt, with accounts in
memory. Envelope {"code": 0 ok | 409 | 401 | 429 | 422 | ..., "message", "data"}. A verification
code it "sends" is printed to its log as `CODE <account> <purpose> <code>`.

    python3 stubs/cloud_stub.py PORT
"""
import json
import random
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAX_FAILED_LOGINS = 5

lock = threading.Lock()
accounts = {}   # account -> {"id", "account", "password", "nickname"}
codes = {}      # (account, purpose) -> code
failures = {}   # account -> failed logins in a row
tokens = {}     # access token -> account
next_id = [1000]


def channel_of(account):
    """Where a code goes: email for an address, sms for a phone number, none for a user name."""
    if "@" in account:
        return "email"
    if account.lstrip("+").isdigit() and len(account) >= 6:
        return "sms"
    return None


def public(user):
    return {"id": user["id"], "account": user["account"], "nickname": user["nickname"],
            "memberLevel": "free", "inviteCode": "INV%d" % user["id"]}


def issue(user):
    access = secrets.token_hex(16)
    tokens[access] = user["account"]
    return {"user": public(user), "accessToken": access, "refreshToken": secrets.token_hex(16)}


def take_code(account, purpose, code):
    """True when code is the last one sent to account for purpose; a used code is gone."""
    want = codes.get((account, purpose))
    if want is None or code != want:
        return False
    del codes[(account, purpose)]
    return True


class Fail(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def handle(method, path, body, token):
    user = accounts.get(tokens.get(token or "", ""), None)
    if method == "POST" and path == "/detect-code-channel":
        return {"channel": channel_of(body.get("account", ""))}
    if method == "POST" and path == "/check-account":
        a = body.get("account", "")
        return {"exists": a in accounts, "channel": channel_of(a)}
    if method == "POST" and path == "/send-code":
        a = body.get("account", "")
        purpose = body.get("purpose", "register")
        if not a:
            raise Fail(400, "account required")
        code = "%06d" % random.randint(0, 999999)
        codes[(a, purpose)] = code
        print("CODE %s %s %s" % (a, purpose, code), flush=True)
        return {"channel": channel_of(a) or "email", "expiresInMinutes": 5}
    if method == "POST" and path == "/register":
        a, pw = body.get("account", ""), body.get("password", "")
        if a in accounts:
            raise Fail(409, "account exists")
        if len(pw) < 6:
            raise Fail(400, "password too short")
        if channel_of(a) and not take_code(a, "register", body.get("code")):
            raise Fail(422, "wrong code")
        next_id[0] += 1
        accounts[a] = {"id": next_id[0], "account": a, "password": pw, "nickname": body.get("nickname") or a}
        return issue(accounts[a])
    if method == "POST" and path == "/login":
        a, pw = body.get("account", ""), body.get("password", "")
        if failures.get(a, 0) >= MAX_FAILED_LOGINS:
            raise Fail(429, "too many tries")
        u = accounts.get(a)
        if u is None or u["password"] != pw:
            failures[a] = failures.get(a, 0) + 1
            raise Fail(401, "login failed")
        failures[a] = 0
        return issue(u)
    if method == "POST" and path == "/reset-password":
        a, pw = body.get("account", ""), body.get("newPassword", "")
        if a not in accounts:
            raise Fail(404, "no such account")
        if not take_code(a, "reset", body.get("code")):
            raise Fail(422, "wrong code")
        if len(pw) < 6:
            raise Fail(400, "password too short")
        accounts[a]["password"] = pw
        failures[a] = 0
        return {}
    if method == "POST" and path == "/logout":
        tokens.pop(token or "", None)
        return {}
    if user is None:
        raise Fail(401, "not logged in")
    if method == "POST" and path == "/account/change-email":
        new = body.get("newEmail", "")
        if "@" not in new:
            raise Fail(400, "not an email")
        if new in accounts:
            raise Fail(409, "account exists")
        if not take_code(new, "change_email", body.get("code")):
            raise Fail(422, "wrong code")
        del accounts[user["account"]]
        user["account"] = new
        accounts[new] = user
        for t, a in list(tokens.items()):
            if accounts.get(a) is None:
                tokens[t] = new
        return public(user)
    if method == "DELETE" and path == "/account":
        if body.get("password") != user["password"]:
            raise Fail(403, "wrong password")
        del accounts[user["account"]]
        for t, a in list(tokens.items()):
            if a == user["account"]:
                del tokens[t]
        return {}
    raise Fail(404, "no such endpoint")


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        auth = self.headers.get("Authorization", "")
        token = auth[7:] if auth.startswith("Bearer ") else None
        try:
            body = json.loads(raw or b"{}")
            with lock:
                data = handle(self.command, self.path.split("?")[0], body, token)
            env = {"code": 0, "message": "ok", "data": data}
        except Fail as e:
            env = {"code": e.code, "message": str(e), "data": None}
        except ValueError:
            env = {"code": 400, "message": "bad json", "data": None}
        out = json.dumps(env).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    do_GET = do_POST = do_DELETE = answer

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)


if __name__ == "__main__":
    port = int(sys.argv[1])
    print("cloud stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
