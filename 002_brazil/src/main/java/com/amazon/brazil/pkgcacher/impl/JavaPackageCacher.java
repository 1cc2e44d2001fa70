package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.CachingException;
import com.amazon.brazil.pkgcacher.RemotePackageCacher;
import com.amazon.brazil.pkgcacher.locator.ComponentLocator;
import com.amazon.brazil.www.NetworkLocalityService;
import com.amazon.brazil.www.UserAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>JavaPackageCacher</code> implements a packageCacher
 * service that will locate and store package files within a filesystem
 * rooted in a cache root directory.
 */
public class JavaPackageCacher implements RemotePackageCacher {
    
    /**
     * Appending log whose every line is stamped with the time in milliseconds and the JVM runtime
     * name, so entries written by several processes sharing one cache root can be told apart.
     */
    private static class CacheLog extends PrintWriter {
        private final String jvmName;
        public CacheLog(File file) throws IOException {
            super(new OutputStreamWriter(new FileOutputStream(file, true),
                                         "UTF-8"));
            jvmName = ManagementFactory.getRuntimeMXBean().getName();
        }
        @Override
        public void println(String msg) {
            // Flushed after each line so that a crash or another process reading the log sees
            // every message written so far.
            super.println(System.currentTimeMillis() + ": " + jvmName + " " + msg);
            flush();
        }
    }
    private static Logger log = Logger.getLogger(JavaPackageCacher.class.getName());

    private File              root;
    private CacheLog          cacheLog;    
    private ComponentLocator   componentLocator;
    private UserAgent         ua;

    public JavaPackageCacher() {
        this(null, null);
    }

    public JavaPackageCacher(File newRoot, ComponentLocator newPclService) {
        this(newRoot, newPclService, null);
    }

    public JavaPackageCacher(File newRoot, UserAgent newUa, URL newEndPoint){
        this(newRoot, new S3ComponentLocator(newUa, newEndPoint), newUa);
    }

    /**
     * The root is resolved first because both the cache log and the s3proxy.config lookup in
     * getEndpoint read it; the endpoint from that file overrides whatever locator is passed in.
     */
    public JavaPackageCacher(File newRoot,
                             ComponentLocator newPclService, UserAgent newUa) {
        // Set default if null root provided
        if (null == newRoot) {
            StringBuilder sb = new StringBuilder();
            sb.append(System.getProperty("user.home"));
            sb.append(File.separator);
            sb.append("brazil-cache");
            newRoot = new File(sb.toString());
            // Create directory if doesn't exist
            if (!newRoot.exists()) {                
                // mkdirs also creates missing parents; it returns false when the directory could
                // not be made, so construction stops here rather than failing later on the log
                // file.
                if (!newRoot.mkdirs()) {
                    throw new RuntimeException("Couldn't create directory: " +
                                               newRoot.getAbsolutePath());
                }
            }
        }
        
        // Applies to a caller-supplied root as well as the default; the root must already exist,
        // since only the default directory is ever created.
        if (null != newRoot && (!newRoot.canWrite() || !newRoot.isDirectory())) {
            throw new IllegalArgumentException("'" + newRoot + 
                                               "' must be a writable directory");
        }
        
        // The log is opened in append mode, so reusing a root keeps the earlier history.
        try {
            cacheLog = new CacheLog(new File(newRoot, "cache.log"));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        

        root     = newRoot;
        ua       = (newUa != null) ? newUa : new UserAgent();

        // getEndpoint reads getCacheRoot(), so root must be assigned above before this call.
        URL overrideEndPoint;
        try {
            overrideEndPoint = getEndpoint();
        } catch (RuntimeException e) {
            cacheLog.close(); // no cacher is made, so nothing else closes its log
            throw e;
        }

        if (newPclService != null) {
            componentLocator = newPclService;
            if (overrideEndPoint != null)
                componentLocator.setEndpoint(overrideEndPoint);
        } else {
            componentLocator = new S3ComponentLocator(ua, overrideEndPoint);
        }        
    }
    
    public File getCacheRoot() {
        return root;
    }    

    public UserAgent getUserAgent() {
        return ua;
    }    

    public ComponentLocator getComponentLocator() {
        return componentLocator;
    }

    public URL getEndpoint() {
        NetworkLocalityService nls = new NetworkLocalityService(ua);
        File s3proxyConfig = new File(getCacheRoot(), "s3proxy.config");
        Map<InetAddress, URL> addresses = new HashMap<InetAddress, URL>();

        if (s3proxyConfig.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(s3proxyConfig), "UTF-8"));
                
                for (;;) {
                    String line = reader.readLine();
                    if (null == line) {
                        break;
                    }
                    line = line.trim();
                    if (line.length() == 0 || line.charAt(0) == '#') {
                        continue;
                    }
                    // Replace extra slashes and/or other data at end of line (keep sane)
                    line = line.replaceFirst("/+(s3proxy)?/*$", "");
                    // Keyed by resolved address, so two lines naming the same host keep only the
                    // later URL; a host that cannot be resolved aborts the whole read.
                    put(addresses, new URL(line + "/s3proxy/"));
                }
            } catch (IOException ex) {
                throw new RuntimeException("Exception when reading '"
                                           + s3proxyConfig + "'", ex);
            } finally {
                if (reader != null) {
                    try { reader.close(); } catch (IOException ex) { ; }
                }
            }
            
