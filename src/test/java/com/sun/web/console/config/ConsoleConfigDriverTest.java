/*
 * Drives ConsoleConfigDriver.run with real arguments against a temporary instance from
 * TestInstance, covering configure, start and stop, web module commands, passwd, notifications and
 * usage errors. Each test gets fresh service properties and the com.sun.web.console.conf system
 * property pointing at the instance base. run swaps System.out and System.err for buffers and
 * leaves the captured text in out and err for the assertions. Teardown stops any Tomcat whose pid
 * file still exists, so a failing test does not leave a server running.
 */
package com.sun.web.console.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Every command family through ConsoleConfigDriver.run, as main calls it. */
public class ConsoleConfigDriverTest {

    private TestInstance inst;
    /**
     * out and err hold only the most recent run's output and are overwritten by each call.
     */
    private String out;
    private String err;

    @Before
    public void writeServiceProperties() throws Exception {
        inst = new TestInstance();
        // Set before the properties are written so the option reaches the service file;
        // startTakesInNotificationsAndJavaOptions looks for it on Tomcat's command line.
        inst.env.setProperty("java_options", "-Dwc.driver=1");
        inst.writeServiceProperties();
        System.setProperty("com.sun.web.console.conf", inst.base.getPath());
    }

    @After
    public void stopTomcat() {
        // The pid file marks a server a test started; "stop --kill" ends it.
        if (inst.file("domains/console/tomcat.pid").exists()) {
            run("stop", "--kill");
        }
        System.clearProperty("com.sun.web.console.conf");
    }

    /**
     * The original streams are restored in finally, even if run throws, so later output reaches
     * the console; out and err are filled there too.
     */
    private int run(String... args) {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            return ConsoleConfigDriver.run(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            out = o.toString();
            err = e.toString();
        }
    }

    private void notify(String app, String id, String text) throws Exception {
        File f = inst.file("console/prereg/" + app + "/" + id + ".reg");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void configureRecordsItsStepsSkipsThemAgainAndUnconfigureRemovesAll() throws Exception {
        // err is the assertion message, so a failing exit code shows the driver's error output.
        assertEquals(err, 0, run("configure"));
        Properties status = ConsoleConfigUtil.loadProperties(
            inst.file("console/status.properties").getPath());
        for (String step : new String[] {"domain", "subdirs", "container", "keyentry", "upgrade"}) {
            assertEquals(step, "complete", status.getProperty(step));
        }
        assertTrue(inst.file("domains/console/conf/keystore.jks").exists());
        assertTrue(inst.file("console/default.properties").exists());

        // Deleting server.xml and configuring again without it coming back shows that steps
        // already marked complete are skipped.
        File serverXml = inst.file("domains/console/conf/server.xml");
        assertTrue(serverXml.delete());
        assertEquals(err, 0, run("configure"));
        assertFalse(serverXml.exists());

        assertEquals(err, 0, run("unconfigure"));
        assertFalse(inst.file("console").exists());
        assertFalse(inst.file("domains/console").exists());
    }

    @Test
    public void startStatusRestartAndStop() throws Exception {
        assertEquals(err, 0, run("configure"));
        assertEquals(err, 0, run("start"));
        // status returns 0 and prints "running" while the server is up, and 1 with "stopped" after
        // stop.
        assertEquals(0, run("status"));
        assertEquals("running", out.trim());
        String pid = inst.pid();
        assertEquals(err, 0, run("restart"));
        assertEquals(200, inst.httpStatus("/console/"));
        // A different pid after restart proves a new process, not the old one still serving.
        assertNotEquals(pid, inst.pid());
        assertEquals(err, 0, run("stop"));
        assertEquals(1, run("status"));
        assertEquals("stopped", out.trim());
    }

    @Test
    public void webModuleCommandsAgainstTheRunningServer() throws Exception {
        String app = inst.webapp("web1", "web1 page").getPath();
        assertEquals(err, 0, run("configure"));
        assertEquals(err, 0, run("start"));
        assertEquals(err, 0, run("deploy", "/web1", app));
        assertEquals("web1 page", inst.httpText("/web1/"));
        assertEquals(0, run("list"));
        // A list line reads context, app name, state, then the location, or "system" for the
        // console itself.
        assertTrue(out, out.contains("/console console enabled system "));
        assertTrue(out, out.contains("/web1 web1 enabled " + app));
        // Module commands take the context without its leading slash.
        assertEquals(err, 0, run("disable", "web1"));
        assertEquals(404, inst.httpStatus("/web1/"));
        assertEquals(err, 0, run("enable", "web1"));
        assertEquals(200, inst.httpStatus("/web1/"));
        assertEquals(err, 0, run("reload", "web1"));
        assertEquals(err, 0, run("undeploy", "web1"));
        assertEquals(404, inst.httpStatus("/web1/"));
        // Enabling an undeployed module exits 1 with "not deployed" on stderr.
        assertEquals(1, run("enable", "web1"));
        assertTrue(err, err.contains("not deployed"));
    }

    @Test
    public void passwdChangesPasswordsThatLaterRunsUse() throws Exception {
        assertEquals(err, 0, run("configure"));
        String apswd = new String(Files.readAllBytes(
            inst.file("domains/console/conf/.apswd").toPath()));
        assertEquals(err, 0, run("passwd", "admin", "changeit", "admin2"));
        assertNotEquals(apswd, new String(Files.readAllBytes(
            inst.file("domains/console/conf/.apswd").toPath())));
        assertEquals(err, 0, run("passwd", "keystore", "changeit", "keys2"));
        assertEquals(err, 0, run("passwd", "truststore", "changeit", "trust2"));
        // The keystore password is now keys2, so a second change from "changeit" must fail.
        assertEquals(1, run("passwd", "keystore", "changeit", "keys3"));

        ConsoleConfigPasswordManager mgr = new ConsoleConfigPasswordManager(
            inst.file("console/.pswd").getPath());
        mgr.load();
        assertEquals("admin2", mgr.getValue("admin_pswd"));
        assertEquals("trust2", mgr.getValue("truststore_pswd"));
        // Opening keystore.jks with the stored password shows the store file and the password
        // store changed together.
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(
            inst.file("domains/console/conf/keystore.jks"))) {
            ks.load(in, mgr.getValue("keystore_pswd").toCharArray());
        }

        // the server starts with the new keystore password; the manager trusts it over HTTPS
        assertEquals(err, 0, run("start"));
        assertEquals(0, run("list"));
        assertTrue(out, out.contains("/console console enabled"));
    }

