/*
 * Holds one JAAS login module entry as plain fields; options sit in a LinkedHashMap, so
 * addLoginServiceDefinition writes them in the order first set.
 */
package com.sun.web.console.config.common;

import com.sun.web.console.config.ConsoleConfigLoginModule;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A login module of a JAAS login service.
 */
public class ConsoleConfigLoginModuleImpl implements ConsoleConfigLoginModule {

    private String service;
    private String className;
    private String behavior;
    private int order = 0;
    /**
     * Setting an existing option replaces its value but keeps its first position; getOptions
     * returns this map itself.
     */
    private Map options = new LinkedHashMap();

    public ConsoleConfigLoginModuleImpl(String service, String className, String behavior) {
        this.service = service;
        this.className = className;
        this.behavior = behavior;
    }

    public String getClassName() {
        return className;
    }

    public String getBehavior() {
        return behavior;
    }

    public void setServiceOrder(int order) {
        this.order = order;
    }

    public Map getOptions() {
        return options;
    }

    public void setOption(String name, String value) {
        options.put(name, value);
    }
}
