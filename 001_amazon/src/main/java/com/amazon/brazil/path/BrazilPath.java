package com.amazon.brazil.path;

import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.DependencyType;
import com.amazon.brazil.common.DependencyTypeFilter;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.common.PlatformException;
import com.amazon.brazil.depresolver.DefaultVersionSet;
import com.amazon.brazil.depresolver.DependencyEdge;
import com.amazon.brazil.depresolver.VersionSet;
import com.amazon.brazil.util.IOUtils;
import com.amazon.brazil.workspace.BuiltPackageVersion;
import com.amazon.brazil.workspace.Workspace;
import com.amazon.brazil.workspace.WorkspacePackageVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jgrapht.DirectedGraph;

/**
 * BrazilPath Class provides an api to generate the build path of a Brazil package.
 *
 * Given a variable such as:
 * [dependency]closure_type.path_recipe
 *
 * this implementation builds the dependency graph of the closure with a
 * {@link DependencyGraphGenerator} and applies the recipe to it.
 */
public final class BrazilPath {
    private static final Logger log = Logger.getLogger(BrazilPath.class.getName());

    /**
     * Group 2 is the optional bracketed package name and group 3 the closure type letters, e.g.
     * "[foo]Runtime" gives "foo" and "Runtime".
     */
    private static final Pattern GRAPH_NAME_PATTERN
        = Pattern.compile("^(\\[([^\\]]+)\\])?([A-Za-z]+)");

    /**
     * Groups are the opening bracket, the name, the closing bracket and the rest; expandWildcards
     * and expandVariable rely on these group numbers.
     */
    private static final Pattern BUILD_TOOL_PACKAGE_PATTERN = Pattern
            .compile("^(\\[)([^\\]]+)(\\])(.*)");

    private static final Pattern NON_BUILD_TOOL_PACKAGE_PATTERN = Pattern
            .compile("^(\\{)([^\\}]+)(\\})(.*)");

    protected final WorkspacePackageVersion packageVersion;

    private VersionSet<BuiltPackageVersion> versionSet;

    private boolean validateGraphs = true;

    private DependencyGraphGenerator graphGenerator;


    public BrazilPath() throws FileNotFoundException, PlatformException {
        this(Platform.getCurrentPlatform());
    }

    public BrazilPath(Platform platform) throws FileNotFoundException {
        this(Workspace.createWorkspacePackageVersion(System.getenv(), platform));
    }

    public BrazilPath(WorkspacePackageVersion packageVersion) {
        this(packageVersion, null);
    }

    public BrazilPath(WorkspacePackageVersion packageVersion, VersionSet<BuiltPackageVersion> versionSet) {
        if (null == packageVersion) {
            throw new IllegalArgumentException(
                "Missing 'packageVersion' argument to BrazilPath"
            );
        }

        // The package is registered as an override in its own workspace, so its workspace copy
        // takes part when the graph is resolved.
        packageVersion.getWorkspace().addPackageOverride(packageVersion);
        // Component path validation is turned off here; AbstractLibraryRecipe checks the component
        // explicitly through requireComponentPath.
        packageVersion.setShouldValidateComponentPaths(false);

        this.packageVersion = packageVersion;
        this.versionSet = versionSet;
    }

    /**
     * Set the ability to validate graphs, such as major version conflicts.
     *
     * @param validate Boolean to enable or disable graph validation.
     */
    public void setValidateGraphs(boolean validate) {
        validateGraphs = validate;
    }

    /**
     * Given a single variable value, expand any instances of '*' into all direct dependencies of the specified type.
     * @param variable the variable to expand. It may contain zero or one instances of '*'.
     * @return a non-null Set<String> of expanded variable values.
     */
    public Set<String> expandWildcards(String variable) {
        Matcher matcher = matchVar(variable);
        // Only the name "*" expands, e.g. "[*]x.y" becomes one "[dep]x.y" entry per direct
        // concrete dependency; anything else is returned unchanged.
        if (null != matcher && "*".equals(matcher.group(2))) {
            // Intrinsically sorted.
            Set<String> result = new TreeSet<String>();
            for (Dependency dependency : packageVersion.getDependencies(getTypesForVarStart(matcher.group(1)))) {
                result.add(matcher.group(1) + dependency.getPackageName() + matcher.group(3) + matcher.group(4));
            }

            return result;
        } else {
            return Collections.singleton(variable);
        }
    }