    @Test
    public void startTakesInNotificationsAndJavaOptions() throws Exception {
        assertEquals(err, 0, run("configure"));
        String app = inst.webapp("web2", "web2 page").getPath();
        File jar = inst.file("lib/shared.jar");
        jar.getParentFile().mkdirs();
        Files.write(jar.toPath(), new byte[0]);
        notify("myapp", "web2", "type=webapp\ncontext=web2\nlocation=" + app + "\n");
        // The file name must be the id getId derives for the jar path, or start would look for a
        // different notification.
        notify("myapp", ConsoleConfigRegnot.getId("jar", jar.getPath()),
            "type=jar\nlocation=" + jar.getPath() + "\n");
        notify("myapp", "com_example_Login", "type=loginmodule\nclass=com.example.Login\n"
            + "behavior=required\nservice=websvc\n");

        assertEquals(err, 0, run("start"));
        assertEquals("web2 page", inst.httpText("/web2/"));
        String conf = inst.file("domains/console/conf").getPath();
        // Start puts the jar's canonical path, as a file: URL, into shared.loader.
        assertEquals("file:" + jar.getCanonicalPath(), ConsoleConfigUtil.loadProperties(
            conf + "/catalina.properties").getProperty("shared.loader"));
        String login = new String(Files.readAllBytes(new File(conf, "consolelogin.conf")
            .toPath()));
        assertTrue(login, login.contains("websvc {"));
        assertTrue(login, login.contains("com.example.Login required;"));
        assertTrue(inst.tomcatCommandLine().contains("-Dwc.driver=1"));
    }

    @Test
    public void noConfBaseMissingKeyAndUnknownCommandFail() throws Exception {
        // Both an unknown command and an unknown option of a known command print usage and exit 1.
        assertEquals(1, run("bogus"));
        assertTrue(err, err.startsWith("usage: "));
        assertEquals(1, run("stop", "--now"));
        assertTrue(err, err.startsWith("usage: "));

        // Dropping console_httpport from the written service properties makes even status fail and
        // name the missing key.
        inst.env.remove("console_httpport");
        inst.writeServiceProperties();
        assertEquals(1, run("status"));
        assertTrue(err, err.contains("console_httpport"));

        // Without the system property the driver has no configuration base and reports
        // console_conf.
        System.clearProperty("com.sun.web.console.conf");
        assertEquals(1, run("status"));
        assertTrue(err, err.contains("console_conf"));
    }
}
