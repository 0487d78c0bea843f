"""Shared by the stand-ins in this folder: a small JSON-over-HTTP server on 127.0.0.1.

A stub hands serve() a function (method, path, query, body) -> (status, answer) and a port;
numbers come in as Decimal and go out as JSON numbers.
"""
import json
import threading
from decimal import Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def serve(handle, port):
    lock = threading.Lock()

    class Handler(BaseHTTPRequestHandler):
        def answer(self):
            url = urlsplit(self.path)
            length = int(self.headers.get('Content-Length') or 0)
            raw = self.rfile.read(length) if length else b''
            body = json.loads(raw, parse_float=Decimal) if raw else None
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            with lock:
                status, result = handle(self.command, url.path.strip('/'), query, body)
            data = json.dumps(result, ensure_ascii=False, default=float).encode()
            self.send_response(status)
            self.send_header('Content-Type', 'application/json')
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        do_GET = do_POST = do_PUT = answer

    print(f'listening on 127.0.0.1:{port}', flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
