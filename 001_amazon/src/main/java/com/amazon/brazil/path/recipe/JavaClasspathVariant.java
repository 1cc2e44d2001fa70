/*
 * Decides which package targets yield jars on a Java classpath: a target qualifies when its
 * lowercased type is one of two fixed types, and a qualifying target contributes exactly one jar
 * named after the target.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.PackageTarget;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JavaClasspathVariant extends ClasspathVariant implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // Target types that indicate jar production
    private static final Set<String> TARGET_TYPES = new HashSet<String>(Arrays.asList("javaant","javalibrary"));

    public boolean isJarProducing(PackageTarget target) {
        // Lowercasing the type first makes "JavaLibrary" match the set entry "javalibrary".
        return TARGET_TYPES.contains(target.getType().toLowerCase());
    }
    
    public Collection<String> getJarNames(PackageTarget target) {
        if (isJarProducing(target)) {
            return Arrays.asList(target.getName());
        } 
        return Collections.emptyList();
    }

    public String getName() {
        return "JavaClasspath";
    }
}
