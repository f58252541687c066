/*
 * Each instance owns a fresh temporary folder and an env of paths, ports and names that the setup
 * and service classes read. Helpers resolve paths under that folder, make web application folders
 * and write service.properties from env. Others probe a running server over HTTP, through its PID
 * file and through /proc.
 */
package com.sun.web.console.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

/**
 * A console instance named "console" in a temporary conf base, using target/console and
 * target/tomcat, with free ports.
 */
public class TestInstance {

    public final File base;
    /**
     * The same Properties object is handed to setup and service; tests change entries in it, such
     * as console_home or console_httpsport, after construction.
     */
    public final Properties env = new Properties();

    public TestInstance() throws IOException {
        // A new folder per instance, so tests share no files; nothing here removes it.
        base = Files.createTempDirectory("wc").toFile();
        String b = base.getPath();
        env.setProperty("console_home", new File("target/console").getAbsolutePath());
        env.setProperty("console_base", b);
        env.setProperty("container_home", new File("target/tomcat").getAbsolutePath());
        env.setProperty("java_home", System.getProperty("java.home"));
        env.setProperty("console_appbase", b + "/apps");
        env.setProperty("console_dombase", b + "/domains");
        env.setProperty("console_log", b + "/logs");
        // Each port comes from freePort, which asks the system for one that is free at that
        // moment.
        env.setProperty("console_httpport", freePort());
        env.setProperty("console_httpsport", freePort());
        env.setProperty("console_unsecurehost", "localhost");
        env.setProperty("console_user", System.getProperty("user.name"));
        env.setProperty("console_group", "");
        env.setProperty("container_adminport", freePort());
        env.setProperty("container_jmxport", freePort());
        env.setProperty("java_options", "");
        env.setProperty("console_conf", b);
        env.setProperty("console_instance", "console");
        // Holds per-instance files such as the prereg notifications, .pswd and service.properties.
        new File(b, "console").mkdirs();
    }

    public File file(String path) {
        return new File(base, path);
    }

    /** Writes conf/console/service.properties from env, less the keys that come from arguments. */
    public void writeServiceProperties() throws IOException {
        Properties p = new Properties();
        p.putAll(env);
        p.remove("console_conf");
        p.remove("console_instance");
        try (FileOutputStream out = new FileOutputStream(file("console/service.properties"))) {
            p.store(out, null);
        }
    }

    /** The HTTP status of a page on console_httpport, or -1 when nothing answers. */
    public int httpStatus(String path) {
        // Any IOException, including a refused connection, gives -1; an error status such as 404
        // comes back as a number, because getResponseCode does not throw for it.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:"
                + env.getProperty("console_httpport") + path).openConnection();
            return c.getResponseCode();
        } catch (IOException ex) {
            return -1;
        }
    }

    public String httpText(String path) throws IOException {
        // Unlike httpStatus, a failing status throws here, as HttpURLConnection's input stream
        // does for 4xx and 5xx replies.
        try (InputStream in = new URL("http://localhost:" + env.getProperty("console_httpport")
            + path).openStream()) {
            return new String(readAll(in), "UTF-8");
        }
    }

    /** Polls until the page's status is the one wanted, for at most 60 seconds. */
    public boolean waitForStatus(String path, int status) throws InterruptedException {
        // 120 polls with 500 ms pauses make the 60 seconds; a match returns at once.
        for (int i = 0; i < 120; i++) {
            if (httpStatus(path) == status) {
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }

    /** A web application folder with an index page holding text. */
    public File webapp(String name, String text) throws IOException {
        File dir = file("apps/" + name);
        dir.mkdirs();
        Files.write(new File(dir, "index.html").toPath(), text.getBytes("UTF-8"));
        return dir;
    }

    /** The running Tomcat's process id, from its PID file. */
    public String pid() throws IOException {
        // Trimmed so a trailing newline cannot end up in the /proc path built from it.
        return new String(Files.readAllBytes(file("domains/console/tomcat.pid").toPath())).trim();
    }

    /** The running Tomcat's command line. */
    public String tomcatCommandLine() throws IOException {
        byte[] cmd = Files.readAllBytes(new File("/proc/" + pid() + "/cmdline").toPath());
        // /proc cmdline separates arguments with NUL bytes; turning them into spaces gives one
        // string a test can search for an option, and it works only where /proc exists.
        return new String(cmd, "UTF-8").replace('\0', ' ');
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static String freePort() throws IOException {
        // Port 0 lets the system pick; the socket closes on leaving the block, so the server can
        // bind that port later.
        try (ServerSocket s = new ServerSocket(0)) {
            return Integer.toString(s.getLocalPort());
        }
    }
}
