/*
 * Lists the immediate subdirectories of every package's "mason" component as one comma-separated
 * value; only packages that declare the component and whose component path is an existing
 * directory contribute.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.List;

public class Mason extends AbstractParallelRecipe<String> {
    private static final String COMPONENT = "mason";

    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        // Both checks are needed: the name list says the component is declared, and isDirectory
        // confirms the path exists before pathGenerator lists it.
        return packageVersion.getComponentNames().contains(COMPONENT) && getComponentPath(packageVersion).isDirectory();
    }

    public String getHelp() {
        return "Create the PIMason.componentRoot BrazilConfig value.";
    }

    @Override
    public String getName() {
        return "mason";
    }

    private File getComponentPath(BuiltPackageVersion packageVersion) {
        return packageVersion.getComponentPath(COMPONENT);
    }

    @Override
    protected String getPathSeparator() {
        return ",";
    }


    protected List<String> pathGenerator(final BuiltPackageVersion packageVersion,
                                         final PathContext context)
    {
        // The filter keeps only directories, so plain files directly inside the component are left
        // out.
        File[] subdirs = getComponentPath(packageVersion).listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }});

        List<String> paths = new LinkedList<String>();
        for (File subdir : subdirs) {
            paths.add(subdir.getPath());
        }
        return paths;
    }

}
