package com.amazon.brazil.workspace;

import com.amazon.brazil.common.ConfigFile;
import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.PackageNameMajorVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.BrazilPackageCacheProcess;
import com.amazon.brazil.pkgcacher.BrazilPackageCacheProcessPool;
import com.amazon.brazil.pkgcacher.BrazilPackageCacher;
import com.amazon.brazil.pkgcacher.RemotePackageCacher;
import com.amazon.brazil.pkgcacher.impl.JavaPackageCacher;
import com.amazon.brazil.util.IOUtils;
import com.amazon.brazil.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Workspace object wraps a workspace root directory.
 *
 * Workspace objects are, thus, a view to the contents
 * of the directory, and reflect changes made to the
 * directory.  This is particularly important for
 * getWorkspaceConfig(), which can change across
 * the cycle of a "brazil" command.
 */
public class Workspace {

    public static final String WORKSPACE_ROOT_ENVIRONMENT_OVERRIDE_SYSTEM_KEY = "brazilworkspacelib.cwd.override";

    private static Logger log = Logger.getLogger(Workspace.class.toString());


    /**
     * Matches make-style "NAME = value" lines with the whitespace around the name and value
     * trimmed; for example "  FLAVOR = DEV.STD  " gives the key "FLAVOR" and the value "DEV.STD".
     * The name stops at the first '=', so "A=B=C" gives the key "A" and the value "B=C".
     */
    private static Pattern OVER_MK_VARIABLE_PATTERN = Pattern.compile("^\\s*([^=]+?)\\s*=\\s*(.*?)\\s*$");
    
    public static File findWorkspaceRoot(File cwd) throws FileNotFoundException {
        return IOUtils.findupFile(cwd, "packageInfo");
    }

    public static File findPackageRoot(File cwd) throws FileNotFoundException {
        return IOUtils.findupFile(cwd, "Config");
    }

    /** Returns the directory named by the override system property, or else the process working directory. */
    private static File getCwd() {
        File cwd;
        // The override system property takes precedence over the process working directory.
        if (System.getProperty(Workspace.WORKSPACE_ROOT_ENVIRONMENT_OVERRIDE_SYSTEM_KEY) != null) {
            cwd = new File(System.getProperty(Workspace.WORKSPACE_ROOT_ENVIRONMENT_OVERRIDE_SYSTEM_KEY));
        } else {
            // An empty relative path made absolute resolves to the process working directory.
            cwd = new File("").getAbsoluteFile();
        }
        return cwd;
    }

    private static PackageFullVersion getPackageFullVersion(ConfigFile config, Map<String, String> env) {
        // Is there a BRAZIL_PACKAGE_VERSION environment variable?  If so, do we know its branch and package?
        String[] versionComponents = null;
        try {
            String fullVersion = env.get("BRAZIL_PACKAGE_VERSION");
            if (null != fullVersion) {
                // Parse it into components
                versionComponents = PackageFullVersion.splitMajorVersionYZ(fullVersion);
            }
        } catch (IllegalArgumentException ex) {
            log.log(Level.WARNING, "Ignoring BRAZIL_PACKAGE_VERSION environment variable.  " +
                    "Unable to parse into major-version.Y.Z components");
        }
        if (null == versionComponents) {
            return null;
        } else {
            // OK, we parsed it - do we have the same branch as the cwd?
            if (config.getMajorVersion().equals(versionComponents[0])) {
                // Hey, looks like we can use the BRAZIL_PACKAGE_VERSION trick
                return new PackageFullVersion(config.getPackageNameMajorVersion(),
                        Integer.parseInt(versionComponents[1]), Integer.parseInt(versionComponents[2]));
            }
            log.log(Level.WARNING, "Ignoring BRAZIL_PACKAGE_VERSION environment variable.  " +
                    "Declares a different major version '" + versionComponents[0] + "' than the Config file '" +
                    config.getSource() + "' which declares '" + config.getMajorVersion() + "'");
            return null;
        }
    }

