package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.GraphValidation;
import com.amazon.brazil.path.PathContext;

import java.util.List;

/**
 * Checks for major version conflicts in the dependency graph. If there are any, then the call will
 * fail.
 */
public class AssertNoMajorVersionConflicts extends NameFullVersion {

    /**
     * Checks the dependency graph for major version conflicts, then lets NameFullVersion
     * produce the package paths.
     */
    @Override
    public List<String> createPath(PathContext context) {
        // Validation runs before any path is built, so a conflict stops path creation.
        GraphValidation.checkForMajorVersionConflicts(context.getGraph());
        return super.createPath(context);
    }

    @Override
    public String getHelp() {
        return "Fail if there are any major version conflicts in the dependency graph.";
    }
}
