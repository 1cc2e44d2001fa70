package com.amazon.brazil.depresolver;

import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.PackageVersion;

import java.util.Set;

/**
 * Stub package version with no name or major version; its direct dependencies come back as null,
 * not an empty set.
 */
public class BscsBranchClnPackageVersion extends PackageVersion {
    public BscsBranchClnPackageVersion() {
        super(null, null);
    }

    /**
     * Returns null rather than a dependency set; this package version declares no direct dependencies of its own.
     */
    @Override
    public Set<Dependency> getAllDirectDependencies() {
        return null;
    }
}
