/*
 * Stand-in for the console's native services library, which is not among these sources. It does
 * the permission work that the configuration tool asks of it with java.nio.
 */
package com.sun.management.services.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

public class CCServiceLibrary {

    /**
     * Makes a file readable and writable by its owner alone (and by the owner's group when
     * groupAccess), owned by user where this process may hand it over.
     */
    public static void makeFilePrivate(String path, String user, boolean groupAccess) {
        Path p = Paths.get(path);
        try {
            Files.setPosixFilePermissions(p,
                PosixFilePermissions.fromString(groupAccess ? "rw-rw----" : "rw-------"));
        } catch (Exception ex) {
            System.err.println("Cannot set permissions of " + path + ": " + ex.getMessage());
        }
        if (user != null && !user.equals(System.getProperty("user.name"))) {
            try {
                UserPrincipal owner =
                    p.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(user);
                Files.setOwner(p, owner);
            } catch (Exception ex) {
                // only root may give a file away; the file stays with this user
            }
        }
    }

    /** Adds execute permission for everyone who may read the file. */
    public static void makeFileExecutable(String path) {
        Path p = Paths.get(path);
        try {
            Set perms = Files.getPosixFilePermissions(p);
            if (perms.contains(PosixFilePermission.OWNER_READ)) {
                perms.add(PosixFilePermission.OWNER_EXECUTE);
            }
            if (perms.contains(PosixFilePermission.GROUP_READ)) {
                perms.add(PosixFilePermission.GROUP_EXECUTE);
            }
            if (perms.contains(PosixFilePermission.OTHERS_READ)) {
                perms.add(PosixFilePermission.OTHERS_EXECUTE);
            }
            Files.setPosixFilePermissions(p, perms);
        } catch (Exception ex) {
            System.err.println("Cannot make " + path + " executable: " + ex.getMessage());
        }
    }
}
