/*
 * Builds an environment directory by collecting the deployable files of each given package's
 * components and placing them through a Farm at the destinations named by that package's deploy
 * map. Callers set the workspace, environment root and package set, and optionally a logger,
 * before calling build(). build() first checks a sibling ".dep" file that lists input files; if it
 * and the ".envroot" marker exist and no listed file is newer than the ".dep" file, the existing
 * root is returned unchanged. Otherwise all components are cached in parallel, their files are
 * mapped, the input list is written, the farm is created and the marker is added last.
 */
package com.amazon.brazil.workspace;

import com.amazon.brazil.common.FileMapper;
import com.amazon.brazil.util.IOUtils;
import com.amazon.brazil.util.StringUtils;
import com.amazon.brazil.util.io.Farm;
import com.amazon.brazil.util.threads.PackageCachingThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Logger;

public class EnvironmentBuilder
{
  /**
   * Stays null until build(), which falls back to the root logger; isEnvironmentValid and
   * writeDependenciesCache log through it, so they rely on build() running first.
   */
  private Logger log = null;
  private Set<BuiltPackageVersion> packageVersions = null;
  private File environmentRoot = null;
  private Workspace workspace;
  /**
   * NUL separates paths in the ".dep" file, a character that cannot appear in a file path, so
   * splitting is unambiguous.
   */
  private final static String DEPS_DELIMITER = "\0";

  /**
   * Set the logger to use during the build
   */
  public void setLog(Logger log)
  {
    this.log = log;
  }

  public void setEnvironmentRoot(File environmentRoot)
  {
    this.environmentRoot = environmentRoot;
  }

  public void setPackageVersions(Set<BuiltPackageVersion> packageVersions)
  {
    this.packageVersions = packageVersions;
  }

  public void setWorkspace(Workspace workspace)
  {
    this.workspace = workspace;
  }

  private boolean isEnvironmentValid(File environmentRoot)
  {
    File depCache = getDependencyCachePath(environmentRoot);
    // .envroot is created last, so an environment whose build failed part way is not valid.
    if (!depCache.exists() || !new File(environmentRoot, ".envroot").exists())
      return false;

    String fileString;
    try {
      fileString = IOUtils.slurp(depCache);
    }
    catch (IOException e) {
      log.warning("Unable to read '" + depCache + "': " + e.getMessage());
      return false;
    }

    // Any listed input modified after the ".dep" file was written means the environment is stale;
    // the first such file is logged and stops the check.
    final long cacheLastModified = depCache.lastModified();
    for (String filename : fileString.split(DEPS_DELIMITER)) {
      if (new File(filename).lastModified() > cacheLastModified) {
        log.info("Rebuilding '" + environmentRoot + "' because '" + filename + "' changed");
        return false;
      }
    }
    return true;
  }

  private static File getDependencyCachePath(File environmentRoot)
  {
    // The cache is a sibling of the root, not inside it: a root of /tmp/env gives /tmp/env.dep.
    return new File(environmentRoot + ".dep");
  }

  /**
   * @return components relevant to deploy step of a given BuiltPackageVersion: all components except "src" that the deploy map could require.
   */
  private Set<String> getFilteredComponents(BuiltPackageVersion pv)
  {
    FileMapper deployMap = pv.getConfigFile().getDeployMap();
    Set<String> filteredComponents = new HashSet<String>();
    for (String componentName : pv.getComponentNames()) {
      // "src" is never deployed, and components the deploy map could not place are left out so
      // they are not fetched.
      if (!componentName.equals("src") && deployMap.couldRequireSubdirectory(componentName)) {
        filteredComponents.add(componentName);
      }
    }
    return filteredComponents;
  }