    /**
     * Generate Path for specified closure type and recipe.
     *
     * @param dependencyType {@link DependencyClosureType} of closure.
     * @param recipe {@link Recipe} to be used.
     * @return the created path.
     */
    public <T> T generatePath(DependencyClosureType dependencyType, Recipe<T> recipe) {
        return generatePath(null, dependencyType, recipe, null /* VariableValue */);
    }

    /**
     * Generate Path for specified closure type and recipe.
     *
     * @param root Target package as the dependency root.
     * @param dependencyType {@link DependencyClosureType} of closure.
     * @param recipe Path creation {@link Recipe} to be used.
     * @return the created path.
     */
    public <T> T generatePath(BuiltPackageVersion root, DependencyClosureType dependencyType, Recipe<T> recipe) {
        return generatePath(root, dependencyType, recipe, null /* VariableValue */);
    }

    /**
     * Generate key's value for specified closure type, recipe, and extra.
     *
     * @param root Target package as the dependency root.
     * @param dependencyType {@link DependencyClosureType} of closure.
     * @param recipe Path creation {@link Recipe} to be used.
     * @param extra some additional information for the path
     * @return the created path.
     */
    public <T> T generatePath(BuiltPackageVersion root, DependencyClosureType dependencyType, Recipe<T> recipe, String extra) {
        if (null == root) {
            root = packageVersion;
        }

        // A single-root request goes through the general form and always keeps the root package.
        return generatePath(Arrays.asList(new DependencyGraphRoot(root, dependencyType)), false, recipe, extra);
    }

    /**
     * Generate specified recipe for given graph roots.
     *
     * @param roots A list of all the dependent package closures to include in path creation.
     * @param excludeRootPackage Set true to not include the target package in path creation.
     * @param recipe Path creation {@link Recipe} to be used.
     * @param extra some additional information for the path
     * @return the created path.
     *
     */
    public <T> T generatePath(List<DependencyGraphRoot> roots, boolean excludeRootPackage, Recipe<T> recipe, String extra) {
        // A cached result is reused when present; otherwise the path is built and then stored, so
        // a recipe whose path is null is rebuilt on every call.
        PathCachingHelper<T> cacher = new PathCachingHelper<T>(this, roots, excludeRootPackage, recipe, extra);
        T result = cacher.getCachedPath();
        if (result == null) {
            result = recipe.createPath(generateContext(roots, excludeRootPackage, recipe, extra));
            cacher.cachePath(result);
        }
        return result;
    }


    /**
     * Checks the variable format for new scheme
     *
     * new scheme is supposed to look like
     *
     *      GraphName=[<otherpkg>]<graph> RECIPE recipe [ExcludeRoot=boolean] [extra r.* ]
     *
     * Examples:
     *      GraphName=JavaCompile RECIPE build EXCLUDEROOT true EXTRA externals
     *      GraphName=[external_library]Runtime RECIPE assertnomajorversionconflicts
     *      GraphName=JavaTest RECIPE build EXCLUDEROOT false
     *      GraphName=Test RECIPE javaclypsoeclipse
     *
     * @param variable
     * @return true if variable is of new format
     */
    public boolean isNewVariableScheme(String variable) {
        return variable.toLowerCase().startsWith("graphname=");
    }

