/*
 * Writes the dependency graph as a Graphviz DOT file and returns its path. The file sits beside
 * the context's unique file, with ".dot" appended to that name. Vertices are written sorted by
 * case-insensitive name-major-version; each has its scope as a comment and a fill color for known
 * scopes. Edges keep only concrete dependency types and are grouped by their (depending,
 * depended-upon) name-major-version pair, so several types between the same two packages become
 * one edge. That edge carries comma-joined type names and colon-joined colors. generateVertices
 * fills verticesByNameMv, which generateEdges then reads, so vertices must be written first.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.DependencyType;
import com.amazon.brazil.common.PackageNameMajorVersion;
import com.amazon.brazil.depresolver.DependencyEdge;
import com.amazon.brazil.depresolver.DependencyEdgeComparator;
import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.path.Recipe;
import com.amazon.brazil.util.StringUtils;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphViz implements Recipe<String> {
    /** A mapping of the edge display color for various types of dependencies. */
    private static final Map<DependencyType, String> EDGE_COLORS;

    /** A mapping of the vertices' display color for various scopes. */
    private static final Map<String, String> SCOPE_COLORS;

    /**
     * Filled by generateVertices and read by generateEdges to turn each edge's name-major-versions
     * back into vertices for their labels.
     */
    private final Map<PackageNameMajorVersion, BuiltPackageVersion> verticesByNameMv =
            new HashMap<PackageNameMajorVersion, BuiltPackageVersion>();

    static {
        // A concrete dependency type missing from this map makes generateEdges throw while writing
        // the edge's color.
        Map<DependencyType, String> edgeColors = new HashMap<DependencyType, String>();
        edgeColors.put(DependencyType.LIBRARY_DEP_TYPE, "black");
        edgeColors.put(DependencyType.BUILD_TOOL_DEP_TYPE, "dodgerblue");
        edgeColors.put(DependencyType.TEST_DEP_TYPE, "chartreuse3");
        edgeColors.put(DependencyType.RUNTIME_DEP_TYPE, "crimson");
        EDGE_COLORS = Collections.unmodifiableMap(edgeColors);

        // Scopes not listed here, including a null scope, get no fill attribute.
        Map<String, String> scopeColors = new HashMap<String, String>();
        scopeColors.put("shared", "red");
        scopeColors.put("interface", "yellow");
        scopeColors.put("framework", "orange");
        scopeColors.put("third-party", "grey");
        SCOPE_COLORS = Collections.unmodifiableMap(scopeColors);
    }

    @Override
    public String getHelp() {
        return "Generate a *.dot file of a dependency graph.";
    }

    @Override
    public String getName() {
        return "graphviz";
    }

    @Override
    public String createPath(PathContext ctx) {
        // Appends ".dot" to the unique file's path, so the recipe writes a sibling of that file
        // rather than the file itself.
        File outFile = new File(ctx.getUniqueFile().getPath() + ".dot");
        // Any leftover file is removed first, because createNewFile below fails when the file
        // already exists.
        if (outFile.exists() && !outFile.delete()) {
            throw new RuntimeException("Couldn't delete file: " + outFile.getAbsolutePath());
        }

        PrintWriter p = null;
        try {
            // Missing parent directories are created; failing to create them aborts before any
            // output is written.
            if (!outFile.getParentFile().exists() && !outFile.getParentFile().mkdirs()) {
                throw new RuntimeException(
                        "Couldn't create directory: " + outFile.getParentFile().getAbsolutePath());
            }
            // createNewFile returns false if the file reappeared after the delete above, which is
            // treated as an error.
            if (!outFile.createNewFile()) {
                throw new RuntimeException(
                        "Couldn't create file: " + outFile.getAbsolutePath());
            }

            // The encoding is set explicitly so labels are written as UTF-8 whatever the platform
            // default is.
            p = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8"));
            generateDot(p, ctx);

            return outFile.getPath();
        } catch (IOException e) {
            throw new RuntimeException("Couldn't create output file at " + outFile.getPath(), e);
        } finally {
            // Closing in finally runs on success and failure alike; closing also flushes what
            // generateDot buffered.
            if (null != p) {
                p.close();
            }
        }
    }

    /**
     * The order matters: header attributes, then vertices, then edges, because edges look up
     * vertices recorded while vertices are written.
     */
    private void generateDot(PrintWriter p, PathContext ctx) {
        p.println("digraph G {");
        generateHeader(p);
        p.println("");
        generateVertices(p, ctx);
        p.println("");
        generateEdges(p, ctx);
        p.print("}");
    }

    private void generateHeader(PrintWriter p) {
        // Fixed layout attributes: spacing, small node and arrow sizes, and concentrate=true,
        // which lets Graphviz merge parallel edge lines.
        p.println("  ranksep=0.6;");
        p.println("  nodesep=0.05;");
        p.println("  node [height=0.25, fontname=\"Vera\", fontsize=8];");
        p.println("  edge [arrowsize=0.5];");
        p.println("  concentrate=true;");
    }

    private static class NodeComparator implements Comparator<BuiltPackageVersion>, Serializable {
        @Override
        public int compare(BuiltPackageVersion a, BuiltPackageVersion b) {
            // Creates a NameMvComparator per comparison and orders vertices by their
            // name-major-version.
            return new NameMvComparator().compare(a.getNameMajorVersion(), b.getNameMajorVersion());
        }
    }

    private static class NameMvComparator implements Comparator<PackageNameMajorVersion>,
            Serializable {
        @Override
        public int compare(PackageNameMajorVersion a, PackageNameMajorVersion b) {
            // Compares lower-cased strings, so "abc-1.0" sorts before "XYZ-1.0", although a plain
            // compareTo would put "X" (code 88) before "a" (code 97).
            return a.toString().toLowerCase().compareTo(b.toString().toLowerCase());
        }
    }

    private void generateVertices(PrintWriter p, PathContext ctx) {
        List<BuiltPackageVersion> vertices = new ArrayList<BuiltPackageVersion>();
        vertices.addAll(ctx.getGraph().vertexSet());
        // Sorting makes the vertex lines come out in the same order on every run.
        Collections.sort(vertices, new NodeComparator());
        for (BuiltPackageVersion pv : vertices) {
            // Each name-major-version is expected to appear only once in the graph, since edges
            // are resolved through it.
            assert !verticesByNameMv.containsKey(pv.getNameMajorVersion());
            verticesByNameMv.put(pv.getNameMajorVersion(), pv);

            String scope = pv.getConfigFile().getScope();

            p.print("  \"");
            p.print(pv.toString());
            p.print("\"");

            // The scope is written as a DOT comment only when the Config file declares one.
            if (scope != null) {
                p.print(" /*");
                p.print(scope);
                p.print("*/");
            }

            // A null scope also yields no color, since the HashMap returns null for an absent key.
            String color = SCOPE_COLORS.get(scope);
            if (color != null) {
                p.print(" [fillcolor=\"");
                p.print(color);
                p.print("\", style=\"filled\"]");
            }

            p.print(";\n");
        }
    }

    private void generateEdges(PrintWriter p, PathContext ctx) {
        List<DependencyEdge> deps = new ArrayList<DependencyEdge>();
        deps.addAll(ctx.getGraph().edgeSet());
        // The sort fixes the order in which types are appended to each pair's list; the edges
        // themselves are written in the grouping map's iteration order.
        Collections.sort(deps, new DependencyEdgeComparator(ctx.getGraph(), new NameMvComparator()));

        Map<VertexPair, List<DependencyType>> dependencyMap = new HashMap<VertexPair, List<DependencyType>>();

        for (DependencyEdge d : deps) {
            // Non-concrete dependency types produce no edge at all.
            if (!d.get().getDependencyType().isConcrete()) {
                continue;
            }
            VertexPair pair = new VertexPair(
                    ctx.getGraph().getEdgeSource(d).getNameMajorVersion(),
                    ctx.getGraph().getEdgeTarget(d).getNameMajorVersion());
            // A library edge and a runtime edge from A to B share one key, giving the list
            // [library type, runtime type] in sorted edge order.
            if (!dependencyMap.containsKey(pair)) {
                dependencyMap.put(pair, new ArrayList<DependencyType>());
            }
            dependencyMap.get(pair).add(d.get().getDependencyType());
        }

        for (Map.Entry<VertexPair, List<DependencyType>> edge : dependencyMap.entrySet()) {
            final VertexPair vertices = edge.getKey();
            List<DependencyType> types = edge.getValue();

            // Both ends must have been recorded by generateVertices.
            BuiltPackageVersion from = verticesByNameMv.get(
                    vertices.dependingPackageNameMajorVersion());
            assert null != from;
            BuiltPackageVersion to = verticesByNameMv.get(
                    vertices.dependedUponPackageNameMajorVersion());
            assert null != to;

            p.print("  \"");
            p.print(from.toString());
            p.print("\" -> \"");
            p.print(to.toString());
            p.print("\"\n");

            p.print("    /*");
            // The type names joined by commas are written as a comment after the edge.
            p.print(StringUtils.join(",", types, new StringUtils.StringConverter<DependencyType>() {
                @Override
                public String convert(DependencyType type) {
                    return type.getName();
                }
            }));
            p.print("*/ [color=\"");
            // A library-plus-runtime edge gets color "black:crimson", which Graphviz draws as
            // parallel lines, one in each color.
            p.print(StringUtils.join(":", types, new StringUtils.StringConverter<DependencyType>() {
                @Override
                public String convert(DependencyType type) {
                    String edgeColor = EDGE_COLORS.get(type);
                    // A concrete type with no color throws and names the vertex pair.
                    if (edgeColor == null) {
                        throw new RuntimeException("Unhandled dependency type '" + type.getName()
                                + "' in " + vertices.toString());
                    }
                    return edgeColor;
                }
            }));
            p.print("\"];\n");
        }
    }

    /**
     * Key for grouping edges: equality uses both ends, and direction counts, so A to B and B to A
     * are separate keys.
     */
    private static class VertexPair {
        private PackageNameMajorVersion dependingPackage;
        private PackageNameMajorVersion dependedUponPackage;
        private int hash;

        public VertexPair(PackageNameMajorVersion dependingPackage,
                PackageNameMajorVersion dependedUponPackage) {
            this.dependingPackage = dependingPackage;
            this.dependedUponPackage = dependedUponPackage;
            this.hash = dependingPackage.hashCode() * 31 + dependingPackage.hashCode();
        }

        public PackageNameMajorVersion dependingPackageNameMajorVersion() {
            return dependingPackage;
        }

        public PackageNameMajorVersion dependedUponPackageNameMajorVersion() {
            return dependedUponPackage;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object oth) {
            if (this == oth) {
                return true;
            }
            if (null == oth || !(oth instanceof VertexPair)) {
                return false;
            }
            final VertexPair other = (VertexPair) oth;
            // Both the depending and the depended-upon name-major-versions must be equal.
            return this.dependingPackage.equals(other.dependingPackage)
                    && this.dependedUponPackage.equals(other.dependedUponPackage);
        }

        @Override
        public String toString() {
            return this.dependingPackage + " -> " + this.dependedUponPackage;
        }
    }
}