    /** Find details of Workspace and WorkspacePackageVersion for the cwd within a brazil workspace
     */
    public static WorkspacePackageVersion createWorkspacePackageVersion(Map<String, String> env, Platform platform) throws FileNotFoundException {
        // What is the cwd?
        File cwd = getCwd();

        return createWorkspacePackageVersion(env, platform, cwd);
    }

    public static WorkspacePackageVersion createWorkspacePackageVersion(Map<String, String> env) throws FileNotFoundException {
        return createWorkspacePackageVersion(env, Platform.getCurrentPlatform());
    }

    /** Given package and workspace directories within a brazil workspace, create a corresponding WorkspacePackageVersion
     *
     * @param packageRoot Path within the package, used to find the package root
     * @param workspaceRoot Path within the workspace, used to find the workspace root
     * @param platform override the Platform of the current machine
     * @return Corresponding WorkspacePackageVersion
     * @throws FileNotFoundException If the workspace root or package root could not be found
     */
    @Deprecated
    public static WorkspacePackageVersion createWorkspacePackageVersion(Map<String, String> env, Platform platform, File packageRoot, File workspaceRoot) throws FileNotFoundException {
        // Where's the workspace root?
        File trueWorkspaceRoot = findWorkspaceRoot(workspaceRoot);
        // Where's the package root?
        File truePackageRoot = findPackageRoot(packageRoot);
        // ... create an impl for it
        Workspace ws = new Workspace(trueWorkspaceRoot, env);
        ws.setPlatform(platform);
        return createWorkspacePackageVersionImpl(ws, truePackageRoot);
    }

    public static WorkspacePackageVersion createWorkspacePackageVersion(Map<String, String> env, Platform platform, File buildOrPackageDir) throws FileNotFoundException {
        // Where's the workspace root from the cwd?
        File trueWorkspaceRoot = findWorkspaceRoot(buildOrPackageDir);

        // ... create an impl for it
        Workspace ws = new Workspace(trueWorkspaceRoot, env);
        ws.setPlatform(platform);

        // We have a cwd path of 'packageName/MajorVersion/Os/Flavor/build'
        // But, to support unbuilt packages we can also interpret it as relative to the source:
        // 'packageName/src/...'
        if (IOUtils.isSubDir(new File(trueWorkspaceRoot.getPath(), "build"), buildOrPackageDir)) {
            WorkspacePackageVersion wsPkg = ws.getLocalPackageForBuildPath(buildOrPackageDir);
            File truePackageRoot = wsPkg.getSourcePath();
            return createWorkspacePackageVersionImpl(ws, truePackageRoot);
        }
        if (IOUtils.isSubDir(new File(trueWorkspaceRoot.getPath(), "src"), buildOrPackageDir)) {
            // The sources are the cwd.
            File truePackageRoot = findPackageRoot(buildOrPackageDir);
            return createWorkspacePackageVersionImpl(ws, truePackageRoot);
        }
        throw new IllegalArgumentException("Cwd is not a package source dir or a package build dir: " + buildOrPackageDir);
    }


    private long configTimestamp = 0;

    private File root;
    private Flavor flavor;
    private Platform platform;
    private Map<String,String> env = new HashMap<String,String>();
    private RemotePackageCacher packageCacher;
    private WorkspaceConfig config;
    /** The packageConfigCache maps from the package name and major version to a ConfigFile */
    private Map<PackageNameMajorVersion, ConfigFile> packageConfigCache = new HashMap<PackageNameMajorVersion, ConfigFile>();

    public Workspace(File root) {
        this(root, new HashMap<String,String>());
    }

    private Workspace(File root, Map<String,String> env) {
        // The root is made absolute before checking it so that later relative lookups do not
        // depend on the working directory.
        root = IOUtils.abspath(root);
        if (null != root && root.isDirectory()) {
            this.root = root;
        } else {
            throw new IllegalArgumentException("workspace root '" + root + "' is not a directory.");
        }
        // The environment is copied, so later changes to the caller's map are not seen.
        this.env.putAll(env);
    }

    Workspace(File root, Workspace parent) {
        this(root, parent.env);
        // A child workspace shares the parent's resolved platform instead of reading its own
        // packageInfo override.
        setPlatform(parent.getPlatform());
    }

