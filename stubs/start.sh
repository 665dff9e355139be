#!/usr/bin/env bash
# Starts the stand-in backend (parse-server + cloud code, see index.js) on PostgreSQL 15 + PostGIS.
# Safe to run again: installs only what is missing, reuses a running server, seeds only missing rows.
#   ./start.sh            start (database kept)
#   ./start.sh --reset    drop and recreate the database and files, then start and seed afresh
# Env: PARSE_PORT (1337), PARSE_APP_ID (driverflow), PARSE_MASTER_KEY, DB_NAME, DB_USER,
#      DB_PASSWORD (all "driverflow"), RESET_DB=1 (same as --reset), PARSE_DATA_DIR (./data),
#      PARSE_MAIL_LOG (<data>/mails.log).
set -euo pipefail
cd "$(dirname "$0")"
HERE="$(pwd)"

export PARSE_PORT="${PARSE_PORT:-1337}"
export PARSE_APP_ID="${PARSE_APP_ID:-driverflow}"
export PARSE_MASTER_KEY="${PARSE_MASTER_KEY:-driverflowMasterKey}"
export PARSE_DATA_DIR="${PARSE_DATA_DIR:-$HERE/data}"
DB_NAME="${DB_NAME:-driverflow}"
DB_USER="${DB_USER:-driverflow}"
DB_PASSWORD="${DB_PASSWORD:-driverflow}"
export DATABASE_URI="postgres://$DB_USER:$DB_PASSWORD@127.0.0.1:5432/$DB_NAME"
RESET="${RESET_DB:-0}"
[ "${1:-}" = "--reset" ] && RESET=1
PID_FILE="$PARSE_DATA_DIR/server.pid"
HEALTH="http://127.0.0.1:$PARSE_PORT/parse/health"

# Debian packages, only when missing.
missing=""
for pkg in postgresql-15 postgresql-15-postgis-3 curl; do
    dpkg -s "$pkg" >/dev/null 2>&1 || missing="$missing $pkg"
done
command -v node >/dev/null 2>&1 || missing="$missing nodejs npm"
if [ -n "$missing" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $missing
fi

[ -d node_modules ] || npm ci --no-audit --no-fund

pg_lsclusters -h | grep -q '^15 *main ' || pg_createcluster 15 main
pg_ctlcluster 15 main start >/dev/null 2>&1 || pg_lsclusters -h | grep -q '^15 *main .* online'

psql_su() { (cd /tmp && PGOPTIONS='-c client_min_messages=warning' runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q "$@"); }

if [ "$RESET" = "1" ]; then
    "$HERE/stop.sh"
    psql_su -v db="$DB_NAME" <<'SQL'
DROP DATABASE IF EXISTS :"db" WITH (FORCE);
SQL
    rm -rf "$PARSE_DATA_DIR/files" "${PARSE_MAIL_LOG:-$PARSE_DATA_DIR/mails.log}"
fi

psql_su -v db="$DB_NAME" -v user="$DB_USER" -v pass="$DB_PASSWORD" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'pass')
  WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
  WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
psql_su -d "$DB_NAME" -c 'CREATE EXTENSION IF NOT EXISTS postgis'

mkdir -p "$PARSE_DATA_DIR"
running() { [ -f "$PID_FILE" ] && grep -q "index.js" "/proc/$(cat "$PID_FILE")/cmdline" 2>/dev/null; }
if ! running; then
    nohup node "$HERE/index.js" >>"$PARSE_DATA_DIR/server.log" 2>&1 &
    echo $! >"$PID_FILE"
fi
for _ in $(seq 1 90); do
    curl -sf "$HEALTH" >/dev/null && break
    running || { echo "parse-server exited, see $PARSE_DATA_DIR/server.log" >&2; tail -20 "$PARSE_DATA_DIR/server.log" >&2; exit 1; }
    sleep 1
done
curl -sf "$HEALTH" >/dev/null || { echo "parse-server did not answer on $HEALTH" >&2; exit 1; }
# parse-server's Postgres "Add" (array_add) deduplicates and reorders the stored array; the chat
# appends its messages with Add and needs them kept in order, repeats included, as Parse keeps them.
psql_su -d "$DB_NAME" -c 'CREATE OR REPLACE FUNCTION array_add("array" jsonb, "values" jsonb) RETURNS jsonb
  LANGUAGE sql IMMUTABLE STRICT AS $f$ SELECT "array" || "values" $f$'

node "$HERE/seed.js"
echo "parse-server ready on http://127.0.0.1:$PARSE_PORT/parse (pid $(cat "$PID_FILE"))"
