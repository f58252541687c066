/*
 * A full console domain is built against a real Tomcat for each test. Results are checked in
 * files, HTTP and HTTPS replies, process ids under /proc and the server's command line.
 * createDomain runs setup, service initialization, then container and certificate creation in that
 * order. stopTomcat stops the server afterwards whenever its PID file is still there. The tests
 * cover the start, restart, stop and delete cycle, web module calls behind connectors that force
 * compression, settings written while the server is down and seen after start, and the manager's
 * host and certificate checks.
 */
package com.sun.web.console.config.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.web.console.config.ConsoleConfigLoginModule;
import com.sun.web.console.config.ConsoleConfigPasswordManager;
import com.sun.web.console.config.ConsoleConfigSetup;
import com.sun.web.console.config.ConsoleConfigWebModule;
import com.sun.web.console.config.TestInstance;
import com.sun.web.console.config.common.ConsoleConfigLoginModuleImpl;
import com.sun.web.console.config.common.ConsoleConfigWebModuleImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Tomcat domain jobs against the real Tomcat under target/tomcat. */
public class ConsoleConfigServiceImplTest {

    /**
     * Both are replaced per test by createDomain; service is rebuilt again when a test changes env
     * or the password file.
     */
    private TestInstance inst;
    private ConsoleConfigServiceImpl service;

    /**
     * Setup's configuration and passwords must exist before the service is initialized; container
     * and certificate creation return 0 on success.
     */
    @Before
    public void createDomain() throws Exception {
        inst = new TestInstance();
        ConsoleConfigSetup setup = new ConsoleConfigSetup(inst.env);
        setup.setupConfiguration();
        setup.setupPasswords(null, null, null, null);
        service = newService();
        assertEquals(0, service.createConsoleContainer());
        assertEquals(0, service.createCertificate());
    }

    @After
    public void stopTomcat() throws Exception {
        // The PID file serves as the sign that a server may still run, so tests that never start
        // one skip the stop.
        if (inst.file("domains/console/tomcat.pid").exists()) {
            service.stopServer(true);
        }
    }

    /**
     * initialize runs on each new service, so a rebuild picks up env and password changes made in
     * between.
     */
    private ConsoleConfigServiceImpl newService() throws Exception {
        ConsoleConfigServiceImpl s = new ConsoleConfigServiceImpl();
        s.setEnv(inst.env);
        s.initialize();
        return s;
    }

    /**
     * startServer's 0 alone is not taken as ready: the console page must answer 200 within
     * waitForStatus's 60 seconds before the PID is read.
     */
    private String start() throws Exception {
        assertEquals(0, service.startServer("user"));
        assertTrue(inst.waitForStatus("/console/", 200));
        return inst.pid();
    }

    @Test
    public void serverStartsServesHttpsRestartsStopsAndIsDeleted() throws Exception {
        String conf = inst.file("domains/console/conf").getPath();
        // Files the domain creation must have written into conf, each named in its own failure
        // message.
        for (String f : new String[] {"server.xml", "web.xml", "catalina.properties",
            "console.policy", "consolelogin.conf", "start_tomcat", "stop_tomcat", ".apswd",
            "com_sun_web_console/localhost/ROOT.xml", "com_sun_web_console/localhost/manager.xml",
            "wccerts.jks"}) {
            assertTrue(f, new File(conf, f).exists());
        }
        assertTrue(new File(conf, "wcstart").canExecute());

        String pid1 = start();
        // statServer gives 0 while the server runs and, as asserted below, 1 once it is stopped.
        assertEquals(0, service.statServer());
        X509Certificate cert = httpsCertificate();
        // The served certificate is the one createCertificate made, named after the local host.
        assertEquals("CN=" + InetAddress.getLocalHost().getHostName(),
            cert.getSubjectX500Principal().getName());

        assertEquals(0, service.restartServer("user"));
        assertTrue(inst.waitForStatus("/console/", 200));
        String pid2 = inst.pid();
        // A restart yields a new process, and the old one is gone from /proc.
        assertNotEquals(pid1, pid2);
        assertFalse(new File("/proc/" + pid1).exists());

        assertEquals(0, service.stopServer(false));
        assertEquals(1, service.statServer());
        assertFalse(new File("/proc/" + pid2).exists());

        // Started again so that the stop with true is tested too.
        String pid3 = start();
        assertEquals(0, service.stopServer(true));
        assertEquals(1, service.statServer());
        assertFalse(new File("/proc/" + pid3).exists());

        service.deleteConsoleContainer();
        // Deleting removes both the domain folder and its log folder.
        assertFalse(inst.file("domains/console").exists());
        assertFalse(inst.file("logs/console").exists());
    }

