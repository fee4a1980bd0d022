#!/bin/bash
# The app's start: builds it, then runs AppStart (src/test/java/AppStart.java), which starts the server
# stand-in and the launcher activity on Robolectric, and takes steps from the input.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.cp </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/standin.p12 -Djavax.net.ssl.trustStorePassword=standin \
  -cp "target/test-classes:target/classes:$(cat target/test.cp)" org.junit.runner.JUnitCore AppStart
