/*
 * Registration notifications are written into the instance's console/prereg store. A local sync
 * helper then runs them through a resolver in a fixed order: shared jars, login modules, web
 * applications and finally JVM options. The first test checks where each kind of notification
 * lands in the domain's conf folder and in the service's listings. It also checks that a second
 * run over unchanged input reports nothing to do, and that withdrawing a notification undeploys
 * its application. The second test calls the service's login definition method directly, with no
 * setup beyond a conf folder.
 */
package com.sun.web.console.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.web.console.config.common.ConsoleConfigLoginModuleImpl;
import com.sun.web.console.config.tomcat.ConsoleConfigServiceImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

/** The registration sync at file level, with the server not running. */
public class RegistrationSyncTest {

    /**
     * Writes one notification for app "myapp" with the given id; kv holds alternating keys and
     * values, so ("type", "jar") sets type=jar, and an odd count throws at kv[i + 1].
     */
    private static void notify(TestInstance inst, String id, String... kv) throws Exception {
        Properties p = new Properties();
        p.setProperty("appname", "myapp");
        p.setProperty("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        new ConsoleConfigRegnot(inst.file("console/prereg").getPath()).write(p);
    }

    @Test
    public void notificationsReachTheDomainAndTheCacheStopsRepeats() throws Exception {
        TestInstance inst = new TestInstance();
        ConsoleConfigSetup setup = new ConsoleConfigSetup(inst.env);
        setup.setupConfiguration();
        setup.setupPasswords(null, null, null, null);
        ConsoleConfigService service = new ConsoleConfigServiceImpl();
        service.setEnv(inst.env);
        service.initialize();
        service.createConsoleContainer();
        service.startServer("admin");

        File jar = inst.file("lib/shared.jar");
        jar.getParentFile().mkdirs();
        // An empty file is enough, since the test checks only its canonical path, in
        // shared.loader.
        Files.write(jar.toPath(), new byte[0]);
        File app = inst.webapp("web1", "web1 page");
        notify(inst, "lib_shared", "type", "jar", "location", jar.getPath());
        notify(inst, "com_example_Login", "type", "loginmodule", "class", "com.example.Login",
            "behavior", "required", "service", "websvc", "option_debug", "true");
        notify(inst, "web1", "type", "webapp", "context", "web1", "location", app.getPath());
        Thread.sleep(20);

        // True here because all three notifications are new to the resolver's cache.
        assertTrue(sync(inst, service, "-Dwc.a=1 -Dwc.b=2"));
        String conf = inst.file("domains/console/conf").getPath();
        Properties cat = ConsoleConfigUtil.loadProperties(conf + "/catalina.properties");
        assertEquals("file:" + jar.getCanonicalPath(), cat.getProperty("shared.loader"));
        ConsoleConfigLoginModule[] mods = service.listLoginModules("websvc");
        assertEquals(1, mods.length);
        assertEquals("com.example.Login", mods[0].getClassName());
        assertEquals("required", mods[0].getBehavior());
        // The notification key option_debug arrives as the login option debug, with its prefix
        // dropped.
        assertEquals("true", mods[0].getOptions().get("debug"));
        assertTrue(new File(conf + "/com_sun_web_console/localhost/web1.xml").exists());
        ConsoleConfigWebModule web1 = null;
        ConsoleConfigWebModule[] list = service.listWebModules();
        for (int i = 0; i < list.length; i++) {
            // Listed context paths carry a leading slash, though the notification gave just
            // "web1".
            if (list[i].getContextPathName().equals("/web1")) {
                web1 = list[i];
            }
        }
        assertNotNull(web1);
        assertEquals("myapp", web1.getAppName());
        assertEquals(app.getCanonicalPath(), web1.getLocation());
        assertFalse(web1.isSystem());
        // The space-separated option string becomes one option per token, in order; the next run
        // passes the same two reversed and still expects false.
        assertArrayEquals(new String[] {"-Dwc.a=1", "-Dwc.b=2"}, service.getJvmOptions());

        // a second run finds nothing to do
        assertFalse(sync(inst, service, "-Dwc.b=2 -Dwc.a=1"));

        // a removed notification takes its web application out again
        new ConsoleConfigRegnot(inst.file("console/prereg").getPath()).remove("myapp", "web1");
        sync(inst, service, "-Dwc.a=1 -Dwc.b=2");
        assertFalse(new File(conf + "/com_sun_web_console/localhost/web1.xml").exists());
        // Only the withdrawn application's descriptor goes; the console's own descriptor stays.
        assertTrue(new File(conf + "/com_sun_web_console/localhost/console.xml").exists());

        // a notification's enabled=false is kept in the module it is deployed as
        Properties off = new Properties();
        off.setProperty("context", "web2");
        off.setProperty("enabled", "false");
        ConsoleConfigRegistrationResolver res = new ConsoleConfigRegistrationResolver(inst.env);
        assertFalse(res.convertToWebModule(off).isEnabled());
    }

    @Test
    public void aServicesLoginDefinitionIsReplacedAndOthersKept() throws Exception {
        TestInstance inst = new TestInstance();
        ConsoleConfigService service = new ConsoleConfigServiceImpl();
        service.setEnv(inst.env);
        // The conf folder is the only setup; the service is neither initialized nor given a
        // container here.
        inst.file("domains/console/conf").mkdirs();
        ConsoleConfigLoginModule a = new ConsoleConfigLoginModuleImpl("one", "a.A", "required");
        ConsoleConfigLoginModule b = new ConsoleConfigLoginModuleImpl("two", "b.B", "optional");
        ConsoleConfigLoginModule c = new ConsoleConfigLoginModuleImpl("one", "c.C", "sufficient");
        c.setOption("debug", "true");
        service.createLoginServiceDefinition("one", new ConsoleConfigLoginModule[] {a});
        service.createLoginServiceDefinition("two", new ConsoleConfigLoginModule[] {b});
        // Redefining "one" with c then a replaces its earlier single module, keeps the given order
        // and leaves "two" alone.
        service.createLoginServiceDefinition("one", new ConsoleConfigLoginModule[] {c, a});

        ConsoleConfigLoginModule[] one = service.listLoginModules("one");
        assertEquals(2, one.length);
        assertEquals("c.C", one[0].getClassName());
        assertEquals("true", one[0].getOptions().get("debug"));
        assertEquals("a.A", one[1].getClassName());
        assertEquals("b.B", service.listLoginModules("two")[0].getClassName());
        // A service with no definition lists as an empty array, not null.
        assertEquals(0, service.listLoginModules("three").length);
    }

    // the driver's sync; true when anything was to be done
    private static boolean sync(TestInstance inst, ConsoleConfigService service, String opts)
        throws Exception {
        SectionedProperties regnots =
            new ConsoleConfigRegnot(inst.file("console/prereg").getPath()).loadAll();
        // A fresh resolver for each run, with its cache loaded before any resolve call.
        ConsoleConfigRegistrationResolver res = new ConsoleConfigRegistrationResolver(inst.env);
        res.loadCache();
        // Each resolve step yields null, or false for web applications, when it has nothing to do,
        // which the return line relies on; deploySharedJars still receives the jars when they are
        // null.
        String[] jars = res.resolveJars(service, regnots.select("jar-"));
        res.deploySharedJars(service, jars);
        Properties[] logins = res.resolveLoginModules(regnots.select("loginmodule-"));
        res.deployLoginModules(service, logins);
        // resolveWebapps fills the undeploy and deploy lists read next, so it must run before
        // them; undeploys go first.
        boolean webapps = res.resolveWebapps(service, regnots.select("webapp-"));
        res.undeployWebModules(service, res.getUndeployWebapps());
        res.deployWebModules(service, res.getDeployWebapps());
        // A non-null result holds two lists, handed on as its first and second elements.
        ArrayList[] lists = res.resolveJvmOptions(opts);
        if (lists != null) {
            res.deployJvmOptions(service, lists[0], lists[1]);
        }
        return jars != null || logins != null || webapps || lists != null;
    }
}
