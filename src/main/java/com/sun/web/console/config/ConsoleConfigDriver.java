/*
 * Parses one command line, loads the console instance environment and hands the command to a
 * freshly initialized container service. run wraps execute so that any ConsoleConfigException
 * becomes a message on standard error and exit code 1, and the log is closed in the finally block
 * on every path. execute checks the argument shape first, then loads and checks the environment
 * and opens the log under console_log, and only then acts. configure and start chain several
 * service steps in a fixed order, and the web module commands share one helper that starts the
 * admin server before acting.
 */
package com.sun.web.console.config;

import com.sun.web.console.config.common.ConsoleConfigWebModuleImpl;
import com.sun.web.console.config.tomcat.ConsoleConfigServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The command line start of the configuration tool, for the instance named "console" under the
 * configuration base named by the system property com.sun.web.console.conf.
 */
public class ConsoleConfigDriver {

    private static final String FS = File.separator;
    private static final String INSTANCE = "console";
    private static final String USAGE = "usage: ConsoleConfigDriver configure | unconfigure"
        + " | start | stop [--kill] | restart | status | list"
        + " | deploy <context> <location> [appname] | undeploy|enable|disable|reload <context>"
        + " | passwd admin|keystore|truststore <old> <new>";
    /**
     * Keys that must be present in the loaded environment; execute stops at the first one missing,
     * in this order, e.g. a missing console_log gives driver_err_01 with "console_log".
     */
    private static final String[] REQUIRED = {
        "console_home", "console_base", "container_home", "java_home", "console_appbase",
        "console_dombase", "console_log", "console_httpport", "console_httpsport",
        "console_unsecurehost", "console_user", "console_group", "container_adminport",
        "container_jmxport", "java_options"
    };
    /**
     * Names printed by status, indexed by the code statServer returns; that same code also becomes
     * the exit status.
     */
    private static final String[] STATES = {"running", "stopped", "not responding"};
    /**
     * Upper bound for waitForServer, which polls twice a second, so at most 120 polls.
     */
    private static final int START_WAIT_SECONDS = 60;

