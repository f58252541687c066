/*
 * Builds and runs a Tomcat-based console container. It creates the per-instance directory tree and
 * config files from templates, starts and stops the server through the wcstart and wcstop scripts,
 * and edits web modules, login services, shared jar paths, JVM options and passwords. setEnv must
 * run first, because every path is derived from its properties; initialize then loads the password
 * file and builds the util and manager helpers that most methods call. The adminMode flag gates
 * the web module, listener, virtual server and shared jar operations; it is set by connectAdmin or
 * by an "admin" start or restart, and cleared by create, delete, stop and a user start. Web module
 * changes go through the context XML files via util and then through the manager, and several
 * calls tolerate the manager being unavailable.
 */
package com.sun.web.console.config.tomcat;

import com.sun.management.services.common.CCServiceLibrary;
import com.sun.web.console.config.ConsoleConfigConstants;
import com.sun.web.console.config.ConsoleConfigException;
import com.sun.web.console.config.ConsoleConfigHttpListener;
import com.sun.web.console.config.ConsoleConfigLog;
import com.sun.web.console.config.ConsoleConfigLoginModule;
import com.sun.web.console.config.ConsoleConfigModule51;
import com.sun.web.console.config.ConsoleConfigPasswordManager;
import com.sun.web.console.config.ConsoleConfigService;
import com.sun.web.console.config.ConsoleConfigUtil;
import com.sun.web.console.config.ConsoleConfigVirtualServer;
import com.sun.web.console.config.ConsoleConfigWebModule;
import com.sun.web.console.config.common.ConsoleConfigLoginModuleImpl;
import com.sun.web.console.config.common.ConsoleConfigWebModuleImpl;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class ConsoleConfigServiceImpl implements ConsoleConfigService
{
    /**
     * catalina.properties in confDir holds the shared.loader property, a comma-separated jar path
     * list that getSharedJars parses and putSharedJars writes back.
     */
    private static final String JARPATH_FILENAME = "catalina.properties";
    private static final String JARPATH_PROPNAME = "shared.loader";
    /**
     * Header text written at the top of catalina.properties each time the shared jar list is
     * stored.
     */
    private static final String JARPATH_HEADER = " Tomcat class loader properties";
    private static final String NOT_ADMIN = 
        "Must be in admin mode to perform function";
    private static final String FS = File.separator;


    /**
     * Environment properties kept by reference from setEnv and handed to util and manager in
     * initialize; startServer may add a default value to it.
     */
    private Properties env = null;
    private String domainPath = null;
    private String domainInst = null;
    private String workDir = null;
    private String baseDir = null;
    private String confDir = null;
    /**
     * Set by setEnv to confDir/com_sun_web_console/localhost; createConsoleContainer creates it
     * along with the work, webapps and conf directories.
     */
    private String localHostDir = null;
    private String httpPort = null;
    private String securePort = null;
    private String templateFileName = null;
    private String defaultWebXml = null;
    private String passwdFile = null;
    private String configBaseDir = null;
    private String consoleLogDir = null;

    private String consoleHome = null;
    private String consoleJavaHome = null;
    private String appBase = null;
    private String consoleBase = null;

    private String defaultFile = null;
    private String configFile = null;
    private String domainInstDir = null;

    /**
     * Guards createConsoleContainer against running twice on the same instance; it is cleared
     * again by deleteConsoleContainer.
     */
    private boolean containerCreated = false;
    /**
     * Tells restartServer whether to run stopServer before starting again.
     */
    private boolean containerStarted = false;
    private boolean isConnected = false;
    /**
     * Checked by the admin-only operations, which throw when it is false.
     */
    private boolean adminMode = false;

    /**
     * These three helpers stay null until initialize runs, so any call that uses them before that
     * fails.
     */
    ConsoleConfigTomcatUtil util = null;
    ConsoleConfigTomcatManager manager = null;
    ConsoleConfigPasswordManager pswdmgr = null;

    /**
     * Appended to wcstart and wcstop when os.name contains "windows".
     */
    private final String BAT_EXT = ".bat";
     /**
     *  Initialization. 
     */
    public void initialize() throws ConsoleConfigException {
        // The password manager must be loaded first, because getAdminUserAndPswd and
        // getTrustStoreAndPswd read from it. passwdFile comes from setEnv, so setEnv must already
        // have run. Any failure, including missing admin credentials, is rethrown as one
        // ConsoleConfigException that keeps only the message.
        try {
            this.pswdmgr = 
                new ConsoleConfigPasswordManager(this.passwdFile);
            this.pswdmgr.load();
            this.util = new ConsoleConfigTomcatUtil(env);
            String[] userInfo = getAdminUserAndPswd();
            String[] trustInfo = getTrustStoreAndPswd();
            this.manager = new ConsoleConfigTomcatManager(env, 
                userInfo[0], userInfo[1], trustInfo[0], trustInfo[1]);
        } catch(Exception ex) {
            throw new ConsoleConfigException(
                "Unexpected error from init: " + ex.getMessage());
        }
    }


    /**
     * Builds the container once per instance and returns 0; every failure is reported as an
     * exception. Steps: create the four directories (stopping at the first one that cannot be
     * made), copy the templates, build server.xml, make the scripts executable, write the admin
     * password hash, add the manager app, then write the console context files.
     */
    public int createConsoleContainer() throws ConsoleConfigException {
        if (this.containerCreated)
            throw new ConsoleConfigException("Already created...");
        if (!ConsoleConfigUtil.createDir(this.workDir))
            throw new ConsoleConfigException("cannot create " + this.workDir);
        if (!ConsoleConfigUtil.createDir(this.baseDir))
            throw new ConsoleConfigException("cannot create" + this.baseDir);
        if (!ConsoleConfigUtil.createDir(this.confDir))
            throw new ConsoleConfigException("cannot create" + this.confDir);
        if (!ConsoleConfigUtil.createDir(this.localHostDir))
            throw new ConsoleConfigException("cannot create" + this.localHostDir);

        String user = null;
        // The template directory is read directly here for catalina_props.tpl and
        // copySystemRegnots; the other templates go through util.copyTemplate.
        String templateDir =
            this.consoleHome + FS + ConsoleConfigConstants.TOMCAT_TEMPLATE_SUBDIR;
        try {
            // Copy templates to config directory

            util.copyTemplate("console_xml.tpl", "console.xml");
            util.copyTemplate("default-web.xml", "web.xml");
            util.copyTemplate("console_policy.tpl", "console.policy");
            util.copyTemplate("consolelogin_conf.tpl", "consolelogin.conf");
            util.copyTemplate("wcstart.tpl", "wcstart");
            util.copyTemplate("wcstop.tpl", "wcstop");
            // This properties file is the one the shared jar methods later load and rewrite, so it
            // is copied with env substitution instead of as a plain template.
            ConsoleConfigUtil.copyProperties(
                templateDir + FS + "catalina_props.tpl", 
                confDir + FS + "catalina.properties", 
                null, null, env);

            // Build the server.xml for the current user

            user = System.getProperty("user.name");
            // server.xml and the start and stop scripts are generated here for the user running
            // this JVM; startServer("user") regenerates them for console_user.
            util.configureServerXml(user);
            util.copyTemplate("start_tomcat.tpl", "start_tomcat");
            util.copyTemplate("stop_tomcat.tpl", "stop_tomcat");
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Error creating domain config: ", ex);
        }

        ConsoleConfigUtil.copySystemRegnots(env, templateDir);

        // wcstart and wcstop are the scripts that startServer and stopServer run directly, so they
        // need execute permission.
        String fn = this.confDir + FS + "wcstart";
        CCServiceLibrary.makeFileExecutable(fn);
        fn = this.confDir + FS + "wcstop";
        CCServiceLibrary.makeFileExecutable(fn);

        // Modify the password for admin 

        String[] userInfo = getAdminUserAndPswd();
        // Writes the stored admin password as a hash into .apswd. Null is passed for the old
        // password because resetAdminPassword never reads it.
        resetAdminPassword(userInfo[0], null, userInfo[1]);

        // Set up manager web app
        setupManagerWebApp();

        // deploy console webapps
        deployConsoleApps();

        // The flags are set only after every step succeeds. An exception partway through leaves
        // containerCreated false, so a later call is not refused with "Already created...".
        this.containerCreated = true;
        this.adminMode = false;
        return 0;
    }

    /**
     * Removes the instance directory (work, webapps and conf) and the instance log directory, then
     * clears the created and admin flags. No stop command is run here.
     */
    public int deleteConsoleContainer() throws ConsoleConfigException {
        ConsoleConfigUtil.deleteFile(new File(this.domainInstDir));
        ConsoleConfigUtil.deleteFile(new File(this.consoleLogDir));
        this.containerCreated = false;
        this.adminMode = false;
        return 0;
    }

    /**
     * Mode "admin" only sets adminMode and returns 0 without running anything. Mode "user"
     * regenerates the config for console_user and runs wcstart, returning its exit code. Any other
     * mode changes nothing and returns -1.
     */
    public int startServer(String mode) throws ConsoleConfigException {
        int rc = -1;
        if (mode.equals("admin")) {
            this.adminMode = true;
            rc = 0;
        }
        if (mode.equals("user")) {
            String user = env.getProperty("console_user");
            String group = env.getProperty("console_group");
            String limp = env.getProperty("container_commons_log");
            // An unset or empty container_commons_log becomes NoOpLog and is written back into
            // env, so later reads of the property see the default.
            if ((limp == null) || (limp.length() == 0)) {
                limp = "org.apache.commons.logging.impl.NoOpLog";
                env.setProperty("container_commons_log", limp);
            }

            util.configureServerXml(user);
            util.copyTemplate("start_tomcat.tpl", "start_tomcat");
            util.copyTemplate("stop_tomcat.tpl", "stop_tomcat");
            String osName = System.getProperty("os.name", "");
            String startCmd = "wcstart";
            // os.name defaults to "", and the match ignores case; for example "Windows Server
            // 2019" selects wcstart.bat.
            if ((osName != null) && 
                (osName.toLowerCase().indexOf("windows") != -1)) {
                startCmd += BAT_EXT;
            }
            // The command is confDir/wcstart followed by the user and group, each added only when
            // set. For example, with user and group both "noaccess" it becomes "<confDir>/wcstart
            // noaccess noaccess".
            StringBuffer subcommand = new StringBuffer();
            subcommand.append(this.confDir + FS + startCmd);
            if (user != null)
                subcommand.append(" " + user);
            if (group != null)
                subcommand.append(" " + group);
            rc = ConsoleConfigUtil.execCommand(subcommand.toString());
            // The container is recorded as started only when the script exits with 0.
            this.containerStarted = (rc == 0);

            this.adminMode = false;
        }
        return rc;
    }

    /**
     * First drops shared jar entries whose files no longer exist, then runs wcstop with an
     * optional --kill and the console user. It returns the script's exit code.
     */
    public int stopServer(boolean bForce) throws ConsoleConfigException {
        String user = env.getProperty("console_user");

        String osName = System.getProperty("os.name", "");
        String stopCmd = "wcstop";
        if ((osName != null) && 
            (osName.toLowerCase().indexOf("windows") != -1)) {
            stopCmd += BAT_EXT;
        }

        // Check to see if jars in shared loader path jars exist
        // If not, remove from shared jars property

        resetSharedJars();

        StringBuffer subcommand = new StringBuffer();
        subcommand.append(this.confDir + FS + stopCmd);
        if (bForce)
            subcommand.append(" --kill");
        if (user != null)
            subcommand.append(" " + user);
        int rc = ConsoleConfigUtil.execCommand(subcommand.toString());

        // Assume container stopped is rc successful
        this.containerStarted = (rc != 0);
        this.adminMode = false;

        return rc;
    }

    /**
     * An "admin" restart only sets adminMode and returns 0. Otherwise it stops the server only if
     * this instance recorded a start, waits two seconds, and returns startServer's code; the stop
     * code is discarded. An interrupted wait throws without starting the server.
     */
    public int restartServer(String mode) throws ConsoleConfigException {
        if (mode.equals("admin")) {
            this.adminMode = true;
            return 0;
        }

        int rc = 0;
        if (this.containerStarted) {
            rc = stopServer(false);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
                throw new ConsoleConfigException(
                    "Thread has been interrupted");
            }
        }

        return startServer(mode);
    }

    /**
     * Maps pingConsole codes: 0 stays 0, 2 becomes 1, and any other value (such as 1 or -1)
     * becomes 2.
     */
    public int statServer() throws ConsoleConfigException {
        int stat = 0;
        int temp = ConsoleConfigUtil.pingConsole(this.env);
        switch (temp) {
            case 0:
                stat = 0; break;
            case 2:
                stat = 1; break;
            default:
                stat = 2; break;
        }
        return stat;
    }

    /**
     * Uses keytool under consoleJavaHome/bin. It creates an RSA key with alias webconsole in
     * keystore.jks, exports it to confDir/webconsole.cer and imports that file into wccerts.jks.
     * It returns the first non-zero keytool status, or 0 if all steps succeed.
     */
    public int createCertificate() throws ConsoleConfigException {
        String[] ks = getKeyStoreAndPswd();
        String keytoolCommand = consoleJavaHome + FS + "bin" + FS + "keytool";
        String alias = "webconsole";
        int stat = ConsoleConfigUtil.createJKSCertificate(
            keytoolCommand, alias, ks[0], "RSA", ks[1]);

        if (stat == 0) {
            String[] ts = getTrustStoreAndPswd();
            String path = confDir + FS + alias + ".cer";

            // Just to ensure we delete the file
            File fPath = new File(path);
            if (fPath.exists())
                fPath.delete();

            // Export the key from keystore
            stat = ConsoleConfigUtil.exportJKSCertificate(keytoolCommand,
                alias, path, ks[0], ks[1]);

            // Import the key into truststore
            if (stat == 0) {
                stat = ConsoleConfigUtil.importJKSCertificate(keytoolCommand,
                    alias, path, ts[0], ts[1]);
            }

            // The exported .cer file is removed whether or not the import succeeded, so only the
            // two stores keep the certificate.
            if (fPath.exists())
                fPath.delete();
        }
        return stat;
    }

    /**
     * Only sets adminMode; no connection is opened.
     */
    public void connectAdmin() 
        throws ConsoleConfigException 
    {
        this.adminMode = true;
    }

    public void disConnectAdmin() 
        throws ConsoleConfigException 
    {
        this.adminMode = false;
    }
    
    /**
     * Admin only. Returns null, not an empty array, when there are no context XML files. If the
     * manager is unreachable or fails, the modules come back without any enabled flag set from
     * runtime state.
     */
    public ConsoleConfigWebModule[] listWebModules() 
        throws ConsoleConfigException 
    {
        // This is only in console admin mode
        if (!adminMode) {
            throw new ConsoleConfigException(
                "cannot perform admin function in user mode");
        }
        ConsoleConfigWebModule[] mods = util.listContextXml();
        if ((mods == null) || (mods.length == 0))
            return null;

        // Get run time information
        ArrayList list = new ArrayList();
        try {
            int stat = manager.list(list);
            // An unavailable manager returns quietly without logging; any other failure is logged. In
            // both cases the modules come back without runtime state.
            if (stat != ConsoleConfigTomcatManager.STATUS_SUCCESS) {
                if (stat != ConsoleConfigTomcatManager.STATUS_UNAVAILABLE) {
                    ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                        "Error from manager list: " + manager.getMessage());
                }
                return mods;
            }
        } catch (Exception ex) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                "Error from manager list: " + ex.getMessage());
            return mods;
        }

        if ((list == null) || (list.size() <= 0)) {
            return mods;
        }
        // Each manager entry is split on ':' into a name and a state; only entries whose second
        // field is "running" are kept. For example, "console:running" yields "console", and
        // "foo:stopped" is skipped.
        ArrayList elist = new ArrayList();
        Iterator it = list.iterator();
        while(it.hasNext()) {
            String temp = (String)it.next();
            String[] parts = temp.split(":");
            if ((parts.length > 1) && (parts[1].equals("running"))) {
                elist.add(parts[0]);
            }
        }

        // Context paths carry a leading slash and the manager names do not, so "/console" is
        // compared as "console". Modules are only ever switched to enabled here, never to
        // disabled.
        for(int i=0; i<mods.length; i++) {
            ConsoleConfigWebModule mod = mods[i];
            String name = mod.getContextPathName();
            if (name.startsWith("/"))
                name = name.substring(1);
            if (elist.contains(name)) {
                mod.setEnabled(true);
            }
        }
        return mods;
    }

    /**
     * Admin only. Refuses a context path that already has a context XML file, then stamps the
     * module and writes its XML. Manager failures are only logged, so the method returns normally
     * with the XML in place.
     */
    public void deployWebModule(ConsoleConfigWebModule webmod) 
        throws ConsoleConfigException 
    {
        // This is only in console admin mode
        if (!adminMode) {
            throw new ConsoleConfigException(
                "cannot perform admin function in user mode");
        }

        // Fail if it is already deployed

        String name = webmod.getContextPathName();
        if (util.existContextXml(name)) {
            throw new ConsoleConfigException(
                "Web application " + name + " is already deployed");
        }

        // Create or replace config file
        webmod.setTimestamp(System.currentTimeMillis());
        util.configureContextXml(webmod);

        // Deploy through the manager
        try {
            int stat = manager.deploy(name);
            if ((stat != ConsoleConfigTomcatManager.STATUS_SUCCESS)
                && (stat != ConsoleConfigTomcatManager.STATUS_UNAVAILABLE)) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                    "Error from manager deploy: " + manager.getMessage());
            }
        } catch (Exception ex) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                "Error from manager deploy: " + ex.getMessage());
        }
    }

    public void undeployWebModule(String name)
        throws ConsoleConfigException 
    {
        // This is only in console admin mode
        if (!adminMode) {
            throw new ConsoleConfigException(
                "cannot perform admin function in user mode");
        }

        // Read before the manager call. Its result only decides whether the webapp cache and the
        // context XML are removed afterwards, and that removal happens even when the manager call
        // failed.
        ConsoleConfigWebModule mod = util.readContextXml(name);

        // Undeploy through the manager
        try {
            int stat = manager.undeploy(name);
            // Success, an unavailable manager and a missing context are all accepted without logging.
            if ((stat != ConsoleConfigTomcatManager.STATUS_SUCCESS)
                && (stat != ConsoleConfigTomcatManager.STATUS_UNAVAILABLE)
                && (stat != ConsoleConfigTomcatManager.STATUS_NOT_FOUND)) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                    "Error from manager undeploy: " + manager.getMessage());
            }
        } catch (Exception ex) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                "Error from manager undeploy: " + ex.getMessage());
        }

        // Delete config if it exists
        if (mod != null) {
            util.removeWebappCache(name);
            util.removeContextXml(name);
        }
    }

    /**
     * Admin only, and the context XML must exist. Unlike deploy, an unavailable manager is an
     * error here. Because the throws sit inside the try, the catch rewraps them, so the caller
     * sees for example "Error from manager enable: Server is not running".
     */
    public void enableWebModule(String name)
        throws ConsoleConfigException 
    {
        // This is only in console admin mode
        if (!adminMode) {
            throw new ConsoleConfigException(
                "cannot perform admin function in user mode");
        }

        if (!util.existContextXml(name)) {
            throw new ConsoleConfigException(
                "Web application not deployed");
        }

        // Enable
        try {
            int stat = manager.enable(name);
            if (stat != ConsoleConfigTomcatManager.STATUS_SUCCESS) {
                if (stat == ConsoleConfigTomcatManager.STATUS_UNAVAILABLE)
                    throw new ConsoleConfigException("Server is not running");
                throw new ConsoleConfigException(
                    "Error from manager enable: " + manager.getMessage());
            }
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Error from manager enable: " + ex.getMessage());
        }
    }

    /**
     * Same flow as enableWebModule, with disable; manager errors come back rewrapped with the
     * "Error from manager disable: " prefix.
     */
    public void disableWebModule(String name)
        throws ConsoleConfigException 
    {
        // This is only in console admin mode
        if (!adminMode) {
            throw new ConsoleConfigException(
                "cannot perform admin function in user mode");
        }

        if (!util.existContextXml(name)) {
            throw new ConsoleConfigException(
                "Web application not deployed");
        }

        // Disable
        try {
            int stat = manager.disable(name);
            if (stat != ConsoleConfigTomcatManager.STATUS_SUCCESS) {
                if (stat == ConsoleConfigTomcatManager.STATUS_UNAVAILABLE)
                    throw new ConsoleConfigException("Server is not running");
                throw new ConsoleConfigException(
                    "Error from manager disable: " + manager.getMessage());
            }
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Error from manager disable: " + ex.getMessage());
        }
    }

    /**
     * Admin only, and the context XML must exist. The module is read back, given a new timestamp
     * and rewritten before the manager reload. An unavailable manager leaves just the rewritten
     * file, with no exception.
     */
    public void reloadWebModule(String name)
        throws ConsoleConfigException 
    {
        // This is only in console admin mode
        if (!adminMode) {
            throw new ConsoleConfigException(
                "cannot perform admin function in user mode");
        }

        if (!util.existContextXml(name)) {
            throw new ConsoleConfigException(
                "Web application not deployed");
        }

        ConsoleConfigWebModule mod = util.readContextXml(name);

        // Create or replace config file
        mod.setTimestamp(System.currentTimeMillis());
        util.configureContextXml(mod);

        // Reload
        try {
            int stat = manager.reload(name);
            // An unavailable manager is accepted, so the reload does not throw then.
            if ((stat != ConsoleConfigTomcatManager.STATUS_SUCCESS)
                && (stat != ConsoleConfigTomcatManager.STATUS_UNAVAILABLE)) {
                throw new ConsoleConfigException(
                    "Error from manager disable: " + manager.getMessage());
            }
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Error from manager reload: " + ex.getMessage());
        }
    }

    /**
     * After the admin and null-name checks this always returns null.
     */
    public ConsoleConfigHttpListener getHttpListener(String name) 
        throws ConsoleConfigException 
    {
        // This is only in console admin mode
        if (!adminMode) {
            throw new ConsoleConfigException(
                "cannot perform admin function in user mode");
        }
        if (name == null) {
            throw new ConsoleConfigException("listener name cannot be null");
        }
        return null;
    }

    /**
     * Only the admin check is done; the listener argument is not read.
     */
    public void setHttpListener(ConsoleConfigHttpListener listener) 
        throws ConsoleConfigException 
    {
        // This is only in console admin mode
        if (!adminMode) {
            throw new ConsoleConfigException(
                "cannot perform admin function in user mode");
        }
    }

    /**
     * After the admin and null-name checks this always returns null.
     */
    public ConsoleConfigVirtualServer getVirtualServer(String name) 
        throws ConsoleConfigException 
    {
        // This is only in console admin mode
        if (!adminMode) {
            throw new ConsoleConfigException(
                "cannot perform admin function in user mode");
        }
        if (name == null) {
            throw new ConsoleConfigException("virtual server name cannot be null");
        }
        return null;
    }
    
    /**
     * Only the admin check is done; the virtual server argument is not read.
     */
    public void setVirtualServer(ConsoleConfigVirtualServer vs) 
        throws ConsoleConfigException 
    {
        // This is only in console admin mode
        if (!adminMode) {
            throw new ConsoleConfigException(
                "cannot perform admin function in user mode");
        }
    }

    /**
     * Reads confDir/jvmoptions with no admin check. Returns null when the file is missing or
     * cannot be read, since read errors are ignored.
     */
    public String[] getJvmOptions() 
        throws ConsoleConfigException 
    {
        String[] list = null;
        String path = this.confDir + FS + "jvmoptions";

        try {
            File fOpts = new File(path);
            if (fOpts.exists()) {
                list = ConsoleConfigUtil.readFile(path);
            }
        } catch(Exception ex) {
            // ignore
        }

        return list;
    }
    
    /**
     * A null list writes an empty jvmoptions file. The method returns false whether or not the
     * write happened.
     */
    public boolean setJvmOptions(String[] list) 
        throws ConsoleConfigException 
    {
        if (list == null)
            list = new String[0];

        String path = this.confDir + FS + "jvmoptions";
        ConsoleConfigUtil.writeFile(path, list);

        return false;
    }

    /**
     * This Map overload only performs the admin check and writes nothing.
     */
    public void setJvmOptions(Map props) 
        throws ConsoleConfigException 
    {
        // This is only in console admin mode
        if (!adminMode) {
            throw new ConsoleConfigException(
                "cannot perform admin function in user mode");
        }
    }

    public ConsoleConfigLoginModule[] listLoginModules(String serviceName)
        throws ConsoleConfigException
    {
        // Reads the service's entry back from consolelogin.conf, one module a line:
        // class flag name="value" ...;
        ArrayList mods = new ArrayList();
        String path = confDir + FS + "consolelogin.conf";
        // A missing consolelogin.conf gives an empty array, not null.
        String[] lines = new File(path).exists() ?
            ConsoleConfigUtil.readFile(path) : new String[0];
        boolean inService = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!inService) {
                // The service name is quoted with \Q and \E so regex characters in it match
                // literally. The entry starts at the first line that begins with the name,
                // optional spaces and '{', such as "console {".
                inService = line.matches("\\Q" + serviceName + "\\E\\s*\\{.*");
                continue;
            }
            // A line starting with "};" ends the service entry, and any later services are not
            // read.
            if (line.startsWith("};"))
                break;
            if (line.endsWith(";"))
                line = line.substring(0, line.length() - 1);
            StringTokenizer stk = new StringTokenizer(line);
            // Lines with fewer than two tokens, such as blank lines, are skipped and do not take a
            // position in the order.
            if (stk.countTokens() < 2)
                continue;
            ConsoleConfigLoginModule mod = new ConsoleConfigLoginModuleImpl(
                serviceName, stk.nextToken(), stk.nextToken());
            // The order is 1-based, following the position among the modules parsed so far.
            mod.setServiceOrder(mods.size() + 1);
            while (stk.hasMoreTokens()) {
                // Options are split at the first '=', and every double quote is removed from the
                // value, so debug="true" becomes debug → true. Tokens without '=' are ignored.
                String[] opt = stk.nextToken().split("=", 2);
                if (opt.length == 2)
                    mod.setOption(opt[0], opt[1].replace("\"", ""));
            }
            mods.add(mod);
        }
        ConsoleConfigLoginModule[] list = new ConsoleConfigLoginModule[mods.size()];
        mods.toArray(list);
        return list;
    }

    /**
     * Rejects a null or empty module list before delegating; no admin check is made.
     */
    public void createLoginServiceDefinition(String name,
        ConsoleConfigLoginModule[] moduleList) 
        throws ConsoleConfigException 
    {
        if ((moduleList == null) || (moduleList.length == 0))
            throw new ConsoleConfigException("null or empty loginmodule list");
        ConsoleConfigUtil.addLoginServiceDefinition(name, moduleList, 
            confDir,  "consolelogin.conf");
    }

    /**
     * Admin only. Returns paths with any "file:" prefix removed, and an empty array rather than
     * null when there are none.
     */
    public String[] listSharedJars() 
        throws ConsoleConfigException 
    {
        if (!adminMode)
            throw new ConsoleConfigException(NOT_ADMIN);

        String[] list = new String[0];
        String path = confDir + FS + JARPATH_FILENAME;
        Properties props = ConsoleConfigUtil.loadProperties(path);
        ArrayList al = getSharedJars(props);
        if (al.size() > 0) {
            list = new String[al.size()];
            al.toArray(list);
        }

        return list;
    }

    /**
     * Splits shared.loader on commas, trims each entry and strips a "file:" prefix; a drive-letter
     * form also loses its leading slash. For example, "file:/C:/lib/a.jar" becomes "C:/lib/a.jar",
     * while "file:/opt/x.jar" becomes "/opt/x.jar". Entries that are empty after trimming are
     * dropped.
     */
    private ArrayList getSharedJars(Properties props) {
        String jarpaths = props.getProperty(JARPATH_PROPNAME);
        ArrayList al = new ArrayList();

        if (jarpaths != null && jarpaths.length() > 0) {
            StringTokenizer stk = new StringTokenizer(jarpaths, ",");
            int count = stk.countTokens();
            for (int i=0; i<count; i++) {
                String temp = stk.nextToken().trim();
                if (temp.startsWith("file:")) {
                    temp = temp.substring(5);
                    if ((temp.charAt(0) == '/') && (temp.charAt(2) == ':'))
                        temp = temp.substring(1);
                }
                if (temp.length() > 0)
                    al.add(temp);
            }
        }
        return al;
    }

    /**
     * Admin only. Appends each jar that is not already in the list (exact string match, so "a.jar"
     * and "./a.jar" both stay). The file is rewritten only if something was added, and
     * putSharedJars restores the "file:" prefixes that getSharedJars removed.
     */
    public void addSharedJars(String[] jars) 
        throws ConsoleConfigException 
    {
        if (!adminMode)
            throw new ConsoleConfigException(NOT_ADMIN);

        if ((jars == null) || (jars.length == 0))
            return;
        String path = confDir + FS + JARPATH_FILENAME;
        Properties props = ConsoleConfigUtil.loadProperties(path);
        ArrayList al = getSharedJars(props);
        int count = al.size();
        for (int i=0; i<jars.length; i++) {
            String temp = jars[i];
            if (!al.contains(temp)) {
                al.add(temp);
            }
        }
        if (count != al.size()) {
            String[] alist = new String[al.size()];
            al.toArray(alist);
            putSharedJars(props, alist);
            ConsoleConfigUtil.storeProperties(path, props, JARPATH_HEADER);
        }
    }

    /**
     * Admin only. Replaces the whole list. A null or empty array returns without writing, so this
     * method cannot clear the list.
     */
    public void setSharedJars(String[] jars) 
        throws ConsoleConfigException 
    {
        if (!adminMode)
            throw new ConsoleConfigException(NOT_ADMIN);

        if ((jars == null) || (jars.length == 0))
            return;
        String path = confDir + FS + JARPATH_FILENAME;
        Properties props = ConsoleConfigUtil.loadProperties(path);
        putSharedJars(props, jars);
        ConsoleConfigUtil.storeProperties(path, props, JARPATH_HEADER);
    }

    private void putSharedJars(Properties props, String[] list) {
        String jarpaths = "";
        for (int i=0; i<list.length; i++) {
            String path = list[i];
            if (i > 0)
                jarpaths += ",";
            if (path.endsWith(".jar") && !path.endsWith( "*.jar" )) {
                path = "file:" + path;
            }
            jarpaths += path;
        }
        props.setProperty(JARPATH_PROPNAME,jarpaths);
    }

    /**
     * Called by stopServer before wcstop runs. Keeps the entries whose path exists and logs
     * warning tomcat_err_19 for each one removed. The file is rewritten only when at least one
     * entry was removed.
     */
    private void resetSharedJars() 
        throws ConsoleConfigException 
    {
        // Check to see if jars in shared loader path jars exist
        // If not, remove from shared jars property

        String path = confDir + FS + JARPATH_FILENAME;
        Properties props = ConsoleConfigUtil.loadProperties(path);
        ArrayList al1 = getSharedJars(props);
        ArrayList al2 = new ArrayList(al1.size());
        boolean bReset = false;
        Iterator it = al1.iterator();
        while (it.hasNext()) {
            String temp = (String)it.next();
            if (checkJarExists(temp)) {
                al2.add(temp);
            } else {
                ConsoleConfigLog.log(ConsoleConfigLog.WARN, 
                    "tomcat_err_19", temp);
                bReset = true;
            }
        }
        if (bReset) {
            String[] list = new String[al2.size()];
            al2.toArray(list);
            putSharedJars(props, list);
            ConsoleConfigUtil.storeProperties(path, props, JARPATH_HEADER);
        }
    }

    /**
     * Overwrites .apswd with a single "user:hash" line, hashed with a fresh seed from
     * ConsoleConfigModule51, and restricts the file to root. Null arguments and any other failure
     * become a tomcat_err_18 exception.
     */
    public void resetAdminPassword(
        String username, String oldpswd, String newpswd) 
        throws ConsoleConfigException 
    {
        try {
            if ((username == null) || (newpswd == null))
                throw new IllegalArgumentException("Null argument");

            ConsoleConfigModule51 mod51 = new ConsoleConfigModule51();

            String salt = mod51.get51Seed();
            String hash = mod51.get51Format(salt, newpswd);

            // Construct the line and replace 
            String line = username + ":" + hash;
            String path = confDir + FS + ".apswd";
            String[] lines = new String[1];
            lines[0] = line;
            ConsoleConfigUtil.writeFile(path, lines);
            CCServiceLibrary.makeFilePrivate(path, "root", false);
        } catch(Exception ex) {
            throw new ConsoleConfigException("tomcat_err_18", 
                ex.getLocalizedMessage());
        }
    }

    /**
     * Changes the password of confDir/keystore.jks, the keystore that createCertificate writes the
     * webconsole key into.
     */
    public void resetKeystorePassword(String oldpswd, String newpswd) 
        throws ConsoleConfigException 
    {
        String path = confDir + FS + "keystore.jks";
        ConsoleConfigPasswordManager.resetStorePassword(path, oldpswd, newpswd);
    }

    /**
     * Changes the password of confDir/wccerts.jks, the truststore passed to the manager in
     * initialize.
     */
    public void resetTruststorePassword(String oldpswd, String newpswd) 
        throws ConsoleConfigException 
    {
        String path = confDir + FS + "wccerts.jks";
        ConsoleConfigPasswordManager.resetStorePassword(path, oldpswd, newpswd);
    }

    /**
     * A null argument is ignored and the previous settings are kept. Every property read here must
     * be present, because each value is trimmed. For example, console_dombase=/var/d and
     * console_instance=c give domainInstDir /var/d/c, confDir /var/d/c/conf, and the log directory
     * console_log/c.
     */
    public void setEnv(Properties props) {
        if (props != null) {
            env = props;
            consoleHome = env.getProperty("console_home").trim();
            consoleBase = env.getProperty("console_base").trim();
            configBaseDir = env.getProperty("console_conf").trim();
            consoleJavaHome = env.getProperty("java_home").trim();
            appBase = env.getProperty("console_appbase").trim();
            domainPath = env.getProperty("console_dombase").trim();
            domainInst = env.getProperty("console_instance").trim();
            domainInstDir = domainPath + FS + domainInst;
            consoleLogDir = env.getProperty("console_log").trim() + FS +
                domainInst;
            workDir = domainInstDir + FS + "work";
            baseDir = domainInstDir + FS + "webapps";
            confDir = domainInstDir + FS + "conf";
            localHostDir = confDir + FS + "com_sun_web_console" +
                File.separator + "localhost";
            httpPort = env.getProperty("console_httpport").trim();
            securePort = env.getProperty("console_httpsport").trim();
            defaultFile = "default.properties";
            configFile = "service.properties";
            // The password file sits under console_conf/<instance>/.pswd, outside the instance
            // directory that deleteConsoleContainer removes.
            passwdFile = configBaseDir + FS + domainInst + FS + ".pswd";
        }
    }

    /**
     * Falls back to "localhost" when the local host name cannot be resolved.
     */
    private String getAdminHost() {
        String host = "localhost";
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            System.out.println("Could not get local host name");
        }
        return host;
    }

    /**
     * Returns -1 when container_adminport is missing or not a number.
     */
    private int getAdminPort() {
        int port = -1;
        try {
            String temp = env.getProperty("container_adminport");
            port = Integer.parseInt(temp);
        } catch(Exception ex) {
            System.out.println("Error getting admin port: " + ex.getMessage());
        }
        return port;
    }

    /**
     * Returns -1 when container_jmxport is missing or not a number.
     */
    private int getJMXPort() {
        int port = -1;
        try {
            String temp = env.getProperty("container_jmxport");
            port = Integer.parseInt(temp);
        } catch(Exception ex) {
            System.out.println("Error getting admin port: " + ex.getMessage());
        }
        return port;
    }

    /**
     * Needs pswdmgr from initialize. A missing name or password is thrown and then rewrapped by
     * the catch, so the message reads "Error getting admin password: Admin password info not set".
     */
    private String[] getAdminUserAndPswd() 
        throws ConsoleConfigException 
    {
        String[] info = new String[2];
        info[0] = null;
        info[1] = null;
        try {
            info[0] = pswdmgr.getValue(ConsoleConfigPasswordManager.ADMIN_NAME_ALIAS);
            info[1] = pswdmgr.getValue(ConsoleConfigPasswordManager.ADMIN_PSWD_ALIAS);
            if ((info[0] == null) || (info[1] == null))
                throw new ConsoleConfigException("Admin password info not set");
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Error getting admin password: " + ex.getMessage());
        }
        return info;
    }

    /**
     * The keystore path is fixed at confDir/keystore.jks; only the password comes from the
     * password manager, and a missing one raises an exception.
     */
    private String[] getKeyStoreAndPswd() 
        throws ConsoleConfigException 
    {
        String[] info = new String[2];
        info[0] = null;
        info[1] = null;
        try {
            info[0] = confDir + FS + "keystore.jks";
            info[1] = pswdmgr.getValue(ConsoleConfigPasswordManager.KEYSTORE_PSWD_ALIAS);
            if (info[1] == null)
                throw new ConsoleConfigException("Keystore password not set");
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Error getting keystore password: " + ex.getMessage());
        }
        return info;
    }

    /**
     * The truststore path is fixed at confDir/wccerts.jks; only the password comes from the
     * password manager, and a missing one raises an exception.
     */
    private String[] getTrustStoreAndPswd() 
        throws ConsoleConfigException 
    {
        String[] info = new String[2];
        info[0] = null;
        info[1] = null;
        try {
            info[0] = confDir + FS + "wccerts.jks";
            info[1] = pswdmgr.getValue(ConsoleConfigPasswordManager.TRUSTSTORE_PSWD_ALIAS);
            if (info[1] == null)
                throw new ConsoleConfigException("Truststore password not set");
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "Error getting truststore password: " + ex.getMessage());
        }
        return info;
    }

    /**
     * Places manager.xml at com_sun_web_console/localhost relative to the copyTemplate target, the
     * same relative path that localHostDir uses under confDir.
     */
    private void setupManagerWebApp()
        throws ConsoleConfigException
    {
        String src = "manager_xml.tpl";
        String tgt = 
            "com_sun_web_console" + FS + "localhost" +
            FS + "manager.xml";
        util.copyTemplate(src, tgt);
    }

    /**
     * Writes context files for two system modules with debug level 0: the console app (under
     * "/console" and again under the root path "") and com_sun_web_ui, both with app name
     * "console".
     */
    private void deployConsoleApps()
        throws ConsoleConfigException
    {
        String consoleApp = consoleHome + FS + "webapps" + FS +
            "console";
        String commonApp = consoleHome + FS + "webapps" + FS +
            "com_sun_web_ui";

        ConsoleConfigWebModuleImpl consoleModule =
            new ConsoleConfigWebModuleImpl();
        consoleModule.setContextPathName("/console");
        consoleModule.setAppName("console");
        consoleModule.setLocation(consoleApp);
        consoleModule.setSystem(true);
        consoleModule.setDebugLevel(0);
        util.configureContextXml(consoleModule);
        // The same module object is reused with an empty context path, so the console app also
        // answers at the root context.
        consoleModule.setContextPathName("");
        util.configureContextXml(consoleModule);

        ConsoleConfigWebModuleImpl comModule =
            new ConsoleConfigWebModuleImpl();
        comModule.setContextPathName("/com_sun_web_ui");
        comModule.setAppName("console");
        comModule.setLocation(commonApp);
        comModule.setSystem(true);
        comModule.setDebugLevel(0);
        util.configureContextXml(comModule);
    }

    private boolean checkJarExists(String path) {
        String temp = path;
        if (temp.endsWith("*.jar"))
            temp = temp.substring(0, temp.length() - 5);
        if (temp.endsWith(FS) && (temp.length() > 1))
            temp = temp.substring(0, temp.length() - 1);
        File fCheck = new File(temp);
        return fCheck.exists();
    }

}
