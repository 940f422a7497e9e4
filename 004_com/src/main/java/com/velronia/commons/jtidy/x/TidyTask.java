/*
 * An Ant task that runs JTidy over HTML files, either one input file or every file matched by
 * nested filesets, and writes the cleaned copies to an output file or a destination directory. Ant
 * calls init first, which creates the shared Tidy instance and the Properties that nested
 * parameters fill. execute then checks the attribute combination, merges an optional properties
 * file into that configuration and applies it to Tidy. It then hands each input/output pair to
 * tidyFile, so one Tidy instance and one set of settings serve every file of a run.
 */
package com.velronia.commons.jtidy.x;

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
import java.util.Iterator;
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
 *  The TidyTask applies JTidy to html files
 */
public class TidyTask extends Task {

    /**
     * When true, fileset files are written straight into destDir and lose their relative
     * directories.
     */
    private boolean flatten;
    /**
     * When true, a file with any parse errors stops the build after that file has been processed.
     */
    private boolean failOnError;
    private File destDir;
    private File inputFile;
    private File outputFile;
    private File propertiesFile;    // Name of the properties file
    /**
     * Created in init; nested parameters go in first, then a properties file loaded in execute
     * replaces any keys with the same name.
     */
    private Properties configProps;
    private List<FileSet> filesets = new ArrayList<FileSet>();
    private Tidy tidy;

    public void setFlatten(boolean flatten) {
        this.flatten = flatten;
    }

    public void setDestDir(File destdir) {
        destDir = destdir;
    }

    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
    }

    public void setInputFile(File inputFile) {
        this.inputFile = inputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * Relies on init having created configProps; giving the same name twice keeps the last value.
     */
    public void addParameter(Parameter param) {
        configProps.setProperty(param.getName(), param.getValue());
    }

    public void addFileset(FileSet fileset) {
        filesets.add(fileset);
    }

    public void setPropertiesFile(File propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    /**
     * Tidies one file: opens the input, creates the output and its parent directories, parses,
     * then closes both streams and ignores close failures.
     */
    protected void tidyFile(File input, File output) {
        log(StringDecoder.decode("") + input.getAbsolutePath(), Project.MSG_DEBUG);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(input));
        } catch (IOException ioe) {
            throw new BuildException(StringDecoder.decode("") + input);
        }
        try {
            output.getParentFile().mkdirs();
            output.createNewFile();
            out = new BufferedOutputStream(new FileOutputStream(output));
        } catch (IOException ioe) {
            throw new BuildException(StringDecoder.decode("") + output, ioe);
        }
        tidy.parse(in, out);

        try {
            in.close();
        } catch (IOException ignored) {
        }
        try {
            out.flush();
            out.close();
        } catch (IOException ignored) {
        }
        // Example: with 3 errors and forceOutput off, the partial output is deleted, and the build
        // still goes on unless failOnError is set.
        if (tidy.getParseErrors() > 0 && !tidy.getForceOutput()) {
            // parse failed, remove the output
            output.delete();
        }
        // Runs after the deletion above, so a failing file leaves no output behind (unless
        // forceOutput is on) before the build stops.
        if (failOnError && tidy.getParseErrors() > 0) {
            throw new BuildException(StringDecoder.decode("") + input + StringDecoder.decode("")
                    + tidy.getParseErrors() + StringDecoder.decode(""));
        }
    }

    /**
     * Maps every file matched by each fileset to a path under destDir and tidies it; validate
     * guarantees destDir is set here, because outputFile is allowed only with inputFile.
     */
    protected void tidyFilesets() {
        Iterator<FileSet> i = null;
        FileNameMapper srcNameMapper = null;
        FileNameMapper destNameMapper = null;
        // configure mappers
        if (flatten) {
            srcNameMapper = new FlatFileNameMapper();
        } else {
            srcNameMapper = new IdentityMapper();
        }
        // one mapper serves both the input and the output names
        destNameMapper = srcNameMapper;
        // add destDir to the output name mapping
        destNameMapper.setTo(destDir.getAbsolutePath());
        // calculate files and output name mappings
        for (i = filesets.iterator(); i.hasNext();) {
            FileSet fileset = (FileSet) i.next();
            DirectoryScanner scanner = fileset.getDirectoryScanner(getProject());
            String[] includedFiles = scanner.getIncludedFiles();
            File baseDir = scanner.getBasedir();
            // add base dir to the input file name mapping
            srcNameMapper.setFrom(baseDir.getAbsolutePath());
            int count = 0;
            while (count < includedFiles.length) {
                // Only the first mapped name is used; e.g. "sub/page.html" becomes "page.html"
                // when flattening and stays "sub/page.html" otherwise, giving destDir/page.html or
                // destDir/sub/page.html.
                String[] srcName = srcNameMapper.mapFileName(includedFiles[count]);
                // The index is advanced only here, after the mapping above has used the same
                // entry.
                File srcFile = new File(baseDir, includedFiles[count++]);
                File destFile = new File(destDir, srcName[0]);
                tidyFile(srcFile, destFile);
            }
        }
    }

    /**
     * Fails if the input file does not exist; with no outputFile, the result goes into destDir
     * under the input's own name, e.g. destDir/index.html for index.html.
     */
    protected void tidyInputFile() {
        if (!inputFile.exists()) {
            throw new BuildException(StringDecoder.decode("") + inputFile.getAbsolutePath() + "");
        }
        if (outputFile == null) {
            outputFile = new File(destDir, inputFile.getName());
        }
        tidyFile(inputFile, outputFile);
    }

    /* (non-Javadoc)
     * @see org.apache.tools.ant.Task#init()
     */
    public void init() {
        super.init();
        tidy = new Tidy();
        configProps = new Properties();
    }

    /**
     * Requires exactly one of inputFile or nested filesets, at least one of outputFile or destDir,
     * outputFile only together with inputFile, and neither inputFile nor propertiesFile to be a
     * directory.
     */
    protected void validate() throws BuildException {
        if (inputFile == null && filesets.size() == 0) {
            throw new BuildException(StringDecoder.decode(""));
        }
        if (inputFile != null && filesets.size() > 0) {
            throw new BuildException(StringDecoder.decode(""));
        }
        if (outputFile == null && destDir == null) {
            throw new BuildException(StringDecoder.decode(""));
        }
        if (inputFile == null && outputFile != null) {
            throw new BuildException(StringDecoder.decode(""));
        }
        if (inputFile != null && inputFile.isDirectory()) {
            throw new BuildException(StringDecoder.decode(""));
        }
        if (propertiesFile != null && propertiesFile.isDirectory()) {
            throw new BuildException(StringDecoder.decode("") + propertiesFile.getPath());
        }
    }

    /* (non-Javadoc)
     * @see org.apache.tools.ant.Task#execute()
     */
    public void execute() throws BuildException {
        // Runs before anything is read or written, so a bad combination fails without touching any
        // files.
        validate();
        if (propertiesFile != null) {
            try {
                // Loaded after the nested parameters were added, so its values replace parameters
                // of the same name.
                configProps.load(new FileInputStream(propertiesFile));
            } catch (IOException ioe) {
                throw new BuildException(StringDecoder.decode("") + propertiesFile, ioe);
            }
        }
        // Tidy's messages go to an in-memory buffer that is never read, which keeps them out of
        // the build output.
        tidy.setErrout(new PrintWriter(new ByteArrayOutputStream()));
        // Applied once before any file is processed, so every file shares these settings.
        tidy.setConfigurationFromProps(configProps);
        if (inputFile != null) {
            tidyInputFile();
        } else {
            tidyFilesets();
        }
    }

}
