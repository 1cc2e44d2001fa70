/*
 * Manages one cache entry below a cache root, using three parallel trees: finished content under
 * "pkg", downloads in progress under "tmp", and lock files under "lck" with a ".LCK" suffix. A
 * subclass builds its relative path with createPath, passes it to setPath, and overrides
 * getComponentReader. That path must be set before any file or lock method is called. cache and
 * delete first take an exclusive lock, then use the tmp copy and a rename, so the pkg path only
 * ever holds a complete entry. Lock files are opened through a static, reference-counted map, so
 * entries in one JVM share one open handle per lock file; close gives the lock up and drops that
 * reference.
 */
package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.locator.ComponentLocator;
import com.amazon.brazil.pkgcacher.locator.ComponentReader;
import com.amazon.brazil.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class representing a given entry in the local package cache. Instances of this class provide the ability to
 * check and manage an entry below a local cache root directory.
 */
class CacheEntry {
    /**
     * Size of the copy buffer used here and by the subclass gunzip code.
     */
    protected static int BUFFER_SIZE = 8192;

    private final File cacheRoot;
    private String relativePath;

    /**
     * lockFile and lock are set together by lock() and cleared together by releaseLock(); a
     * non-null lock means this entry currently holds a lock.
     */
    private File lockFile = null;
    private FileLock lock = null;

    protected static Logger log = Logger.getLogger(CacheEntry.class.getName());


    /**
     * One read-write RandomAccessFile per lock file, shared by all entries in this JVM that lock
     * the same path; refs counts those entries, and the file is closed once the count falls to
     * zero.
     */
    private static class FileRef {
        String path;
        private RandomAccessFile raf;
        private int refs; // ref count

        public FileRef(File file) throws IOException {
            path = file.getPath();

            raf = new RandomAccessFile(file, "rw");
            refs = 1;
        }

        // WARNING: if we expose this fileref for other's to rely on,
        // we need to return an int here!
        public synchronized boolean deref() {
            refs--;
            if (refs == 0) {
                try {
                    raf.close();
                } catch (Throwable ex) {
                    log.log(Level.SEVERE, "Caught in FileRef.deref()", ex);
                }
            }

            return (refs <= 0);
        }

        public synchronized void ref() {
            refs++;
        }

        /**
         * Locks the whole file range, blocking until another process's conflicting lock is gone;
         * if this JVM already holds an overlapping lock on the same channel (two entries locking
         * the same path at once), the library exception becomes an unchecked one.
         */
        public FileLock lock(boolean shared) throws IOException {
            try {
                return raf.getChannel().lock(0, Long.MAX_VALUE, shared);
            } catch (OverlappingFileLockException ex) {
                throw new RuntimeException("Couldn't lock " + path, ex);
            }
        }
    }

    public static class NullFileLockException extends IOException {
        private static final long serialVersionUID = -1412719848189860915L;

        public NullFileLockException(String msg) {
            super(msg);
        }
    }

    /**
     * Keyed by absolute path and only touched from the synchronized static methods below, so the
     * class lock guards it.
     */
    private static Map<File, FileRef> s_fileRefs = new HashMap<File, FileRef>();

    /**
     * Converting to an absolute path makes relative and absolute spellings of one lock file share
     * a FileRef; a new FileRef starts at count 1, and if opening the file fails nothing is stored.
     */
    private synchronized static FileRef addFileRef(File file) throws IOException {
        file = file.getAbsoluteFile();

        FileRef ref = s_fileRefs.get(file);
        if (null != ref) {
            ref.ref();
        } else {
            ref = new FileRef(file);
            s_fileRefs.put(file, ref);
        }

        return ref;
    }

    /**
     * A file with no FileRef is ignored; the map entry is only removed when the last holder lets
     * go.
     */
    private synchronized static void removeFileRef(File file) {
        file = file.getAbsoluteFile();

        FileRef fileRef = s_fileRefs.get(file);
        if (fileRef != null && (fileRef.deref())) {
            s_fileRefs.remove(file);
        }
    }

