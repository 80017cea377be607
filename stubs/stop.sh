#!/usr/bin/env bash
# Stops the TSA stand-in and tinyproxy that stubs/start.sh started.
cd "$(dirname "$0")/.."
for pidfile in target/tsa.pid target/tinyproxy.pid; do
  [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null
  rm -f "$pidfile"
done
exit 0
