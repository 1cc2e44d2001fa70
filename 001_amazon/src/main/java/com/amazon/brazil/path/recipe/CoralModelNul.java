package com.amazon.brazil.path.recipe;

/**
 *  Same as CoralModel except it creates NUL separated instead of space separated paths.
 *  NUL is used so that the output can be handed to tools such as xargs (with -0)
 *  without quotes, backslashes, spaces or newlines in paths being treated specially.
 */

public class CoralModelNul extends CoralModel {
    /**
     * A NUL separator lets paths with spaces, quotes or newlines pass through unchanged.
     */
    @Override
    protected String getPathSeparator() {
        return "\0";
    }
}