    protected CacheEntry(File cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    protected void setPath(String relativePath) {
        this.relativePath = relativePath;
    }

    /**
     * Joins platform, package name and full version with the system separator, e.g. platform P,
     * name N, version 1.0 gives "P/N/1.0" on Unix; the builder is returned so the overloads can
     * append more levels.
     */
    protected StringBuilder createPath(PackageFullVersion packageFullVersion, Platform platform) {
        StringBuilder builder = new StringBuilder();
        builder.append(platform.toString()).append(File.separator).append(packageFullVersion.getName())
                .append(File.separator).append(packageFullVersion.getFullVersion());
        return builder;
    }

    protected StringBuilder createPath(PackageFullVersion packageFullVersion, Platform platform, Flavor flavor) {
        return createPath(packageFullVersion, platform).append(File.separator).append(flavor.toString());
    }

    /**
     * A null component falls back to the flavor-level path, so the path stops at the flavor
     * directory.
     */
    protected StringBuilder createPath(PackageFullVersion packageFullVersion, Platform platform, Flavor flavor,
            String component) {
        return component == null ? createPath(packageFullVersion, platform, flavor) : createPath(packageFullVersion,
                platform, flavor).append(File.separator).append(component);

    }

    public File getFile() {
        return new File(this.cacheRoot, "pkg" + File.separator + this.relativePath);
    }

    private File getTempFile() {
        return new File(this.cacheRoot, "tmp" + File.separator + this.relativePath);
    }

    public String getName() {
        return this.relativePath;
    }

    public void sharedLock(PrintWriter logPrinter) throws IOException {
        lock(true, logPrinter);
    }

    public void exclusiveLock(PrintWriter logPrinter) throws IOException {
        lock(false, logPrinter);
    }

    /**
     * Holding the exclusive lock means only one process downloads a given entry; when the entry
     * already exists the method returns early but still holds the lock, which close releases.
     */
    public void cache(PrintWriter logPrinter, ComponentLocator locatorCaller) throws IOException {
        exclusiveLock(logPrinter);

        if (this.getFile().exists()) {
            return;
        }

        ComponentReader reader = getComponentReader(locatorCaller);

        if (reader == null) {
            throw new RuntimeException("No response received from PCLS for Entry " + this.toString()
                    + ". This might indicate underlying service is down or implementation is not correct. Please file a SIM issue with BX-team.");
        }

        // Leftovers from an interrupted download are removed first, because the base download
        // skips a target that already exists.
        if (getTempFile().exists()) {
            IOUtils.deleteFile(getTempFile());
        }

        InputStream byteStream = null;

        try {
            byteStream = reader.getInputStream();

            download(byteStream, getTempFile());
        } finally {
            try {
                if (null != byteStream)
                    byteStream.close();
            } catch (Exception ex) {
                log.warning("Failed to close user agent object: " + ex.getMessage());
            }
        }

        // Under the exclusive lock no one else should create the final path, so finding it here
        // stops the method before the rename.
        if (getFile().exists()) {
            throw new IOException("InvalidLocking: Somehow the '" + getFile() + "' file was created, "
                    + "even though we have an exclusive lock (" + getLock() + ").  Bailing out.");
        }

        // The rename needs the pkg parent directories to exist already.
        mkdirs(getFile().getParentFile());

        // The finished tmp copy is renamed into place, so the pkg path only appears after the
        // download completes.
        if (!getTempFile().renameTo(getFile())) {
            throw new IOException("Unable to rename '" + getTempFile() + "' to '" + getFile() + "'");
        }

        logPrinter.println("cached(" + getName() + ") from " + reader.getUrl().getPath());
    }

    /**
     * The base class has no source; each concrete entry supplies its own reader.
     */
    public ComponentReader getComponentReader(ComponentLocator pclsCaller) {
        throw new UnsupportedOperationException();
    }

    /**
     * The entry is renamed into tmp first so its pkg path vanishes in one step, then the tmp copy
     * is deleted; if the pkg path does not exist the rename fails and an IOException is thrown.
     */
    public void delete(PrintWriter logPrinter) throws IOException {
        exclusiveLock(logPrinter);

        if (getTempFile().exists()) {
            IOUtils.deleteFile(getTempFile());
        }

        mkdirs(getTempFile().getParentFile());

        if (!getFile().renameTo(getTempFile())) {
            throw new IOException("Unable to rename '" + getFile() + "' to '" + getTempFile() + "'");
        }

        logPrinter.println("deleted(" + getName() + ")");

        IOUtils.deleteFile(getTempFile());
    }

    /**
     * Creates the parent directory and skips an existing target; otherwise it copies until read
     * returns -1. The source stream is left open for the caller to close.
     */
    protected void download(InputStream sourceStream, File targetFile) throws IOException {
        File downloadDirectory = targetFile.getParentFile();

        mkdirs(downloadDirectory);

        if (targetFile.exists()) {
            return;
        }

        OutputStream targetStream = null;

        try {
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
                if (null != targetStream)
                    targetStream.close();
            } catch (Exception ex) {
                log.warning("Failed to close output stream: " + ex.getMessage());
            }
        }
    }

