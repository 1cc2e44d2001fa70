package com.amazon.brazil.depresolver;

import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.PackageVersion;

/**
 * Represents an edge in a multigraph from one package version to another. Encapsulates whether and
 * by what package version this edge is overwritten.
 */
public class DependencyEdge {

    private final Dependency dep;
    /**
     * Null when the edge is not overwritten; both constructors leave it fixed for the edge's
     * lifetime.
     */
    private final PackageVersion overwrittenBy;

    public DependencyEdge(Dependency dep) {
        this.dep = dep;
        this.overwrittenBy = null;
    }

    public DependencyEdge(Dependency dep, PackageVersion overwrittenBy) {
        this.dep = dep;
        this.overwrittenBy = overwrittenBy;
    }

    /**
     * The dependency carried by this edge; several edges may share endpoints in the multigraph, so
     * this is what tells them apart.
     */
    public Dependency get() {
        return dep;
    }

    public PackageVersion overwrittenBy() {
        return overwrittenBy;
    }
}
