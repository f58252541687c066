/*
 * Declares the operations a console configuration backend offers: creating and deleting a console
 * container and certificate, starting, restarting, stopping and querying a server, connecting an
 * admin session, managing web modules, HTTP listeners, virtual servers, JVM options, login modules
 * and shared jars, and resetting passwords. Every member except setEnv declares
 * ConsoleConfigException, so callers handle failures through that one type. The interface itself
 * holds no state and fixes no call order.
 */
package com.sun.web.console.config;

import java.util.Properties;

public interface ConsoleConfigService {

    void initialize()
        throws ConsoleConfigException;

    /**
     * These lifecycle calls return an int whose meaning is left to each implementation, and they
     * take no path or instance arguments.
     */
    int createConsoleContainer() 
        throws ConsoleConfigException;

    int deleteConsoleContainer() 
        throws ConsoleConfigException;

    int createCertificate() 
        throws ConsoleConfigException;

    int startServer(String target) 
        throws ConsoleConfigException;

    int restartServer(String target) 
        throws ConsoleConfigException;

    int stopServer(boolean force) 
        throws ConsoleConfigException;
        
    int statServer() 
        throws ConsoleConfigException;

    void connectAdmin()
        throws ConsoleConfigException;

    void disConnectAdmin()
        throws ConsoleConfigException;

    ConsoleConfigWebModule[] listWebModules()
        throws ConsoleConfigException;
    
    /**
     * Deploy takes a whole module object, while undeploy, enable, disable and reload identify the
     * module by a String.
     */
    void deployWebModule(ConsoleConfigWebModule webmod) 
        throws ConsoleConfigException;
        
    void undeployWebModule(String webmod)
        throws ConsoleConfigException;

    void enableWebModule(String webmod) 
        throws ConsoleConfigException;
        
    void disableWebModule(String webmod) 
        throws ConsoleConfigException;

    void reloadWebModule(String webmod) 
        throws ConsoleConfigException;

    ConsoleConfigHttpListener getHttpListener(String name)
        throws ConsoleConfigException;
   
    void setHttpListener(ConsoleConfigHttpListener list)
        throws ConsoleConfigException;

    ConsoleConfigVirtualServer getVirtualServer(String name)
        throws ConsoleConfigException;
   
    void setVirtualServer(ConsoleConfigVirtualServer vsvr)
        throws ConsoleConfigException;

    String[] getJvmOptions()
        throws ConsoleConfigException;

    /**
     * The setter reports success as a boolean, unlike the other setters here.
     */
    boolean setJvmOptions(String[] optlist)
        throws ConsoleConfigException;

    ConsoleConfigLoginModule[] listLoginModules(String type)
        throws ConsoleConfigException;

    void createLoginServiceDefinition(String name, 
                                      ConsoleConfigLoginModule[] coll)
        throws ConsoleConfigException;

    String[] listSharedJars() 
        throws ConsoleConfigException;

    void addSharedJars(String[] jarlist)
        throws ConsoleConfigException;

    void setSharedJars(String[] jarlist)
        throws ConsoleConfigException;

    /**
     * Arguments come in the order account name, old password, then new password.
     */
    void resetAdminPassword(String user,
                            String oldpswd,
                            String newpswd)
        throws ConsoleConfigException;
    
    /**
     * Like resetAdminPassword, the old password comes before the new one, but no account name is
     * passed.
     */
    void resetKeystorePassword(String oldpswd,
                               String newpswd)
        throws ConsoleConfigException;
    
    void resetTruststorePassword(String oldpswd,
                               String newpswd)
        throws ConsoleConfigException;
    
    /**
     * This is the only member that declares no checked exception.
     */
    void setEnv(Properties p);
}
