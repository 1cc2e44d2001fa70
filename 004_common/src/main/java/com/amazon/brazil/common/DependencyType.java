package com.amazon.brazil.common;

import java.util.EnumSet;
import java.util.Set;

/**
 * The kinds of dependency a Config file declares. The id is what version-set graph files hold;
 * the name is the Config file section the dependency comes from.
 */
public enum DependencyType {
    /**
     * Graph files hold these ids, so changing one misreads existing files. The boolean arguments
     * are concrete, then transitive.
     */
    LIBRARY_DEP_TYPE(1, "dependencies", true, true),
    BUILD_TOOL_DEP_TYPE(2, "build-tools", true, false),
    RUNTIME_DEP_TYPE(3, "runtime-dependencies", true, true),
    TEST_DEP_TYPE(4, "test-dependencies", true, false),
    // Hints that edit the graph rather than add to it. Their order here is the priority order of
    // getAllReplacers().
    REMOVE_DEP_TYPE(5, "remove-dependencies", false, false),
    RESOLVES_CONFLICT_DEP_TYPE(6, "resolves-conflict-dependencies", false, false);

    private final int id;
    private final String name;
    private final boolean concrete;
    private final boolean transitive;

    private DependencyType(int id, String name, boolean concrete, boolean transitive) {
        this.id = id;
        this.name = name;
        this.concrete = concrete;
        this.transitive = transitive;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, as messages show it.
     */
    @Override
    public String toString() {
        return name;
    }

    public boolean isConcrete() {
        return concrete;
    }

    public boolean isTransitive() {
        return transitive;
    }

    /**
     * @return a new, mutable set of the types the filter accepts
     */
    public static Set<DependencyType> get(DependencyTypeFilter filter) {
        // An EnumSet iterates in declaration order, whatever order the filter accepts in.
        Set<DependencyType> types = EnumSet.noneOf(DependencyType.class);
        for (DependencyType type : values()) {
            if (filter.accept(type)) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * @return the hint types, in priority order
     */
    public static Set<DependencyType> getAllReplacers() {
        // An EnumSet keeps declaration order, and that order is what makes this the priority
        // order.
        return EnumSet.of(REMOVE_DEP_TYPE, RESOLVES_CONFLICT_DEP_TYPE);
    }

    public static DependencyType findById(int id) {
        for (DependencyType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        // An unknown id throws instead of returning null.
        throw new IllegalArgumentException("Unknown dependency type id " + id);
    }
}
