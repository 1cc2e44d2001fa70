package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.locator.ComponentLocator;
import com.amazon.brazil.pkgcacher.locator.ComponentReader;

import java.io.File;

/**
 * Defines a specific entry within a the local package cache, representing a given component of the specified
 * <code>Flavor</code> for a given <code>PackageFullVersion</code> instance.
 *
 * For more details, see javadocs for <code>CacheEntry</code>
 *
 * @see com.amazon.brazil.pkgcacher.impl.CacheEntry
 */
class ComponentEntry extends ComponentTarEntry {

    /**
     * The cache path ends with the component, or with the flavor when component is null.
     */
    public ComponentEntry(File cacheRoot, PackageFullVersion packageFullVersion, Platform platform, Flavor flavor,
            String component, String extension) {
        super(cacheRoot, packageFullVersion, platform, flavor, component, extension);
        setPath(createPath(packageFullVersion, platform, flavor, component).toString());
    }

    @Override
    public ComponentReader getComponentReader(ComponentLocator locatorCaller) {

        // The platform is passed by its enum name here, while the cache path uses its toString.
        return locatorCaller.getComponentReader(getPackageFullVersion().getName(),
                getPackageFullVersion().getFullVersion(), getPlatform().name(), getFlavor().toString(), getComponent(),
                getFileExtension());
    }

    @Override
    public String toString() {
        // Shown in the error raised by cache when no reader comes back.
        return "Package Version: " + getPackageFullVersion().getFullVersion() + "-" + "Flavor: " + getFlavor() + "-"
                + "Platform: " + getPlatform() + "-" + "Component: " + getComponent();
    }

}
