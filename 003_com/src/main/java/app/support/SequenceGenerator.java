package app.support;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Keeps track of sequences.
 * 
 *
 */
public final class SequenceGenerator {

  private static SequenceGenerator instance = null;

  private Hashtable<String, Integer> counters;

  private String filePath;

  private long saveIntervalMillis = 600000;

  private SequenceGenerator() {

    this.filePath = "sequence.dat";

    final SequenceGenerator _this = this;

    Runnable runnable = new Runnable() {
      @Override
      public final void run() {
        while (true) {
          try {
            final long delay = saveIntervalMillis;

            // Saves every 600000 ms, which is ten minutes; the first save happens only after one
            // full interval.
            Thread.sleep(delay);
          }
          catch (InterruptedException ie) {
            // An interrupt ends periodic saving for good; after that, only the shutdown hook
            // saves.
            return;
          }

          save();
        }
      }
    };

    new Thread(runnable).start();

    //
    // Save the sequences when the JVM shuts down.
    //
    final Runnable runnable1 = new Runnable() {
      @Override
      public final void run() {
        _this.save();
      }
    };

    // Counters changed since the last periodic save are written here when the JVM exits normally.
    Runtime.getRuntime().addShutdownHook(new Thread(runnable1));

    File file = new File(this.filePath);
    if (file.exists() == false) {
      counters = new Hashtable<>(11);
    }
    else {
      try {
        this.counters = (Hashtable<String,Integer>)FileUtils.readObjectFromFile(false, file.getAbsolutePath());
        // A null result is treated as a corrupt file: the file is deleted and every sequence
        // restarts at 1.
        if (this.counters == null) {
          LoggingFW.log(30000, this, "Sequence file " + this.filePath + " appears to be corrupted. Reinitalizing it.");
          file.delete();
          this.counters = new Hashtable<>(11);
        }
      }
      catch (IOException ioe) {
        LoggingFW.log(30000, this, "Could not initialize Sequence. " + ioe.getMessage());
        this.counters = new Hashtable<>(11);
      }
      catch (ClassNotFoundException cnfe) {
        LoggingFW.log(30000, this, "Could not initialize Sequence. " + cnfe.getMessage());
        this.counters = new Hashtable<>(11);
      }
      catch (Exception e) {
        LoggingFW.log(30000, this, "Could not initialize Sequence. " + e.getMessage());
        this.counters = new Hashtable<>(11);
      }
    }
  }

  /**
   * Returns the singleton instance of this class.
   * @return singleton instance of this class.
   */
  public static SequenceGenerator getInstance() {
    if (instance == null) {
      instance = new SequenceGenerator();
    }
    return instance;
  }

  /**
   * Returns the next number from the sequence keyed by {@code sequenceName}.
   * @param sequenceName name of the sequence that requests the next number.
   * @return next number from the sequence keyed by {@code sequenceName}.
   */
  public final synchronized int nextValue(final String sequenceName) {
    // nextValue and save share this object's lock, so no increment happens while a save is
    // running.
    Integer counter = counters.get(sequenceName);
    int newCounter = 0;
    // The first value of a new sequence is 1.
    if (counter == null) {
      newCounter = 1;
      counter = new Integer(newCounter);
      counters.put(sequenceName, counter);
    }
    else {
      newCounter = counter.intValue() + 1;
      // Wraps after Integer.MAX_VALUE - 2 (2147483645): the call after that value returns 1, so
      // the result is never negative.
      if (newCounter > Integer.MAX_VALUE - 2) {
        newCounter = 1;
      }
      counter = new Integer(newCounter);
      counters.put(sequenceName, counter);
    }
    return newCounter;
  }

  /**
   * Writes the sequences to the sequence file.
   * @return {@code true} if the sequences were written.
   */
  public final synchronized boolean save() {
    try {
      FileUtils.serializeToFile(false, this.counters, this.filePath);
      return true;
    }
    catch (IOException ioe) {
      LoggingFW.log(30000, this, "Unable to Sequence. " + ioe.getMessage());
    }
    catch (Exception e) {
      LoggingFW.log(30000, this, "Unable to Sequence. " + e.getMessage());
    }
    return false;
  }
}
