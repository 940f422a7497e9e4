package com.velronia.mailjunction.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Zipper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Runs in its own process to move patches from "patches" into "lib" and then restart the server.
 * All paths are relative to the working directory.
 */
public class EngineStarter {

  private static final String LOG_STR = "com.velronia.mailjunction.util.EngineStarter";

  public static String requestIP = "unknown";
  public static boolean restarting = false;
  public static boolean shutdownInProgress = false;

  /**
   * Applies the jar and webfront patches found in the patches directory.
   * @return True if all patches were applied
   */
  private boolean applyPatch() {
    // If the PATCH directory does not exist, create one.
    File patchDir = new File( "patches" );
    // A failed mkdir counts as a failed attempt in startRulesEngine's retry loop.
    if ( ! patchDir.exists() ) {
      if ( ! patchDir.mkdir() )
        return false;
    }

    // When the patches are noticed, do something with them
    String fileNames[] = patchDir.list( new FilenameFilter() {
      public boolean accept( File dir, String fileName ) {
      	// Patcher files are skipped because spawnEngineStarter runs this class from
      	// patches/Patcher.jar. The extension check is case sensitive, so ".JAR" is not picked up.
      	if ( fileName.toLowerCase().startsWith( "patcher" ) )
      		return false;
        if ( fileName.endsWith( ".jar" ) || fileName.endsWith( ".zip" ) ) {
          return true;
        }
        return false;
      }
    } );

    // list gives null only when the directory cannot be read. An empty directory gives a
    // zero-length array, which also counts as success.
    if ( fileNames == null ) {
      showInfo( "No files found that requires patching..." );
      return true;
    }
    
    showInfo( "Total file count in the patches directory is " + fileNames.length );

    // Go through each file name and move the file
    // from the patches directory after backing up the
    // same file that might have existed in the lib
    // directory.
    boolean success = true;
    // Every patch is attempted even after a failure, but one failure makes the whole call fail. A
    // retry sees only the files still left in patches.
    for( int i = 0; i < fileNames.length; i++ ) {
      String fileName = fileNames[i];
      
      if ( fileName.endsWith( ".jar" )  )
      {
        showInfo( "Patching " + fileName );
        if ( ! patchJarFiles( fileName ) ) {
          success = false;
          showWarning( "Unable to patch " + fileName);
        }
        else
          showInfo( "Successfully patched " + fileName);
      }
      else
      {
      	// Of the zip files, only webfront.zip is applied. Other zips stay in patches.
      	if ( fileName.equalsIgnoreCase( "webfront.zip" ) ) {
          if ( ! patchWebFront( fileName ) ) {
            success = false;
            showWarning( "Unable to patch " + fileName );
          }
          else
            showInfo( "Successfully patched " + fileName);
      	}
      }
    }

    // Did we do all that?
    if ( ! success ) {
      showError( "Unable to apply the new patches to Mail Junction. Try stopping\nthe Server manually, wait a few seconds and then start again" );
      return false;
    }

    return true;
  }

  /**
   * Builds the class path from the jar and zip files in the lib directory
   * @return String
   */
  private String buildClassPath() throws VelroniaException {
    // Get the list of fileNames in the lib directory for the classpath
    // If the name of the file ends with .jar or .zip, add it to the classPath
    File libDir = new File( "lib" );
    if ( ! libDir.exists() ) {
      throw new VelroniaException( "lib directory not found. Cannot start the Mail Junction Server. Current directory is " + System.getProperty( "user.dir" )  );
    }
    
    String fileNames[] = libDir.list( new FilenameFilter() {
      public boolean accept( File dir, String name ) {
        return ( name.endsWith( ".jar" ) || name.endsWith( ".zip" ) );
      }
    } );

    StringBuffer buffer = new StringBuffer( 512 );
    for ( int i = 0; i < fileNames.length; i++ ) {
      // Entries follow the order File.list returns. With two jars the result is lib/a.jar, sep,
      // lib/b.jar, sep, then "." last.
      buffer.append( "lib/" ).append(fileNames[i]).append(TGlob.PATH_SEP);
    }
    buffer.append( "." );  // Acts as a default folder

    showInfo( "Class path for Mail Junction = " + buffer.toString() );
    
    return buffer.toString();
  }