    /**
     * Given a variable in the new scheme format, find the paths
     * @param variable
     * @return
     */
    public String expandNewVariable(String variable) {
        Recipe<?> recipe = null;

        List<DependencyGraphRoot> roots = new ArrayList<DependencyGraphRoot>();
        boolean excludeRoot = false;
        String extra = null;

        VariableTokenizer tokenizer = new VariableTokenizer(variable);
        String key = tokenizer.getNextToken().toLowerCase();
        if (key.equals("graphname")) {

            if (tokenizer.hasNextToken()) {
                String value = tokenizer.getNextToken();
                // Several roots may be given separated by commas, e.g.
                // "JavaCompile,[other]Runtime" gives two roots.
                String[] graphNames = value.split(",");
                for (String graphName: graphNames) {
                    Matcher m = GRAPH_NAME_PATTERN.matcher(graphName);
                    // matches() needs the whole name to match, so any trailing characters after
                    // the closure letters are rejected.
                    if (m == null || !m.matches()) {
                        throw new InvalidVariable(graphName + " is not a valid graph name");
                    }

                    String packageName = m.group(2);
                    String closureTypeName = m.group(3);

                    BuiltPackageVersion pkg = null;
                    DependencyClosureType closureType = null;
                    if (packageName == null) {
                        pkg = packageVersion;
                    } else {
                        // A bracketed package must be a direct dependency present in the version
                        // set, otherwise an exception is thrown.
                        pkg = getDirectDependency(packageName);
                    }

                    closureType = DependencyClosureType.findByName(closureTypeName);
                    if (closureType == null) {
                        throw new InvalidVariableName(
                                "'" + variable + "'" + " uses unknown " + "closure ("
                                        + closureTypeName + ")");
                    }

                    roots.add(new DependencyGraphRoot(pkg, closureType));
                }
            }

            boolean noRecipe = true;
            // The recipe must come right after the graph names; if any other key comes first,
            // noRecipe stays true and parsing fails.
            if (tokenizer.hasNextToken()) {
                key = tokenizer.getNextToken().toLowerCase();

                if (key.equals("recipe")) {
                    if (tokenizer.hasNextToken()) {
                        noRecipe = false;

                        String value = tokenizer.getNextToken();
                        recipe = RecipeFactory.getRecipeByName(value);
                        if (recipe == null) {
                            throw new InvalidVariableName("'" + variable + "'" + " uses unknown "
                                    + "recipe (" + value + ")");
                        }
                    }
                }
            }
            if (noRecipe) {
                throw new RuntimeException("There must be recipe in the variable");
            }

            while (tokenizer.hasNextToken()) {
                key = tokenizer.getNextToken().toLowerCase();

                if (key.equals("excluderoot")) {
                    // The value after EXCLUDEROOT is read without a hasNextToken check; anything
                    // other than "true", ignoring case, gives false.
                    String value = tokenizer.getNextToken();
                    excludeRoot = Boolean.parseBoolean(value);
                } else if (key.equals("extra")) {
                    // EXTRA consumes the rest of the variable, so it must be the last key; unknown
                    // keys are skipped.
                    extra = tokenizer.getRemaining(); // rest of the string
                }
            }

            if (roots.size() == 0) {
                throw new InvalidVariable(variable + " must provide at least one graph root!");
            }

            return generatePath(roots, excludeRoot, recipe, extra).toString();
        }
        else
        {
            throw new RuntimeException("First variable fragment has to be graphName");
        }
    }

    /**
     * Given long form build system variable name, Returns path.
     *
     * @param variable
     *            Variable to expand.
     * @return Path to contributions to variable.
     * @throws UnknownPackage
     */
    public String expandVariable(String variable) {
        // Look for the new format
        if (isNewVariableScheme(variable))
        {
            return expandNewVariable(variable);
        }

        BuiltPackageVersion root = null;
        String subVariable;
        Matcher matcher = matchVar(variable);
        if (null == matcher) {
            root = packageVersion;
            subVariable = variable;
        } else {
            String packageName = matcher.group(2);
            subVariable = matcher.group(4);
            try {
                // Naming the current package in brackets selects the package itself rather than
                // one of its dependencies.
                if (packageName.equals(packageVersion.getName())) {
                    root = packageVersion;
                } else {
                    root = getDirectDependency(packageName);
                }
            } catch (InvalidDependency e) {
                throw new InvalidVariableName("Invalid variable '" + variable + "': "
                        + e.getMessage());
            }
        }

        return generateVariable(root, subVariable);
    }

    public BuiltPackageVersion getDirectDependency(String packageName) {
        // Looks the dependency up among all concrete dependency types.
        return getDirectDependency(packageName, getAllConcretes());
    }

    public BuiltPackageVersion getDirectDependency(String packageName, Set<DependencyType> types) {
        Dependency dependency = null;

        try {
            dependency = packageVersion.getDirectDependency(packageName, types);
        }
        catch (IllegalArgumentException e) {
            throw new InvalidDependency(e);
        }

        // The dependency is resolved through the version set; when it is absent there,
        // UnknownPackage is raised.
        BuiltPackageVersion result = getVersionSet().getPackageVersion(dependency);
        if (result == null) {
            throw new UnknownPackage("'" + dependency.getPackageName() + " "
                    + dependency.getMajorVersionDescription()
                    + "' is not in your version set or workspace");
        }

        return result;
    }

    /**
     * Given a variable, do pattern-match to determine if it is in the old format.
     *
     * This is needed as the old and new format have different pattern matching rule.
     * @param variable
     * @return a matcher if the variable is in the old format, null otherwise.
     */
    private Matcher matchVar(String variable) {
        Matcher m = BUILD_TOOL_PACKAGE_PATTERN.matcher(variable);
        if (m.find()) {
            return m;
        } else {
            m = NON_BUILD_TOOL_PACKAGE_PATTERN.matcher(variable);
            if (m.find()) {
                return m;
            }
        }
        return null;
    }


