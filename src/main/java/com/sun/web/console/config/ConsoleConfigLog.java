/*
 * Writes timestamped, level-tagged configuration messages to one UTF-8 log file, using static
 * synchronized methods that share a single set of streams and counters. open must run before
 * anything is written: it sets the level and path, creates the file with a header when it is new,
 * and turns logging on; close turns it off and resets the level to OFF. Each public log or trace
 * call filters by level, then passes through logMessage, which rolls the file once the counted
 * size passes the limit, adds the time and level prefix, and wraps long text; writeMessage writes
 * each line and adds to the size count.
 */
package com.sun.web.console.config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class used to log messages during Webconsole configuration
 */
public class ConsoleConfigLog {

    // log levels
    public static final int OFF   = 0;
    public static final int ERROR = 1;
    public static final int WARN  = 2;
    public static final int INFO  = 3;
    public static final int DEBUG = 4;

    /**
     * A message is written when its level is at or below log_level, so at INFO (3) ERROR, WARN and
     * INFO entries are written and DEBUG (4) entries are skipped.
     */
    private static final int LOG_LEVEL_DEFAULT = INFO;
    private static final int LOG_MAXSIZE       = 10;   // megabytes
    private static final int LOG_MAXFILES      = 5;
    private static final int LOG_STACKSIZE     = 20;
    private static final String LOG_FILENAME   = "console_config_log";

    private static final int LOG_RETRY = 5;

    // Used for logging header
    private static final String LOG_HEADER_MSG_1 =
            "# ============================================================";
    private static final String LOG_HEADER_MSG_2 =
            "# Console configuration log created on ";

    // line formatting parms
    private static final int MAX_LINE_LENGTH  = 80;
    private static final int MIN_LINE_LENGTH  = 40;
    private static final int MAX_LINE_COUNT   =  5;
    private static final String LINE_INDENT   = "    ";

    //
    // Log variables
    //
    private static boolean enabled   = false;
    private static String  log_file  = LOG_FILENAME;
    private static int     log_level = LOG_LEVEL_DEFAULT;
    private static long    log_size  = 0;
    /**
     * 10 * 1024 * 1024 = 10485760; this int product fits before it widens to long.
     */
    private static long    log_maxsize = LOG_MAXSIZE * 1024 * 1024;

    private static FileOutputStream  log_fo = null;
    private static OutputStreamWriter log_ow  = null;
    private static BufferedWriter    log_bw = null;
    private static PrintWriter       log_pw = null;

    /**
     * Message routines
     *
     * @param level the logging level
     * @param msgid message ID
     */
    public static synchronized void log(
        int level,
        String msgid
    ) {
        if (enabled) {
            log(level, msgid, null, null, null);
        }
    }

    public static synchronized void log(
        int level,
        String msgid,
        String arg1
    ) {
        if (enabled) {
            log(level, msgid, arg1, null, null);
        }
    }

    public static synchronized void log(
        int level,
        String msgid,
        String arg1,
        String arg2
    ) {
        if (enabled) {
            log(level, msgid, arg1, arg2, null);
        }
    }

    public static synchronized void log(
        int level,
        String msgid,
        String arg1,
        String arg2,
        String arg3
    ) {
        // The text comes from the localized message of an exception built from the id and up to
        // three arguments; no exception is thrown.
        if (enabled && (level <= log_level)) {
            ConsoleConfigException cex = new ConsoleConfigException(msgid, arg1, arg2, arg3);
            logMessage(level, cex.getLocalizedMessage());
            skipLine();
        }
    }

    public static synchronized void log(
        int level,
        String[] msgs
    ) {
        // msgs must hold at least one element; only msgs[0] gets the prefix and wrapping, and each
        // later element goes out indented and unwrapped.
        if (enabled && (level <= log_level)) {
            logMessage(level, msgs[0]);
            for (int i = 1; i < msgs.length; i++) {
                writeMessage(LINE_INDENT + msgs[i]);
            }
            skipLine();
        }
    }

