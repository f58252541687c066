package com.sun.web.console.config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Salted one-way password hashes for the admin login file: the text is the seed, a '$' and the
 * hex SHA-256 digest of seed and password, so it holds no ':'.
 */
public class ConsoleConfigModule51 {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 8 random bytes give a 16-character hex seed.
     */
    public String get51Seed() {
        byte[] seed = new byte[8];
        RANDOM.nextBytes(seed);
        return toHex(seed);
    }

    /**
     * The digest covers the UTF-8 seed text followed by the password. A 16-character seed gives 16
     * + 1 + 64 = 81 characters. The same seed and password always give the same text, so a check
     * hashes again with the stored seed.
     */
    public String get51Format(String seed, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(seed.getBytes(StandardCharsets.UTF_8));
            md.update(password.getBytes(StandardCharsets.UTF_8));
            return seed + "$" + toHex(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The mask keeps negative bytes to two digits: -1 gives "ff".
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }
}