    /**
     * Both bracket styles currently select every concrete type; any other prefix selects no types.
     */
    private Set<DependencyType> getTypesForVarStart(String start) {
        if ("[".equals(start) || "{".equals(start)) {
            return getAllConcretes();
        }

        return EnumSet.noneOf(DependencyType.class);
    }


    private Set<DependencyType> getAllConcretes() {
        return DependencyType.get(new DependencyTypeFilter() {

            @Override
            public boolean accept(DependencyType type) {
                return type.isConcrete();
            }

        });
    }

    /**
     * Aliases compare ignoring case; any name not listed is returned unchanged, with its case
     * kept.
     */
    private static String resolveAlias(String alias) {
        String lowerAlias = alias.toLowerCase();
        if ("build.dir".equals(lowerAlias)) {
            return "package-build-root";
        }
        if ("src.dir".equals(lowerAlias)) {
            return "package-src-root";
        }
        if ("workspace.dir".equals(lowerAlias)) {
            return "workspace-root";
        }
        if ("pkg.name".equals(lowerAlias)) {
            return "package-name";
        }
        if ("pkg.interface".equals(lowerAlias)) {
            return "package-major-version";
        }
        if ("pkg.id".equals(lowerAlias)) {
            return "package-name-full-version";
        }
        return alias;
    }

    // Raised when a Brazil variable is formatted incorrectly.
    public static class InvalidVariable extends RuntimeException {

        private static final long serialVersionUID = 3649715742274782527L;

        public InvalidVariable(String msg) {
            super(msg);
        }
    }

    // Raised when a Brazil variable name is malformed.
    public static class InvalidVariableName extends RuntimeException {

        private static final long serialVersionUID = 3649715742274782527L;

        public InvalidVariableName(String msg) {
            super(msg);
        }

    }

    // Raised when a Brazil package's name is unknown.
    public static class UnknownPackage extends RuntimeException {

        private static final long serialVersionUID = 1082957685004321326L;

        public UnknownPackage(String msg) {
            super(msg);
        }

    }

    // Raised when a Brazil Dependency fails
    public static class InvalidDependency extends RuntimeException {

        private static final long serialVersionUID = -4866330354894147289L;

        public InvalidDependency(String msg) {
            super(msg);
        }

        public InvalidDependency(Exception e) {
            super(e);
        }

    }

    /**
     * Resolves variable name to build object and recipe.
     *
     * @param root
     *            Target package as the dependency root.
     * @param varName
     *            Variable to make build path to.
     * @return Path to contributions to variable.
     *
     */
    private String generateVariable(BuiltPackageVersion root, String varName) {
        String variable = resolveAlias(varName);
        DependencyClosureType dependencyType;
        // The whole name is first tried as a recipe name; only when that fails is it split as
        // closure.recipe[.extra].
        Recipe<?> recipe = RecipeFactory.getRecipeByName(variable);
        String extra;
        if (null == recipe) {
            // The limit of 3 keeps any further dots in extra, e.g. "a.b.c.d" gives closure "a",
            // recipe "b" and extra "c.d".
            String[] parts = variable.split("\\.", 3);

            if (parts.length < 2) {
                throw new InvalidVariableName("'" + variable
                        + "' should contain the character '.'");
            }
            dependencyType = DependencyClosureType.findByName(parts[0]);
            String recipeName = parts[1];
            extra = (parts.length>2)? parts[2] : null;

            if (null == dependencyType) {
                throw new InvalidVariableName("'" + variable + "'" + " uses unknown "
                        + "dependency closure type (" + parts[0] + ")");
            }

            recipe = RecipeFactory.getRecipeByName(recipeName);
            if (recipe == null) {
                throw new InvalidVariableName("'" + variable + "'" + " uses unknown " + "recipe ("
                        + recipeName +")");
            }
        } else {
            // A plain recipe name has no closure type, so the root uses a null closure type.
            dependencyType = null;
            extra = null;
        }
        return generatePath(root, dependencyType, recipe, extra).toString();
    }