  /**
   * @param args
   */
  public static void main(String[] args) {
    
    // Redirecting first sends the later messages to logs/starterOut.log. If the file cannot be
    // opened, output stays on the console.
    redirectStandardOutputs();
    
    // Pause for 7 seconds
    try { Thread.sleep( 7000 ); } catch( InterruptedException ex ) {}
    
    // Patching runs only after the 7-second pause above. applyPatch renames files in lib that the
    // spawning process may still hold open.
    EngineStarter es = new EngineStarter();
    es.startRulesEngine();
    
    // Pause for a few seconds
    try { Thread.sleep( 10000 ); } catch( InterruptedException ex ) {}

    showInfo( "Engine Starter terminating..." );
    // The exit code is 0 whatever startRulesEngine returned, and the process ends even if the
    // gobbler threads are still reading.
    System.exit( 0 );
  }

  /**
   * 
   * @param fileName
   * @return True if no issue
   */
  private boolean patchJarFiles( String fileName ) {
    File oldFile = new File( "lib/" + fileName );
    File newFile = new File( "patches/" + fileName );
    boolean retValue = true;
    
    // Previous version of the same Jar file exists
    if ( oldFile.exists() ) {
      String oldFileName = oldFile.getAbsolutePath();
      // This drops the 4-character ".jar", so lib/mail.jar becomes lib/mail.bak. Only one backup
      // is kept per jar.
      String backupFileName = oldFileName.substring( 0, oldFileName.length() - 4 ) + ".bak";
      File backupFile = new File( backupFileName );
    
      // If the previous backup exists, delete it
      if ( backupFile.exists() ) {
        backupFile.delete();
      }
    
      // Now rename the old file to the backup version
      if ( oldFile.renameTo( backupFile ) ) {
        // Now that the original file has been backed up, let's copy the
        // new file.
    
        if ( newFile.renameTo( oldFile  ) ) {
          // Successfully copied the new jar file.
        }
        else {
          // Couldn't copy the new jar file.
          showWarning( "Unable to copy file from the patches directory to lib" );
          retValue = false;
        }
      }
      else {
        // Could not backup the old file
        showWarning( "Unable to backup the original jar file " + oldFile.getName() );
        retValue = false;
      }
    }
    
    // "No original file" Special case
    else {
      if ( ! newFile.renameTo( oldFile ) ) {
        // Couldn't rename file from the patches directory to lib
        showWarning( "Unable to copy file from the patches directory to lib" );
        retValue = false;
      }
    }
    return retValue;
  }

  /**
   * Extracts the webfront zip file from the patches directory.
   * @param fileName
   * @return True if files were extracted
   */
  private boolean patchWebFront( String fileName ) {
    try {
      File webfrontFile = null;
      int fileCount = 0;
  
      webfrontFile = new File( "patches/" + fileName );
      if ( ! webfrontFile.exists() )
        return false;

      // If the zip file was extracted successfully, remove the zip file
      fileCount = Zipper.extractZipFile( webfrontFile.getAbsolutePath(), "" );
      // The zip is kept when nothing was extracted, so a later attempt can try it again.
      if ( fileCount <= 0 )
        return false;
      
      webfrontFile.delete();  
      return true;
    } 
    catch ( VelroniaException ex ) {
      showError( "While patching webfront. " + ex.getMessage() );
    }
    return false;
  }

  /**
   * Redirect the stdout and stderr to files under logs directory
   *  
   */
  private static void redirectStandardOutputs() {
    try {
      // FileOutputStream without append truncates both logs on every run.
      PrintStream stdout = new PrintStream( new BufferedOutputStream( new FileOutputStream( "logs/starterOut.log" ) ), true );
      PrintStream stderr = new PrintStream( new BufferedOutputStream( new FileOutputStream( "logs/starterErr.log" ) ), true );
      System.setErr( stderr );
      System.setOut( stdout );
    }
    catch ( IOException ex ) {
      showWarning( "Could not set the output file" );
    }
  }
  
  /**
   * Displays an error in the standard output
   */
  private static void showError( String msg ) {
    System.out.println( TGlob.formatDate( System.currentTimeMillis() ) + " [ERROR] - " + msg );
  }

  /**
   * Displays a string in the standard output
   */
  private static void showInfo( String msg ) {
    System.out.println( TGlob.formatDate( System.currentTimeMillis() ) + " [INFO ] - " + msg );
  }

