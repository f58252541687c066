package com.sun.web.console.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class provides upgrade services to 2.1 webconsoles
 */
public class ConsoleConfigUpgrade { 

    /**
     * Resolved during field initialisation, before the path fields below that read it; empty on
     * every non-Windows host, so those paths start at the filesystem root there.
     */
    private String prefix = getInstallDir();
    private final String FS = File.separator;

    //defaults for Plus21 registered databases
    public String PLUS21_REG_DB_PATH = new StringBuffer().
        append(prefix).
        append(FS).append("var").
        append(FS).append("opt").
        append(FS).append("webconsole").toString();
    /**
     * Built from PLUS21_REG_DB_PATH, so this declaration must stay below that one or it would read
     * null.
     */
    public String PLUS21_WEBAPPS_DIR = new StringBuffer().
        append(PLUS21_REG_DB_PATH).
        append(FS).append("webapps").toString();
    public static final String DEFAULT_APPNAME = "legacy";

    //names for Plus21 registered databases
    public static String LEGACY_PLUGIN_DB = "registered_plugins";
    public static String LEGACY_JAR_DB = "registered_jars";
    public static String LEGACY_MODULE_DB = "registered_modules";
    public static String COMMENT_CHAR = "#";
    /**
     * A regex metacharacter; callers escape it with a backslash before passing it to String.split.
     */
    public static String DB_FIELD_SEPARATOR = "|";

    //defaults for 2.0 upgrade files
    public String UPGRADE_CACHE_PATH = new StringBuffer().
        append(prefix).
        append(FS).append("var").
        append(FS).append("opt").
        append(FS).append("webconsole").
        append(FS).append(".upgrade").toString();
    public String UPGRADE_MODULE_FILE = new StringBuffer().
        append(prefix).
        append(FS).append("var").
        append(FS).append("opt").
        append(FS).append("webconsole").
        append(FS).append(".upgradeLoginModules").toString();
    public String UPGRADE_FILE = new StringBuffer().
        append(prefix).
        append(FS).append("usr").
        append(FS).append("lib").
        append(FS).append("webconsole").
        append(FS).append(".upgrade").toString();
    public String DEFER_FILE_PATH = new StringBuffer().
        append(prefix).
        append(FS).append("opt").
        append(FS).append("sun").
        append(FS).append("webconsole").
        append(FS).append("private").
        append(FS).append(".reg").toString();
    public String DEFER_CACHE_PATH = new StringBuffer().
        append(prefix).
        append(FS).append("var").
        append(FS).append("opt").
        append(FS).append("webconsole").
        append(FS).append(".reg").toString();

    //2.1 <= properties files
    public String PROP_FILE_21_PLUS = new StringBuffer().
        append(prefix).
        append(FS).append("etc").
        append(FS).append("opt").
        append(FS).append("webconsole").
        append(FS).append("webconsole").toString();

    //Commandline options for 2.1 upgrade
    public String SMREG_CMD = new StringBuffer().
        append("bin").
        append(FS).append("smreg").toString();
    public String BAT_EXT = ".bat";
    public String ADD_CMD = "add";
    public String DASH_A = "-a";
    public String DASH_X = "-x";
    public String DASH_Q = "-q";
    public String DASH = "-";

    //List of webapps and login modules we do not want to 
    //upgrade
    public final String JAR_SUFFIX=".jar";
    public final String EXCLUDE_DELIM = " ";
    /**
     * Each entry carries a leading space delimiter, so a match is done by searching for " " plus
     * the name; a name that only prefixes a listed entry also matches, e.g. "com.sun.web" is found
     * inside " com.sun.web.console".
     */
    public String EXCLUDE_PLUGINS = new StringBuffer().  
        append(EXCLUDE_DELIM).append("com.sun.web.console").
        append(EXCLUDE_DELIM).append("com.sun.web.ui").
        append(EXCLUDE_DELIM).append("com.sun.web.admin.example").toString(); 
    public String EXCLUDE_MODULES = new StringBuffer().
        append(EXCLUDE_DELIM).append("com.sun.management.services.authentication.PamLoginModule").
        append(EXCLUDE_DELIM).append("com.sun.management.services.authentication.RbacRoleLoginModule").toString();

