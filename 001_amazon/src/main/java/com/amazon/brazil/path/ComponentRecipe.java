/*
 * Supplies, for each built package that provides a named component, a single-entry list holding
 * that component's directory. A subclass gives only the name, which drives the contribution test,
 * the path lookup, the lookup's failure message and the help text.
 */
package com.amazon.brazil.path;

import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** 
 * extend the Recipe class to define a component (e.g. common or runtime) directory list 
 */
public abstract class ComponentRecipe extends AbstractParallelRecipe<File>
{
    public abstract String getComponentName();

    @Override
    protected boolean doesContribute(BuiltPackageVersion packageVersion)
    { return packageVersion.doesProvideComponent(getComponentName()); }

    @Override
    protected List<File> pathGenerator(BuiltPackageVersion packageVersion)
    {
        // The message explains why this component's path is expected to exist.
        return Collections.singletonList(packageVersion.requireComponentPath(
                getComponentName(), "The component list for the package indicates it has a(n) '" + getComponentName() + "' component"));
    }
    
    public String getHelp()
    {
        return "List '" + getComponentName() + "' directories.";
    }
}
