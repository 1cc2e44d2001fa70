/*
 * Holds one dependency as a package name, a major version description and a dependency type, with
 * equality, hashing and ordering built on those three values. The version description is
 * normalized on construction, so the different ways of saying "latest" compare equal.
 */
package com.amazon.brazil.common;

import com.amazon.brazil.util.StringUtils;

/**
 * Represents a single dependency--a specific type of dependency on a specific
 * major version of a package.
 */
public class Dependency implements Comparable<Dependency>{

    private final DependencyType dependencyType;

    private final String packageName;

    private final String majorVersionDescription;

    public Dependency(String packageName, String majorVersionDescription,
            DependencyType dependencyType) {
        this.packageName = packageName;
        
        // Null, "*" and "latest" in any case all become the empty string, so Dependency("Foo",
        // "LATEST", t) equals Dependency("Foo", null, t).
        if (null == majorVersionDescription || "latest".equals(majorVersionDescription.toLowerCase()) || "*".equals(majorVersionDescription)) {
            this.majorVersionDescription = "";
        } else {
            this.majorVersionDescription = majorVersionDescription;
        }
        
        this.dependencyType = dependencyType;

        // Checked after the fields are set, so an invalid argument throws before the object can be
        // used.
        if (StringUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException(
                    "Missing required argument 'packageName' (may not be empty string)");
        } else if (null == dependencyType) {
            throw new IllegalArgumentException(
                    "Missing required argument 'dependencyType'");
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMajorVersionDescription() {
        return majorVersionDescription;
    }

    public DependencyType getDependencyType() {
        return dependencyType;
    }

    @Override
    public String toString() {
        // An empty version is left out, so the result is the name, then a space and the version if
        // present, then the type in parentheses.
        return getPackageName()
                + (StringUtils.isEmpty(getMajorVersionDescription()) ? ""
                        : " " + getMajorVersionDescription()) + " ("
                + getDependencyType() + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj.getClass() != getClass()) {
            return false;
        }

        Dependency other = (Dependency) obj;

        // None of the three fields can be null here, because the constructor rejects an empty name
        // and a null type and normalizes a null version.
        return this.packageName.equals(other.packageName)
                && this.majorVersionDescription
                        .equals(other.majorVersionDescription)
                && this.dependencyType.equals(other.dependencyType);
    }

    @Override
    public int hashCode() {
        int result = 13;
        int prime = 31;
        result = prime * result + this.packageName.hashCode();
        result = prime * result + this.majorVersionDescription.hashCode();
        result = prime * result + this.dependencyType.hashCode();
        return result;
    }

    public int compareTo(Dependency other) {
        // Ordering is by package name first, then by type id, and by version only when both type
        // ids match.
        final int result = this.packageName.compareTo(other.packageName);
        if (result != 0) {
            return result;
        }
        if( this.dependencyType.getId() == other.dependencyType.getId() ) {
            return this.majorVersionDescription.compareTo(other.majorVersionDescription);
        }
        return this.dependencyType.getId() < other.dependencyType.getId() ? -1
                : 1;
    }

}
