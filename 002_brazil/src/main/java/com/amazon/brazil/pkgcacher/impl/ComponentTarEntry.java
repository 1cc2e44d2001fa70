/*
 * Replaces the single-file download with unpacking a tar stream, gunzipped first when the
 * extension is "tgz", into the entry's directory. Each entry name must start with the strip prefix
 * (the component, or the flavor when there is none), and that prefix is cut off. Entries, and
 * symbolic link targets, that would land outside the target directory are skipped with a warning.
 * After the tar is read, a compress log at the top of the unpacked tree, if present, lists the
 * files to restore and each one's format; without a log, every unpacked file ending in ".gz" is
 * gunzipped beside itself. The flavor, component and extension are kept so subclasses can build
 * their reader requests.
 */
package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.tar.TarEntry;
import com.amazon.brazil.tar.TarInputStream;
import com.amazon.brazil.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.harmony.pack200.Pack200Exception;
import org.apache.commons.compress.harmony.unpack200.Archive;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract implementation more specific than that of
 * <code>PackageVersionEntry</code>, unpacking a tar archive into the cache.
 *
 * @see com.amazon.brazil.pkgcacher.impl.PackageVersionEntry
 */
public abstract class ComponentTarEntry extends PackageVersionEntry {

    /**
     * Defaults to "tar"; only "tgz" changes how the stream is decoded.
     */
    private String extension;
    private final String stripPrefix;
    private final Flavor flavor;
    private final String component;

    public ComponentTarEntry(File cacheRoot, PackageFullVersion packageFullVersion, Platform platform, Flavor flavor,
            String component, String extension) {
        super(cacheRoot, packageFullVersion, platform);
        this.flavor = flavor;

        // Without a component the flavor becomes the prefix, so flavor must be non-null in that
        // case.
        if (null != component) {
            this.stripPrefix = component;
        } else {
            this.stripPrefix = flavor.toString();
        }

        this.extension = null == extension ? "tar" : extension;
        this.component = component;
    }

    /**
     * Here targetFile is the tmp directory, and each tar entry is written beneath it rather than
     * to it.
     */
    @Override
    protected void download(InputStream sourceStream, File targetFile) throws IOException {
        TarInputStream tarStream;
        if ("tgz".equals(extension)) {
            tarStream = new TarInputStream(new GZIPInputStream(sourceStream));
        } else {
            tarStream = new TarInputStream(sourceStream);
        }

        List<File> filesToGunzip = new LinkedList<File>();

        try {
            TarEntry next;

            // downloadEntry returns null for skipped entries, so only files actually written can
            // be queued for gunzip.
            while ((next = tarStream.getNextEntry()) != null) {
                File file = downloadEntry(tarStream, targetFile, next);
                if (file != null) {
                    if (file.getName().endsWith(".gz")) {
                        filesToGunzip.add(file);
                    }
                }
            }
        } finally {
            tarStream.close();
        }

        // The compress log is deleted before decompression, so it never stays in the cached entry;
        // when it exists, the ".gz" list gathered above is not used.
        File compressLogFile = new File(targetFile, "brazil-compress-log");
        if (compressLogFile.isFile()) {
            Map<File, String> compressLog = parseCompressLog(compressLogFile);

            delete(compressLogFile);

            decompressComponent(compressLog);
        } else {
            gunzipFiles(filesToGunzip);
        }

    }

