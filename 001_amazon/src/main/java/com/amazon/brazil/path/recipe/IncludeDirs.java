/*
 * Lists each package's include component directory, with entries joined by single spaces as set by
 * getPathSeparator.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.ComponentRecipe;

/**
 * Create PATH of include component directories
 */
public class IncludeDirs extends ComponentRecipe {

    @Override
    public String getComponentName() {
        return "include";
    }

    @Override
    protected String getPathSeparator() {
        return " ";
    }
}