    //JAR files we will no longer distribute 
    public String EXCLUDE_JARS = new StringBuffer().
        append(EXCLUDE_DELIM).append("com_sun_management_services_api.jar").
        append(EXCLUDE_DELIM).append("com_sun_management_services_impl.jar").
        append(EXCLUDE_DELIM).append("com_sun_management_console_impl.jar").
        append(EXCLUDE_DELIM).append("com_sun_management_webcommon.jar").
        append(EXCLUDE_DELIM).append("com_iplanet_jato_jato.jar").
        append(EXCLUDE_DELIM).append("com_sun_management_solaris_impl.jar").
        append(EXCLUDE_DELIM).append("com_sun_management_solaris_implx.jar").
        append(EXCLUDE_DELIM).append("com_sun_management_cc.jar").
        append(EXCLUDE_DELIM).append("com_sun_management_linux_impl.jar").
        append(EXCLUDE_DELIM).append("com_sun_management_linux_implx.jar").
        append(EXCLUDE_DELIM).append("com_sun_management_hpux_impl.jar").
        append(EXCLUDE_DELIM).append("com_sun_management_hpux_implx.jar").toString();
            

    //Upgrade file state
    //Indicates what type of upgrade we need to perform (-1 = error)
    public final int NO_UPGRADE = 0;
    public final int UPGRADE_10 = 10;
    public final int UPGRADE_20 = 20;
    public final int UPGRADE_21 = 21;
    /**
     * The upgrade code values mirror console versions; determineUpgradeSource never returns
     * ERR_UPGRADE.
     */
    public final int ERR_UPGRADE = -1;

    //limit 3
    public final int MAX_PLUGIN_DBS = 3;

    private final String UNIX_FS = "/";
    private final String WIN_FS = "\\";
    private final String WEBINF_LIB = new StringBuffer().
        append("WEB-INF").append(FS).append("lib").toString();

    /**
     * Assigned as a side effect of getInstallDir during field initialisation; left null on
     * non-Windows hosts.
     */
    Properties configProperties = null;

    private String getInstallDir()
    {
        // Only Windows installs use an install dir prefix
        String osName = System.getProperty("os.name", "");
        // A missing os.name defaults to "", which contains no "windows" and so also returns the
        // empty prefix.
        if ((osName != null) && (osName.toLowerCase().indexOf("windows") == -1)) {
            return "";
        }

        String consoleBase = System.getProperty("com.sun.web.console.conf");
        configProperties = null;
        try {
            configProperties = ConsoleConfigUtil.getEnvProperties(consoleBase,
                "console");
        } catch (Exception e) {
            // Any failure loading the environment falls back to an empty prefix rather than
            // aborting construction.
            return "";
        }

        String consoleHome = configProperties.
            getProperty("console_home", "");
        return consoleHome;
    }


