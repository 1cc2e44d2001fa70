/*
 * Enumerates the named dependency closures a caller can request. Each closure fixes which
 * dependency types are taken directly from the root package and which are followed transitively
 * beyond that. It also fixes whether the root package stays in the result and whether the graph
 * must be free of packages present at more than one major version. DependencyGraphGenerator reads
 * these settings to build, validate and trim graphs. findByName resolves a user-supplied name to a
 * constant, ignoring case, through a map filled once when the enum class initializes.
 */
package com.amazon.brazil.path;

import static com.amazon.brazil.common.DependencyType.BUILD_TOOL_DEP_TYPE;
import static com.amazon.brazil.common.DependencyType.LIBRARY_DEP_TYPE;
import static com.amazon.brazil.common.DependencyType.RUNTIME_DEP_TYPE;
import static com.amazon.brazil.common.DependencyType.TEST_DEP_TYPE;
import static com.amazon.brazil.common.DependencyType.get;

import com.amazon.brazil.common.DependencyType;
import com.amazon.brazil.common.DependencyTypeFilter;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *  Stores all the different dependency closures used by brazil-path. It stores information
 *  about which type of dependencies are direct and transitive for each closure and
 *  whether or not we check for major version conflicts for graphs of that closure type.
 * 
 */
public enum DependencyClosureType
{
    /**
     * Both sets are empty, so nothing beyond the root is collected; keeping the root makes the
     * graph just the current package.
     */
    PKG  (
            "pkg",
            EnumSet.noneOf(    DependencyType.class),
            EnumSet.noneOf(    DependencyType.class),
            true,
            "Only the current package.",
            false
         ),

    /**
     * Takes only the root's library dependencies and none of theirs; compare BUILD, which follows
     * libraries recursively.
     */
    DIRECT(
            "direct",
            EnumSet.of(        LIBRARY_DEP_TYPE),
            EnumSet.noneOf(    DependencyType.class),
            false,
            "Only the direct library dependencies.",
            false
          ),

    /**
     * Unlike DIRECT, this closure asks for the major version conflict check when graphs are
     * validated.
     */
    TEST_DIRECT(
            "testdirect",
            EnumSet.of(        LIBRARY_DEP_TYPE,
                               TEST_DEP_TYPE),
            EnumSet.noneOf(    DependencyType.class),
            false,
            "Only the direct test and library dependencies.",
            true
          ),

    /**
     * The first set picks build tools from the root; the second keeps following library and
     * runtime dependencies from those tools onward.
     */
    TOOL(
            "tool",
            EnumSet.of(        BUILD_TOOL_DEP_TYPE),
            EnumSet.of(        LIBRARY_DEP_TYPE,
                               RUNTIME_DEP_TYPE),
            false,
            "Build-tool dependencies and their transitive library & runtime dependencies.",
            false
            ),

    TOOL_DIRECT(
            "tooldirect",
            EnumSet.of(        BUILD_TOOL_DEP_TYPE),
            EnumSet.noneOf(    DependencyType.class),
            false,
            "Only the direct build-tool dependencies.",
            false
            ),

    /**
     * Both sets come from filters over all dependency types rather than listed constants, so they
     * track whichever types report themselves concrete and transitive.
     */
    ALL(
            "all",
            get(new DependencyTypeFilter()
            {
                // Direct set: every concrete type.
                public boolean accept(DependencyType type)    { return type.isConcrete(); }
            }),
            get(new DependencyTypeFilter()
            {
                // Transitive set: types that are both concrete and transitive.
                public boolean accept(DependencyType type)    { return type.isConcrete() && type.isTransitive(); }
            }),
            true,
            "All dependency types; runtime and libraries recursively; and the current package.",
            false
       ),

    /**
     * BUILD and LIB differ only in keeping the root package: BUILD drops it and LIB keeps it.
     */
    BUILD(
            "build",
            EnumSet.of(        LIBRARY_DEP_TYPE),
            EnumSet.of(        LIBRARY_DEP_TYPE),
            false,
            "Library dependencies recursively.",
            true
         ),

    LIB (
            "lib",
            EnumSet.of(        LIBRARY_DEP_TYPE),
            EnumSet.of(        LIBRARY_DEP_TYPE),
            true,
            "Library dependencies recursively; and the current package.",
            true
        ),

    /**
     * Shares its help text with TEST_LIB; the two differ only in that TEST_LIB keeps the root
     * package.
     */
    TEST_BUILD(
            "testbuild",
            EnumSet.of(        LIBRARY_DEP_TYPE,
                               TEST_DEP_TYPE),
            EnumSet.of(        LIBRARY_DEP_TYPE),
            false,
            "Test and library dependencies; recursive libraries.",
            true
              ),

