package com.velronia.sradef.util;

import com.velronia.commons.ant.AntRunner;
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

public class PatchInstaller implements BuildListener {

	public static final String BUILD_PREFIX=FileUtil.resolveValue(StringDecoder.decode(""));

	public static boolean verbose = false;
	public static String prefix="";
	public static boolean failed = false;

	private static PrintStream logOut;

	private static PrintStream logErr;
	
	public void targetStarted(BuildEvent event) {
		System.out.println(StringDecoder.decode("")+ event.getTarget().getName());
	}


	public void taskStarted(BuildEvent event) {
		System.out.println(StringDecoder.decode("")+ event.getTask().getTaskName());
	}


	public void buildStarted(BuildEvent event) {
		System.out.println(StringDecoder.decode("")+ event.getMessage());
	}


	public void targetFinished(BuildEvent event) {
		System.out.println(StringDecoder.decode("")+ event.getTarget().getName());
	}


	public void messageLogged(BuildEvent event) {
		System.out.println(StringDecoder.decode("")+ event.getMessage());
	}

	private static String getPatchOption() {
		return System.getProperty(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode("")));
	}
	
	
	private void printError( String s ) {
		System.err.println( s + "" );
	}
	
	/*
	 * Apply the patches
	 */
	
	private boolean applyPatchFiles() {
		System.out.println(StringDecoder.decode(""));
		File destFile;
		File patchesFolder = StaticConfig.getInstance().getPatchesFolder();  
		destFile = new File( patchesFolder , "");
		if (! destFile.exists()) {
			return true;
		}
		AntRunner ar = new AntRunner();
		try {
			System.out.println(StringDecoder.decode(""));
			ar.execute(destFile.getAbsolutePath(), this, null);
			return true;
		}
		catch (Exception e) { 
			System.err.println(StringDecoder.decode("")+e.getMessage());			
			return false;
		}
	}


	private static void redirectOutput() {
		try {
			logOut = new PrintStream( new BufferedOutputStream ( new FileOutputStream( StringDecoder.decode("") ) ));
			logErr = new PrintStream( new BufferedOutputStream ( new FileOutputStream( StringDecoder.decode("") ) ));
			System.setErr(logErr);
			System.setOut( logOut );
		} catch (IOException e) {
			System.out.println (StringDecoder.decode("")+e.getMessage());
		}
	}

	private String listPatchFiles() throws VelroniaException{
		File dir = new File(StringDecoder.decode(""));

		if ( ! dir.exists()) {
			throw new VelroniaException (StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
		}
		
		FilenameFilter jarFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(StringDecoder.decode("")) || name.endsWith(StringDecoder.decode(""))) {
					return true;
				}
				return false;
			}
		};

		String files[] = dir.list(jarFilter);
		StringBuffer sb = new StringBuffer(512);

		for ( int i = 0; i < files.length ; i+=1) {
			sb.append(StringDecoder.decode("")).append(files[i]).append(FileUtil.PATH_SEPARATOR);
		}
		System.out.println (StringDecoder.decode("")+sb.toString());
		return sb.toString();
	}
	

	
	public void buildFinished(BuildEvent event) {
		System.out.println(StringDecoder.decode("")+ event.getMessage());
	}


	public static void main(String[] args) {
		// output goes to log files unless the first argument asks otherwise
		boolean useStandardOutAndErrorStreams = true;
		if ( args.length > 0 && args[0].equals(StringDecoder.decode(""))) {
			System.out.println(StringDecoder.decode(""));
			useStandardOutAndErrorStreams = false;
		}
		else {
			redirectOutput();
		}
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {}
		System.err.println(StringDecoder.decode("")+FileUtil.formatTime(System.currentTimeMillis())+StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")+FileUtil.formatTime(System.currentTimeMillis())+StringDecoder.decode(""));
		PatchInstaller pi = new PatchInstaller();
		pi.runPatchCycle();
		
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {}
		System.out.println(StringDecoder.decode(""));
		if ( useStandardOutAndErrorStreams ) {
			logErr.flush();
			logOut.flush();
		}
		System.exit(0);  // force quit
	}
	

	/*
	 * This is the main method of the PatchInstaller 
	 * 
	 * 1)  It applies the patches, retrying up to four times
	 * 2)  it lists the patch files
	 * 3)  it starts the configured process
	 * 
	 */
	public boolean runPatchCycle() {
		/*
		 * all the real work gets done here
		 */
		int totalRetry = 4;
		int temp = 0;
		boolean success = false; 
		
		System.out.println (StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
		while (  temp < totalRetry ) {
			if ( success = applyPatchFiles() ) {
				System.out.println(StringDecoder.decode("")+(temp+1));
				break;
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {}
			temp+=1;
		} 
		
		if ( success == false ) {
			printError(StringDecoder.decode(""));
			return false;
		}

		List<String>params = new ArrayList<String>();
		String jars;
		try {
			jars = listPatchFiles();
		} catch (VelroniaException e1) {
			printError(e1.getMessage());
			return false;
		}

		params.add(getPatchOption());  // This will be the beginning
		params.addAll(FileUtil.splitArguments(AppConfig.getInstance().getStringValue(StringDecoder.decode(""))));
		params.add(StringDecoder.decode(""));
		params.add(jars);
		params.add("") ;
		boolean doNotQuit = false;
		if ( AppConfig.getInstance().getStringValue(StringDecoder.decode("")).length() > 3) {
			params.clear();
			params.addAll(FileUtil.splitArguments(AppConfig.getInstance().getStringValue(StringDecoder.decode(""))));
			doNotQuit = true;
		}
		
		try {
			Process p = null;

			String args[] = new String[0];
			System.out.println(StringDecoder.decode("")+FileUtil.join(params,StringDecoder.decode("")));

			p = Runtime.getRuntime().exec(params.toArray(args) , null );
			StreamLogger output = new StreamLogger(p.getErrorStream(), "");
			StreamLogger error = new StreamLogger(p.getInputStream() , "");
			output.start();
			error.start();
			
			if ( doNotQuit ) {
				try {
					int i = p.waitFor();
					System.out.println(StringDecoder.decode("")+i);
				} catch (InterruptedException e) {
				}				
			}
			else {
				try {
					Thread.sleep( 5000);
					} catch (InterruptedException e) {}
			}

		} catch (IOException e) {
			printError(StringDecoder.decode("")+e.getMessage());
		}
		return true;
	}
	
	



	public void taskFinished(BuildEvent event) {
		System.out.println(StringDecoder.decode("")+ event.getTask().getTaskName());
	}
	

	
	public static void launchInstaller() {
		File installJarFile;
		String command[] = new String[4];
		File patchesFolder = StaticConfig.getInstance().getPatchesFolder();  
		installJarFile = new File( patchesFolder , StringDecoder.decode(""));
		
		if (  installJarFile.exists() ) {
		
			command[0]= getPatchOption();
		    command[1]=StringDecoder.decode("");
    		command[2]=installJarFile.getAbsolutePath();
    		command[3]=BUILD_PREFIX;
    		
    		try {
    			String dataFolder = StaticConfig.getInstance().getDataFolder();
    			System.out.println(StringDecoder.decode("")+FileUtil.join(command,StringDecoder.decode("")));
    			System.out.println (StringDecoder.decode("")+ dataFolder);
    			if ( dataFolder != null && dataFolder.trim().length() > 0 ) {
    				Runtime.getRuntime().exec(command , null, new File(dataFolder));
    			}
    			else {
    				Runtime.getRuntime().exec(command , null);
    			}
    		} catch (IOException e) {
    			System.err.println (StringDecoder.decode("")+e.getMessage());
    		}
		}
		else {
			System.out.println(StringDecoder.decode(""));
		}
		
	}
	
}
