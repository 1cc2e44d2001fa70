package com.amazon.brazil.classconflictdetector;

import java.util.Collection;

/**
 * Implementations compare ClasspathEntry values by resource name, so paths that share a name count
 * as one.
 */
public interface Conflict {
	/**
	 * Unique string identifying this conflict.
	 */
	public String getName();
	
	/**
	 * Error message summarizing this conflict.
	 */
	public String getErrorMessage();
	
    /**
     * Collection of {@link ClasspathEntry}s with conflicting resources.
     */
    public Collection getPaths();
    
    /**
     * True if this Conflict isn't actually a conflict.  Typically that'll be
     * because the repeat of the resource is completely consistent.
     */
    public boolean shouldBePruned();
}