    public boolean hasWorkspaceMerge() {
        return
                new File(IOUtils.catdir(
                        this.getRoot().getPath(), "release-info", "merge.json"
                )).exists();
    }

    public ConfigFile findPackageConfig(PackageNameMajorVersion nameMajorVersion) {
        ConfigFile result = packageConfigCache.get(nameMajorVersion);
        if (null != result) {
            return result;
        }
        // Breadth-first walk of the src tree. The walk stops descending at any directory holding a
        // Config file, so nested packages beneath another package are never visited.
        LinkedList<File> findPackageConfigTodo = new LinkedList<File>();
        findPackageConfigTodo.add(new File(getRoot(), "src"));
        while (!findPackageConfigTodo.isEmpty()) {
            File dir = findPackageConfigTodo.remove();
            File configFile = new File(dir, "Config");
            if (configFile.exists()) {
                // Parse the Config file and cache it under its name and major version.
                ConfigFile config = null;
                try {
                    config = new ConfigFile(configFile);
                    // Every Config parsed on the way is cached, even when it is not the one asked
                    // for, so later lookups for other packages can skip the walk. A second Config
                    // declaring the same name and major version replaces the earlier cache entry.
                    packageConfigCache.put(config.getPackageNameMajorVersion(), config);
                } catch(ConfigFile.BadConfigFileException e) {
                    log.log(Level.WARNING, "Ignoring malformed Config file " + configFile, e);
                }
                if (config != null && nameMajorVersion.equals(config.getPackageNameMajorVersion())) {
                    return config;
                }
            } else {
                File[] files = dir.listFiles();
                // listFiles returns null for unreadable directories or on I/O errors; such
                // directories are skipped.
                if (null == files) {
                    continue;
                }
                for (File file : files) {
                    if (file.isDirectory()) {
                        findPackageConfigTodo.add(file);
                    }
                }
            }
        }
        // A miss is not cached, so each lookup for an unknown package walks the whole src tree
        // again.
        return null;
    }

    public File getRoot() {
        return root;
    }

    public Flavor getFlavor() {
        if (null == flavor) {
            Map<String,String> flavorEnv = new HashMap<String,String>();
            flavorEnv.putAll(env);
            // over.mk values are added after the environment, so a variable present in both takes
            // the over.mk value.
            flavorEnv.putAll(parseOverMk());
            flavor = Flavor.fromEnvironment(flavorEnv);
        }
        return flavor;
    }

    public Workspace setFlavor(Flavor flavor) {
        this.flavor = flavor;
        return this;
    }

    public Platform getPlatform() {
        if (platform == null) {
            // The platform override is read from packageInfo on first use only; later edits to
            // packageInfo do not change a platform already cached.
            if (getPlatformOverrideFromPackageInfo() == null) {
                platform = Platform.getCurrentPlatform();
            } else {
                //use platform override
                platform = Platform.valueOf(getPlatformOverrideFromPackageInfo());
            }
        }

        return platform;
    }

    public Workspace setPlatform(Platform platform) {
        this.platform = platform;
        return this;
    }

    public RemotePackageCacher getRemotePackageCacher() {
        if (null == packageCacher) {
            packageCacher = createDefaultRemotePackageCacher();
        }
        return packageCacher;
    }

    public Workspace setRemotePackageCacher(RemotePackageCacher cacher) {
        this.packageCacher = cacher;
        return this;
    }

    public synchronized WorkspaceConfig getWorkspaceConfig() {
        // The packageInfo file's modification time is compared with the wall-clock time of the
        // last reload, so an edit made in the same millisecond as a reload, or with a clock that
        // runs behind the file system, is not seen until the next change.
        if (null == config || getPackageInfoFile().lastModified() > configTimestamp) {
            // Update the file timestamps
            configTimestamp = System.currentTimeMillis();
            // Update the workspace config
            config = createDefaultWorkspaceConfig();
        }
        return config;
    }

    public synchronized Workspace setWorkspaceConfig (WorkspaceConfig config) {
        this.config = config;
        return this;
    }

