/*
 * Unchecked exception raised when a depended-upon package version can't be found, keeping both the
 * declaring package version and the dependency.
 */
package com.amazon.brazil.depresolver;

import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.PackageVersion;

public class MissingPackageVersionException extends RuntimeException {

    private static final long serialVersionUID = -910315673179528878L;

    private final PackageVersion fromPackageVersion;
    private final Dependency dep;

    public MissingPackageVersionException(String msg, PackageVersion fromPackageVersion,
                                            Dependency dep) {
        super (msg);
        this.fromPackageVersion = fromPackageVersion;
        this.dep = dep;
    }

    public MissingPackageVersionException(PackageVersion fromPackageVersion, Dependency dep) {
        // The default message is built from dep.toString(), so dep must not be null here.
        this ("Couldn't locate depended-upon package version: " + dep.toString(), fromPackageVersion, dep);
    }

}
