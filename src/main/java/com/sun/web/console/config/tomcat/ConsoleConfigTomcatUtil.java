/*
 * Builds the console's Tomcat domain paths from console_home, console_dombase and console_instance
 * in the environment, then writes and reads files under them. Templates go into the conf folder,
 * with server.xml also taking the keystore password from the instance's password store. Each web
 * module becomes one context file under conf/com_sun_web_console/localhost, named by baseName.
 * configureContextXml and readFile share the three parameter names and the escape rules, so a
 * module written and then read keeps its location, app name, system flag and debug level.
 */
package com.sun.web.console.config.tomcat;

import com.sun.management.services.common.CCServiceLibrary;
import com.sun.web.console.config.ConsoleConfigConstants;
import com.sun.web.console.config.ConsoleConfigException;
import com.sun.web.console.config.ConsoleConfigPasswordManager;
import com.sun.web.console.config.ConsoleConfigSetup;
import com.sun.web.console.config.ConsoleConfigUtil;
import com.sun.web.console.config.ConsoleConfigWebModule;
import com.sun.web.console.config.common.ConsoleConfigWebModuleImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes and reads the files of the console's Tomcat domain: the templates copied into its conf
 * folder, server.xml, and the context files under conf/com_sun_web_console/localhost.
 */
public class ConsoleConfigTomcatUtil {

    private static final String FS = File.separator;
    /**
     * The three parameter names are both written by configureContextXml and matched by readFile;
     * renaming one makes existing context files read back without that value.
     */
    private static final String PARAM_APPNAME = "console.appname";
    private static final String PARAM_SYSTEM = "console.system";
    private static final String PARAM_DEBUG = "console.debug";

    private Properties env;
    private String templateDir;
    private String domainDir;
    private String confDir;
    private String localHostDir;

    /**
     * Each of console_home, console_dombase and console_instance must be set, since trim on a
     * missing one throws NullPointerException. For example, dombase "/var/d" and instance
     * "console" give the localhost folder "/var/d/console/conf/com_sun_web_console/localhost".
     */
    public ConsoleConfigTomcatUtil(Properties envProps) {
        env = envProps;
        templateDir = env.getProperty("console_home").trim() + FS
            + ConsoleConfigConstants.TOMCAT_TEMPLATE_SUBDIR;
        domainDir = env.getProperty("console_dombase").trim() + FS
            + env.getProperty("console_instance").trim();
        confDir = domainDir + FS + "conf";
        localHostDir = confDir + FS + "com_sun_web_console" + FS + "localhost";
    }

    /** Copies a Tomcat template into the domain's conf folder, substituting %%key%%. */
    public void copyTemplate(String template, String name) throws ConsoleConfigException {
        new ConsoleConfigSetup(env).copyTemplate(templateDir + FS + template, confDir + FS + name);
    }

    /** Writes server.xml, with the keystore password from the password store, private to user. */
    public void configureServerXml(String user) throws ConsoleConfigException {
        // The password store lives at console_conf/<instance>/.pswd; unlike the constructor's
        // paths these values are not trimmed.
        ConsoleConfigPasswordManager mgr = new ConsoleConfigPasswordManager(
            env.getProperty("console_conf") + FS + env.getProperty("console_instance")
            + FS + ".pswd");
        mgr.load();
        // A copy carries keystore_pswd so the password never enters the shared env; putAll copies
        // only the entries set directly in env, not its defaults.
        Properties p = new Properties();
        p.putAll(env);
        String kp = mgr.getValue(ConsoleConfigPasswordManager.KEYSTORE_PSWD_ALIAS);
        // Failing here, before the template is copied, means server.xml is never written without a
        // keystore password.
        if (kp == null) {
            throw new ConsoleConfigException("Keystore password not set");
        }
        p.setProperty("keystore_pswd", kp);
        String path = confDir + FS + "server.xml";
        new ConsoleConfigSetup(p).copyTemplate(templateDir + FS + "server_xml.tpl", path);
        CCServiceLibrary.makeFilePrivate(path, user, false);
    }

