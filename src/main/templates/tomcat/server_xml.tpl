<?xml version="1.0" encoding="UTF-8"?>
<!-- Tomcat server of console instance %%console_instance%% -->
<Server port="%%container_adminport%%" shutdown="SHUTDOWN">
  <Listener className="org.apache.catalina.startup.VersionLoggerListener"/>
  <Service name="Catalina">
    <Connector port="%%console_httpport%%" protocol="HTTP/1.1" connectionTimeout="20000"/>
    <Connector port="%%console_httpsport%%" protocol="org.apache.coyote.http11.Http11NioProtocol"
               SSLEnabled="true" scheme="https" secure="true">
      <SSLHostConfig>
        <Certificate certificateKeystoreFile="conf/keystore.jks" certificateKeystoreType="JKS"
                     certificateKeystorePassword="%%keystore_pswd%%" certificateKeyAlias="webconsole"
                     type="RSA"/>
      </SSLHostConfig>
    </Connector>
    <Engine name="com_sun_web_console" defaultHost="localhost">
      <Host name="localhost" appBase="webapps" unpackWARs="true" autoDeploy="false"
            deployOnStartup="true"/>
    </Engine>
  </Service>
</Server>