    /**
     * Builds the PathContext for the given roots, including the dependency graph and a unique file.

     * @param roots
     *            A list of all the dependent package closures to include in path creation.
     * @param excludeRootPackage
     *            Set true to not include the target package in path creation.
     * @param recipe
     *            Path creation {@link Recipe} to be used.
     * @param extra
     *            some additional information for the path
     *
     * @return {@link PathContext} Initialized PathContext.
     * @throws UnknownPackage
     */
    protected PathContext generateContext(List<DependencyGraphRoot> roots,
            boolean excludeRootPackage, Recipe<?> recipe, String extra) {
        // The generator is built once and reused; the ignored-replacement setting comes from the
        // first recipe that runs.
        if (graphGenerator == null) {
            graphGenerator = new DependencyGraphGenerator(getVersionSet());
            graphGenerator
                    .setMessageIgnoredReplacements("assertnomajorversionconflicts"
                            .equals(recipe.getName()));
        }

        if (roots == null) {
            roots = Collections.emptyList();
        }

        DirectedGraph<BuiltPackageVersion, DependencyEdge> graph;
        if (roots.size() == 0) {
            graph = DependencyGraphGenerator.EMPTY_GRAPH;
        } else {
            graph = graphGenerator.getGraph(roots, validateGraphs);
        }
        // Removing the root here gives recipes a graph without the target package when excludeRoot
        // is set.
        if (excludeRootPackage && graph.containsVertex(packageVersion)) {
            graph = DependencyGraphGenerator.removeVertex(graph, packageVersion);
        }

        File uniqueFile = getUniqueFile(roots, excludeRootPackage, recipe, extra);
        return new PathContextImpl(packageVersion, roots, graph, extra, uniqueFile);
    }

    /**
     * Computes the unique file for the given roots and recipe under the package build path. Example
     * name: JavaCompile.JavaPath
     *
     * @param roots
     *            The dependency graph roots included in path creation.
     * @param excludeRootPackage
     *            Set true to not include the target package in path creation.
     * @param recipe
     *            Path creation {@link Recipe} to be used.
     * @param extra
     *            some additional information for path creation
     * @return unique Path.
     */
    private File getUniqueFile(List<DependencyGraphRoot> roots, boolean excludeRootPackage,
            Recipe<?> recipe, String extra) {
        // The name encodes roots, recipe, extra and the exclude flag, e.g.
        // "[other]Runtime_JavaCompile.build.x_excluderoot", so each distinct request gets its own
        // file.
        StringBuilder name = new StringBuilder();
        Iterator<DependencyGraphRoot> iter = roots.iterator();
        while (iter.hasNext()) {
            DependencyGraphRoot root = iter.next();
            // Roots on the package itself are written without brackets.
            if (!root.getPackageVersion().equals(packageVersion)) {
                name.append("[");
                name.append(root.getPackageVersion().getName());
                name.append("]");
            }
            if (root.getClosureType() != null) {
                name.append(root.getClosureType().getName());
            }
            if (iter.hasNext()) {
                name.append("_");
            }
        }
        name.append(".");
        name.append(recipe.getName());

        if (extra != null) {
            name.append(".");
            name.append(extra);
        }

        if (excludeRootPackage) {
            name.append("_excluderoot");
        }

        File buildPath = packageVersion.getBuildPath();
        // Both directory checks accept a directory that already exists; mkdirs failing without one
        // is fatal.
        if (!buildPath.exists() && !buildPath.mkdirs()) {
            throw new RuntimeException("Couldn't create directory: " + buildPath.getAbsolutePath());
        }

        File file = new File(packageVersion.getBuildPath(), IOUtils.catdir(
                "private", "tmp", "brazil-path", name.toString()));
        File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("Couldn't create directory: " + dir.getAbsolutePath());
        }
        return file;
    }

    /**
     * Create a {@link VersionSet} from workspace.
     *
     * @param ws
     *            {@link Workspace} to be used.
     * @return Created {@link VersionSet}.
     */
    @SuppressWarnings("rawtypes")
    protected static VersionSet<BuiltPackageVersion> createVersionSet(Workspace ws) {
        DefaultVersionSet<BuiltPackageVersion> vs = new DefaultVersionSet(ws.getWorkspaceConfig()
                .getVersionSetName());
        vs.addPackageVersions(ws.getPackageVersions());
        return vs;
    }

    /**
     * Synchronized so that concurrent callers create the version set only once.
     */
    private synchronized VersionSet<BuiltPackageVersion> getVersionSet() {
        if (versionSet == null) {
            versionSet = createVersionSet(packageVersion.getWorkspace());
        }

        return versionSet;
    }

}
