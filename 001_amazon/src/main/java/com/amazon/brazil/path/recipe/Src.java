/*
 * Lists each package's source directory, joined with spaces instead of the default separator.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class Src extends AbstractParallelRecipe<String> {

    public String getHelp() {
        return "List the source directories.";
    }

    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        return true; // Always contributes somehow.
    }

    @Override
    protected String getPathSeparator() {
        return " ";
    }

    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion) {
        File directory = packageVersion.getSourcePath();
        // A missing or non-directory source path throws rather than being skipped, because every
        // package contributes.
        if (directory == null || !directory.isDirectory())
            throw new RuntimeException("Source directory for " + packageVersion + " doesn't exist");
        return Collections.singletonList(directory.getPath());
    }
}
