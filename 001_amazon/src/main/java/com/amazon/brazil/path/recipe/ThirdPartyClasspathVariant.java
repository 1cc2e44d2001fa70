/*
 * Classpath variant for thirdparty targets, which take their jar names from the builtJars list in
 * the target's contents instead of from the target name.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.PackageTarget;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The "variant" of the ClasspathRecipe for "thirdparty" packages.
 */
public class ThirdPartyClasspathVariant extends ClasspathVariant implements Serializable {
    /** Appease Java */
    private static final long serialVersionUID = 1L;

    /** The target type this variant may expand to act on */
    private static final String TARGET_TYPE = "thirdparty";

    @Override
    public boolean isJarProducing(final PackageTarget target) {
        // Type match ignores case; a thirdparty target with no builtJars entry or an empty list
        // counts as producing no jar.
        if (TARGET_TYPE.equals(target.getType().toLowerCase())) {
            return getBuiltJars(target).size() > 0;
        } else {
            return false;
        }
    }

    @Override
    public Collection<String> getJarNames(final PackageTarget target) {
        // Repeats the type and emptiness check, so any target that fails it yields an empty list.
        if (isJarProducing(target)) {
            return getBuiltJars(target);
        }
        return Collections.emptyList();
    }

    @Override
    public String getName() {
        return "ThirdPartyClasspath";
    }

    private static List<String> getBuiltJars(final PackageTarget target) {
        // The cast assumes builtJars holds a list of strings; an absent key becomes an empty list
        // so callers never receive null.
        List<String> builtJars = (List<String>) target.getContents().get("builtJars");
        if (builtJars == null) {
            builtJars = Collections.emptyList();
        }
        return builtJars;
    }

}
