/*
 * Runs JTidy as an Ant task over either one file or every file matched by nested filesets, writing
 * each cleaned result under an output directory or to one output file. Ant calls init first, which
 * creates the single Tidy instance and the Properties that nested parameter elements fill; execute
 * then validates the attributes, merges in the optional config file, configures Tidy once and
 * hands every source file to processFile. Because the same Tidy and configuration are reused,
 * every file is cleaned with identical settings. processFile deletes unforced outputs that had
 * parse errors and can fail the build.
 */
package com.velronia.commons.jtidy.ant;

import com.velronia.commons.jtidy.Tidy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Parameter;
import org.apache.tools.ant.util.FileNameMapper;
import org.apache.tools.ant.util.FlatFileNameMapper;
import org.apache.tools.ant.util.IdentityMapper;

import unnamed.StringDecoder;

/**
 * This task can be used to clean up files with JTidy.
 */
public class TidyTask extends Task {

  /**
   * Loaded in execute after Ant has added the nested parameters, so any key it defines replaces a
   * parameter value with the same name.
   */
  private File configFile;

  private List<FileSet> fileSets = new ArrayList<FileSet>();

  private File outputDir;

  private File outputFile;

  private File singleFile;

  /**
   * When true, a file with one or more parse errors stops the build once that file has been
   * written or deleted.
   */
  private boolean failOnError;

  /**
   * Selects the mapper in processFileSets: true drops the directory part of each matched path,
   * false keeps it below outputDir.
   */
  private boolean flatten;

  /**
   * Created in init and reused for every file, so its parse error count is read right after each
   * parse.
   */
  private Tidy tidy;

  /**
   * Collects nested parameters and config file entries; passed to Tidy once per execute.
   */
  private Properties properties;

  /**
   * Tidies one file: opens the source, creates the target and its directories, parses, closes both
   * streams, then applies the error rules; an unreadable source or uncreatable target becomes a
   * BuildException before parsing starts.
   */
  protected void processFile(final File source, final File target) {
    log(StringDecoder.decode("") + source.getAbsolutePath(), Project.MSG_DEBUG);
    InputStream in;
    try {
      in = new BufferedInputStream(new FileInputStream(source));
    } catch (final IOException e) {
      throw new BuildException(StringDecoder.decode("") + source);
    }
    OutputStream out;
    try {
      target.getParentFile().mkdirs();// Ensure the output dir is created
      target.createNewFile();// Ensure the output file exists
      out = new BufferedOutputStream(new FileOutputStream(target));
    } catch (final IOException e) {
      throw new BuildException(StringDecoder.decode("") + target, e);
    }
    // Tidy reads the whole input and writes the cleaned document to out; its error count for this
    // file is checked below.
    tidy.parse(in, out);
    try {
      in.close();
    } catch (final IOException e) {
      // a failed close of the input does not stop the output from being written
    }
    try {
      out.flush();
      out.close();
    } catch (final IOException e) {
      // errors while closing are ignored
    }
    // With errors and forceOutput off the partly written target is removed, so no broken output is
    // left; with forceOutput on it is kept.
    if (tidy.getParseErrors() > 0 && !tidy.getForceOutput()) {
      target.delete();
    }
    // Runs after the delete step, so a failing build has already removed an unforced target.
    if (failOnError && tidy.getParseErrors() > 0) {
      throw new BuildException(StringDecoder.decode("")
          + source + StringDecoder.decode("") + tidy.getParseErrors() + StringDecoder.decode(""));
    }
  }

  public void setOutputFile(final File outputFile) {
    this.outputFile = outputFile;
  }

  public void addParameter(final Parameter param) {
    // properties is created in init, which Ant calls before it adds nested elements, so it is
    // never null here; a repeated name keeps the last value.
    properties.setProperty(param.getName(), param.getValue());
  }

  public void setSingleFile(final File singleFile) {
    this.singleFile = singleFile;
  }

