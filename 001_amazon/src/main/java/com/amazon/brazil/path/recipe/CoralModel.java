package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.DependencyType;
import com.amazon.brazil.common.PackageTarget;
import com.amazon.brazil.depresolver.DependencyEdge;
import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 *  Finds each dependency's 'model' components and creates a space separated list.
 *
 */
public class CoralModel extends AbstractParallelRecipe<File> {

    private static final Set<String> CORAL_MODEL_TARGET_TYPES  = Collections.singleton("coralmodel");

    private static class ValidationError extends RuntimeException {
        public ValidationError(String m) {
            super(m);
        }
    }

    @Override
    public String getHelp() {
        return "List all coral models for passing in to the coral generator.";
    }

    @Override
    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        for (PackageTarget target : packageVersion.getConfigFile().getTargetsByName().values()) {
            if (isCoralModelTarget(target)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first graph root is used, so more than one root is rejected; an empty root list
     * fails on get(0).
     */
    private BuiltPackageVersion getSingleRoot(PathContext context) {
        if (context.getGraphRoots().size() > 1) {
            throw new RuntimeException("CoralModel recipe may only be used with single root variables");
        }

        return context.getGraphRoots().get(0).getPackageVersion();
    }

    @Override
    public List<File> pathGenerator(BuiltPackageVersion packageVersion, PathContext context) {
        // The buffer opens and closes with an ERROR header, and is printed only when some check
        // fails.
        StringBuilder errorBuffer = new StringBuilder();
        errorBuffer.append("ERROR:\n");
        errorBuffer.append("ERROR: CORALMODEL validation failed for " + packageVersion + "\n");
        boolean isValid = true;
        // The single root is checked first, then every library dependency of this package;
        // validity stays false once any check fails.
        isValid = isValid(getSingleRoot(context), context, errorBuffer, packageVersion);
        for (DependencyEdge dependencyEdge : context.getGraph().outgoingEdgesOf(packageVersion)) {
            Dependency dependency = dependencyEdge.get();
            if (dependency.getDependencyType() == DependencyType.LIBRARY_DEP_TYPE) {
                BuiltPackageVersion p = context.getGraph().getEdgeTarget(dependencyEdge);
                boolean result = isValid(p, context, errorBuffer, packageVersion);
                // Every check still runs after a failure, so each offending package adds its own
                // messages to the buffer.
                if (isValid) {
                    isValid = result; // we only want to be valid if all are valid; store only the first.
                }
            }
        }
        if (!isValid) {
            // only print error message if invalid
            //
            // We need to wrap this in a synchronized block since brazil-path is
            // multi-threaded, and we could potentially try to write out error
            // messages at the same time if we get a validation error.  In which
            // case we would like to prevent two threads from writting to standard
            // err at the same time.  Otherwise our error messages could be
            // garbled, which will make them difficult to read.
            //
            // The node to 'lock' on is arbitrary so would could pick either
            // Config or CoralModel.  I will choose CoralModel because that's
            // the impacted class.
            errorBuffer.append("ERROR: CORALMODEL validation failed for " + packageVersion + "\n");
            errorBuffer.append("ERROR:\n");
            synchronized(CoralModel.class) {
                System.err.println(errorBuffer.toString());

            }
        }
        // Validation only reports; the path is generated whether or not it passed.
        return super.pathGenerator(packageVersion, context);
    }

    /**
     * Fails when p has any target that is not coralmodel, and appends the matching error lines.
     */
    private boolean isValid(BuiltPackageVersion p, PathContext context, StringBuilder errorBuffer, BuiltPackageVersion validatedPackage) {
        for (PackageTarget target : p.getConfigFile().getTargetsByName().values()) {
            if (!isCoralModelTarget(target)) {
                errorBuffer.append("ERROR: " + p + " has a dependecy on " + validatedPackage + "; a CORALMODEL package should only depend on other CORALMODEL packages.\n");
                errorBuffer.append("ERROR: Please remove " + validatedPackage + " from " + p + "'s dependencies.\n");
                errorBuffer.append("ERROR: Please see http://wiki.example/?CoralModelTargetTypeError\n");
                return false;
            }
        }

        return true;
    }

    @Override
    protected String getPathSeparator() {
        return " ";
    }

    @Override
    protected List<File> pathGenerator(BuiltPackageVersion packageVersion) {
        return Collections.singletonList(
                packageVersion.requireComponentPath("model", "When trying to generate " +
                        "the '" + getName() + "' brazil path recipe, " +
                        "we determined the package declares coralmodel targets in its Config file"));
    }

    private static boolean isCoralModelTarget(PackageTarget target) {
        return CORAL_MODEL_TARGET_TYPES.contains(target.getType().toLowerCase());
    }
}
