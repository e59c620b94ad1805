#!/usr/bin/env bash
# Starts the stand-in server (stubs/StubServer.java) on 127.0.0.1:8089, the address in the app's
# settings (src/main/assets/config.properties), then the app's launcher activity under Robolectric
# (src/test/java/start/StartApp.kt); prints the requests the server answered.
set -e
cd "$(dirname "$0")/.."
. build-support/aapt.sh
mkdir -p target
java stubs/StubServer.java 8089 > target/stub.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q listening target/stub.log; do kill -0 $server; sleep 0.2; done
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
echo "== requests answered by the stand-in server =="
tail -n +2 target/stub.log
