/*
 * Plain holder of one web module's settings with no checks on any value; the deploy command fills
 * context path, absolute location, app name and enabled, and leaves the other fields at their
 * defaults.
 */
package com.sun.web.console.config.common;

import com.sun.web.console.config.ConsoleConfigWebModule;

/**
 * The configuration data of a web module.
 */
public class ConsoleConfigWebModuleImpl implements ConsoleConfigWebModule {

    /**
     * The deploy command stores this with a leading slash, e.g. "/docs".
     */
    private String contextPathName;
    private String appName;
    private String location;
    /**
     * A new module is disabled, not a system module, with debug level 0 and timestamp 0 until they
     * are set.
     */
    private boolean enabled = false;
    private boolean system = false;
    private int debugLevel = 0;
    private long timestamp = 0;

    public String getContextPathName() {
        return contextPathName;
    }

    public void setContextPathName(String name) {
        contextPathName = name;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appname) {
        appName = appname;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean isSystem) {
        system = isSystem;
    }

    public int getDebugLevel() {
        return debugLevel;
    }

    public void setDebugLevel(int level) {
        debugLevel = level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
