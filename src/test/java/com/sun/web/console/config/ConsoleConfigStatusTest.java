/*
 * Checks that ConsoleConfigStatus saves each step and the user name as it is set, so a second
 * status over the same environment reads them back, and that a missing console_conf fails in the
 * constructor.
 */
package com.sun.web.console.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

public class ConsoleConfigStatusTest {

    @Test
    public void stepsAreKeptAndReloadedByANewStatus() throws Exception {
        TestInstance inst = new TestInstance();
        ConsoleConfigStatus status = new ConsoleConfigStatus(inst.env);
        // A step never set reads as UNDEFINED.
        assertEquals(ConsoleConfigStatus.UNDEFINED, status.getSubdirsStatus());
        assertTrue(status.setSubdirsComplete());
        assertTrue(status.setContainerInit());
        assertTrue(status.setUserName("webuser"));

        // Nothing is saved explicitly, so the new status seeing the values shows each setter wrote
        // status.properties itself.
        ConsoleConfigStatus again = new ConsoleConfigStatus(inst.env);
        assertTrue(again.isSubdirsComplete());
        assertFalse(again.isContainerComplete());
        // INIT is recorded as its own state and does not count as complete.
        assertEquals(ConsoleConfigStatus.INIT, again.getContainerStatus());
        assertEquals("webuser", again.getUserName());
        assertTrue(inst.file("console/status.properties").exists());
    }

    @Test
    public void missingConfigBaseFailsWithDriverErr06() {
        // Only console_instance is set, so the constructor has no configuration base and must name
        // console_conf in its message.
        Properties env = new Properties();
        env.setProperty("console_instance", "console");
        try {
            new ConsoleConfigStatus(env);
            fail();
        } catch (ConsoleConfigException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("console_conf"));
        }
    }
}
