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
 * The Ant Task wrapper for JTidy (&lt;tidy&gt; element). It can be used to tidy a single file or a group of files defined in the one/more fileset(s). The attributes
 * available for this task
 * 
 * <pre>
 *      failonerror:    Whether to fail the build if JTidy reported parsing errors
 *      configFile      Config file
 *      sourceFile:     Source file if a single file is to be tidied
 *      destDir:        Destination directory for the tidied file(s). If sourceFile attribute is specified, the default destination file name will be destDir + sourceFile.getName()
 *      destFile:       Destination file name. Can only be specified together with the sourceFile attribute.   
 *      flatten:        Whether to flatten the source directories while creating destination files.
 * </pre>
 * 
 * The file sets available for this task are
 * 
 * <pre>
 * &lt;fileset dir=&quot;${envapphome}/doc&quot; excludes=&quot;guide/,api/&quot; includes=&quot;*.html&quot; /&gt; 
 * &lt;fileset dir=&quot;${envapphome}/images&quot; includes=&quot;*.html&quot; /&gt;  
 * </pre>
 * 
 */
public class TidyTask extends Task {
	private boolean failOnError;
	private File configFile;
	private List<FileSet> fileSets;
	private File sourceFile;
	private File destFile;
	private File destDir;
	private boolean flatten;
	private Tidy tidy;
	private Properties props;
	
	public TidyTask() {
		super();
		fileSets = new ArrayList<FileSet>();
	}
	
	/**
	 * Used to tidy an individual file
	 **/
	protected void tidySingleFile() {
		if (!sourceFile.exists()) {
			throw new BuildException(StringDecoder.decode("") + sourceFile.getAbsolutePath() + StringDecoder.decode(""));
		}
		if (destFile == null) {
			destFile = new File(destDir, sourceFile.getName());
		}
		tidyFile(sourceFile, destFile);
	}

	/**
	 * Used to tidy a group of files defined in fileSet elements.
	 **/
	protected void tidyFileSets() {
		FileNameMapper mapper = null;
		if (flatten) {
			mapper = new FlatFileNameMapper();
		} else {
			mapper = new IdentityMapper();
		}
		mapper.setTo(destDir.getAbsolutePath());

		for (Iterator iterator = fileSets.iterator(); iterator.hasNext();) {
			FileSet fileSet = (FileSet) iterator.next();
			DirectoryScanner ds = fileSet.getDirectoryScanner(getProject());
			String[] files = ds.getIncludedFiles();
			File baseDir = ds.getBasedir();
			mapper.setFrom(baseDir.getAbsolutePath());

			for (int j = 0; j < files.length; j++) {
				String names[] = mapper.mapFileName(files[j]);
				tidyFile(new File(baseDir, files[j]), new File(destDir, names[0]));
			}
		}
	}

	// Setters for ant attributes
	public void setFailOnError(boolean val) {
		this.failOnError = val;
	}

	public void setDestDir(File val) {
		this.destDir = val;
	}

	public void setSourceFile(File val) {
		this.sourceFile = val;
	}

	// -----------

	/**
	 * Verifies the input parameters for validity.
	 **/
	protected void validateAttributes() throws BuildException {
		if (sourceFile == null && fileSets.size() == 0) {
			throw new BuildException(StringDecoder.decode(""));
		}
		if (sourceFile != null && fileSets.size() > 0) {
			throw new BuildException(StringDecoder.decode(""));
		}
		if (destFile == null && destDir == null) {
			throw new BuildException(StringDecoder.decode(""));
		}
		if (sourceFile == null && destFile != null) {
			throw new BuildException(StringDecoder.decode(""));
		}

		if (sourceFile != null && sourceFile.isDirectory()) {
			throw new BuildException(StringDecoder.decode(""));
		}
		
		if (configFile != null && configFile.isDirectory()) {
			throw new BuildException(StringDecoder.decode("") + configFile.getPath());
		}
	}

	/**
	 * Called by Ant framework for each &lt;parameter&gt; element. The &lt;parameter&gt; element represents a property that is sent on the JTidy object.
	 **/
	public void addParameter(Parameter parameter) {
		props.setProperty(parameter.getName(), parameter.getValue());
	}

	/**
	 * Whether to flatten the source directories while creating destination files.
	 **/
	public void setFlatten(boolean flatten) {
		this.flatten = flatten;
	}

	/**
	 * Called by Ant framework for each nested &lt;fileset&gt; element.
	 **/
	public void addFileSet(FileSet fileSet) {
		this.fileSets.add(fileSet);
	}

	/**
	 * Sets the JTidy config file whose properties are loaded before tidying
	 **/
	public void setConfigFile(File configFile) {
		this.configFile = configFile;
	}

	/**
	 * Initialization
	 **/
	@Override
	public void init() {
		super.init();

		this.tidy = new Tidy();
		this.props = new Properties();
	}
	
	/**
	 * Tidy html files
	 **/
	@Override
	public void execute() throws BuildException {
		validateAttributes();

		if ( configFile != null )
		{
			try {
				props.load(new FileInputStream( configFile ));
			} catch (IOException ioe) {
				throw new BuildException(StringDecoder.decode("") + configFile, ioe);
			}
		}
		
		tidy.setErrout(new PrintWriter(new ByteArrayOutputStream()));
		tidy.setConfigurationFromProps( props );

		if (sourceFile != null) {
			tidySingleFile();
		} else {
			tidyFileSets();
		}
	}

	/**
	 * Used to tidy a single source file. The tidied file is put in the defined destination.
	 **/
	protected void tidyFile(File infile, File outfile) {
		log(StringDecoder.decode("") + infile.getAbsolutePath(), Project.MSG_DEBUG);

		InputStream in;
		try {
			in = new BufferedInputStream(new FileInputStream(infile));
		} catch (IOException ioe) {
			throw new BuildException(StringDecoder.decode("") + infile);
		}

		OutputStream out;
		try {
			outfile.getParentFile().mkdirs();
			  //if file doesn't exists, then create it
			outfile.createNewFile();
			out = new BufferedOutputStream(new FileOutputStream(outfile));
		} catch (IOException ioe) {
			throw new BuildException(StringDecoder.decode("") + outfile, ioe);
		}

		this.tidy.parse(in, out);

		try {
			in.close();
		} catch (IOException ignore) {
		}
		try {
			out.flush();
			out.close();
		} catch (IOException ignore) {
		}

		// Delete output file only if errors AND no output file should be generated.
		if ( ( tidy.getParseErrors() > 0 ) && ( !tidy.getForceOutput() ) )  {
			outfile.delete();
		}
		
		if (failOnError && tidy.getParseErrors() > 0) {
			throw new BuildException(StringDecoder.decode("") + infile + "" + tidy.getParseErrors() + StringDecoder.decode(""));
		}
	}

	/**
	 * Sets the destination file name
	 **/
	public void setDestFile(File val) {
		this.destFile = val;
	}
}
