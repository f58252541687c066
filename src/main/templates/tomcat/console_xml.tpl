<?xml version="1.0" encoding="UTF-8"?>
<!-- Console instance settings -->
<console instance="%%console_instance%%" home="%%console_home%%" conf="%%console_conf%%"
         httpport="%%console_httpport%%" httpsport="%%console_httpsport%%"/>
