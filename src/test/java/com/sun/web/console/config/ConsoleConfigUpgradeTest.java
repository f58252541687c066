/*
 * Feeds ConsoleConfigUpgrade legacy data placed under an "old" folder of a temporary instance and
 * checks the notifications it writes into prereg/legacy. upgrade points every legacy path field
 * into that folder. One test turns 2.1-style jar, module and plugin databases into notifications
 * and a logged smreg command; the other takes in a 2.0 upgrade file once and ignores it on later
 * runs and for another instance.
 */
package com.sun.web.console.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class ConsoleConfigUpgradeTest {

    /**
     * The log is static and opened by a test, so it is closed after each one.
     */
    @After
    public void closeLog() {
        ConsoleConfigLog.close();
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Each legacy path field is set on this instance so performUpgrade reads only files under the
     * test's "old" folder.
     */
    private static ConsoleConfigUpgrade upgrade(TestInstance inst) {
        ConsoleConfigUpgrade up = new ConsoleConfigUpgrade();
        String old = inst.file("old").getPath();
        up.PLUS21_REG_DB_PATH = old + "/var/opt/webconsole";
        up.PLUS21_WEBAPPS_DIR = old + "/var/opt/webconsole/webapps";
        up.UPGRADE_FILE = old + "/usr/lib/webconsole/.upgrade";
        up.UPGRADE_MODULE_FILE = old + "/var/opt/webconsole/.upgradeLoginModules";
        up.UPGRADE_CACHE_PATH = old + "/var/opt/webconsole/.upgrade";
        up.PROP_FILE_21_PLUS = old + "/etc/opt/webconsole/webconsole";
        return up;
    }

    @Test
    public void version21DatabasesBecomeNotifications() throws Exception {
        TestInstance inst = new TestInstance();
        // Setup first creates prereg/legacy, where the upgrade writes its notifications.
        new ConsoleConfigSetup(inst.env).setupConfiguration();
        File jar = inst.file("old/lib/a.jar");
        write(jar, "");
        String db = inst.file("old/var/opt/webconsole").getPath();
        // Lines read name|file name|path after a "#" comment line; the jar file itself exists,
        // being created just above.
        write(new File(db, "registered_jars"), "# jars\nALL|a.jar|" + jar.getPath() + "\n");
        // The option debug="true" is expected back as option_debug with the quotes removed.
        write(new File(db, "registered_modules"),
            "websvc|com.example.Login|sufficient|debug=\"true\"\n");
        // Plugins are not turned into notifications; the upgrade logs the smreg command for them,
        // which the log check at the end looks for.
        write(new File(db, "registered_plugins"), "myplugin|myplugin_1|/opt/plugin|1.0|x\n");
        File log = inst.file("log");
        ConsoleConfigLog.open(ConsoleConfigLog.DEBUG, log.getPath());

        upgrade(inst).performUpgrade(inst.env);

        ConsoleConfigRegnot regnot = new ConsoleConfigRegnot(inst.file("console/prereg").getPath());
        // The expected id is the jar path without ".jar" and with every slash turned to an
        // underscore, including the leading one.
        String jarId = jar.getPath().substring(0, jar.getPath().length() - 4).replace('/', '_');
        Properties p = regnot.read("legacy", jarId);
        assertEquals(jar.getPath(), p.getProperty("location"));
        p = regnot.read("legacy", "com_example_Login");
        assertEquals("websvc", p.getProperty("service"));
        assertEquals("sufficient", p.getProperty("behavior"));
        assertEquals("true", p.getProperty("option_debug"));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // Whitespace is collapsed so the command matches however the log breaks or pads it.
        text = text.replaceAll("\\s+", " ");
        assertTrue(text, text.contains("smreg -q add -a -x myplugin /opt/plugin"));
    }

    @Test
    public void version20UpgradeFileIsTakenInOnce() throws Exception {
        TestInstance inst = new TestInstance();
        new ConsoleConfigSetup(inst.env).setupConfiguration();
        ConsoleConfigUpgrade up = upgrade(inst);
        // A 2.0 file holds sections named type-id, each with that notification's keys.
        write(new File(up.UPGRADE_FILE), "[jar-one]\nlocation=/opt/lib/one.jar\n"
            + "[loginmodule-two]\nclass=com.example.Two\nbehavior=optional\nservice=svc\n");
        // The cache file's folder must exist for the upgrade to record the file as done.
        new File(up.UPGRADE_CACHE_PATH).getParentFile().mkdirs();

        up.performUpgrade(inst.env);
        ConsoleConfigRegnot regnot = new ConsoleConfigRegnot(inst.file("console/prereg").getPath());
        // This upgrade keeps the leading underscore from the path's first slash in the id.
        assertEquals("/opt/lib/one.jar", regnot.read("legacy", "_opt_lib_one")
            .getProperty("location"));
        assertEquals("svc", regnot.read("legacy", "com_example_Two").getProperty("service"));

        // the upgrade cache marks the file as done; another instance name does nothing
        regnot.remove("legacy", "_opt_lib_one");
        // With the notification removed, neither a second run nor a run for another instance
        // writes it again.
        up.performUpgrade(inst.env);
        inst.env.setProperty("console_instance", "other");
        up.performUpgrade(inst.env);
        assertFalse(regnot.exists("legacy", "_opt_lib_one"));
    }
}
