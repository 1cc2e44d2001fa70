/*
 * Lists every package in the graph as its full toString form, comma-separated; what that string
 * holds for local-workspace packages comes from toString itself.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.AbstractRecipe;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.util.Collections;
import java.util.List;

/**
 * List the package name and full versions (.x.x if it is in the local workspace);
 *
 */
public class NameFullVersion extends AbstractRecipe<String> {

    @Override
    public String getHelp() {
        return "List the package name and full versions (.x.x if it is in the local workspace).";
    }

    @Override
    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        return true;
    }

    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion) {
        // The output depends entirely on the package version's toString, so any change there
        // changes this recipe's output.
        return Collections.singletonList(packageVersion.toString());
    }

    @Override
    protected String getPathSeparator() {
        return ",";
    }

}