    public File[] getConfigurationFiles() {
        return new File[]{getPackageInfoFile(), getVersionSetFile(), getOverMkFile()};
    }

    private Map<PackageNameMajorVersion, PackageFullVersion> packageFullVersions = new HashMap<PackageNameMajorVersion, PackageFullVersion>();

    /**
     * Null is ignored, letting callers pass the result of a failed BRAZIL_PACKAGE_VERSION lookup
     * directly.
     */
    public void setPackageFullVersion(PackageFullVersion packageFullVersion) {
        if (null == packageFullVersion) {
            return;
        }
        packageFullVersions.put(packageFullVersion.getPackageNameMajorVersion(), packageFullVersion);
    }

    public PackageFullVersion getPackageFullVersion(PackageNameMajorVersion packageNameMajorVersion) {
        return packageFullVersions.get(packageNameMajorVersion);
    }

    private Map<PackageNameMajorVersion, BuiltPackageVersion> packageOverrides = new HashMap<PackageNameMajorVersion, BuiltPackageVersion>();

    public void addPackageOverride(BuiltPackageVersion packageVersion) {
        packageOverrides.put(packageVersion.getNameMajorVersion(), packageVersion);
    }

    public Map<PackageNameMajorVersion,BuiltPackageVersion> getPackageOverrides()
    {
        Map<PackageNameMajorVersion, BuiltPackageVersion> retVal = new HashMap<PackageNameMajorVersion, BuiltPackageVersion>();
        // The config is re-read on each call, so the returned map reflects the packageInfo file as
        // it is now and is a fresh copy each time.
        for(Map.Entry<PackageNameMajorVersion,PackageOverride> entry: getWorkspaceConfig().getPackageOverrides().entrySet()) {
            retVal.put(entry.getKey(), createPackage(entry.getValue()));
        }
        return retVal;
    }

    /** Returns the local package versions overriden in the brazil config
     *
     * @return a hash map of PackageNameMajorVersion to WorkspacePackageVersion corresponding to all local overrides
     * in the config, for the current workspace.
     * Returns an empty Map if no local package overrides are present.
     */
    public Map<PackageNameMajorVersion, WorkspacePackageVersion> getLocalPackageOverrides() {
        Map<PackageNameMajorVersion, WorkspacePackageVersion> localPkgOverrides = new HashMap<PackageNameMajorVersion, WorkspacePackageVersion>();
        for(Map.Entry<PackageNameMajorVersion,PackageOverride> pkgEntry: getWorkspaceConfig().getPackageOverrides().entrySet()) {
            PackageOverride pkgOverride = pkgEntry.getValue();
            String overrideString = pkgOverride.getOverride();
            // Only overrides of exactly "." count as local here, unlike createPackage, which also
            // treats overrides containing a path separator as local.
            if(overrideString.equals(".")) {
                WorkspacePackageVersion wsPkgV = new WorkspacePackageVersion(pkgOverride, this);
                localPkgOverrides.put(pkgEntry.getKey(), wsPkgV);
            }
        }
        return localPkgOverrides;
    }

    public Collection<BuiltPackageVersion> getPackageVersions() {
        File file = getVersionSetFile();
        VersionSetFile vsFile = VersionSetFile.parseVersionSet(file);
        return this.getPackageVersions(vsFile);
    }

    public Collection<BuiltPackageVersion> getPackageVersions(VersionSetFile vsFile) {
        Map<PackageNameMajorVersion, BuiltPackageVersion> pvs = new HashMap<PackageNameMajorVersion, BuiltPackageVersion>();
        for (Map.Entry<String,PackageFullVersion> entry: vsFile.getVersionSetEntries().entrySet()) {
            pvs.put(
                    new PackageNameMajorVersion(entry.getKey()),
                    new CachingPackageVersion(entry.getValue(), getPlatform(), getFlavor(), this.getRemotePackageCacher()));
        }

        // Order decides precedence when the same package name and major version appear more than
        // once: version set entries are replaced by packageInfo overrides, which are in turn
        // replaced by overrides added through addPackageOverride.
        pvs.putAll(getPackageOverrides());
        pvs.putAll(packageOverrides);

        return pvs.values();
    }

