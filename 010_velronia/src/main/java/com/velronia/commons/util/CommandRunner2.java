package com.velronia.commons.util;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

/**
 * A class to run an external command
 * 
 *
 */
public class CommandRunner2 {

	/** The folder under which the commands are resolved */
	private File baseDir = null;
	/** The singleton instance of this class */
	private static CommandRunner2 instance = null;

	
	private static final String EMPTY = "";
	private void resolveBaseDir () {
		Map<String, String> e = System.getenv();
		String workingDir = e.get( decode ( "" ) );
		if ( workingDir == null ) {
			baseDir = new File( decode("") );
			return;
		}
		
		workingDir = new StringBuilder ( workingDir ).append( decode("") ).toString();
		baseDir = new File( workingDir );
		return;
	}

	/**
	 * @return true if the base directory exists, false otherwise
	 */
	public boolean isAvailable () {
		if ( ! OsDetector.isCategoryZero() ) {
			return false;
		}
		if ( baseDir == null ) {
			resolveBaseDir();
		}
		return baseDir.exists();
	}


	private CommandRunner2 () {
		
	}

	
	
	/**
	 *	Executes the command 
	 * 
	 * @param command
	 * @param out
	 * @param error
	 * @param inCategoryZero true to insert an extra path part between the base directory and the command
	 * @return the exit code..
	 */
	public int execute ( String command, StringBuffer out, StringBuffer error, boolean inCategoryZero ) {
		
		if ( command == null || command.length() == 0 ){
			error.append( decode("") );
			return 0;
		} 
		ProcessRunner pr = new ProcessRunner();

		String dir_ = inCategoryZero ? decode ( "" ) : EMPTY;
		command = new StringBuilder( baseDir.getAbsolutePath() ).append( dir_ ).append( decode ( "" ) ).append( command ).toString();
		String[] command_args  = new CommandLine( command, EMPTY ).toArguments( true );	
		ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
		ByteArrayOutputStream stdErr = new ByteArrayOutputStream();
		LoggingFW.log( 10000, EMPTY, new StringBuilder ( decode("") ).append( command ).toString() );
		pr.closeStdin();

		/**
		 * Run the actual command...
		 */
		int exitValue = pr.runWithInput(command_args, stdOut, stdErr, null);

		/**
		 * Log the output...
		 */
		LoggingFW.log( 10000, EMPTY, new StringBuilder ( decode("") ).append( command )
				.append( decode("") ).append( exitValue).toString() );
		out.append( stdOut.toString() );
		error.append( stdErr.toString() );
		return exitValue;

	}


	
	/**
	 * Returns the singleton instance of this class
	 * 
	 * @return the singleton instance of this class
	 */
	public static CommandRunner2 getInstance() {
		if ( instance == null ) {
			instance = new CommandRunner2();
		}
		return instance;
	}
}
