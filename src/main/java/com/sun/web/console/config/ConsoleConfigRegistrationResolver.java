package com.sun.web.console.config;

import com.sun.web.console.config.common.ConsoleConfigLoginModuleImpl;
import com.sun.web.console.config.common.ConsoleConfigWebModuleImpl;
import com.sun.web.util.ProductImageUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 *  This class performs registration cache analysis and updates operations.
 *  The registration cache file contains information from the registry and
 *  from the registration notification query.
 *
 *  The cache is updated based on the registry container and based on the
 *  requests for operations, i.e. add, remove, update. The operations are
 *  performed conditionally.
 *
 *  The registration cache file contains only the data that is required to
 *  run the console application. The registry container data translates to
 *  data that is cached.
 *
 *  Cache Data Model (properties)
 *
 *  Jar file (type=jar) - registry container
 *      id:<jar name> - the cache entry key
 *      appname:<name> - application name supporting the webapp
 *      location:<path> - native path to jar file
 *      system:<boolean> - from registry
 *      notification:<path> - from query
 *      timestamp:<time> - for comparisons
 *
 *  Web module entry (type=webapp) - registry container
 *      id:<name> - the cache entry key
 *      appname:<name> - application name supporting the webapp
 *      location:<path> - native path to war file or base webapp directory
 *      context:<name> - case-sensitive context path name
 *      system:<boolean> - from registry, for protecting Console or CLI
 *      debug:<level> - from console registry data
 *      enabled:<boolean> - from console registry data
 *      notification:<path> - from query
 *      timestamp:<time> - for comparisons
 *
 *  Login module entry (loginmodule) - registry container
 *      id:<name> - the cache entry key
 *      appname:<name> - application name supporting the webapp
 *      service:<service> - from registry
 *      order:<order> - from registry
 *      class:<name> - from registry
 *      behavior:<behavior> - from registry
 *      option_<name>:<value> - from registry
 *      notification:<path> - from query
 *      timestamp:<time> - for comparisons
 *
 *  JVM options - convenience cache
 *      id:jvmoptions - the cache entry id
 *      appname:console - the supporting application
 *      value:<options> - the JVM option string
 *      timestamp:<time> - NA
 *
 */
public class ConsoleConfigRegistrationResolver {

    private static final String FS = File.separator;
    private static final String BKP_FILETYPE = ".bkp";
    private static final int REG_FILETYPE_LEN = ".reg".length();
    private static final int REG_PROP_OPTION_PREFIX_LEN =
        "option_".length();

    private static final String CACHE_HEADER =
        "Registration cache - ";

    private Properties env;
    private String conf_dir;
    private String prereg_dir;
    private String cache_dir;
    private String cache_path;
    private String cache_temp;
    private String cache_back;

    // loaded sectioned properties data
    private SectionedProperties cache = null;

    // determine if delta update
    private Properties[] addWebappList = null;
    private Properties[] remWebappList = null;
    private Properties[] modWebappList = null;


    /**
     *  Constructor.
     *  @param envProps - environment settings
     */
    public ConsoleConfigRegistrationResolver(Properties envProps) {

        // load bootstrap environment data
        this.env = envProps;

        // set directory paths
        conf_dir = new StringBuffer()
            .append(env.getProperty("console_conf"))
            .append(FS)
            .append(env.getProperty("console_instance"))
            .toString();
        
        // Example: console_conf "/etc/cons" and console_instance "default" give the cache_path
        // "/etc/cons/default/regcache/registry.properties". A missing property is appended as the
        // text "null".
        prereg_dir = new StringBuffer()
            .append(conf_dir)
            .append(FS)
            .append("prereg")
            .toString();
        
        cache_dir = new StringBuffer()
            .append(conf_dir)
            .append(FS)
            .append("regcache")
            .toString();
        
        cache_path = new StringBuffer()
            .append(cache_dir)
            .append(FS)
            .append("registry.properties")
            .toString();
        
        cache_temp = new StringBuffer()
            .append(cache_dir)
            .append(FS)
            .append("cache.tmp")
            .toString();
        
        cache_back = new StringBuffer()
            .append(cache_dir)
            .append(FS)
            .append("cache.bkp")
            .toString();
    }

    /**
     *  Load the sectioned Properties file. Return the blank
     *  Properties if the file does not exist.
     *  @return the loaded sectioned Properties.
     *  @exception ConsoleConfigException.
     */
    public SectionedProperties loadCache()
        throws ConsoleConfigException {

        FileInputStream fis = null;
        ConsoleConfigException cex = null;
        File fCache = new File(cache_path);
        // A missing file yields an empty cache, not an error.
        cache = new SectionedProperties();

        if (fCache.exists()) {
            try {
                fis = new FileInputStream(fCache);
                cache.load(fis);
            }
            catch (Exception ex) {
                // On a read failure the cache is set to null before throwing, so a later
                // storeCache does nothing and the unreadable file is left untouched.
                cache = null;
                cex = new ConsoleConfigException(
                    "reg_err_01", ex.getLocalizedMessage());
            }
        }

        // cleanup
        if (fis != null) {
            // The stream is closed on both paths before any exception is thrown.
            try {
                fis.close();
            }
            catch (Exception ex) {
            }
        }

        // handle exceptions
        if (cex != null) {
            throw cex;
        }

        return cache;
    }