    /**
     * Trust is limited to the domain's own wccerts.jks and host name checks are switched off, so
     * the connection succeeds only when the server's chain validates against that store; the first
     * certificate returned is the server's own.
     */
    private X509Certificate httpsCertificate() throws Exception {
        KeyStore ts = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(
            inst.file("domains/console/conf/wccerts.jks"))) {
            ts.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tf = TrustManagerFactory.getInstance("PKIX");
        tf.init(ts);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, tf.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:"
            + inst.env.getProperty("console_httpsport") + "/console/").openConnection();
        c.setSSLSocketFactory(sc.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        assertEquals(200, c.getResponseCode());
        return (X509Certificate) c.getServerCertificates()[0];
    }

    @Test
    public void webModuleOperationsGoThroughTheManager() throws Exception {
        // a server that compresses the manager's replies
        File tpl = inst.file("home/templates/tomcat");
        tpl.mkdirs();
        File given = new File(inst.env.getProperty("console_home"), "templates/tomcat");
        for (String t : new String[] {"start_tomcat.tpl", "stop_tomcat.tpl"}) {
            Files.copy(new File(given, t).toPath(), new File(tpl, t).toPath());
        }
        String xml = new String(Files.readAllBytes(new File(given, "server_xml.tpl").toPath()));
        Files.write(new File(tpl, "server_xml.tpl").toPath(),
            xml.replace("<Connector ", "<Connector compression=\"force\" ").getBytes());
        inst.env.setProperty("console_home", inst.file("home").getPath());
        // Rebuilt so that initialize sees the changed console_home.
        service = newService();
        start();
        // Connects to the manager before the first listing.
        service.connectAdmin();
        ConsoleConfigWebModule console = find(service.listWebModules(), "/console");
        assertTrue(console.isEnabled());
        assertTrue(console.isSystem());

        ConsoleConfigWebModuleImpl mod = new ConsoleConfigWebModuleImpl();
        mod.setContextPathName("/web1");
        mod.setAppName("web1");
        mod.setLocation(inst.webapp("web1", "web1 page").getPath());
        // Deployment is live when the call returns: the page is served straight away.
        service.deployWebModule(mod);
        assertEquals("web1 page", inst.httpText("/web1/"));
        assertTrue(find(service.listWebModules(), "/web1").isEnabled());

        // Enable, disable, reload and undeploy take the name without a slash, while listings use
        // "/web1".
        service.disableWebModule("web1");
        assertEquals(404, inst.httpStatus("/web1/"));
        assertFalse(find(service.listWebModules(), "/web1").isEnabled());
        service.enableWebModule("web1");
        assertEquals(200, inst.httpStatus("/web1/"));
        service.reloadWebModule("web1");
        assertEquals(200, inst.httpStatus("/web1/"));

        // Undeploying also deletes the context descriptor under conf.
        service.undeployWebModule("web1");
        assertEquals(404, inst.httpStatus("/web1/"));
        assertFalse(inst.file("domains/console/conf/com_sun_web_console/localhost/web1.xml")
            .exists());
    }

    /**
     * Fails the test with the missing context's name instead of returning null.
     */
    private static ConsoleConfigWebModule find(ConsoleConfigWebModule[] mods, String ctx) {
        for (ConsoleConfigWebModule m : mods) {
            if (m.getContextPathName().equals(ctx)) {
                return m;
            }
        }
        throw new AssertionError("no web module " + ctx);
    }

