package com.sun.web.console.config;

import java.util.Map;

/**
 * One login module of a JAAS login service: its class, control flag (behavior), options and its
 * order within the service.
 */
public interface ConsoleConfigLoginModule {

    String getClassName();

    String getBehavior();

    /**
     * The module's position within its service's list.
     */
    void setServiceOrder(int order);

    /** The options, in the order they were set. */
    Map getOptions();

    void setOption(String name, String value);
}
