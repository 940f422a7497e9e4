/*
 * Answers which operating system and version the JVM runs on, using the os.name, os.version,
 * os.arch and sun.arch.data.model system properties. The four family checks each store their
 * answer in the shared static results array on first use: -1 means not yet computed, 1 means yes
 * and 0 means no. isOther is derived from the other four and also fills their slots. The methods
 * near the end are aliases or combinations of these checks.
 */
package com.velronia.commons.util;

/**
 * OS Specific information
 */
public class OSInfo {
  /**
   * Slots in results; each is read and written only by its own check method.
   */
  private static final int INDEX_WINDOWS = 0;
  private static final int INDEX_MAC = 1;
  private static final int INDEX_LINUX = 2;
  private static final int INDEX_OTHER = 3;
  private static final int INDEX_BSD = 4;

  /**
   * Compared with the parsed os.version value. Vista and 2008 share 6.0, and 8 and 2012 share 6.2,
   * so the version alone cannot tell those pairs apart.
   */
  public static final float WINDOWS_2000 = 5.0f;
  public static final float WINDOWS_XP = 5.1f;
  public static final float WINDOWS_2003 = 5.2f;
  public static final float WINDOWS_VISTA = 6.0f;
  public static final float WINDOWS_2008 = 6.0f;
  public static final float WINDOWS_7 = 6.1f;
  public static final float WINDOWS_8 = 6.2f;
  public static final float WINDOWS_2012 = 6.2f;

  private static int[] results = { -1, -1, -1, -1, -1 };

  /**
   * An os.version such as "6.1" parses to 6.1f, which equals WINDOWS_7. A value that does not
   * parse, such as "5.15.0", is caught and returns 0.
   */
  public static float getOSVersion() {
    float answer = 0f;
    String version = System.getProperty( "os.version", "0.0" );
    try {
      answer = Float.parseFloat( version );
    }
    catch ( Throwable t ) {

    }
    return answer;
  }

  public static boolean isBSD() {
    if ( results[INDEX_BSD] == -1 ) {
      String osName = System.getProperty( "os.name" ).toLowerCase();
      // A substring match on the lower-cased name, so any os.name containing "bsd" counts.
      results[INDEX_BSD] = osName.indexOf( "bsd" ) >= 0 ? 1 : 0;
    }
    if ( results[INDEX_BSD] == 1 )
      return true;
    else
      return false;
  }

  public static boolean isLinux() {
    if ( results[INDEX_LINUX] == -1 ) {
      String osName = System.getProperty( "os.name" ).toLowerCase();
      // Matches "inux" so that "Linux" still matches once lower-cased.
      results[INDEX_LINUX] = osName.indexOf( "inux" ) >= 0 ? 1 : 0;
    }
    if ( results[INDEX_LINUX] == 1 )
      return true;
    else
      return false;
  }

  public static boolean isOther() {
    if ( results[INDEX_OTHER] == -1 )
      results[INDEX_OTHER] = isLinux() || isWindows() || isMac() || isBSD() ? 0 : 1;
    if ( results[INDEX_OTHER] == 1 )
      return true;
    else
      return false;
  }

  public static boolean isMac() {
    if ( results[INDEX_MAC] == -1 ) {
      String osName = System.getProperty( "os.name" ).toLowerCase();
      // Accepts either "mac os" or "os x" anywhere in the lower-cased name.
      results[INDEX_MAC] = osName.indexOf( "mac os" ) >= 0 || osName.indexOf( "os x" ) >= 0 ? 1 : 0;
    }
    if ( results[INDEX_MAC] == 1 )
      return true;
    else
      return false;
  }

  public static String getOSName() {
    return System.getProperty( "os.name" );
  }

  /**
   * Returns true if the underlying operating system is Windows
   */
  public static boolean isWindows() {
    if ( results[INDEX_WINDOWS] == -1 ) {
      String osName = System.getProperty( "os.name" ).toLowerCase();
      results[INDEX_WINDOWS] = osName.indexOf( "windows" ) >= 0 ? 1 : 0;
    }
    if ( results[INDEX_WINDOWS] == 1 )
      return true;
    else
      return false;
  }

  public static boolean is64Bit() {
    // When the property is absent the default "32" applies, so the answer is false.
    String nbit = System.getProperty( "sun.arch.data.model", "32" );
    if ( nbit.equalsIgnoreCase( "64" ) )
      return true;
    else
      return false;
  }

  // The same questions under the names callers of 001 use

  public static float getVersion() { return getOSVersion(); }

  public static boolean isMacOs() { return isMac(); }

  /**
   * Mac is grouped with Linux and BSD here.
   */
  public static boolean isUnix() { return isLinux() || isBSD() || isMac(); }

  /** True where a POSIX shell (sh) runs commands. */
  public static boolean isShellSupported() { return !isWindows(); }

  /** True on Windows, Linux, Mac and BSD. */
  public static boolean isSupported() { return !isOther(); }

  /** Windows before Vista. */
  public static boolean isLegacyWindows() { return isWindows() && getOSVersion() < WINDOWS_VISTA; }

  public static void printInfo() {
    System.out.println( getOSName() + " " + System.getProperty( "os.version" ) + " " + System.getProperty( "os.arch" ) );
  }
}
