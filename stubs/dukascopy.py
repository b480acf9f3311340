# Stand-in for datafeed.dukascopy.com (the day files DukascopyHistory.load fetches:
# GET /datafeed/{BASEQUOTE}/{YYYY}/{MM zero-based}/{DD}/BID_candles_min_1.bi5). Answers the
# day's M1 bars of history.py's series as .lzma ("alone" format) 24-byte big-endian records:
# seconds from midnight UTC, open, close, low, high (price * 100000) and volume (float).
import datetime, lzma, struct, time
import history

HOST = "datafeed.dukascopy.com"


def handle(method, path, query, body, headers):
    parts = path.strip("/").split("/")
    if method != "GET" or len(parts) != 6 or parts[0] != "datafeed" or parts[5] != "BID_candles_min_1.bi5" \
            or parts[1] not in history.BASES:
        return 404, "text/plain", b"not found"
    try:
        day = datetime.datetime(int(parts[2]), int(parts[3]) + 1, int(parts[4]), tzinfo=datetime.timezone.utc)
    except ValueError:
        return 404, "text/plain", b"not found"
    start = int(day.timestamp() * 1000)
    end = min(start + 86_400_000, int(time.time() * 1000))
    if end <= start:
        return 404, "text/plain", b"not found"
    raw = b"".join(struct.pack(">5If", (t - start) // 1000, round(o * 100000), round(c * 100000),
                               round(lo * 100000), round(hi * 100000), v)
                   for t, o, hi, lo, c, v in history.bars(parts[1], 1, start, end))
    return 200, "application/octet-stream", lzma.compress(raw, format=lzma.FORMAT_ALONE)
