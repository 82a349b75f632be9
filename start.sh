#!/usr/bin/env bash
# Starts the app as it runs here: the cycle map stand-in server (stubs/cyclemap) on a local port,
# then the launcher (stubs/launcher), which stands in for the phone and runs MainActivity under
# Robolectric with the two settings pointing at that server.   Usage: ./start.sh [PORT]
set -euo pipefail
cd "$(dirname "$0")"
port="${1:-8089}"

mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/classpath.txt

java stubs/cyclemap/CycleMapServer.java "$port" > target/cyclemap.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  sleep 0.2
done

java -Drobolectric.usePreinstrumentedJars=false \
  -Dcyclemap.services="http://127.0.0.1:$port/services" \
  -Dcyclemap.uploads="http://127.0.0.1:$port/Uploads" \
  -cp "target/test-classes:target/classes:target/androidx-test-monitor/classes.jar:$(cat target/classpath.txt)" \
  launcher.Launcher
