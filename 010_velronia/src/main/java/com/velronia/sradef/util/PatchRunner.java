package com.velronia.sradef.util;

import com.velronia.commons.ant.BuildRunner;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

import unnamed.StringDecoder;

/**
 * This class is used to apply patches and then start the launcher.<br><br>
 * 
 * This class looks for an index file in the patches folder. This file must be an ANT
 * build file. ANT will then be used to apply the patch.
 */

public class PatchRunner implements BuildListener {

	public static final String launcherArg = FileUtil.toArgument(StringDecoder.decode(""));
	public static String lastValue = "";
	public static boolean logEnabled = false;
	public static boolean patchApplied = false;

	private static PrintStream errStream;
	private static PrintStream outStream;	
	
	/**
	 * This method is called when a target is started.
	 * @param be
	 */
    public void targetStarted(BuildEvent be) {
    	System.out.println(StringDecoder.decode("") + be.getTarget().getName());
    }
    
    /**
     * Applies the patch in StaticConfig.getPatchesFolder() using ANT and then
     * starts the launcher.
     * @return false if the patch could not be applied or the patch files could not be listed
     */
    public boolean runProcess( ) {
    	boolean patchAvailable = false;
    	int retryGap = 5000;
    	System.out.println(StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));

    	int maxRetry = 4;
    	for( int cnt=0; cnt<maxRetry; cnt++ ) {
    		if( runPatchBuild() == true ) {
    			patchAvailable = true;
    			System.out.println(StringDecoder.decode("") + (cnt+1));
    			break;
    		}
    		try { Thread.sleep(retryGap); } catch( InterruptedException e ) { }
    	}
    	
    	if( patchAvailable == false ) {
    		logError(StringDecoder.decode(""));
    		return false;
    	}
    	
    	/*
    	 * Now, let's run the launcher
    	 */
    	List<String> launchArgs = new ArrayList<String>();
    	String allPatchData = null;
    	try {
        	allPatchData = listPatchFiles();
    	} catch( VelroniaException e ) {
    		logError(e.getMessage());
    		return false;
    	}
    	launchArgs.add(getHomeFolder());
    	launchArgs.addAll(FileUtil.splitArguments(AppConfig.getInstance().getStringValue(StringDecoder.decode(""))));
    	launchArgs.add(StringDecoder.decode("") );
    	launchArgs.add( allPatchData );
    	launchArgs.add("");
    	
