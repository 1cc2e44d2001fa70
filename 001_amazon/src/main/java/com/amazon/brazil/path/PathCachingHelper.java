package com.amazon.brazil.path;

import com.amazon.brazil.path.recipe.Config;
import com.amazon.brazil.util.IOUtils;
import com.amazon.brazil.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A dumb cache for paths created by PathProcessor.
 */
class PathCachingHelper<T> {

    private static final Logger log = Logger.getLogger(PathCachingHelper.class.getName());

    /**
     * The NUL character separates file paths in the dependency cache, since it cannot occur inside
     * a path.
     */
    private final static String DELIMITER = "\0";

    // Cache file names are a hash followed by a truncated prefix of the
    // readable name, so they stay within this length.
    private static final int MAX_FILENAME_LENGTH = 64;

    private final BrazilPath bp;
    private final List<DependencyGraphRoot> roots;
    private boolean excludeRootPackage;
    private final Recipe<T> recipe;
    private final String extra;

    public PathCachingHelper(BrazilPath bp, List<DependencyGraphRoot> roots, boolean excludeRootPackage, Recipe<T> recipe, String extra) {
        this.bp = bp;
        this.roots = roots;
        this.recipe = recipe;
        this.excludeRootPackage = excludeRootPackage;
        this.extra = extra;
    }

