/*
 * Caches the generic-flavor (source) archive of a package version on one platform. The path has no
 * component part, and the archive is fetched through the locator's source reader using the
 * extension read from the table of contents.
 */
package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.locator.ComponentLocator;
import com.amazon.brazil.pkgcacher.locator.ComponentReader;

import java.io.File;

class SourceEntry extends ComponentTarEntry {
   

    /**
     * @see ComponentTarEntry#ComponentTarEntry(File, PackageFullVersion, Platform, Flavor, String, String)
     */
    public SourceEntry(File root,
                       PackageFullVersion newPV,
                       Platform newPlatform,
                       Flavor newFlavor,
                       String extension) {
        // The superclass is given a null component, and then the path is set again from the
        // version, platform and flavor alone, so the source archive gets a single location with no
        // component part.
        super(root, newPV, newPlatform, newFlavor, null, extension);
        setPath(createPath(newPV, newPlatform, newFlavor, null).toString());
    }

    
    /**
     * Returns a reader for the generic flavor component of the package.
     */
    public ComponentReader getComponentReader (ComponentLocator pclsCaller) {
        // The platform is passed by its enum name. The extension is the value
        // cachePackageComponents found under "generic-flavor" in the table of contents.
        return pclsCaller.getSourceReader(getPackageFullVersion().getName(),
                                                         getPackageFullVersion().getFullVersion(),
                                                         getPlatform().name(),
                                                         getFileExtension());
    }

    /**
     * This text is used in logs and messages. It shows the full version, flavor and platform but
     * not the package name.
     */
    public String toString () {
        return new StringBuilder()
            .append("Package Version: ").append(getPackageFullVersion().getFullVersion())
            .append("-")
            .append("Flavor: ").append(getFlavor())
            .append("-")
            .append("Platform: ").append(getPlatform())
            .toString();
    }
}
