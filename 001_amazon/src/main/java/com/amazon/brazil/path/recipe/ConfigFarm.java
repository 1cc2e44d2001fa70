/*
 * Builds a symlink farm from the named components of every package in the dependency graph,
 * visiting packages in topological order. The extra parameter is required and is a comma-separated
 * component list. Names containing the file separator are rejected before the context caches those
 * components. For each package and each component it provides, the component is added to a Farm in
 * one of two ways. A plain file is added under its component name. A directory has each entry
 * added under "component/entry". The farm is then created at the context's unique file, and that
 * file is returned.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.path.Recipe;
import com.amazon.brazil.path.TopologicalOrder;
import com.amazon.brazil.util.io.Farm;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 *  Assemble the specified component(s) from every package in the dependency closure into a
 *  symlink farm.
 */
public class ConfigFarm implements Recipe<File> {

    @Override
    public String getName() {
        return "configfarm";
    }

    @Override
    public String getHelp() {
        return "Merge the specified component(s) across every package into symlink farm(s) and" +
               " return their parent directory";
    }

    @Override
    public File createPath(PathContext context) {
        // A missing component list cannot be defaulted, so a null extra throws
        // ConfigFarmRequiresComponentException.
        if (context.getExtra() == null) {
            throw new ConfigFarmRequiresComponentException("The '" + getName() + "' recipe requires" +
                    "an extra parameter that is a comma separated list of components that you want"
                     + " symlinked together.  See http://wiki.example/?ConfigFarmRequiresComponent");
        }

        // For example "lib,bin" gives ["lib","bin"]; String.split keeps inner empty pieces
        // ("lib,,bin" gives ["lib","","bin"]) and drops trailing ones.
        String[] components = context.getExtra().split(",");

        checkForFilePathSeparators(components);

        // Called once with the whole validated list, before any package is visited.
        context.cacheComponents(components);

        Farm farm = new Farm();

        for (BuiltPackageVersion p : TopologicalOrder.verticesOf(context.getGraph())){
            for (String componentName : components){
                if (p.doesProvideComponent(componentName)) {
                    File component = p.getComponentPath(componentName);
                    // A null or nonexistent component path is skipped without error, even though
                    // the package claims to provide it.
                    if (component != null && component.exists()) {
                        if (component.isDirectory()) {
                            // A directory is flattened one level: an entry foo.jar inside
                            // component lib is added as "lib/foo.jar".
                            for (File subcomponent : component.listFiles()) {
                                // Skip cache marker file.
                                if (!".COMPONENT_CACHED".equals(subcomponent.getName())) {
                                    farm.addContents(componentName + "/" + subcomponent.getName(), subcomponent);
                                }
                            }
                        } else {
                            // A plain-file component is keyed by the component name alone.
                            farm.addContents(componentName, component);
                        }
                    }
                }
            }
        }

        File file = context.getUniqueFile();
        try {
            farm.create(file);
        } catch (IOException e) {
            // Wrapped unchecked because createPath does not declare IOException.
            throw new RuntimeException(e);
        }

        return file;
    }

    /**
     * Makes sure that there are no File.separator (e.g '/' or '\') characters that might turn up
     * in constructing component paths
     *
     * @param components components the user is trying to symlinkfarm
     * @throws ConfigFarmRequiresComponentException if a bad component name is found
     */
    private void checkForFilePathSeparators(String[] components) {
        // Collects every offending name first so that one exception reports all of them; the set
        // lists a repeated name only once. On a system whose separator is "/", "a/b" would be
        // rejected.
        Set<String> badComps = new HashSet<String>();
        for (String comp : components) {
            if (comp.contains(File.separator)) {
                badComps.add(comp);
            }
        }
        if (!badComps.isEmpty()) {
            throw new ConfigFarmRequiresComponentException("Component names cannot have '" +
                    File.separator + "' " + badComps.toString() + ". Please see " +
                    "http://wiki.example/?ConfigFarmRequiresComponent");
        }
    }

    /**
     * Unchecked, so it propagates out of createPath without being declared.
     */
    private static class ConfigFarmRequiresComponentException extends RuntimeException {

        private static final long serialVersionUID = 8551957452971439L;

        public ConfigFarmRequiresComponentException(String msg) {
            super(msg);
        }
    }
}
