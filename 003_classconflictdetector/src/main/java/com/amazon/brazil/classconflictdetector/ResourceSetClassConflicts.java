/*
 * Bundles class conflicts that occur across exactly the same set of classpath entries so they are
 * reported as one message. Entries are fixed at construction, and addClassConflict accepts only
 * conflicts whose paths are among them. The message lists the entries, then the classes grouped by
 * package, capping both the package lines and the classes shown on each line.
 */
package com.amazon.brazil.classconflictdetector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceSetClassConflicts implements Conflict {

	/**
	 * At most this many package lines, or one more when that would leave exactly one package
	 * unlisted.
	 */
	private static final int NUM_LINES_TO_REPORT = 5;
	static final int NUM_CLASSES_PER_LINE = 4;

	private final Collection classpathEntries;
	private Set classConflicts = new HashSet();
	
	/**
	 * The collection is stored as given, not copied; the minimum of two entries is what lets
	 * shouldBePruned read a first entry without checking.
	 */
	public ResourceSetClassConflicts(Collection classpathEntries) {
		if (classpathEntries.size() < 2) {
			throw new IllegalArgumentException("Must supply at least two classpath entries");
		}

		this.classpathEntries = classpathEntries;
	}

	public String getName() {
		Iterator i = classpathEntries.iterator();

		StringBuffer sb = new StringBuffer("ResourceSetClassConflicts(");
		boolean first = true;
		while (i.hasNext()) {
			if (first) {
				first = false;
			} else {
				sb.append(",");
			}
			sb.append(((ClasspathEntry) i.next()).getFile().getPath());
		}
		sb.append(")");

		return sb.toString();
	}

	void addClassConflict(ClassConflict conflict) {
		// The size check runs only with assertions enabled; with equal sizes, containment of each
		// path means both sets hold the same files.
		assert(conflict.getPaths().size() == classpathEntries.size());

		Iterator i = conflict.getPaths().iterator();
		while (i.hasNext()) {
			Object next = i.next();
			if (classpathEntries.contains(next) == false) {
				throw new IllegalArgumentException("Classpaths on ClassConflict do not align " +
						"with classpaths on this ResourceSetClassConflicts");
			}
		}

		classConflicts.add(conflict);
	}

	public Collection getPaths() {
		return classpathEntries;
	}

	public Collection getClassConflicts() {
		return classConflicts;
	}

	public boolean shouldBePruned() {
		if (classConflicts.isEmpty()) {
			return true;
		}

		// Pruned when every classpath entry has the same resource name
		Iterator i = classpathEntries.iterator();
		String name = ((ClasspathEntry) i.next()).getResourceName();
		while (i.hasNext()) {
			String nextName = ((ClasspathEntry) i.next()).getResourceName();
			if (!name.equals(nextName)) {
				return false;
			}
		}

		return true;
	}


	public String getErrorMessage() {
		if (shouldBePruned()) {
			throw new IllegalStateException("This conflict should have been pruned");
		}

		StringBuffer sb = new StringBuffer();
		String indent = "    ";
		String doubleIndent = indent + indent;

		// First line
		sb.append(classConflicts.size()).append(" conflicting class definitions " +
				"in following locations:");

		// Paths
		Iterator i = classpathEntries.iterator();
		while (i.hasNext()) {
			sb.append("\n").append(doubleIndent)
			  .append(((ClasspathEntry) i.next()).getFile().getPath());
		}

		// Header
		sb.append("\n").append(indent).append("for the following classes:");

		// Class names, broken up into many lines
		Map pkgToClasses = mapClassesByPackageName(classConflicts);

		i = pkgToClasses.entrySet().iterator();
		int pkgsReported = 0;
		int classesReported = 0;
		int max = NUM_LINES_TO_REPORT;
		// With exactly six packages all six are printed, rather than five plus a trailer about one
		// more package.
		if (pkgToClasses.size() == NUM_LINES_TO_REPORT + 1) {
			max++;
		}
		// The counter advances only while packages remain; package order follows HashMap iteration
		// and is not fixed.
		while (i.hasNext() && ++pkgsReported <= max) {
			Map.Entry entry = (Map.Entry) i.next();
			String pkgname = (String) entry.getKey();
			List classnames = (List) entry.getValue();
			classesReported += classnames.size();
			sb.append("\n").append(doubleIndent).append(formatClasses(pkgname, classnames));
		}
		// The remaining count also covers default-package classes, which never get a line: with 15
		// classes and 12 shown across five of seven packages it reads ... and 3 more classes in 2
		// more java packages.
		if (pkgToClasses.size() > max) {
			sb.append("\n").append(doubleIndent)
			  .append("... and ")
			  .append(classConflicts.size() - classesReported)
			  .append(" more classes in ")
			  .append(pkgToClasses.size() - max)
			  .append(" more java packages");
		}

		return sb.toString();
	}

	private static Map mapClassesByPackageName(Set classConflicts) {
		Map result = new HashMap();

		Iterator i = classConflicts.iterator();
		while (i.hasNext()) {
			String classname = ((ClassConflict) i.next()).getName(); 
			if (classname.lastIndexOf(".") == -1) {
				// In the default package
				continue;
			}
			// Splits at the last dot: com.x.Foo becomes package com.x and class Foo.
			String pkgname = classname.substring(0, classname.lastIndexOf("."));
			classname = classname.substring(classname.lastIndexOf(".") + 1);

			List classnames = (List) result.get(pkgname);
			if (null == classnames) {
				classnames = new ArrayList();
			}
			classnames.add(classname);
			result.put(pkgname, classnames);
		}

		return result;
	}

	/**
	 * Sorts the passed list in place. Six names A to F give pkg.[A,B,C,D, ... and 2 more classes];
	 * a single name is written without brackets.
	 */
	static String formatClasses(String pkgname, List classnames) {
		if (classnames.size() == 1) {
			return pkgname + "." + classnames.get(0);
		}

		StringBuffer sb = new StringBuffer(pkgname);
		sb.append(".[");

		Collections.sort(classnames);

		Iterator iter = classnames.iterator();

		sb.append(iter.next()); //At least one
		int count = 1;

		while (iter.hasNext() && count < NUM_CLASSES_PER_LINE) {
			count++;
			sb.append(",").append(iter.next());
		}

		if (count < classnames.size()) {
			int remaining = classnames.size() - count;
			sb.append(", ").append("... and ").append(remaining);
			if (remaining == 1) {
				sb.append(" more class");
			} else {
				sb.append(" more classes");
			}
		}

		sb.append("]");

		return sb.toString();
	}
}
