#!/bin/sh
# Starts the example host (the stand-in server in stubs/) with the built plug-in jar, on this
# console. Usage: stubs/start.sh [paper|spigot|folia] [--no-packetevents] [--no-placeholderapi]
# Builds the stand-ins and the jar first if they are missing. Runs in the folder run/.
set -e
cd "$(dirname "$0")/.."
[ -d stubs/target/classes ] || mvn -q -f stubs/pom.xml install
ls target/FakePresence-*.jar >/dev/null 2>&1 || mvn -q package -DskipTests
mvn -q -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
exec java -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)" examplehost.ExampleHost "$(ls target/FakePresence-*.jar | head -n 1)" "$@"
