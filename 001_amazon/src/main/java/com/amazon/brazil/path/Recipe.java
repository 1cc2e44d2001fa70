package com.amazon.brazil.path;

/**
 * A recipe turns a PathContext into a path value of type T and is looked up by its name.
 */
public interface Recipe<T> {

    /**
     * Create the path.
     *
     * @param recipeContext contains context information about the path request.
     * @return the resolved path.
     */
    public T createPath(PathContext recipeContext);

    /**
     * Name used to look up and identify this recipe.
     */
    public String getName();

    /**
     * A short text telling a user what this recipe does.
     */
    public String getHelp();
}
