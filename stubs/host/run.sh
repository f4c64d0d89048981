#!/usr/bin/env bash
# Starts the program: MainActivity under the host example. Input lines `channel method {json args}` come from
# standard input, or from the file given as the first argument.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q -o test-compile dependency:build-classpath -Dmdep.outputFile=target/host-classpath.txt -Dmdep.includeScope=test >&2 \
  || mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/host-classpath.txt -Dmdep.includeScope=test >&2
input=()
[ $# -gt 0 ] && input=(-Dhost.input="$1")
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native "${input[@]}" \
  -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/host-classpath.txt)" host.HostExample
