/*
 * Implements the package cacher interface over a fixed local directory tree, without fetching
 * anything. Each package version maps to <cache>/<version>/src for its source and Config file, and
 * to <cache>/<version>/build for components. The component names are the subdirectories of build.
 * The platform and flavor arguments never affect the result.
 */
package com.amazon.brazil.path;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.CachingException;
import com.amazon.brazil.pkgcacher.RemotePackageCacher;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LocalTestWorkspacePackageCacher implements RemotePackageCacher
{
    /**
     * Resolved against the process working directory once, at class load, so the relative path
     * only works when the process starts from the directory containing tst.
     */
    private static final File TEST_CACHE_ROOT =
        new File("tst/com/amazon/brazil/path/testdata/cache").getAbsoluteFile();

    @Override
    public File cachePackageComponents(PackageFullVersion pv, Platform platform, Flavor flavor,
                            Collection<String> components) throws CachingException
    {
        // Returns the whole build directory whatever components are requested, and does not check
        // that it exists.
        return getBuildRoot(pv);
    }

    @Override
    public File cachePackageConfig(PackageFullVersion pv, Platform platform)
        throws CachingException
    {
        return new File(cachePackageSource(pv, platform), "Config");
    }

    @Override
    public File cachePackageSource(PackageFullVersion pv, Platform platform) throws CachingException
    {
        return new File(TEST_CACHE_ROOT, pv.toString() + File.separator + "src");
    }

    @Override
    public Set<String> getPackageComponentNames(PackageFullVersion pv, Platform  platform, Flavor flavor)
        throws CachingException
    {
        File root = getBuildRoot(pv);

        // A missing build directory means no components rather than an error.
        if (!root.exists())
        {
            return Collections.emptySet();
        }

        File[] directories = root.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return file.isDirectory();
            }
        });

        Set<String> components = new HashSet<String>();
        for (File directory : directories)
        {
            components.add(directory.getName());
        }

        return components;
    }

    private File getBuildRoot(PackageFullVersion pv)
    {
        return new File(TEST_CACHE_ROOT, pv.toString() + File.separator + "build");
    }
}
