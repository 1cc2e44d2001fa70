/*
 * Holds an immutable package name and major version, built either from two non-empty strings or by
 * splitting one combined string at its last hyphen. Ordering compares the name first and then the
 * major version, both as plain strings, and equality uses both fields. The hash comes from the
 * joined "name-majorVersion" text, so equal pairs always hash alike.
 */
package com.amazon.brazil.common;

import com.amazon.brazil.util.StringUtils;

/**
 * Pair comprising of package name and major version. It can be constructed from
 * a name-major-version string.
 */
public class PackageNameMajorVersion implements Comparable<PackageNameMajorVersion> {
    private final String name;

    private final String majorVersion;

    public PackageNameMajorVersion(String name, String majorVersion) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("missing 'name'");
        }
        if (StringUtils.isEmpty(majorVersion)) {
            throw new IllegalArgumentException("missing 'majorVersion'");
        }
        this.name = name;
        this.majorVersion = majorVersion;
    }

    /**
     * Null is rejected here with its own message. Every other bad form is rejected by
     * splitNameMajorVersion, which leaves both parts non-empty, just as the two-argument
     * constructor demands.
     */
    public PackageNameMajorVersion(String nameMajorVersion) {
        if (null == nameMajorVersion) {
            throw new IllegalArgumentException("missing 'nameMajorVersion'");
        }
        final String[] parts = splitNameMajorVersion(nameMajorVersion);
        this.name = parts[0];
        this.majorVersion = parts[1];
    }

    /**
     * Split the string representation of a package-major-version into its name and major-version
     * components.
     *
     * @param packageNameMajorVersion
     * @return a length two array where the first element is the name and the second is the
     *         major-version.
     */
    public static String[] splitNameMajorVersion(String packageNameMajorVersion) {
        final String packageName;
        final String mv;
        final int splitPoint = (null == packageNameMajorVersion) ? -1 : packageNameMajorVersion
            .lastIndexOf('-');
        // A split point of -1 covers null and hyphen-free input, 0 covers a leading hyphen, and
        // the last index covers a trailing hyphen, so both returned parts are non-empty. For
        // example, "foo-bar-1.0" splits at its last hyphen into "foo-bar" and "1.0".
        if (splitPoint <= 0 || splitPoint == packageNameMajorVersion.length() - 1) {
            throw new IllegalArgumentException("Invalid package major-version '"
                + packageNameMajorVersion + "'");
        }
        packageName = packageNameMajorVersion.substring(0, splitPoint);
        mv = packageNameMajorVersion.substring(splitPoint + 1, packageNameMajorVersion.length());
        return new String[] {packageName, mv};
    }

    public String getName() {
        return name;
    }

    public String getMajorVersion() {
        return majorVersion;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(PackageNameMajorVersion other) {
        // This is plain String order, so for the same name major version "10" sorts before "9".
        int result = this.name.compareTo(other.name);
        if (0 == result) {
            result = this.majorVersion.compareTo(other.majorVersion);
        }
        return result;
    }

    @Override
    public String toString() {
        return name + "-" + majorVersion;
    }

    @Override
    public boolean equals(Object other) {
        return (null != other)
            && (other instanceof PackageNameMajorVersion)
            && ((PackageNameMajorVersion) other).name.equals(name)
            && ((PackageNameMajorVersion) other).majorVersion.equals(majorVersion);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

}
