#!/usr/bin/env bash
# Stops the stand-in backend started by start.sh, by the pid it wrote.
cd "$(dirname "$0")"
PID_FILE="${PARSE_DATA_DIR:-$(pwd)/data}/server.pid"
[ -f "$PID_FILE" ] || exit 0
pid="$(cat "$PID_FILE")"
# Only our own server: the pid must still run index.js.
if kill -0 "$pid" 2>/dev/null && grep -q "index.js" "/proc/$pid/cmdline" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 30); do
        kill -0 "$pid" 2>/dev/null || break
        sleep 0.5
    done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
fi
rm -f "$PID_FILE"
