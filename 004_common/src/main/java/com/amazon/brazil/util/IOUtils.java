package com.amazon.brazil.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class IOUtils {

    /**
     * Joins path parts with the file separator, e.g. ("a", "b/", "c") gives "a/b/c".
     */
    public static String catdir(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // A separator goes only between parts, and not after a part that already ends in one.
            // A later part's leading separator is kept, so ("a", "/b") gives "a//b". An empty
            // first part adds nothing, so ("", "b") gives "b".
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != File.separatorChar) {
                sb.append(File.separatorChar);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static String slurp(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Deletes a file, or a directory with everything below it; symbolic links are removed, not
     * followed. A missing file is no error.
     */
    public static void deleteFile(File file) throws IOException {
        // The link check comes first, so a link to a directory removes only the link and never the
        // target's contents.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error. deleteIfExists then fails if the directory
            // is still not empty.
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        Files.deleteIfExists(file.toPath());
    }

    public static void symlink(String target, File link) throws IOException {
        Files.createSymbolicLink(link.toPath(), Paths.get(target));
    }

    /**
     * @param octalMode e.g. "755"
     */
    public static void chmod(String octalMode, File file) throws IOException {
        // Bit i of the mode selects bits[i], lowest bit first. "755" sets owner read, write and
        // execute, and group and others read and execute. Bits above 0777 are ignored, and a
        // non-octal digit throws NumberFormatException.
        int mode = Integer.parseInt(octalMode, 8);
        PosixFilePermission[] bits = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < bits.length; i++) {
            if ((mode & (1 << i)) != 0) {
                permissions.add(bits[i]);
            }
        }
        Files.setPosixFilePermissions(file.toPath(), permissions);
    }

    /**
     * @return the nearest directory at or above dir that holds a file of the given name
     */
    public static File findupFile(File dir, String name) throws FileNotFoundException {
        // The search starts from the absolute, normalized dir, so ".." parts are resolved by name,
        // not through links.
        for (File d = abspath(dir); d != null; d = d.getParentFile()) {
            if (new File(d, name).exists()) {
                return d;
            }
        }
        throw new FileNotFoundException("No " + name + " found at or above " + dir);
    }

    /**
     * @return true if child is parent or lies below it
     */
    public static boolean isSubDir(File parent, File child) {
        // Path.startsWith compares whole name elements, so /a/bc is not below /a/b. Both paths are
        // normalized, but symbolic links are not resolved.
        return abspath(child).toPath().startsWith(abspath(parent).toPath());
    }

    public static File abspath(File file) {
        return file == null ? null : file.getAbsoluteFile().toPath().normalize().toFile();
    }

    /**
     * @return every file and directory below dir, depth first; symbolic links are not followed
     */
    public static List<File> recursiveListFiles(File dir) {
        List<File> result = new ArrayList<File>();
        // A plain file or an unreadable directory yields null here and contributes nothing.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Each directory is listed before its own contents.
                result.add(child);
                if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
                    result.addAll(recursiveListFiles(child));
                }
            }
        }
        return result;
    }
}
