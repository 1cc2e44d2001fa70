package com.amazon.brazil.path.recipe;

import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.util.logging.Logger;

/**
 * Tells whether a package contributes jars to the classpath. Deprecated; use or extend the
 * Classpath recipe instead.
 */
@Deprecated
public class ClasspathHelper {

    /**
     * Logs under the Classpath logger name.
     */
    private static final Logger log = Logger.getLogger(Classpath.class.getName());
    private final String recipeName;

    public ClasspathHelper (String recipeName) {
        this.recipeName = recipeName;

        log.warning("ClasspathHelper has been deprecated. Clients should use or extend com.amazon.brazil.path.recipe.Classpath recipe.");
    }
    
    /**
     * Subclassed only to reach the protected doesContribute.
     */
    private static class LockPickClasspath extends Classpath {
        /**
         * Exposes the protected doesContribute method of Classpath.
         */
        public boolean doesContributeJar(BuiltPackageVersion packageVersion) {
            return doesContribute(packageVersion);
        }
    }
    
    private LockPickClasspath lockPick = new LockPickClasspath();

    /**
     * Whether the package declares targets that produce jars.
     */
    @Deprecated                       
    public boolean doesContribute(BuiltPackageVersion packageVersion) {
        log.warning("Use of deprecated ClasspathHelper.doesContibute from recipe " + recipeName);
        // May throw if a jar target exists but the lib component is missing, as
        // Classpath.doesContribute requires it.
        return lockPick.doesContributeJar(packageVersion);
    }
}
