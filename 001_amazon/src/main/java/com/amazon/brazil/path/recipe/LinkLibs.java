package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.PackageTarget;
import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Create the link flags for packages (clibrary and third party) that expose libraries.
 */
public class LinkLibs extends AbstractParallelRecipe<String> {

    private static final Logger log = Logger.getLogger(LinkLibs.class.getName());

    /** clibrary target types */
    private static final Set<String> LIB_PRODUCING_TARGET_TYPES = Collections.singleton("clibrary");

    /** thirdparty target types */
    private static final Set<String> THIRD_PARTY_TARGET_TYPES = Collections.singleton("thirdparty");

    /** Known library extensions */
    private static final Set<String> LIBRARY_EXTENSIONS;

    static {
        LIBRARY_EXTENSIONS = new HashSet<String>(Arrays.asList(".so", ".a"));
    }

    
    @Override
    public String getHelp() {
        return "Create library link flags.";
    }


    @Override
    protected boolean doesContribute(final BuiltPackageVersion packageVersion) {
        // Asking for the lib component is a side effect; the first external lib or third-party
        // target is enough to decide.
        for (PackageTarget target : packageVersion.getConfigFile().getTargetsByName().values()) {
            if (    (isLibProducingTarget(target) || isThirdPartyTarget(target)) &&
                     isLibraryVisibilityExternal(target))
            {
                // The Config declares lib artifacts, so the lib component is required.
                packageVersion.requireComponentPath("lib", "When trying to generate the 'linklibs' brazil path recipe, we determined that the Config declares lib build artifacts");
                return true;
            }
        }
        return false;
    }


    @Override
    protected List<String> pathGenerator(final BuiltPackageVersion packageVersion) {
        // The result relies on doesContribute having returned true; the assert holds only if a
        // declared library also exists on disk.
        List<String> libs = new ArrayList<String>();     
        for (PackageTarget target : packageVersion.getConfigFile().getTargetsByName().values()) {
            if (!isLibraryVisibilityExternal(target)) {
                continue;
            }
            if (isLibProducingTarget(target)) {
                String builtLibrary = target.getName();
                if (validateBuiltLibrary(packageVersion, builtLibrary)) {
                    libs.add(libraryNameToLinkerFlag(packageVersion, builtLibrary));
                }
            } else if (isThirdPartyTarget(target)) {
                for (String builtLibrary : getBuiltLibraries(target)) {
                    if (validateBuiltLibrary(packageVersion, builtLibrary)) {
                        libs.add(libraryNameToLinkerFlag(packageVersion, builtLibrary));
                    }
                }
            }
        }
        // Assertions are usually disabled, so an empty list can reach the caller.
        assert(libs.size() >= 1);
        return libs;
    }
    
    @Override
    protected String getPathSeparator() {
        return " ";
    }
    
    
    /**
     * Attempt to validate that at least some library exists at 'lib/<library-name>'.
     * @return true if (at least) one of the known library extensions exists.
     */
    private static boolean validateBuiltLibrary(final BuiltPackageVersion packageVersion, String builtLibrary) {
        // HashSet order is unspecified, so ".so" and ".a" may be checked in either order; either
        // one existing is enough.
        for (String extension : LIBRARY_EXTENSIONS) {
            if (packageVersion.getArtifactPath("lib", builtLibrary + extension) != null) {
                return true;
            }
        }
        log.warning("Declared library of '" + packageVersion + "' (" + builtLibrary + ") doesn't exist");
        return false;
    }
    
    
    /**
     * Given a library name, convert it into a linker flag.
     *
     * A library name of the form 'lib<i>a</i>' is converted to '-l<i>a</i>'. <br>
     * Any other name <i>a</i> is converted to the path '<lib-component>/<i>a</i>.a'.
     *
     * @param packageVersion is the requesting built package.
     * @param libraryName
     * @return a linker flag for the specified library name.
     */
    private static String libraryNameToLinkerFlag(final BuiltPackageVersion packageVersion, String libraryName) {
        // Handle the -la conversion
        if (libraryName.startsWith("lib")) {
            // "libfoo" becomes "-lfoo"; the name "lib" alone becomes "-l" with nothing after it.
            return "-l" + libraryName.substring(3);
        }
        
        // Default to '.a'
        File library = new File(packageVersion.getComponentPath("lib"), libraryName + ".a");
        if (!library.isFile()) {
            log.warning("Declared library of '" + packageVersion + 
                        "' (" + library.getPath() + ") doesn't exist");
        }
        return library.getPath();
    }
    
    
    /**
     * @param target
     * @return true iff target produces libraries.
     */
    private static boolean isLibProducingTarget(PackageTarget target) {
        return LIB_PRODUCING_TARGET_TYPES.contains(target.getType().toLowerCase());
    }
    
    
    private static boolean isThirdPartyTarget(PackageTarget target) {
        // A thirdparty target with no builtLibraries list, or an empty one, is not treated as
        // third-party here.
        if (THIRD_PARTY_TARGET_TYPES.contains(target.getType().toLowerCase())) {
            // Only counts if it actually declares built libraries
            return getBuiltLibraries(target).size() > 0;
        }
        return false;
    }
    
    
    private static boolean isLibraryVisibilityExternal(PackageTarget target) {
        String visibility = (String) target.getContents().get("visibility");
        // A missing visibility defaults to external; the match ignores case, and a non-String
        // value throws ClassCastException.
        return visibility == null || "external".compareToIgnoreCase(visibility) == 0;
    }
    
    
    @SuppressWarnings("unchecked")
    private static List<String> getBuiltLibraries(PackageTarget target) {
        // The cast is unchecked, so non-String elements only fail later where they are used.
        List<String> builtLibraries = (List<String>) target.getContents().get("builtLibraries");
        if (builtLibraries == null) {
            builtLibraries = Collections.emptyList();
        }
        return builtLibraries;
    }
}
