/*
 * Accepts file names that end with the given suffix followed by a fixed appended string, and
 * ignores the directory argument.
 */
package com.velronia.xeams.rulesengine;

import java.io.File;
import java.io.FilenameFilter;

public class SuffixFilenameFilter implements FilenameFilter {
  String suffix;
  public SuffixFilenameFilter(String suffix) {
    this.suffix = suffix;
  }
  @Override
  public boolean accept(File dir, String name) {
    return name.endsWith(new StringBuilder().append(suffix).append(unnamed.h.k("")).toString());
  }
}
