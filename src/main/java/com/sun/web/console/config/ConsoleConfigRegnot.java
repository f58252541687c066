package com.sun.web.console.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

/**
 ** The ConsoleConfigRegnot class is responsible for managing the
 ** console's registration notification files.  Each application has
 ** a subdirectory of the registration directory, holding one
 ** [id].reg file per notification (and an [id].bkp file while a
 ** notification is being rewritten).
 **/

public class ConsoleConfigRegnot {
    
    /**
     * Path pieces are joined with the platform separator, so every path built here is native to
     * the host.
     */
    private static final String FS = File.separator;
    private static final String BKP_FILETYPE = ".bkp";
    private static final String REG_FILETYPE = ".reg";
    private static final int REG_FILETYPE_LEN = REG_FILETYPE.length();
    private static final String REG_HEADER = " registration notification";
    
    private String regdir;
    
    /**
     ** The public constructor
     **/
    public ConsoleConfigRegnot(String regDir) {
	regdir = regDir;
    }
    
    /**
     ** This method checks to see if the properties for the given
     ** application-id exist.
     **
     ** @param appname  The name of the application.
     ** @param regId    The identifier of the property.
     **/
    public boolean exists(String appname, String regId) {
	boolean bool = false;
	
	// Create the path to the properties file and see if it exists.
	File fReg = new File(regdir + FS + appname + FS + regId + REG_FILETYPE);
	// The path is regdir/appname/regId.reg. A leftover .bkp file alone does not count as existing.
	if (fReg.exists()) {
	    bool = true;
	}
	return bool;
    }
    
    /**
     ** The read method returns a properties object for the requested
     ** application-id.  The second argument must be the same name
     ** used when the save method was called.
     **
     ** @param appname  The name of the application.
     ** @param regId    The identifier of the property.
     **/
    public Properties read(String appname, String regId) 
	throws FileNotFoundException, ConsoleConfigException {
	
	// Create the path to the properties file 
	String path = regdir + FS + appname + FS + regId + REG_FILETYPE;
	
	// Make sure the file exists.
	File fReg = new File(path);
	if (!fReg.exists()) {
	    throw new FileNotFoundException(path);
	}
	
	// Read the file into a properties object.
	Properties props = new Properties();
	// The modification time is taken before the file is loaded. A rewrite that happens during the
	// load still reports the older time.
	long timestamp = 0;
	FileInputStream fis = null;
	ConsoleConfigException cex = null;
	try {
	    timestamp = fReg.lastModified();
	    fis = new FileInputStream(fReg); 
	    props.load(fis);
	    
	} catch (Exception ex) {
	    cex = new ConsoleConfigException("reg_err_07", 
					     regId, appname, 
						ex.getLocalizedMessage());
	}
	// The stream is closed whether or not the load failed, and only then is a load error rethrown.
	// An error while closing is ignored.
	if (fis != null) { try { fis.close(); } catch (Exception ex) { } }
	if (cex != null) { throw cex; }
	
	// Add some implied keys.
	props.setProperty("appname", appname);
	// These keys come from the path, not the file, so they replace any same-named keys stored in
	// it. write strips them again, so they never reach disk.
	props.setProperty("id", regId);
	props.setProperty("timestamp", Long.toString(timestamp));
	props.setProperty("notification", path);
	
	// Validate the resource definition.
	if (!validate(props)) {
	    // Validation runs after the implied keys are added, so a file never needs to hold appname
	    // or id itself.
	    throw new ConsoleConfigException("reg_err_08", regId, appname);
	}
	return props;
    }
    
