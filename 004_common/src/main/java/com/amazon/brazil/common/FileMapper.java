package com.amazon.brazil.common;

import java.util.Set;

/**
 * Maps a file's path within a package to the paths it is deployed to.
 */
public interface FileMapper {
    /**
     * @return true if anything in or below the directory might be mapped
     */
    boolean couldRequireSubdirectory(String path);

    /**
     * @return the destinations of the path, empty when it is not deployed
     */
    Set<String> map(String path);
}
