/*
 * Caching request that makes one package's source path available by calling its accessor once.
 */
package com.amazon.brazil.path;

import com.amazon.brazil.workspace.BuiltPackageVersion;

public class SourceCachingRequest extends CachingRequest {
    private final BuiltPackageVersion packageVersion;

    public SourceCachingRequest(BuiltPackageVersion packageVersion) {
        this.packageVersion = packageVersion;
    }

    /**
     * Hash and equality follow only the package, so a set of requests keeps one request per
     * package.
     */
    public int hashCode() {
        return packageVersion.hashCode();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SourceCachingRequest)) {
            return false;
        }

        SourceCachingRequest other = (SourceCachingRequest) obj;
        return other.packageVersion.equals(packageVersion);
    }

    public Void call() {
        // Called only for its side effect of making the source path available.
        packageVersion.getSourcePath();
        return null;
    }
}
