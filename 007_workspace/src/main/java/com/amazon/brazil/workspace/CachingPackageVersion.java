/*
 * Represents a built package at one fixed full version, platform and flavor whose config file,
 * source tree and component directories are fetched on demand through a RemotePackageCacher. Each
 * getter calls the cacher on first use and keeps the result in a field, and component paths are
 * kept per name in a map. Component lookups and component listing first read the config file,
 * because the flavor handed to the cacher is the requested flavor translated through the config's
 * flavor map. Component paths are validated, so only components that exist on disk after caching
 * are returned.
 */
package com.amazon.brazil.workspace;

import com.amazon.brazil.common.ConfigFile;
import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.RemotePackageCacher;
import com.amazon.brazil.www.NotFoundException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CachingPackageVersion extends BuiltPackageVersion
{
  private final PackageFullVersion fullVersion;
  private final Flavor flavor;
  private final Platform platform;
  private final RemotePackageCacher packageCacher;
  private Set<String> componentNames;
  /**
   * Null means the dependencies were not supplied to the constructor and are read from the config
   * file on first request.
   */
  private Set<Dependency> dependencies;
  /**
   * Build directory returned by the latest component caching call; every cache miss in
   * getComponentPath overwrites it.
   */
  private File buildPath;
  private File sourcePath;
  private ConfigFile config;
  /**
   * Holds only successful lookups; a component that was not found or does not exist is not stored,
   * so a later call asks the cacher again.
   */
  private final Map<String, File> cachedComponentPaths = new HashMap<String, File>();

  public CachingPackageVersion(PackageFullVersion fullVersion, Platform platform, Flavor flavor, RemotePackageCacher packageCacher, Set<Dependency> dependencies)
  {
    super(fullVersion.getPackageNameMajorVersion());
    this.packageCacher = packageCacher;
    this.platform = platform;
    this.flavor = flavor;
    this.fullVersion = fullVersion;
    this.dependencies = dependencies;
  }

  public CachingPackageVersion(PackageFullVersion fullVersion, Platform platform, Flavor flavor, RemotePackageCacher packageCacher)
  {
    this(fullVersion, platform, flavor, packageCacher, null);
  }

  @Override
  public String toString()
  {
    return fullVersion.toString();
  }

  @Override
  public Set<Dependency> getAllDirectDependencies()
  {
    // When no dependency set was passed in, the dependencies are read from the
    // package's config file.
    if(dependencies == null) {
      dependencies = getConfigFile().getDependencies();
    }
    return dependencies;
  }

  @Override
  public File getComponentPath(String componentName)
  {
    if(!cachedComponentPaths.containsKey(componentName)) {
      File component;
      try {
        // A miss caches just this one component; for "lib" the result is the "lib" entry under the
        // returned build directory, kept only if it exists.
        buildPath = packageCacher.cachePackageComponents(fullVersion, platform, getFlavorToCache(), Collections.singleton(componentName));
        component = new File(buildPath, componentName);
        if (!component.exists()) {
          return null;
        }
        cachedComponentPaths.put(componentName, component);
      } catch (NotFoundException e) {
        return null;
      }
    }
    return cachedComponentPaths.get(componentName);

  }

  @Override
  public String requireComponentPathHelp(String componentName)
  {
    return "'" + componentName + "' couldn't be cached for " + fullVersion + ".";
  }

  @Override
  public Set<String> getComponentNames()
  {
    if (componentNames == null) {
      // Wrapped read-only so callers cannot alter the memoized set shared by later calls.
      componentNames = Collections.unmodifiableSet(
        packageCacher.getPackageComponentNames(fullVersion, platform, getFlavorToCache()));
    }
    return componentNames;
  }

  /**
   * Reads the config file, fetching it on first use, and maps the requested flavor through the
   * package's flavor map before any cacher call.
   */
  private Flavor getFlavorToCache()
  {
    return getConfigFile().getFlavorMap().mapFlavor(flavor);
  }

  @Override
  public File getSourcePath()
  {
    if (sourcePath == null) {
      sourcePath = packageCacher.cachePackageSource(fullVersion, platform);
    }
    return sourcePath;
  }

  @Override
  public ConfigFile getConfigFile()
  {
    if (config == null) {
      File file = packageCacher.cachePackageConfig(fullVersion, platform);
      config = new ConfigFile(file);
    }
    return config;
  }

  @Override
  public PackageFullVersion getPackageFullVersion()
  {
    return fullVersion;
  }

  /**
   * Always true, so subcomponent and artifact lookups check the filesystem and
   * doesProvideComponent consults getComponentNames.
   */
  @Override
  public boolean shouldValidateComponentPaths()
  {
    return true;
  }

}
