package com.sun.web.console.config;

import com.sun.management.services.common.CCServiceLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

/**
 * Class used to manage SunWebConsole passwords
 *
 */
public class ConsoleConfigPasswordManager {

    // Password key alias names
    public static final String ADMIN_NAME_ALIAS    = "admin_name";
    public static final String ADMIN_PSWD_ALIAS    = "admin_pswd";
    public static final String KEYSTORE_PSWD_ALIAS = "keystore_pswd";
    public static final String TRUSTSTORE_PSWD_ALIAS = "truststore_pswd";

    /**
     * This one string protects both the password keystore and every entry in it.
     */
    private static final String junk = "<master-password>";

    // Type of keystore of passwords
    private static final String PASSWORD_KEYSTORE_TYPE = "JCEKS";

    // Type of keystore required for SSL certificates
    private static final String REGULAR_KEYSTORE_TYPE  = "JKS";

    // file naming parms
    private static final String TEMPFILE     = ".tmp";
    private static final String BACKFILE     = ".bkp";

    // Sync objects
    private static Object ksync = new Object();

    // Members
    private String pksPath   = null;   // path to password keystore
    private KeyStore pks     = null;   // KeyStore object for passwords
    private boolean bLoaded  = false;  // password file loaded?
    private boolean bPending = false;  // changes pending?
    private char[] mp        = null;

    /*
     * Constructor
     *
     * @param keystorePath file path to password keystore
     */
    public ConsoleConfigPasswordManager(String keystorePath) {
        pksPath = keystorePath;
    }

    /**
     * Load the keystore either from disk or into memory, but don't commit it.
     */
    public void load() throws ConsoleConfigException {

        // Loading happens once per instance. Later calls keep the in-memory store even if the file
        // has changed on disk.
        if (bLoaded) return;
        if (pksPath == null) {
            throw new ConsoleConfigException("pass_err_01");
        }

        File fks = new File(pksPath);
        synchronized(ksync) {
            if (fks.exists()) { // load keystore from disk
                pks = loadStore(pksPath, PASSWORD_KEYSTORE_TYPE, junk);
            } else { // load an empty keystore
                pks = newStore(PASSWORD_KEYSTORE_TYPE, junk);
            }
            bLoaded = true;
        }
    }

    /**
     * Save the keystore to a temporary file (and if commit, also to the keystore file)
     */
    public void save(boolean bCommit) throws ConsoleConfigException {

        // If nothing is loaded, save silently does nothing.
        if (!bLoaded) { // something's wrong; but nothing to save
            return;
        }

        synchronized(ksync) {
            saveStore(pks, pksPath, junk);
            // bPending lets commit() rename only after a save by this instance.
            bPending = true;
        }

        if (bCommit) {
            commit();
        }
    }

    /**
     * Commit password changes to disk
     */
    public void commit() throws ConsoleConfigException {

        if (!bLoaded) { // something's wrong; but nothing to save
            return;
        }

        if (bPending) {
            synchronized(ksync) {
                commitStore(pksPath);
                bPending = false;
            }
        }
    }

    /**
     * Create an empty password keystore
     */
    public void create() throws ConsoleConfigException {

        if (bLoaded) return;

        synchronized(ksync) {
            pks = newStore(PASSWORD_KEYSTORE_TYPE, junk);
            bLoaded = true;
        }

        // This writes only the temp file. The keystore file at pksPath is unchanged until
        // commit().
        save(false);  // Write it out so it can be committed later
    }

    /**
     * Get list of alias names in the keystore
     *
     * @return array of alias names
     */
    public String[] getAliasNames() throws ConsoleConfigException {

        if (!bLoaded) { // something's wrong; but nothing to save
            throw new ConsoleConfigException("pass_err_02");
        }

        String[] names = null;
        try {
            // The array is sized from size() and filled in enumeration order. An empty store
            // yields a zero-length array, not null.
            int i = pks.size();
            names = new String[i];
            if (i > 0) {
                int j = 0;
                Enumeration en = pks.aliases();
                while (en.hasMoreElements()) {
                    names[j++] = (String) en.nextElement();
                }
            }
        } catch (Exception ex) {
            throw new ConsoleConfigException("pass_err_02", ex.getLocalizedMessage());
        }
        return names;
    }

