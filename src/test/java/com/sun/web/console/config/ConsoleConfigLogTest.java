/*
 * Checks ConsoleConfigLog's static open, log and close: level filtering, catalog lookup, argument
 * joining and size-based rollover that keeps five old files.
 */
package com.sun.web.console.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ConsoleConfigLogTest {

    private final File dir;

    public ConsoleConfigLogTest() throws Exception {
        dir = Files.createTempDirectory("log").toFile();
    }

    /**
     * The log is static, so closing it after each test keeps one test's open file from reaching
     * the next.
     */
    @After
    public void closeLog() {
        ConsoleConfigLog.close();
    }

    @Test
    public void messagesReachTheFileWithLevelAndCatalogText() throws Exception {
        File log = new File(dir, "console_config_log");
        ConsoleConfigLog.open(ConsoleConfigLog.INFO, log.getPath());
        ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "reg_err_16", "lib_x");
        // DEBUG is below the INFO level the log was opened at, so this message must not appear.
        ConsoleConfigLog.log(ConsoleConfigLog.DEBUG, "reg_err_21", "hidden");
        // An id missing from the catalog is written as given, with arguments joined by spaces and
        // the null one left out, giving "no such id arg three".
        ConsoleConfigLog.log(ConsoleConfigLog.WARN, "no such id", "arg", null, "three");
        ConsoleConfigLog.close();
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.contains("| ERROR | The system jar lib_x cannot be removed."));
        assertTrue(text, text.contains("| WARN  | no such id arg three"));
        assertFalse(text, text.contains("hidden"));
    }

    @Test
    public void rollsOverPastItsSizeKeepingFiveOldFiles() throws Exception {
        File log = new File(dir, "console_config_log");
        // Padding the file to 11 MiB before each open forces a rollover on every pass; seven
        // passes leave only _1 to _5.
        for (int i = 1; i <= 7; i++) {
            try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
                f.setLength(11L * 1024 * 1024);
            }
            ConsoleConfigLog.open(ConsoleConfigLog.INFO, log.getPath());
            ConsoleConfigLog.log(ConsoleConfigLog.INFO, "message " + i);
            ConsoleConfigLog.close();
        }
        for (int i = 1; i <= 5; i++) {
            assertTrue(new File(dir, "console_config_log_" + i).exists());
        }
        assertFalse(new File(dir, "console_config_log_6").exists());
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(log.length() < 1024);
        assertTrue(text, text.contains("message 7"));
        // The padded content survives in the first rolled file, while the live log holds only the
        // last small message.
        assertTrue(new File(dir, "console_config_log_1").length() >= 11L * 1024 * 1024);
    }
}
