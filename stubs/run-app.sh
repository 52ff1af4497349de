#!/usr/bin/env bash
# Starts the stand-in for the model hub and inference server (stubs/ModelServer.java) on a free
# localhost port, then the app in its host, Robolectric, pointed at it through manifest.url; the
# stand-in stops when the app is done. Run from anywhere: bash stubs/run-app.sh
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
log=target/model-server.log
java stubs/ModelServer.java 0 stubs/hub > "$log" 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
until grep -q "listening" "$log"; do
    kill -0 "$server" 2>/dev/null || { cat "$log"; exit 1; }
    sleep 0.5
done
origin=$(grep -o 'https://localhost:[0-9]*' "$log")
mvn -B -q test -Dtest=AppLauncher -Dmanifest.url="$origin/manifest.json"
