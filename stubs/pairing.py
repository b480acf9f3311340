"""Stand-in for the FXDESK MT4 demo pairing server (https://fxdesk.example), which
Mt4DemoConnection calls; loaded by standin.py. State lives in memory only.

  POST   /api/pairings               {"brokerId"} -> 201 {id, deviceToken, pairingCode, pairUntil, expiresAt}
  GET    /api/pairings/<id>/status   Bearer deviceToken -> {fresh, receivedAt?, telemetry|null}
  POST   /api/pairings/<id>/revoke   Bearer deviceToken -> {"revoked": true}
  POST   /api/telemetry              {"code", terminalConnected, quoteAge, ...} as the MT4 monitor posts it

Times are epoch seconds. The code pairs a terminal until pairUntil (10 min); a paired terminal
may post until expiresAt (24 h). Post telemetry as the terminal would:

  curl --cacert stubs/run/cert.pem --resolve fxdesk.example:443:127.0.0.1 -H 'Content-Type: application/json' \
    -d '{"code":"ABCD2345","terminalConnected":true,"quoteAge":1.2,"company":"Demo Broker Ltd",
         "account":"5012345","server":"DemoBroker-Demo","symbol":"EURUSD","bid":1.08512,
         "ask":1.08527,"digits":5,"lotMin":0.01,"lotStep":0.01,"stopPoints":0,"freezePoints":0,
         "transport":"HTTPS WebRequest"}' https://fxdesk.example/api/telemetry
"""
import json
import secrets
import time

HOST = "fxdesk.example"
FRESH_SECONDS = 15
CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
pairings = {}  # id -> {"brokerId", "deviceToken", "pairingCode", "pairUntil", "expiresAt", "paired", "telemetry", "receivedAt"}


def reply(status, obj):
    return status, "application/json", json.dumps(obj).encode()


def new_code():
    while True:
        code = "".join(secrets.choice(CODE_ALPHABET) for _ in range(8))
        if all(p["pairingCode"] != code for p in pairings.values()):
            return code


def create(body):
    broker = body.get("brokerId")
    if not isinstance(broker, str) or not broker:
        return reply(400, {"error": "brokerId required"})
    now = int(time.time())
    pid = secrets.token_hex(8)
    pairings[pid] = {"brokerId": broker, "deviceToken": secrets.token_urlsafe(24), "pairingCode": new_code(),
                     "pairUntil": now + 600, "expiresAt": now + 86400, "paired": False, "telemetry": None, "receivedAt": None}
    p = pairings[pid]
    return reply(201, {"id": pid, **{k: p[k] for k in ("deviceToken", "pairingCode", "pairUntil", "expiresAt")}})


def telemetry(body):
    code = body.pop("code", None)
    p = next((p for p in pairings.values() if p["pairingCode"] == code), None)
    now = int(time.time())
    if p is None:
        return reply(404, {"error": "unknown pairing code"})
    if now > p["expiresAt"] or (not p["paired"] and now > p["pairUntil"]):
        return reply(410, {"error": "pairing expired"})
    p.update(paired=True, telemetry=body, receivedAt=now)
    return reply(200, {"accepted": True})


def owned(pid, headers):
    auth = {k.lower(): v for k, v in headers.items()}.get("authorization", "")
    p = pairings.get(pid)
    if p is None:
        return None, reply(404, {"error": "unknown pairing"})
    if not secrets.compare_digest(auth, "Bearer " + p["deviceToken"]):
        return None, reply(401, {"error": "bad device token"})
    if int(time.time()) > p["expiresAt"]:
        return None, reply(410, {"error": "pairing expired"})
    return p, None


def status(p):
    out = {"fresh": p["receivedAt"] is not None and time.time() - p["receivedAt"] <= FRESH_SECONDS,
           "telemetry": p["telemetry"]}
    if p["receivedAt"] is not None:
        out["receivedAt"] = p["receivedAt"]
    return reply(200, out)


def handle(method, path, query, body, headers):
    parts = path.strip("/").split("/")
    try:
        data = json.loads(body or b"{}")
    except ValueError:
        data = None
    if not isinstance(data, dict):
        return reply(400, {"error": "JSON object required"})
    if method == "POST" and parts == ["api", "pairings"]:
        return create(data)
    if method == "POST" and parts == ["api", "telemetry"]:
        return telemetry(data)
    if len(parts) == 4 and parts[:2] == ["api", "pairings"]:
        p, error = owned(parts[2], headers)
        if error:
            return error
        if method == "GET" and parts[3:] == ["status"]:
            return status(p)
        if method == "POST" and parts[3:] == ["revoke"]:
            del pairings[parts[2]]
            return reply(200, {"revoked": True})
    return reply(404, {"error": "not found"})
