package com.sun.web.console.config;

/**
 * An interface model for ConsoleConfig configuration data
 */
public interface ConsoleConfigWebModule {

    /** Context path name */

    /**
     * Get the Context Path name of the configuration data.
     *
     * @return Context Path name of the configuration data.
     */

    public String  getContextPathName(); 
    



    /**
     * Set the Context Path name of the configuration data.
     */
    public void    setContextPathName(String name); 



    /** Real Application Name */

    /**
     * Get the Real Application name of the configuration data.
     *
     * @return Real Application name of the configuration data
     */
    public String  getAppName();



    /**
     * Set the Real Application name of the configuration data.
     */
    public void    setAppName(String appname);



    /** Location link to the module configuration (web.xml) */

    /**
     * Get the Location link to the module configuration.
     * The Location link points to the data in the Web Root directory
     * (eg WEB-ROOT/WEB-INF, WEB-ROOT/index.htm. In the case of
     * registered configuration plugins, ROOT = $SUNWconsole_home...
     * but the module_configurator component might change this)
     * @return the Location link
     */
    public String  getLocation();



    /**
     * Set the Location link to the module config data.
     * The Location link points to the data in the Web Root directory
     * (eg WEB-ROOT/WEB-INF, WEB-ROOT/index.htm. In the case of
     * registered configuration plugins, ROOT = WEB-ROOT
     * but the module_configurator component might change this)
     */
    public void    setLocation(String location);



    /** Indicates if the module is enabled or disabled */

    /**
     * Indicates if the module is enabled or disabled.
     * If it is enabled, the module configuration will be created
     * et cetera
     * If it is disabled, the module configuration will be not be created,
     * et cetera
     * @return true if the module is enabled, otherwise false.
     */
    public boolean isEnabled();



    /**
     * Indication if the module is enabled or disabled.
     * If it is enabled, the module configuration will be created
     * et cetera,
     * If it is disabled, the module configuration will be not be created
     * et cetera,
     */
    public void    setEnabled(boolean enabled);


    /** Indication if the module is a 'system' module, meaning
	it is essential for the running and operations of
	the web container or web console. */

    /**
     * Indication if the module is a 'system' module, meaning that
     * it is essential for the operations and runnings of 
     * the web container or web console (eg console core stuff).
     * 
     *
     * @return true if it is an essential system module, otherwise false.
     */
    public boolean isSystem();



    /**
     * Indication if the module is a 'system' module, meaning that
     * it is essential for the operations and runnings of 
     * the web container or web console (eg console core stuff).
     * 
     * In some case, certain type of modules required to run the 
     * console might be program to be removed from system
     * Exception might thrown that the module is system an needed
     * for the functionality of the web container.  
     */
    public void    setSystem(boolean isSystem);



    /** The debug level of the module */

    public int     getDebugLevel();

    /**
     * The level's range and meaning are left to implementations.
     */
    public void    setDebugLevel(int level);


    /** the timestamp of the last time the configuration was updated.*/

    public long    getTimestamp();

    /**
     * Intended as the time of the last configuration update; the unit is not fixed by this
     * interface.
     */
    public void    setTimestamp(long timestamp);

}//end of ConsoleConfigWebModule