    /**
     *  Store the cache if it exists. Save a backup of the original.
     *  @exception ConsoleConfigException.
     */
    public void storeCache()
        throws ConsoleConfigException {

        // optimization, does not exist
        if (cache == null) {
            // This also covers a failed loadCache, which leaves cache null.
            return;
        }

        // make sure the directory exists
        File fDir = new File(cache_dir);
        
        if (!fDir.exists()) {
            
            try {
                fDir.mkdirs();
            }
            catch (Exception ex) {
                throw new ConsoleConfigException(
                    "reg_err_02", ex.getLocalizedMessage());
            }
        }

        // Store the cache as a temp file.
        FileOutputStream fos = null;
        File fTemp = new File(cache_temp);
        SimpleDateFormat sdf =
            new SimpleDateFormat("EEE, d MMM yyyy, HH:mm:ss");
        String header =
            new StringBuffer().append(CACHE_HEADER)
            .append(sdf.format(new Date()))
            .toString();
        
        try {
            
            if (fTemp.exists()) {
                fTemp.delete();
            }
            
            // The full cache is written to the temp file before the live file is touched. If
            // writing fails, the current cache and its backup stay as they were.
            fos = new FileOutputStream(fTemp);
            cache.store(fos, header);
            fos.close();
            fos = null;
        }
        catch (Exception ex) {
            throw new ConsoleConfigException(
                "reg_err_03", ex.getLocalizedMessage());
        }

        // Rename current cache to backup. If cache doesn't exist,
        // skip backup processing.
        File fBack = new File(cache_back);
        File fCache = new File(cache_path);
        if (fCache.exists()) {
            
            try {
                
                if (fBack.exists()) {
                    fBack.delete();
                }
                // Only one backup is kept; the older one is deleted before the current cache takes
                // its place.
                fCache.renameTo(fBack);
            }
            catch (Exception ex) {
                throw new ConsoleConfigException(
                    "reg_err_04", ex.getLocalizedMessage());
            }
        }

        // Rename temp file to the current cache.
        try {
            // The new cache becomes live only after the previous one has been moved to the backup.
            fTemp.renameTo(fCache);
        }
        catch (Exception ex) {
            throw new ConsoleConfigException(
                "reg_err_05", ex.getLocalizedMessage());
        }
    }

