package com.amazon.brazil.depresolver;

import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.DependencyType;
import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageNameMajorVersion;
import com.amazon.brazil.common.PackageVersion;
import com.amazon.brazil.common.Platform;

import java.util.Date;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.graph.DirectedMultigraph;

/**
 * Represents and provides functionality around a consistent set of PackageVersions.
 */
public interface VersionSet<PV extends PackageVersion> {
    /**
     * Name of the version set that isModified() compares against.
     */
    String LIVE_VERSION_SET_NAME = "live";

    /**
     * The name of this version set.
     */
    String getName();

    /**
     * Get the package version for the given package-major version pair.
     * @param packageName The package part
     * @param majorVersion The version part
     * @return The package version corresponding to the computed name-major; null if doesn't exist
     */
    PV getPackageVersion (String packageName, String majorVersion);

    /**
     * Get the package version for the name-major version.
     * @param nameMajorVersion name-major version
     * @return The package version corresponding; null if doesn't exist
     */
    PV getPackageVersion (PackageNameMajorVersion nameMajorVersion);

    /**
     * Get the package version for the dependency.
     * @param dep Dependency whose name and major version we want to look up
     * @return The package version corresponding to the computed name-major; null if doesn't exist
     */
    PV getPackageVersion (Dependency dep);

    /**
     * Get all of the packages and versions contained in this version set.
     * @return The packages and versions contained in this versionset
     */
    Set<PV> getPackageVersions();

    /**
     * Gets the group for this version set.
     * @return the group's name; returns null if none specified
     */
    String getGroupName();

    /**
     * Gets the event ID corresponding to the creation of this version set.
     * @return the event ID; null if absent (because not derivable from an event)
     */
    Long getEventId();

    /**
     * Returns the expiration time for this versionset, if any.
     *
     * @return the expiration time as a date; will be null if doesn't expire
     */
    Date getExpirationTime();

    /**
     * Determines whether this version set has been modified from a vanilla live closure.
     * @return true iff the versionset has drifted from Live
     */
    boolean isModified();

    /**
     * This is a way to get all of the flavors for a given VersionSet.
     * @return Set<Flavor> all of the flavors for this VersionSet.
     */
    Set<Flavor> getFlavors();

    /**
     * Returns a version set identifier for the version set this one was forked from.
     */
    String getFromVersionSetSpecifier();

    /**
     * Gets the requester who requested this VersionSet to be put into existence, if possible.
     *
     * @return the identity of the requester if known; null otherwise
     */
    String getRequestedBy();

    /**
     * Telling us what platforms that this feed has.
     * @return the Set<Platform> of platforms that this feed support.
     */
    Set<Platform> getPlatforms();

    Set<Platform> getPlatformsForPackageVersion(PackageVersion packageVersion);

    /**
     * Tells us what major versions we have for a given package.
     * @return Set<String> of major versions for this package.
     */
    Set<String> getMajorVersionsForPackage(String packageName);

    /**
     * Determines if a package version in this version set has been pruned from this version set's background feed.
     * @param version Package version for which to determine whether it is pruned
     */
    boolean isPackageVersionPruned(PackageVersion version) throws MissingPackageVersionException;

    /**
     * Determines if a package version in this version set has been marked as a target by the this version set's
     * background feed.
     *
     * @param version Package version for which to determine whether it is a target
     */
    boolean isPackageVersionTarget(PackageVersion version) throws MissingPackageVersionException;

    /**
     * Callback class for hooking notifications about graph edits. Default implementations are empty; subclass
     * and override as necessary.
     */
    class GraphNotificationCallback {
        /**
         * Package-private with empty bodies, so only classes in this package can override them;
         * unoverridden notifications are dropped.
         */
        void notifyReplaced(ReplacedNotification note) { }
        void notifyIgnored(IgnoredNotification note) { }
    }

    /**
     * Notification about a dependency that got replaced.
     */
    interface ReplacedNotification {
        Dependency getIgnored();
        PackageVersion getIgnoredSource();
        /**
         * Null means the ignored edge was removed rather than redirected, which Notifications
         * formats as a removal.
         */
        PackageVersion getTarget();
        Dependency getCause();
        PackageVersion getCauseSource();
    }
    /**
     * Every value must have a case in Notifications.formatIgnored or formatting throws.
     */
    enum IgnoredReason {
        NO_CONFLICT,
        NO_REPLACEMENT
    }
    interface IgnoredNotification {
        Dependency getIgnored();
        PackageVersion getIgnoredSource();
        boolean isSourceRoot();
        IgnoredReason getReason();
        /**
         * False for partial closures, which adds a caveat that the declaration may apply to the
         * overall closure.
         */
        boolean isFullGraph();
    }

    /**
     * Returns a graph representing the entire version set.
     *
     * @return the versionset's full dependency graph
     */
    DirectedGraph<PV, DependencyEdge> createGraph();

    /**
     * Returns a graph representing a partial closure of this version set, from a to b. If you want
     * a complete closure, use createGraphFrom.
     *
     * @param packages packages that are in the closure
     *
     * @return the versionset's dependency graph
     */
    DirectedGraph<PV, DependencyEdge> createGraphTo(Set<? extends PackageVersion> packages);

    /**
     * Returns a graph representing the full closure of the version set, from a to z.
     *
     * @param packages packages that are in the closure
     * @return the versionset's closure
     */
    DirectedGraph<PV, DependencyEdge> createGraphFrom(Set<? extends PackageVersion> packages,
            final GraphNotificationCallback callback);

    /**
     * Returns a graph representing the full closure of the version set, from a to z, with optional
     * inclusion of certain dependencies.
     *
     * @param packages packages that are in the closure
     * @param types types of dependencies to include in the closure
     * @param transitiveTypes types of dependencies followed beyond the packages' direct ones
     * @param replace whether conflicts are resolved by the packages' hints
     * @param callback callback about graph modifications (nominally, NPT substitutions in resolving conflicts)
     * @return the versionset's closure
     */
    DirectedGraph<PV, DependencyEdge> createGraphFrom(Set<? extends PackageVersion> packages,
                                                      Set<DependencyType> types,
                                                      Set<DependencyType> transitiveTypes,
                                                      Boolean replace,
                                                      final GraphNotificationCallback callback);

    /**
     * Unlike createGraphFrom, conflicts stay in the result; pass it to resolveGraph to resolve
     * them.
     */
    DirectedGraph<PV, DependencyEdge> createUnresolvedGraphFrom(Set<? extends PackageVersion> pvs,
            Set<DependencyType> types, Set<DependencyType> transitiveTypes);

    /**
     * Takes in a graph and query packages, then returns the graph with conflict/nptresolution incorporated.
     * You should create the multigraph with conflicts included, you can use createUnresolvedGraphFrom.
     *
     * @param fullGraph unresolved multigraph
     * @param queryPackages packages used as the basis for prioritizing dependencies via breadth-first relative-to-root
     *   distances
     * @param isFullGraph whether the graph holds every concrete dependency type, as the notifications report
     * @param callback set of callbacks about edge replacement/ignore for notifications
     *
     * @return resolved graph of dependencies
     */
    DirectedGraph<PV, DependencyEdge> resolveGraph(DirectedMultigraph<PV,DependencyEdge> fullGraph,
                                            Set<PackageVersion> queryPackages,
                                            boolean isFullGraph,
                                            final GraphNotificationCallback callback);
}
