/*
 * Holds a version set's name, its package entries keyed by name and major version, its targets and
 * platforms, the tools version, a master override and an event id. Instances are built either
 * directly from a package map through getInstance, which leaves targets and platforms empty and
 * the event id null, or by streaming a property-list file through the private event handler. The
 * handler records values according to the chain of keys above each value, and the private handler
 * constructor then converts its raw strings into package versions and target names. Parse and I/O
 * errors are rethrown as RuntimeException.
 */
package com.amazon.brazil.workspace;

import amazon.cheetah.core.ContextEventHandlerBaseImpl;
import amazon.cheetah.core.EventBasedPropertyListParser;
import amazon.cheetah.core.PropertyListParseException;

import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.PackageNameMajorVersion;
import com.amazon.brazil.common.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class VersionSetFile
{
  public static final String DEFAULT_FILE_ENCODING = "ISO-8859-1";
  /**
   * A top-level key such as "versionSet.live" names the version set "live".
   */
  public static final String VERSION_SET_KEY_PREFIX = "versionSet.";

  private final String brazilToolsVersion;

  private final String packageMasterOverride;

  private final String name;

  private final Long eventId;

  private final Map<String, PackageFullVersion> packages;

  private final Set<PackageNameMajorVersion> targets;

  private final Set<Platform> platforms;

  private VersionSetFile(String name, Map<String, PackageFullVersion> packages, String brazilToolsVersion, String packageMasterOverride)
  {
    this.name = name;
    // Read-only view of the caller's map rather than a copy.
    this.packages = Collections.unmodifiableMap(packages);
    this.brazilToolsVersion = brazilToolsVersion;
    this.packageMasterOverride = packageMasterOverride;
    this.platforms = Collections.emptySet();
    this.eventId = null;
    this.targets = Collections.emptySet();
  }

  public static VersionSetFile getInstance(String name, Map<String, PackageFullVersion> packages)
  {
    return new VersionSetFile(name, packages, null, null);
  }

  public static VersionSetFile getInstance(String name, Map<String, PackageFullVersion> packages, String brazilToolsVersion)
  {
    return getInstance(name, packages, brazilToolsVersion, null);
  }

  public static VersionSetFile getInstance(String name, Map<String, PackageFullVersion> packages, String brazilToolsVersion, String packageMasterOverride)
  {
    return new VersionSetFile(name, packages, brazilToolsVersion, packageMasterOverride);
  }

  private VersionSetFile(VersionSetEventHandler handler)
  {
    this.name = handler.getVersionSetName();
    this.eventId = handler.getEventId();
    this.brazilToolsVersion = handler.getBrazilToolsVersion();
    this.packageMasterOverride = handler.getPackageMasterOverride();
    this.platforms = handler.getPlatforms();
    Map<String, PackageFullVersion> packages = new HashMap<String, PackageFullVersion>(handler.getContents().size());
    for (Map.Entry<String, String> e : handler.getContents().entrySet()) {
      // Each entry key is the name and major version text and its value the full version string;
      // both are combined into one PackageFullVersion.
      packages.put(e.getKey(), PackageFullVersion.fromNameMVAndFullVersion(e.getKey(), e.getValue()));
    }
    this.packages = packages;
    Set<PackageNameMajorVersion> targets = new HashSet<PackageNameMajorVersion>();
    for (String target : handler.getTargets()) {
      // Target names were gathered as raw keys and are parsed here into name and major version
      // objects.
      targets.add(new PackageNameMajorVersion(target));
    }
    this.targets = Collections.unmodifiableSet(targets);
  }

  /**
   * Parses the file as a VersionSet, reading it as UTF-8.
   *
   * @param file
   */
  public static VersionSetFile parseVersionSet(File file)
  {
    // try-with-resources closes the file even when parsing throws.
    try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
      return parseVersionSet(file.getAbsolutePath(), reader);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Parses the reader's content as a VersionSet. The source name is passed to the parser.
   *
   * @param sourceName
   * @param reader
   */
  public static VersionSetFile parseVersionSet(String sourceName, Reader reader)
  {
    VersionSetEventHandler handler = new VersionSetEventHandler();
    // The parser calls the handler as it reads, passing the list of keys from the outermost map
    // down to the current value.
    EventBasedPropertyListParser parser = new EventBasedPropertyListParser(reader, sourceName, handler);
    try {
      parser.parseInput();
    }
    catch (PropertyListParseException ex) {
      throw new RuntimeException(ex);
    }
    return new VersionSetFile(handler);
  }

  /**
   * @return the version of brazil-tools that was used to create the version set
   */
  public String getBrazilToolsVersion()
  {
    return this.brazilToolsVersion;
  }

  public String getName()
  {
    return name;
  }

  public Long getEventId()
  {
    return eventId;
  }

  public Map<String, PackageFullVersion> getVersionSetEntries()
  {
    return packages;

  }

  public Set<PackageNameMajorVersion> getTargets()
  {
    return targets;
  }

  public String getPackageMasterOverride()
  {
    return packageMasterOverride;
  }

  public Set<Platform> getPlatforms()
  {
    return platforms;
  }


  private final static class VersionSetEventHandler extends ContextEventHandlerBaseImpl
  {

    private final static int LIVE_VERSION_SET_APPROXIMATE_SIZE = 100000;

    private String brazilToolsVersion = null;
    private String packageMasterOverride = null;
    /**
     * Presized for a large version set so filling it does not repeatedly rehash.
     */
    private final Map<String, String> contents = new HashMap<String, String>(LIVE_VERSION_SET_APPROXIMATE_SIZE);
    private final Set<String> targets = new HashSet<String>();
    private final Set<Platform> platforms = new HashSet<Platform>();

    /**
     * Set on entering the packages map, targets map or platforms list at depth two; cleared when
     * the next map or list ends.
     */
    private boolean matchingPackages = false;
    private boolean matchingPlatforms = false;
    private boolean matchingTargets = false;
    /**
     * Kept when no top-level key starts with the version set prefix.
     */
    private String versionSetName = "unknown";
    private Long eventId = null;

    public VersionSetEventHandler()
    {
    }

    @Override
    public void endValueMap(LinkedList<String> context)
    {
      if (matchingPackages) {
        matchingPackages = false;
      }
      if (matchingTargets) {
        matchingTargets = false;
      }
    }

    @Override
    public void endValueList(LinkedList<String> context)
    {
      if (matchingPlatforms) {
        matchingPlatforms = false;
      }
    }

    public String getPackageMasterOverride()
    {
      return packageMasterOverride;
    }

    public String getBrazilToolsVersion()
    {
      return brazilToolsVersion;
    }

    public Map<String, String> getContents()
    {
      return contents;
    }

    public Set<String> getTargets()
    {
      return targets;
    }

    public Set<Platform> getPlatforms()
    {
      return platforms;
    }

    public String getVersionSetName()
    {
      return versionSetName;
    }

    public Long getEventId()
    {
      return eventId;
    }

    @Override
    public void startValueMap(LinkedList<String> context)
    {
      // Depth two means directly under the top-level entry, as in context ["versionSet.live",
      // "packages"]; depth one is the top-level key itself.
      int size = context.size();
      if (size == 2 && "packages".equals(context.getLast())) {
        matchingPackages = true;
      } else if (size == 2 && "targets".equals(context.getLast())) {
        matchingTargets = true;
      } else if (size == 1) {
        String key = context.getLast();
        // indexOf equal to zero means the key starts with the prefix; the rest becomes the name.
        if (key.indexOf(VERSION_SET_KEY_PREFIX) == 0) {
          this.versionSetName = key.substring(VERSION_SET_KEY_PREFIX.length());
        }
      }
    }

    @Override
    public void startValueList(LinkedList<String> context)
    {
      int size = context.size();
      if (size == 2 && "platforms".equals(context.getLast())) {
        matchingPlatforms = true;
      }
    }

    @Override
    public void valueString(String value, LinkedList<String> context)
    {
      // The flags are tested first, so values inside packages, targets or platforms never fall
      // through to the scalar keys below.
      if (matchingPackages) {
        // Inside packages the last key is the package and the value its version; inside targets
        // only the key is kept and the value is ignored.
        contents.put(context.getLast(), value);
      } else if (matchingTargets) {
        targets.add(context.getLast());
      } else if (matchingPlatforms) {
        platforms.add(Platform.valueOf(value));
      } else if (context.size() == 2 && "BrazilToolsVersion".equals(context.getLast())) {
        this.brazilToolsVersion = value;
      } else if (context.size() == 2 && "eventId".equals(context.getLast())) {
        // Long.parseLong throws NumberFormatException on a non-numeric event id, and it is not
        // caught here.
        this.eventId = Long.parseLong(value);
      } else if (context.size() == 2 && "packageMasterOverride".equals(context.getLast())) {
        this.packageMasterOverride = value;
      }
    }

  }


}
