#!/usr/bin/env bash
# Makes the drug database asset: runs the SQL text (schema and sample rows) into a fresh SQLite file
# drug.db and packs it as the zip the app unpacks on first start.
# usage: drugdb.sh <drug.sql> <out drug.zip> <work dir>
# Needs sqlite3 (apt-get install sqlite3) or python3; the zip is made with the JDK's jar tool.
set -euo pipefail
sql=$(realpath -m "$1"); out=$(realpath -m "$2"); work=$(realpath -m "$3")
if [ -f "$out" ] && [ "$out" -nt "$sql" ]; then exit 0; fi
rm -rf "$work"; mkdir -p "$work" "$(dirname "$out")"
if command -v sqlite3 >/dev/null; then
  sqlite3 -bail "$work/drug.db" < "$sql"
elif command -v python3 >/dev/null; then
  python3 -c 'import sqlite3,sys; c=sqlite3.connect(sys.argv[2]); c.executescript(open(sys.argv[1],encoding="utf-8").read()); c.commit(); c.close()' "$sql" "$work/drug.db"
else
  echo "drugdb.sh: needs sqlite3 or python3" >&2; exit 1
fi
rm -f "$out"
(cd "$work" && jar cfM "$out.tmp" drug.db)
mv "$out.tmp" "$out"
echo "drugdb.sh: $(basename "$out") made from $(basename "$sql")"
