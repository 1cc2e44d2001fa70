package com.amazon.brazil.common;

/**
 * Picks dependency types for {@link DependencyType#get(DependencyTypeFilter)}.
 */
public interface DependencyTypeFilter {
    /**
     * Return true to keep the type among those picked.
     */
    boolean accept(DependencyType type);
}
