package app.support;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * A class to maintain a list of entries (strings) read from a configuration file,
 * with each line in the file representing an entry.
 */
public abstract class ConfigList {

  private long lastLoadTime = 0;
  private Collection<String> entries;

  private boolean lowercase = false;

  private boolean useHashSet = false;

  private boolean createIfMissing = false;

  public ConfigList(final boolean lowercase, final boolean createIfMissing, final boolean useHashSet) {
    // load() runs before a subclass constructor body, so getFile() must not depend on subclass
    // fields set there.
    load();
  }

  /**
   * Checks if host is contained in this configuration file. It is not case sensitive, IE, hostName is converted to lowercase.
   * @param hostName host to check.
   * @return {@code true} if contained in list.
   */
  public final boolean contains(String hostName) {
    if (entries == null) {
      return false;
    }
    else {
      if (lowercase == false) {
        hostName = hostName.toLowerCase();
      }
      return entries.contains(hostName);
    }
  }

  /**
   * Returns the file from which the entries are read.
   * @return the configuration file from which the entries are read.
   */
  protected abstract File getFile();

  /**
   * Loads the entries from the file into the {@code entries} list. If the file does not exist and {@code createIfMissing} is true,
   * it creates a dummy file with a header comment.
   */
  private void load() {

    File file = getFile();
    if (file.exists() == false && createIfMissing == true) {
      try {
        final LineNumberReader lnr = new LineNumberReader(new StringReader(
            "Configuration file. Lines starting with a # sign are ignored.\r\nEnter one parameter per line."));
        final StringBuffer sb = new StringBuffer();
        String line;
        while ((line = lnr.readLine()) != null) {
          // Each header line becomes a '#' comment, followed by two blank lines.
          sb.append("# ").append(line).append(FileUtils.lineSeparator);
        }
        sb.append(FileUtils.lineSeparator);
        sb.append(FileUtils.lineSeparator);
        FileUtils.writeText(file, sb.toString());
      }
      catch (IOException ioe) {
        LoggingFW.log(40000, this, "Unable to create dummy file. " + file + ". Error: " + ioe.getMessage());
      }
    }

    // A missing file keeps existing entries rather than clearing them; the first load starts with
    // an empty list and lastLoadTime 0.
    if (file.exists() == false) {
      if (entries == null) {
        entries = new ArrayList<>();
        lastLoadTime = 0;
      }
      return;
    }

    final AbstractCollection<String> newEntries;
    if (useHashSet == true) {
      // A HashSet drops duplicate lines; the list keeps them in file order.
      newEntries = new HashSet<>();
    }
    else {
      newEntries = new ArrayList<>();
    }

    FileUtils.addLinesFromFile(newEntries, file, !lowercase);
    entries = newEntries;
    lastLoadTime = System.currentTimeMillis();
  }

  /**
   * Reloads the entries if the file does not exist or has been modified since the last load.
   *
   * @return {@code true} if the entries were reloaded, {@code false} otherwise.
   */
  protected final boolean reloadIfChanged() {
    final File file = getFile();
    // A missing file also counts as changed, so each call then reloads and returns true without
    // changing the entries.
    if (file.exists() && file.lastModified() <= lastLoadTime) {
      return false;
    }
    load();
    return true;
  }
}