    @Test
    public void newPasswordsJvmOptionsSharedJarsAndLoginConfigReachTheServer() throws Exception {
        // The store passwords change from changeit before any server runs. The password file then
        // gets the new values under keystore_pswd and truststore_pswd, and the service is rebuilt
        // to read them.
        service.resetKeystorePassword("changeit", "keys2");
        service.resetTruststorePassword("changeit", "trust2");
        ConsoleConfigPasswordManager mgr = new ConsoleConfigPasswordManager(
            inst.file("console/.pswd").getPath());
        mgr.load();
        mgr.setValue("keystore_pswd", "keys2");
        mgr.setValue("truststore_pswd", "trust2");
        mgr.save(true);
        service = newService();
        service.connectAdmin();

        // All of these are set while the server is down; the start below must pick them up from
        // the files.
        service.setJvmOptions(new String[] {"-Dwc.test=yes"});
        File jar = inst.file("lib/marker.jar");
        jar.getParentFile().mkdirs();
        // The jar holds one entry, wc-marker.txt; index.jsp prints whether the application's class
        // loader finds it, so "true" shows the shared jar is on that loader.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("wc-marker.txt"));
            out.write("marker".getBytes());
        }
        service.setSharedJars(new String[] {jar.getPath()});
        ConsoleConfigLoginModule lm =
            new ConsoleConfigLoginModuleImpl("websvc", "com.example.Login", "required");
        service.createLoginServiceDefinition("websvc", new ConsoleConfigLoginModule[] {lm});
        File app = inst.webapp("loader", "");
        Files.write(new File(app, "index.jsp").toPath(), ("<%= application.getClassLoader()"
            + ".getResource(\"wc-marker.txt\") != null %>").getBytes());
        ConsoleConfigWebModuleImpl mod = new ConsoleConfigWebModuleImpl();
        mod.setContextPathName("/loader");
        mod.setLocation(app.getPath());
        service.deployWebModule(mod);

        start();
        // Read through /proc, so these command line checks depend on a system that has it.
        String cmd = inst.tomcatCommandLine();
        assertTrue(cmd, cmd.contains("-Dwc.test=yes"));
        assertTrue(cmd, cmd.contains("-Djava.security.auth.login.config="
            + inst.file("domains/console/conf/consolelogin.conf").getPath()));
        assertEquals("true", inst.httpText("/loader/index.jsp").trim());
        // Reconnects now that the server runs, so listings and login definitions are checked
        // against the started domain.
        service.connectAdmin();
        assertTrue(find(service.listWebModules(), "/console").isEnabled());
        assertEquals("com.example.Login", service.listLoginModules("websvc")[0].getClassName());
    }

    @Test
    public void managerFailsWithoutServerAndRefusesOtherHostsAndCertificates() throws Exception {
        // The port is free once the socket closes, so nothing answers on it, and list reports
        // STATUS_UNAVAILABLE instead of throwing.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        inst.env.setProperty("console_httpsport", Integer.toString(port));
        String truststore = inst.file("domains/console/conf/wccerts.jks").getPath();
        ConsoleConfigTomcatManager manager = new ConsoleConfigTomcatManager(inst.env,
            "admin", "changeit", truststore, "changeit");
        assertEquals(ConsoleConfigTomcatManager.STATUS_UNAVAILABLE, manager.list(new ArrayList()));

        // A host other than localhost is refused even with a null session.
        assertFalse(manager.verify("otherhost", null));
        // For localhost, the peer certificate must name the local host; one with CN=otherhost is
        // refused.
        assertTrue(manager.verify("localhost", session(certificate("CN="
            + InetAddress.getLocalHost().getHostName()))));
        assertFalse(manager.verify("localhost", session(certificate("CN=otherhost"))));
    }

    /**
     * keytool makes a self-signed RSA key pair in a new JKS named after the dname's hash, so each
     * dname gets its own store; the certificate under alias x is returned.
     */
    private Certificate certificate(String dname) throws Exception {
        String ks = inst.file("other-" + dname.hashCode() + ".jks").getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "x", "-keyalg", "RSA", "-dname", dname, "-keystore", ks,
            "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret")
            .redirectErrorStream(true).start();
        p.getInputStream().close();
        // keytool must exit with 0, or the store would hold no certificate to load.
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        return store.getCertificate("x");
    }

    /**
     * A dynamic proxy answers getPeerCertificates with the given certificate and every other
     * method with null, so a method with a primitive return would throw if verify called it.
     */
    private static SSLSession session(Certificate cert) {
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(),
            new Class[] {SSLSession.class}, (proxy, method, args) ->
                method.getName().equals("getPeerCertificates") ? new Certificate[] {cert} : null);
    }
}
