/*
 * Runs the default target of patches/step1.xml through Ant inside this JVM, on whatever thread
 * calls run, then tells DownloadProgressManager the job is finished. The project must be
 * initialised, given the ant.projectHelper reference and parsed before executeTarget. Any
 * exception stores its message as DownloadProgressManager's last error and raises its error count,
 * in which case markTheJobFinished is not reached.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.AntListener;
import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

final class Step1Runner implements Runnable {

	Step1Runner (VersionManager obj) { 
		
	}

	public final void run() {

		new AntListener();
		
		try {
			LoggingFW.log(20000, this, "Processing tasks in step 1");
	        String userDir = null;
	        String buildFile = null;
	        
            buildFile = "patches/step1.xml";
	        
	        Project p = new Project();

	        File buildFilePath = new File(buildFile);
	        // A missing build file goes through the same catch as a failed build, so it too is
	        // counted as an error.
	        if (!buildFilePath.exists())
	            throw new VelroniaException("Build file " + buildFile + " not found");
	        p.setUserProperty("ant.file", buildFilePath.getAbsolutePath());

	        p.init();
	 
	        ProjectHelper helper = ProjectHelper.getProjectHelper();
	        p.addReference("ant.projectHelper", helper);
	        helper.parse(p, buildFilePath);
	        String targetName = p.getDefaultTarget();
	        p.executeTarget(targetName);
	        DownloadProgressManager.getInstance().markTheJobFinished();
        
		} catch (Exception ex) {
            DownloadProgressManager.getInstance().setLastErrorMessage(ex.getMessage());    
            DownloadProgressManager.getInstance().incrementErrorCount();
			LoggingFW.log(40000, this, "Unable to run commands from Step1.xml file. " + ex.getMessage(), ex);
		}
	}
}
