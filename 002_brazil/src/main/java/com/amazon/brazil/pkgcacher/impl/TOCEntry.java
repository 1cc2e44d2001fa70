package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.locator.ComponentLocator;
import com.amazon.brazil.pkgcacher.locator.ComponentReader;

import java.io.File;

/**
 * A cache entry for the table of contents file of a package version.
 */
class TOCEntry extends PackageVersionEntry {
    
    /**
     * Constructs a new TOCEntry whose file is "S3TOC" under the
     * package version directory for <code>pv</code> and
     * <code>platform</code> in the <code>root</code> directory.
     */
    public TOCEntry(File root,
                    PackageFullVersion newPV,
                    Platform newPlatform)
    {
        super(root, newPV, newPlatform);
        // The TOC sits inside the package version directory, next to the version lock, so it
        // shares that lock's mtime refresh and the cleanup depth.
        setPath(createPath(newPV, newPlatform).append(File.separator).append("S3TOC").toString());
    }

    /**
     * The TOC key carries no flavor, so one TOC covers every flavor of the package version.
     */
    public ComponentReader getComponentReader (ComponentLocator pclsCaller) {
        return pclsCaller.getS3TocReader(getPackageFullVersion().getName(),
                                         getPackageFullVersion().getFullVersion(),
                                         getPlatform().name());
    }

    public String toString () {
        return new StringBuilder()
            .append("Package Version: ").append(getPackageFullVersion().getFullVersion())
            .append("-")
            .append("Platform: ").append(getPlatform())
            .toString();
    }
}
