/*
 * Tells whether a package name is "JDK" optionally followed by digits.
 */
package com.amazon.brazil.workspace;

public class PackageUtils
{
  public static boolean isJDKPackage(BuiltPackageVersion pv)
  {
    return pv.getName().matches("JDK\\d*");
  }
}
