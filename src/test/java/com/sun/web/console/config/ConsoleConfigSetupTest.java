/*
 * Runs ConsoleConfigSetup against a temporary instance: setupConfiguration creates the prereg and
 * regcache folders and service.properties, setupPasswords fills the password store, and
 * destroyConfiguration removes the console folder.
 */
package com.sun.web.console.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class ConsoleConfigSetupTest {

    @Test
    public void setupCopiesTemplatesStoresPasswordsAndDestroyRemovesThem() throws Exception {
        TestInstance inst = new TestInstance();
        // The port is set before setup so it is written to service.properties and read back by
        // getEnvProperties.
        inst.env.setProperty("console_httpport", "16080");
        ConsoleConfigSetup setup = new ConsoleConfigSetup(inst.env);
        setup.setupConfiguration();
        assertTrue(inst.file("console/prereg/console").isDirectory());
        assertTrue(inst.file("console/prereg/legacy").isDirectory());
        assertTrue(inst.file("console/regcache").isDirectory());
        Properties svc = ConsoleConfigUtil.loadProperties(
            inst.file("console/service.properties").getPath());
        assertEquals("16080", svc.getProperty("console_httpport"));
        // The environment rebuilt from the base and instance name must agree with the one setup
        // was given.
        Properties env = ConsoleConfigUtil.getEnvProperties(inst.base.getPath(), "console");
        assertEquals(inst.env.getProperty("container_home"), env.getProperty("container_home"));
        assertEquals("16080", env.getProperty("console_httpport"));

        // The arguments are the admin name, then the admin, keystore and truststore passwords,
        // checked in that order below.
        setup.setupPasswords("boss", "p1", "p2", "p3");
        ConsoleConfigPasswordManager mgr =
            new ConsoleConfigPasswordManager(inst.file("console/.pswd").getPath());
        mgr.load();
        assertEquals("boss", mgr.getValue("admin_name"));
        assertEquals("p1", mgr.getValue("admin_pswd"));
        assertEquals("p2", mgr.getValue("keystore_pswd"));
        assertEquals("p3", mgr.getValue("truststore_pswd"));

        setup.destroyConfiguration(true);
        assertFalse(inst.file("console").exists());
    }
}
