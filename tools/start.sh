#!/bin/bash
# The start command: runs the app on Robolectric as a new user would on a phone (README, "Start").
# Usage: tools/start.sh ACCOUNT PASSWORD   (one per account, each in its own terminal)
set -e
cd "$(dirname "$0")/.."
bash stubs/servers.sh start > /dev/null
cp=target/test.classpath
if [ ! -f "$cp" ] || [ -n "$(find src stubs/java pom.xml -newer "$cp" | head -1)" ]; then
    mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile="$cp" -Dmdep.includeScope=test
    touch "$cp"
fi
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat "$cp")" \
    com.zaltero.wqzsClient.AppRunner "$@"
