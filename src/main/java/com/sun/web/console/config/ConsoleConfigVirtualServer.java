package com.sun.web.console.config;

/**
 * A virtual server of the console's web container, used as a type by ConsoleConfigService.
 */
public interface ConsoleConfigVirtualServer {
}
