package com.velronia.commons.t;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import unnamed.StringDecoder;

/**
 * Runs a target of an Ant build file programmatically.
 */
public class AntBuildRunner {

	/**
	 * Parses the given build file and executes the given target, or the default target
	 * when no target is given.
	 */
	public void runBuild(String buildfile, BuildListener listener, String target) throws BuildException, VelroniaException {
		Project project = new Project();
		File file = null;
		if (!(file = new File(buildfile)).exists()) {
			throw new VelroniaException(StringDecoder.decode("") + buildfile + StringDecoder.decode(""));
		}

		project.setUserProperty(StringDecoder.decode(""), file.getAbsolutePath());

		project.init();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		project.addReference(StringDecoder.decode(""), helper);
		helper.parse(project, file);

		if (listener != null) {
			project.addBuildListener(listener);
		}

		if (target == null || target.trim().length() == 0) {
			project.executeTarget(project.getDefaultTarget());
		} else {
			project.executeTarget(target);
		}
		return;
	}



}