    /**
     ** Return a list of the id's for all successfully registered 
     ** objects.
     **/
    public String[] listAllIds() throws ConsoleConfigException {
	
	// Make sure the directory exists.
	File fDir = new File(regdir);
	if (!fDir.exists() || !fDir.isDirectory() ) {
	    throw new ConsoleConfigException("reg_err_09", regdir);
	}
	
	// Reads the files in each application's subdirectory, subtracting the filetype
	// from the list to give the resource ids for each file.
	ArrayList alist = new ArrayList();
	ArrayList names = new ArrayList();
	File[] dlist = fDir.listFiles();
	for (int d=0; d<dlist.length; d++) {
	    if (dlist[d].isDirectory()) { names.addAll(Arrays.asList(dlist[d].list())); }
	}
	String[] flist = (String[])names.toArray(new String[names.size()]);
	int i;
	for (i=0; i<flist.length; i++) {
	    String name = flist[i];
	    if (name.endsWith(REG_FILETYPE)) {
		// The suffix is cut off, so "web1.reg" becomes "web1". Names without the suffix, such as
		// .bkp files, are skipped.
		name = name.substring(0, name.length() - REG_FILETYPE_LEN);
		alist.add(name);
	    }
	}
	
	// Copy the list of strings to an array and return it.
	String[] result = new String[alist.size()];
	result = (String[])alist.toArray(result);
	return result;
    }
    
    /**
     ** Read a list of all registered properties
     **/
    public SectionedProperties loadAll()
	throws ConsoleConfigException {
	
	// Create a new properties list
	SectionedProperties sp = new SectionedProperties();
	
	// Create a list containing all of the application names in
	// the registration directory.
	ArrayList alist = new ArrayList();
	File pDir = new File(regdir);
	// A missing or non-directory regdir yields an empty result, not an exception.
	if (pDir.exists() && pDir.isDirectory()) {
	    String[] nlist = pDir.list();
	    if (nlist != null && nlist.length > 0) {
		for (int i=0; i<nlist.length; i++) {
		    String path = regdir + FS + nlist[i];
		    File f = new File(path);
		    // Only subdirectories count as applications. Plain files at the top level are ignored.
		    if (f.isDirectory()) { alist.add(nlist[i]); }
		}
	    }
	}
	
	// Read the properties for each application and add them to the list.
	if (alist.size() > 0) {
	    Iterator it = alist.iterator();
	    for ( ; it.hasNext(); ) {
		String appname = (String)it.next();
		
		// Get a list of the properties files in the app's directory,
		// read them into memory one at a time and put them in the list.
		File d = new File(regdir + FS + appname);
		String[] names = d.list();
		if (names != null && names.length > 0) {
		    for (int i=0; i<names.length; i++) {
			
			// Make sure the file contains properties.
			String name = names[i];
			// .bkp files and any other non-.reg names are skipped, so a backup is never loaded as
			// a notification.
			if (!name.endsWith(REG_FILETYPE)) {
			    continue;
			}
			
			// Read the application's resource id.  If this 
			// fails the file will be ignored.
			try {
			    // "web1.reg" is read as id "web1".
			    String n = name.substring(0, 
						name.length() - REG_FILETYPE_LEN);
			    Properties p = read(appname, n);
			    String k = getKey(p);
			    // Blocks are keyed by getKey, that is type-appname-id.
			    sp.setBlock(k, p);
			    
			} catch (Exception ex) {
			    // A failing file is logged and skipped, so one bad notification does not stop the
			    // rest from loading.
			    ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
				"Error reading regnot", name, appname, 
					ex.getMessage());
			}
		    }
		}
	    }
	}
	
