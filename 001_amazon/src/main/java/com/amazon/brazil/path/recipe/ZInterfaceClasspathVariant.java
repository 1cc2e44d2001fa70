package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.PackageTarget;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The "variant" of the ClasspathRecipe for "zinterface" packages.
 */
public class ZInterfaceClasspathVariant extends ClasspathVariant implements Serializable {
    /** Appease Java */
    private static final long serialVersionUID = 1L;

    /** ZInterface targets that don't produce JARs */
    private static final Set<String> NON_JAR_ZINTERFACE_FLAGS = new HashSet<String>(Arrays.asList("botranslation"));

    /** The target type this variant may expand to act on */
    private static final String TARGET_TYPE = "zinterface";

    @Override
    public boolean isJarProducing(final PackageTarget target) {
        // Only the target's flags are looked at; a zinterface target is assumed to build a JAR
        // unless one of its flags says otherwise.

        // "zinterface" == "target.type"
        if (!target.getType().toLowerCase().equals(TARGET_TYPE)) {
            return false;
        }

        // Check if any ZInterface flag marks a target that builds no JAR
        if (target.getContents().get("flags") instanceof List) {
            // Flags that are not a list, or list entries that are not strings, are ignored and the
            // target still counts as producing a jar.
            for (Object o : (List)target.getContents().get("flags")) {
                // Flag matching ignores case, so the set entries must be lower case.
                if (o instanceof String && NON_JAR_ZINTERFACE_FLAGS.contains(((String)o).toLowerCase())) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public Collection<String> getJarNames(final PackageTarget target) {
        if (isJarProducing(target)) {
            // The jar is named after the target itself, for example target "Foo" gives jar name
            // "Foo".
            return Arrays.asList(target.getName());
        }
        return Collections.emptyList();
    }

    @Override
    public String getName() {
        return "ZInterfaceClasspath";
    }

}
