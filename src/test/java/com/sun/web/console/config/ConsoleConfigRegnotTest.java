/*
 * Exercises ConsoleConfigRegnot over a temporary prereg folder: writing, reading, listing, bulk
 * loading and removing notifications, per-type validation and id derivation, plus a store and load
 * round trip of SectionedProperties. sheet builds a notification from type, app name, id and extra
 * key and value pairs, which every test uses as input.
 */
package com.sun.web.console.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class ConsoleConfigRegnotTest {

    /**
     * kv holds alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Properties sheet(String type, String app, String id, String... kv) {
        Properties p = new Properties();
        p.setProperty("type", type);
        p.setProperty("appname", app);
        p.setProperty("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    @Test
    public void writeReadLoadAllAndRemove() throws Exception {
        File dir = Files.createTempDirectory("prereg").toFile();
        ConsoleConfigRegnot regnot = new ConsoleConfigRegnot(dir.getPath());
        regnot.write(sheet("webapp", "app1", "web1", "context", "web1", "location", "/w"));
        regnot.write(sheet("jar", "app2", "lib_x", "location", "/lib/x.jar"));
        assertTrue(regnot.exists("app1", "web1"));
        // Ids come from every app folder in no set order, so they are sorted before comparing.
        String[] ids = regnot.listAllIds();
        Arrays.sort(ids);
        assertArrayEquals(new String[] {"lib_x", "web1"}, ids);

        // read adds the file's path as notification and its modification time as timestamp to what
        // was written.
        Properties p = regnot.read("app1", "web1");
        assertEquals("app1", p.getProperty("appname"));
        assertEquals("web1", p.getProperty("id"));
        assertEquals(new File(dir, "app1/web1.reg").getPath(), p.getProperty("notification"));
        assertEquals(Long.toString(new File(dir, "app1/web1.reg").lastModified()),
            p.getProperty("timestamp"));

        // a file that fails validation is skipped by loadAll
        Files.write(new File(dir, "app2/bad.reg").toPath(), "type=jar\n".getBytes());
        // loadAll keys each section as type-app-id, so app1's web1 becomes "webapp-app1-web1".
        SectionedProperties all = regnot.loadAll();
        assertTrue(all.containsKey("webapp-app1-web1"));
        assertEquals("/lib/x.jar", all.getProperty("jar-app2-lib_x", "location"));
        assertFalse(all.containsKey("jar-app2-bad"));

        regnot.remove("app1", "web1");
        assertFalse(regnot.exists("app1", "web1"));
        // Returning from the catch passes the test; reaching the throw means the removed file was
        // still read.
        try {
            regnot.read("app1", "web1");
        } catch (FileNotFoundException expected) {
            return;
        }
        throw new AssertionError("removed notification still read");
    }

    @Test
    public void validateAppliesEachTypesRules() {
        // The path is never read here, since only validate is called.
        ConsoleConfigRegnot regnot = new ConsoleConfigRegnot("unused");
        // A webapp needs context and location, a jar a non-empty location, and every sheet a known
        // type and non-empty app name.
        assertTrue(regnot.validate(sheet("webapp", "a", "w", "context", "w", "location", "/w")));
        assertFalse(regnot.validate(sheet("webapp", "a", "w", "location", "/w")));
        assertFalse(regnot.validate(sheet("jar", "a", "j", "location", "")));
        assertFalse(regnot.validate(sheet("other", "a", "o")));
        assertFalse(regnot.validate(sheet("jar", "", "j", "location", "/x.jar")));
        Properties lm = sheet("loginmodule", "a", "l", "class", "c", "behavior", "required",
            "service", "s");
        assertTrue(regnot.validate(lm));
        // validate fills in a missing loginmodule order as "0", changing the sheet it is given.
        assertEquals("0", lm.getProperty("order"));
        // A loginmodule without service fails.
        assertFalse(regnot.validate(sheet("loginmodule", "a", "l", "class", "c",
            "behavior", "required")));
    }

    @Test
    public void getIdDerivesIdsPerType() {
        // A webapp id is the name itself; "/opt/lib/x.jar" loses its leading slash and extension
        // and becomes "opt_lib_x"; a class name has its dots turned to underscores.
        assertEquals("myapp", ConsoleConfigRegnot.getId("webapp", "myapp"));
        assertEquals("opt_lib_x", ConsoleConfigRegnot.getId("jar", "/opt/lib/x.jar"));
        assertEquals("com_x_Login", ConsoleConfigRegnot.getId("loginmodule", "com.x.Login"));
        // An unknown type or a null value gives null.
        assertNull(ConsoleConfigRegnot.getId("other", "x"));
        assertNull(ConsoleConfigRegnot.getId("jar", null));
    }

    @Test
    public void sectionedPropertiesSurviveStoreAndLoad() throws Exception {
        SectionedProperties sp = new SectionedProperties();
        // The backslash, space and equals sign check that store escapes what load then reads back
        // unchanged.
        sp.setBlock("jar-a-1", sheet("jar", "a", "1", "location", "C:\\x y=z.jar"));
        sp.setBlock("webapp-a-w", sheet("webapp", "a", "w"));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        sp.store(out, "header");
        SectionedProperties back = new SectionedProperties();
        back.load(new java.io.ByteArrayInputStream(out.toByteArray()));
        assertEquals("C:\\x y=z.jar", back.getProperty("jar-a-1", "location"));
        // select keeps only sections whose key starts with the prefix.
        SectionedProperties jars = back.select("jar-");
        assertTrue(jars.containsKey("jar-a-1"));
        assertFalse(jars.containsKey("webapp-a-w"));
    }
}
