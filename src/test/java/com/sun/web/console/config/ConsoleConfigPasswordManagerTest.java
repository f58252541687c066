/*
 * Checks that ConsoleConfigPasswordManager values written through save(false) and commit are read
 * back by a new manager, and that resetStorePassword re-keys a keytool keystore without disturbing
 * a pending save beside it.
 */
package com.sun.web.console.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Test;

public class ConsoleConfigPasswordManagerTest {

    @Test
    public void valuesSurviveCommitAndANewManagersLoad() throws Exception {
        File dir = Files.createTempDirectory("pswd").toFile();
        String path = new File(dir, ".pswd").getPath();
        ConsoleConfigPasswordManager mgr = new ConsoleConfigPasswordManager(path);
        // The file does not exist yet, so load here starts from an empty store.
        mgr.load();
        mgr.setValue("admin_pswd", "secret");
        mgr.setValue("keystore_pswd", "other");
        // save(false) leaves a .pswd.tmp that commit then makes the real file.
        mgr.save(false);
        assertTrue(new File(dir, ".pswd.tmp").exists());
        mgr.commit();

        ConsoleConfigPasswordManager again = new ConsoleConfigPasswordManager(path);
        again.load();
        assertEquals("secret", again.getValue("admin_pswd"));
        assertEquals("other", again.getValue("keystore_pswd"));
        // An alias never set reads as null, and only the two set aliases are listed.
        assertNull(again.getValue("truststore_pswd"));
        assertEquals(2, again.getAliasNames().length);
    }

    @Test
    public void resetStorePasswordReKeysAKeytoolKeystore() throws Exception {
        File dir = Files.createTempDirectory("ks").toFile();
        String ks = new File(dir, "keystore.jks").getPath();
        // keytool is taken from the running JRE so the keystore format matches what KeyStore can
        // load.
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        assertEquals(0, ConsoleConfigUtil.createJKSCertificate(keytool, "webconsole", ks, "RSA",
            "oldpass"));
        // a password store beside it with a save not yet committed keeps its own temp file
        ConsoleConfigPasswordManager mgr =
            new ConsoleConfigPasswordManager(new File(dir, ".pswd").getPath());
        mgr.load();
        mgr.setValue("admin_pswd", "pending");
        mgr.save(false);

        // The re-key runs between save and commit; the value still reaching the store afterwards
        // shows the pending temp file was untouched.
        ConsoleConfigPasswordManager.resetStorePassword(ks, "oldpass", "newpass");
        mgr.commit();
        ConsoleConfigPasswordManager again =
            new ConsoleConfigPasswordManager(new File(dir, ".pswd").getPath());
        again.load();
        assertEquals("pending", again.getValue("admin_pswd"));
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(ks)) {
            // Both the store and the webconsole key now open with the new password.
            store.load(in, "newpass".toCharArray());
        }
        assertTrue(store.getKey("webconsole", "newpass".toCharArray()) != null);
        try {
            // The old password no longer opens the store, and resetStorePassword reports that as
            // ConsoleConfigException.
            ConsoleConfigPasswordManager.resetStorePassword(ks, "oldpass", "x");
            fail("the old password still opens the store");
        } catch (ConsoleConfigException expected) {
        }
    }
}
