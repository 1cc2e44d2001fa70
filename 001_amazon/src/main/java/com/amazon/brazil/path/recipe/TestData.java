/*
 * Lists the test-data component directory of each package that declares one.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class TestData extends AbstractParallelRecipe<String> {

    public String getHelp() {
        return "Create PATH to test-data/ directories.";
    }

    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        // Filters on the declared component; pathGenerator then requires that component, with a
        // message citing this declaration if its path is missing.
        return packageVersion.doesProvideComponent("test-data");
    }

    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion) {
        File testDir = packageVersion.requireComponentPath("test-data",
                packageVersion + " indicated that it has a 'test-data' component.");
        return Collections.singletonList(testDir.getPath());
    }
}
