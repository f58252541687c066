package com.sun.web.console.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Properties;

/**
 ** The ConsoleConfigSetup class sets up and removes the configuration
 ** directory of a console instance.
 **/

public class ConsoleConfigSetup {
    
    // Default administrator name and password.
    public static final String DEFAULT_ADMINNAME = "admin";
    public static final String DEFAULT_PASSWORD  = "changeit";
	    
    private static final String FS = File.separator;    
    private static final String SYSTEM_SUBDIR   = "system";
    private static final String CONSOLE_SUBDIR  = "console";
    private static final String LEGACY_SUBDIR   = "legacy";
    private static final String PREREG_SUBDIR   = "prereg";
    private static final String CACHE_SUBDIR    = "regcache";
           
    private static final String CONSOLE_TGTDIR  = PREREG_SUBDIR + FS + CONSOLE_SUBDIR;
    
    private static final String DEFAULT_PROPS_TPL = "default_properties.tpl";
    private static final String SERVICE_PROPS_TPL = "service_properties.tpl";
    private static final String DEFAULT_PROPS_FILE = "default.properties";
    private static final String SERVICE_PROPS_FILE = "service.properties";
    private static final String CONFIG_HEADER      = " Console instance configuration properties";
    
    private Properties env;
    private String conf_dir;
    private String prereg_dir;
    private String console_dir;
    private String template_dir;
    
    /**
     ** The public constructor
     **/
    public ConsoleConfigSetup(Properties envProps) {
        env = envProps;
        // The instance directory is console_conf/console_instance. A missing property becomes the
        // text "null" inside the path.
        conf_dir     = env.getProperty("console_conf") + FS + env.getProperty("console_instance");
        prereg_dir   = conf_dir + FS + PREREG_SUBDIR;
        console_dir  = conf_dir + FS + CONSOLE_TGTDIR;
        template_dir = env.getProperty("console_home") + FS + "templates";
    }
    
    /**
     ** This method creates the configuration subdirectories and copies
     ** the templates into the instance's configuration directory.
     **/
    public void setupConfiguration() throws ConsoleConfigException {
        String path = null;
        File   fDir = null;
        
        // Create any subdirectories.
        try {        
            // <conf_dir>/prereg
            path = conf_dir    + FS + PREREG_SUBDIR;
            fDir = new File(path);
            // mkdir creates only one level, so conf_dir must already exist, and prereg must be
            // made before prereg/console and prereg/legacy below.
            if (!fDir.exists()) { fDir.mkdir(); }
            
            // <conf_dir>/regcache
            path = conf_dir + FS + CACHE_SUBDIR;
            fDir = new File(path);
            if (!fDir.exists()) { fDir.mkdir(); }
            
            // <conf_dir>/prereg/console
            path = conf_dir + FS + PREREG_SUBDIR + FS + CONSOLE_SUBDIR;
            fDir = new File(path);
            if (!fDir.exists()) { fDir.mkdir(); }
            
            // <conf_dir>/prereg/legacy
            path = conf_dir + FS + PREREG_SUBDIR + FS + LEGACY_SUBDIR;
            fDir = new File(path);
            if (!fDir.exists()) { fDir.mkdir(); }
            
        } catch (Exception ex) {
            // One catch covers all four steps. path names the directory being handled when the
            // failure occurred.
            throw new ConsoleConfigException("Error creating dir", path, 
                ex.getLocalizedMessage());
        }

        // Copy the default properties file into the instance's config subdir.
        String src = template_dir + FS + SYSTEM_SUBDIR + FS + DEFAULT_PROPS_TPL;
        String tgt = conf_dir + FS + DEFAULT_PROPS_FILE;
        copyTemplate(src, tgt);
        
        // Copy the service_properties file into the instance's config subdir.
        src = template_dir + FS + SYSTEM_SUBDIR + FS + SERVICE_PROPS_TPL;
        tgt = conf_dir + FS + SERVICE_PROPS_FILE;
        copyTemplate(src, tgt);
        
        // Copy any console .reg files into the instance's prereg subdir.
        String srcpath = template_dir + FS + CONSOLE_SUBDIR;
        String tgtpath = conf_dir + FS + CONSOLE_TGTDIR;
        fDir = new File(srcpath);
        if (fDir.exists()) {
            String[] list = fDir.list();
            // Only .reg templates are copied, keeping their file names. Templates also go through
            // placeholder substitution.
            for (int i=0; i<list.length; i++) {
                src = list[i];
                if (src.endsWith(".reg")) {
                    src = srcpath + FS + src;
                    tgt = tgtpath + FS + list[i];
                    copyTemplate(src, tgt);
                }
            }
        }
    }
        
