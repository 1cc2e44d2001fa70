/*
 * Pairs a built package with the closure type to expand from it. DependencyGraphGenerator merges
 * the graphs of a list of these. It drops a root whose closure excludes it only when no other root
 * keeps it and nothing depends on it.
 */
package com.amazon.brazil.path;

import com.amazon.brazil.workspace.BuiltPackageVersion;

/**
 * Specify the root package of a dependency graph and the closure type to include from that root.
 *
 */
public class DependencyGraphRoot
{
    private BuiltPackageVersion packageVersion;
    private DependencyClosureType closureType;

    public DependencyGraphRoot(BuiltPackageVersion packageVersion,
            DependencyClosureType closureType)
    {
        this.packageVersion = packageVersion;
        this.closureType = closureType;
    }

    public DependencyClosureType getClosureType()
    { return closureType; }

    public BuiltPackageVersion getPackageVersion()
    { return packageVersion; }
    
    /**
     * Gives the root's name-major-version, an underscore, then the closure name, or the word null
     * when the closure type is null.
     */
    public String toString()
    {
        
        StringBuilder sb = new StringBuilder();
        
        sb.append(packageVersion.getNameMajorVersion());
        sb.append("_");
        
        if (closureType != null)
        {
            sb.append(closureType.getName());
        }
        else
        {
            sb.append("null");
        }
        
        return sb.toString();
    }
}
