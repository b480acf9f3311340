# Stand-in for query1.finance.yahoo.com (the reference history ReferenceHistory reads:
# GET /v8/finance/chart/{BASEQUOTE}=X?interval=..&range=..). Also holds the price series
# that quotes.py and dukascopy.py serve: a seeded function of symbol and time (trends
# between knots every 40 h, ranges where a knot repeats the one before, plus noise).
import json, time, zlib

HOST = "query1.finance.yahoo.com"
BASES = {"EURUSD": 1.08, "GBPUSD": 1.27, "AUDUSD": 0.66}
M = (1 << 64) - 1
TREND = 40 * 3600  # seconds between trend knots
NOISE = ((28800, 0.0024), (7200, 0.0013), (1800, 0.0006), (480, 0.0003), (120, 0.00016), (20, 0.00008))
INTERVALS = {"1m": 1, "5m": 5, "15m": 15, "30m": 30, "1h": 60, "1d": 1440}
RANGES = {"5d": 5, "1mo": 30, "3mo": 91, "1y": 365}


def unit(seed, k):
    """Deterministic value in [-1, 1) for (seed, k)."""
    x = (seed * 0x9E3779B97F4A7C15 + k * 0xBF58476D1CE4E5B9 + 0x632BE59BD9B4E019) & M
    x = ((x ^ (x >> 30)) * 0xBF58476D1CE4E5B9) & M
    x = ((x ^ (x >> 27)) * 0x94D049BB133111EB) & M
    return ((x ^ (x >> 31)) >> 11) / (1 << 52) - 1.0


def knot(seed, k):
    # A knot that repeats the one before makes a range; otherwise the path trends to it.
    for _ in range(6):
        if unit(seed + 1, k) > -0.2:
            break
        k -= 1
    return 0.012 * unit(seed, k)


def path(symbol, t0, step, n):
    """Prices at t0 + i*step seconds, i = 0..n."""
    seed = zlib.crc32(symbol.encode())
    ts = [t0 + i * step for i in range(n + 1)]
    total = [0.0] * (n + 1)
    for period, amp, fn in [(TREND, 1.0, knot)] + [(p, a, None) for p, a in NOISE]:
        s = seed + 7 * period
        k0 = int(t0 // period)
        vals = [(knot(seed, k) if fn else amp * unit(s, k)) for k in range(k0, int(ts[-1] // period) + 2)]
        for i, t in enumerate(ts):
            k = int(t // period)
            f = t / period - k
            if fn:
                f = f * f * (3 - 2 * f)
            total[i] += vals[k - k0] + (vals[k - k0 + 1] - vals[k - k0]) * f
    base = BASES[symbol]
    return [base * (1 + v) for v in total]


def price(symbol, t_ms):
    return path(symbol, t_ms / 1000.0, 1, 0)[0]


def bars(symbol, minutes, start_ms, end_ms):
    """[openMs, open, high, low, close, volume] for bars opening at start_ms.. and closing by end_ms."""
    size = minutes * 60
    first, count = start_ms // 1000 // size * size, (end_ms // 1000 - start_ms // 1000 // size * size) // size
    if count <= 0:
        return []
    per = 60 if minutes > 30 else minutes * 3  # samples per bar: every minute for H1, every 20 s below
    p = path(symbol, first, size / per, count * per)
    seed = zlib.crc32(symbol.encode())
    out = []
    for b in range(count):
        w = p[b * per:(b + 1) * per + 1]
        t = first + b * size
        out.append([t * 1000, round(w[0], 5), round(max(w), 5), round(min(w), 5), round(w[-1], 5),
                    int(minutes * (60 + 40 * unit(seed + 3, t)))])
    return out


def handle(method, path_, query, body, headers):
    name = path_.rsplit("/", 1)[-1]
    symbol = name[:-2] if name.endswith("=X") else ""
    interval, days = INTERVALS.get(query.get("interval")), RANGES.get(query.get("range"))
    if method != "GET" or not path_.startswith("/v8/finance/chart/") or symbol not in BASES:
        return 404, "application/json", b'{"chart":{"result":null,"error":{"code":"Not Found"}}}'
    if not interval or not days:
        return 400, "application/json", b'{"chart":{"result":null,"error":{"code":"Bad Request"}}}'
    now = int(time.time() * 1000)
    rows = bars(symbol, interval, now - days * 86_400_000, now)
    quote = {k: [r[i] for r in rows] for i, k in enumerate(("open", "high", "low", "close", "volume"), 1)}
    result = {"timestamp": [r[0] // 1000 for r in rows], "indicators": {"quote": [quote]}}
    return 200, "application/json", json.dumps({"chart": {"result": [result], "error": None}}).encode()
