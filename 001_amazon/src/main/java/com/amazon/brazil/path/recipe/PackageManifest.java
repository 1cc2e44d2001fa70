/*
 * Writes a JSON manifest of the dependency graph to a unique file and returns that file's path as
 * the recipe result. createPath first runs a caching filter that requests every component and the
 * source of each package, and only then calls generateOutputFile. generateOutputFile merges the
 * graph roots with all graph vertices, sorts them and drops adjacent repeats. writePackages and
 * writePackage then emit the two JSON arrays, writing paths only for the full package list.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.CachingFilter;
import com.amazon.brazil.path.CachingRequest;
import com.amazon.brazil.path.ComponentCachingRequest;
import com.amazon.brazil.path.DependencyGraphRoot;
import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.path.Recipe;
import com.amazon.brazil.path.SourceCachingRequest;
import com.amazon.brazil.util.IOUtils;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Generates a json file containing a manifest of components in {@code pathContext} 's dependency graph.
 */
public class PackageManifest implements Recipe<String> {

  @Override
  public String getHelp() {
    return "Generates a *.json file that is a manifest of all paths in a dependency graph.";
  }


  @Override
  public String getName() {
    return "PackageManifest";
  }

  @Override
  public String createPath(final PathContext pathContext) {
    // Execute the path-cache filter.
    pathContext.executeCachingFilter(new CachingFilter() {
      @Override
      public Set<CachingRequest> getCacheRequests(final BuiltPackageVersion pv, final PathContext ctx) {
        Set<CachingRequest> reqs = new HashSet<CachingRequest>();
        for (String component : pv.getComponentNames()) {
          reqs.add(new ComponentCachingRequest(pv, component));
        }
        reqs.add(new SourceCachingRequest(pv));
        return reqs;
      }
    });

    // Create an output file
    File outputFile = new File(pathContext.getUniqueFile().getPath());

    try {
      // JSON and IO failures are rethrown unchecked, with messages naming the output file.
      this.generateOutputFile(outputFile, pathContext);
    } catch (JSONException je) {
      throw new RuntimeException("Couldn't construct json output for file " + outputFile.getPath(), je);
    } catch (IOException ioe) {
      throw new RuntimeException("Couldn't create output file at " + outputFile.getPath(), ioe);
    }

    return outputFile.getPath();
  }


  /**
   * Copies the list while skipping each element that is the same object as the one kept just
   * before it; this removes only repeats that sit next to each other, as sorting arranges.
   */
  private static <T> ArrayList<T> uniqueCopy(ArrayList<T> x) {
    ArrayList<T> y = new ArrayList<T>(x.size());
    if (x.isEmpty()) {
      return y;
    }

    //  Note: we are assuming the array is sorted in this
    //    method!!!!
    T xj = x.get(0);
    y.add(xj);
    for (int n = x.size(), i = 1; i < n; i++) {
      T xi = x.get(i);
      // Comparison is by reference: a repeat is dropped only when it is the same object as the one
      // kept before it.
      if (xi != xj) {
        y.add(xi);
        xj = xi;
      }
    }
    return y;
  }



  private void generateOutputFile(File file, PathContext pathContext) throws JSONException, IOException {
    // Delete any existing file
    if (file.exists()) {
      // An existing file is removed so that createNewFile below can succeed.
      IOUtils.deleteFile(file);
    }

    // Create the file
    if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
      // createNewFile still runs after mkdirs succeeds, because a false first condition falls
      // through to the else-if.
      throw new RuntimeException("Couldn't create directory: " + file.getParentFile().getAbsolutePath());
    } else if (!file.createNewFile()) {
      throw new RuntimeException("Couldn't create file: " + file.getAbsolutePath());
    }

    // Alright, write to it!
    Writer fileWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    try
    {
      // JSONWriter does not close fileWriter, so the finally block below closes it.
      JSONWriter jsonWriter = new JSONWriter(fileWriter);

      // Generate a sorted list of all built packages
      List<BuiltPackageVersion> rootPackages = new ArrayList<BuiltPackageVersion>();
      // Root packages keep the order getGraphRoots returns them in and are not sorted.
      for (DependencyGraphRoot root : pathContext.getGraphRoots()) {
        rootPackages.add(root.getPackageVersion());
      }

      ArrayList<BuiltPackageVersion> allPackages = new ArrayList<BuiltPackageVersion>();
      allPackages.addAll(rootPackages);
      // Roots are added alongside the vertex set so the full list includes each root even if the
      // vertex set lacks it; a root that is also a vertex appears twice until uniqueCopy drops
      // one.
      allPackages.addAll(pathContext.getGraph().vertexSet());
      Collections.sort(allPackages);
      // For example, roots [B] and vertices {A, B} give [B, A, B], which sorts to [A, B, B] and
      // becomes [A, B].
      allPackages = uniqueCopy(allPackages);

      // Write data as json
      jsonWriter.object();
      {
        // Root packages
        jsonWriter.key("rootPackages");
        // Roots carry only name and major version; their paths are found in the "packages" array.
        writePackages(jsonWriter, rootPackages, false);

        // All Packages
        jsonWriter.key("packages");
        writePackages(jsonWriter, allPackages, true);
      }
      jsonWriter.endObject();
    } finally {
      // Closing the writer also flushes the JSON text to disk; without it the file could be left
      // incomplete.
      fileWriter.close();
    }
  }

  /**
   * Emits the packages as one JSON array, in list order.
   */
  private void writePackages(
      JSONWriter jsonWriter,
      List<BuiltPackageVersion> builtPackages,
      boolean writePaths)
          throws JSONException
  {
    jsonWriter.array();
    for (BuiltPackageVersion builtPackage : builtPackages) {
      writePackage(jsonWriter, builtPackage, writePaths);
    }
    jsonWriter.endArray();
  }

  /**
   * Each package becomes {"name", "majorVersion"} and, with writePaths, also "sourcePath" and a
   * "componentPaths" object that maps each component name to its absolute path.
   */
  private void writePackage(JSONWriter jsonWriter, BuiltPackageVersion builtPackage, boolean writePaths) throws JSONException {
    // package
    jsonWriter.object();
    {
      // package name
      jsonWriter.key("name").value(builtPackage.getName());

      // major version
      jsonWriter.key("majorVersion").value(builtPackage.getMajorVersion());

      // Only write paths if asked
      if (writePaths) {
        // source path
        jsonWriter.key("sourcePath").value(builtPackage.getSourcePath().getAbsolutePath());

        // component paths
        jsonWriter.key("componentPaths");
        jsonWriter.object();
        {
          for (String componentName : builtPackage.getComponentNames()) {
            // Absolute paths keep the manifest usable no matter which directory it is read from.
            jsonWriter.key(componentName).value(builtPackage.getComponentPath(componentName).getAbsolutePath());
          }
        }
        jsonWriter.endObject();
      }
    }
    jsonWriter.endObject();
  }
}
