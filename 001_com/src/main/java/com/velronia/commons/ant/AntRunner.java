package com.velronia.commons.ant;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import unnamed.StringDecoder;

public class AntRunner {

	/**
	 * Executes the given build script.
	 *
	 * @param script 
	 *            The pathname of the build script.
	 * @param listener 
	 *            Handler that will accept various events from
	 *            the build process. 
	 * @param target 
	 *            The target task that is to be executed.
	 * 
     * @throws BuildException 
     *            If the actual build operation fails.
     * @throws VelroniaException
     *            If the build script does not exist.
     */
	public void execute(final String script, final BuildListener listener, 
			final String target) 
		throws BuildException, VelroniaException {
		Project project = new Project();
		File buildFile;

		if (!(buildFile = new File(script)).exists())
			throw new VelroniaException(
					new StringBuilder(StringDecoder.decode("")
									).append(script
									).append(StringDecoder.decode("")
									).toString());

		project.setUserProperty(StringDecoder.decode(""),buildFile.getAbsolutePath());
		project.init();

		ProjectHelper helper = ProjectHelper.getProjectHelper();
		project.addReference(StringDecoder.decode(""), helper);
		helper.parse(project,buildFile);

		/* Attach the optional listener to the project. */
		if (listener != null) {
			project.addBuildListener(listener);
		}
		
		if (target == null || target.trim().length() == 0) {
			project.executeTarget(project.getDefaultTarget());
		} else {
			project.executeTarget(target);
		}
	}
}
