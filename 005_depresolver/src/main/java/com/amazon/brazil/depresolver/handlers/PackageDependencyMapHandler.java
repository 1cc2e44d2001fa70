package com.amazon.brazil.depresolver.handlers;

import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.DependencyType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates the package node dependency map from the callbacks.
 */
public class PackageDependencyMapHandler implements VersionSetGraphEventHandler {
    // maps the "package-majorVersion" to set of deps of that package.
    private final Map<String, Set<Dependency>> depsByPackageNameMajorVersion = new HashMap<>();

    @Override public void onPackage(final String packageName, final String majorVersion) {
        // For example, "Foo" with "1.0" gives the key "Foo-1.0".
        final String packageMajorVersion = packageName + "-" + majorVersion;
        Set<Dependency> deps = new HashSet<>();
        // A repeated onPackage for the same package and major version replaces the set, dropping
        // dependencies already recorded.
        this.depsByPackageNameMajorVersion.put(packageMajorVersion, deps);
    }

    @Override public void onDependency(final String fromPackage, final String fromMv, final String toPackage,
            final String toMv, final DependencyType dependencyType) {
        final String fromPackageMajorVersion = fromPackage + "-" + fromMv;
        final Dependency dep = new Dependency(toPackage, toMv, dependencyType);
        // Assumes onPackage already ran for the source package: an unknown key yields null and the
        // add below throws NullPointerException. Keys must be built the same way as in onPackage.
        final Set<Dependency> deps = this.depsByPackageNameMajorVersion.get(fromPackageMajorVersion);
        deps.add(dep);
    }

    /**
     * Return the final result, which is a map of packageName-majorVersion to set of deps.
     */
    public Map<String, Set<Dependency>> getResult() {
        // Returns the live map, not a copy.
        return this.depsByPackageNameMajorVersion;
    }
}
