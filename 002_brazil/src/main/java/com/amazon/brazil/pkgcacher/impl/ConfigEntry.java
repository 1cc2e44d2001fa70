package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.locator.ComponentLocator;
import com.amazon.brazil.pkgcacher.locator.ComponentReader;

import java.io.File;

/**
 * Defines a specific entry within a package cache, representing the config for a specific
 * <code>PackageFullVersion</code> instance.
 *
 * For more details, see javadocs for <code>CacheEntry</code>
 *
 * @see com.amazon.brazil.pkgcacher.impl.CacheEntry
 */
class ConfigEntry extends PackageVersionEntry {

    /**
     * The path is "<platform>/<package>/<full version>/Config", a sibling of the flavor
     * directories of the same version.
     */
    public ConfigEntry(File cacheRoot, PackageFullVersion packageFullVersion, Platform platform) {
        super(cacheRoot, packageFullVersion, platform);
        setPath(createPath(packageFullVersion, platform).append(File.separator).append("Config").toString());
    }

    @Override
    public ComponentReader getComponentReader(ComponentLocator pclsCaller) {
        // Config has no flavor or component, so only the name, version and platform enum name are
        // sent.
        return pclsCaller.getConfigReader(getPackageFullVersion().getName(), getPackageFullVersion().getFullVersion(),
                getPlatform().name());
    }

    @Override
    public String toString() {
        return "Package Version: " + getPackageFullVersion().getFullVersion() + "-" +
                "Platform: " + getPlatform();
    }

}
