#!/usr/bin/env python3
"""Stand-in for the club's server, which can't be had here: a small working replacement of the two
endpoints that the app calls, /api/login.php and /api/comandas.php, written from the app's own
calls. Its users and comandas come from data.json beside it and are kept in memory.

Start: python3 stubs/server.py [port]   (127.0.0.1, port 8080 by default)
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

DATA = json.loads((Path(__file__).parent / 'data.json').read_text(encoding='utf-8'))
STATUS = {1: 'pendente', 2: 'em_preparo', 3: 'pronta', 4: 'cancelada', 5: 'entregue'}
ACTIVE = {'pendente', 'em_preparo', 'pronta'}
SESSIONS = {}  # token -> user


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def user(self):
        auth = self.headers.get('Authorization', '')
        return SESSIONS.get(auth[len('Bearer '):]) if auth.startswith('Bearer ') else None

    def body(self):
        try:
            return json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
        except ValueError:
            return {}

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != '/api/comandas.php':
            return self.reply(404, {'ok': False, 'error': 'not found'})
        if not self.user():
            return self.reply(401, {'ok': False, 'error': 'unauthorized'})
        active = parse_qs(url.query).get('active') == ['1']
        self.reply(200, {'ok': True, 'comandas': [c for c in DATA['comandas'] if not active or c['status'] in ACTIVE]})

    def do_POST(self):
        path, body = urlsplit(self.path).path, self.body()
        if path == '/api/login.php':
            user = next((u for u in DATA['users'] if u['email'] == body.get('email') and u['senha'] == body.get('senha')), None)
            if not user:
                return self.reply(401, {'ok': False, 'error': 'invalid e-mail or senha'})
            token = secrets.token_hex(16)
            SESSIONS[token] = user
            return self.reply(200, {'ok': True, 'token': token, 'user': {'nome': user['nome'], 'role': user['role']}})
        if path != '/api/comandas.php':
            return self.reply(404, {'ok': False, 'error': 'not found'})
        if not self.user():
            return self.reply(401, {'ok': False, 'error': 'unauthorized'})
        comanda = next((c for c in DATA['comandas'] if c['id'] == body.get('order_id')), None)
        if not comanda:
            return self.reply(404, {'ok': False, 'error': 'unknown order_id'})
        if body.get('status') not in STATUS:
            return self.reply(400, {'ok': False, 'error': 'unknown status'})
        comanda['status'] = STATUS[body['status']]
        self.reply(200, {'ok': True})


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print(f'Stand-in server listening on http://127.0.0.1:{port}/api/', flush=True)
    server.serve_forever()
