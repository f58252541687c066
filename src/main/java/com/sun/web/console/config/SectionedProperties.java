/*
 * Reads and writes a file of named blocks, each block parsed and stored by java.util.Properties
 * and held in a TreeMap keyed by name. load cuts the text at each "[name]" line and hands each
 * block's lines to Properties.load; store writes the blocks back in name order, each under its
 * header line. select builds a subset that shares the same Properties objects.
 */
package com.sun.web.console.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Named blocks of properties in one text file. A line "[name]" opens a block; the lines of each
 * block are read and written in java.util.Properties syntax. Blocks are kept sorted by name.
 */
public class SectionedProperties {

    /**
     * ISO-8859-1 is the encoding Properties.load and store use for byte streams, so text passes
     * through unchanged.
     */
    private static final String CHARSET = "ISO-8859-1";
    private static final String EOL = System.getProperty("line.separator");

    private TreeMap blocks = new TreeMap();

    public void load(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, CHARSET));
        String name = null;
        StringBuffer text = new StringBuffer();
        String line;
        while ((line = br.readLine()) != null) {
            String t = line.trim();
            if (t.startsWith("[") && t.endsWith("]")) {
                // Lines before the first header have no block name and are discarded by putText; a
                // repeated name replaces the earlier block.
                putText(name, text);
                // Blanks inside the brackets are trimmed, so "[ web ]" names block "web".
                name = t.substring(1, t.length() - 1).trim();
                text = new StringBuffer();
            } else {
                text.append(line).append('\n');
            }
        }
        putText(name, text);
    }

    private void putText(String name, StringBuffer text) throws IOException {
        if (name == null) {
            return;
        }
        Properties p = new Properties();
        p.load(new ByteArrayInputStream(text.toString().getBytes(CHARSET)));
        blocks.put(name, p);
    }

    public void store(OutputStream out, String header) throws IOException {
        StringBuffer sb = new StringBuffer();
        if (header != null) {
            sb.append('#').append(header).append(EOL);
        }
        Iterator it = blocks.keySet().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            getBlock(name).store(bos, null);
            // drop the date comment that Properties.store writes first
            String body = bos.toString(CHARSET);
            // Cutting at the first '\n' works with either line separator, since both end in it.
            body = body.substring(body.indexOf('\n') + 1);
            sb.append('[').append(name).append(']').append(EOL).append(body);
        }
        out.write(sb.toString().getBytes(CHARSET));
        out.flush();
    }

    public Iterator blockNames() {
        return blocks.keySet().iterator();
    }

    public Properties getBlock(String name) {
        return (Properties) blocks.get(name);
    }

    public void setBlock(String name, Properties props) {
        blocks.put(name, props);
    }

    public void removeBlock(String name) {
        blocks.remove(name);
    }

    public boolean containsKey(String name) {
        return blocks.containsKey(name);
    }

    /** A new set holding the blocks whose names start with prefix. */
    public SectionedProperties select(String prefix) {
        SectionedProperties sp = new SectionedProperties();
        Iterator it = blocks.keySet().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            if (name.startsWith(prefix)) {
                // The same Properties object is shared, so changing a selected block also changes
                // it in this set.
                sp.setBlock(name, getBlock(name));
            }
        }
        return sp;
    }

    public String getProperty(String block, String key) {
        Properties p = getBlock(block);
        // Gives null when the block is missing as well as when the key is.
        return (p == null) ? null : p.getProperty(key);
    }
}
