#!/usr/bin/env bash
# Starts the server stand-in on this machine, then runs the app from its launcher activity under
# Robolectric (src/test/java/com/obtenex/StartApp.java); screens are saved under target/screens/.
set -eu
cd "$(dirname "$0")/.."
mkdir -p target
java stubs/server/relay/RelayServer.java 47100 target/server-data > target/server.log 2>&1 &
server=$!
sleep 2
trap 'kill $server 2>/dev/null' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false | grep -E "^== |ERROR|Exception" || true
