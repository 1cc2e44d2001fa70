package com.amazon.brazil.common;

import java.util.List;

/**
 * A third-party-software-versions entry of a Config file: the software and its versions.
 */
public class ThirdPartySoftware {

    private final String name;

    private final List<String> versions;

    public ThirdPartySoftware(String name, List<String> versions) {
        this.name = name;
        // The caller's list is held itself, not copied.
        this.versions = versions;
    }
}
