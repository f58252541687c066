/*
 * Records how far each console setup step has got, in a properties file kept for each instance.
 * Each step key holds "init" or "complete", and one extra key holds a user name. The constructor
 * builds the file path from the console_conf and console_instance environment properties. It then
 * creates the file if it is absent, or loads it if it is present. Each setter changes one key and
 * writes the whole set back to disk. Getters read only the copy in memory, which is filled from
 * disk only when a path is set.
 */
package com.sun.web.console.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ConsoleConfigStatus {
    private String configStatusDir = null;
    private String configStatusFilepath = null;
    private Properties statusProps = new Properties();
    /**
     * A handle on the status file. It stays null until createConfigStatusFile runs, and exists()
     * reports false while it is null.
     */
    File configStatusFile = null;

    public static final String INIT = "init";

    public static final String COMPLETE = "complete";

    public static final String UNDEFINED = "undefined";

    /**
     * Status Properties Names.
     */
    private static final String DOMAIN = "domain";

    private static final String SUBDIRS = "subdirs";

    private static final String CONTAINER = "container";

    private static final String KEYENTRY = "keyentry";

    private static final String UPGRADE = "upgrade";

    private static final String USERNAME = "username";

    /**
     * Both keys must be present. For example, console_conf=/opt/conf and console_instance=main
     * give /opt/conf/main/status.properties with a Unix separator. A null map fails with
     * driver_err_22, and a missing key fails with driver_err_06.
     */
    public ConsoleConfigStatus(Properties envProps)
        throws ConsoleConfigException {
        if (envProps != null) {
            String configBase =
                envProps.getProperty("console_conf");
            String instanceName =
                envProps.getProperty("console_instance");

            if (configBase != null && instanceName != null) {
               /**
                * Derive the conf directory from the
                * config base and the instance name.
                */
                configStatusDir =
                    new StringBuffer()
                        .append(configBase)
                        .append(File.separator)
                        .append(instanceName).toString();

                configStatusFilepath =
                    new StringBuffer()
                        .append(configStatusDir)
                        .append(File.separator)
                        .append("status.properties")
                        .toString();

                // Only the file itself is created, because createNewFile does not make parent
                // directories. The instance directory must therefore already exist, or creation
                // fails.
                createConfigStatusFile();
            } else {
                ConsoleConfigException cex =
                    new ConsoleConfigException("driver_err_06");
                throw cex;
            }
        } else {
            ConsoleConfigException cex =
                new ConsoleConfigException("driver_err_22");
            throw cex;
        }
    }

    /**
     * Every failure ends as driver_err_23 carrying the path. That includes the exception thrown
     * for a false createNewFile result, since it is caught by the catch below, logged, and
     * replaced.
     */
    private void createConfigStatusFile()
        throws ConsoleConfigException {
        // Check to see if the file exist, if not, create it
        configStatusFile = new File(configStatusFilepath);
        try {
            // This checks the File handle built just above, so it chooses between creating an
            // empty file and loading an existing one.
            if (!exists()) {
                boolean result = configStatusFile.createNewFile();
                if (!result) {
                    ConsoleConfigException cex =
                        new ConsoleConfigException("driver_err_23",
                        configStatusFilepath);
                    throw cex;
                }
            /* Load the properties */
            } else {
                loadProperties();
            }
        // catch the file exception
        } catch (Exception ex) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, ex);
            ConsoleConfigException cex =
                new ConsoleConfigException("driver_err_23",
                configStatusFilepath);
            throw cex;
        }
    }

    private void loadProperties()
        throws IOException {
        FileInputStream in = new FileInputStream(configStatusFilepath);
        try {
            // load adds to the keys already held in statusProps rather than clearing them first.
            statusProps.load(in);
        } finally {
            in.close();
        }
    }

    private void writeProperties()
        throws ConsoleConfigException {
        ConsoleConfigUtil.storeProperties(
            configStatusFilepath, statusProps, null);
    }

    /**
     * The value is set in memory first so the written set includes it. If the write fails, the old
     * value is put back, or the key is removed if it was new, so memory keeps matching the file.
     * The caller then gets false instead of an exception.
     */
    private boolean updateProperty(String name, String value) {
        boolean success = false;
        Object previousValue =
            statusProps.setProperty(name, value);
        try {
            writeProperties();
            success = true;
        } catch (Exception e) {
            // Restore the previous value
            if (previousValue != null) {
                statusProps.setProperty(name, (String) previousValue);
            } else {
                statusProps.remove(name);
            }
        }
        return success;
    }
    
    private String getProperty(String name) {
        String value = null;
        if (statusProps != null) {
            value = statusProps.getProperty(name);
        }
        // Absent keys read as UNDEFINED and never as null. This lets the is...Complete methods
        // call equals directly.
        return (value == null) ? UNDEFINED : value;
    }

    public String getconfigStatusFilepath() {
        return configStatusFilepath;
    }

    /**
     * A null path is stored, but nothing is created or loaded, so the earlier file handle and
     * properties stay in place.
     */
    public void setconfigStatusFilepath(String filePath)
        throws ConsoleConfigException {
        configStatusFilepath = filePath;
        if (filePath != null) {
            createConfigStatusFile();
        }
    }
    
    /**
     * Returns false both before any handle exists and when the file is missing on disk.
     */
    public boolean exists() {
        boolean exists = false;
        if (configStatusFile != null) {
            exists = configStatusFile.exists();
        }
        return exists;
    }
    
    public boolean setDomainInit() {
        return updateProperty(DOMAIN, INIT);
    }
    
    public boolean setDomainComplete() {
        return updateProperty(DOMAIN, COMPLETE);
    }
    
    public boolean setSubdirsInit() {
        return updateProperty(SUBDIRS, INIT);
    }
    
    public boolean setSubdirsComplete() {
        return updateProperty(SUBDIRS, COMPLETE);
    }
    
    public boolean setContainerInit() {
        return updateProperty(CONTAINER, INIT);
    }
    
    public boolean setContainerComplete() {
        return updateProperty(CONTAINER, COMPLETE);
    }
    
    public boolean setKeyEntryInit() {
        return updateProperty(KEYENTRY, INIT);
    }
    
    public boolean setKeyEntryComplete() {
        return updateProperty(KEYENTRY, COMPLETE);
    }
    
    public boolean setUpgradeInit() {
        return updateProperty(UPGRADE, INIT);
    }
    
    public boolean setUpgradeComplete() {
        
        return updateProperty(UPGRADE, COMPLETE);
    }
    
    /**
     * The user name shares the status file with the step keys and is stored exactly as given.
     */
    public boolean setUserName(String name) {
        return updateProperty(USERNAME, name);
    }    
    
    public String getDomainStatus() {
        return getProperty(DOMAIN);
    }
    
    public String getSubdirsStatus() {
        return getProperty(SUBDIRS);
    }    
    
    public String getContainerStatus() {
        return getProperty(CONTAINER);
    }
    
    public String getKeyEntryStatus() {
        return getProperty(KEYENTRY);
    }
    
    public String getUpgradeStatus() {
        return getProperty(UPGRADE);
    }
    
    public String getUserName()
    {
       return getProperty(USERNAME); 
    }

    
    /**
     * True only for the exact string "complete". Both "init" and "undefined" give false.
     */
    public boolean isDomainComplete() {
        boolean complete = false;
        if (getDomainStatus().equals(COMPLETE)) {
            complete = true;
        }
        return complete;
    }
    
    public boolean isSubdirsComplete() {
        boolean complete = false;
        if (getSubdirsStatus().equals(COMPLETE)) {
            complete = true;
        }
        return complete;
    }
    
    public boolean isContainerComplete() {
        boolean complete = false;
        if (getContainerStatus().equals(COMPLETE)) {
            complete = true;
        }
        return complete;
    }
    
    public boolean isKeyEntryComplete() {
        boolean complete = false;
        if (getKeyEntryStatus().equals(COMPLETE)) {
            complete = true;
        }
        return complete;
    }
    
    /**
     * Uses the same check as the other is...Complete methods, applied here to the upgrade step's
     * key.
     */
    public boolean isUpgradeComplete() {
        boolean complete = false;
        if (getUpgradeStatus().equals(COMPLETE)) {
            complete = true;
        }
        return complete;
    }
}