    public static synchronized void log(
        int level,
        Throwable cause
    ) {
        if (enabled && (level <= log_level)) {
            logMessage(level, cause.getLocalizedMessage());
            skipLine();
        }
    }

    public static synchronized void trace(String msg) {
        if (enabled && (log_level >= DEBUG)) {
            logMessage(DEBUG, msg);
            skipLine();
        }
    }

    public static synchronized void trace(String[] msgs) {
        if (enabled && (log_level >= DEBUG)) {
            logMessage(DEBUG, msgs[0]);
            for (int i = 1; i < msgs.length; i++) {
                writeMessage(LINE_INDENT + msgs[i]);
            }
            skipLine();
        }
    }

    public static synchronized void trace(String msg, Throwable cause) {
        if (enabled && (log_level >= DEBUG)) {
            logMessage(DEBUG, msg);
            // With a null cause only the message is written.
            if (cause != null) logStackTrace(cause);
            skipLine();
        }
    }

    /**
     * Open log file
     *
     * @param level log level
     * @param path log file path
     */
    public static synchronized void open(int level, String path) {

        boolean bNew = false;

        // always allow log_level change
        log_level = level;
        // The path and level change on every call, but when streams are already open the existing
        // file stays in use.
        log_file = path;

        // don't open twice
        if (log_pw != null) {
            enabled = true;
            return;
        }

        // Get log file
        File curr_file = new File(log_file);
        if (curr_file.exists()) {    // log exists; get size
            // Size counting picks up from the existing length, so an oversized file rolls on the
            // first message.
            log_size = curr_file.length();
        } else {                     // log doesn't exist; create it
            try {
                curr_file.createNewFile();
            } catch (Exception ex) {
                System.out.println("Log: cannot open log file");
                // A failed create leaves the level at OFF, which skips opening streams, so enabled
                // is not set here.
                log_level = OFF;
            }
            bNew = true;
            log_size = 0;
        }

        if (log_level > OFF) { // open write streams
            try {
                // Append mode keeps earlier entries, which matches log_size starting from the file
                // length.
                log_fo = new FileOutputStream(log_file, true);
                log_ow = new OutputStreamWriter(log_fo, "UTF-8");
                log_bw = new BufferedWriter(log_ow);
                // Auto-flush on println writes each line through the buffer right away.
                log_pw = new PrintWriter(log_bw, true);
            } catch (Exception ex) {
                log_level = OFF;
            }
            // Only a newly created file gets the header, and rolling over produces a new file, so
            // each rolled file starts with one.
            if (bNew) {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm:ss");
                writeMessage(LOG_HEADER_MSG_1);
                writeMessage(LOG_HEADER_MSG_2 + sdf.format(new Date()));
                skipLine();
            }
            enabled =true;
        }
    }

    /**
     * Close log file
     */
    public static synchronized void close() {
        enabled = false;
        log_level = OFF;
        if (log_pw != null) {
            try {
                // The PrintWriter is closed first so its buffered text is flushed before the lower
                // streams close.
                log_pw.close();
            } catch (Exception ex) {}
            log_pw = null;
        }
        if (log_bw != null) {
            try {
                log_bw.close();
            } catch (Exception ex) {}
            log_bw = null;
        }
        if (log_ow != null) {
            try {
                log_ow.close();
            } catch (Exception ex) {}
            log_ow = null;
        }
        if (log_fo != null) {
            try {
                log_fo.close();
            } catch (Exception ex) {}
            log_fo = null;
        }
    }