    /**
     * Loaded by execute before any command runs; every helper reads its paths, ports and options
     * from it.
     */
    private Properties env;

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /** Runs one command and returns the process exit code. */
    public static int run(String[] args) {
        try {
            return new ConsoleConfigDriver().execute(args);
        } catch (ConsoleConfigException ex) {
            // Only the tool's own checked exception is turned into exit code 1; a runtime
            // exception still propagates, after the finally block closes the log.
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, ex);
            System.err.println(ex.getMessage());
            return 1;
        } finally {
            ConsoleConfigLog.close();
        }
    }

    private int execute(String[] args) throws ConsoleConfigException {
        // No arguments gives an empty command, which fails the check below and prints the usage.
        String cmd = (args.length > 0) ? args[0] : "";
        int nargs = args.length - 1;
        // A command is accepted only with its exact argument count, e.g. "stop --kill" (nargs 1)
        // but not "stop now", and "deploy /app dir" or "deploy /app dir name"; nothing reads the
        // environment or opens the log before this passes.
        boolean known =
            (cmd.matches("configure|unconfigure|start|restart|status|list") && nargs == 0)
            || (cmd.equals("stop") && (nargs == 0 || (nargs == 1 && args[1].equals("--kill"))))
            || (cmd.equals("deploy") && (nargs == 2 || nargs == 3))
            || (cmd.matches("undeploy|enable|disable|reload") && nargs == 1)
            || (cmd.equals("passwd") && nargs == 3
                && args[1].matches("admin|keystore|truststore"));
        if (!known) {
            System.err.println(USAGE);
            return 1;
        }
        // When the com.sun.web.console.conf property is unset, getEnvProperties throws
        // driver_err_06.
        env = ConsoleConfigUtil.getEnvProperties(
            System.getProperty("com.sun.web.console.conf"), INSTANCE);
        for (int i = 0; i < REQUIRED.length; i++) {
            if (env.getProperty(REQUIRED[i]) == null) {
                throw new ConsoleConfigException("driver_err_01", REQUIRED[i]);
            }
        }
        String logDir = env.getProperty("console_log");
        // The log folder is created before the log opens, because the log file lives inside it.
        ConsoleConfigUtil.createDir(logDir);
        ConsoleConfigLog.open(ConsoleConfigLog.INFO, logDir + FS + "console_config_log");
        ConsoleConfigLog.log(ConsoleConfigLog.INFO, "Running command " + cmd);

        if (cmd.equals("configure")) {
            configure();
        } else if (cmd.equals("unconfigure")) {
            // Unconfigure gives the service the environment without initializing it, deletes the
            // container, then destroys the configuration files.
            ConsoleConfigService service = new ConsoleConfigServiceImpl();
            service.setEnv(env);
            service.deleteConsoleContainer();
            new ConsoleConfigSetup(env).destroyConfiguration(true);
        } else if (cmd.equals("start")) {
            // Start order: admin server, then deferred registrations and the sync against the
            // prereg notifications, then the user server, whose nonzero code aborts, and finally a
            // poll until the HTTP port answers.
            ConsoleConfigService service = service();
            service.startServer("admin");
            new ConsoleConfigUpgrade().registerDeferredObjects(env);
            synchronize(service);
            check(service.startServer("user"), "Cannot start the server");
            waitForServer(service);
        } else if (cmd.equals("stop")) {
            // With --kill nargs is 1, so stopServer gets true.
            check(service().stopServer(nargs == 1), "Cannot stop the server");
        } else if (cmd.equals("restart")) {
            ConsoleConfigService service = service();
            service.stopServer(false);
            check(service.restartServer("user"), "Cannot start the server");
            waitForServer(service);
        } else if (cmd.equals("status")) {
            // The state code itself is returned as the exit status instead of 0.
            int stat = service().statServer();
            System.out.println(STATES[stat]);
            return stat;
        } else if (cmd.equals("passwd")) {
            passwd(args[1], args[2], args[3]);
        } else {
            // Remaining commands here are list, deploy, undeploy, enable, disable and reload.
            webModuleCommand(args);
        }
        return 0;
    }

    // the setup steps, each skipped when already complete
    private void configure() throws ConsoleConfigException {
        // Makes the instance folder under console_conf, which getEnvProperties set to the
        // configuration base.
        ConsoleConfigUtil.createDir(env.getProperty("console_conf") + FS + INSTANCE);
        ConsoleConfigStatus status = new ConsoleConfigStatus(env);
        status.setDomainInit();
        // Each step is marked begun before its work and complete only after the work returns, so a
        // step that throws stays incomplete and is run again by the next configure.
        if (!status.isSubdirsComplete()) {
            status.setSubdirsInit();
            ConsoleConfigSetup setup = new ConsoleConfigSetup(env);
            setup.setupConfiguration();
            setup.setupPasswords(null, null, null, null);
            status.setUserName(env.getProperty("console_user"));
            status.setSubdirsComplete();
        }
        // The container, certificate and upgrade steps share this one initialized service.
        ConsoleConfigService service = service();
        if (!status.isContainerComplete()) {
            status.setContainerInit();
            service.createConsoleContainer();
            status.setContainerComplete();
        }
        if (!status.isKeyEntryComplete()) {
            status.setKeyEntryInit();
            // A nonzero exit code from certificate creation aborts configure with the certificate
            // step still incomplete.
            check(service.createCertificate(), "Cannot create the server certificate");
            status.setKeyEntryComplete();
        }
        if (!status.isUpgradeComplete()) {
            status.setUpgradeInit();
            new ConsoleConfigUpgrade().performUpgrade(env);
            status.setUpgradeComplete();
        }
        status.setDomainComplete();
    }

    // the registration sync: notifications against the cache and the deployed modules
    private void synchronize(ConsoleConfigService service) throws ConsoleConfigException {
        // Notifications are read from the instance's prereg folder, under which copySystemRegnots
        // places the system ones in a console subfolder.
        String prereg = env.getProperty("console_conf") + FS + INSTANCE + FS + "prereg";
        SectionedProperties regnots = new ConsoleConfigRegnot(prereg).loadAll();
        ConsoleConfigRegistrationResolver resolver = new ConsoleConfigRegistrationResolver(env);
        resolver.loadCache();
        // Blocks are split by name prefix, so a block named jar-x is seen only by the jar step;
        // the cache is loaded first so the resolve calls can compare against it.
        resolver.deploySharedJars(service,
            resolver.resolveJars(service, regnots.select("jar-")));
        resolver.deployLoginModules(service,
            resolver.resolveLoginModules(regnots.select("loginmodule-")));
        // The three web module actions run only when resolveWebapps reports true, and in this
        // order: undeploys, then deploys, then reloads.
        if (resolver.resolveWebapps(service, regnots.select("webapp-"))) {
            resolver.undeployWebModules(service, resolver.getUndeployWebapps());
            resolver.deployWebModules(service, resolver.getDeployWebapps());
            resolver.reloadWebModules(service, resolver.getReloadWebapps());
        }
        // A null result skips the JVM option step; otherwise both lists go to deployJvmOptions as
        // given.
        ArrayList[] lists = resolver.resolveJvmOptions(env.getProperty("java_options"));
        if (lists != null) {
            resolver.deployJvmOptions(service, lists[0], lists[1]);
        }
    }

    private void passwd(String which, String oldpswd, String newpswd)
        throws ConsoleConfigException {
        ConsoleConfigService service = service();
        // The .pswd store supplies the admin name for the reset and receives the new password.
        ConsoleConfigPasswordManager mgr = new ConsoleConfigPasswordManager(
            env.getProperty("console_conf") + FS + INSTANCE + FS + ".pswd");
        mgr.load();
        String alias;
        if (which.equals("admin")) {
            alias = ConsoleConfigPasswordManager.ADMIN_PSWD_ALIAS;
            service.resetAdminPassword(
                mgr.getValue(ConsoleConfigPasswordManager.ADMIN_NAME_ALIAS), oldpswd, newpswd);
        } else if (which.equals("keystore")) {
            alias = ConsoleConfigPasswordManager.KEYSTORE_PSWD_ALIAS;
            service.resetKeystorePassword(oldpswd, newpswd);
        } else {
            alias = ConsoleConfigPasswordManager.TRUSTSTORE_PSWD_ALIAS;
            service.resetTruststorePassword(oldpswd, newpswd);
        }
        // The stored value changes only after the service reset returned without throwing, and is
        // then saved.
        mgr.setValue(alias, newpswd);
        mgr.save(true);
    }

    private void webModuleCommand(String[] args) throws ConsoleConfigException {
        ConsoleConfigService service = service();
        // Every web module command starts the admin server before it acts.
        service.startServer("admin");
        if (args[0].equals("list")) {
            ConsoleConfigWebModule[] mods = service.listWebModules();
            for (int i = 0; mods != null && i < mods.length; i++) {
                // One line per module, e.g. "/docs docs enabled system /opt/apps/docs" or "/docs
                // docs disabled /opt/apps/docs".
                System.out.println(mods[i].getContextPathName() + " "
                    + mods[i].getAppName() + " "
                    + (mods[i].isEnabled() ? "enabled" : "disabled")
                    + (mods[i].isSystem() ? " system " : " ") + mods[i].getLocation());
            }
        } else if (args[0].equals("deploy")) {
            ConsoleConfigWebModule mod = new ConsoleConfigWebModuleImpl();
            // A context without a leading slash gets one: "docs" becomes "/docs", and without an
            // app name argument the app name is "docs"; the location is made absolute against the
            // current folder.
            String ctx = args[1].startsWith("/") ? args[1] : "/" + args[1];
            mod.setContextPathName(ctx);
            mod.setLocation(new File(args[2]).getAbsolutePath());
            mod.setAppName(args.length > 3 ? args[3] : ctx.substring(1));
            mod.setEnabled(true);
            service.deployWebModule(mod);
        } else if (args[0].equals("undeploy")) {
            service.undeployWebModule(args[1]);
        } else if (args[0].equals("enable")) {
            service.enableWebModule(args[1]);
        } else if (args[0].equals("disable")) {
            service.disableWebModule(args[1]);
        } else {
            // Only reload reaches this branch, since execute accepts no other command here.
            service.reloadWebModule(args[1]);
        }
    }

    private ConsoleConfigService service() throws ConsoleConfigException {
        // Each call builds a new service, so the steps of one command share state only by passing
        // the same instance.
        ConsoleConfigService service = new ConsoleConfigServiceImpl();
        service.setEnv(env);
        service.initialize();
        return service;
    }

    private void waitForServer(ConsoleConfigService service) throws ConsoleConfigException {
        // Polls every 500 ms, at most 120 times, so about 60 seconds; an interrupt ends the wait
        // early and also ends in the error below.
        for (int i = 0; i < START_WAIT_SECONDS * 2; i++) {
            if (service.statServer() == 0) {
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                break;
            }
        }
        throw new ConsoleConfigException("The server does not answer on port",
            env.getProperty("console_httpport"));
    }

    /**
     * Turns a nonzero tool exit code into an exception; when the catalog lacks the message id, the
     * text reads e.g. "Cannot start the server (exit code 3)".
     */
    private static void check(int rc, String msg) throws ConsoleConfigException {
        if (rc != 0) {
            throw new ConsoleConfigException(msg, "(exit code " + rc + ")");
        }
    }
}