	// Return the completed list to the caller.
	return sp;
    }
    
    /**
     ** Save the Properties for an application to disk.
     **
     ** The id field must be unique within the application space.  The 
     ** caller should check (via the exists method) the existence of
     ** regId in the appname space before saving.
     **
     ** @param props       The properties for the application.
     ** @throws            ConsoleConfigException
     **/
    public void write(Properties props) throws ConsoleConfigException {
	File fReg, fBkp;
	
	// Validate the resource definition and save it.
	String app = props.getProperty("appname");
	String id = props.getProperty("id");
	String type = props.getProperty("type");
	// validate may add order=0 to a loginmodule sheet before it is stored.
	if (!validate(props)) {
	    throw new ConsoleConfigException("reg_err_10", id, app);
	}
	// The implied keys are removed from the caller's object, so props is changed by this call.
	// appname and id were read into locals first for this reason.
	props.remove("id");
	props.remove("appname");
	props.remove("timestamp");
	props.remove("notification");
	
	// In case the application's subdirectory doesn't exist,
	// try to create it now.
	String path = regdir + FS + app;
	File fDir = new File(path);
	if (!fDir.exists()) {
	    try {
		// mkdirs also creates regdir itself if it is absent.
		fDir.mkdirs();
	    } catch (Exception ex) {
		throw new ConsoleConfigException("reg_err_11",
						 app, ex.getLocalizedMessage());
	    }
	}
	
	// Set up the file descriptors for the registration backup file and
	// the registration file, and move any existing registration file
	// to the backup file.
	
	fBkp = new File(path + FS +id + BKP_FILETYPE);
	fReg = new File(path + FS + id + REG_FILETYPE);
    
	// An existing .reg is moved aside to .bkp before the new file is opened, so opening the output
	// does not truncate the old content in place.
	if (fReg.exists()) {
	    try {
		if (fBkp.exists()) {
		    fBkp.delete();
		}
		fReg.renameTo(fBkp);
		
	    } catch (Exception ex) {
		throw new ConsoleConfigException("reg_err_12", 
						 id, app, ex.getLocalizedMessage());
	    }
	}
	
	// Write the new file.
	FileOutputStream fos = null;
	ConsoleConfigException cex = null;
	try {
	    fos = new FileOutputStream(fReg); 
	    // store writes its own "#" before the comment, so the header line comes out as "## webapp
	    // registration notification".
	    props.store(fos, "# " + type + REG_HEADER);
	    
	} catch (Exception ex) {
	    cex = new ConsoleConfigException("reg_err_12", 
				    id, app, ex.getMessage());
	}
	if (fos != null) { try { fos.close(); } catch (Exception ex) { } }
	// The backup is removed once the new file is written; after a failure it is moved back.
	if (fBkp.exists()) {
	    try {
		if (cex == null) { fBkp.delete(); } else { fBkp.renameTo(fReg); }
	    } catch (Exception ex) { }
	}
	// The stream is closed before any write error is rethrown.
	if (cex != null) { throw cex; }
    }
    
    /**
     ** Remove a resource.
     **
     ** @param appname  The name of the application.
     ** @param regId    The identifier of the property.
     ** @throws         ConsoleConfigException
     **/
    public void remove(String appname, String regId) 
	throws ConsoleConfigException {
	
	// Create the path to the properties file and delete it.
	String path = regdir + FS + appname + FS + regId;
	File fReg = new File(path + REG_FILETYPE);
	if (fReg.exists()) {
	    try {
		// Nothing happens, and no error is raised, if the notification does not exist.
		fReg.delete();
	    } catch (Exception ex) {
		throw new ConsoleConfigException("reg_err_13", regId, appname, ex.getMessage());
	    }
	}
	
	// Remove the backup file, too.
	File fBkp = new File(path + BKP_FILETYPE);
	if (fBkp.exists()) {
	    try {
		fBkp.delete();
	    } catch (Exception ex) { }
	}
    }
    
    /**
     ** A method to sort an array of properties objects on their key
     ** (type, appname and id), ignoring case.
     **/
    public void sort(Properties[] proplist) {
	// Bubble sort with n full passes, O(n²). Elements swap only when strictly greater, so entries
	// with equal keys keep their order. A null entry throws.
	Properties tprop = null;
	int num = proplist.length;
	for (int i=0; i<num; i++) {
	    for (int j=0; j<num-1; j++) {
		String k1 = getKey(proplist[j]);
		String k2 = getKey(proplist[j + 1]);
		if ((k1.compareToIgnoreCase(k2)) > 0) {
		    tprop = proplist[j];
		    proplist[j] = proplist[j+1];
		    proplist[j+1] = tprop;
		}
	    }
	}
    }
    
    /**
     ** A method to select certain legacy notifications from the
     ** notification array, based on the kind of notification (e.g.
     ** 'webapp', 'jar', 'loginmodule', etc).
     **/
    public Properties[] select(Properties[] proplist, String type) {
	ArrayList alist = new ArrayList();
	for (int i=0; i<proplist.length; i++) {
	    String test = proplist[i].getProperty("type");
	    // Matching ignores case. Entries without a type are dropped. If nothing matches, an empty
	    // array is returned, not null.
	    if (test != null && test.equalsIgnoreCase(type)) {
		alist.add(proplist[i]);
	    }
	}
	Properties[] newlist = new Properties[alist.size()];
	newlist = (Properties[])alist.toArray(newlist);
	return newlist;
    }
    
    /**
     ** A method to verify that the incoming property sheet has the 
     ** required information.  All types require appname, id and type;
     ** the additional fields are:
     **
     ** <pre>
     **  Type        Required:                   Optional:
     **  ----------  --------------------------  -----------
     **  webapp      context, location           (none)
     **  jar         location                    (none)
     **  loginmodule class, behavior, service    order (defaults to 0)
     ** </pre>
     **
     ** @param props    The property sheet to be validated.
     **/
    public boolean validate(Properties props) {
	
	// First test all kinds of files for common required properties.
	boolean sw = true;
	boolean result = false;
	// The loop body runs at most once. Each break is an early exit on the first failed check,
	// leaving result false.
	while (sw) {
	    if (badProp("appname", props)) { break; }
	    if (badProp("id", props)) { break; }
	    if (badProp("type", props)) { break; }
	    
	    // Now test the specific kind of notification.
	    String type = props.getProperty("type");
	    // The type is known to be non-empty here because of the check above.
	    if (type.equalsIgnoreCase("webapp")) {
		if (badProp("context", props)) { break; }
		if (badProp("location", props)) { break; }
		
	    } else if (type.equalsIgnoreCase("jar")) {
		if (badProp("location", props)) { break; }
		
	    } else if (type.equalsIgnoreCase("loginmodule")) {
		if (badProp("class", props))   { break; }
		if (badProp("behavior", props)) { break; }
		if (badProp("service", props))  { break; }
		// A missing or empty order is filled in on the caller's object rather than rejected.
		if (badProp("order", props)) {
		    props.setProperty("order", "0");
		}
		
	    } else { 
		// Any type other than the three listed is invalid.
		break; 
	    }
	    
	    // If this point is reached, the properties are valid.
	    result = true;
	    sw = false;
	    break;
	}
	
	return result;
    }
    
    /**
     ** This method returns the hashkey used to store the object represented
     ** by the properties in alphabetical order.
     **/
    public String getKey(Properties props) {
	// For example, "jar-myapp-lib_x". A missing field shows up as the text "null".
	return props.getProperty("type") + "-" +
	    props.getProperty("appname") + "-" + props.getProperty("id");
    }
    
    /**
     ** This method will return a unique id for the given notification.
     **/
    public static String getId(String type, String name) {
	// Returns null for a null argument or an unknown type.
	String id = null;
	if (type != null && name != null) {
	    if (type.equalsIgnoreCase("webapp")) {
		id = name;
		
	    } else if (type.equalsIgnoreCase("jar")) {
		id = name;
		// On a drive-letter path "C:\lib\x.jar", this step and the ones below give "lib_x". On
		// "/opt/lib/x.jar" they give "opt_lib_x".
		if (id.length() > 2 && id.charAt(1) == ':') {
		    id = id.substring(2);
		}
		if (id.startsWith(FS)) {
		    id = id.substring(1);
		}
		if (id.endsWith(".jar")) {
		    id = id.substring(0, id.length() - 4);
		}
		id = id.replace(File.separatorChar, '_');
		
	    } else if (type.equalsIgnoreCase("loginmodule")) {
		// "com.x.Login" becomes "com_x_Login".
		id = name.replace('.', '_');
	    }
	}
	return id;
    }
    
    /**
     ** A private method used to inspect the incoming properties,
     ** returning a true or false value indicating whether the named
     ** property is missing or empty (true = invalid).
     **
     ** @param name   The name of the property to inspect.
     ** @param props  The property sheet.
     **/
    private boolean badProp(String name, Properties props) {
	boolean bool = true;
	String val = props.getProperty(name);
	// An empty string counts as missing, the same as an absent key.
	if (val != null && val.length() > 0) {
	    bool = false;
	}
	return bool;
    }
}