    	boolean detachedProcess;
    	if( AppConfig.getInstance().getStringValue(StringDecoder.decode("")).length()>3 ) {
    		detachedProcess = true;
    		launchArgs.clear();
    		launchArgs.addAll(FileUtil.splitArguments(AppConfig.getInstance().getStringValue(StringDecoder.decode(""))));
    	} else {
    		detachedProcess = false;
    	}
    	Process p;
		try {
			System.out.println(StringDecoder.decode("") + FileUtil.joinList(launchArgs, " ") );
			p = Runtime.getRuntime().exec(launchArgs.toArray(new String[0]) , null);
 			StreamPumper errorPumper = new StreamPumper(p.getErrorStream(),"");
 			StreamPumper outputPumper = new StreamPumper(p.getInputStream(),"");
			errorPumper.start();
			outputPumper.start();
	    	if( detachedProcess == true ) {
	    		try {
					int errorLevel = p.waitFor();
					System.out.println(StringDecoder.decode("")+ errorLevel );
				} catch (InterruptedException e) {
				}
	    	} else {
		    	try { Thread.sleep(5000); } catch( InterruptedException e ) { }
	    	}
		} catch (IOException e) {
			logError(StringDecoder.decode("") + e.getMessage());
		}
    	
    	
    	return true;
    }
    
    /**
     * This method is called when a target finished
     * @param be
     */
    public void targetFinished(BuildEvent be) {
    	System.out.println(StringDecoder.decode("") + be.getTarget().getName());
    }
    
    /**
     * This method is called when the build finished
     * @param be
     */
    @Override
    public void buildFinished(BuildEvent be) {
    	System.out.println(StringDecoder.decode("") + be.getMessage());
    }

    /**
     * This method is called when the build started
     * @param be
     */
    @Override
    public void buildStarted(BuildEvent be) {
    	System.out.println(StringDecoder.decode("") + be.getMessage());
    }
    
    /**
     * This method gets called when a task is finished
     * @param be
     */
    @Override
    public void taskFinished(BuildEvent be) {
    	System.out.println(StringDecoder.decode("") + be.getTask().getTaskName());
    }

    /**
     * This method gets called when a message is created
     * @param be
     */
    @Override
    public void messageLogged(BuildEvent be) {
    	System.out.println(StringDecoder.decode("") + be.getMessage());
    }
    
    /**
     * This method is called when a task started
     * @param be
     */
    @Override
    public void taskStarted(BuildEvent be) {
    	System.out.println(StringDecoder.decode("") + be.getTask().getTaskName());
    }
    
    /**
     * Runs the build process for the index file in the patches folder.
     * @return true if there is no index file or the build ran without any error.
     */
    private boolean runPatchBuild( ) {

    	System.out.println(StringDecoder.decode(""));
    	
    	/*
    	 * Find the location of the patch files.
    	 */
    	File patchesFolder = StaticConfig.getInstance().getPatchesFolder();
    	File indexFile = new File( patchesFolder, "");
    	if( indexFile.exists() == false ) {
 	 		return true;
    	}
    	
    	/*
    	 * Apply ANT
    	 */
		BuildRunner runner = new BuildRunner();
		try {
			System.out.println(StringDecoder.decode(""));
    		runner.runBuild(indexFile.getAbsolutePath(),this,null);
		} catch (Exception e) {
    		System.err.println(StringDecoder.decode("") + e.getMessage());
			return false;
		}

    	return true;
    }
    
    private static void redirectOutput( ) {
		try {
			outStream = new PrintStream(new BufferedOutputStream( new FileOutputStream(StringDecoder.decode("")) ));
			errStream = new PrintStream(new BufferedOutputStream( new FileOutputStream(StringDecoder.decode("")) ));
	    	System.setErr(errStream);
	    	System.setOut(outStream);
		} catch (IOException e) {
			System.out.println(StringDecoder.decode("")+ e.getMessage());
		}
    }

    private String listPatchFiles( ) throws VelroniaException {
    	/*
    	 * Generate a list of all matching files in the patch folder. These files will be passed over to the application
    	 * through the command line later.
    	 */
    	
    	File folder = new File(StringDecoder.decode(""));
    	if( folder.exists() == false ) {
    		throw new VelroniaException(StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")) );
    	}
    	
    	String[] allFiles = folder.list( new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if( name.endsWith(StringDecoder.decode("")) == false &&
					name.endsWith(StringDecoder.decode("")) == false ) {
					return false;
				}
				return true;
			}
    	});
    	
    	StringBuffer allPatchFiles = new StringBuffer(512);
    	for( int cnt=0; cnt<allFiles.length; cnt++ ) {
    		allPatchFiles.append(StringDecoder.decode("")).append(allFiles[cnt]).append(FileUtil.listSeparator);
		}
    	System.out.println(StringDecoder.decode("")+ allPatchFiles.toString() );
    	return allPatchFiles.toString();
    }

    /**
     * Launch the data script. If the data script exists in the patches folder,
     * this method would attempt to run it. The data folder, if one is configured, will be set
     * as the working directory while executing this script.
     */
    public static void launchDataScript( ) {
    	File folder = new File(StaticConfig.getInstance().getPatchesFolder(), StringDecoder.decode(""));
    	String[] launchArgs = new String[4];
    	if( folder.exists() ) {
        	launchArgs[0] = getHomeFolder();
        	launchArgs[1] = StringDecoder.decode("");
        	launchArgs[2] = folder.getAbsolutePath();
        	launchArgs[3] = launcherArg;
        	try {
    			String dataFolder = StaticConfig.getInstance().getDataFolder();
    			System.out.println(StringDecoder.decode("")+ FileUtil.joinArray(launchArgs, " ") );
    			System.out.println(StringDecoder.decode("")+ dataFolder );
    			if( dataFolder != null  && dataFolder.trim().length()>0 ) {
    				Runtime.getRuntime().exec(launchArgs, null, new File(dataFolder) );
    			} else {
    				Runtime.getRuntime().exec(launchArgs, null);
    			}
    		} catch( IOException e ) {
    			System.err.println(StringDecoder.decode("") + e.getMessage());
    		}
    		
    	} else {
    		System.out.println(StringDecoder.decode(""));
    	}
    }

	/**
     * Main method
     * @param arg
     */
    public static void main(String arg[]) {
    	boolean redirectedOutput = true;
    	if( arg.length > 0 && arg[0].equals(StringDecoder.decode("")) ) {
    		System.out.println(StringDecoder.decode(""));
    		redirectedOutput = false;
    	} else {
    		redirectOutput();
    	}
    	/*
    	 * Wait for 5 seconds before applying the patch.
    	 */
    	try { Thread.sleep(5000); } catch( InterruptedException e ) { }
		System.err.println(StringDecoder.decode("") + FileUtil.formatTime(System.currentTimeMillis() ) + StringDecoder.decode("") );
		System.out.println(StringDecoder.decode("") + FileUtil.formatTime(System.currentTimeMillis() ) + StringDecoder.decode("") );
    	PatchRunner runner = new PatchRunner();
    	runner.runProcess();
    	
    	try { 
    		Thread.sleep(10000); 
    	} catch( InterruptedException e ) { }
    	
   		System.out.println(StringDecoder.decode("") );
   		
   		if( redirectedOutput == true ) {
   			errStream.flush();
   			outStream.flush();
   		}
   		System.exit(0);
    }
    
    private static String getHomeFolder( ) {
    	return System.getProperty(StringDecoder.decode(""),AppConfig.getInstance().getStringValue(StringDecoder.decode("")));
    }
    
    private void logError( String error ) {
    	System.err.println(error);
    }
}
