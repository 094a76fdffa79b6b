#!/bin/sh
# Starts the local stand-in server (app REST backend + Supabase Auth/PostgREST/Realtime) in the
# background. Port: $STUB_PORT (default 8765). Log: target/stub-server.log (one-time sign-in
# codes are printed there). Pid: target/stub-server.pid. Stop: kill "$(cat target/stub-server.pid)".
set -e
cd "$(dirname "$0")"
PORT="${STUB_PORT:-8765}"
[ -f target/stub-server-1.0.jar ] || mvn -q -f pom.xml package
nohup java -Dstub.port="$PORT" -cp "target/stub-server-1.0.jar:target/lib/*" midanix.ridemeter.stub.StubServer \
  > target/stub-server.log 2>&1 &
echo $! > target/stub-server.pid
i=0
until grep -q "listening on" target/stub-server.log 2>/dev/null; do
  i=$((i + 1))
  if [ "$i" -gt 100 ] || ! kill -0 "$(cat target/stub-server.pid)" 2>/dev/null; then
    cat target/stub-server.log >&2
    exit 1
  fi
  sleep 0.1
done
echo "stub-server on http://127.0.0.1:$PORT (pid $(cat target/stub-server.pid))"
