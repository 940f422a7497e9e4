/*
 * Loads an Ant build file into a new Project and runs one target, failing early with
 * VelroniaException when the file is missing. The project is initialised, given the parser helper
 * as a reference, and parsed before any target runs.
 */
package com.velronia.commons.ant;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import org.apache.tools.ant.BuildListener;

import unnamed.StringDecoder;

/**
 * Runs a target of an Ant build file.
 */

public class AntBuildRunner {
	
	/**
	 * Runs the given target, or the default target when none is given.
	 */
	public void runBuild(String buildFile, BuildListener listener, String targetName) throws org.apache.tools.ant.BuildException, VelroniaException {
		org.apache.tools.ant.Project pr = new org.apache.tools.ant.Project();

		File buildFileFile = null;
		buildFileFile = new File(buildFile);
		// The existence check comes before Ant sees the path, so a bad path produces a
		// VelroniaException naming the path rather than an Ant parse failure.
		if (!buildFileFile.exists())
			throw new VelroniaException(StringDecoder.decode("") + buildFile + StringDecoder.decode(""));
		
		pr.setUserProperty(StringDecoder.decode(""), buildFileFile.getAbsolutePath());
		pr.init();
		org.apache.tools.ant.ProjectHelper helper = org.apache.tools.ant.ProjectHelper.getProjectHelper();
		pr.addReference(StringDecoder.decode(""), helper);
		helper.parse(pr, buildFileFile);
		// The listener is attached after parsing, so it receives events from target execution
		// only.
		if (listener != null)
			pr.addBuildListener(listener);
			
		// A null, empty or whitespace-only target name selects the build file's default target.
		if (targetName == null || targetName.trim().length() == 0) {
			pr.executeTarget(pr.getDefaultTarget());
		} else {
			pr.executeTarget(targetName);
		}
	}
}
