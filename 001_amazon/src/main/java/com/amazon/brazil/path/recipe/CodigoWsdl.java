package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.PackageTarget;
import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Lists the include directories where Codigo looks for WSDL/XSD files.
 */
public class CodigoWsdl extends AbstractParallelRecipe<File> {

    /**
     * Compared against the lowercased target type.
     */
    private static final Set<String> CODIGO_WSDL_TARGET_TYPES = new HashSet<String>() {{
        add("codigowsdl");
        // zinterface targets count as well
        add("zinterface");
    }};

    @Override
    public String getHelp() {
        return "List all places Codigo needs to look for WSDL/XSDs";
    }

    @Override
    protected boolean doesContribute(BuiltPackageVersion packageVersion) {

        // We contribute paths to $(codigo-wsdl) when the package's configfile declares targets
        // that look at codigowsdls or zinterfaces
        for (PackageTarget target : packageVersion.getConfigFile().getTargetsByName().values()) {
            if (isCodigoWsdlTarget(target)) {
                return true;
            }
        }

        // CodigoParser contributes even without such targets
        return packageVersion.getName().equals("CodigoParser");
    }

    @Override
    protected String getPathSeparator() {
        // Paths are separated by spaces rather than the default separator.
        return " ";
    }

    @Override
    protected List<File> pathGenerator(BuiltPackageVersion packageVersion) {

        // Each contributing package gives exactly one path, its include component.
        return Collections.singletonList(packageVersion.requireComponentPath(
            "include",
            "When trying to generate the '" + getName() + "' brazil path recipe, " +
            "we determined the package declares codigowsdl, zinterface or copysrc " +
            "targets in its Config file"
        ));
    }

    /**
     * Whether the target is of a type Codigo reads WSDLs for.
     * @param target
     * @return true if the target type is codigowsdl or zinterface, false otherwise
     */
    private static boolean isCodigoWsdlTarget(PackageTarget target) {
        return CODIGO_WSDL_TARGET_TYPES.contains(target.getType().toLowerCase());
    }


}