    /**
     ** Set the initial values of the passwords repository for
     ** this console instance.
     ** 
     ** @param user     The administrator account name.
     ** @param upswd    The administrator account password.
     ** @param kpswd    The password for the keystore.
     ** @param tpswd    The password for the truststore.
     ** @throws         ConsoleConfigException.
     **/
    public void setupPasswords(String user, String upswd, String kpswd, String tpswd) 
        throws ConsoleConfigException {
        // Only null selects a default. An empty string is kept as given.
        String un = (user  != null) ? user  : DEFAULT_ADMINNAME;
        String up = (upswd != null) ? upswd : DEFAULT_PASSWORD;
        String kp = (kpswd != null) ? kpswd : DEFAULT_PASSWORD;
        String tp = (tpswd != null) ? tpswd : DEFAULT_PASSWORD;
              
        // Load the password file.
        String path = conf_dir + FS + ".pswd";
        ConsoleConfigPasswordManager mgr = new ConsoleConfigPasswordManager(path);
        // The file is loaded first, so entries not set below keep their stored values.
        mgr.load();

        // Set the user name and passwords and save the password file.
        mgr.setValue(ConsoleConfigPasswordManager.ADMIN_NAME_ALIAS, un);
        mgr.setValue(ConsoleConfigPasswordManager.ADMIN_PSWD_ALIAS, up);
        mgr.setValue(ConsoleConfigPasswordManager.KEYSTORE_PSWD_ALIAS, kp);
        mgr.setValue(ConsoleConfigPasswordManager.TRUSTSTORE_PSWD_ALIAS, tp);
        mgr.save(true);
    }
    