    /**
     * Returns one module per .xml file in name order; a missing folder lists as null and gives an
     * empty array, while one file that fails to parse aborts the whole list.
     */
    public ConsoleConfigWebModule[] listContextXml() throws ConsoleConfigException {
        String[] names = new File(localHostDir).list();
        ArrayList mods = new ArrayList();
        if (names != null) {
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                if (names[i].endsWith(".xml")) {
                    mods.add(readFile(new File(localHostDir, names[i])));
                }
            }
        }
        return (ConsoleConfigWebModule[]) mods.toArray(new ConsoleConfigWebModule[mods.size()]);
    }

    public boolean existContextXml(String name) {
        // The name goes through baseName, so "/web1" and "web1" both check web1.xml.
        return getContextFile(name).exists();
    }

    /** Writes the context file of a web module, replacing any earlier one. */
    public void configureContextXml(ConsoleConfigWebModule mod) throws ConsoleConfigException {
        // Location and values are escaped for double-quoted attributes, and a null becomes an
        // empty string.
        String[] lines = {
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
            "<Context docBase=\"" + escape(mod.getLocation()) + "\">",
            parameter(PARAM_APPNAME, mod.getAppName()),
            parameter(PARAM_SYSTEM, String.valueOf(mod.isSystem())),
            parameter(PARAM_DEBUG, String.valueOf(mod.getDebugLevel())),
            "</Context>"
        };
        // The localhost folder may not exist before the first module, so it is created before the
        // write.
        ConsoleConfigUtil.createDir(localHostDir);
        // The file name comes from the context path, "/a/b" giving a#b.xml, and any file already
        // there is replaced.
        ConsoleConfigUtil.writeFile(getContextFile(mod.getContextPathName()).getPath(), lines);
    }

    /** The web module of a context file, or null when there is none. */
    public ConsoleConfigWebModule readContextXml(String name) throws ConsoleConfigException {
        File f = getContextFile(name);
        // A missing file gives null rather than an exception, unlike readFile.
        return f.exists() ? readFile(f) : null;
    }

    /** Removes the context's folder under the domain's work folder. */
    public void removeWebappCache(String name) throws ConsoleConfigException {
        // The work folder mirrors the conf layout, so "/web1" removes
        // work/com_sun_web_console/localhost/web1.
        ConsoleConfigUtil.deleteFile(new File(domainDir + FS + "work" + FS
            + "com_sun_web_console" + FS + "localhost" + FS + baseName(name)));
    }

    public void removeContextXml(String name) throws ConsoleConfigException {
        ConsoleConfigUtil.deleteFile(getContextFile(name));
    }

    /**
     * Parameter elements are taken from anywhere under the root, unknown names are skipped and a
     * later duplicate wins. A system value other than "true" in any case reads as false; a
     * non-numeric debug level throws NumberFormatException, which is caught and reported as
     * tomcat_err_20 with the file path.
     */
    private ConsoleConfigWebModule readFile(File f) throws ConsoleConfigException {
        ConsoleConfigWebModuleImpl mod = new ConsoleConfigWebModuleImpl();
        try {
            Element ctx = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(f).getDocumentElement();
            mod.setLocation(ctx.getAttribute("docBase"));
            NodeList params = ctx.getElementsByTagName("Parameter");
            for (int i = 0; i < params.getLength(); i++) {
                Element p = (Element) params.item(i);
                String value = p.getAttribute("value");
                if (PARAM_APPNAME.equals(p.getAttribute("name"))) {
                    mod.setAppName(value);
                } else if (PARAM_SYSTEM.equals(p.getAttribute("name"))) {
                    mod.setSystem(Boolean.valueOf(value).booleanValue());
                } else if (PARAM_DEBUG.equals(p.getAttribute("name"))) {
                    mod.setDebugLevel(Integer.parseInt(value));
                }
            }
        } catch (Exception ex) {
            throw new ConsoleConfigException("tomcat_err_20", f.getPath(),
                ex.getLocalizedMessage());
        }
        // Drops the four characters of ".xml", which every caller's file name ends in; "a#b.xml"
        // gives "/a/b" and "ROOT.xml" gives "/ROOT".
        String base = f.getName().substring(0, f.getName().length() - 4);
        // the root context reads as "/ROOT", the name the manager lists it under
        mod.setContextPathName("/" + base.replace('#', '/'));
        // The file's modification time becomes the module's timestamp.
        mod.setTimestamp(f.lastModified());
        return mod;
    }

    private File getContextFile(String name) {
        return new File(localHostDir, baseName(name) + ".xml");
    }

    // Tomcat's base name of a context path: "/a/b" is "a#b", the empty path "ROOT"
    private static String baseName(String name) {
        // Only one leading slash is removed, so "//x" maps to "#x".
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        return (name.length() == 0) ? "ROOT" : name.replace('/', '#');
    }

    private static String parameter(String name, String value) {
        // Each parameter is written with override="false".
        return "    <Parameter name=\"" + name + "\" value=\"" + escape(value)
            + "\" override=\"false\"/>";
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added afterwards are not escaped twice;
        // ">" and "'" are left as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
