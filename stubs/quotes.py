# Stand-in for forex-data-feed.swissquote.com (the quote feed SwissquoteProvider polls:
# GET /public-quotes/bboquotes/instrument/{BASE}/{QUOTE}). Bid/ask follow history.py's series
# at this moment plus a small mean-reverting random walk; the spread is 0.6-1.6 pips.
import json, random, threading, time
import history

HOST = "forex-data-feed.swissquote.com"
_lock, _drift = threading.Lock(), {}


def handle(method, path, query, body, headers):
    parts = path.strip("/").split("/")
    symbol = "".join(parts[-2:])
    if method != "GET" or parts[:-2] != ["public-quotes", "bboquotes", "instrument"] or symbol not in history.BASES:
        return 404, "application/json", b"[]"
    now = int(time.time() * 1000)
    with _lock:
        _drift[symbol] = 0.7 * _drift.get(symbol, 0.0) + random.gauss(0, 0.00003)
        drift = _drift[symbol]
    mid = history.price(symbol, now) * (1 + drift)
    spread = random.randint(6, 16) / 100000
    bid = round(mid - spread / 2, 5)
    prices = {"spreadProfile": "standard", "bid": bid, "ask": round(bid + spread, 5)}
    quote = {"topo": {"platform": "AT"}, "spreadProfilePrices": [prices], "ts": now}
    return 200, "application/json", json.dumps([quote]).encode()