            if (addresses.keySet().size() == 0) {
                return null;
            } else {
                // Shuffled before sorting so that proxies at equal distance are not always picked
                // in file order, which spreads load across them.
                InetAddress[] orderedAddresses = addresses.keySet().toArray(new InetAddress[addresses.size()]);
                Collections.shuffle(Arrays.asList(orderedAddresses));
                orderedAddresses = nls.sortByNearest(orderedAddresses);
                return addresses.get(orderedAddresses[0]);
            }
        } else {
            return null;
        }
    }
    
    /**
     * Resolves the host through DNS now; an unknown host turns into an unchecked exception.
     */
    private static void put(Map<InetAddress, URL> map, URL url) {
        try {
            map.put(InetAddress.getByName(url.getHost()), url);
        } catch (UnknownHostException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the location of the configuration files for the given package;
     * calls must lock the returned File until they have completely read from it,
     * and must not rely on the file to exist after unlocking it
     *
     * @param pv The fully qualified version of the package desired
     * @param platform The target platform for the configuration
     * @return the location of the configuration files for the desired package
     * @throws CachingException when a package could not be cached for any reason and an exception is thrown
     *
     * @throws IllegalArgumentException if pv or platform are null
     */
    public File cachePackageConfig(PackageFullVersion pv, Platform platform)
        throws CachingException
    {
        if (null == pv) {
            throw new IllegalArgumentException("package version must not be null");
        }
        if (null == platform) {
            throw new IllegalArgumentException("platform must not be null when trying to cache '" +
                                               pv + "'");
        }

        return cache(new ConfigEntry(getCacheRoot(), pv, platform));
    }
    
    /**
     * Returns the location of the specified components for the given package.
     * Calls must lock the returned File until they have completely read from it,
     * and must not rely on the file to exist after unlocking it
     *
     * @param pv The fully qualified version of the package desired
     * @param platform The target platform for the component
     * @param flavor The flavor of the component
     * @param components The set of components required
     * @return the location of the specified components for the given package
     * @throws CachingException when a package could not be cached for any reason and an exception is thrown
     *
     * @throws IllegalArgumentException if pv, platform, flavor or components are null
     */
    public File cachePackageComponents(PackageFullVersion pv,
                                       Platform platform,
                                       Flavor flavor,
                                       Collection<String> components)
        throws CachingException
    {
        if (null == pv) {
            throw new IllegalArgumentException("package version must not be null");
        }
        if (null == platform) {
            throw new IllegalArgumentException("platform must not be null when trying to cache '" +
                                               pv + "'");
        }
        if (null == flavor) {
            throw new IllegalArgumentException("flavor must not be null when trying to cache '" +
                                               pv + "'");
        }
        if (null == components) {
            throw new IllegalArgumentException("components must not be null when trying to cache '" +
                                               pv + "'");
        }


        // Stays null when components is empty and the flavor is not generic. Otherwise it is the
        // parent directory of the last component cached.
        File result = null;
        Map<String, String> componentExtensionMap = getPackageComponentNameMap(pv, platform, flavor);
        // The generic flavor is cached as a single source archive, and the components collection
        // is ignored.
        if (Flavor.GENERIC_FLAVOR.equals(flavor)) {
            result = cache(new SourceEntry(getCacheRoot(), pv, platform,
                                           flavor,
                                           componentExtensionMap.get("generic-flavor")));
        } else {
            for (String component : components) {
                if (null == component) {
                    throw new IllegalArgumentException("components must not contain null elements when trying to cache '" +
                                                       pv + "'");
                }
                result = cache(new ComponentEntry(getCacheRoot(), pv, platform, flavor, component, componentExtensionMap.get(component))).getParentFile();
            }
        }
        return result;
    }
    
    /**
     * Returns the location of the package source; calls must lock the returned
     * File until they have completely read from it, and must not rely on the
     * file to exist after unlocking it.
     *
     * @param pv The fully qualified version of the package desired
     * @param platform The target platform for the component
     * @return the location of the package source
     * @throws CachingException when a package could not be cached for any reason and an exception is thrown
     *
     * @throws IllegalArgumentException if pv or platform are null
     */
    public File cachePackageSource(PackageFullVersion pv, Platform platform) throws CachingException {
        // The generic entry's directory is returned with "src" appended; the "src" element of the
        // collection is not used to choose the path.
        return new File(cachePackageComponents(pv, platform, Flavor.GENERIC_FLAVOR, Collections.singleton("src")),
                        "src");
    }
    
    /**
     * Load the set of components available for the given <code>pv</code>,
     * using the TOC for the given package.
     *
     * @param pv The fully qualified version of the package desired
     * @param platform The target platform for the component
     * @param flavor The flavor of the component
     * @return the set of components available for the given PackageFullVersion
     * @throws CachingException when a package could not be cached for any reason and an exception is thrown
     */
    public Set<String> getPackageComponentNames(PackageFullVersion pv, 
                                                Platform platform,
                                                Flavor flavor)
        throws CachingException
    {
        return getPackageComponentNameMap(pv, platform, flavor).keySet();
    }
    

    private Map<String, String> getPackageComponentNameMap(PackageFullVersion pv, 
                                                           Platform platform,
                                                           Flavor flavor)
        throws CachingException
    {
        // The TOC is cached, downloading it if needed, before it is parsed, so each call may touch
        // the network the first time.
        File file = cache(new TOCEntry(getCacheRoot(), pv, platform));
        try {
            StringBuilder prefix = new StringBuilder();
            prefix.append(pv.toString());
            prefix.append("-");
            prefix.append(platform.toString());
            prefix.append("-");
            // For the generic flavor the prefix stops after the platform, so the TOC line
            // "<pv>-<platform>-generic-flavor.tgz" yields key "generic-flavor" with extension
            // "tgz". The value is null when the TOC has no such line.
            if (Flavor.GENERIC_FLAVOR.equals(flavor)) {
                Map<String, String> map = parseComponents(file, prefix.toString());
                return Collections.singletonMap(Flavor.GENERIC_FLAVOR.toString(),
                                                map.get(Flavor.GENERIC_FLAVOR.toString()));
            }
            prefix.append(flavor.toString());
            prefix.append("-");
            return parseComponents(file, prefix.toString());
        } catch (Exception ex) {
            throw new RuntimeException("Exception when parsing component names in "
                                       + file, ex);
        }
    }


    /**
     * Orders cache entries by modification time, oldest first, with the file path breaking ties so
     * that a TreeSet keeps distinct files that share an mtime.
     */
    private static class PackageMtime implements Comparable<PackageMtime> {
        
        private Long mtime;
        private File   file;

        public PackageMtime(File newFile, long newMtime) {
            file  = newFile;
            mtime = newMtime;
        }

        public long getMtime() {
            return mtime;
        }

        public File getFile() {
            return file;
        }

        public int compareTo(PackageMtime pm) {
            if (null == pm) {
                return 1;
            }
            int result = mtime.compareTo(pm.getMtime());
            if (0 != result) {
                return result;
            }
            return getFile().compareTo(pm.getFile());
        }
        
        public boolean equals(Object other) {
            if (other instanceof PackageMtime) {
                PackageMtime rhs = (PackageMtime) other;

                if (mtime.equals(rhs.getMtime()) &&
                    getFile().equals(rhs.getFile())) {
                        return true;
                }
            }
            return false;
        }

        public int hashCode() {
            return 47 * (mtime.hashCode() + file.hashCode());
        }
    }

    public static interface IsEnough {
        /**
         * @return <code>true</code> if enough cleanup has been performed,
         * <code>false</code> otherwise.
         */
        boolean isEnough();
    }

    /**
     * Purges the least recently modified package entries from the cache,
     * oldest first, as long as they are older than the given expiration age
     * and until <code>isEnough</code> reports that enough has been removed.
     *
     * @param expire The time in seconds that elapsed time, since last modified,
     * must exceed for the data to be purged.
     *
     * @param isEnough an instance of the interface {@link
     * com.amazon.brazil.pkgcacher.impl.JavaPackageCacher.IsEnough} that will
     * indicate, when true is returned, if enough cleanup into cache has been
     * performed.
     */
    public void cleanupCache (int expire, JavaPackageCacher.IsEnough isEnough) {
        // expire is in seconds; with expire 3600 any entry modified more than one hour ago can be
        // purged.
        long expireTime = System.currentTimeMillis() - expire * 1000L;

        //
        // Sort the entries three directory levels below <root>/pkg
        // according to their modification time
        //
        SortedSet<PackageMtime> mtimes = new TreeSet<PackageMtime>();
        try {
            addPackageMtimes(mtimes, new File(getCacheRoot(), "pkg"), 3);
            // Since the set is sorted oldest first, the first entry that is too new means every
            // later entry is too new as well.
            for (PackageMtime pkgMtime : mtimes) {
                if (pkgMtime.getMtime() > expireTime) {
                    log.fine("All remaining files are newer than " + expireTime);
                    break;
                }
                File file = pkgMtime.getFile();
                CacheEntry entry = new CacheEntry(getCacheRoot());
                entry.setPath(getFileName(3, file));
                assert file.equals(entry.getFile()) : "CacheEntry should compute the same path";
                // The exclusive lock waits for readers holding shared locks before the entry is
                // deleted.
                entry.exclusiveLock(cacheLog);
                try {
                    // If the entry was touched after it was scanned (by a reader or a download),
                    // it is skipped rather than deleted.
                    if (file.lastModified() != pkgMtime.getMtime()) {
                        log.fine("mtime change: " + entry.getName());
                        continue;
                    }
                    entry.delete(cacheLog);
                    // isEnough is checked only after a deletion, so a cleanup with nothing expired
                    // never calls it.
                    if (isEnough.isEnough()) {
                        break;
                    }
                } finally {
                    IOException ex = entry.close(cacheLog);
                    if (null != ex) {
                        log.log(Level.WARNING, "Error closing cache entry " + entry.getName(), ex);
                    }
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException("Exception when cleaning the cache rooted in "
                                       + getCacheRoot(), ex);
        }
    }

    /**
     * depth 1 collects the direct children of dir; each higher depth recurses one directory
     * further. A directory that cannot be listed is logged and skipped.
     */
    private void addPackageMtimes(SortedSet<PackageMtime> m, File dir, int depth) {
        File[] files = dir.listFiles();
        if (null == files) {
            log.info("Unable to list files '" + dir + "'");
            return;
        }
        for (File file : files) {
            if (depth <= 1) {
                m.add(new PackageMtime(file, file.lastModified()));
            } else {
                addPackageMtimes(m, file, depth-1);
            }
        }
    }

    /**
     * Rebuilds the last numDirs path elements relative to the cache root; with numDirs 3 the path
     * a/b/c/d gives "b/c/d".
     */
    private String getFileName(int numDirs, File file) {
        return ((numDirs > 1)
                ? getFileName(numDirs-1, file.getParentFile()) + File.separator
                : "") +
            file.getName();
    }
    
    public void close () {
        cacheLog.close();
    }

    /**
     * Keeps only lines starting with prefix and ending in .tar or .tgz, maps the part in between
     * to its extension, and drops "build-logs". A duplicate key keeps the last line.
     */
    private Map<String, String> parseComponents(File file, String prefix)
        throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        Map<String, String> result = new HashMap<String, String>();
        try {
            for (;;) {
                String line = in.readLine();
                if (null == line) {
                    break;
                }
                if (line.startsWith(prefix)) {
                    String key = null;
                    String extension = null;
                    if (line.endsWith(".tar")) {
                        key = line.substring(prefix.length(),
                                             line.length() - ".tar".length());
                        extension = "tar";
                    } else if (line.endsWith(".tgz")) {
                        key = line.substring(prefix.length(),
                                             line.length() - ".tgz".length());
                        extension = "tgz";
                    }
                    if (key != null && ! key.equals("build-logs")) {
                        result.put(key, extension);
                    }
                }
            }
        } finally {
            in.close();
        }
        return result;
    }

    /**
     * The interned lock-file path serialises threads of this JVM on the same entry, while the file
     * lock covers other processes. The entry is downloaded only if its file is missing when the
     * shared lock is held.
     */
    private File cache(CacheEntry entry) {
        synchronized (entry.getLockFile().getAbsolutePath().intern()) {
            try {
                entry.sharedLock(cacheLog);
                if (!entry.getFile().exists()) {
                    log.info("Caching " + entry.getName());
                    entry.cache(cacheLog, getComponentLocator());
                }
            } catch (IOException ex) {
                throw new RuntimeException("Error when caching " + entry.getName(),
                                           ex);
            } finally {
                IOException ex = entry.close(cacheLog);
                if (null != ex) {
                    log.log(Level.WARNING, "Error closing cache entry " + entry.getName(), ex);
                }
            }
            // The lock is already released here, so callers must lock the returned file
            // themselves, as the public methods document.
            return entry.getFile();
        }
    }
}
