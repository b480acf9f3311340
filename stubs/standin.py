# One local HTTPS process standing in for the servers the app calls. It routes each request
# by its Host header to a module in this folder (quotes, history, models, dukascopy and
# pairing); each module has HOST and handle(method, path, query, body, headers).
import argparse, importlib, os, ssl, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
sys.dont_write_bytecode = True
ROUTES = {}
for name in ("quotes", "history", "models", "dukascopy", "pairing"):
    module = importlib.import_module(name)
    ROUTES[module.HOST] = module


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        module = ROUTES.get((self.headers.get("Host") or "").split(":")[0].lower())
        try:
            status, kind, data = module.handle(self.command, url.path, dict(parse_qsl(url.query)), body, self.headers) \
                if module else (404, "text/plain", b"unknown host")
        except Exception as e:
            status, kind, data = 500, "text/plain", repr(e).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = answer

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    options = argparse.ArgumentParser()
    options.add_argument("--port", type=int, default=443)
    options.add_argument("--dir", default=os.path.join(HERE, "run"))
    args = options.parse_args()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(args.dir, "cert.pem"), os.path.join(args.dir, "key.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("standin ready", flush=True)
    server.serve_forever()
