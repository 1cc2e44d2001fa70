package com.amazon.brazil.classconflictdetector;

import java.io.File;
import java.util.Map;

/**
 * A directory / jar on a classpath.
 */
public abstract class ClasspathEntry {
    /**
     * Equal entries are the same file; hashing uses only the resource name, which equal files share.
     */
    public abstract File getFile();

    public abstract String getResourceName();

    public abstract Map getClasses();

	/**
	 * Based on the hash code of {@link #getResourceName()}.
	 */
	public int hashCode() {
		// Consistent with equals, since the same file always has the same resource name.
		return getResourceName().hashCode();
	}

	/**
	 * Equal classpaths are the same file (per {@link #getFile()}).
	 */
	public boolean equals(Object other) {
		if (other == null) return false;
		if (! (other instanceof ClasspathEntry)) return false;
		
		ClasspathEntry cp = (ClasspathEntry) other;
		if (! (cp.getFile().equals(getFile()))) {
			return false;
		}
		
		return true;
	}
}
