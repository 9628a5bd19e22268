#!/bin/sh
# The app's start: MainActivity under Robolectric; each line typed is one call of the screen (see README).
cd "$(dirname "$0")" && mvn -q test-compile >&2 || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    com.galneria.ptom.ptom.PtoMStart
