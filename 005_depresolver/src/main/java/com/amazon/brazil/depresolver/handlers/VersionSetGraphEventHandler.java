package com.amazon.brazil.depresolver.handlers;

import com.amazon.brazil.common.DependencyType;

/**
 * A generic event handler interface which is used to create the package deps map.
 */
public interface VersionSetGraphEventHandler {
    /**
     * Callback when a package is added.
     *
     * @param packageName  package name
     * @param majorVersion major version of the package
     */
    void onPackage(final String packageName, final String majorVersion);

    /**
     * Callback for a dependency from one package major version to another.
     *
     * @param fromPackage    from package name
     * @param fromMv         from major version
     * @param toPackage      to package name
     * @param toMv           to major version
     * @param dependencyType type of the dependency
     */
    void onDependency(final String fromPackage, final String fromMv, final String toPackage, final String toMv,
            final DependencyType dependencyType);
}
