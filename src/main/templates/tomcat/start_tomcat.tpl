#!/bin/sh
# Runs Tomcat's catalina.sh start for console instance %%console_instance%%
CATALINA_HOME="%%container_home%%"
CATALINA_BASE="%%console_dombase%%/%%console_instance%%"
CATALINA_PID="$CATALINA_BASE/tomcat.pid"
CATALINA_OUT="%%console_log%%/%%console_instance%%/catalina.out"
CATALINA_TMPDIR="$CATALINA_BASE/temp"
JAVA_HOME="%%java_home%%"
JVMOPTS=""
if [ -f "$CATALINA_BASE/conf/jvmoptions" ]; then
    JVMOPTS=`tr '\n' ' ' < "$CATALINA_BASE/conf/jvmoptions"`
fi
CATALINA_OPTS="$JVMOPTS -Djava.security.auth.login.config=$CATALINA_BASE/conf/consolelogin.conf -Dorg.apache.commons.logging.Log=%%container_commons_log%%"
export CATALINA_HOME CATALINA_BASE CATALINA_PID CATALINA_OUT CATALINA_TMPDIR JAVA_HOME CATALINA_OPTS
exec /bin/sh "$CATALINA_HOME/bin/catalina.sh" start
