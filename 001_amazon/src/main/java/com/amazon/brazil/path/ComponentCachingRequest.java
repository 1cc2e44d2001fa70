/*
 * Warms a package component by resolving its path when call runs, returning null. equals and
 * hashCode compare both the package and the component name, so equal requests count as one entry
 * in a Set.
 */
package com.amazon.brazil.path;

import com.amazon.brazil.workspace.BuiltPackageVersion;

public class ComponentCachingRequest extends CachingRequest {

    private final BuiltPackageVersion packageVersion;

    private final String componentName;

    public ComponentCachingRequest(BuiltPackageVersion packageVersion, String componentName) {
        this.packageVersion = packageVersion;
        this.componentName = componentName;
    }
    
    @Override
    public int hashCode() {
        // Weights the package hash by 31 before adding the component hash, covering the same two
        // fields that equals compares.
        return componentName.hashCode() + 31 * packageVersion.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof ComponentCachingRequest)) {
            return false;
        }
        
        ComponentCachingRequest other = (ComponentCachingRequest) obj;
        return other.componentName.equals(componentName) && other.packageVersion.equals(packageVersion);
    }

    @Override
    public Void call() {
        packageVersion.getComponentPath(componentName);
        return null;
    }

}
