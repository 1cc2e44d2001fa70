/*
 * Names the two directions a dependency closure can be followed in.
 */
package com.amazon.brazil.common;

public enum DependencyClosureDirection {
    DEPENDENCIES,
    CONSUMERS;
}