    /**
     *  For updating purposes, load the web application data associated
     *  with the Console infrastructure. Only basic information is returned
     *  from the web application data collection. The system attribute is
     *  also set.
     *  @param service the configuration service.
     *  @return sectioned properties for web applications.
     *  @exception ConsoleConfigException.
     */
    public SectionedProperties loadWebappCache(ConsoleConfigService service)
        throws ConsoleConfigException {

        SectionedProperties sp = new SectionedProperties();
        ConsoleConfigWebModule[] mods = service.listWebModules();
        if ((mods != null) && (mods.length > 0)) {
            ConsoleConfigLog.trace(new StringBuffer()
                .append("Loaded web modules: ")
                .append(mods.length)
                .toString());
            for (int i = 0; i < mods.length; i++) {
                Properties p = convertFromWebModule(mods[i]);
                String key = getBlockKey(p);
                // Keys follow getBlockKey, for example "webapp-console-console". Two modules with
                // the same app name and context build the same key, and the later one wins.
                sp.setBlock(key, p);
            }
        }

        return sp;
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // resolve updates
    //
    ///////////////////////////////////////////////////////////////////////

    /**
     *  Analyze the shared jar file data and return an updated
     *  jar list if necessary. If the returned list is null, no
     *  operation is required.
     *  @param service the configuration service.
     *  @param regnots the registration notifications.
     *  @return an update jar file list or null.
     *  @exception ConsoleConfigException.
     */
    public String[] resolveJars(
        ConsoleConfigService service, SectionedProperties regnots)
        throws ConsoleConfigException {

        // See if anything has changed
        String[] list = null;
        boolean bChanges = false;
        // Requires a successful loadCache first, otherwise cache is null here. The argument
        // matches the "jar-" start that getBlockKey gives jar entries.
        SectionedProperties sp = cache.select("jar-");
        ArrayList addJarSet = findAddBlocks(regnots, sp);
        ArrayList remJarSet = findRemoveBlocks(regnots, sp);
        ArrayList modJarSet = findUpdateBlocks(regnots, sp);
        int i = addJarSet.size() + remJarSet.size() + modJarSet.size();

        // nothing to do...
        if (i == 0) {
            return list;
        }

        // Get the original jar file list.
        HashMap m1 = new HashMap();
        Iterator it = sp.blockNames();
        while (it.hasNext()) {
            String key = (String)it.next();
            Properties p = sp.getBlock(key);
            String val = p.getProperty("location");
            m1.put(val, "x");
        }

        // ADD new jar files
        String newtime = Long.toString(System.currentTimeMillis());
        if (addJarSet.size() > 0) {
            it = addJarSet.iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                ConsoleConfigLog.trace(new StringBuffer()
                    .append("Resolve jars, adding new jar: ")
                    .append(key)
                    .toString());
                Properties p = regnots.getBlock(key);

                // adding new, make sure the path exists
                if (!validateJarPath(p)) {
                    // A rejected new jar is left out of the cache, so the same notification is
                    // found as an add again on the next run.
                    continue;
                }
                // The stored timestamp is the resolve time, not the notification's own. A later
                // notification only counts as an update when its timestamp exceeds this one.
                p.setProperty("timestamp", newtime);
                cache.setBlock(key, p);
                // bChanges is set only for changes that were applied. If an add or replace fails
                // path validation, or a removal is refused for a system jar, it stays false. A run
                // where every change was rejected therefore returns null, and the cache is not
                // stored.
                bChanges = true;
            }
        }

        // REMOVE current jar files
        if (remJarSet.size() > 0) {
            it = remJarSet.iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                ConsoleConfigLog.trace(new StringBuffer()
                    .append("Resolve jars, removing jar: ")
                    .append(key)
                    .toString());
                Properties p = sp.getBlock(key);
                String system = p.getProperty("system");
                // System jars are never removed from the cache, even when their notification is
                // gone; the refusal is only logged.
                if ((system != null) && system.equalsIgnoreCase("true")) {
                    ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                        "reg_err_16", p.getProperty("id"));
                    continue;
                }
                cache.removeBlock(key);
                bChanges = true;
            }
        }

        // REPLACE update jar files
        if (modJarSet.size() > 0) {
            it = modJarSet.iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                ConsoleConfigLog.trace(new StringBuffer()
                    .append("Resolve jars, replacing jar: ")
                    .append(key)
                    .toString());
                Properties p = regnots.getBlock(key);

                // modifying, make sure the path exists
                if (!validateJarPath(p)) {
                    // A rejected replacement leaves the older cached entry and its older timestamp
                    // in place, so it is found as an update again on the next run.
                    continue;
                }
                p.setProperty("timestamp", newtime);
                cache.setBlock(key, p);
                bChanges = true;
            }
        }
        
        // Determine if a SCR is required. None is required if the
        // jar set is identical.
        HashMap m2 = new HashMap();
        SectionedProperties sp2 = cache.select("jar-");
        it = sp2.blockNames();
        while (it.hasNext()) {
            String key = (String)it.next();
            Properties p = sp2.getBlock(key);
            String val = p.getProperty("location");
            m2.put(val, "x");
        }
        Set s2 = m2.keySet();
        list = new String[s2.size()];
        // The returned array holds every cached jar location after the changes, not only the
        // changed ones. Locations shared by several entries appear once, because the map keys
        // collapse them.
        s2.toArray(list);

        // Compare the original jar list with the new jar list.
        // If the sizes are different, SCR is required. Otherwise
        // walk the list to see if any entries are different.
        // If there is no difference, no SCR is required.
        boolean differ = true;
        // Order does not matter here. Equal sizes plus every new location being found among the
        // old ones means the two sets are the same.
        if (m1.size() == m2.size()) {
            differ = false;
            for (int j = 0; j < list.length; j++) {
                if (m1.get(list[j]) == null) {
                    differ = true;
                    break;
                }
            }
        }

        // Determine what to return based on the analysis. A differing
        // list is returned as is; an empty array signifies that only
        // timestamps changed; no changes at all return NULL.
        if (!differ) {
            // no difference, decide what to return
            if (bChanges) {
                
                // the list is identical, but the timestamp is different
                list = new String[0];
            }
            else {
                
                // same list, with same timestamps, no change, no SCR
                list = null;
            }
        }

        return list;
    }

    /**
     *  Analyze the login module data and return an updated
     *  service module list if necessary. If the returned list is null, no
     *  operation is required. If the list is empty then the last login
     *  module has been removed. Zero length array signifies end of service.
     *  @param regnots the registration notifications.
     *  @return an update service module list or null.
     *  @exception ConsoleConfigException.
     */
    public Properties[] resolveLoginModules(SectionedProperties regnots)
        throws ConsoleConfigException {

        // See if anything has changed
        Properties[] list = null;
        // Requires a successful loadCache first. Unlike jars, login modules get no path validation
        // and no system protection, so every add, remove and replace is applied.
        SectionedProperties sp = cache.select("loginmodule-");
        ArrayList addModuleSet = findAddBlocks(regnots, sp);
        ArrayList remModuleSet = findRemoveBlocks(regnots, sp);
        ArrayList modModuleSet = findUpdateBlocks(regnots, sp);
        int i = addModuleSet.size() 
            + remModuleSet.size() + modModuleSet.size();

        // nothing to do...
        if (i == 0) {
            return list;
        }

        // ADD new login modules
        String newtime = Long.toString(System.currentTimeMillis());
        if (addModuleSet.size() > 0) {
            Iterator it = addModuleSet.iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                Properties p = regnots.getBlock(key);
                p.setProperty("timestamp", newtime);
                cache.setBlock(key, p);
            }
        }

        // REMOVE current login modules
        if (remModuleSet.size() > 0) {
            Iterator it = remModuleSet.iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                cache.removeBlock(key);
            }
        }

        // REPLACE update login modules
        if (modModuleSet.size() > 0) {
            Iterator it = modModuleSet.iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                Properties p = regnots.getBlock(key);
                p.setProperty("timestamp", newtime);
                cache.setBlock(key, p);
            }
        }
        
        // Get the current cache and return the set in an array.
        SectionedProperties sp2 = cache.select("loginmodule-");
        ArrayList al = new ArrayList();
        Iterator it = sp2.blockNames();
        
        while (it.hasNext()) {
            String key = (String)it.next();
            Properties p = sp2.getBlock(key);
            al.add(p);
        }
        
        // The result holds every login module left in the cache, not only the changed ones. An
        // empty array means the last one was removed, while the earlier null return means nothing
        // changed.
        list = new Properties[al.size()];
        al.toArray(list);

        return list;
    }

    /**
     *  Analyze the web application module data and return if updates
     *  are necessary. The detailed information is saved for update operations.
     *  @param service the configuration service.
     *  @param regnots the registration notifications.
     *  @return true if deltas exist.
     *  @exception ConsoleConfigException.
     */
    public boolean resolveWebapps(
        ConsoleConfigService service, SectionedProperties regnots)
        throws ConsoleConfigException {

        // Load the existing known web modules. The loadWebappCache
        // method returns the Properties data for comparing data.
        SectionedProperties sp = loadWebappCache(service);

        // find new, remove old, and update data
        ArrayList addWebappSet = findAddBlocks(regnots, sp);
        // The comparison is against the modules the service reports, using their own timestamps,
        // not against the cache file.
        ArrayList remWebappSet = findRemoveBlocks(regnots, sp);
        ArrayList modWebappSet = findUpdateBlocks(regnots, sp);
        
        // Move all modified blocks into the add and remove list
        String[] keys = new String[modWebappSet.size()];
        // A modified module becomes an undeploy followed by a deploy, so modWebappSet is always
        // empty after this loop and getReloadWebapps returns an empty array. The loop walks a copy
        // of the keys so it can remove from modWebappSet while it runs.
        modWebappSet.toArray(keys);
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            remWebappSet.add(key);
            addWebappSet.add(key);
            modWebappSet.remove(key);
        }

        // Verify that the web application data exists, those that do not
        // should be removed from the framework and any data that exists
        // with the removal list.
        Iterator it = sp.blockNames();
        while (it.hasNext()) {
            String key = (String)it.next();
            
            // Bypass those already in remove list
            int i = remWebappSet.indexOf(key);
            if (i != -1) {
                continue;
            }
            
            // Existing contexts whose path is no longer valid are removed.
            Properties p1 = sp.getBlock(key);
            // validateWebappPath also rewrites location to its canonical form in the block it
            // checks.
            if (!validateWebappPath(p1)) {
                remWebappSet.add(key);
            }
        }

        // Validate the addition list.
        keys = new String[addWebappSet.size()];
        addWebappSet.toArray(keys);
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Properties p1 = regnots.getBlock(key);
            // A modified entry whose new location is invalid is dropped only from the add list. It
            // stays on the remove list, so that module is undeployed and not deployed again.
            if (!validateWebappPath(p1)) {
                addWebappSet.remove(key);
            }
        }

        // Ignore any removals for system data, this is important for
        // protecting the Console and the CLI.
        if (remWebappSet.size() > 0) {
            it = remWebappSet.iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                // Every key on the remove list comes from sp (a removal, a modified entry or an
                // invalid path), so the block is never missing here. Dropping a modified system
                // entry keeps it from being undeployed, while its add entry, if valid, is still
                // deployed.
                Properties p = sp.getBlock(key);
                String temp = p.getProperty("system");
                if ((temp != null) 
                    && (temp.equalsIgnoreCase("true"))) {

                    it.remove();
                }
            }
        }
        
        // Save the modification lists for comparison during later
        // transformation of data. The removal list refers to the
        // original cached data because that data may have been altered.
        // The NULL will never be returned here, rather the const arrays.
        addWebappList = setWebappList(addWebappSet, regnots);
        // After this call the three arrays are never null, only possibly empty. Before the first
        // call the getters return null.
        remWebappList = setWebappList(remWebappSet, sp);
        modWebappList = setWebappList(modWebappSet, regnots);

        // Return if updates are required.
        int i = addWebappSet.size() +
            remWebappSet.size() + modWebappSet.size();

        return (i > 0) ? true : false;
    }

    /**
     *  Analyze the JVM options data. This method receives the current
     *  JVM options string (console context only at this time).
     *  @param opts the currently loaded JVM options string.
     *  @return an array of lists containing old list and new list.
     *  @exception ConsoleConfigException.
     */
    public ArrayList[] resolveJvmOptions(String opts)
        throws ConsoleConfigException {
            
        ArrayList[] opt_lists = null;
        ArrayList oldlist = new ArrayList();
        ArrayList newlist = new ArrayList();
        StringTokenizer tknr = null;
        int i;

        // Get the server's options. Parse into a list.
        if ((opts != null) && (opts.trim().length() > 0)) {
            // Options are split on whitespace. The cached value is stored joined by single spaces,
            // so both sides tokenize the same way.
            tknr = new StringTokenizer(opts);
            int j = tknr.countTokens();
            for (i = 0; i < j; i++) {
                newlist.add(tknr.nextToken());
            }
        }
        
        // Get the cached options that may have been updated by the user
        // because there is no notification, always look at the cache.
        String vals = getCachedJvmOptions();
        // The cache is the old side and the server string is the new side. A missing cache block
        // or a blank value counts as an empty old list.
        if ((vals != null) && (vals.trim().length() > 0)) {
            tknr = new StringTokenizer(vals);
            int j = tknr.countTokens();
            for (i = 0; i < j; i++) {
                oldlist.add(tknr.nextToken());
            }
        }

        // Compare sizes of both lists to see if SCR is necessary.
        boolean bMatch = (oldlist.size() == newlist.size()) ? true : false;
        // Order is ignored and only old tokens are looked up in the new list. With duplicates this
        // can still match: old [-Da, -Da] and new [-Da, -Db] have equal sizes and every old token
        // occurs in the new list.
        if (bMatch) {
            for (i = 0; i < oldlist.size(); i++) {
                Object tmp = oldlist.get(i);
                if (!newlist.contains(tmp)) {
                    bMatch = false;
                    break;
                }
            }
        }
        
        // JVM options not synchronized with registry, send the lists back.
        if (!bMatch) {
            opt_lists = new ArrayList[2];
            opt_lists[0] = oldlist;
            opt_lists[1] = newlist;
        }
        
        // Null means the lists match, and two empty lists also match. Otherwise element 0 is the
        // old list and element 1 the new one, which is the order deployJvmOptions takes them in.
        return opt_lists;
    }

    /**
     *  Return web applications to deploy.
     */
    public Properties[] getDeployWebapps() {
        return addWebappList;
    }

    /**
     *  Return web applications to undeploy.
     */
    public Properties[] getUndeployWebapps() {
        return remWebappList;
    }

    /**
     *  Return web applications to update.
     */
    public Properties[] getReloadWebapps() {
        return modWebappList;
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // perform updates
    //
    ///////////////////////////////////////////////////////////////////////

    /**
     *  Deploy shared Jars. Called from a lazy deploy operation. Performs
     *  cache operations here for convenience.
     *  @param service the configuration service.
     *  @param list the jars to deploy.
     *  @return true if jars deployed (requires restart)
     *  @exception ConsoleConfigException.
     */
    public boolean deploySharedJars(
        ConsoleConfigService service, String[] list)
        throws ConsoleConfigException {

        boolean updated = false;

        // A null list means nothing changed. An empty list means only
        // timestamps changed, so just the cache is stored.
        if (list != null) {

            // check for jar additions
            if (list.length > 0) {
                updated = true;
                // The full set of current jar locations is passed, not only the changes. If this
                // throws, storeCache is skipped and the file keeps the old state, so the next run
                // finds the same change.
                service.setSharedJars(list);
                ConsoleConfigLog.trace("Updated shared jar files");
            }

            // Store the cache on successful deployment.
            storeCache();
        }

        return updated;
    }

    /**
     *  Deploy login modules. Called from a lazy deploy operation. Performs
     *  cache operations here for convenience.
     *  @param service the configuration service.
     *  @param list the login modules to deploy.
     *  @return true if modules deployed (requires restart)
     *  @exception ConsoleConfigException.
     */
    public boolean deployLoginModules(
        ConsoleConfigService service, Properties[] list)
        throws ConsoleConfigException {

        boolean updated = false;

        // The resolveLoginModules analysis performed the deployment
        // preparation by adjusting the login cache to the runtime state.
        // If the module array is null, nothing is done. If an array exists
        // but is empty, no services are re-configured but the cache is
        // stored. Otherwise, re-configure the login services (one or more).
        if (list != null) {

            // login modules, re-build the service
            if (list.length > 0) {
                updated = true;
                ArrayList names = new ArrayList();
                String name = "";

                // IMPORTANT - The modules are sorted by service and
                // then by order for each service.
                for (int i = 0; i < list.length; i++) {
                    String pname = list[i].getProperty("service");
                    // A service name is recorded only when it differs from the previous entry, so
                    // this relies on the list being grouped by service. A service split into
                    // separate runs is recorded once per run and its definition is created again.
                    // Each definition still gets all of that service's modules, because
                    // selectLoginModules scans the whole array.
                    if (!name.equals(pname)) {
                        names.add(pname);
                        name = pname;
                    }
                }

                // job done, list of names recorded
                Iterator it = names.iterator();
                while (it.hasNext()) {
                    name = (String)it.next();
                    ConsoleConfigLoginModule[] mods =
                        selectLoginModules(name, list);
                    
                    // If this throws, later services are not configured and the cache is not
                    // stored.
                    service.createLoginServiceDefinition(name, mods);
                    ConsoleConfigLog.log(
                        ConsoleConfigLog.INFO, new StringBuffer()
                        .append("Updated login modules for ")
                        .append(name)
                        .append(" service")
                        .toString());
                }
            }

            // Store the cache on successful deployment.
            storeCache();
        }

        return updated;
    }

    /**
     *  Deploy Web Modules. Called from a lazy deploy operation.
     *  @param service the configuration service.
     *  @param list the web modules to deploy.
     *  @return true if modules deployed (requires restart)
     *  @exception ConsoleConfigException.
     */
    public boolean deployWebModules(
        ConsoleConfigService service, Properties[] list)
        throws ConsoleConfigException {

        boolean updated = false;
        if ((list != null) && (list.length > 0)) {
            updated = true;
            for (int i = 0; i < list.length; i++) {
                Properties p = list[i];
                try {
                    deployWebModule(service, p);
                }
                catch (ConsoleConfigException ccx) {

                    // log the failure, only fatal for system data
                    String name = p.getProperty("context");
                    ConsoleConfigLog.log(
                        ConsoleConfigLog.ERROR, "reg_err_17",
                        name, ccx.getMessage());

                    // A failure of a non-system module is only logged and the loop goes on. A
                    // failure of a system module stops the loop, so later modules in the list are
                    // not deployed. updated is true whenever the list is non-empty, even if every
                    // deploy failed.
                    String sys = p.getProperty("system");
                    if ((sys != null) && sys.equalsIgnoreCase("true")) {
                        ConsoleConfigException cex = new ConsoleConfigException(
                            "reg_err_18");
                        ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cex);
                        // we should not go on
                        throw cex;
                    }
                }
            }
        }

        return updated;
    }

    /**
     *  Undeploy Web Modules. Called from a lazy deploy operation.
     *  @param service the configuration service.
     *  @param list the web modules to undeploy.
     *  @return true if modules undeployed.
     *  @exception ConsoleConfigException.
     */
    public boolean undeployWebModules(
        ConsoleConfigService service, Properties[] list)
        throws ConsoleConfigException {

        boolean updated = false;
        if ((list != null) && (list.length > 0)) {
            updated = true;
            for (int i = 0; i < list.length; i++) {
                Properties p = list[i];
                try {
                    undeployWebModule(service, p);
                }
                catch (ConsoleConfigException ccx) {
                    String name = p.getProperty("context");
                    // Failures, including refusals for system modules, are logged and never
                    // thrown. updated is true whenever the list is non-empty.
                    ConsoleConfigException cex = new ConsoleConfigException(
                        "reg_err_19", name, ccx.getMessage());
                    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cex);
                }
            }
        }

        return updated;
    }

    /**
     *  Reload Web Modules. Called from a lazy deploy operation.
     *  @param service the configuration service.
     *  @param list the web modules to reload.
     *  @return true if modules reloaded.
     *  @exception ConsoleConfigException.
     */
    public boolean reloadWebModules(
        ConsoleConfigService service, Properties[] list)
        throws ConsoleConfigException {

        boolean updated = false;
        if ((list != null) && (list.length > 0)) {
            updated = true;
            for (int i = 0; i < list.length; i++) {
                Properties p = list[i];
                try {
                    reloadWebModule(service, p);
                }
                catch (ConsoleConfigException ccx) {
                    String name = p.getProperty("context");
                    // Failures are logged and never thrown. updated is true whenever the list is
                    // non-empty.
                    ConsoleConfigException cex = new ConsoleConfigException(
                        "reg_err_20", name, ccx.getMessage());
                    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cex);
                }
            }
        }

        return updated;
    }


    //---------------------------------------------------------------------

    /**
     *  Deploy webapp. Converts the properties to a web module.
     *  @param service the configuration service.
     *  @param webapp the properties version.
     *  @exception ConsoleConfigException.
     */
    public void deployWebModule(
        ConsoleConfigService service, Properties webapp) 
        throws ConsoleConfigException {

        // get module parts
        String app_name = webapp.getProperty("appname");
        // appname must be present; a null appname throws NullPointerException at the "legacy"
        // check below.
        String name = webapp.getProperty("context");

        // convert to web module
        ConsoleConfigWebModule mod = convertToWebModule(webapp);
        // The deploy time is carried on the module handed to the service. The timestamps of listed
        // modules are what resolveWebapps compares notifications against.
        mod.setTimestamp(System.currentTimeMillis());

        // The image generation should take place only for legacy
        // applications.
        if (app_name.equalsIgnoreCase("legacy")) {
            String app_path = webapp.getProperty("location");
            // Images are generated before deployment. A failure there is only logged and does not
            // stop the deploy.
            generateProductImages(name, app_path);
        }

        // deploy it
        service.deployWebModule(mod);
        ConsoleConfigLog.log(
            ConsoleConfigLog.INFO, "reg_err_21", name);
    }
            
    /**
     *  Undeploy webapp. Convenience method to call the service.
     *  @param service the configuration service.
     *  @param webapp the properties version.
     *  @exception ConsoleConfigException.
     */
    public void undeployWebModule(
        ConsoleConfigService service, Properties webapp)
        throws ConsoleConfigException {

        // get context name
        String name = webapp.getProperty("context");

        //  Make sure we are protected from deleting system apps.
        boolean isSystem = Boolean.valueOf(
            webapp.getProperty("system")).booleanValue();
        
        // A missing system value, or any value other than "true" in any case, counts as false.
        // This is checked here as well as in resolveWebapps.
        if (isSystem) {
            throw new ConsoleConfigException(new StringBuffer()
                .append("Can not remove, ")
                .append(name)
                .append(" is a system app")
                .toString());
        }

        // undeploy it
        service.undeployWebModule(name);
        ConsoleConfigLog.log(
            ConsoleConfigLog.INFO, "reg_err_22", name);
    }

    /**
     *  Reload webapp. Convenience method to call the service.
     *  @param service the configuration service.
     *  @param webapp the properties version.
     *  @exception ConsoleConfigException.
     */
    public void reloadWebModule(
        ConsoleConfigService service, Properties webapp)
        throws ConsoleConfigException {

        // get context name
        String name = webapp.getProperty("context");

        // replace it
        service.reloadWebModule(name);
        ConsoleConfigLog.log(
            ConsoleConfigLog.INFO, "reg_err_23", name);
    }

    /**
     *  Apply JVM option changes. Assumes that changes have been performed.
     *  @param service the configuration service.
     *  @param oldlist the old list of values.
     *  @param newlist the new list of values.
     *  @return true if JVM options require restart.
     *  @exception ConsoleConfigException.
     */
    public boolean deployJvmOptions(ConsoleConfigService service,
        ArrayList oldlist, ArrayList newlist)
        throws ConsoleConfigException {

        // Get the option set from the server. Only the -D options
        // are managed here.
        ArrayList svrlist = new ArrayList();
        
        // Failures here and in setJvmOptions are logged and rethrown before the cache changes. The
        // cached options stay old, so the same difference is found on the next resolve.
        try {
            String[] tlist = service.getJvmOptions();
            if ((tlist != null) && (tlist.length > 0)) {
                for (int i = 0; i < tlist.length; i++) {
                    svrlist.add(tlist[i]);
                }
            }
        }
        catch (Exception ex) {
            ConsoleConfigException cex = new ConsoleConfigException(
                "reg_err_24", ex.getMessage());
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cex);
            throw cex;
        }
        
        // The new options form the start of the final list.
        ArrayList endlist = (ArrayList)newlist.clone();

        // Remove those original options from the server list.
        if (oldlist.size() > 0) {

            // remove the old options (-D only)
            Iterator it = oldlist.iterator();
            while (it.hasNext()) {
                String str = (String)it.next();
				if (str.startsWith("-D")) {
                    // Only the first occurrence of each old -D option is removed. Old options
                    // without -D are left in svrlist but are not copied below.
                    int j = svrlist.indexOf(str);
                    if (j >= 0) {
                        svrlist.remove(j);
                    }
				}
            }
        }

        // Add those existing non-console server options to the end
        // of the new list.
        if (svrlist.size() > 0) {

            Iterator it = svrlist.iterator();
            while (it.hasNext()) {
                String str = (String)it.next();
				// Example: old [-Da=1], new [-Da=2] and server [-Da=1, -Dx=y, -Xmx512m] leave
				// svrlist as [-Dx=y, -Xmx512m] and the final list as [-Da=2, -Dx=y]. Server
				// options that do not start with -D reach the final list only if newlist contains
				// them.
				if (str.startsWith("-D")) {
                    int j = endlist.indexOf(str);
                    if (j < 0) {
                        endlist.add(str);
                    }
				}
            }
        }

        // Create a string array from the final list. Perform the set
        // operation and analyze for SCR flag.
        String[] sarr = new String[endlist.size()];
        sarr = (String[])endlist.toArray(sarr);
        boolean bRestart = false;
        
        try {
            bRestart = service.setJvmOptions(sarr);
            ConsoleConfigLog.log(ConsoleConfigLog.INFO, "Updated Java options");
        }
        catch (Exception ex) {
            ConsoleConfigException cex = new ConsoleConfigException(
                "reg_err_25", ex.getMessage());
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cex);
            throw cex;
        }

        // Update the cache entry for JVM options.
        String str = "";
        // Only newlist is cached, joined by single spaces: [-Da=2, -Db] becomes "-Da=2 -Db", and
        // an empty list stores an empty string. The server's other -D options are therefore not
        // part of the next comparison.
        boolean bFirst = true;
        if (newlist.size() > 0) {
            Iterator it = newlist.iterator();
            while (it.hasNext()) {
                if (!bFirst) {
                    str = str.concat(" ");
                }
                str = str.concat((String)it.next());
                bFirst = false;
            }
        }
        
        setCachedJvmOptions(str);
        // storeCache writes the whole in-memory cache, including any other blocks changed since it
        // was loaded.
        storeCache();

        return bRestart;
    }
        

    ///////////////////////////////////////////////////////////////////////
    //
    // transformations
    //
    ///////////////////////////////////////////////////////////////////////

    /**
     *  Transform the web module object into a properties object.
     *  @param webmod The web module to transform.
     *  @return The transformed properties.
     */
    public Properties convertFromWebModule(ConsoleConfigWebModule webmod) {

        // parts of record data
        String type = "webapp";
        String ctx_name = webmod.getContextPathName();
        String app_name = webmod.getAppName();
        String debug = "0";
        String time = "0";
        String enabled = "false";
        String system = "false";

        // transform fields
        try {
            // Debug and timestamp fall back to "0" if the getter throws. A timestamp of "0" lets
            // any notification with a positive timestamp count as newer.
            debug = Integer.toString(webmod.getDebugLevel());
        }
        catch (Exception ex) {
        }
        
        try {
            time = Long.toString(webmod.getTimestamp());
        }
        catch (Exception ex) {
        }
            
        // make the context path name clean
        if (ctx_name.startsWith("/")) {
            // Only one leading slash is removed: "/console" becomes "console", which is used as
            // both id and context.
            ctx_name = ctx_name.substring(1);
        }
            
        if ((app_name == null) || (app_name.length() == 0)) {
            // An empty or missing app name takes the context, so "/console" without an app name
            // gets the block key "webapp-console-console".
            app_name = ctx_name;
        }
        
        if (webmod.isEnabled()) {
            enabled = "true";
        }

        if (webmod.isSystem()) {
            system = "true";
        }

        // create & fill properties
        Properties props = new Properties();
        props.setProperty("type", type);
        props.setProperty("id", ctx_name);
        props.setProperty("appname", app_name);
        props.setProperty("context", ctx_name);
        props.setProperty("location", webmod.getLocation());
        props.setProperty("debug", debug);
        props.setProperty("timestamp", time);
        props.setProperty("system", system);
        props.setProperty("enabled", enabled);
        // The path is built from the values just set, for example
        // <prereg_dir>/console/console.reg.
        props.setProperty("notification", getNotificationProp(props));

        return props;
    }

    /**
     *  Transform the properties object to a web module object.
     *  @param props The properties to transform.
     *  @return The transformed web module.
     */
    public ConsoleConfigWebModule convertToWebModule(Properties props) {

        // set web module data
        int debug = 0;
        long time = 0;
        boolean enabled = true;
        boolean system = false;

        // transform fields
        try {
            // A missing or unparsable debug level or timestamp becomes 0.
            debug = Integer.parseInt(props.getProperty("debug"));
        }
        catch (Exception ex) {
        }

        try {
            time = Long.parseLong(props.getProperty("timestamp"));
        }
        catch (Exception ex) {
        }

        // Only an explicit "false" disables the module; a missing value leaves it enabled.
        String sen = props.getProperty("enabled");
        if ((sen != null) && (sen.equalsIgnoreCase("false"))) {
            enabled = false;
        }

        String sys = props.getProperty("system");
        if ((sys != null) && (sys.equalsIgnoreCase("true"))) {
            system = true;
        }

        // create & fill module
        ConsoleConfigWebModule mod = new ConsoleConfigWebModuleImpl();
        mod.setContextPathName(props.getProperty("context"));
        mod.setLocation(props.getProperty("location"));
        mod.setAppName(props.getProperty("appname"));
        mod.setDebugLevel(debug);
        mod.setSystem(system);
        mod.setTimestamp(time);
        mod.setEnabled(enabled);

        return mod;
    }
    
    /** 
     *  Transform the properties object to a login module object.
     *  @param props The properties to transform.
     *  @return The transformed login module.
     */
    public ConsoleConfigLoginModule convertToLoginModule(Properties props) {

        // set numbers
        int order = 0;
        try {
            // An unparsable order becomes 0 here, while getLoginSortKey sorts the same module
            // last.
            order = Integer.parseInt(props.getProperty("order"));
        }
        catch (Exception ex) {
        }

        // create module
        String sn = props.getProperty("service");
        String cn = props.getProperty("class");
        String bh = props.getProperty("behavior");
        ConsoleConfigLoginModule mod =
            new ConsoleConfigLoginModuleImpl(sn, cn, bh);

        // set order
        mod.setServiceOrder(order);

        // set options
        Enumeration en = props.propertyNames();
        while (en.hasMoreElements()) {
            String pname = (String)en.nextElement();
            if (pname.startsWith("option_")) {
                // The prefix is stripped, so "option_debug" becomes the option "debug".
                String name = pname.substring(REG_PROP_OPTION_PREFIX_LEN);
                String val = props.getProperty(pname);
                mod.setOption(name, val);
            }
        }

        return mod;
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // utilities
    //
    ///////////////////////////////////////////////////////////////////////

    // find blocks in sp1 that are not in sp2 (add)
    private ArrayList findAddBlocks(
        SectionedProperties sp1, SectionedProperties sp2) {

        ArrayList al = new ArrayList();
        Iterator it = sp1.blockNames();
        while (it.hasNext()) {
            String key = (String)it.next();
            // Keys are returned in sp1's block order.
            if (!sp2.containsKey(key)) {
                al.add(key);
            }
        }

        return al;
    }

    // find blocks in sp2 that are not in sp1 (delete)
    private ArrayList findRemoveBlocks(
        SectionedProperties sp1, SectionedProperties sp2) {

        ArrayList al = new ArrayList();
        Iterator it = sp2.blockNames();
        while (it.hasNext()) {
            String key = (String)it.next();
            if (!sp1.containsKey(key)) {
                al.add(key);
            }
        }

        return al;
    }

    // find blocks in both sets whose sp1 timestamp is newer (update)
    private ArrayList findUpdateBlocks(
        SectionedProperties sp1, SectionedProperties sp2) {

        ArrayList al = new ArrayList();
        Iterator it = sp1.blockNames();
        while (it.hasNext()) {

            // sp1 gets replaced in sp2 for comparison
            String block = (String)it.next();
            if (!sp2.containsKey(block)) {
                continue;
            }

            // see if sp1 timestamp is newer
            String temp;
            long time1;
            try {
                temp = sp1.getProperty(block, "timestamp");
                time1 = Long.parseLong(temp);
            }
            catch (Exception ex) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                    "Bad time stamp", block);
                // An entry whose timestamp is missing or unparsable on either side is logged and
                // never reported as updated. Equal timestamps are not an update either.
                continue;
            }

            // find stamp for the existing data
            long time2;
            try {
                temp = sp2.getProperty(block, "timestamp");
                time2 = Long.parseLong(temp);
            }
            catch (Exception ex) {
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                    "Bad time stamp", block);
                continue;
            }

            // if the new is later, add it
            if (time1 > time2) {
                al.add(block);
            }
        }

        return al;
    }

    // get JVM options string from the properties, return null if no
    // options have been set.
    private String getCachedJvmOptions() {
        // The key has the form getBlockKey builds for type "jvmoptions", appname "console" and id
        // "jvmoptions". Requires a loaded cache.
        String key = "jvmoptions-console-jvmoptions";
        Properties pr = cache.getBlock(key);
        String options = null;
        if (pr != null) {
            options = pr.getProperty("value");
        }
        return options;
    }
            
    // set JVM options string into the properties
    private void setCachedJvmOptions(String options) {
        String key = "jvmoptions-console-jvmoptions";
        Properties pr = new Properties();
        pr.setProperty("type", "jvmoptions");
        pr.setProperty("id", "jvmoptions");
        pr.setProperty("appname", "console");
        pr.setProperty("value", options);
        pr.setProperty("timestamp", Long.toString(System.currentTimeMillis()));
        pr.setProperty("notification", "");
        // This replaces the whole block, stamping the current time and an empty notification path.
        cache.setBlock(key, pr);
    }
            
    // Make sure the path entry is a jar file that exists or a
    // directory with jar files in it.
    private boolean validateJarPath(Properties p) {
        String path = p.getProperty("location");
        boolean bGood = false;
        try {
            if (path == null) {
                throw new Exception("(null path)");
            }
            File fTemp = new File(path);
            if (!fTemp.isAbsolute()) {
                throw new Exception("(not absolute path)");
            }
            path = fTemp.getPath();

            // see if this is a jar file
            if (path.endsWith(".jar")) {

                // the path can contain a wildcard
                if (path.endsWith("*.jar")) {
                    String origPath =
                        path.substring(0, path.length() - 5);
                    
                    fTemp = new File(origPath);
                    path = fTemp.getCanonicalPath();
                    origPath = new StringBuffer().append(path)
                        .append(File.separator)
                        .append("*.jar")
                        .toString();
                        
                    // This writes into the caller's block, so the cache keeps the canonical
                    // location.
                    p.setProperty("location", origPath);
                }
                else {
                    path = fTemp.getCanonicalPath();
                    p.setProperty("location", path);
                }
            }

            // A path not ending in ".jar" is checked as a directory, and its location is not
            // rewritten.
            if (path.endsWith(".jar")) {
                fTemp = new File(path);
                bGood = (fTemp.exists() && fTemp.isFile());
            }
            else {
                // The length guard keeps a root separator from becoming an empty path.
                if (path.endsWith(FS) && path.length() > 1) {
                    path = path.substring(0, path.length() - 1);
                }
                fTemp = new File(path);
                bGood = (fTemp.exists() && fTemp.isDirectory());
            }
        }
        catch (Exception ex) {
            bGood = false;
            // On an exception, its message takes the place of the path in the log entry.
            path = ex.getMessage();
        }

        // make log entry if invalid, no exception
        if (!bGood) {
            String app = p.getProperty("appname");
            String id = p.getProperty("id");
            ConsoleConfigLog.log(
                ConsoleConfigLog.ERROR, "reg_err_14", id, app, path);
        }

        return bGood;
    }

    // Make sure the path entry is a war file or directory that exists.
    private boolean validateWebappPath(Properties p) {
        String path = p.getProperty("location");
        boolean bGood = false;
        try {
            if (path == null) {
                throw new Exception("(null path)");
            }
            File fTemp = new File(path);
            if (!fTemp.isAbsolute()) {
                throw new Exception("(not absolute path)");
            }
            path = fTemp.getCanonicalPath();
            // This rewrites location in the caller's block, which is a notification block or a
            // block from loadWebappCache.
            p.setProperty("location", path);

            // Only ".war" and ".WAR" are treated as archive files; any other ending is checked as
            // a directory.
            if (path.endsWith(".war") || path.endsWith(".WAR")) {
                fTemp = new File(path);
                bGood = (fTemp.exists() && fTemp.isFile());
            }
            else {
                if (path.endsWith(FS) && path.length() > 1) {
                    path = path.substring(0, path.length() - 1);
                }
                fTemp = new File(path);
                bGood = (fTemp.exists() && fTemp.isDirectory());
            }
        }
        catch (Exception ex) {
            bGood = false;
            path = ex.getMessage();
        }

        // make log entry if invalid, no exception
        if (!bGood) {
            String app = p.getProperty("appname");
            String id = p.getProperty("context");
            ConsoleConfigLog.log(
                ConsoleConfigLog.ERROR, "reg_err_15", id, app, path);
        }

        return bGood;
    }

    // Generate product images for legacy applications. Create the
    // arguments necessary and invoke the utility to create the images.
    private void generateProductImages(String name, String app_path) 
        throws ConsoleConfigException {

        // app.xml paths
        String home = env.getProperty("console_home");
        String xml_path = new StringBuffer().append(app_path)
            .append(FS)
            .append("WEB-INF")
            .append(FS)
            .append("app.xml")
            .toString();
        File fXml = new File(xml_path);
        // The fallback path is passed to the utility without checking that it exists.
        if (!fXml.exists()) {
            xml_path = new StringBuffer().append(app_path)
                .append(FS)
                .append("app.xml")
                .toString();
        }

        // output path
        String out_path = new StringBuffer().append(app_path)
            .append(FS)
            .append("/com_sun_web_ui/images/")
            .toString();

        // create the images
        try {
            ProductImageUtility piu =
                new ProductImageUtility(home, null);
            piu.createImagesFromAppxml("all", xml_path, out_path);
        }
        catch (Exception ex) {
            // Failures are logged and not thrown, so the caller's deployment goes on.
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "reg_err_06",
                name, ex.getMessage());
        }
    }

    // store property blocks into a simple array
    private Properties[] setWebappList(ArrayList keys, SectionedProperties entries) {

        Properties[] props = new Properties[keys.size()];
        
        if (keys.size() > 0) {
            Iterator it = keys.iterator();
            int i = 0;
            while (it.hasNext()) {
                String key = (String)it.next();
                // Keys must come from entries; a key with no block leaves a null element.
                Properties p = entries.getBlock(key);
                props[i] = p;
                i++;
            }
        }

        return props;
    }

    // select login modules for the named service. The order of the service
    // module is maintained in the "order" field. (sorted for each service)
    private ConsoleConfigLoginModule[] selectLoginModules(
        String name, Properties[] props) {

        TreeMap m = new TreeMap();
        for (int i = 0; i < props.length; i++) {
            String pname = props[i].getProperty("service");
            if (name.equals(pname)) {
                String key = getLoginSortKey(props[i]);
                // Two modules of the same service with the same order build the same key, so the
                // later one in the array replaces the earlier one in the map and only one of them
                // is passed on.
                m.put(key, props[i]);
            }
        }

        Collection c = m.values();
        ConsoleConfigLoginModule[] mods =
            new ConsoleConfigLoginModule[c.size()];
        Iterator it = c.iterator();
        int i = 0;
        while (it.hasNext()) {
            Properties p = (Properties)it.next();
            mods[i] = convertToLoginModule(p);
            i++;
        }

        return mods;
    }

    // format path to the pre registration block for web modules (context).
    private String getNotificationProp(Properties props) {
        String appname = props.getProperty("appname");
        String id = props.getProperty("id");
        return new StringBuffer().append(prereg_dir)
            .append(FS)
            .append(appname)
            .append(FS)
            .append(id)
            .append(".reg")
            .toString();
    }

    // format key to a block name
    private String getBlockKey(Properties props) {
        return new StringBuffer()
            .append(props.getProperty("type"))
            .append("-")
            .append(props.getProperty("appname"))
            .append("-")
            .append(props.getProperty("id"))
            .toString();
    }

    // format key to login module based on declared order, make sure
    // the sorted order is preserved by using numeric string.
    private String getLoginSortKey(Properties props) {
        String name = props.getProperty("service");
        String temp = props.getProperty("order");
        int order = 0;
        try {
            order = Integer.parseInt(temp);
        } 
        catch (Exception ex) {
        }

        // make sure order is greater than zero
        if (order <= 0) {
            order = 9999;
        }

        // convert order to positive string
        order += 10000;
        // Adding 10000 and dropping the leading digit pads the order to four digits, so the
        // TreeMap's string order matches numeric order. For example, order 5 gives 10005 and then
        // "0005", and order 12 gives "0012", which sorts after "0005". Orders that are missing,
        // unparsable, zero or negative become 9999 and sort last. The padding holds only for
        // orders 1 through 9999.
        String sOrder = Integer.toString(order).substring(1);

        // format key
        return new StringBuffer().append(name)
            .append("-")
            .append(sOrder)
            .toString();
    }
}
