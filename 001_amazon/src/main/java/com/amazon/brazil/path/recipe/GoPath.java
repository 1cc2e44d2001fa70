/*
 * Lists the gopath component directory of every package that provides one. Each entry is tagged
 * with the package name in braces, so a package MyPkg with gopath directory /b/gopath yields
 * "{MyPkg}/b/gopath".
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Create PATH to gopath/ directories.
 */
public class GoPath extends AbstractParallelRecipe<String> {

    @Override
    public String getHelp() {
        return "Create PATH to gopath/ directories.";
    }

    @Override
    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        // Only packages declaring a "gopath" component contribute.
        return packageVersion.doesProvideComponent("gopath");
    }

    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion) {
        // The message records why the component was expected, for use if the path cannot be
        // resolved.
        File gopathDir = packageVersion.requireComponentPath(
                "gopath", packageVersion + " indicated that it has a 'gopath' component.");
        String gopathDirPath = gopathDir.getPath();
        String pkgName = packageVersion.getName();
        // The brace-wrapped name is prepended with no separator between it and the path.
        String pkgAndPath = "{" + pkgName + "}" + gopathDirPath;
        return Collections.singletonList(pkgAndPath);
    }
}
