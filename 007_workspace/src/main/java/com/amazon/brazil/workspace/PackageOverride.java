/*
 * Value object pairing a package name and major version with an override string and an optional
 * source; the first two are required and checked in the constructor.
 */
package com.amazon.brazil.workspace;

import com.amazon.brazil.common.PackageNameMajorVersion;

/** 
 * This class models the value in a PackageOverrideElement.  
 **/
public class PackageOverride
{
  private PackageNameMajorVersion nameMajorVersion;

  private String override;

  private String source;

  public PackageOverride(PackageNameMajorVersion nameMajorVersion, String override, String source)
  {
    // Rejecting nulls here lets equals dereference nameMajorVersion and override without null
    // checks.
    if (null == nameMajorVersion) {
      throw new IllegalArgumentException("missing 'nameMajorVersion'");
    } else if (null == override) {
      throw new IllegalArgumentException("missing 'override'");
    }

    this.nameMajorVersion = nameMajorVersion;
    this.override = override;
    this.source = source;
  }

  public String getName()
  {
    return nameMajorVersion.getName();
  }

  public String getMajorVersion()
  {
    return nameMajorVersion.getMajorVersion();
  }

  public PackageNameMajorVersion getNameMajorVersion()
  {
    return nameMajorVersion;
  }

  public String getOverride()
  {
    return override;
  }

  public String getSource()
  {
    return source;
  }

  /**
   * Hashing only the name and major version agrees with equals, since equal overrides always share
   * it; overrides of one package that differ in override text or source land in one bucket but
   * stay unequal.
   */
  @Override
  public int hashCode()
  {
    return getNameMajorVersion().hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }

    if (obj instanceof PackageOverride) {
      PackageOverride other = (PackageOverride)obj;

      if (!other.getNameMajorVersion().equals(this.getNameMajorVersion())) {
        return false;
      }

      if (!other.getOverride().equals(this.getOverride())) {
        return false;
      }

      // Source may be null: two nulls are equal, one null against a value is not.
      if ((other.getSource() == null) && (this.getSource() == null)) {
        return true;
      } else if ((other.getSource() == null) || (this.getSource() == null)) {
        return false;
      } else {
        return other.getSource().equals(this.getSource());
      }
    } else {
      return false;
    }
  }
}