    /**
     * Get a value from the keystore
     *
     * @param alias the alias name of the key to be retrieved
     */
    public String getValue (String alias) throws ConsoleConfigException {

        if (!bLoaded) { // something's wrong; but nothing to save
            throw new ConsoleConfigException("pass_err_02");
        }

        String value = null;
        try {
            char[] mp = fixPassword(junk);
            Key key = pks.getKey(alias, mp);
            if (key != null) {
                // The result is null when the alias has no key entry.
                value = new String(key.getEncoded(), "UTF-8");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConsoleConfigException("pass_err_04", alias, ex.getLocalizedMessage());
        }
        return value;
    }

    /**
     * Put a value in the keystore
     *
     * @param alias the alias name of the key to be set
     * @param value the password to be stored
     */
    public void setValue(String alias, String value) throws ConsoleConfigException {

        if (!bLoaded) { // something's wrong; but nothing to save
            throw new ConsoleConfigException("pass_err_02");
        }

        try {
            byte[] bValue = value.getBytes("UTF-8");
            // The value is stored as its raw UTF-8 bytes wrapped as a secret key, and getValue
            // decodes the same bytes back. An empty value makes SecretKeySpec throw, and a null
            // value fails earlier; both are reported as pass_err_05.
            Key key = new SecretKeySpec(bValue, "AES");
            char[] mp = fixPassword(junk);
            pks.setKeyEntry(alias, key, mp, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConsoleConfigException("pass_err_05", alias, ex.getLocalizedMessage());
        }
    }

    /**
     * Remove a value from the keystore
     *
     * @param alias the alias name of the key to be removed
     */
   public void removeValue(String alias) throws ConsoleConfigException {

        if (!bLoaded) { // something's wrong; but nothing to save
            throw new ConsoleConfigException("pass_err_02");
        }

        try {
            pks.deleteEntry(alias);
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "pass_err_06",
                alias,
                ex.getLocalizedMessage()
            );
        }
   }

    /**
     * Write passwords to a temporary text file in the given secure directory.
     *
     * @param securityDir the directory where the file should be written
     * @param params the parameters (name, value pairs) to be written
     * @return the full path of the file
     */
    public String createTempPasswordFile(String securityDir, Map params)
            throws ConsoleConfigException {

        int i = 0;
        // Keys and values must be Strings. Lines follow the map's iteration order, and a null
        // value is written as the text "null".
        String[] lines = new String[params.size()];

        // Set up array of parms to save
        Set keys = params.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            String val = (String)params.get(key);
            lines[i] = key + "=" + val;
            i++;
        }

        // Write the file
        String path = null;
        try {
            File fDir = new File(securityDir);
            // With a null suffix the file ends in ".tmp", and its name starts with ".pswd-". It is
            // created readable by the running user alone, before any value is written.
            File fTmp = Files.createTempFile(fDir.toPath(), ".pswd-", null).toFile();
            path = fTmp.getAbsolutePath();
            ConsoleConfigUtil.writeFile(path, lines);
        } catch(Exception ex) {
            throw new ConsoleConfigException("pass_err_07", ex.getMessage());
        }

        // Try to make things secure
        String user = System.getProperty("user.name");
        CCServiceLibrary.makeFilePrivate(path, user, false);

        return path;
    }

    /**
     * Remove the temporary password file
     *
     * @param filePath filename to remove
     */
    public void removeTempPasswordFile(String filePath) {
        File fPath = new File(filePath);
        if (fPath.exists()) {
            try {
                fPath.delete();
            } catch (Exception ex) {}
        }
    }

    /**
     * Reset the store password
     *
     * @param storePath path to keystore
     * @param oldPass store password to be changed (currently in effect)
     * @param newPass new store password
     */
    public static void resetStorePassword(
        String storePath,
        String oldPass,
        String newPass
    ) throws ConsoleConfigException {

        char[] opw = fixPassword(oldPass);
        char[] npw = fixPassword(newPass);

        // Every entry is copied into a new JKS store. Key entries must use the old store password,
        // because they are read with opw, and they are re-protected with the new one. The result
        // replaces storePath through the same temp-file-then-rename steps.
        KeyStore ks1 = loadStore(storePath, REGULAR_KEYSTORE_TYPE, oldPass);
        KeyStore ks2 = newStore(REGULAR_KEYSTORE_TYPE, newPass);

        try {
            Enumeration en = ks1.aliases();
            while (en.hasMoreElements()) {
                String alias = (String) en.nextElement();
                if (ks1.isCertificateEntry(alias)) {
                    Certificate cert = ks1.getCertificate(alias);
                    ks2.setCertificateEntry(alias, cert);
                }
                else if (ks1.isKeyEntry(alias)) {
                    Key key = ks1.getKey(alias, opw);
                    Certificate[] certs = ks1.getCertificateChain(alias);
                    ks2.setKeyEntry(alias, key, npw, certs);
                } else {
                    // Entries of any other type are not copied into the new store.
                    System.out.println("Unknown keystore entry type: " + alias);
                }
            }
            saveStore(ks2, storePath, newPass);
            commitStore(storePath);
        } catch (Exception ex) {
            throw new ConsoleConfigException(
                "pass_err_08",
                storePath,
                ex.getLocalizedMessage()
            );
        }
    }

