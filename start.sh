#!/usr/bin/env bash
# Runs the start example on the built mod and the stand-ins: bash start.sh <game dir> [polydium …]
# Java options (e.g. -Dpolydium.gpuProfiler=true) go in JAVA_OPTS. Builds first if needed.
set -euo pipefail
cd "$(dirname "$0")"
. .ci/jdk
if [ ! -f example/target/classpath.txt ]; then mvn -B -q package -DskipTests >&2; fi
exec "$JAVA_HOME/bin/java" ${JAVA_OPTS:-} -cp "example/target/classes:$(cat example/target/classpath.txt)" \
    org.melmevik.polydium.example.StartExample "$@"