    /**
     * For files the prefix has no trailing slash, e.g. prefix "c" and entry "c/bin/x" leave
     * "/bin/x", which File joins under the target; for a directory "c/" the prefix becomes "c/",
     * leaving "", which is the target itself.
     */
    private File downloadEntry(InputStream sourceStream, File targetFile, TarEntry next) throws IOException {
        String name = next.getName();

        String adjustedStripPrefix = stripPrefix;

        if (next.isDirectory()) {
            adjustedStripPrefix += "/";
        }

        if (!name.startsWith(adjustedStripPrefix)) {
            log.warning("Invalid archive (" + getName() + ") contains '" + name
                    + "', but expected it to begin with '" + stripPrefix + "'");
            return null;
        }

        name = name.substring(adjustedStripPrefix.length(), name.length());
        name = name.replace("/", File.separator);

        try {
            File f = new File(targetFile, name);

            // entries, and the targets of symbolic links, must stay inside the target directory,
            // with the links already unpacked resolved
            Path root = targetFile.getCanonicalFile().toPath();
            // Canonical paths resolve links unpacked earlier, and a link target is resolved
            // against the link's own parent, e.g. a link "a/l" pointing to "../../x" resolves
            // above the target and is skipped.
            if (!f.getCanonicalFile().toPath().startsWith(root) || (next.getLinkFlag() == TarConstants.LF_SYMLINK
                    && !f.getParentFile().toPath().resolve(next.getLinkName()).toFile().getCanonicalFile().toPath()
                            .startsWith(root))) {
                log.warning("Invalid archive (" + getName() + ") contains '" + name
                        + "', which points outside of '" + targetFile + "'");
                return null;
            }

            if (next.isDirectory()) {
                mkdirs(f);
            } else if (next.getLinkFlag() == TarConstants.LF_SYMLINK) { // symbolic link ('2')

                File parent = f.getParentFile();
                mkdirs(parent);

                // The link is created with the name stored in the archive, not the resolved path
                // checked above.
                IOUtils.symlink(next.getLinkName(), f);
            } else {

                // The base download copies to end-of-entry without closing the tar stream, so the
                // loop can go on to the next entry; an existing file is kept as is.
                super.download(sourceStream, f);

                // modify the permissions after the file has been downloaded.
                String octalPermString = Integer.toOctalString(next.getMode() & 01755);
                // The mask keeps the sticky bit, full owner bits and only read/execute for group
                // and others, e.g. mode 0666 gives "644" and 0777 gives "755".
                IOUtils.chmod(octalPermString, f);
            }
            return f;
        } catch (Exception e) {

            // Failures whose messages match these two Windows file-name errors are skipped after
            // printing the trace; any other failure aborts the unpack as an unchecked exception.
            if (e.getMessage() != null
                    && (e.getMessage().contains("The filename, directory name, or volume label syntax is incorrect") ||
                            e.getMessage().contains("The parameter is incorrect"))) {
                e.printStackTrace();
                return null;
            }
            throw new RuntimeException("Exception when untarring '" + name + "'", e);
        }
    }

    /**
     * Each listed file is renamed to a temporary name in its own directory, then decoded back to
     * its original path, and the helper deletes the temporary copy. An unknown format throws, and
     * files already handled stay decoded.
     */
    private void decompressComponent(Map<File, String> compressLog) throws IOException {
        for (Map.Entry<File, String> entry : compressLog.entrySet()) {
            File tempFile = moveAside(entry.getKey());
            File targetFile = entry.getKey();

            if ("pack200".equals(entry.getValue())) {
                unpack200File(tempFile, targetFile);
            } else if ("gzip".equals(entry.getValue())) {
                gunzipFile(tempFile, targetFile);
            } else {
                throw new IOException("Unknown format '" + entry.getValue() + "' for path '" + entry.getKey() + "'; "
                        + "you probably need a newer version of BrazilPackageCacher.");
            }
        }
    }

    private void gunzipFiles(List<File> filesToGunzip) throws IOException {
        for (File compressedFile : filesToGunzip) {
            // The regex strips a trailing ".gz", e.g. "a.tar.gz" becomes "a.tar"; when that file
            // already exists the compressed one is left in place.
            File decompressedFile = new File(compressedFile.getAbsolutePath().replaceFirst(".gz$", ""));

            if (decompressedFile.exists()) {
                continue;
            }

            gunzipFile(compressedFile, decompressedFile);
        }
    }

