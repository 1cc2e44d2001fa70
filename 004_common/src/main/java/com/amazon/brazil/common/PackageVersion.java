/*
 * Models a package version identified by a name and major version, leaving subclasses to supply
 * the direct dependencies that getDependencies filters by type. Versions order by name, then by
 * major version through a shared comparator that splits each version into components and compares
 * digit runs numerically, so "1.10" sorts after "1.9". Two non-equal versions with the same name
 * and major version cannot be ordered and make compareTo fail.
 */
package com.amazon.brazil.common;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Representation of an Apollo package version. It comprises a
 * {@link PackageNameMajorVersion}.
 * <p/>
 *
 */
public abstract class PackageVersion implements Comparable<PackageVersion> {


    /**
     * Splits a version string into "components" (alphanumeric sequences delimited by . _ - or +,
     * and at letter/digit boundaries), and compares those component-by-component. Numeric
     * sequences are compared numerically, and lexicographic sequences are compared by ASCII.
     * A number is greater than a lexicographic sequence.
     *
     */
    private static class PVComparator implements Comparator<String>, Serializable {
        /**
         * A dot is first inserted at each letter-digit boundary, so "2b" becomes "2.b", and then
         * both strings split on . _ - and +. Identical components are skipped. At the first
         * differing pair a number outranks a word, two numbers compare by value and two words by
         * String order, so "1.2" is greater than "1.beta".
         */
        public int compare(String majorVersion1, String majorVersion2) {
            if (majorVersion1.equals(majorVersion2)) return 0;
            final String original1 = majorVersion1, original2 = majorVersion2;
            // break separators:
            majorVersion1 = majorVersion1.replaceAll("([a-zA-Z])(\\d)", "$1.$2");
            majorVersion1 = majorVersion1.replaceAll("(\\d)([a-zA-Z])", "$1.$2");
            majorVersion2 = majorVersion2.replaceAll("([a-zA-Z])(\\d)", "$1.$2");
            majorVersion2 = majorVersion2.replaceAll("(\\d)([a-zA-Z])", "$1.$2");
            String[] parts1 = majorVersion1.split("[\\._\\-\\+]");
            String[] parts2 = majorVersion2.split("[\\._\\-\\+]");
            int i = 0;
            while (i < parts1.length && i < parts2.length) {
                if (parts1[i].equals(parts2[i])) {
                    i++;
                    continue;
                }
                final boolean is1Number = isNumber(parts1[i]);
                final boolean is2Number = isNumber(parts2[i]);
                if (is1Number && !is2Number) return 1;
                if (is2Number && !is1Number) return -1;
                if (is1Number && is2Number) {
                    // Digit runs too long for a long make Long.valueOf throw
                    // NumberFormatException.
                    Long number1 = Long.valueOf(parts1[i]);
                    Long number2 = Long.valueOf(parts2[i]);
                    // Equal values written differently, such as "01" and "1", fall back to String
                    // order, so "01" sorts first.
                    if (number1.equals(number2)) {
                        return parts1[i].compareTo(parts2[i]);
                    }
                    return number1.compareTo(number2);
                }
                return parts1[i].compareTo(parts2[i]);
            }
            // When one side has components left, the next one decides: a number makes the longer
            // version greater and a word makes it smaller. So "1.0.1" follows "1.0", but
            // "1.0.alpha" precedes it.
            if (i < parts1.length) return isNumber(parts1[i]) ? 1 : -1;
            if (i < parts2.length) return isNumber(parts2[i]) ? -1 : 1;
            // Reached when parts match but separators differ, e.g. "1.0" and "1_0", or "1a" and
            // "1.a"; the order of the strings as given decides.
            return original1.compareTo(original2);
        }
    }

    private static boolean isNumber(String str) {
        return str.matches("\\d+");
    }

    private static final PVComparator comparator = new PVComparator();

    public static Comparator<String> packageInterfaceComparator() {
        return comparator;
    }

	/*
     * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
    public int compareTo(PackageVersion other) {
        // Null counts as greater, so non-null versions sort ahead of it.
        if (null == other) return -1;
        if (equals(other)) return 0;
        int result = getName().compareTo(other.getName());
        if (result != 0) return result;
        result = packageInterfaceComparator().compare(getMajorVersion(), other.getMajorVersion());
        if (result != 0) return result;
        // The component comparator yields 0 only for identical strings, so reaching here means the
        // same name and major version without equals holding.
        throw new AssertionError("(" + toString() + ").compareTo(" + other.toString()
            + ") has the same name major version");
    }

    private final PackageNameMajorVersion nameMajorVersion;

    protected PackageVersion(PackageNameMajorVersion nameMajorVersion) {
        this.nameMajorVersion = nameMajorVersion;
    }

    protected PackageVersion(String packageName, String majorVersion) {
        this(new PackageNameMajorVersion(packageName, majorVersion));
    }

    protected PackageVersion(String nameMajorVersion) {
        this(new PackageNameMajorVersion(nameMajorVersion));
    }

    @Override
    public String toString() {
        return getNameMajorVersion().toString();
    }

    public PackageNameMajorVersion getNameMajorVersion() {
        return nameMajorVersion;
    }

    public String getName() {
        return nameMajorVersion.getName();
    }

    public String getMajorVersion() {
        return nameMajorVersion.getMajorVersion();
    }

    /**
     * Builds a new set on every call, holding each direct dependency whose type is in typeSet. An
     * empty typeSet gives an empty result.
     */
    public Set<Dependency> getDependencies(Set<DependencyType> typeSet) {
        Set<Dependency> deps = new HashSet<Dependency>();
        for (Dependency d : this.getAllDirectDependencies()) {
        	if(typeSet.contains(d.getDependencyType()))
			{
        		deps.add(d);
			}
        }
        return deps;
    }

    public abstract Set<Dependency> getAllDirectDependencies();
}
