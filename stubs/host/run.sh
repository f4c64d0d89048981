#!/usr/bin/env bash
# Starts the program: MainActivity under the host example. Input lines `channel method {json args}` come from
# standard input, or from the file given as an argument; -D options (host.log, host.pump.ms) go to the JVM.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q -o test-compile dependency:build-classpath -Dmdep.outputFile=target/host-classpath.txt -Dmdep.includeScope=test >&2 \
  || mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/host-classpath.txt -Dmdep.includeScope=test >&2
opts=()
for arg in "$@"; do
  case "$arg" in -D*) opts+=("$arg") ;; *) opts+=(-Dhost.input="$arg") ;; esac
done
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native "${opts[@]}" \
  -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/host-classpath.txt)" host.HostExample
