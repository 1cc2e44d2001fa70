package com.amazon.brazil.common;

import java.util.Map;

/**
 * A target of a Config file, with its raw map of settings.
 */
public class PackageTarget {

    private final String name;

    private final String type;

    private final Map<String, Object> contents;

    public PackageTarget(String name, String type, Map<String, Object> contents) {
        this.name = name;
        this.type = type;
        // The caller's map is held itself and returned by getContents, so a change made through
        // either shows in both.
        this.contents = contents;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getContents() {
        return contents;
    }
}
