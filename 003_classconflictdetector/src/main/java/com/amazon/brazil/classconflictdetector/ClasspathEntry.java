package com.amazon.brazil.classconflictdetector;

import java.io.File;
import java.util.Map;

/**
 * A directory / jar on a classpath.
 */
public abstract class ClasspathEntry {
    /**
     * Equality and hashing use only the resource name, so entries with the same name but different
     * files are treated as the same entry in sets and maps.
     */
    public abstract File getFile();

    public abstract String getResourceName();

    public abstract Map getClasses();

	/**
	 * Based on the hash code of {@link #getResourceName()}.
	 */
	public int hashCode() {
		// Must stay consistent with equals, which also compares only the resource name.
		return getResourceName().hashCode();
	}

	/**
	 * Equal classpaths must have equal resource names 
	 * (per {@link #getResourceName()}).
	 */
	public boolean equals(Object other) {
		if (other == null) return false;
		if (! (other instanceof ClasspathEntry)) return false;
		
		ClasspathEntry cp = (ClasspathEntry) other;
		if (! (cp.getResourceName().equals(getResourceName()))) {
			return false;
		}
		
		return true;
	}
}
