/*
 * Tests how a version set builds dependency closures. Each test registers package versions in one
 * set named "test" and asks for the graph reachable from a root over chosen dependency types. It
 * then checks the vertices, the edges and the notes the callback gathers. Resolves-conflict and
 * remove hints in the root's dependencies rewrite the graph and report what they did, and a
 * dependency absent from the set fails the graph build. The last test fills the set from a parsed
 * version-set graph file instead of hand-built packages.
 */
package com.amazon.brazil.depresolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.DependencyType;
import com.amazon.brazil.depresolver.handlers.PackageDependencyMapHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jgrapht.graph.DirectedMultigraph;
import org.junit.Test;

public class DefaultVersionSetTest {

    private static final DependencyType LIB = DependencyType.LIBRARY_DEP_TYPE;

    /**
     * A fresh set for each test instance, named "test"; the name shows up in
     * MissingPackageVersionException messages.
     */
    private final DefaultVersionSet<VsGraphPackageVersion> versionSet = new DefaultVersionSet<VsGraphPackageVersion>("test");

    private final List<String> notes = new ArrayList<String>();

    /**
     * Collects the formatted text of each replace and ignore notice in arrival order, so tests can
     * assert on the exact wording and count.
     */
    private final VersionSet.GraphNotificationCallback callback = new VersionSet.GraphNotificationCallback() {
        void notifyReplaced(VersionSet.ReplacedNotification note) {
            notes.add(Notifications.formatReplaced(note).getMessage());
        }

        void notifyIgnored(VersionSet.IgnoredNotification note) {
            notes.add(Notifications.formatIgnored(note, true).getMessage());
        }
    };

    /**
     * Registers a package version with the given direct dependencies and returns it so it can
     * serve as a root.
     */
    private VsGraphPackageVersion pkg(String nameMajorVersion, Dependency... deps) {
        VsGraphPackageVersion pv = new VsGraphPackageVersion(nameMajorVersion, new HashSet<Dependency>(Arrays.asList(deps)));
        versionSet.addPackageVersions(Collections.singleton(pv));
        return pv;
    }

    private static Dependency dep(String name, String mv, DependencyType type) {
        return new Dependency(name, mv, type);
    }

    /**
     * Starts the closure from one root and routes its notices to the callback.
     */
    private DirectedMultigraph<VsGraphPackageVersion, DependencyEdge> closure(VsGraphPackageVersion root, Set<DependencyType> types) {
        return versionSet.createGraphFrom(Collections.singleton(root), types, null, true, callback);
    }

    /**
     * Sorted names let the tests compare vertex sets whatever order the graph keeps.
     */
    private static Set<String> names(DirectedMultigraph<VsGraphPackageVersion, DependencyEdge> graph) {
        Set<String> names = new TreeSet<String>();
        for (VsGraphPackageVersion pv : graph.vertexSet()) {
            names.add(pv.toString());
        }
        return names;
    }

    @Test
    public void closuresFollowDirectAndTransitiveTypes() {
        VsGraphPackageVersion a = pkg("A-1.0", dep("B", "1.0", LIB), dep("T", "1.0", DependencyType.TEST_DEP_TYPE),
                dep("Tool", "1.0", DependencyType.BUILD_TOOL_DEP_TYPE));
        pkg("B-1.0", dep("C", "1.0", LIB), dep("R", "1.0", DependencyType.RUNTIME_DEP_TYPE),
                dep("BTool", "1.0", DependencyType.BUILD_TOOL_DEP_TYPE));
        pkg("C-1.0");
        pkg("R-1.0");
        pkg("T-1.0", dep("C", "1.0", LIB));
        pkg("Tool-1.0");
        pkg("BTool-1.0");
        // Orphan is registered but nothing depends on it, so it must never enter a closure.
        pkg("Orphan-1.0");

        // With library edges only, A reaches B and C, while B's runtime dependency and A's test
        // and tool dependencies stay out.
        assertEquals(new TreeSet<String>(Arrays.asList("A-1.0", "B-1.0", "C-1.0")), names(closure(a, EnumSet.of(LIB))));
        // Adding the other types brings in A's direct test and tool dependencies and B's runtime
        // one. BTool, a build tool of B rather than of the root, still stays out.
        assertEquals(new TreeSet<String>(Arrays.asList("A-1.0", "B-1.0", "C-1.0", "R-1.0", "T-1.0", "Tool-1.0")),
                names(closure(a, EnumSet.of(LIB, DependencyType.RUNTIME_DEP_TYPE, DependencyType.TEST_DEP_TYPE,
                        DependencyType.BUILD_TOOL_DEP_TYPE))));
        assertTrue(notes.isEmpty());
    }

