package com.amazon.brazil.common;

import java.util.Map;

/**
 * A build flavor, named BUILD.LIBRARY.THREADING, e.g. DEV.STD.PTHREAD; the name is the directory
 * used in build and cache paths.
 */
public class Flavor {

    /**
     * The flavor of components that are the same in every flavor, such as a package's source.
     */
    public static final Flavor GENERIC_FLAVOR = new Flavor("generic-flavor");

    /**
     * The flavor used when the environment names none, and the one the "single" flavor map caches.
     */
    static final Flavor DEFAULT_FLAVOR = new Flavor("DEV.STD.PTHREAD");

    private final String name;

    private Flavor(String name) {
        this.name = name;
    }

    /**
     * Reads the FLAVOR variable (e.g. "DEV.STD" from over.mk); parts it leaves out are taken from
     * the default flavor, so "DEV.STD" gives DEV.STD.PTHREAD. Without FLAVOR, the default flavor.
     */
    public static Flavor fromEnvironment(Map<String, String> env) {
        String value = env.get("FLAVOR");
        // A blank or whitespace-only FLAVOR counts as unset.
        if (value == null || value.trim().length() == 0) {
            return DEFAULT_FLAVOR;
        }
        String[] parts = value.trim().split("\\.");
        String[] defaults = DEFAULT_FLAVOR.name.split("\\.");
        // The first part always comes from FLAVOR. Later parts come from the default by position,
        // so "DEV" gives DEV.STD.PTHREAD. Parts past the default's three are kept, so "A.B.C.D"
        // stays "A.B.C.D".
        StringBuilder name = new StringBuilder(parts[0]);
        for (int i = 1; i < Math.max(parts.length, defaults.length); i++) {
            name.append('.').append(i < parts.length ? parts[i] : defaults[i]);
        }
        return new Flavor(name.toString());
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash go by name alone, so a parsed flavor equals DEFAULT_FLAVOR whenever
        // the names match.
        return other instanceof Flavor && ((Flavor) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
