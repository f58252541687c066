/*
 * Static helpers the configuration steps build on: loading and merging the instance's properties,
 * reading and writing text and properties files, copying templates with %%key%% substitution,
 * deleting trees, running external commands such as keytool, probing the console's HTTP port, and
 * rewriting one service entry of a JAAS login file. The file readers and writers wrap failures in
 * a ConsoleConfigException carrying the path and the cause's message, while createDir, the command
 * helpers and pingConsole report through return values instead of throwing. All keytool calls go
 * through execCommand, which traces each output line through ConsoleConfigLog.
 */
package com.sun.web.console.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * File, property, process and certificate helpers shared by the configuration classes.
 */
public class ConsoleConfigUtil {

    private static final String FS = File.separator;
    /**
     * Text files are read and written as UTF-8; properties files go through Properties.load and
     * store, which use ISO-8859-1 with escapes.
     */
    private static final String UTF8 = "UTF-8";

    private ConsoleConfigUtil() {
    }

    /**
     * The instance environment: confBase/instance/default.properties, then service.properties
     * over it, with console_conf and console_instance set from the arguments.
     */
    public static Properties getEnvProperties(String confBase, String instance)
        throws ConsoleConfigException {
        // A null base or instance stops here with driver_err_06, e.g. when the configuration base
        // system property is unset.
        if (confBase == null || instance == null) {
            throw new ConsoleConfigException("driver_err_06");
        }
        String dir = confBase + FS + instance + FS;
        Properties env = loadProperties(dir + "default.properties");
        // Keys in service.properties override those in default.properties; when both files are
        // missing the result holds only the two keys set below.
        env.putAll(loadProperties(dir + "service.properties"));
        // These two are set last, so neither file can override them.
        env.setProperty("console_conf", confBase);
        env.setProperty("console_instance", instance);
        return env;
    }

    /** Loads a properties file; a missing file gives an empty set. */
    public static Properties loadProperties(String path) throws ConsoleConfigException {
        Properties props = new Properties();
        File f = new File(path);
        // A missing file is not an error, so an optional file such as service.properties can be
        // loaded unconditionally.
        if (!f.exists()) {
            return props;
        }
        try (InputStream in = new FileInputStream(f)) {
            props.load(in);
        } catch (IOException ex) {
            throw new ConsoleConfigException("util_err_01", path, ex.getLocalizedMessage());
        }
        return props;
    }

    public static void storeProperties(String path, Properties props, String header)
        throws ConsoleConfigException {
        // Replaces any existing file; a null header makes Properties.store write only its date
        // comment.
        try (FileOutputStream out = new FileOutputStream(path)) {
            props.store(out, header);
        } catch (IOException ex) {
            throw new ConsoleConfigException("util_err_02", path, ex.getLocalizedMessage());
        }
    }

    /** Reads a text file into its lines. */
    public static String[] readFile(String path) throws ConsoleConfigException {
        ArrayList lines = new ArrayList();
        try (BufferedReader br = new BufferedReader(
                 new InputStreamReader(new FileInputStream(path), UTF8))) {
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException ex) {
            throw new ConsoleConfigException("util_err_01", path, ex.getLocalizedMessage());
        }
        return (String[]) lines.toArray(new String[lines.size()]);
    }

    /** Writes lines to a text file, replacing it. */
    public static void writeFile(String path, String[] lines) throws ConsoleConfigException {
        try (PrintWriter pw = new PrintWriter(
                 new OutputStreamWriter(new FileOutputStream(path), UTF8))) {
            for (int i = 0; i < lines.length; i++) {
                pw.println(lines[i]);
            }
            // PrintWriter swallows write errors, so checkError is the only way to see them; the
            // IOException thrown here is caught below and reported as util_err_02.
            if (pw.checkError()) {
                throw new IOException("write failed");
            }
        } catch (IOException ex) {
            throw new ConsoleConfigException("util_err_02", path, ex.getLocalizedMessage());
        }
    }