    private synchronized FileLock getLock() {
        return this.lock;
    }

    /**
     * Returns the release failure rather than throwing it (null on success); the lock-file
     * reference is dropped even when the release fails.
     */
    public synchronized IOException close(PrintWriter logPrinter) {
        return releaseLock(logPrinter);
    }

    private synchronized IOException releaseLock(PrintWriter logPrinter) {
        IOException ex_release = null;

        if (null != this.lock) {
            try {
                this.lock.release();
            } catch (IOException ex) {
                ex_release = ex;
            }
            this.lock = null;
        }

        if (null != this.lockFile) {
            removeFileRef(this.lockFile);
            this.lockFile = null;
        }

        return ex_release;
    }

    /**
     * A lock already held in the requested mode is a no-op. Switching mode releases the old lock
     * before taking the new one, so another process can take the lock in between.
     */
    protected synchronized void lock(boolean shared, PrintWriter logPrinter) throws IOException {
        if (this.lock != null) {
            if (shared == this.lock.isShared()) {
                return;
            }

            releaseLock(logPrinter);
        }

        this.lockFile = getLockFile();

        // RandomAccessFile creates the lock file itself but not its directories, so these are made
        // first.
        if (!this.lockFile.exists()) {
            mkdirs(this.lockFile.getParentFile());
        }

        // lockFile is stored before the lock is taken, so releaseLock can find the reference to
        // drop.
        this.lock = addFileRef(this.lockFile).lock(shared);
    }

    /**
     * A missing file is ignored; a file that exists but cannot be deleted raises an unchecked
     * exception.
     */
    protected void delete(File file) {
        if (file.exists()) {
            if (!file.delete()) {
                throw new RuntimeException("Couldn't delete file: " + file.getAbsolutePath());
            }
        }
    }

    /**
     * An existing directory is accepted as is; if mkdirs fails the method throws instead of
     * returning false.
     */
    protected void mkdirs(File folderName) {
        if (!folderName.exists()) {
            if (!folderName.mkdirs()) {
                throw new RuntimeException("Couldn't create directory: " + folderName.getAbsolutePath());
            }
        }
    }

    public File getLockFile() {
        return new File(this.cacheRoot, "lck" + File.separator + this.relativePath + ".LCK");
    }

    /**
     * Returns whether the "user.stage" system property is set to beta.
     */
    public Boolean isBetaStage() {
        String userStage = System.getProperty("user.stage");
        if (userStage == null || userStage.length() == 0)
            return false;
        // The value is lowercased before the compare, so "Beta" and "BETA" also count.
        return userStage.toLowerCase().equals("beta");
    }

}
