<?xml version="1.0" encoding="UTF-8"?>
<!-- The manager the configuration tool sends its commands to, over HTTPS from this machine only -->
<Context privileged="true" docBase="%%console_home%%/templates/tomcat/manager">
    <Valve className="org.apache.catalina.valves.RemoteAddrValve"
           allow="127\.\d+\.\d+\.\d+|::1|0:0:0:0:0:0:0:1"/>
    <Parameter name="console.appname" value="console" override="false"/>
    <Parameter name="console.system" value="true" override="false"/>
    <Parameter name="console.debug" value="0" override="false"/>
</Context>