    /**
     * Converts a passed string to a char array (for password)
     */
    private static char[] fixPassword (String password) {
        // A null password throws NullPointerException here.
        char[] cp = new char[password.length()];
        password.getChars(0, password.length(), cp, 0);
        return cp;
    }

    /*
     * Loads a keystore from disk to memory
     *
     * @param path pathname of keystore to be loaded
     * @param type keystore type
     * @param pswd keystore password
     * @return loaded keystore object
     */
    private static KeyStore loadStore(String path, String type, String pswd)
            throws
            ConsoleConfigException {

        KeyStore ks = null;
        FileInputStream fis = null;
        ConsoleConfigException cex = null;

        try {
            ks = KeyStore.getInstance(type);
            fis = new FileInputStream(path);
            ks.load(fis, fixPassword(pswd));
        } catch (Exception ex) {
            cex = new ConsoleConfigException(
                "pass_err_09",
                path,
                ex.getLocalizedMessage()
            );
        }

        // The stream is closed before any collected error is thrown.
        if (fis != null) {
            try {
                fis.close();
            } catch (Exception ex) {}
        }
        if (cex != null) throw cex;
        return ks;
    }

    /**
     * Creates a new empty keystore
     *
     * @param type keystore type
     * @param pswd keystore password
     * @return loaded keystore object
     */
    private static KeyStore newStore(String type, String pswd) 
            throws ConsoleConfigException {

        KeyStore ks = null;
        ConsoleConfigException cex = null;

        try {
            ks = KeyStore.getInstance(type);
            // Loading from a null stream initializes an empty keystore; a KeyStore must be loaded
            // before it can be used.
            ks.load(null, fixPassword(pswd));
        } catch (Exception ex) {
            cex = new ConsoleConfigException(
                "pass_err_10",
                ex.getLocalizedMessage()
            );
        }

        if (cex != null) throw cex;
        return ks;
    }

    /**
     * Saves a keystore (type is taken from keystore parm)
     *
     * @param ks the keystore to be saved
     * @param path pathname of the file
     * @param pswd keystore password
     */
    private static void saveStore(KeyStore ks, String path, String pswd)
            throws
            ConsoleConfigException {

        // The temp file is named after the keystore, so "/a/b/ks" uses "/a/b/ks.tmp" and two
        // keystores in one directory never share it.
        File fTmp = new File(path + TEMPFILE);

        FileOutputStream fos = null;
        ConsoleConfigException cex = null;

        try {
            // remove the temp file if it exists
            if (fTmp.exists()) {
                // Any stale temp file is removed before the keystore is written.
                fTmp.delete();
            }
            // get a stream for writing
            fos = new FileOutputStream(fTmp);
            // write out the contents of the keystore
            ks.store(fos, fixPassword(pswd));
            // The stream is closed and nulled inside the try, so the close below runs only after a
            // failure.
            fos.close();
            fos = null;
        } catch (Exception ex) {
            cex = new ConsoleConfigException(
                "pass_err_11",
                path,
                ex.getLocalizedMessage()
            );
        }

        // Close files
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception ex) {}
        }
        if (cex != null) throw cex;

        return;

    }


    /**
     * Commits a keystore by renaming files
     *
     * @param path pathname to direct file
     */
    private static void commitStore(String path)
            throws
            ConsoleConfigException {

        ConsoleConfigException cex = null;
        // Commit order: delete the old backup, move the current file to the backup, then move the
        // temp file into place. If the second rename fails, the previous contents are moved back
        // from the backup file and the commit fails.
        File fBkp = new File(path + BACKFILE);
        File fTmp = new File(path + TEMPFILE);
        File fFil = new File(path);

        try {
            if (fTmp.exists()) {
                if (fFil.exists()) {
                    if (fBkp.exists()) {
                        fBkp.delete();
                    }
                    if (!fFil.renameTo(fBkp)) throw new IOException(path);
                }
                if (!fTmp.renameTo(fFil)) {
                    fBkp.renameTo(fFil);
                    throw new IOException(path);
                }
            }
        } catch (Exception ex) {
            cex = new ConsoleConfigException("Error renaming keystore");
        }

        // If the new file is in place, the backup is no longer needed.
        if (fBkp.exists() && fFil.exists()) {
            try {
                fBkp.delete();
            } catch (Exception ex) {}
        }

        if (cex != null) throw cex;
        return;

    }
}