    public void addPlatformOverrideToPackageInfo(String platformOverride) {
        try {
            getWorkspaceConfig().addPlatformOverride(platformOverride);
            // Writes the change to packageInfo, which causes the next getWorkspaceConfig call to
            // reload it.
            getWorkspaceConfig().syncToDisk();
        } catch(Exception e) {
            throw new RuntimeException("Error adding platform override to package info", e);
        }
    }


    public String getPlatformOverrideFromPackageInfo() {
        return getWorkspaceConfig().getPlatformOverride();
    }


    /** Returns the location of the informational file for this workspace */
    public File getPackageInfoFile() {
        return new File(getRoot(), "packageInfo");
    }

    /** Returns the location of the versionSet file this workspace refers to */
    public File getVersionSetFile() {
        String name = getWorkspaceConfig().getVersionSetName();
        // A missing version set name is reported with the packageInfo source, so the user knows
        // which file to edit.
        if ( StringUtils.isEmpty(name) ) {
            throw new UnknownVersionSet("Missing base = { versionSet = '...' } from '" + getWorkspaceConfig().getSource() + "'");
        }
        return new File(getVersionSetsRoot(), name);
    }

    /** Returns the location of the version set directory */
    public File getVersionSetsRoot() {
        return new File(getRoot(), "release-info" + File.separator + "versionSets");
    }

    /** Returns the 'build' path of the package corresponding to config. */
    public File getBuildPath(ConfigFile config) {
        PackageNameMajorVersion mv = config.getPackageNameMajorVersion();
        PackageFullVersion full = getPackageFullVersion(mv);
        // With no full version recorded, the major version name is used as the path component, so
        // a build path can differ depending on whether BRAZIL_PACKAGE_VERSION was set.
        String packageVersionPathComponent = (null == full) ? mv.toString() : full.toString();
        return new File(IOUtils.catdir(
                getRoot().getPath(), "build", config.getPackageName(),
                packageVersionPathComponent , getPlatform().toString(), getFlavor().toString(), "build"));
    }

    /** Given a path in the local "build" directory which corresponds to a package, return it
     * 
     * @param buildPath a file path pointing to a subdirectory in the current workspace's 'build' folder
     * @return the WorkspacePackageVersion for the appropriate build folder, if present
     * @throws IllegalArgumentException If the build path is not found for any known package
     */
    public WorkspacePackageVersion getLocalPackageForBuildPath(File buildPath) {
        Collection<WorkspacePackageVersion> packages = getLocalPackageOverrides().values();
        
        List<String> buildDirs = new ArrayList<String>(packages.size()); 
        for (WorkspacePackageVersion pkg : packages) {
            File pkgBuildPath = pkg.getBuildPath();
            // The first local override whose build directory contains buildPath wins; the order
            // depends on a HashMap, so overlapping build directories give an arbitrary match.
            if (IOUtils.isSubDir(pkgBuildPath, buildPath)) return pkg;
            buildDirs.add(pkgBuildPath.toString());
        }
        
        throw new IllegalArgumentException("Could not identify package name and majorversion from build directory: "
                + buildPath + ", known build dirs: " + buildDirs);
    }


    private BuiltPackageVersion createPackage(PackageOverride override) {
        String over = override.getOverride();
        // An override of "." or one containing a path separator is treated as a local source
        // package; anything else must parse as a full version of the overridden package and is
        // fetched through the remote cacher.
        if(over.equals(".") || over.contains(File.separator)) {
            return new WorkspacePackageVersion(override, this);
        }
        else {
            PackageFullVersion version = PackageFullVersion.fromNameMVAndFullVersion(override.getNameMajorVersion().toString(), override.getOverride());
            return new CachingPackageVersion(version, this.getPlatform(), this.getFlavor(), this.getRemotePackageCacher());
        }
    }

    private File getOverMkFile() {
        return new File(getRoot(), "over.mk");
    }

