package com.amazon.brazil.workspace;

import com.amazon.brazil.common.ConfigFile;
import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.DependencyType;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.PackageNameMajorVersion;
import com.amazon.brazil.common.PackageVersion;
import com.amazon.brazil.util.StringUtils;

import java.io.File;
import java.util.Set;

/**
 * This is a package which has been built so it has a build tree with config, components and artifacts
 */
public abstract class BuiltPackageVersion extends PackageVersion
{

  /**
   * Abstract class used to represent a package which was built. If the package is cached from brazil cache then PackageVersion will be a cache package
   * If package is in workspace then it's a workspacePackage
   */
  protected BuiltPackageVersion(String packageName, String majorVersion)
  {
    super(packageName, majorVersion);
  }

  /**
   * Abstract class used to represent a package which was built. If the package is cached from brazil cache then PackageVersion will be a cache package
   * If package is in workspace then it's a workspacePackage
   */
  protected BuiltPackageVersion(String name)
  {
    super(name);
  }

  /**
   * Abstract class used to represent a package which was built. If the package is cached from brazil cache then PackageVersion will be a cache package
   * If package is in workspace then it's a workspacePackage
   */
  protected BuiltPackageVersion(PackageNameMajorVersion nameMajorVersion)
  {
    super(nameMajorVersion);
  }

  /**
   * Gets the parsed config file for this package.
   *
   * @return parsed ConfigFile or null.
   */
  public abstract ConfigFile getConfigFile();

  /**
   * Gets the path to a component path.
   *
   * @return absolute path to the component directory.
   */
  public abstract File getComponentPath(String componentName);

  /**
   * Tries to get the given component path but throws an exception if it's missing.
   *
   * @param remaining text appended to the error message when the component is missing.
   */
  public final File requireComponentPath(String componentName, String remaining)
  {
    // Returns the path or throws, never null; the subclass decides what counts as present.
    File result = getComponentPath(componentName);

    if (null != result) {
      return result;
    }

    // The subclass help text and the caller's remaining text are appended after the standard
    // message, so both should read as trailing sentences.
    throw new RuntimeException("Required component '" + componentName + "' of '" + toString() + "' is missing.  " + requireComponentPathHelp(componentName) + " " + remaining);
  }

  /**
   * Get the path to the subcomponent of this component.
   *
   * @param componentName    the component name containing the subcomponent.
   * @param subcomponentName the name of the subcomponent.
   * @return the path to the subcomponent, or null if it does not exist.
   */
  public final File getSubcomponentPath(String componentName, String subcomponentName)
  {
    // Returns null when the component itself is absent, before any subcomponent is considered.
    File componentPath = getComponentPath(componentName);

    if (null != componentPath) {
      File result = new File(componentPath, subcomponentName);

      // When paths are not validated the subcomponent file is returned whether or not it exists on
      // disk, so callers cannot treat non-null as proof of presence.
      if (shouldValidateComponentPaths()) {
        if(!result.isDirectory()) {
          return null;
        }
      }

      return result;
    }

    return null;
  }

  /**
   * Get the path to an artifact produced by this package.
   *
   * @param componentName        name of the component containing the artifact.  This component must be defined in this package's Config file.
   * @param relativeArtifactPath the relative path to the artifact within the component.
   * @return a File pointing to the artifact, or null if it does not exist.
   */
  public File getArtifactPath(String componentName, String relativeArtifactPath)
  {
    File componentPath = getComponentPath(componentName);
    if (null != componentPath) {
      File result = new File(componentPath, relativeArtifactPath);

      // Validation here checks for a regular file, so a directory at the artifact path counts as
      // missing; without validation any path under the component is returned unchecked.
      if (shouldValidateComponentPaths()) {
        if (!result.isFile()) {
          return null;
        }
      }

      return result;
    }
    return null;
  }

  /**
   * Get the path to a defined artifact produced by this package.
   *
   * @param componentName        name of the component containing the artifact.  This component must be defined in this package's Config file.
   * @param relativeArtifactPath the relative path to the artifact within the component.
   * @return a File pointing to the artifact.
   * @throws RuntimeException if the artifact does not exist.
   */
  public final File requireArtifactPath(String componentName, String relativeArtifactPath)
  {
    File result = getArtifactPath(componentName, relativeArtifactPath);

    if (null != result) {
      return result;
    }

    // The component path is fetched again only for the message; it may print null if the component
    // itself is absent.
    throw new RuntimeException("The package " + this + " declares the artifact "
      + relativeArtifactPath + " in its Config file but it does not have "
      + "this artifact present in its build directory ("
      + getComponentPath(componentName) + ")");
  }

  /**
   * @return All components for this package. Note that no filtering is performed. Users should call getComponentPath(String) for each element
   *         in this list to know if it's a valid component. This can be null if this abstraction can't provide it.
   */
  public abstract Set<String> getComponentNames();

  /**
   * Gets the direct dependency on the given package among the dependencies of the given types.
   *
   * @throws IllegalArgumentException if no such dependency is declared.
   */
  public Dependency getDirectDependency(String packageName, Set<DependencyType> dependencyTypes)
  {
    Dependency dependency = null;
    // Only the first declared dependency with a matching package name is returned, whatever its
    // major version; order comes from getDependencies.
    for (Dependency dep : getDependencies(dependencyTypes)) {
      if (dep.getPackageName().equals(packageName)) {
        dependency = dep;
        break;
      }
    }
    if (dependency == null) {
      // The requested types are joined with " | " purely for the error message, for example "build
      // | runtime".
      final String name = StringUtils.join(" | ", dependencyTypes);
      throw new IllegalArgumentException(getNameMajorVersion().toString()
        + " does not declare a " + name + " dependency on " + packageName);
    }
    return dependency;
  }

  /**
   * Returns the path to the package source.
   */
  public abstract File getSourcePath();


  /**
   * Returns package full version.
   */
  public abstract PackageFullVersion getPackageFullVersion();

  /**
   * Creates a string to help report a missing component path for the implementation.
   *
   * @return as string which is part of a larger error message.
   */
  public abstract String requireComponentPathHelp(String componentName);

  /**
   * Whether or not this abstraction validates component and artifact paths.
   */
  public abstract boolean shouldValidateComponentPaths();

  /**
   * @return True if this particular package provides the given componentName, or always true when component paths are not validated
   */
  public boolean doesProvideComponent(String componentName)
  {
    // Without validation every name is reported as provided, so getComponentNames, which may be
    // null, is only consulted when validating.
    if (shouldValidateComponentPaths()) {
      return getComponentNames().contains(componentName);
    } else {
      return true;
    }
  }

}
