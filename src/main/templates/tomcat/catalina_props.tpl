# Tomcat class loaders of the console instance
common.loader="%%container_home%%/lib","%%container_home%%/lib/*.jar"
server.loader=
shared.loader=
