package com.amazon.brazil.path;

import com.amazon.brazil.common.PackageNameMajorVersion;
import com.amazon.brazil.common.PackageVersion;
import com.amazon.brazil.depresolver.DependencyEdge;
import com.amazon.brazil.util.StringUtils;
import com.amazon.brazil.vendorguidancetools.MajorVersionVendorGuidance;
import com.amazon.brazil.vendorguidancetools.VendorGuidanceLoadException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jgrapht.DirectedGraph;

/**
 * Used for building a human-readable description of a major version conflict.
 *
 */
public class MajorVersionConflict {

    /** The shared name of all packages represented by this conflict */
    private final String pkgName;

    /**
     * major-version -> major versions of the packages that consume it
     *
     * We use a TreeMap here to ensure a deterministic ordering of the keys.
     */
    private final Map<PackageNameMajorVersion, Set<PackageNameMajorVersion>> mvToConsumers;
    /**
     * Packages that resolve to each major version in place of another, filled alongside
     * mvToConsumers so both maps share the same keys.
     */
    private final Map<PackageNameMajorVersion, Set<PackageNameMajorVersion>> mvToResolvers;

    public MajorVersionConflict(String pkgName) {
        this.pkgName = pkgName;
        mvToConsumers = new TreeMap<PackageNameMajorVersion, Set<PackageNameMajorVersion>>();
        mvToResolvers = new TreeMap<PackageNameMajorVersion, Set<PackageNameMajorVersion>>();
    }

    public String getPackageName() {
        return pkgName;
    }

    /**
     * Keys come from the TreeMap, so they iterate in the ordering of PackageNameMajorVersion, not
     * in insertion order.
     */
    public Set<PackageNameMajorVersion> getMajorVersions() {
        return mvToConsumers.keySet();
    }

    public Set<PackageNameMajorVersion> getDirectConsumers(PackageNameMajorVersion majorVersion) {
        // Rejects a major version of another package; a matching name that was never added returns
        // null instead of throwing.
        if (!pkgName.equals(majorVersion.getName())) {
            throw new IllegalArgumentException(majorVersion.toString() + " is not a major version of " + pkgName);
        }
        return mvToConsumers.get(majorVersion);
    }

    /**
     * Add a major version (<code>majorVersion</code>) of this conflict.  The
     * immediate consumers are discovered by looking at the edges in the graph
     * (<code>graph</code>) that are incoming to majorVersion.  This method
     * thus should be called AFTER the dependency graph is complete.
     *
     * As a side-effect, we discover the set of packages that overwrite this
     * major version elsewhere in the graph, if any.
     */
    public <PV extends PackageVersion> void addMajorVersion(PV majorVersion, DirectedGraph<PV, DependencyEdge> graph) {
        Set<PackageNameMajorVersion> consumers = new HashSet<PackageNameMajorVersion>();
        Set<PackageNameMajorVersion> resolvers = new HashSet<PackageNameMajorVersion>();
        Set<DependencyEdge> edges = graph.incomingEdgesOf(majorVersion);

        for (DependencyEdge edge : edges) {
            // A non-null overwrittenBy marks the package that replaced this major version on that
            // edge; it is recorded as a resolver as well as counting its source as a consumer.
            if (edge.overwrittenBy() != null) {
                resolvers.add(edge.overwrittenBy().getNameMajorVersion());
            }
            consumers.add(graph.getEdgeSource(edge).getNameMajorVersion());
        }
        // Adding the same major version twice replaces its earlier consumers and resolvers rather
        // than merging them.
        mvToConsumers.put(majorVersion.getNameMajorVersion(), consumers);
        mvToResolvers.put(majorVersion.getNameMajorVersion(), resolvers);
    }

    /**
     * Returns a string representation of this conflict: the package name and
     * the number of major versions, followed by each major version (with its
     * vendor guidance, if any), the sorted list of its consumers and the
     * sorted list of packages that resolved to it.
     */
    @Override
    public String toString() {
        int mvCount = mvToConsumers.size();
        StringBuilder result = new StringBuilder();
        result.append("  ").append(pkgName).append(" has ").append(mvCount).append(" major versions:");

        for (Map.Entry<PackageNameMajorVersion, Set<PackageNameMajorVersion>> entry : mvToConsumers.entrySet()) {
            PackageNameMajorVersion mv = entry.getKey();
            Set<PackageNameMajorVersion> consumers = entry.getValue();
            // Never null here, because addMajorVersion always puts into both maps together.
            Set<PackageNameMajorVersion> resolvers = mvToResolvers.get(mv);
            MajorVersionVendorGuidance guidance;
            try {
                guidance = new MajorVersionVendorGuidance(pkgName, mv.getMajorVersion());
                // A guidance value of "NONE" is treated the same as no guidance, so nothing is
                // printed in parentheses.
                if ("NONE".equals(guidance.getValue())) {
                    guidance = null;
                }
            } catch (VendorGuidanceLoadException vgle) {
                guidance = null;
            }

            result.append("\n    ").append(mv.getMajorVersion());
            if (guidance != null) result.append(" (").append(guidance.getValue()).append(")");

            if (! consumers.isEmpty())
                result.append("\n        consumed by ").append(sortAndJoin(consumers));
            if (! resolvers.isEmpty())
                result.append("\n        resolved to by ").append(sortAndJoin(resolvers));
        }
        return result.toString();
    }

    private String sortAndJoin(Set<PackageNameMajorVersion> mvs) {
        List<String> mvStrings = new ArrayList<String>();
        for (PackageNameMajorVersion mv : mvs) {
            mvStrings.add(mv.toString());
        }
        // Sorting the string forms keeps the output deterministic even though the sets are
        // HashSets.
        Collections.sort(mvStrings);
        return StringUtils.join(", ", mvStrings);
    }
}
