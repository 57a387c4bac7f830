#!/usr/bin/env bash
# Starts the app as a user would: the stand-in backend on the example data (its games moved to
# today), then the app from its launcher entry on the stand-in TV, pressing the remote keys given.
# Usage: bash stubs/start.sh [key,key,...]   keys: up down left right enter back
#        VIEW=video-file bash stubs/start.sh [keys]   opens the file in the app, as another app does
# Pictures of each step go to target/tv/.
set -euo pipefail
cd "$(dirname "$0")/.."
data=target/backend-data
rm -rf "$data" target/tv && mkdir -p target && cp -r stubs/backend/data "$data"
sed -i "s/2000-01-01/$(date +%F)/g" "$data/games.json"
java stubs/backend/Backend.java "$data" > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend' EXIT
for _ in $(seq 100); do grep -q "backend serving" target/backend.log && break; sleep 0.2; done
# A JVM of its own, not Maven's test fork: when the app ends its process, the run ends with it.
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts -Dsun.net.http.allowRestrictedHeaders=true \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" -Dkeys="${1:-}" ${WAIT:+-Dwait=$WAIT} \
  ${VIEW:+-Dview=$(realpath "$VIEW")} org.junit.runner.JUnitCore TvDriver
