/*
 * Runs the Ant build in VersionManager.STEPONE_FILE on the thread that
 * VersionManager.downloadNewVersion starts. It loads the file into a fresh Project, executes the
 * default target and then resets the manager's listener. Every failure, a missing file included,
 * ends in one catch that stores the message, bumps the error count in DownloadProgressManager and
 * logs it, instead of letting it escape the thread.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.AntEnvironment;
import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Downloads files specified in Step1.xml
 *
 */
final class PatchStepOneRunner implements Runnable
{
	private final VersionManager manager;

	PatchStepOneRunner(VersionManager manager)
	{
		this.manager = manager;
	}
	
	public final void run()
	{
		// Set up the ant environment
		new AntEnvironment();
		
		try
		{
			LoggingFW.log(20000, this, "Processing tasks in step 1");
            Project project = null;
            ProjectHelper prjHelper = null;
            
            String buildfile = VersionManager.STEPONE_FILE; 
            
            project = new Project();
            
            File file = new File(buildfile);
            if (!file.exists()) 
            {
                throw new VelroniaException("Build file "+buildfile+" not found");
            }
            // Set before parsing, as the Ant command line does, so that ${ant.file} resolves
            // inside the build file.
            project.setUserProperty( "ant.file" , file.getAbsolutePath() );
            project.init();
            prjHelper = ProjectHelper.getProjectHelper();
            
            // Register the project helper on the project before parsing the build file
            project.addReference("ant.projectHelper", prjHelper);
            prjHelper.parse(project, file);
            project.executeTarget(project.getDefaultTarget());
            // Reached only when the target ran without throwing, so a failed step leaves the
            // listener as it was.
            if (manager.getListener() != null) manager.getListener().reset();
		}
		catch (Exception e)
		{
			DownloadProgressManager.getInstance().setLastErrorMessage(e.getMessage());
			DownloadProgressManager.getInstance().incrementErrorCount();
			LoggingFW.log(40000, this, "Unable to run commands from Step1.xml file. " + e.getMessage(), e);
		}
	}
}
