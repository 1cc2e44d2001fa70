/*
 * Lists every package in the graph as its name with major version, comma-separated, formed from
 * the object getNameMajorVersion returns.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.AbstractRecipe;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.util.Collections;
import java.util.List;

/**
 * List the package name and major version (interface).
 */
public class NameMajorVersion extends AbstractRecipe<String> {
    
    @Override
    public String getHelp() {
        return "List the package name and interface (major version)";
    }
    

    @Override
    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        return true;
    }

    
    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion) {
        // The text is that object's toString, so its format decides this recipe's output.
        return Collections.singletonList(packageVersion.getNameMajorVersion().toString());
    }
    
    @Override
    protected String getPathSeparator() {
        return ",";
    }
}
