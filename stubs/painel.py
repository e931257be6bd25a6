#!/usr/bin/env python3
"""Stand-in of the cloud panel that the player pairs with (the real one can't be had here).

Serves the face's calls over http with Access-Control-Allow-Origin: *:
  POST /api/v1/pair (code=...)      -> {"token": ...}, or 403 for a wrong code (a code pairs once)
  GET  /api/v1/player/<token>       -> {"url": ..., "sender_senha": ...}, or 401 once revoked
  GET  /conteudo, /api/v1/standby/<token> -> the content page and the standby page
Usage: python3 stubs/painel.py [port]   (default 8080); the operator types commands:
  codigo | texto <words> | standby on|off | senha <password> | revogar | sair
"""
import html, json, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

estado = {"codigo": None, "tokens": set(), "texto": "Conteúdo do painel", "versao": 1,
          "standby": False, "senha": "000000"}


class Painel(BaseHTTPRequestHandler):
    def responder(self, status, corpo, tipo="application/json"):
        dados = (json.dumps(corpo) if tipo == "application/json" else corpo).encode()
        self.send_response(status)
        self.send_header("Access-Control-Allow-Origin", "*")
        self.send_header("Content-Type", tipo + "; charset=utf-8")
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    def do_POST(self):
        corpo = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        codigo = parse_qs(corpo).get("code", [""])[0]
        if self.path != "/api/v1/pair":
            return self.responder(404, {"erro": "não encontrado"})
        if not codigo or codigo != estado["codigo"]:
            return self.responder(403, {"erro": "código inválido"})
        estado["codigo"] = None
        token = secrets.token_hex(16)
        estado["tokens"].add(token)
        print(f"[painel] player emparelhado: {token}", flush=True)
        self.responder(200, {"token": token})

    def do_GET(self):
        partes = self.path.split("?")[0].strip("/").split("/")
        base = "http://" + self.headers.get("Host", "127.0.0.1")
        if partes[:3] == ["api", "v1", "player"] and len(partes) == 4:
            token = partes[3]
            if token not in estado["tokens"]:
                return self.responder(401, {"erro": "credencial revogada"})
            url = (f"{base}/api/v1/standby/{token}" if estado["standby"]
                   else f"{base}/conteudo?v={estado['versao']}")
            return self.responder(200, {"url": url, "sender_senha": estado["senha"]})
        if partes == ["conteudo"]:
            texto = html.escape(estado["texto"])
        elif partes[:3] == ["api", "v1", "standby"]:
            texto = "Em standby"
        else:
            return self.responder(404, {"erro": "não encontrado"})
        self.responder(200, "<!doctype html><meta charset=utf-8><body style='margin:0;display:flex;height:100vh;"
                       "align-items:center;justify-content:center;background:#1e3a8a;color:#fff;"
                       f"font:700 8vh sans-serif'>{texto}</body>", "text/html")

    def log_message(self, *args):
        pass


def main():
    porta = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    servidor = ThreadingHTTPServer(("", porta), Painel)
    threading.Thread(target=servidor.serve_forever, daemon=True).start()
    print(f"[painel] http://0.0.0.0:{porta}: codigo | texto <...> | standby on|off | senha <x> | revogar | sair", flush=True)
    for linha in sys.stdin:
        cmd, _, arg = linha.strip().partition(" ")
        if cmd == "codigo":
            estado["codigo"] = f"{secrets.randbelow(10 ** 6):06d}"
            print(f"[painel] código de emparelhamento: {estado['codigo']}", flush=True)
        elif cmd == "texto":
            estado["texto"], estado["versao"] = arg, estado["versao"] + 1
        elif cmd == "standby":
            estado["standby"] = arg == "on"
        elif cmd == "senha":
            estado["senha"] = arg
        elif cmd == "revogar":
            estado["tokens"].clear()
        elif cmd == "sair":
            break
        else:
            print("[painel] comandos: codigo | texto <...> | standby on|off | senha <x> | revogar | sair", flush=True)
            continue
        print("[painel] ok", flush=True)
    servidor.shutdown()


if __name__ == "__main__":
    main()