    // Internal message routine
    private static void logMessage(int level, String msg) {

        // Handle log file roll over immediately
        if (log_size > log_maxsize) {
            // The level is captured first because close resets it, so the reopened file keeps the
            // caller's level; the path stays the same because logRoll has renamed the old file
            // away.
            int curr_level = log_level;  // close() resets the level
            close();
            logRoll();
            open(curr_level, log_file);
        }

        // Get time
        SimpleDateFormat sdf = new SimpleDateFormat("d-MMM-yyyy | HH:mm:ss");
        String time = sdf.format(new Date());

        // Get log level
        String lev;
        switch (level) {
            case ERROR:
                lev = "ERROR";
                break;
            case WARN:
                lev = "WARN ";
                break;
            case INFO:
                lev = "INFO ";
                break;
            case DEBUG:
                lev = "DEBUG";
                break;
            default:
                lev = "     ";
                break;
        }

        // Add time and level to message
        String message = time + " | " + lev + " | " + msg;

        // split line if too long
        int num = 0;
        String part;
        // Text is cut into at most MAX_LINE_COUNT lines, and anything left after five lines is not
        // written.
        while ((message.length() > 0) && (num < MAX_LINE_COUNT)) {
            part = message;
            message = "";
            if (part.length() > MAX_LINE_LENGTH) {
                String temp = part.substring(0, MAX_LINE_LENGTH);
                // Breaks at the last space within the first 80 characters. For a 100-character
                // message whose last space there is at index 60, 60 characters are written and the
                // next line is the indent plus the remaining 40, starting at that space. If the
                // last space falls before index 40, the cut is made at 80.
                int i = temp.lastIndexOf(" ");
                if (i < MIN_LINE_LENGTH) {
                    i = MAX_LINE_LENGTH;
                }
                message = LINE_INDENT + part.substring(i);
                part = temp.substring(0, i);
            }
            writeMessage(part);
            num++;
        }
    }

    // Log stack trace
    private static void logStackTrace(Throwable ex) {
        String msg;
        String cn = ex.getClass().getName();
        int i, j;

        // The exception's class name and message come first, then the direct cause's message when
        // there is one.
        msg = LINE_INDENT + "Exception " + cn + ":  " + ex.getLocalizedMessage();
        writeMessage(msg);

        Throwable rx = ex.getCause();
        if (rx != null) {
            msg = LINE_INDENT + "---Root cause: " + rx.getLocalizedMessage();
            writeMessage(msg);
        }

        StackTraceElement[] elems = ex.getStackTrace();
        j = elems.length;
        // No more than 20 frames are written, counted from the top of the trace.
        if (j > LOG_STACKSIZE) {
            j = LOG_STACKSIZE;
        }
        for (i = 0; i < j; i++) {
            writeMessage(LINE_INDENT + elems[i].toString());
        }
    }

    // Internal routine to write log message to file stream
    private static void writeMessage(String msg) {
        if (msg == null) {
            return;
        }
        // The extra one counts the line terminator. The count is in characters, not encoded bytes,
        // and blank lines from skipLine are not counted.
        log_size += msg.length() + 1;
        try {
            // Print errors and a missing writer are ignored, so a failed open does not stop
            // callers.
            log_pw.println(msg);
        } catch (Exception ex) {
        }
        return;
    }

    // internal routine to insert blank line in log
    private static void skipLine() {
        // The writer is null when the log file could not be opened.
        if (log_pw != null) log_pw.println();
    }

    // internal routine to roll log file
    private static void logRoll() {

        // Slot 0 is the live file and slots 1 to 5 are its numbered copies, such as
        // "console_config_log_1".
        File[] files = new File[LOG_MAXFILES + 1];
        int i;

        files[0] = new File(log_file);
        for (i = 1; i <= LOG_MAXFILES; i ++) {
            files[i] = new File(log_file + "_" + i);
        }

        try {
            // The oldest copy is deleted first so the renames below have a free target.
            if (files[LOG_MAXFILES].exists()) {
                files[LOG_MAXFILES].delete();
            }
        } catch (Exception ex) {
            // Just continue here
        }
        // Shifting starts from the highest slot so no rename overwrites a copy that has not moved
        // yet; the live file ends up as "_1" and at most five old copies remain.
        for (i = LOG_MAXFILES - 1; i >= 0; i--) {
            try {
                if (files[i].exists()) {
                    files[i].renameTo(files[i+1]);
                }
            } catch (Exception ex) {
                // Just continue here
            }
        }
    }
}