    /** CAVEAT: We parse 'over.mk' files 'independently' of how make would parse and interpret them. */
    private Map<String,String> parseOverMk() {
        File overMk = getOverMkFile();
        Map<String,String> map = new HashMap<String,String>();
        if (overMk.isFile()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(overMk), "UTF-8"));
                String line;
                // Lines that do not match, such as comments or rules, are skipped; a repeated name
                // keeps its last value.
                while (null != (line = reader.readLine())) {
                    Matcher matcher = OVER_MK_VARIABLE_PATTERN.matcher(line);
                    if (matcher.matches()) {
                        map.put(matcher.group(1), matcher.group(2));
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException("Error while parsing over.mk at " + overMk, e);
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return map;
    }

    private static WorkspacePackageVersion createWorkspacePackageVersionImpl(Workspace ws, File truePackageRoot) {
        // ... and the ConfigFile at the packageRoot
        ConfigFile config = new ConfigFile(new File(truePackageRoot, "Config"));

        // ... and then we need the full-version... fun!
        ws.setPackageFullVersion(getPackageFullVersion(config, ws.env));

        // OK
        return new WorkspacePackageVersion(config, ws);
    }

    private WorkspaceConfig createDefaultWorkspaceConfig() {
        return new WorkspaceConfig(getPackageInfoFile());
    }

    private RemotePackageCacher createDefaultRemotePackageCacher() {
        // Get packageMasterOverride from versionSet
        String override = VersionSetFile.parseVersionSet(getVersionSetFile()).getPackageMasterOverride();

        // Don't log an exception if packageMasterOverride is null
        URL endpoint = null;
        try {
            if (null != override) {
                endpoint = new URL(override);
            }
        } catch (MalformedURLException ex) {
            log.log(Level.WARNING, "Invalid packageMasterOverride='" + override + "' in '" + getVersionSetFile(), ex);
        }

        // Use the workspace-base config to tune the type of cacher to create
        String impl = getWorkspaceConfig().getCacherImplementation();
        BrazilPackageCacher cacher = null;
        if (!StringUtils.isEmpty(impl)) {
            // "java" and "java=<root>" return immediately, so a packageMasterOverride endpoint is
            // passed to the constructor instead of through setS3url. The prefix test is
            // case-insensitive, but the path or command after the 5-character prefix is kept as
            // written.
            if (impl.toLowerCase().equals("java")) {
                return new JavaPackageCacher(null, null, endpoint);
            } else if (impl.toLowerCase().startsWith("java=")) {
                File root = new File(impl.substring(5));
                return new JavaPackageCacher(root, null, endpoint);
            } else if (impl.toLowerCase().equals("json")) {
                cacher = new BrazilPackageCacher(new BrazilPackageCacheProcessPool());
            } else if (impl.toLowerCase().startsWith("json=")) {
                // Construct a single-entry array with the rest of the command-line!
                String[] cmd = {impl.substring(5)};
                cacher = new BrazilPackageCacher(new BrazilPackageCacheProcessPool(cmd));
            } else {
                // An unknown value falls through to the default selection below instead of
                // failing.
                log.log(Level.WARNING, "Invalid cacherImplementation='" + impl + "' in '" + getWorkspaceConfig().getSource() + "' must be java, json, or json=<progn>.");
            }
        }

        // If we don't have a cacher
        if (null == cacher) {
            // Fall back to the Java cacher when the cache process is not available
            BrazilPackageCacheProcess proc = new BrazilPackageCacheProcess();
            // When the cache process is unavailable, the Java cacher is used even if json was not
            // requested.
            if (!proc.isAvailable()) {
                return new JavaPackageCacher(null, null, endpoint);
            }
            cacher = new BrazilPackageCacher(new BrazilPackageCacheProcessPool());
        }

        if (null != endpoint) {
            // An invalid override URL was only logged above, so in that case the cacher keeps its
            // default endpoint.
            cacher.setS3url(endpoint.toExternalForm());
        }

        return cacher;
    }

    private static class UnknownVersionSet extends RuntimeException {
        private static final long serialVersionUID = -3778572426924047790L;

        public UnknownVersionSet(String msg) {
            super(msg);
        }
    }
}
