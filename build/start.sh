#!/usr/bin/env bash
# Starts the provider stand-in and the program under Robolectric: build/start.sh [tv|phone|tablet]
# Commands come from standard input (README); it ends on end of input.
set -euo pipefail
cd "$(dirname "$0")/.."
ui=${1:-tv}
port=${PROVIDER_PORT:-18080}
mvn -q -B -ntp test-compile </dev/null >&2
mvn -q -B -ntp dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
cp="target/test-classes:target/classes:$(cat target/classpath.txt)"
dir=$(mktemp -d)
java -Dprovider.port="$port" -Dprovider.dir="$dir" -cp "$cp" com.velmevik.stubs.provider.Provider </dev/null >"$dir/provider.log" 2>&1 &
provider=$!
trap 'kill $provider 2>/dev/null' EXIT
for _ in $(seq 100); do [ -f "$dir/trust.p12" ] && [ -f "$dir/hosts" ] && break; sleep 0.1; done
java -Xmx4g -cp "$cp" -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$port" \
    -Djavax.net.ssl.trustStore="$dir/trust.p12" -Djavax.net.ssl.trustStorePassword=stand-in \
    -Djavax.net.ssl.trustStoreType=PKCS12 -Djdk.net.hosts.file="$dir/hosts" -Dprovider.signer="$dir/signer.crt" \
    -Dhost.ui="$ui" org.junit.runner.JUnitCore com.velmevik.host.StartHost
