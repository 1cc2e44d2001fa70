package com.amazon.brazil.classconflictdetector;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class on a classpath has multiple definitions that are different.
 */
public class ClassConflict implements Conflict {
	private final String className;
	private final Set paths = new HashSet();
	private final Set names = new HashSet();
	private final Set definitions = new HashSet();
	
	ClassConflict(String className) {
		this.className = className;
	}
	
	/**
	 * Fully qualified classname. 
	 */
	public String getName() {
		return className;
	}

	/**
	 * Collection of ClasspathEntries containing definitions of this class.
	 */
	public Collection getPaths() {
		return paths;
	}
	
	/**
	 * Returns true if size() of {{@link #getPaths()}} is 1, if all paths share
	 * the same resource name, or if all classes are identical.
	 */
	public boolean shouldBePruned() {		
		// Kept only when one class name is defined under at least two different resource names
		// with at least two different definition hashes, so the same jar name appearing twice is
		// never reported.
		return (paths.size() == 1) ||
			(names.size() == 1) ||
		    allDefinitionsIdentical(definitions);
	}
	
	/**
	 * True if all of the passed ClassDefinitions represent the same binary
	 * class definition. 
	 */
	private static boolean allDefinitionsIdentical(Set definitions) {
		// An empty set yields true, so a conflict that was never given a path counts as prunable.
		String hash = null;
		Iterator i = definitions.iterator();
		while (i.hasNext()) {
			ClassDefinition d = (ClassDefinition) i.next();
			
			if (null == hash) {
				hash = d.getDefinitionHash();
			} else {
				if (! hash.equals(d.getDefinitionHash())) {
					return false;
				}	
			}
		}
		
		return true;
	}

	/**
	 * Paths, names and definitions are sets, so adding the same entry or an equal definition again
	 * changes nothing.
	 */
	void addPath(ClasspathEntry cp, ClassDefinition definition) {
		paths.add(cp);
		definitions.add(definition);
		names.add(cp.getResourceName());
	}
	
	public String toString() {
		return "ClassConflict(" + getName() + ") for paths " + paths;
	}
	
	/**
	 * Callers must prune first, since this throws for any conflict that shouldBePruned reports.
	 */
	public String getErrorMessage() {
		if (shouldBePruned()) {
			throw new IllegalStateException("This conflict should have been pruned");
		}
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("Duplicate definitions of class ")
		  .append(getName())
		  .append(" found in the following ")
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
