#!/usr/bin/env bash
# Starts one server process of the host stand-in: ./stubs/run-server.sh serverName [domainFile]
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ ! -d target/classes/jeus/server/host ]; then
    mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
exec java -cp "target/classes:$(cat target/classpath.txt)" jeus.server.host.ServerHost "$1" "${2:-stubs/domain.xml}"
