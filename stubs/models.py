# Stand-in for model-host.example (ModelStore.fetch: GET /models/direction-h1/model.json and
# /models/direction-h1/model-manifest.json). Serves the bundled model one version newer, with
# slightly adjusted weights, signed with model-signing-key.pem as PackageVerifier checks it.
import base64, hashlib, json, os, subprocess, threading

HOST = "model-host.example"
HERE = os.path.dirname(os.path.abspath(__file__))
KEY = os.path.join(HERE, "model-signing-key.pem")
BUNDLED = os.path.join(HERE, "..", "src", "main", "assets", "model.json")
_lock, _cache = threading.Lock(), {}


def manifest(payload, version):
    """The manifest PackageVerifier accepts for these exact payload bytes."""
    signature = subprocess.run(["openssl", "dgst", "-sha256", "-sign", KEY], input=payload,
                               capture_output=True, check=True).stdout
    return json.dumps({"id": "direction-h1", "file": "model.json", "version": version,
                       "sha256": hashlib.sha256(payload).hexdigest(),
                       "signature": base64.b64encode(signature).decode()}).encode()


def newer():
    with _lock:
        if not _cache:
            with open(BUNDLED, "rb") as f:
                model = json.load(f)
            parts = model["version"].split(".")
            model["version"] = ".".join(parts[:-1] + [str(int(parts[-1]) + 1)])
            model["weights"] = [[round(w * 1.05, 6) for w in row] for row in model["weights"]]
            model["temperature"] = round(model["temperature"] * 0.95, 4)
            payload = json.dumps(model, separators=(",", ":")).encode()
            _cache.update({"model.json": payload, "model-manifest.json": manifest(payload, model["version"])})
        return _cache


def handle(method, path, query, body, headers):
    name = path.rsplit("/", 1)[-1]
    if method != "GET" or path != "/models/direction-h1/" + name or name not in ("model.json", "model-manifest.json"):
        return 404, "text/plain", b"not found"
    return 200, "application/json", newer()[name]
