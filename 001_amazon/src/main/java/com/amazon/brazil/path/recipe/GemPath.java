/*
 * Plugs gem paths into the shared Ruby recipe: for the Ruby variant it works with, this recipe's
 * entries are that variant's gem paths.
 */
package com.amazon.brazil.path.recipe;

import java.util.List;

/**
 * Create GEM_PATH for a version of ruby.
 */
public class GemPath extends AbstractRubyRecipe {

    @Override
    public String getHelp() {
        return "Create GEM_PATH for version of ruby passed as 'extra' parameter.  " +
            "For example, build.rubylib.ruby1.9 returns the GEM_PATH appropriate to pass to ruby1.9.  " +
            "Defaults to the ruby1.8 version";
    }

    @Override
    protected List<String> getPathsFromVariant(RubyVariant variant) {
        return variant.getRubyGemPaths();
    }
}
