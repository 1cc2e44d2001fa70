/*
 * Finds recipes by name, merging six built-in recipes, each giving one string about a single root
 * package, with any recipes registered through ServiceLoader. Each lookup builds a new map, so
 * providers are loaded again on every call and a provider whose lowercased name matches a built-in
 * replaces it. The built-ins share these checks: the graph must have no vertices, there must be no
 * more than one root, and some also require that root to be the context's package.
 */
package com.amazon.brazil.path;

import com.amazon.brazil.workspace.BuiltPackageVersion;
import com.amazon.brazil.workspace.WorkspacePackageVersion;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import java.util.ServiceLoader;

public class RecipeFactory {

    /**
     * The requested name is lowercased, so "Package-Name" finds "package-name"; an unknown name
     * gives null.
     */
    public static Recipe<?> getRecipeByName(String recipeName) {
        return getRecipesByName().get(recipeName.toLowerCase());
    }

    /**
     * The names come from a map built fresh on each call, with provider names lowercased.
     */
    public static Set<String> getAllRecipeNames() {
        return getRecipesByName().keySet();
    }

    private static Map<String, Recipe<?>> getRecipesByName() {
        Map<String, Recipe<?>> recipesByName = new HashMap<String, Recipe<?>>();
        recipesByName.putAll(simpleRecipes);
        // Providers are loaded through the class loader of Recipe itself, not the thread's context
        // class loader.
        Iterator<Recipe> iterator = ServiceLoader.load(Recipe.class, Recipe.class.getClassLoader()).iterator();

        while (iterator.hasNext()) {
            Recipe<?> recipe = iterator.next();
            // Putting providers after the built-ins lets a provider override a built-in with the
            // same lowercased name.
            recipesByName.put(recipe.getName().toLowerCase(), recipe);
        }
        return recipesByName;
    }

    /**
     * Built once when the class loads and read-only afterwards; its keys are the built-in names
     * exactly as getName returns them, all lowercase.
     */
    private static final Map<String, Recipe<?>> simpleRecipes = createSimpleRecipes();

    private static void assertEmptyGraph(PathContext ctx, String recipeName) {
        // Built-in recipes describe one package, so a context whose graph holds any vertex is
        // refused.
        if (0 != ctx.getGraph().vertexSet().size()) {
            throw new RuntimeException("'" + recipeName + "' may not be used with a dependency closure.");
        }
    }

    private static void assertRootedInWorkspace(PathContext ctx, String recipeName) {
        // Refuses a root other than the package the context was created for; used by the recipes
        // that read workspace data.
        if(!getSingleRoot(ctx, recipeName).equals(ctx.getPackage())) {
            throw new RuntimeException("'" + recipeName + "' may only be used with the current package.");
        }
    }

    private static BuiltPackageVersion getSingleRoot(PathContext ctx, String recipeName) {
        // Only more than one root is refused here; an empty roots list fails at get(0) with an
        // IndexOutOfBoundsException.
        if (ctx.getGraphRoots().size() > 1) {
            throw new RuntimeException("'" + recipeName + "' may only be used with single root variables");
        }
        return ctx.getGraphRoots().get(0).getPackageVersion();
    }

    private static Map<String, Recipe<?>> createSimpleRecipes() {
        Map<String, Recipe<?>> map = new HashMap<String, Recipe<?>>();
        for (Recipe<?> recipe : new Recipe<?>[] {
                new Recipe<String>() {
                    public String createPath(PathContext ctx) {
                        RecipeFactory.assertEmptyGraph(ctx, getName());
                        RecipeFactory.assertRootedInWorkspace(ctx, getName());
                        // The cast to WorkspacePackageVersion comes after the check that the root
                        // is the context's package.
                        WorkspacePackageVersion packageVersion = (WorkspacePackageVersion) getSingleRoot(ctx, getName());
                        return packageVersion.getBuildPath().toString();
                    }

                    public String getHelp() {
                        return "Where to put the build outputs.";
                    }

                    public String getName() {
                        return "package-build-root";
                    }
                },
                new Recipe<String>() {
                    public String createPath(PathContext ctx) {
                        RecipeFactory.assertEmptyGraph(ctx, getName());
                        // Unlike package-build-root there is no check that the root is the
                        // context's package, so any single root's source path is returned.
                        return getSingleRoot(ctx, getName()).getSourcePath().toString();
                    }

                    public String getHelp() {
                        return "Location of the source tree.";
                    }

                    public String getName() {
                        return "package-src-root";
                    }
                },
                new Recipe<String>() {
                    public String createPath(PathContext ctx) {
                        RecipeFactory.assertEmptyGraph(ctx, getName());
                        RecipeFactory.assertRootedInWorkspace(ctx, getName());
                        // Goes from the single root to its workspace and returns that workspace's
                        // root as a string.
                        return ((WorkspacePackageVersion) getSingleRoot(ctx, getName())).getWorkspace().getRoot().toString();
                    }

                    public String getHelp() {
                        return "Location of workspace root, must be used as a \"simple\" variable";
                    }

                    public String getName() {
                        return "workspace-root";
                    }
                },
                new Recipe<String>() {
                    // This recipe and the two after it need only the empty-graph check and a
                    // single root, so they also work for roots that are not the context's package.
                    public String createPath(PathContext ctx) {
                        RecipeFactory.assertEmptyGraph(ctx, getName());
                        return RecipeFactory.getSingleRoot(ctx, getName()).getName();
                    }

                    public String getHelp() {
                        return "The name of the current package.";
                    }

                    public String getName() {
                        return "package-name";
                    }
                },
                new Recipe<String>() {
                    public String createPath(PathContext ctx) {
                        RecipeFactory.assertEmptyGraph(ctx, getName());
                        return RecipeFactory.getSingleRoot(ctx, getName()).getMajorVersion();
                    }

                    public String getHelp() {
                        return "The interface of the current package.";
                    }

                    public String getName() {
                        return "package-major-version";
                    }
                },
                new Recipe<String>() {
                    public String createPath(PathContext ctx) {
                        RecipeFactory.assertEmptyGraph(ctx, getName());
                        return RecipeFactory.getSingleRoot(ctx, getName()).toString();
                    }

                    public String getHelp() {
                        return "The package name and version.";
                    }

                    public String getName() {
                        return "package-name-full-version";
                    }
                },
        }) {
            // Keys are the names from getName, so a repeated name would keep only the later
            // recipe.
            map.put(recipe.getName(), recipe);
        }
        return Collections.unmodifiableMap(map);
    }
}
