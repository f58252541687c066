#!/bin/sh
# Stops the Tomcat of console instance %%console_instance%%: wcstop [--kill] [user]
DOMAIN="%%console_dombase%%/%%console_instance%%"
exec /bin/sh "$DOMAIN/conf/stop_tomcat" "$1"