  /**
   * Displays a warning in the standard output
   */
  private static void showWarning( String msg ) {
    System.out.println( TGlob.formatDate( System.currentTimeMillis() ) + " [WARN ] - " + msg );
  }

  /**
   * Spawns the EngineStarter in a separate process and echoes its output.
   */
  public static void spawnEngineStarter() {
  	String cmdLine;
  	File cpJar = new File( "patches/Patcher.jar" );
    // A Patcher.jar delivered in patches takes precedence over cp/Patcher.jar.
    if ( cpJar.exists() )
    	cmdLine = MailJunctionConfig.getInstance().getVmPath() + " -cp patches/Patcher.jar com.velronia.mailjunction.util.EngineStarter";
    else
    	cmdLine = MailJunctionConfig.getInstance().getVmPath() + " " + " -cp cp/Patcher.jar com.velronia.mailjunction.util.EngineStarter";
    try {
      System.out.println( "Command line = " + cmdLine );
      Process process = Runtime.getRuntime().exec( cmdLine, null );
      int ch;
      boolean con = true;
      // This reads only the child's standard output, one byte at a time, and blocks until the
      // child closes it.
      while( con ) {
        ch = process.getInputStream().read();
        if ( ch != -1 )
          System.out.print( (char)ch );
        else
          con = false;
      }
    } catch ( IOException ex ) {
      System.err.println( "Could not spawn Engine Starter. " + ex.getMessage() );
    }
  }
  
  /**
   * Applies the patches and starts the server again
   */ 
  public boolean startRulesEngine() {
    boolean patchApplied = false;
    boolean isNTService = false;
    String cmdLine;
    
    showInfo( "Current working directory is " + System.getProperty( "user.dir" ) );

    // Try to apply the patches, waiting between the attempts
    int total = 4;  // 4 attempts in all
    // Up to 4 attempts, with a 5-second sleep after each failed one, including the last. That
    // makes at most about 20 seconds of waiting.
    for ( int i = 0; i < total; i ++ )
    {
      if ( applyPatch() )
      {
        patchApplied = true;
        break;
      }
      try { Thread.sleep( 5000 ); } catch ( InterruptedException ex ) {}
    }

    if ( ! patchApplied )
    {
      System.out.println( "WARNING - Could not apply patches. Will exit" );
      return false;
    }
    
    // If a service path is configured, simply start the NT service
  	String servicePath = MailJunctionConfig.getInstance().getServicePath();
  	// A non-blank service path is run as the whole command. Otherwise the server's main class is
  	// launched with the classpath built from lib.
  	if ( servicePath != null && servicePath.trim().length() > 0 )
    {
  		isNTService = true;
      cmdLine = servicePath;
    }
    else
    {
      String cp;
    	try {
      	cp = buildClassPath();
      }
      catch ( VelroniaException ex ) {
      	showError( ex.getMessage() );
      	return false;
      }
      
      cmdLine =
      	MailJunctionConfig.getInstance().getVmPath() + " " +
      	MailJunctionConfig.getInstance().getVmParams() + " " +
      	"-cp " + cp + " " +
        "com.velronia.mailjunction.MailJunctionApp";
    }

    // Create the process and redirect its output and error streams
    // to the stdout of the current System.
    try {
      showInfo( "Executing: " + cmdLine );
      Process proc = Runtime.getRuntime().exec( cmdLine, null );
      StreamGobbler errorGobbler = new StreamGobbler( proc.getErrorStream(), "ERROR: " );
      StreamGobbler outputGobbler = new StreamGobbler( proc.getInputStream(), "" );
      errorGobbler.start();
      outputGobbler.start();

      // Only the service command is waited for. A directly launched JVM is watched for 5 seconds,
      // after which main exits.
      if ( isNTService ) {
      	// Wait until the spawned process terminates
        try { 
        	int exitCode = proc.waitFor(); 
        	System.out.println( "Exit code = " + exitCode );
        } catch ( InterruptedException ex ) {}
      }
      else {
      	// Wait to capture all the outputs from the spawned process
        try { Thread.sleep( 5000 ); } catch ( InterruptedException ex ) {}
      }

      showInfo( "Server restarted. EngineStarter will now exit..." );
      
    } catch ( IOException ioe ) {
      showError( "while trying to start the engine again. " + ioe.getMessage() );
    }
    
    // Returns true even when exec failed, because that failure is only logged.
    return true;
  }
}
