/*
 * Runs one target of an Ant build file in a new Project: the file must exist, the project is
 * initialised and the file parsed, then the named target runs, or the default target when no name
 * is given.
 */
package com.velronia.commons.ant;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AntWorker {

	public void work(String buildFileName, BuildListener listener, String aTargetName) throws BuildException, VelroniaException {
		Project aProject = new Project();
		File buildFile = new File(buildFileName);
		if ( !buildFile.exists() ) {
			throw new VelroniaException("Build file " + buildFileName + " not found");
		}
		aProject.setUserProperty("ant.file", buildFile.getAbsolutePath());
		aProject.init();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		aProject.addReference("ant.projectHelper", helper);
		helper.parse(aProject, buildFile);
		// The listener is attached after parsing, so it receives only the events from target
		// execution.
		if ( listener != null ) {
			aProject.addBuildListener(listener);
		}
		if ( aTargetName != null && aTargetName.trim().length() != 0 ) {
			aProject.executeTarget(aTargetName);
		} else {
			aProject.executeTarget(aProject.getDefaultTarget());
		}
	}
}
