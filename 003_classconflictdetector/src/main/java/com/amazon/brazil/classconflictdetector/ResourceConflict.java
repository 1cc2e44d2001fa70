/*
 * Collects the classpath entries that share one resource name; it counts as a conflict only when
 * two or more distinct files do.
 */
package com.amazon.brazil.classconflictdetector;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ResourceConflict implements Conflict {
    private final String resourceName;
    private final Set paths = new HashSet();

    public ResourceConflict(String resourceName) {
        this.resourceName = resourceName;
    }
    
    public String getName() {
        return resourceName;
    }
    
    public Collection getPaths() {
        return paths;
    }

    /**
     * A name mismatch throws instead of being stored, so every kept entry matches getName; the
     * same file added twice is kept once by the set.
     */
    public void addPath(ClasspathEntry path) {
        if (!path.getResourceName().equals(resourceName)) {
            throw new IllegalArgumentException("Supplied classpath entry (" + path.getResourceName() + ")" + 
                    " doesn't match expected resource name (" + resourceName + ")");
        }
        paths.add(path);
    }

    /**
     * Short-circuiting behavior.  If a resource is in only a single JAR, there
     * isn't conflict.
     */
    public boolean shouldBePruned() {
        // An empty set is not pruned, but the detector creates these only together with a first
        // addPath call.
        return paths.size() == 1;
    }
    
	public String toString() {
		return "ResourceConflict(" + getName() + ") for paths " + paths;
	}

	/**
	 * Callers must prune first; the message lists each entry's file path on its own indented line,
	 * in set order.
	 */
	public String getErrorMessage() {
		if (shouldBePruned()) {
			throw new IllegalStateException("This conflict should have been pruned");
		}
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("Duplicate ")
		  .append(getName())
		  .append(" in ")
		  .append(paths.size())
		  .append(" locations:");
		
		Iterator i = paths.iterator();
		while (i.hasNext()) {
			ClasspathEntry e = (ClasspathEntry) i.next();
			sb.append("\n    ").append(e.getFile().getPath());
		}
		
		return sb.toString();
	}
}
