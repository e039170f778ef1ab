#!/usr/bin/env bash
# Starts the program under Robolectric with the provider stand-in: build/start.sh [tv|phone|tablet]
# Commands come from standard input (README); it ends on end of input.
set -euo pipefail
cd "$(dirname "$0")/.."
ui=${1:-tv}
mvn -q -B -ntp test-compile >&2
mvn -q -B -ntp dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
exec java -Xmx4g -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
    -Dmaven.repo.local="$(mvn -q help:evaluate -Dexpression=settings.localRepository -DforceStdout)" \
    -Dhost.ui="$ui" org.junit.runner.JUnitCore com.velmevik.host.StartHost
