package com.sun.web.console.config;

/**
 * An HTTP listener of the console's web container, used as a type by ConsoleConfigService.
 */
public interface ConsoleConfigHttpListener {
}