  private void cacheComponents()
  {
    final ExecutorService pool = PackageCachingThreadPool.getThreadPool();
    final List<Callable<Void>> calls = new ArrayList<Callable<Void>>(packageVersions.size());

    for (BuiltPackageVersion pv : packageVersions) {
      // One task per package; getComponentPath is called only for its side effect of fetching each
      // component, so later lookups in build() need no further fetching.
      calls.add(new Callable<Void>() {
        @Override
        public Void call()
        {
          Set<String> filteredComponents = getFilteredComponents(pv);

          for (String componentName : filteredComponents) {
            pv.getComponentPath(componentName);
          }

          return null;
        }
      });
    }

    try {
      // invokeAll waits for every task; get() then rethrows the first failure in list order,
      // wrapped in ExecutionException.
      final List<Future<Void>> result = pool.invokeAll(calls);
      for (Future<Void> f : result) {
        f.get();
      }
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    catch (ExecutionException e) {
      final Throwable cause = e.getCause();
      if (null == cause) {
        throw new RuntimeException(e);
      }
      else if (cause instanceof RuntimeException) {
        throw RuntimeException.class.cast(cause);
      }
      throw new RuntimeException(cause);
    }
  }

  public File build() throws IOException
  {
    if (log == null)
      log = Logger.getLogger("");

    if (isEnvironmentValid(environmentRoot)) {
      return environmentRoot;
    }

    if(workspace == null) {
      throw new RuntimeException("Workspace root can't be null");
    }
    Farm farm = new Farm();
    Set<File> dependencyCache = new HashSet<File>();

    // Listing these files means that editing the package info or version set forces a rebuild.
    dependencyCache.add(workspace.getPackageInfoFile());
    dependencyCache.add(workspace.getVersionSetFile());

    // Make sure everything in packageVersions is cached
    // before we attempt to map files out of each component
    // directory.
    cacheComponents();

    for (BuiltPackageVersion pkg : packageVersions) {
      // Additional special handling to detect changes to
      // the workspace files.
      if (pkg instanceof WorkspacePackageVersion) {
        // Workspace packages also track their config file and build directory, so local edits and
        // rebuilds invalidate the environment.
        WorkspacePackageVersion wsPackageVersion = (WorkspacePackageVersion) pkg;
        dependencyCache.add(new File(pkg.getConfigFile().getSource()));
        dependencyCache.add(wsPackageVersion.getBuildPath());
      }

      final FileMapper deployMap = pkg.getConfigFile().getDeployMap();
      for (String componentName : getFilteredComponents(pkg)) {
        // The name came from getComponentNames, so a missing path makes requireComponentPath throw
        // with this note added to its message.
        File component = pkg.requireComponentPath(componentName, "getComponentNames() contained " + componentName);
        // Relative paths keep the component name: parent /b/build gives index 9, so
        // /b/build/lib/a.jar maps as lib/a.jar.
        int beginIndex = component.getParentFile().getPath().length() + 1;

        List<File> files = null;
        if (component.isDirectory()) {
          files = IOUtils.recursiveListFiles(component);
        } else {
          files = new ArrayList<File>();
        }
        // Adding the component itself lets a component that is a plain file be deployed; a
        // directory component is skipped by the check below.
        files.add(component);
        for (File file : files) {
          if (file.isDirectory() || file.getName().contains(".COMPONENT_CACHED") || file.getName().equals("brazil-compress-log")) {
            continue;
          }
          String sourcePath = file.getPath().substring(beginIndex);
          // The deploy map may yield no destination, one, or several for the same source file.
          for (String destination : deployMap.map(sourcePath)) {
            farm.addContents(destination, file);
          }
        }
      }
    }

    // Cache the dependencies and then create the environment.
    writeDependenciesCache(environmentRoot, dependencyCache);
    farm.create(environmentRoot);
    // createNewFile returns false when the marker already exists, which is treated as failure.
    if (!new File(environmentRoot, ".envroot").createNewFile()) {
      throw new RuntimeException("Failed to create .envroot file under " + environmentRoot.getAbsolutePath());
    }
    return environmentRoot;
  }

  private void writeDependenciesCache(File environmentRoot, Set<File> dependencyCache)
  {
    final File depCache = getDependencyCachePath(environmentRoot);
    PrintWriter writer = null;

    try {
      final File cacheRoot = depCache.getAbsoluteFile().getParentFile();
      // The ".dep" file sits beside the root, whose parent may not exist yet on a first build.
      if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
        throw new RuntimeException("Failed to generate folders " + cacheRoot.getAbsolutePath());
      }

      writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(depCache), "UTF-8"));
      writer.print(StringUtils.join(DEPS_DELIMITER, dependencyCache));
    }
    catch (IOException e) {
      log.warning("Unable to write environment dependencies: " + e.getMessage());
    } finally {
      if (writer != null) {
        writer.close();
      }
    }
  }
}