    /**
     ** This method destroys the configuration directory.
     **
     ** @param bAll     If true, remove all subdirectories
     **                 of the console object.
     ** @throw          ConsoleConfigException
     **/
    public void destroyConfiguration(boolean bAll) throws ConsoleConfigException {
        String path = null;
        File   fDir = null;
        
        // <conf_dir>/prereg
        path = conf_dir + FS + PREREG_SUBDIR;
        // Each removal has its own try, so one failure does not stop the later steps. Errors are
        // only printed.
        try {
            recursiveRemove(path);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        
        // <conf_dir>/regcache
        path = conf_dir + FS + CACHE_SUBDIR;
        try {
            recursiveRemove(path);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        // Remove the default console properties file.
        try {
            path = conf_dir + FS + DEFAULT_PROPS_FILE;
            fDir = new File(path);
            if (fDir.exists()) { fDir.delete(); }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        // Remove the service console properties file.
        try {
            path = conf_dir + FS + SERVICE_PROPS_FILE;
            fDir = new File(path);
            if (fDir.exists()) { fDir.delete(); }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        
        // Remove the console passwords file.
        try {
            path = conf_dir + FS + ".pswd";
            fDir = new File(path);
            if (fDir.exists()) { fDir.delete(); }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        
        // If instructed, remove the configuration subdirectory.
        if (bAll) {
            try {
                // Failures removing the whole directory are silently ignored.
                recursiveRemove(conf_dir);
            } catch (Exception ex) {

            }
        }
    }

    /**
     ** This method replaces all instances of %%name%% with the correct
     ** information found in the properties environment.  
     **
     ** @param template The fully qualified path to the template file.
     ** @param outfile  The fully qualified path to the output file.
     **/
    public void copyTemplate(String template, String outfile) 
        throws ConsoleConfigException {
        File tplFile = null, outFile = null;
        
        // Find the template file.
        tplFile = new File(template);
        if (!tplFile.exists()) {
            throw new ConsoleConfigException("tpl_err_02", template);
        }
        
        // Find the output file and delete it if it exists.
        outFile = new File(outfile);
        // An existing output file is always replaced, never merged.
        if (outFile.exists()) {
            try {
                outFile.delete();
            } catch (Exception ex) {
                throw new ConsoleConfigException("tpl_err_04", outfile, 
                    ex.getLocalizedMessage());
            }
        }
        
        // Open files for input and output.
        FileInputStream  fis = null;
        InputStreamReader isr = null;
        BufferedReader   br = null;
        try { 
            fis = new FileInputStream(tplFile);
            // Templates are read as UTF-8. The PrintWriter writes with the platform default
            // charset.
            isr = new InputStreamReader(fis, "UTF-8");
            br =  new BufferedReader(isr); 
        } catch (FileNotFoundException fex) {
            throw new ConsoleConfigException("tpl_err_02", template);
        } catch (Exception ex) {
            throw new ConsoleConfigException("tpl_err_05", template, 
                ex.getLocalizedMessage());
        }
            
        FileOutputStream fos = null;
        PrintWriter      pw = null;
        try {
            fos = new FileOutputStream(outFile);
            pw = new PrintWriter(fos);
        } catch (Exception ex) {
            throw new ConsoleConfigException("tpl_err_06", outfile,
                ex.getLocalizedMessage());
        }
            
        // Read one line at a time, replacing the requested values
        // as it goes.
        try {
            String line;
            while ((line = br.readLine()) != null) {  
                int pos, epos;
                String nline = "";
                // Example: with x=1, "a%%x%%b" becomes "a1b". An unknown key or an empty "%%%%" is
                // written back unchanged. An unmatched "%%" ends scanning and the rest is copied
                // as is. The scan resumes after the closing marker, so substituted values are
                // never rescanned.
                while ((pos = line.indexOf("%%")) != -1) {
                    // A "%%" at the very end of the line cannot open a placeholder.
                    if (pos + 2 >= line.length()) { 
                        break; 
                    }
                    epos = line.indexOf("%%", pos + 2);
                    if (epos == -1) { break; }
                    String part1 = line.substring(0, pos);
                    String key   = line.substring(pos + 2, epos);
                    if (epos + 2 < line.length()) {
                        line  = line.substring(epos + 2);
                    } else {
                        line = "";
                    }
                    String value = null;
                    if (key.length() > 0) {
                        value = env.getProperty(key);
                    }
                    if (value == null) {
                        value = "%%" + key + "%%";
                    }
                    nline = nline + part1 + value;
                }
                nline = nline + line;
                // println ends each line with the platform line separator, whatever the template
                // used.
                pw.println(nline); 
            }
            // PrintWriter keeps write errors to itself until asked.
            if (pw.checkError()) { throw new IOException(outfile); }
        } catch (Exception ex) {
            throw new ConsoleConfigException("tpl_err_07", template,
                ex.getLocalizedMessage());
        }
                    
        // Close the streams.
        try { br.close(); fis.close(); } catch (Exception ex) { }
        try { pw.close(); fos.close(); } catch (Exception ex) { 
            throw new ConsoleConfigException("tpl_err_08", outfile, 
                ex.getLocalizedMessage());
        }
    }

    
    /*********************************** Private Methods **************************/

    /**
     ** This method removes the contents of the given path, including directories.
     ** It does not throw any exceptions (for simplicity).
     **
     ** @param path     The output path of the directory to remove.
     **/ 
    private void recursiveRemove(String path) {
        File fDir = new File(path);

        // First handle any subdirectories.
        if (fDir.exists() && fDir.isDirectory()) {

            // Then delete the contents of the directory.
            String[] list = fDir.list();

            // Dispose of the files or subdirectories.
            if (list.length > 0) {
                // Children are removed first, because delete fails on a non-empty directory.
                for (int i=0; i<list.length; i++) {
                    String name = path + FS + list[i];
                    File fFil = new File(name);

                    // Recurse if this has a subdirectory.
                    if (fFil.isDirectory()) { 
                        try {
                            recursiveRemove(name);
                        } catch (Exception ex) { }
                    }
                    // A subdirectory is deleted after its recursive emptying.
                    try {
                        fFil.delete();
                    } catch (Exception ex) {
                        System.out.println("Error removing: " + name);
                    }
                }
            }
            
            // Finally remove the directory itself.
            try {
                fDir.delete();
            } catch (Exception ex) {
                System.out.println("Error removing: " + path);
            }
        }
    }
    
    /** 
     ** This method reads the console configuration properties file, 
     ** returning a properties object.  If the file can't be read,
     ** an exception is thrown.
     **
     ** @throw ConsoleConfigException
     **/
    private Properties loadConfigProperties() 
    	throws ConsoleConfigException {
    	String cfgpath = conf_dir + FS + "config.properties";
    	FileInputStream fis = null;
    	ConsoleConfigException wex = null;
    	
    	Properties props = new Properties();
    	try {  
    	    // A missing or unreadable file is reported as ConsoleConfigException after the stream
    	    // is closed.
    	    fis = new FileInputStream(cfgpath);
            props.load(fis);
    	    
    	} catch (Exception ex) {
    	    wex = new ConsoleConfigException("Error loading config props: ", 
    	        ex.getLocalizedMessage());
    	}
        if (fis != null) { try { fis.close(); } catch (Exception ex) { } }
    	if (wex != null) { throw wex; }
    	return props;
    }   

    /** 
     ** This method saves the properties object into the configuration
     ** properties file.
     **
     ** @throw ConsoleConfigException
     **/
    private void saveConfigProperties(Properties props) 
    	throws ConsoleConfigException {
    	String cfgpath = conf_dir + FS + "config.properties";
    	String tmppath = conf_dir + FS + "temp.properties";
    	String bkppath = conf_dir + FS + "backup.properties";
    	File   fSvc = new File(cfgpath);
    	File   fTmp = new File(tmppath);
    	File   fBkp = new File(bkppath);
    	FileOutputStream fos = null;
    	ConsoleConfigException wex = null;
    	
    	try {  
    	    // Remove the temp file if it exists and write/rewrite
    	    // the properties into it.
    	    if (fTmp.exists()) { fTmp.delete(); }
    	    // Writing goes to a temp file first, so config.properties is only replaced once the
    	    // new content is fully written and closed.
    	    fos = new FileOutputStream(fTmp);
            props.store(fos, CONFIG_HEADER);
            fos.close();
            // fos is cleared so the cleanup below does not close it a second time.
            fos = null;
            
            // Rotate the properties files: the old file becomes the
            // backup and the temp file becomes the config file.
            if (fSvc.exists()) { 
                fBkp.delete();
                fSvc.renameTo(fBkp);
            }
            if (!fTmp.renameTo(fSvc)) { throw new IOException(cfgpath); }
    	    
    	} catch (Exception ex) {
    	    wex = new ConsoleConfigException("Error storing config file: ", 
    	        ex.getLocalizedMessage());
    	}
        // The backup is removed once the new file is in place; otherwise it keeps the old content.
        if (fBkp.exists() && fSvc.exists()) { try { fBkp.delete(); } catch (Exception ex) { } }
        if (fos != null) { try { fos.close(); } catch (Exception ex) { } }
    	if (wex != null) { throw wex; }
    }   
}
