/*
 * Ant task that runs JTidy over one file, or over every file in the added file sets, and writes
 * the results to an output file or directory. Ant calls init first, which creates the Tidy
 * instance and the Properties that addParameter fills. execute then checks the attribute
 * combination, merges in an optional config file, configures Tidy and hands each input/output pair
 * to processFile. Tidy's own error report goes to an in-memory buffer that is never read, so the
 * only sign of problems is the error count checked after each file.
 */
package com.velronia.commons.jtidy.ant;

import org.w3c.tidy.Tidy;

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

public class TidyTask extends Task {
    /**
     * When true, outputs from file sets drop their subdirectory paths and land directly in
     * outputDir.
     */
    private boolean flatten;
    private Tidy tidy;
    private File inputFile, outputFile, outputDir, configFile;
    private boolean failOnError;
    private List<FileSet> filesets = new ArrayList<>();
    private Properties properties;
    
    public void setFailOnError(boolean b) {
        failOnError = b;
    }
    /**
     * Runs only after validation has accepted inputFile. If no outputFile was given, validation
     * guarantees that outputDir is set, and the output keeps the input's name inside that
     * directory.
     */
    protected void processSingleFile() {
        if (!inputFile.exists()) {
            throw new BuildException(new StringBuilder(unnamed.StringDecoder.decode("")).append(inputFile.getAbsolutePath()).append(unnamed.StringDecoder.decode("")).toString());
        }
        
        // Set if not set
        if (outputFile == null) {
            outputFile = new File(outputDir, inputFile.getName());
        }
        
        processFile(inputFile, outputFile);
    }
    
    protected void processFile(File inputFile, File outputFile) {
        log(new StringBuilder(unnamed.StringDecoder.decode("")).append(inputFile.getAbsolutePath()).toString(), Project.MSG_DEBUG);
        
        InputStream is;
        
        // Input stream from file
        try {
            is = new BufferedInputStream(new FileInputStream(inputFile));
        } catch (IOException e1) {
            throw new BuildException(new StringBuilder(unnamed.StringDecoder.decode("")).append(inputFile).toString());
        }
        
        // Output stream to file
        OutputStream os;
        try {
            // Missing parent directories are created first so the output stream can be opened
            // inside a new directory tree.
            outputFile.getParentFile().mkdirs();
            outputFile.createNewFile();
            os = new BufferedOutputStream(new FileOutputStream(outputFile));
        } catch (IOException e) {
            throw new BuildException(new StringBuilder(unnamed.StringDecoder.decode("")).append(outputFile).toString(), e);
        }
        
        tidy.parse(is, os);
        
        // Close errors are ignored
        try {
            is.close();
        } catch (IOException e) {
        }
        try {
            os.flush();
            os.close();
        } catch (IOException e) {
        }

        // A file with parse errors is deleted unless Tidy's force-output option is on, so by
        // default failing files leave no partial output. With failOnError set, the build stops at
        // the first file that has errors, and files processed before it stay written.
        if (tidy.getParseErrors() > 0 && !tidy.getForceOutput())
            outputFile.delete();

        // If needed, inform the user about the number of errors
        if (failOnError && tidy.getParseErrors() > 0)
            throw new BuildException(new StringBuilder(unnamed.StringDecoder.decode("")).append(inputFile).append("").append(tidy.getParseErrors()).append(unnamed.StringDecoder.decode("")).toString());
        
    }
    

    /**
     * Both mapper variables point at one mapper object. Its target is set once to outputDir, and
     * its source is reset for each file set to that set's base directory. Validation guarantees
     * that outputDir is set on this path, because an outputFile without an inputFile is rejected.
     * Only the first mapped name is used: for docs/a.html the identity mapper writes
     * outputDir/docs/a.html and the flat mapper writes outputDir/a.html, so flattened files with
     * the same name from different folders land on the same output file.
     */
    protected void processFileSets() {
        FileNameMapper fileNameMapper0, fileNameMapper1;
        if (flatten) {
            fileNameMapper0 = fileNameMapper1 = new FlatFileNameMapper();
        } else {
            fileNameMapper0 = fileNameMapper1 = new IdentityMapper();
        }
        fileNameMapper0.setTo(outputDir.getAbsolutePath());
        for (Iterator i = filesets.iterator(); i.hasNext();) {
            FileSet fs = (FileSet) i.next();
            DirectoryScanner ds = fs.getDirectoryScanner(getProject());
            String[] includedFiles = ds.getIncludedFiles();
            File inDir = ds.getBasedir();
            fileNameMapper1.setFrom(inDir.getAbsolutePath());
            for (int j = 0; j < includedFiles.length; j++) {
                String[] outFileNames = fileNameMapper1.mapFileName(includedFiles[j]);
                processFile(new File(inDir, includedFiles[j]), new File(outputDir, outFileNames[0]));
            }
        }
    }    
    /**
     * Must follow init, which creates properties. A value set here can be replaced by the same key
     * from configFile, because execute loads that file afterwards.
     */
    public void addParameter(Parameter parameter) {
        properties.setProperty(parameter.getName(), parameter.getValue());
    }
    /**
     * Accepts exactly one input source, either inputFile or at least one file set, and at least
     * one output target. outputFile is allowed only together with inputFile, and neither inputFile
     * nor configFile may be a directory.
     */
    protected void validateAttributes() throws BuildException {
        if (inputFile == null && filesets.size() == 0)
            throw new BuildException(unnamed.StringDecoder.decode(""));
        
        if (inputFile != null && filesets.size() > 0)
            throw new BuildException(unnamed.StringDecoder.decode("")); 
    
        if (outputFile == null && outputDir == null)
            throw new BuildException(unnamed.StringDecoder.decode(""));
        
        if (inputFile == null && outputFile != null)
            throw new BuildException(unnamed.StringDecoder.decode(""));
        
        if (inputFile != null && inputFile.isDirectory())
        	throw new BuildException(unnamed.StringDecoder.decode(""));
        
        if (configFile != null && configFile.isDirectory())
            throw new BuildException(new StringBuilder(unnamed.StringDecoder.decode("")).append(configFile.getPath()).toString());
    }
    
    public void execute() throws BuildException {
    	
        validateAttributes();
        
        if (configFile != null) {
        	try {
				properties.load(new FileInputStream(configFile));
			} catch (IOException e) {
				throw new BuildException(new StringBuilder(unnamed.StringDecoder.decode("")).append(configFile).toString(), e);
			}
        }
        
        tidy.setErrout(new PrintWriter(new ByteArrayOutputStream()));
        // Configuration is applied once before any file is processed, so every file in the run
        // shares the same settings and the same Tidy instance.
        tidy.setConfigurationFromProps(properties);
        
        if (inputFile != null) {
            processSingleFile();
        } else {
            processFileSets();
        }
    }
    public void addFileSet(FileSet fileset) {
        filesets.add(fileset);
    }
    @Override
    public void init() {
        super.init();
        tidy = new Tidy();
        properties = new Properties();
    }
    public void setConfigFile(File configFile) {
        this.configFile = configFile;
    }
    public void setFlatten(boolean b) {
        this.flatten = b;
    }
    public void setInputFile(File inputFile) {
        this.inputFile = inputFile;
    }
    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }
    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }
}
