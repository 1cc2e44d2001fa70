/*
 * Builds a symlink tree of runtime artifacts for every package in the context's dependency graph
 * and returns its root.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.path.Recipe;
import com.amazon.brazil.workspace.EnvironmentBuilder;

import java.io.File;
import java.io.IOException;

public class RuntimeFarm implements Recipe<File> {
    public String getHelp() {
        return "Create a symlink farm of runtime artifacts.";
    }

    public String getName() {
        return "runtimefarm";
    }

    public File createPath(PathContext context) {
        // The builder gets the workspace, a unique root file and the graph's package set before
        // build is called.
        EnvironmentBuilder envBuilder = new EnvironmentBuilder();
        envBuilder.setWorkspace(context.getWorkspace());
        envBuilder.setEnvironmentRoot(context.getUniqueFile());
        envBuilder.setPackageVersions(context.getGraph().vertexSet());
        try {
            return envBuilder.build();
        }
        catch (IOException e) {
            // IOException is wrapped unchecked because createPath declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
