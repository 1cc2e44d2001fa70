/*
 * Recipe whose component name is bin, handled by ComponentRecipe.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.ComponentRecipe;

/** Returns the bin component.
 */
public class Bin extends ComponentRecipe {

    @Override
    public String getComponentName() {
        return "bin";
    }
}