    @Test
    public void resolvesConflictPicksTheHighestMajorVersion() {
        // A needs X-2.0 while B needs X-1.0. The hint names X with no major version, and the
        // closure keeps the highest, 2.0.
        VsGraphPackageVersion a = pkg("A-1.0", dep("B", "1.0", LIB), dep("X", "2.0", LIB),
                dep("X", null, DependencyType.RESOLVES_CONFLICT_DEP_TYPE));
        pkg("B-1.0", dep("X", "1.0", LIB));
        pkg("X-1.0");
        pkg("X-2.0");

        DirectedMultigraph<VsGraphPackageVersion, DependencyEdge> graph = closure(a, EnumSet.of(LIB));

        assertEquals(new TreeSet<String>(Arrays.asList("A-1.0", "B-1.0", "X-2.0")), names(graph));
        // B's only outgoing edge is retargeted to X-2.0, X-1.0 leaves the graph, and one note
        // reports the change.
        assertEquals("X-2.0", graph.getEdgeTarget(graph.outgoingEdgesOf(versionSet.getPackageVersion("B", "1.0"))
                .iterator().next()).toString());
        assertEquals(1, notes.size());
        assertTrue(notes.get(0), notes.get(0).startsWith(
                "Replacing B-1.0's dependency on X-1.0 with X-2.0, as specified in 'A-1.0' Config."));
    }

    @Test
    public void resolvesConflictWithOneMajorVersionHasNoEffect() {
        // X has a single major version in the set and Y has none, so both hints are ignored with
        // one note each.
        VsGraphPackageVersion a = pkg("A-1.0", dep("X", "1.0", LIB), dep("X", "", DependencyType.RESOLVES_CONFLICT_DEP_TYPE),
                dep("Y", "", DependencyType.RESOLVES_CONFLICT_DEP_TYPE));
        pkg("X-1.0");

        assertEquals(new TreeSet<String>(Arrays.asList("A-1.0", "X-1.0")), names(closure(a, EnumSet.of(LIB))));
        assertEquals(2, notes.size());
        assertTrue(notes.toString(), notes.contains("'resolves-conflict-dependencies' for 'X-' declared in A-1.0's Config has no effect "
                + "in this dependency closure because only one major version of the specified package is present. "
                + "(However, this declaration may be applicable to the overall closure.) See http://wiki.example/?BadConflictResolve"));
        assertTrue(notes.toString(), notes.get(1).contains("'Y-'") && notes.get(1).contains("the specified package is not present."));
    }

    @Test
    public void removeHintDropsTheEdge() {
        // The remove hint on the root deletes B's edge to C, so C, which was reached only through
        // that edge, drops out.
        VsGraphPackageVersion a = pkg("A-1.0", dep("B", "1.0", LIB), dep("C", "1.0", DependencyType.REMOVE_DEP_TYPE));
        pkg("B-1.0", dep("C", "1.0", LIB));
        pkg("C-1.0");

        assertEquals(new TreeSet<String>(Arrays.asList("A-1.0", "B-1.0")), names(closure(a, EnumSet.of(LIB))));
        assertTrue(notes.get(0), notes.get(0).startsWith("Removing dependency edge B-1.0 -> C-1.0, as specified in A-1.0's Config."));
    }

    @Test
    public void aDependencyMissingFromTheVersionSet() {
        // Missing-1.0 is never registered.
        VsGraphPackageVersion a = pkg("A-1.0", dep("Missing", "1.0", LIB));
        try {
            closure(a, EnumSet.of(LIB));
            fail();
        } catch (MissingPackageVersionException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(
                    "'Missing 1.0' (dependency of 'A-1.0') is not in the 'test' version set. Add the necessary package"));
        }
    }

    @Test
    public void readsAVersionSetGraphFile() {
        // A depends on B and on Tool. The test expects B as a library dependency and Tool as a
        // build tool, so Tool stays out of the library closure.
        String graphFile = "Graph = {\n  A = { 1.0 = { B = { 1.0 = \"1\"; }; Tool = { 2.0 = 2; }; }; };\n"
                + "  B = { 1.0 = { }; };\n  Tool = { 2.0 = { }; };\n};\n";
        PackageDependencyMapHandler handler = new PackageDependencyMapHandler();
        new VersionSetGraphParser(new ByteArrayInputStream(graphFile.getBytes()), "graph", handler).parseGraph();
        Map<String, Set<Dependency>> graph = handler.getResult();

        // Each key of the parsed map is a name-major-version, and its package version takes its
        // dependencies from the whole map.
        for (String pv : graph.keySet()) {
            versionSet.addPackageVersions(Collections.singleton(new VsGraphPackageVersion(pv, graph)));
        }
        assertEquals(new HashSet<Dependency>(Arrays.asList(dep("B", "1.0", LIB), dep("Tool", "2.0", DependencyType.BUILD_TOOL_DEP_TYPE))),
                versionSet.getPackageVersion("A", "1.0").getAllDirectDependencies());
        assertEquals(new TreeSet<String>(Arrays.asList("A-1.0", "B-1.0")),
                names(closure(versionSet.getPackageVersion("A", "1.0"), EnumSet.of(LIB))));
    }
}
