package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.ComponentRecipe;

/**
 * Recipe for returning the contents of the generated-src component
 */
public class GeneratedSrc extends ComponentRecipe {

    /**
     * Lists each package's generated-src component.
     */
    @Override
    public String getComponentName() {
        return "generated-src";
    }
}
