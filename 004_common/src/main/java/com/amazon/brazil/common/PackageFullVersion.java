package com.amazon.brazil.common;

/**
 * A package's name with its full version, "major-version.Y.Z", e.g. Foo-1.0.12.3.
 */
public class PackageFullVersion {

    private final PackageNameMajorVersion nameMajorVersion;

    private final int y;

    private final int z;

    public PackageFullVersion(PackageNameMajorVersion nameMajorVersion, int y, int z) {
        this.nameMajorVersion = nameMajorVersion;
        this.y = y;
        this.z = z;
    }

    /**
     * @param nameMajorVersion e.g. "Foo-1.0"
     * @param fullVersion e.g. "1.0.12.3", whose major version must be that of nameMajorVersion
     */
    public static PackageFullVersion fromNameMVAndFullVersion(String nameMajorVersion, String fullVersion) {
        PackageNameMajorVersion nmv = new PackageNameMajorVersion(nameMajorVersion);
        String[] parts = splitMajorVersionYZ(fullVersion);
        // Major versions are compared as text, so "1.0" and "1.00" differ.
        if (!parts[0].equals(nmv.getMajorVersion())) {
            throw new IllegalArgumentException("Full version '" + fullVersion + "' is not of major version '"
                    + nmv.getMajorVersion() + "' of " + nameMajorVersion);
        }
        // Digits alone don't bound the value: a Y or Z beyond int range still throws
        // NumberFormatException from parseInt.
        return new PackageFullVersion(nmv, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    /**
     * Splits "1.0.12.3" into {"1.0", "12", "3"}: the last two dot-separated parts are Y and Z.
     *
     * @throws IllegalArgumentException when the version does not have that form
     */
    public static String[] splitMajorVersionYZ(String fullVersion) {
        int zDot = fullVersion.lastIndexOf('.');
        // yDot is the dot before zDot. A version with one dot, such as "1.0", leaves yDot at -1,
        // and a leading dot, such as ".1.2", leaves it at 0; both are rejected.
        int yDot = zDot > 0 ? fullVersion.lastIndexOf('.', zDot - 1) : -1;
        if (yDot <= 0) {
            throw new IllegalArgumentException("Invalid full version '" + fullVersion + "'");
        }
        String[] parts = { fullVersion.substring(0, yDot), fullVersion.substring(yDot + 1, zDot),
                fullVersion.substring(zDot + 1) };
        // Only Y and Z must be digits. The major part may hold anything, dots included. A trailing
        // dot, as in "1.0.12.", leaves Z empty and fails here.
        if (!parts[1].matches("\\d+") || !parts[2].matches("\\d+")) {
            throw new IllegalArgumentException("Invalid full version '" + fullVersion + "'");
        }
        return parts;
    }

    public String getName() {
        return nameMajorVersion.getName();
    }

    public PackageNameMajorVersion getPackageNameMajorVersion() {
        return nameMajorVersion;
    }

    public String getFullVersion() {
        return nameMajorVersion.getMajorVersion() + "." + y + "." + z;
    }

    @Override
    public String toString() {
        return getName() + "-" + getFullVersion();
    }
}
