package com.amazon.brazil.common;

/**
 * Chooses, for the flavor a build asks for, the flavor of a package whose components are cached.
 * A Config file names its map under flavors.map; "single" is the default.
 */
public enum FlavorMap {
    /**
     * The package is built in one flavor only, which serves every requested flavor.
     */
    SINGLE("single");

    private final String name;

    private FlavorMap(String name) {
        this.name = name;
    }

    public static boolean isValidFlavorMapName(String name) {
        return getFlavorMapByName(name) != null;
    }

    /**
     * @return the map of that name, or null when there is none
     */
    public static FlavorMap getFlavorMapByName(String name) {
        // Names match exactly and case-sensitively; a null name finds nothing.
        for (FlavorMap map : values()) {
            if (map.name.equals(name)) {
                return map;
            }
        }
        return null;
    }

    /**
     * Every requested flavor, GENERIC_FLAVOR included, maps to DEFAULT_FLAVOR, since SINGLE is the
     * only map.
     */
    public Flavor mapFlavor(Flavor requested) {
        return Flavor.DEFAULT_FLAVOR;
    }
}
