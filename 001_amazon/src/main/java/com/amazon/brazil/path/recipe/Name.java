/*
 * Lists the name of every package in the graph, one per package, separated by spaces.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.AbstractRecipe;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.util.Collections;
import java.util.List;

public class Name extends AbstractRecipe<String> {
    public String getHelp() {
        return "List the package names.";
    }

    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        return true;
    }

    protected List<String> pathGenerator(BuiltPackageVersion packageVersion) {
        // Only the bare name is used, with no version, so two versions of one package would print
        // the same word.
        return Collections.singletonList(packageVersion.getName());
    }

    protected String getPathSeparator() {
        return " ";
    }
}
