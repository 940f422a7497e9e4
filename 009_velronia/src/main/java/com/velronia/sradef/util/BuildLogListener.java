/*
 * Writes each Ant build, target and task event, and each logged message, to standard output as one
 * labelled line. Separately, it spawns a new JVM that runs ApplicationStarter from the jars in the
 * patches folder. The public restartPending flag is state shared with ShutdownManager, whose
 * requestRestart sets it to true just before starting its exit thread.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.TGlob;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

/**
 * This class receives callbacks from ANT when it is executing build file. 
 * 
 *
 */
public final class BuildLogListener implements BuildListener 
{

	/**
	 * Flag set by ShutdownManager when a restart is requested. 
	 */
	public static boolean restartPending = false;
	
	/**
	 * Launches the engine. Launcher is located in the patches directory
	 */
	public static void launchEngine()
	{
		// The path is relative, so it resolves against the working directory, and nothing is
		// launched unless this jar is there.
		File jarFile = new File("patches/AppLauncher.jar");
		if (jarFile.exists())
		{
			// Runtime.exec splits this string on whitespace, so the doubled spaces collapse and
			// each part becomes one argument. The three jars are joined with TGlob.PATH_SEP into a
			// single classpath.
			String command = AppConfig.getInstance().getStringValue("jvmPath") + " " + " -cp patches/AppLauncher.jar" + 
					TGlob.PATH_SEP + "patches/ant.jar" + TGlob.PATH_SEP + "patches/ant-launcher.jar " +
					" com.velronia.sradef.util.ApplicationStarter";; 
			
			try 
			{
				System.out.println("Command line = " + command);
				// The child process is started but not waited on, and the null environment makes
				// it inherit this process's environment.
				Runtime.getRuntime().exec(command, null);
			} 
			catch (IOException e) 
			{
				System.err.println("Could not spawn Engine Starter. " + e.getMessage());
				return;
			}
		}
		else
		{
			System.out.println ("patches/AppLauncher.jar file was not found. Cannot start the application.");
		}
	}
	
	public final void buildFinished(BuildEvent buildevent) 
	{ 
		  System.out.println("Build finished - "+buildevent.getMessage());	
	}  
	
	public final void buildStarted(BuildEvent buildevent) { 
		  System.out.println("Build started - "+buildevent.getMessage());
	}  
	
	public final void targetStarted(BuildEvent buildevent) 
	{ 
		  System.out.println("Target started - "+buildevent.getTarget().getName()); 
	}  
	
	public final void targetFinished(BuildEvent buildevent) 
	{
		  System.out.println("Target finished - "+buildevent.getTarget().getName());
	}  
	
	public final void taskStarted(BuildEvent buildevent) 
	{  
		  System.out.println("Task started - "+buildevent.getTask().getTaskName());
	}   
	
	public final void taskFinished(BuildEvent buildevent) 
	{  
		  System.out.println("Task finished - "+buildevent.getTask().getTaskName());
	} 
	
	public final void messageLogged(BuildEvent buildevent) 
	{
		  System.out.println("ANT message - "+buildevent.getMessage());
	}  
}
