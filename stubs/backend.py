#!/usr/bin/env python3
"""Stand-in for the dispatch backend, which can't be had here.

python3 stubs/backend.py [PORT] [RIDES_FILE] listens on localhost (port 8080 and stubs/rides.json by
default) and speaks the app's protocol: a POST with a JSON body to driver/location, rides/reject or
driver/pause, answered with a JSON object. The rides and the server messages come from RIDES_FILE,
read afresh on every request; the driver's location, the rides the driver rejected, the pause flag
and the messages already sent are kept in memory. Each request is logged on one line.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
RIDES_FILE = Path(sys.argv[2]) if len(sys.argv) > 2 else Path(__file__).with_name("rides.json")
state = {"location": None, "rejected": set(), "paused": False, "sent": {}}


def driver_location(body):
    state["location"] = (body["latitude"], body["longitude"], body["speed"])
    data = json.loads(RIDES_FILE.read_text(encoding="utf-8"))
    rides = data.get("rides", [])
    active = next((ride for ride in rides if ride.get("ride_id") == body["ride_id"]), {})
    available = [] if state["paused"] else [
        ride for ride in rides
        if ride.get("status") == "pending" and ride.get("ride_id") not in state["rejected"]]
    reply = {"active_ride": active, "available_ride": available, "is_paused": state["paused"]}
    for key in ("message_es", "message_en"):
        if data.get(key) and data[key] != state["sent"].get(key):
            reply[key] = state["sent"][key] = data[key]
    return reply


def reject_ride(body):
    state["rejected"].add(body["ride_id"])
    return {"ride_id": body["ride_id"], "status": "rejected"}


def pause_driver(body):
    state["paused"] = bool(body["paused"])
    return {"is_paused": state["paused"]}


ROUTES = {"/driver/location": driver_location, "/rides/reject": reject_ride,
          "/driver/pause": pause_driver}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        print(self.path, raw.decode("utf-8", "replace"), flush=True)
        route = ROUTES.get(self.path)
        try:
            body = json.loads(raw)
            reply = route(body) if route and isinstance(body, dict) else None
        except (ValueError, KeyError):
            reply = None
        if reply is not None:
            status = 200
        elif route is None:
            status, reply = 404, {"error": "unknown path"}
        else:
            status, reply = 400, {"error": "bad request"}
        answer = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    HTTPServer(("localhost", PORT), Handler).serve_forever()
