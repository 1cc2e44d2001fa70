/*
 * Locks one package version on one platform through a cache entry whose path comes from that pair
 * alone. PackageVersionEntry takes this lock shared before its own lock, and each lock call here
 * also refreshes the locked file's modification time.
 */
package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Lock class that locks a particular version of a package for a platform.
 */
class PackageVersionLock extends CacheEntry {
    
    public PackageVersionLock(File newRoot,
                              PackageFullVersion newPV,
                              Platform newPlatform) {
        super(newRoot);
        setPath(createPath(newPV, newPlatform).toString());
    }
    
    protected synchronized void lock (boolean shared, PrintWriter logWriter)
        throws IOException
    {
        super.lock(shared, logWriter);
        
        File file = getFile();
        // Cleanup orders entries by lastModified and skips one whose time changed once it holds
        // the lock, so touching here marks the file as recently used. A missing file is skipped,
        // but a failed touch is an error.
        if (file.exists() && !file.setLastModified(System.currentTimeMillis())) {
            throw new RuntimeException("Failed to update utime of "
                                       + file.getAbsolutePath());
        }
    }
}