    private void checkProp(String propValue,
                                 String propName,
                                 String errCode)
	throws ConsoleConfigException {
        if (propValue == null || propValue.length() == 0) {
            ConsoleConfigException cex =
                new ConsoleConfigException(errCode, propName);
	    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cex); 
            throw cex;
        }
    }


    /**
     * Returns a fixed-size array that may contain null slots after the found entries, or null when
     * none of the three database files exist; callers must skip null elements.
     */
    private File[] getRegDBs(String databaseDir, Properties env)
	throws ConsoleConfigException {
        File[] regDBs = new File[MAX_PLUGIN_DBS];
        int regDBsFound = 0;

	String installDir = env.
		getProperty("console_upgrade_home", "");
        // No separator is inserted between installDir and databaseDir here, unlike the per-file
        // path below, so the directory checked and the files built can differ in form.
        File tempDir = new File(new StringBuffer().
            append(installDir).append(databaseDir).toString());

        if (tempDir.isDirectory()) {
            String[] files = tempDir.list();
            for (int i = 0 ; i < files.length ; i++) {
                // Only exact names count, so each of the three legacy files can fill at most one
                // slot and the array cannot overflow.
                if (files[i].equals(LEGACY_MODULE_DB) 
                    || files[i].equals(LEGACY_PLUGIN_DB)
                    || files[i].equals(LEGACY_JAR_DB)) {
                    regDBs[regDBsFound] = new File(new StringBuffer().
                        append(installDir).append(FS).
                        append(databaseDir).append(FS).
                        append(files[i]).toString());
                    regDBsFound++;
                }
            }
        }

        if (regDBsFound > 0) { 
            return regDBs; 
        } 

        return null;
    }
     

    private File[] getLegacyDBs(Properties env)
	throws ConsoleConfigException {
        File[] dbFiles = null;

        //look for 2.1+ databases.  Old plugin dir, unlike
        //the 2.0 one is known before hand.
        dbFiles = getRegDBs(PLUS21_REG_DB_PATH, env);

        if (dbFiles != null && dbFiles.length > 0) {
            return dbFiles; 
        } else {
            return null;
        }
    }


    /**
     * Result is console_conf joined with console_instance; throws driver_err_35 when console_conf
     * is empty, an empty instance name just leaves a trailing separator.
     */
    private String getInstancePath(Properties env)
        throws ConsoleConfigException {
        String instanceName = env.
            getProperty("console_instance", "");
        String instancePath = env.
            getProperty("console_conf", "");

        if (instancePath.equals("")) {
            throw new ConsoleConfigException("driver_err_35");
        }

        instancePath = new StringBuffer().
            append(instancePath).
            append(FS).append(instanceName).toString();

        return instancePath;
    }


    /**
     * Lines with fewer than three or more than four fields are silently dropped.
     */
    private void createModuleRegnot(String[] tokens,
                                        String preregDir)
        throws ConsoleConfigException{

        //assumes we are sure we are dealing with login modules
        //token[0] is always service
        //token[1] is always className
        //token[2] is always warning/behavior
        //token[3] is optional and it is options
        //if token.length < 3 or > 4 it's invalid
        if (tokens.length < 3 || tokens.length > 4) {
            return;
        }

        //extract all info from tokens
        String service = tokens[0]; 
        String className = tokens[1];
        String behavior = tokens[2];
        String options;

        if (tokens.length == 4) {
            options = tokens[3];
        } else {
            options = null;
        }

        //check to see if this object should be included in upgrade
        if (EXCLUDE_MODULES.indexOf(new StringBuffer().
                        append(" ").append(className).
                        toString()) != -1) {
            return;
        }

        //create a reg object from dselements and write it to disk
        Properties props = new Properties();
        props.setProperty("appname", DEFAULT_APPNAME);
        // Every dot in the class name becomes an underscore, e.g. "a.b.C" gives id "a_b_C".
        String id = className.replaceAll("\\.", "_");
        props.setProperty("id", id);
        props.setProperty("type", "loginmodule");
        props.setProperty("class", className);
        props.setProperty("service", service);
        props.setProperty("behavior", behavior);

        //need to parse options
        if (options != null) {
            // Options look like name="value" pairs separated by a closing quote and space;
            // splitting on that pair removes the closing quote from all but the last option.
            String[] optionTokens = options.split("\" ");
            if (optionTokens != null) {
                for (int i = 0; i < optionTokens.length; i++) {
                    String[] nameValue = null;
                    String name = null;
                    String value = null;

                    nameValue = optionTokens[i].split("=");

                    // An option whose value itself contains "=" splits into more than two parts
                    // and is dropped.
                    if (nameValue != null && nameValue.length == 2) {
                        name = new StringBuffer().
                            append("option_").
                            append(nameValue[0].trim()).
                            toString();
                        value = nameValue[1];
                        // Remaining quotes become spaces and are trimmed away, e.g.
                        // "debug=\"true\"" yields option_debug=true.
                        value = value.replaceAll("\"", " ");
                        value = value.trim();
                        props.setProperty(name, value);
                    }
                }
            }
        }
 
        ConsoleConfigRegnot moduleRegnot =
            new ConsoleConfigRegnot(preregDir);
        moduleRegnot.write(props);
    }


    /**
     * Returns the jar's properties with scope and name added, or null for malformed or excluded
     * entries; the regnot written to disk omits scope and name because they are set only after the
     * write.
     */
    private Properties createJarRegnot(String[] tokens, String preregDir)
        throws ConsoleConfigException, IOException {

        //assuming we are sure this is a jar entry
        //token[0] is always scope
        //token[1] is always name
        //token[2] is always path
        //everything else is garbage..skip it
        if (tokens.length != 3) {
            return null;
        }

        //extract all info from tokens
        String scope = tokens[0];
        String name = tokens[1];
        String path = tokens[2].replaceAll("\"", "");

        //check to see if this object should be included in upgrade
        if (EXCLUDE_JARS.indexOf(new StringBuffer().
                        append(" ").append(name).
                        toString()) != -1) {
            return null;
        }

        //create a reg object from dselements and write it to disk
        Properties props = new Properties();
        props.setProperty("appname", DEFAULT_APPNAME);
        // The id cuts at the first ".jar" occurrence, not the suffix, e.g. "C:\\lib\\x.jar"
        // becomes "C:_lib_x" and then "_lib_x" once the drive prefix is removed.
        String id = path.endsWith(JAR_SUFFIX) ?
            path.substring(0, path.indexOf(JAR_SUFFIX)) : path;
        id = id.replace(UNIX_FS.charAt(0), '_');
        id = id.replace(WIN_FS.charAt(0), '_');
        // Removes any letter-colon pair anywhere in the id, not only a leading drive letter.
        id = id.replaceAll("[a-zA-Z]:", "");
        props.setProperty("id", id);
        props.setProperty("type", "jar");
        props.setProperty("location", path);

        //only jars with scope ALL get a regnot written
        ConsoleConfigRegnot regnot =
            new ConsoleConfigRegnot(preregDir);

        // Non-ALL jars get no regnot here; upgrade21Plus collects them and copies them into their
        // webapp's lib dir instead.
        if (scope.equals("ALL")) {
            regnot.write(props);
        }

        props.setProperty("scope", scope);
        props.setProperty("name", name);

        return props;
    }


    /**
     * Failures are logged, never thrown, so one bad plugin entry does not stop the remaining
     * lines.
     */
    private void deleteLegacyPluginDir(String tokens[])
        throws ConsoleConfigException {
        try{
            String pluginName = tokens[0];
            String pluginDir = new StringBuffer().
                append(PLUS21_WEBAPPS_DIR).
                append(FS).append(pluginName).toString();

            if (pluginName == null || pluginName.length() <= 0 ) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, 
                "driver_err_51", pluginDir);
            } else {
                File pluginFile = new File(pluginDir);

                if (pluginFile.exists() && pluginFile.isDirectory() && pluginFile.canWrite()) {
                    ConsoleConfigUtil.deleteFile(pluginFile);
                } else {
                    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_51", pluginDir);
                }
            }
        } catch (ConsoleConfigException e) { 
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
        }
                
    }


    /**
     * The fifth field is required but never read; other callers pad with empty strings to reach
     * the length check.
     */
    private void smreg(String tokens[], Properties env)
        throws ConsoleConfigException{
        //assumes we are sure we are dealing with plugins
        //context path is tokens[0]
        //plugin id is tokens[1]
        //path is tokens[2]
        //version is tokens[3]
        //others are unused
        //if the length of tokens isnt 5, something is wrong
        if (tokens.length != 5) {
            return;
        }

        String context = tokens[0];
        String pluginID = tokens[1];
        String path = tokens[2];
        String version = tokens[3];

        //the raw plugin id is everything before the first underscore
        int underscoreIndex = pluginID.indexOf("_");
        String rawPluginID = (underscoreIndex == -1) ?
            pluginID : 
            pluginID.substring(0, underscoreIndex);

        //check to see if this object should be included in upgrade
        if (EXCLUDE_PLUGINS.indexOf(new StringBuffer().
                        append(" ").append(rawPluginID).
                        toString()) != -1) {
            return;
        }

        //get the smreg cmd plus 
        //all arguments
        String smreg = new StringBuffer().
            append(env.getProperty("console_home")).
            append(FS).
            append(SMREG_CMD).
            toString();

        // On windows the smreg command has a .bat extension
        String osName = System.getProperty("os.name", "");
        if ((osName != null) && (osName.toLowerCase().indexOf("windows") != -1)) {
            smreg = new StringBuffer().append(smreg).append(BAT_EXT).toString();
        }

        //construct smreg cmd string
        String command = new String(new StringBuffer().
                append(smreg).append(" ").
                append(DASH_Q).append(" ").
                append(ADD_CMD).append(" ").
                append(DASH_A).append(" ").
                append(DASH_X).append(" ").
                append(context).append(" ").
                append(path).toString());

	int execResult = ConsoleConfigUtil.execCommand(command);
	// A non-zero exit is only traced; the upgrade continues with the next entry.
	if (execResult != 0)
            {
		ConsoleConfigLog.trace(new StringBuffer().append(execResult).
                                       append("returned executing the command :\n\t").
                                       append(command).toString());
            }
    }
    

    /**
     * Values in the instance service.properties override the old 2.1 file, but empty keys or
     * values never override; the merged result is written back to service.properties.
     */
    private void upgrade21PlusProps(Properties env)
        throws ConsoleConfigException {
        String instancePath = getInstancePath(env);
        String servicePropsPath = new StringBuffer().
            append(instancePath).
            append(FS).append("service.properties").toString();
        File newPropsFile = new File(servicePropsPath);
        File oldPropsFile = new File(PROP_FILE_21_PLUS);

         try{
            //if the old file exists...
            if (oldPropsFile.exists()) {
                //take the old file as base
                Properties mergedProps =
                    ConsoleConfigUtil.loadProperties(PROP_FILE_21_PLUS);
                Properties newProps =
                    ConsoleConfigUtil.loadProperties(servicePropsPath);

                //go through new props file and overwrite any overlapping values
                if (!newProps.isEmpty()) {
                    Enumeration keys = newProps.propertyNames();
                    String name, value;
                    while(keys.hasMoreElements()) {
                        name = (String)keys.nextElement();
                        if (name == null || name.equals("")) {
                            continue;
                        }
                        value = newProps.getProperty(name);
                        if (value == null || value.equals("")) {
                            continue;
                        }
                        mergedProps.setProperty(name, value);
                    }
                }

                // Skipping the store when nothing merged leaves the existing service.properties
                // untouched.
                if (!mergedProps.isEmpty()) {
                    ConsoleConfigUtil.storeProperties(servicePropsPath, mergedProps, 
                                                      null);
                }
            }
        } catch(Exception e) {
            ConsoleConfigLog.trace("Error merging properties ", e); 
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_55", servicePropsPath);
        }
    }


    /**
     * Entries are handled line by line in database order; app-scoped jars are copied only after
     * all databases are read so that their webapp dirs can exist first.
     */
    private void upgrade21Plus(File[] dbFiles, Properties env)
         throws ConsoleConfigException {
        ArrayList appScopedJars = new ArrayList();
        String instancePath = getInstancePath(env);
        String preregDir = new StringBuffer().
            append(instancePath).
            append(FS).append("prereg").toString();


        if (dbFiles != null && dbFiles.length > 0) {
            try {
                BufferedReader in = null;
                String line = new String();
                String dbName = null;

                //try to open database file
                for (int i=0; i < dbFiles.length; i++) {
                    if (dbFiles[i] == null) {
                        continue;
                    }

                    in = new BufferedReader(new
                        FileReader(dbFiles[i].getPath()));

                    dbName = dbFiles[i].getName();

                    while((line = in.readLine()) != null) {
                        //if the comment char is the first char, skip the line
                        if (line.startsWith(COMMENT_CHAR)) {
                            continue;
                        }

                        //go through each line splitting based on field
                        //seperator
                        String[] tokens =
                            line.split("\\" + DB_FIELD_SEPARATOR);

                        //make sure we have results to work with
                        if (tokens == null || tokens.length <= 0) {
                            continue;
                        }

                        if (dbName.equals(LEGACY_MODULE_DB)) {
                            createModuleRegnot(tokens, preregDir);
                        } else if (dbName.equals(LEGACY_JAR_DB)) {
                            //keep a list of the regnots
                            //of all possible scoped jars that have 
                            //regnots
                            Properties props = 
                                    createJarRegnot(tokens, preregDir);
                            if (isAppScopedJar(props)) {
                                //get the context path of the webapp
                                //associated with this jar
                                props = 
                                    getContextForAppScopedJar
                                    (dbFiles[i].getPath(), props);
                                appScopedJars.add(props); 
                            }
                        } else if (dbName.equals(LEGACY_PLUGIN_DB)) { 
                            // The old plugin directory is removed before re-registering it with
                            // smreg.
                            deleteLegacyPluginDir(tokens);
                            smreg(tokens, env);
                        }
                    }
                    in.close();
                }

                //copy all app scoped jars into their webapp's lib dir
                for (int i = 0; i < appScopedJars.size(); i++) {
                    copyAppScopedJar((Properties)appScopedJars.get(i), env);
                }
            } catch (Exception e) {
                ConsoleConfigLog.trace("Error running smreg ", e); 
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_42");
            }
        }
    }


    /**
     * Returns true when the data file is newer than the cache or the cache is missing, and then
     * moves the cache timestamp up to match, so the same data is processed only once; false when
     * the data file is absent.
     */
    private boolean checkTimestamp(File dataFile, File cacheFile)
        throws ConsoleConfigException {

        long dataTimestamp, cacheTimestamp;
        boolean result = false;

        if (dataFile.isFile()) {
            dataTimestamp = dataFile.lastModified();

            if(cacheFile.isFile()) {
                cacheTimestamp = cacheFile.lastModified();
                if (cacheTimestamp < dataTimestamp) {
                    cacheFile.setLastModified(dataTimestamp);
                    result = true;
                }
            } else { 
                try {
                    // An existing cache file here means a race; it is treated as a failure and
                    // reported as driver_err_36.
                    if (!cacheFile.createNewFile()) {
                        throw new ConsoleConfigException("driver_err_36");
                    }
                    cacheFile.setLastModified(dataTimestamp);
                    result = true;

                } catch(Exception e) {
                    throw new ConsoleConfigException("driver_err_36");
                }
            }
        }

        return result;
    }

    
    private void processSectionedProperties(File spFile, Properties env) {
        try {
            String type = null;
            String id = null;
            String header = null;
            Properties props = null;

            ArrayList appScopedJars = new ArrayList();
            String instancePath = getInstancePath(env);
            String preregDir = new StringBuffer().
                append(instancePath).
                append(FS).append("prereg").toString();

            //step 1 : parse .reg into SectionedProperties
            SectionedProperties sp = new SectionedProperties();

            sp.load(new FileInputStream(spFile));

            //step 2 : for each Property object, check header 
            //to know what kind of information it is
            Iterator blocks = sp.blockNames();
            while (blocks.hasNext()) {
                header = (String) blocks.next();

                type = null;
                //make sure we have a valid header
                if (header == null || header.indexOf(DASH) < 0) {
                    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_39");
                    continue;
                }

                //get the type of information in this block
                type = header.substring(0, header.indexOf(DASH));
                if (type != null) { type = type.trim(); }

                props = sp.getBlock(header);

                if (props == null) {
                    //cant continue without a valid properties object
                    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_39");
                    continue;
                }

                if (type.equals("webapp")) {

                    String path = props.getProperty("location");
                    String context = props.getProperty("context");

                    //make sure we have all the required information
                    if (path == null || context == null) {
                        //cant register without path
                        ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_39");
                        continue;
                    }

                    //call smreg
                    //create string array because smreg expects it
                    String[] tokens = { context, context, path, "", "" };
                    smreg(tokens, env);

                }

                else if (type.equals("jar")) {

                    //webconsole doesnt care about a jar without path
                    id = props.getProperty("location");
                    if (id == null) {
                        //if id is null skip entry
                        ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_39");
                        continue;
                    }

                    //set id to the location without .jar and with
                    //file separators replaced by '_'
                    id = id.endsWith(".jar") ?
                        id.substring(0, id.indexOf(".jar")) : id;
                    // Unlike createJarRegnot, only the platform separator is replaced and drive
                    // letters are kept.
                    id = id.replace(File.separatorChar, '_');
                    props.setProperty("id", id);

                    //add the type and the application name
                    props.setProperty("type", type);
                    props.setProperty("appname", DEFAULT_APPNAME);
                    ConsoleConfigRegnot regnot =
                        new ConsoleConfigRegnot(preregDir);
                    regnot.write(props);

                }

                else if (type.equals("loginmodule")) {
                    id = props.getProperty("class");

                    if (id == null) {
                        //if id is null skip entry
                        ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_39");
                        continue;
                    }

                    //replace id with classname but replacing '.' with '_'
                    id = id.replace('.', '_');
                    props.setProperty("id", id);

                    //add the type and the application name
                    props.setProperty("type", type);
                    props.setProperty("appname", DEFAULT_APPNAME);
                    ConsoleConfigRegnot regnot =
                        new ConsoleConfigRegnot(preregDir);
                    regnot.write(props);
                }

            }

            //copy all app scoped jars into their webapp's lib dir
            for (int i = 0; i < appScopedJars.size(); i++) {
                copyAppScopedJar((Properties)appScopedJars.get(i), env);
            }
        } catch (IOException ioe) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_39");
        }
        catch (ConsoleConfigException cce) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_39");
        }

        return;
    }


    private int determineUpgradeSource(File[] legacyDBs,
                                           File pre21UpgradeFile,
                                           File moduleUpgradeFile)
        throws ConsoleConfigException{

        //Determine what upgrade resources are there
        //for backward compatibility

        if (legacyDBs != null) {
            // Legacy databases take priority over any 1.0 or 2.0 upgrade files that also exist.
            return UPGRADE_21;
        } else if ((legacyDBs == null) &&
                   pre21UpgradeFile.isFile() &&
                   !moduleUpgradeFile.isFile()) {

            return UPGRADE_20;

        } else if (legacyDBs == null && moduleUpgradeFile.isFile()) {

            // The module file marks a 1.0 source whether or not the 2.0 upgrade file also exists.
            return UPGRADE_10;

        } else {

            return NO_UPGRADE;

        }
    }


    /**
     * A jar counts as app-scoped when it has a scope other than ALL; a missing scope is logged and
     * treated as not app-scoped.
     */
    private boolean isAppScopedJar(Properties jarProps) {
        String scope;
        boolean isAppScope = false;

        if (jarProps == null) {
            return isAppScope;
        }

        //check if this jar is an ALL scoped jar
        scope = jarProps.getProperty("scope");

        if (scope == null) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_52");
        } else if (scope.equals("ALL")) {
            isAppScope = false;
        } else {
            isAppScope = true;
        }

        return isAppScope;
    }


    private void copyAppScopedJar(Properties jarProps, Properties env) {
        try {
            String scope = jarProps.getProperty("scope", "");
            String context = jarProps.getProperty("context", "");

            // Without a context found in the plugin database, the scope is used as the webapp
            // directory name.
            if (context.equals("")) {
                context = scope;
            }

            String name = jarProps.getProperty("name"); 
            
            String appBase = env.
                getProperty("console_appbase", null);

            if (appBase == null) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_01", "console_appbase");
                return;
            }

            String location = jarProps.getProperty("location");

            if (location == null) {
                //can't do anything since nothing to copy
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_53"); 
                return;
            }

            File jarFile = new File(location);

            if (!jarFile.isFile()) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_54", location);
                return;
            } 

            File webAppLibDir =
                new File(new StringBuffer().
                append(appBase).
                append(FS).append(context).
                append(FS).append(WEBINF_LIB).toString());

            if (!webAppLibDir.isDirectory()) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_57",
                    webAppLibDir.getPath());
                return;
            }

            //copy the jar into the webapp's lib dir
            String destinationFile = new StringBuffer().
                append(webAppLibDir.getPath()).
                append(FS).
                append((name == null) ? jarFile.getName() : name).toString();

            ConsoleConfigUtil.copyBinaryFile(jarFile.getPath(),
                destinationFile);
        } catch (Exception e) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_59");
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
        }
    }


    /**
     * Looks up the plugin database in the same directory as the jar database and sets "context"
     * from the first plugin line whose id equals the jar's scope; on any failure props is returned
     * unchanged.
     */
    private Properties getContextForAppScopedJar(String regJarFilename, Properties props) {
        File regJarFile = null;
        File regPluginFile = null;

        // Built before the empty check; a null filename would throw from the File constructor
        // before the check is reached.
        regJarFile = new File(regJarFilename);

        if (regJarFilename == null || regJarFilename.equals("")) {
            return props;
        }

        regPluginFile =
            new File(new StringBuffer().
                      append(regJarFile.getParent()).
                      append(FS).
                      append(LEGACY_PLUGIN_DB).
                      toString()); 

        if (regPluginFile == null || !regPluginFile.isFile()) {
            return props;
        }

        String scope = props.getProperty("scope", "");

        BufferedReader in = null;
        String line = new String();

        try {
            in = new BufferedReader(new FileReader(regPluginFile.getPath()));

            while((line = in.readLine()) != null) {
                //if the comment char is the first char, skip the line
                if (line.startsWith(COMMENT_CHAR)) {
                    continue;
                }

                //go through each line splitting based on field
                //seperator
                String[] tokens =
                    line.split("\\" + DB_FIELD_SEPARATOR);

                //make sure we have results to work with; a line without a
                //separator, such as a blank one, is skipped
                if (tokens == null || tokens.length < 2) {
                    continue;
                }

                //check if this is the plugin we're looking for
                String context = tokens[0];
                String pluginID = tokens[1];
                    
                if (pluginID.equals(scope)) {
                    props.setProperty("context", context);
                    break;
                }
            }
            in.close();
        } catch (Exception e) {
            return props;
        }
            
        return props;
    }

    /**
     * Upgrades registrations from older console versions when the
     * "console" instance is being configured.
     */
    public void performUpgrade(Properties env)
        throws ConsoleConfigException {

        //***********************************************************
        //only run upgrade if "console" is the instance being configured 
        //***********************************************************

        String instanceName = env.
            getProperty(    
		    "console_instance", "");

        // Every other instance name returns with no upgrade work at all.
        if (instanceName.equals("") || !instanceName.equals("console")) {
            return;
        }

        File pre21UpgradeFile = new File(UPGRADE_FILE);
        File moduleUpgradeFile = new File(UPGRADE_MODULE_FILE);

        //get a list of the old database files if they exist
        File[] legacyDBs = getLegacyDBs(env);

        //Find out what kind of upgrade we need to perform
        //depends on what files exist (not contents of files)
        int upgradeSource = determineUpgradeSource(legacyDBs,
            pre21UpgradeFile,
            moduleUpgradeFile);

        if (UPGRADE_21 == upgradeSource) {
            upgrade21Plus(legacyDBs, env);
            upgrade21PlusProps(env);
        } 
        // The 2.0 file is processed only when it changed since the last run, but the 1.0 module
        // file is reprocessed on every call.
        if ((UPGRADE_20 == upgradeSource) || (UPGRADE_10 == upgradeSource)) {
            File pre21UpgradeCache = new File(UPGRADE_CACHE_PATH);
            if (checkTimestamp(pre21UpgradeFile,
                    pre21UpgradeCache)) {                
                processSectionedProperties(pre21UpgradeFile, env);
            }

            //if UPGRADE_10 then upgrade module file into regnot dir
            if (UPGRADE_10 == upgradeSource) {
                processSectionedProperties(moduleUpgradeFile, env);
            }
        }
    }


    public void registerDeferredObjects(Properties envProps)
        throws ConsoleConfigException {

        //***********************************************************
        //only run upgrade if "console" is the instance being configured 
        //***********************************************************

        String instanceName = envProps.
            getProperty(    
		    "console_instance", "");

        if (instanceName.equals("") || !instanceName.equals("console")) {
            return;
        }

        //look for deferred configuration objects in the deferred dir
        //if the cache file does not exist or it is older than the real
        //deferred registration file then process all the plugins in the
        //file
     
        File deferFile = new File(DEFER_FILE_PATH);
        File deferCache = new File(DEFER_CACHE_PATH);

        // Deferred registrations are processed only when the deferred file is newer than its cache
        // marker.
        if (checkTimestamp(deferFile, deferCache)) {
            processSectionedProperties(deferFile, envProps);
        }
    }
}//end of ConsoleConfigUpgrade
