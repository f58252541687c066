# Console instance service properties.
console_appbase=%%console_appbase%%
console_dombase=%%console_dombase%%
console_log=%%console_log%%
console_httpport=%%console_httpport%%
console_httpsport=%%console_httpsport%%
console_unsecurehost=%%console_unsecurehost%%
console_user=%%console_user%%
console_group=%%console_group%%
container_adminport=%%container_adminport%%
container_jmxport=%%container_jmxport%%
java_options=%%java_options%%
