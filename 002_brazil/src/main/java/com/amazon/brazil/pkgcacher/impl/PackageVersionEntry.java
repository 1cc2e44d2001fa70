package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

class PackageVersionEntry extends CacheEntry {
    
    
    private PackageVersionLock     pvLock;
    private PackageFullVersion     pv;
    private Platform               platform;
          
    /**
     * Constructs a new PackageVersionEntry which, whenever it is locked,
     * also holds a shared lock on the package version for the platform.
     *
     * @param root the parent directory of the package version file
     * @param pv the PackageFullVersion of the package
     * @param platform the Platform of the package
     */
    public PackageVersionEntry(File root, PackageFullVersion pv, Platform platform){
        super(root);
        this.pv = pv;
        this.platform = platform;
        this.pvLock = new PackageVersionLock(root, pv, platform);
    }
    
    /**
     * Both locks are always released; the entry's own close error takes precedence over the
     * package-version lock error.
     */
    public synchronized IOException close (PrintWriter logWriter) {
        IOException ex = super.close(logWriter);
        IOException pvLockEx = pvLock.close(logWriter);
        
        if (null == ex) {
            return pvLockEx;
        }
        return ex;

    }

    /**
     * The package-version lock is taken before the entry lock. Because it is always shared, many
     * entries of one version can be held at once, and its mtime is refreshed so cleanup sees the
     * version as recently used.
     */
    protected synchronized void lock (boolean shared,
                                         PrintWriter logWriter)
        throws IOException
    {
        pvLock.sharedLock(logWriter);
        super.lock(shared, logWriter);
    }
    
    protected PackageFullVersion getPackageFullVersion() {
        return this.pv;
    }
    
    protected Platform getPlatform() {
        return this.platform;
    }
}
