package com.velronia.dom.ant;

import com.velronia.dom.StreamCopier;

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
 * Task that copies a single source file, or the files of nested file sets,
 * to a destination file or folder. Each file is passed through a
 * {@link StreamCopier} configured with the properties from an optional
 * properties file and from nested parameters.
 */
public class FileSetCopyTask extends Task {
	private File source;
	private File propertiesFile;
	private File destDir;
	private File destFile;
	private boolean failOnError;
	private boolean flatten;
	private StreamCopier reporter;
	private Properties properties;
	private List<FileSet> filesets = new ArrayList<FileSet>();

	/**
	 * Sets the source file
	 */
	public void setSource(File file) {
		this.source = file;
	}

	/**
	 * Sets the properties file.
	 */
	public void setPropertiesFile(File file) {
		this.propertiesFile = file;
	}

	/**
	 * Sets the destination file
	 */
	public void setDestFile(File file) {
		this.destFile = file;
	}

	/**
	 * Sets the destination folder
	 */
	public void setDestDir(File dir) {
		this.destDir = dir;
	}

	/**
	 * Sets a value noting whether a {@link BuildException} will be thrown
	 * or not when the copier reports errors for a file.
	 */
	public void setFailOnError(boolean failOnError) {
		this.failOnError = failOnError;
	}

	/**
	 * Adds a fileset to the list of file sets.
	 */
	public void addFileset(FileSet fileSet) {
		filesets.add(fileSet);
	}

	/**
	 * Sets whether the directory structure of file set entries is dropped
	 * in the destination folder.
	 */
	public void setFlatten(boolean flatten) {
		this.flatten = flatten;
	}

	/**
	 * Executes the task.
	 */
	public void execute() throws BuildException {
		validate();
		if (propertiesFile != null) {
			try {
				properties.load(new FileInputStream(propertiesFile));
			} catch (IOException ex) {
				throw new BuildException(StringDecoder.decode("") + propertiesFile, ex); //$NON-NLS-1$
			}
		}
		reporter.setWriter(new PrintWriter(new ByteArrayOutputStream()));
		reporter.setProperties(properties);
		if (source != null) {
			processSingleFile();
		} else {
			processFileSets();
		}
	}

	protected void processSingleFile() {
		if (!source.exists()) {
			throw new BuildException(StringDecoder.decode("") + source.getAbsolutePath() //$NON-NLS-1$
					+ StringDecoder.decode("")); //$NON-NLS-1$
		}
		if (destFile == null) {
			destFile = new File(destDir, source.getName());
		}
		copyFile(source, destFile);
	}
	
	protected void processFileSets() {
		FileNameMapper mapper = null;
		if (flatten) {
			mapper = new FlatFileNameMapper();
		} else {
			mapper = new IdentityMapper();
		}
		mapper.setTo(destDir.getAbsolutePath());
		for (FileSet fileSet : filesets) {
			DirectoryScanner scanner = fileSet.getDirectoryScanner(getProject());
			String[] includedFiles = scanner.getIncludedFiles();
			File basedir = scanner.getBasedir();
			mapper.setFrom(basedir.getAbsolutePath());
			for (int i = 0; i < includedFiles.length; i++) {
				String[] destFiles = mapper.mapFileName(includedFiles[i]);
				copyFile(new File(basedir, includedFiles[i]), new File(destDir, destFiles[0]));
			}
		}

	}

	protected void validate() throws BuildException {
		if (source == null && filesets.size() == 0) {
			throw new BuildException(StringDecoder.decode("")); //$NON-NLS-1$
		}
		if (source != null && filesets.size() > 0) {
			throw new BuildException(StringDecoder.decode("")); //$NON-NLS-1$
		}
		if (destFile == null && destDir == null) {
			throw new BuildException(StringDecoder.decode("")); //$NON-NLS-1$
		}
		if (source == null && destFile != null) {
			throw new BuildException(StringDecoder.decode("")); //$NON-NLS-1$
		}
		if (source != null && source.isDirectory()) {
			throw new BuildException(StringDecoder.decode("")); //$NON-NLS-1$
		}
		if (propertiesFile != null && propertiesFile.isDirectory()) {
			throw new BuildException(StringDecoder.decode("") + propertiesFile.getPath()); //$NON-NLS-1$
		}
	}

	protected void copyFile(File source, File destination) {
		log(StringDecoder.decode("") + source.getAbsolutePath(), Project.MSG_DEBUG); //$NON-NLS-1$
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new BufferedInputStream(new FileInputStream(source));
		} catch (IOException ex) {
			throw new BuildException(StringDecoder.decode("") + source); //$NON-NLS-1$
		}
		try {
			destination.getParentFile().mkdirs();
			destination.createNewFile();
			output = new BufferedOutputStream(new FileOutputStream(destination));
		} catch (IOException ex) {
			throw new BuildException(StringDecoder.decode("") + destination, ex); //$NON-NLS-1$
		}
		reporter.copy(input, output);
		try {
			input.close();
		} catch (IOException ex) {
			// Nothing can be done
		}
		try {
			output.flush();
			output.close();
		} catch (IOException ex) {
			// Nothing can be done
		}
		if (reporter.errorCount() > 0) {
			if (!reporter.hasErrors()) {
				destination.delete();
			}
		}
		if (failOnError && reporter.errorCount() > 0) {
			throw new BuildException(StringDecoder.decode("") + source //$NON-NLS-1$
							+ StringDecoder.decode("") + reporter.errorCount() + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	/**
	 * Adds a parameter at run time.
	 */
	public void addParam(Parameter param) {
		properties.setProperty(param.getName(), param.getValue());
	}
	/**
	 * Creates the copier and an empty property set.
	 */
    public void init() {
        super.init();
        reporter = new StreamCopier();
        properties = new Properties();
    }
}
