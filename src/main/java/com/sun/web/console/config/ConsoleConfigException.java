package com.sun.web.console.config;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The configuration tool's checked exception. The message is the catalog text for the message
 * id, formatted with its arguments; an id that is not in the catalog is itself the text, followed
 * by its non-null arguments.
 */
public class ConsoleConfigException extends Exception {

    private static final String CATALOG =
        "com.sun.web.console.config.ConsoleConfigMessages";

    public ConsoleConfigException(String msgid) {
        super(format(msgid, new String[0]));
    }

    public ConsoleConfigException(String msgid, String arg1) {
        super(format(msgid, new String[] {arg1}));
    }

    public ConsoleConfigException(String msgid, String arg1, String arg2) {
        super(format(msgid, new String[] {arg1, arg2}));
    }

    public ConsoleConfigException(String msgid, String arg1, String arg2, String arg3) {
        super(format(msgid, new String[] {arg1, arg2, arg3}));
    }

    public ConsoleConfigException(String msgid, Exception cause) {
        // The cause's localized message is the only argument; a null cause throws
        // NullPointerException here.
        super(format(msgid, new String[] {cause.getLocalizedMessage()}), cause);
    }

    private static String format(String msgid, String[] args) {
        try {
            String text = ResourceBundle.getBundle(CATALOG).getString(msgid);
            // The arguments fill {0}, {1} and so on, and a null argument prints as "null".
            return MessageFormat.format(text, (Object[]) args);
        } catch (MissingResourceException ex) {
            // A missing catalog and a missing id both end here. For example, id "Cannot start the
            // server" with "(exit code 3)" gives "Cannot start the server (exit code 3)".
            StringBuffer sb = new StringBuffer(String.valueOf(msgid));
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) {
                    sb.append(' ').append(args[i]);
                }
            }
            return sb.toString();
        }
    }
}