    /** Deletes a file or a whole folder; a missing one is no error. */
    public static void deleteFile(File file) throws ConsoleConfigException {
        // A symbolic link to a folder is not descended into, so only the link itself is deleted
        // and not what it points at; children go first because a folder must be empty before it
        // can be deleted.
        File[] list = file.isDirectory() && !Files.isSymbolicLink(file.toPath())
            ? file.listFiles() : null;
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                deleteFile(list[i]);
            }
        }
        // A file that never existed passes silently; one that exists and cannot be deleted raises
        // util_err_03, and children already deleted stay gone.
        if (file.exists() && !file.delete()) {
            throw new ConsoleConfigException("util_err_03", file.getPath());
        }
    }

    /** Creates a folder and its parents; true when it exists afterwards. */
    public static boolean createDir(String path) {
        File f = new File(path);
        // True when it is already a folder; mkdirs gives false when creation fails, e.g. when a
        // plain file has that name.
        return f.isDirectory() || f.mkdirs();
    }

    public static void copyBinaryFile(String src, String dst) throws ConsoleConfigException {
        try {
            // An existing destination file is overwritten.
            Files.copy(new File(src).toPath(), new File(dst).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new ConsoleConfigException("util_err_04", src, dst, ex.getLocalizedMessage());
        }
    }

    /**
     * Copies a properties template, replacing %%key%% in its values with env values, and sets
     * key to value when key is given.
     */
    public static void copyProperties(String src, String dst, String key, String value,
        Properties env) throws ConsoleConfigException {
        // The template must exist, because loadProperties would otherwise return an empty set
        // without complaint.
        if (!new File(src).exists()) {
            throw new ConsoleConfigException("tpl_err_02", src);
        }
        Properties props = loadProperties(src);
        Enumeration en = props.propertyNames();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            String val = props.getProperty(name);
            // Every env key is tried on every value, e.g. with console_home=/opt/console the value
            // %%console_home%%/lib becomes /opt/console/lib; a placeholder with no matching env
            // key stays as written.
            Iterator it = env.stringPropertyNames().iterator();
            while (it.hasNext()) {
                String k = (String) it.next();
                val = val.replace("%%" + k + "%%", env.getProperty(k));
            }
            props.setProperty(name, val);
        }
        // The explicit key is set after substitution, so its value is stored literally.
        if (key != null) {
            props.setProperty(key, value);
        }
        storeProperties(dst, props, null);
    }

    /**
     * Copies the system registration notifications (*.reg) of a template folder into the
     * instance's prereg/console folder.
     */
    public static void copySystemRegnots(Properties env, String templateDir)
        throws ConsoleConfigException {
        // A missing or unreadable template folder gives null, and nothing is copied.
        String[] list = new File(templateDir).list();
        if (list == null) {
            return;
        }
        String tgt = env.getProperty("console_conf") + FS + env.getProperty("console_instance")
            + FS + "prereg" + FS + "console";
        for (int i = 0; i < list.length; i++) {
            // Only names ending in .reg are copied, and the target folder is created only when at
            // least one such file exists.
            if (list[i].endsWith(".reg")) {
                createDir(tgt);
                copyBinaryFile(templateDir + FS + list[i], tgt + FS + list[i]);
            }
        }
    }

    /**
     * Runs a command (words split on blanks) and returns its exit code; its output is read
     * and traced so that it cannot block. A command that cannot be run gives -1.
     */
    public static int execCommand(String command) {
        // Splits on whitespace, so an argument cannot contain a blank; the keytool helpers use the
        // array form, which keeps each argument whole.
        StringTokenizer st = new StringTokenizer(command);
        String[] args = new String[st.countTokens()];
        for (int i = 0; i < args.length; i++) {
            args[i] = st.nextToken();
        }
        return execCommand(args);
    }

    private static int execCommand(String[] args) {
        try {
            ProcessBuilder pb = new ProcessBuilder(args);
            // Standard error is merged into standard output so that a single stream has to be
            // drained.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // Closing the child's input gives it end-of-input, so a prompt cannot wait forever.
            p.getOutputStream().close();
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Output is read to the end before waitFor, because a child whose output pipe fills
            // would block and never exit.
            while ((line = br.readLine()) != null) {
                ConsoleConfigLog.trace(args[0] + ": " + line);
            }
            br.close();
            // Returns the child's exit code; a failure to start, read or wait, including an
            // interrupt, is traced and gives -1.
            return p.waitFor();
        } catch (Exception ex) {
            ConsoleConfigLog.trace("Cannot run " + args[0], ex);
            return -1;
        }
    }

    /**
     * 0 when the server answers on console_httpport, 2 when nothing listens there, 1 for any
     * other failure.
     */
    public static int pingConsole(Properties env) {
        String host = env.getProperty("console_unsecurehost", "localhost");
        HttpURLConnection conn = null;
        try {
            // A missing or non-numeric port throws inside the try and gives 1.
            int port = Integer.parseInt(env.getProperty("console_httpport").trim());
            conn = (HttpURLConnection) new URL("http", host, port, "/").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(false);
            // Any HTTP answer counts as up, including 404, 500 or an unfollowed redirect; only
            // reaching the server matters.
            conn.getResponseCode();
            return 0;
        } catch (ConnectException ex) {
            // A refused connection, meaning nothing listens on the port, gives 2; a timeout is a
            // different exception and gives 1.
            return 2;
        } catch (Exception ex) {
            return 1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Creates a key pair and self-signed certificate, CN this machine's host name. */
    public static int createJKSCertificate(String keytool, String alias, String keystore,
        String keyalg, String password) {
        // localhost stays the CN when the host name lookup fails.
        String host = "localhost";
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            ConsoleConfigLog.trace("Could not get local host name", ex);
        }
        // The certificate is valid for 3650 days and the key password equals the store password;
        // the result is keytool's exit code, or -1 if it cannot run.
        return execCommand(new String[] {keytool, "-genkeypair", "-alias", alias,
            "-keyalg", keyalg, "-dname", "CN=" + host, "-validity", "3650",
            "-keystore", keystore, "-storetype", "JKS",
            "-storepass", password, "-keypass", password});
    }

    public static int exportJKSCertificate(String keytool, String alias, String certfile,
        String keystore, String password) {
        return execCommand(new String[] {keytool, "-exportcert", "-alias", alias,
            "-file", certfile, "-keystore", keystore, "-storetype", "JKS",
            "-storepass", password});
    }

    public static int importJKSCertificate(String keytool, String alias, String certfile,
        String keystore, String password) {
        // -noprompt makes keytool import without asking whether to trust the certificate.
        return execCommand(new String[] {keytool, "-importcert", "-noprompt", "-alias", alias,
            "-file", certfile, "-keystore", keystore, "-storetype", "JKS",
            "-storepass", password});
    }

    /**
     * Writes or replaces the named service's entry in a JAAS login configuration file, one
     * line per module: class, control flag, options.
     */
    public static void addLoginServiceDefinition(String name, ConsoleConfigLoginModule[] mods,
        String dir, String file) throws ConsoleConfigException {
        String path = dir + FS + file;
        ArrayList lines = new ArrayList();
        // A missing file is treated as empty, so the result then holds only this service's entry.
        String[] old = new File(path).exists() ? readFile(path) : new String[0];
        boolean skip = false;
        for (int i = 0; i < old.length; i++) {
            String t = old[i].trim();
            // The name is quoted with \Q and \E, so dots or other regex characters in it match
            // literally; a trimmed line such as "console {" or "console{ ..." opens a block to
            // drop.
            if (!skip && t.matches("\\Q" + name + "\\E\\s*\\{.*")) {
                skip = true;
            }
            if (!skip) {
                lines.add(old[i]);
            } else if (t.startsWith("};")) {
                skip = false;
            }
        }
        // The new entry is appended at the end, wherever the old one stood.
        lines.add(name + " {");
        for (int i = 0; i < mods.length; i++) {
            StringBuffer sb = new StringBuffer("    ")
                .append(mods[i].getClassName()).append(' ').append(mods[i].getBehavior());
            Iterator it = mods[i].getOptions().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                // Options follow class and flag as name="value", e.g. "    LoginMod required
                // debug="true";".
                sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
            }
            lines.add(sb.append(';').toString());
        }
        lines.add("};");
        writeFile(path, (String[]) lines.toArray(new String[lines.size()]));
    }
}
