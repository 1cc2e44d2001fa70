package com.amazon.brazil.classconflictdetector;

import java.util.Collection;

/**
 * Implementations hold ClasspathEntry values, which are equal only for the same file.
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