    /**
     * The source is deleted only after both streams close without an exception escaping; if
     * decoding fails, the source remains.
     */
    private void gunzipFile(File sourceFile, File targetFile) throws IOException {
        InputStream sourceStream = null;
        OutputStream targetStream = null;

        try {
            sourceStream = new FileInputStream(sourceFile); // closed below even if its gzip header is bad
            sourceStream = new GZIPInputStream(sourceStream);
            targetStream = new FileOutputStream(targetFile);

            byte[] buff = new byte[BUFFER_SIZE];

            while (true) {
                int len = sourceStream.read(buff);
                if (len < 0) {
                    break;
                }

                targetStream.write(buff, 0, len);
            }
        } finally {
            try {
                if (sourceStream != null)
                    sourceStream.close();
            } catch (Exception ex) {
                log.warning("Failed to close input stream: " + ex.getMessage());
            }
            try {
                if (targetStream != null)
                    targetStream.close();
            } catch (Exception ex) {
                log.warning("Failed to close output stream: " + ex.getMessage());
            }
        }

        IOUtils.deleteFile(sourceFile);
    }

    /**
     * The pack200 reader writes a jar to targetFile; its failures are turned into IOException, and
     * the log file and source are removed afterwards.
     */
    private void unpack200File(File sourceFile, File targetFile) throws IOException {
        JarOutputStream targetStream = null;
        // Without a log file of its own, the unpacker logs to System.out and closes it.
        File logFile = File.createTempFile("unpack200", ".log");
        try {
            targetStream = new JarOutputStream(new FileOutputStream(targetFile));

            Archive unpacker = new Archive(new FileInputStream(sourceFile), targetStream);
            unpacker.setLogFile(logFile.getPath());

            unpacker.unpack();
        } catch (Pack200Exception e) {
            throw new IOException("Failed to unpack '" + sourceFile + "'", e);
        } finally {
            if (targetStream != null) {
                targetStream.close();
            }
            IOUtils.deleteFile(logFile);
        }

        IOUtils.deleteFile(sourceFile);
    }

    /**
     * Expects an object whose "compressed-files" maps paths, relative to the log's directory and
     * using "/", to objects with a "format" string. Each normalized path must stay under that
     * directory, and any JSON error is reported as IOException.
     */
    private static Map<File, String> parseCompressLog(File compressLogFile) throws IOException {
        Map<File, String> compressLog = new HashMap<File, String>();

        try {
            JSONObject jsonLog = new JSONObject(IOUtils.slurp(compressLogFile));

            JSONObject compressedFiles = (JSONObject)jsonLog.get("compressed-files");

            for (Iterator it = compressedFiles.keys(); it.hasNext();) {
                String key = (String)it.next();

                File baseDir = compressLogFile.getParentFile();
                File compressedFile = new File(baseDir, convertUnixSeparatorsToSystem(key));

                if (!compressedFile.toPath().toAbsolutePath().normalize()
                        .startsWith(baseDir.toPath().toAbsolutePath().normalize())) {
                    throw new IOException("The compress log '" + compressLogFile + "' contains '" + key
                            + "', which points outside of '" + baseDir + "'");
                }

                compressLog.put(compressedFile,
                        (String)((JSONObject)compressedFiles.get(key)).get("format"));
            }
        } catch (JSONException e) {
            throw new IOException("Unable to parse the compress log '" + compressLogFile + "'");
        }
        return compressLog;
    }

    private static File moveAside(File file) throws IOException {
        // The temp file is created in the same directory to reserve a unique name on the same
        // filesystem; it is deleted right away so renameTo finds no existing target.
        File tempFile = File.createTempFile("pack", "jar", file.getParentFile());

        IOUtils.deleteFile(tempFile);

        if (!file.renameTo(tempFile)) {
            throw new IOException("Unable to rename '" + file + "' to '" + tempFile + "'");
        }

        return tempFile;
    }

    private static String convertUnixSeparatorsToSystem(String path) {
        // Only a backslash-separated system needs converting; elsewhere the key is used unchanged.
        if (File.separatorChar == '\\')
            return path.replace('/', '\\');
        return path;
    }

    protected Flavor getFlavor() {
        return this.flavor;
    }

    protected String getFileExtension() {
        return this.extension;
    }

    protected String getComponent() {
        return this.component;
    }
}
