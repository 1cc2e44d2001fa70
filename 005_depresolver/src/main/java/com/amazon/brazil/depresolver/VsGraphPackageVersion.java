/*
 * Package version whose direct dependencies come from the caller, either as a set or looked up by
 * name-major version string in a map of all packages' dependencies.
 */
package com.amazon.brazil.depresolver;

import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.PackageVersion;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A PackageVersion that is backed by a graph, vs dependency declarations from Config files.
 */
public class VsGraphPackageVersion extends PackageVersion {

    private final Set<Dependency> deps;

    @Override
    public Set<Dependency> getAllDirectDependencies() {
        // A map lookup with no entry for this package leaves deps null, so the getter reports an
        // empty set instead.
        if (deps != null) return deps;
        return Collections.emptySet();
    }


    public VsGraphPackageVersion(String nameMajorVersion, Set<Dependency> dependencies) {
        super(nameMajorVersion);
        if (null == dependencies)
            throw new IllegalArgumentException("No dependencies provided. If you mean empty-set, be explicit about it");
        this.deps = dependencies;
    }

    public VsGraphPackageVersion(String packageName, String majorVersion, Map<String, Set<Dependency>> dependencies) {
        super(packageName, majorVersion);
        if (null == dependencies)
            throw new IllegalArgumentException("null graph in " + this);
        // Keyed by getNameMajorVersion().toString(), so the map keys must use that exact string
        // form; the superclass constructor must run first so the name exists.
        this.deps = dependencies.get(getNameMajorVersion().toString());
    }

    public VsGraphPackageVersion(String nameMajorVersion, Map<String, Set<Dependency>> dependencies) {
        super(nameMajorVersion);
        if (null == dependencies)
            throw new IllegalArgumentException("null graph in " + this);
        this.deps = dependencies.get(getNameMajorVersion().toString());
    }

}
