/*
 * Turns a classpath string into directory and jar entries, then at construction finds resource
 * names shared by several distinct entries and class names defined in several entries with
 * differing bytes. Problems with single classpath elements become warning strings rather than
 * exceptions. Both conflict collections are filled by the constructor through analyze, so every
 * getter works at once. Grouping class conflicts by their exact set of entries happens only on
 * first request and is then reused.
 */
package com.amazon.brazil.classconflictdetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Given a JVM classpath, detects and reports conflicts.
 */
public class ClassConflictDetector {
    
    /**
     * Class names in this set are skipped before any class conflict is built, so they never appear
     * in a report.
     */
    private static final Set IGNORED_CLASSES;
    static {
    	Set ignored = new HashSet();
    	ignored.add("_.model_index");
    	IGNORED_CLASSES = Collections.unmodifiableSet(ignored);
    }
    
    /**
     * Filled while the classpath is parsed; getWarnings returns this same list, not a copy.
     */
    private List warnings = new ArrayList();
    private final Collection cpEntries;
    private Collection resourceConflicts = null;
    private Collection classConflicts = null;
    private Collection resourceSetClassConflicts = null;
    
    /**
     * All work happens here: each directory entry is scanned as it is created, and then both
     * conflict collections are computed.
     */
    public ClassConflictDetector(String aClassPath) throws IOException {
        cpEntries = getClasspathEntries(aClassPath);
        
        analyze();
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public Collection<Conflict> getResourceConflicts() {
        return resourceConflicts;
    }

    public Collection getClassConflicts() {
        return classConflicts;
    }
    
    /**
     * Grouping reads the already pruned class conflicts; the result is cached, so later calls
     * return the same collection.
     */
    public Collection<Conflict> getResourceSetClassConflicts() {
    	if (resourceSetClassConflicts == null) {
    		resourceSetClassConflicts = getResourceSetClassConflicts(classConflicts);
    	}
    	
    	return resourceSetClassConflicts;
    }
    
    public boolean conflictsDetected() {
        return classConflicts.size() > 0 || resourceConflicts.size() > 0;
    }

    private void analyze() throws IOException {
        resourceConflicts = getResourceConflicts(cpEntries);
        classConflicts = getClassConflicts(cpEntries);
    }

    private Collection getClasspathEntries(String aClassPath) throws IOException {
        // A set keyed on ClasspathEntry equality, so only the same file named twice collapses into
        // one entry; two jars called a.jar in different folders stay two.
        Set results = new HashSet();
        String[] tokens = aClassPath.split(System.getProperty("path.separator"));
        for (int i = 0; i < tokens.length; i++) {
			String entry = tokens[i];
			// Empty tokens come from doubled or leading separators and are dropped without a
			// warning.
			if (entry.equals("")) {
				continue;
			}
			
			File file = new File(entry);
			// A missing path is warned about first, any existing directory is taken whatever its
			// name, and only existing non-directories ending in .jar are opened; anything else is
			// skipped with a warning.
			if (!file.exists()) {
			    recordWarning("Specified classpath entry not found on file system: " + file.getPath());
			} else if (file.isDirectory()) {
			    results.add(new DirectoryClasspathEntry(entry));
			} else if (entry.endsWith(".jar")) {
			    try {
					results.add(new JarClasspathEntry(entry));
				} catch (IOException e) {
					// A jar that cannot be read is left out and reported as a warning, so one bad
					// jar does not stop the analysis.
					recordWarning("Error processing .jar at " + file.getPath() +
							", exception=\"" + e.getMessage() + "\"");
				}
			} else {
			    recordWarning("Ignoring classpath entry of unknown type for path " + 
						file.getPath());
			}
		}
        return results;
    }

    private Collection getResourceConflicts(Collection cpEntries) {
        Iterator i = cpEntries.iterator();
        Map resourceNameToConflicts = new HashMap();
        while (i.hasNext()) {
            ClasspathEntry e = (ClasspathEntry) i.next();
            // Entries of the same resource name in different locations share one conflict; a name
            // seen once holds one path and is pruned.
            ResourceConflict conflict = (ResourceConflict) resourceNameToConflicts.get(e.getResourceName());
            if (conflict == null) {
                conflict = new ResourceConflict(e.getResourceName());
            }
            conflict.addPath(e);
            resourceNameToConflicts.put(e.getResourceName(), conflict);
        }
        return pruneConflicts(resourceNameToConflicts.values());
    }

    private Collection getClassConflicts(Collection cpEntries) throws IOException {
        Iterator cpIter = cpEntries.iterator();
        Map classNameToConflicts = new HashMap();
        while (cpIter.hasNext()) {
            ClasspathEntry cpe = (ClasspathEntry) cpIter.next();
            Iterator classesIterator = cpe.getClasses().entrySet().iterator();
            while (classesIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) classesIterator.next();
                String className = (String) entry.getKey();
                if (IGNORED_CLASSES.contains(className)) {
                	continue;	
                }
                // Classes from every entry merge under their fully qualified name; pruning later
                // drops names found in one entry, in entries sharing one resource name, or with
                // identical bytes everywhere.
                ClassConflict conflict = (ClassConflict) classNameToConflicts.get(className);
                if (conflict == null) {
                    conflict = new ClassConflict(className);
                }
                conflict.addPath(cpe, (ClassDefinition) entry.getValue());
                classNameToConflicts.put(className, conflict);
            }
        }
        return pruneConflicts(classNameToConflicts.values());
    }
    
    /**
     * Class conflicts spanning exactly the same entries share one group keyed by their sorted file
     * paths; the first conflict's path collection becomes the group's entry collection.
     */
    private static Collection getResourceSetClassConflicts(Collection classConflicts) {
    	Map results = new HashMap();
    	
    	Iterator i = classConflicts.iterator();
    	while (i.hasNext()) {
    		ClassConflict c = (ClassConflict) i.next();
    		String key = concatPaths(c);
    		ResourceSetClassConflicts r = (ResourceSetClassConflicts) results.get(key);
    		if (null == r) {
    			r = new ResourceSetClassConflicts(c.getPaths());
    		}
    		
    		r.addClassConflict(c);
    		results.put(key, r);
    	}
    	
    	return pruneConflicts(results.values());
    }
    
    /**
     * Sorting makes the key independent of set order: /x/b.jar and /x/a.jar give /x/a.jar:/x/b.jar
     * either way. The first next call needs at least one path, and unpruned class conflicts have
     * two or more.
     */
    private static String concatPaths(ClassConflict conflict) {
    	Iterator i = conflict.getPaths().iterator();
    	List paths = new ArrayList();
    	while (i.hasNext()) {
    		ClasspathEntry entry = (ClasspathEntry) i.next();
    		String path = entry.getFile().getPath();
    		paths.add(path);
    	}
    	
    	Collections.sort(paths);
    	StringBuffer sb = new StringBuffer();
    	i = paths.iterator();
    	sb.append(i.next());
    	
    	while (i.hasNext()) {
    		sb.append(":").append(i.next());	
    	}
    	
    	return sb.toString();
    }
    
    /**
     * Removes, in place, every conflict that should be pruned and returns the
     * same collection.
     */
    private static Collection pruneConflicts(Collection conflicts) {
        Iterator conflictsIter = conflicts.iterator();
        while (conflictsIter.hasNext()) {
            Conflict c = (Conflict) conflictsIter.next();
            if (c.shouldBePruned()) {
                conflictsIter.remove();
            }
        }
        return conflicts;
    }
    
    private void recordWarning(String warning) {
        warnings.add(warning);
    }
}