    public T getCachedPath() {
        // A missing or stale dependency cache is rewritten before returning null, so the caller
        // rebuilds the path and a later call can reuse it.
        if(!isDependencyCacheValid()) {
            try {
                writeDependenciesCache();
            } catch (IOException e) {
                // simply log and return null if it cannot be cached.
                log.warning("Unable to write dependency cache to disk: " + e.getMessage());
            }
            // Returns null even when the rewrite succeeds, because any path cache on disk may
            // predate the new dependency list.
            return null;
        }

        final File pathCache = getPathCache();

        if (pathCache.exists()) {
            // A path cache older than the dependency cache was built from an earlier graph and is
            // ignored.
            if (pathCache.lastModified() >= getDependencyCache().lastModified()) {
                FileInputStream fileStream = null;
                ObjectInputStream stream = null;
                try {
                    fileStream = new FileInputStream(pathCache);
                    stream = new ObjectInputStream(fileStream);
                    // The cast is unchecked; a file holding another type fails only where the
                    // caller uses the result.
                    return (T) stream.readObject();
                } catch (ClassNotFoundException e) {
                    log.warning("Unable to deserialize cached path from file, " + pathCache + ": " + e.getMessage());
                } catch (IOException e) {
                    log.warning("Unable to read cached path from disk: " + e.getMessage());
                } finally {
                    // closes the file also when an empty or cut file fails the stream's header
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        return null;
    }

    public void cachePath(T value) {
        File pathCache = getPathCache();

        String pathName = pathCache.getName();

        ObjectOutputStream oos = null;

        // Unlike write failures, a directory that cannot be created throws instead of being
        // logged.
        if (!pathCache.getParentFile().exists() && !pathCache.getParentFile().mkdirs()) {
            throw new RuntimeException("Couldn't create directory: " + pathCache.getParentFile().getAbsolutePath());
        }

        try {
            oos = new ObjectOutputStream(new FileOutputStream(pathCache));
            oos.writeObject(value);
        } catch (IOException e) {
            // simply log if it could not be cached.
            log.warning("Unable to cache path, " + pathName + ", to disk: " + e.getMessage());
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    protected static File getPathCacheDir(BrazilPath bp) {
        return new File(bp.packageVersion.getBuildPath(),
                IOUtils.catdir("private", "tmp", "brazil-path", "path-cache"));
    }

    /**
     * Writes to the filesystem the list of files that the packages in this
     * graph depend on.  The cache is then used to tell if any of the
     * dependencies have changed on disk since we last made this graph.
     */
    private void writeDependenciesCache() throws IOException {
        final File depCache = getDependencyCache();
        PrintWriter writer = null;
        // The dependency list is computed before the file is opened, so a failure here leaves any
        // previous cache file in place.
        final String contents = StringUtils.join(DELIMITER,getPathDependencies());
        if (!depCache.getParentFile().exists() && !depCache.getParentFile().mkdirs()) {
            throw new RuntimeException("Couldn't create directory: " + depCache.getParentFile().getAbsolutePath());
        }

        try {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(depCache), "UTF-8"));
            writer.print(contents);
        } finally {
            if(writer != null) {
                writer.close();
            }
        }
    }

    private boolean isDependencyCacheValid() {
        final File depCache = getDependencyCache();
        if(depCache.exists()) {
            final String fileString;
            try {
                // An empty file would split into one empty path, so it is rejected below rather
                // than trusted.
                fileString = IOUtils.slurp(depCache); // cache file should NEVER be empty
            } catch (IOException e) {
                log.warning("Unable to read cached " + depCache + ": " + e.getMessage());
                return false;
            }
            if (fileString.length() == 0) {
                log.warning("Ignoring empty dependency closure cache " + depCache);
                return false;
            }
            long cacheLastModified = depCache.lastModified();
            Set<String> changedPaths = new HashSet<String>();
            for (String file : fileString.split(DELIMITER)) {
                // A missing file reports a lastModified of 0, so a deleted dependency never
                // invalidates the cache by itself.
                long fileLastModified = new File(file).lastModified();
                // don't return here; just remember their names so that we can emit
                // a message about ALL the files that changed all at once.
                if (fileLastModified > cacheLastModified) {
                    changedPaths.add(file);
                }
            }
            if(changedPaths.size() > 0) {
                // A change to the build root alone is left out of the log message, but it still
                // invalidates the cache.
                changedPaths.remove(bp.packageVersion.getBuildPath().getPath());
                if (changedPaths.size() > 0) {
                    log.fine("Invalidating cached paths associated with the " + depCache.getName() +
                            " path closure because '" + StringUtils.join(", ", changedPaths) + "' changed");
                }
                return false;
            }
            return true;
        }
        return false;
    }

    private List<String> getPathDependencies() {
        // Always create the path using the simple Config recipe to get all graph files.
        Config recipe = new Config();

        final List<String> files = recipe.createPath(bp.generateContext(roots, false, recipe, null));
        // Closures that leave the root package out drop it from the graph, so the roots' own
        // files are added here.
        for (DependencyGraphRoot root : roots) {
            files.addAll(recipe.pathGenerator(root.getPackageVersion(), null));
        }
        return files;
    }

    private StringBuilder getBaseFileName() {
        StringBuilder fileName = new StringBuilder();
        Iterator<DependencyGraphRoot> iter = roots.iterator();

        while(iter.hasNext()) {
            fileName.append(iter.next().toString());
            if (iter.hasNext()) {
                fileName.append("_");
            }
        }

        // Paths with and without the root package are cached under different names.
        if(excludeRootPackage) {
            fileName.append("_excluderoot");
        }

        return fileName;
    }

    private File getPathCache() {
        final StringBuilder fileName = getBaseFileName();
        fileName.append("_");
        fileName.append(recipe.getName());
        if (extra != null) {
            fileName.append("_");
            fileName.append(extra);
        }
        // The recipe name and extra part are included only in the path cache name, so every recipe
        // for the same roots shares one dependency cache.
        return new File(getPathCacheDir(bp), hashedPath(fileName.toString()));
    }

    private File getDependencyCache() {
        StringBuilder graphName = getBaseFileName();
        graphName.append(".deps");
        return new File(getPathCacheDir(bp), graphName.toString());
    }

    private String hashedPath(String path) {
        // Eight hex digits, a dash and at most 55 characters of the name make 64; for example
        // "a_b_config" becomes its hash, "-", then "a_b_config".
        return String.format("%08x", path.hashCode()) +
                "-" + path.substring(0, Math.min(path.length(), MAX_FILENAME_LENGTH - 9));
    }
}