  public void execute() throws BuildException {
    // Checks attribute combinations before anything is read or written.
    validate();
    if (configFile != null) {
      try {
        properties.load(new FileInputStream(configFile));
      } catch (final IOException e) {
        throw new BuildException(StringDecoder.decode("")
            + configFile, e);
      }
    }

    // Tidy's messages go into an in-memory buffer that is never read, so they do not appear in the
    // build log.
    tidy.setErrout(new PrintWriter(new ByteArrayOutputStream())); // Hides the error output

    tidy.setConfigurationFromProps(properties); // Sets the configuration

    if (singleFile != null) { // Process the single file (if set)
      processSingleFile();
    } else { // Or process all filesets
      processFileSets();
    }
  }

  protected void processSingleFile() {
    if (!singleFile.exists()) {
      throw new BuildException(StringDecoder.decode("")
          + singleFile.getAbsolutePath() + StringDecoder.decode(""));
    }
    // With no explicit output file the target keeps the source's name inside outputDir; validate
    // guarantees outputDir is set in that case. The field is assigned, so a repeated execute
    // reuses this target.
    if (outputFile == null) {
      outputFile = new File(outputDir, singleFile.getName());
    }
    processFile(singleFile, outputFile);
  }

  public void setFailOnError(final boolean failOnError) {
    this.failOnError = failOnError;
  }

  protected void processFileSets() {
    FileNameMapper mapper = null;
    if (flatten) {
      mapper = new FlatFileNameMapper();
    } else {
      mapper = new IdentityMapper();
    }
    // validate rejects outputFile without singleFile and requires one of outputFile or outputDir,
    // so on the fileset path outputDir is never null.
    mapper.setTo(outputDir.getAbsolutePath()); // Output dir set, so should
                                                // exist!
    for (final FileSet fs : fileSets) {
      final DirectoryScanner ds = fs.getDirectoryScanner(getProject());
      final String[] files = ds.getIncludedFiles();
      final File basedir = ds.getBasedir();
      // Reset for each fileset, since every fileset can have its own base directory.
      mapper.setFrom(basedir.getAbsolutePath());
      for (int j = 0; j < files.length; j++) {
        final String[] destFiles = mapper.mapFileName(files[j]);
        // Example: included path sub/page.html gives outputDir/sub/page.html without flatten and
        // outputDir/page.html with flatten; with flatten, same-named files from different
        // directories map to one target.
        processFile(new File(basedir, files[j]), new File(outputDir, destFiles[0]));
      }
    }
  }

  public void setOutputDir(final File outputDir) {
    this.outputDir = outputDir;
  }

  @Override
  public void init() {
    super.init();
    tidy = new Tidy(); // Create a single tidy, so it is used for all the files
    properties = new Properties(); // Allow multiple parameter tags
  }

  public void setConfigFile(final File configFile) {
    this.configFile = configFile;
  }

  public void addFileSet(final FileSet fileSet) {
    fileSets.add(fileSet);
  }

  protected void validate() throws BuildException {
    // Rules: exactly one of singleFile or filesets, at least one of outputFile or outputDir,
    // outputFile only with singleFile, and neither singleFile nor configFile may be a directory.
    if (singleFile == null && fileSets.size() == 0) {
      throw new BuildException(StringDecoder.decode(""));
    }
    if (singleFile != null && fileSets.size() > 0) {
      throw new BuildException(StringDecoder.decode(""));
    }
    if (outputFile == null && outputDir == null) {
      throw new BuildException(StringDecoder.decode(""));
    }
    if (singleFile == null && outputFile != null) {
      throw new BuildException(StringDecoder.decode(""));
    }
    if (singleFile != null && singleFile.isDirectory()) {
      throw new BuildException(StringDecoder.decode(""));
    }
    if (configFile != null && configFile.isDirectory()) {
      throw new BuildException(StringDecoder.decode("")
          + configFile.getPath());
    }
  }

  public void setFlatten(final boolean flatten) {
    this.flatten = flatten;
  }
}
