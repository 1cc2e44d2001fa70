/*
 * Builds RUBYLIB by supplying the shared Ruby recipe base with each variant's Ruby library paths.
 */
package com.amazon.brazil.path.recipe;

import java.util.List;

public class RubyLib extends AbstractRubyRecipe {
    public String getHelp() {
        return "" +
                "Create RUBYLIB for version of ruby passed as 'extra' parameter.  For example, build.rubylib.ruby1.9 " +
                "returns the RUBYLIB appropriate to pass to ruby1.9.  Defaults to the ruby1.8 version";
    }

    /**
     * Picks the library-path list from the variant that the base recipe passes in.
     */
    @Override
    protected List<String> getPathsFromVariant(RubyVariant variant) {
        return variant.getRubyLibPaths();
    }

}
