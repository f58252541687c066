#!/bin/sh
# Runs Tomcat's catalina.sh stop for console instance %%console_instance%%: stop_tomcat [--kill]
CATALINA_HOME="%%container_home%%"
CATALINA_BASE="%%console_dombase%%/%%console_instance%%"
CATALINA_PID="$CATALINA_BASE/tomcat.pid"
CATALINA_OUT="%%console_log%%/%%console_instance%%/catalina.out"
JAVA_HOME="%%java_home%%"
export CATALINA_HOME CATALINA_BASE CATALINA_PID CATALINA_OUT JAVA_HOME
if [ "$1" = "--kill" ]; then
    exec /bin/sh "$CATALINA_HOME/bin/catalina.sh" stop 5 -force
fi
exec /bin/sh "$CATALINA_HOME/bin/catalina.sh" stop 20
