package com.sun.web.console.config;

import java.io.File;

/**
 * Constants shared by the configuration classes.
 */
public final class ConsoleConfigConstants {

    /** The Tomcat templates' folder under console_home. */
    public static final String TOMCAT_TEMPLATE_SUBDIR = "templates" + File.separator + "tomcat";

    /**
     * Holds only constants, so it is never instantiated.
     */
    private ConsoleConfigConstants() {
    }
}
