#!/bin/sh
# Starts the Tomcat of console instance %%console_instance%%: wcstart [user] [group]
DOMAIN="%%console_dombase%%/%%console_instance%%"
LOGDIR="%%console_log%%/%%console_instance%%"
RUNAS="${1:-`id -un`}"
mkdir -p "$LOGDIR" "$DOMAIN/work" "$DOMAIN/temp" "$DOMAIN/webapps" || exit 1
if [ "`id -u`" = "0" ] && [ "$RUNAS" != "root" ]; then
    OWNER="$RUNAS"
    [ -n "$2" ] && OWNER="$RUNAS:$2"
    chown -R "$OWNER" "$DOMAIN" "$LOGDIR" || exit 1
    exec runuser -u "$RUNAS" -- /bin/sh "$DOMAIN/conf/start_tomcat"
fi
if [ "`id -un`" != "$RUNAS" ]; then
    echo "wcstart: only root can start the console as $RUNAS" >&2
    exit 1
fi
exec /bin/sh "$DOMAIN/conf/start_tomcat"
