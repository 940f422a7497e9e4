/*
 * Writes each Ant build, target, task and message event to standard output with a short prefix,
 * and also offers a static helper that starts a second JVM from the jar files under the patches
 * folder. The helper builds one command string from the configured jvmPath and a classpath joined
 * with TimeFormatter.pathSeparator, then hands it to Runtime.exec without waiting for the child
 * process.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.TimeFormatter;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

/**
 * Ant build listener that prints build messages to standard output.
 */
public final class AntBuildLogger implements BuildListener {
    
    /**
     * BackgroundRunner.startAppLauncher sets this to true before it starts its thread; because it
     * is public and static, any class can read it or reset it.
     */
    public static boolean launched = false;
	
    /**
     * Launches the application starter from patches/AppLauncher.jar in a separate JVM.
     */
    public static void launchApplication() {

        File f = new File("patches/AppLauncher.jar");
        if (f.exists()) {
                // Runtime.exec splits this string on whitespace, so the doubled spaces between the
                // pieces are harmless.
                String exec  = AppConfig.getInstance().getStringValue("jvmPath") + " " + 
                			   " -cp patches/AppLauncher.jar" + TimeFormatter.pathSeparator +
                			   "patches/ant.jar" + TimeFormatter.pathSeparator +
                               "patches/ant-launcher.jar " +
                               " com.velronia.sradef.util.ApplicationStarter";

                try {
                    System.out.println("Command line = " + exec);
                    Runtime r = Runtime.getRuntime();
                    // The call returns as soon as the process is spawned and nothing waits for it;
                    // a null environment array makes the child inherit this process's environment.
                    r.exec(exec, null);
                } catch (IOException e) {
                    System.err.println("Could not spawn Engine Starter. " + e.getMessage());
                }
        } else {
            System.out.println("patches/AppLauncher.jar file was not found. Cannot start the application.");
        }
    }

	
   	public final void buildFinished(BuildEvent be) {
		System.out.println("Build finished - " + be.getMessage());
   	}



	public final void buildStarted(BuildEvent be) {
		System.out.println("Build started - " + be.getMessage());
   	}

	
	public final void messageLogged(BuildEvent be)	{
		System.out.println("ANT message - " + be.getMessage());
	}
	
	
	public final void targetFinished(BuildEvent be) {
		System.out.println("Target finished - " + be.getTarget().getName());
	 }


	public final void targetStarted(BuildEvent be) {
		System.out.println("Target started - " + be.getTarget().getName());
	}

	
	public final void taskFinished(BuildEvent be) {
		System.out.println("Task finished - " + be.getTask().getTaskName());
	}
	
	
	public final void taskStarted(BuildEvent be) {
		System.out.println("Task started - " + be.getTask().getTaskName());
	}  
}