     TEST_LIB (
            "testlib",
            EnumSet.of(        LIBRARY_DEP_TYPE,
                               TEST_DEP_TYPE),
            EnumSet.of(        LIBRARY_DEP_TYPE),
            true,
            "Test and library dependencies; recursive libraries.",
            true
             ),

     RUN (
            "run",
            EnumSet.of(        LIBRARY_DEP_TYPE,
                               RUNTIME_DEP_TYPE),
            EnumSet.of(        LIBRARY_DEP_TYPE,
                               RUNTIME_DEP_TYPE),
            true,
            "Runtime and library dependencies recursively with the current package.",
            true
         ),

    /**
     * Test dependencies are taken from the root only, while library and runtime dependencies are
     * followed recursively.
     */
    TEST_RUN (
            "testrun",
            EnumSet.of(        LIBRARY_DEP_TYPE,
                               TEST_DEP_TYPE,
                               RUNTIME_DEP_TYPE),
            EnumSet.of(        LIBRARY_DEP_TYPE,
                               RUNTIME_DEP_TYPE),
            true,
            "Test, runtime, and library dependencies; recursive libraries and runtime; and the current package.",
            true
         ),

    /**
     * Takes build-tool dependencies directly but follows only libraries beyond them, and skips the
     * conflict check; its help text marks it as not recommended.
     */
    HT2_BUILD(
            "ht2-build",
            EnumSet.of(        BUILD_TOOL_DEP_TYPE),
            EnumSet.of(        LIBRARY_DEP_TYPE),
            false,
            "HappyTrails compatibility with build.classpath; Not recommended.",
            false
         ),

    /**
     * Same shape as HT2_BUILD, with test dependencies in place of build tools.
     */
    HT2_TEST(
             "ht2-test",
             EnumSet.of(       TEST_DEP_TYPE),
             EnumSet.of(       LIBRARY_DEP_TYPE),
             false,
             "HappyTrails compatibility with test.classpath; Not recommended.",
             false
         );

    private final String name;
    private final Set<DependencyType> directDependencyTypes;
    private final Set<DependencyType> transitiveDependencyTypes;
    /**
     * When false, DependencyGraphGenerator masks the root vertex out of the graph it returns.
     */
    private final boolean includeRootPackage;
    private final String helpMessage;
    /**
     * Consulted only when a caller asks for validation; the cycle check runs whenever validation
     * is on, regardless of this flag.
     */
    private final boolean shouldAssertNoMajorVersionConflicts;

    /**
     * Filled in the static block, not by the constructors, because enum constants cannot use the
     * enum's static fields while they are being constructed; by the time the block runs, values()
     * holds every constant.
     */
    private static final Map<String, DependencyClosureType> typesByName;
    static
    {
        Map<String, DependencyClosureType> nameMap = new HashMap<String, DependencyClosureType>();

        for (DependencyClosureType type : values())
        {
            // All fourteen names are distinct, so no entry overwrites another.
            nameMap.put(type.getName().toLowerCase(), type);
        }

        typesByName = Collections.unmodifiableMap(nameMap);
    }

    private DependencyClosureType(
                                  String  name,
                                  Set<DependencyType> directDependencyTypes,
                                  Set<DependencyType> transitiveDependencyTypes,
                                  boolean includeRootPackage,
                                  String  helpMessage,
                                  boolean shouldAssertNoMajorVersionConflicts)
    {
        this.name                        = name;
        this.directDependencyTypes       = directDependencyTypes;
        this.transitiveDependencyTypes   = transitiveDependencyTypes;
        this.includeRootPackage          = includeRootPackage;
        this.helpMessage                 = helpMessage;
        this.shouldAssertNoMajorVersionConflicts = shouldAssertNoMajorVersionConflicts;
    }

    public String getName()
    { return name; }

    public Set<DependencyType> getDirectDependencyTypes()
    { return directDependencyTypes; }

    public Set<DependencyType> getTransitiveDependencyTypes()
    { return transitiveDependencyTypes; }

    public boolean shouldIncludeRootPackage()
    { return includeRootPackage; }

    public String getHelpMessage()
    { return helpMessage; }

    /**
     * Lower-cases the argument, so 'TestRun' finds TEST_RUN; an unknown name gives null, and a
     * null name throws NullPointerException.
     */
    public static DependencyClosureType findByName(String name)
    { return typesByName.get(name.toLowerCase()); }

    public static boolean isDependencyClosureType(String name)
    { return typesByName.containsKey(name.toLowerCase()); }

    public boolean shouldAssertNoMajorVersionConflicts()
    { return shouldAssertNoMajorVersionConflicts; }
}
