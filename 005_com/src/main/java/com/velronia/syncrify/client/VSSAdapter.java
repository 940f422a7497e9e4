/*
 * Wraps a native library through JNI to create and release a shadow copy of the volume holding a
 * directory. initialize must run first, since it chooses one of six library names from two system
 * properties, loads that library and starts the native side. createVolume then returns a
 * ClientState whose code is the native handle, whose label is the source path and whose message is
 * the shadow path; releaseVolume hands that code back. main runs this sequence interactively and
 * copies the shadow contents into a destination directory.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class VSSAdapter  {
	
	/*====================================================================== *\
	 * Internal library names
	\*====================================================================== */
	
	private final String lib32Name = "VSSAdapterLib32";
	private final String lib64Name = "VSSAdapterLib64";
	private final String xpLib32Name = "VSSAdapterLibXP32";
	private final String xpLib64Name = "VSSAdapterLibXP64";
	private final String win2003Lib64Name = "VSSAdapterLibW200364";
	private final String win2003Lib32Name = "VSSAdapterLibW200332";
	
	/*====================================================================== *\
	 * Local Statics
	\*====================================================================== */
	
	public static boolean libraryLoaded = false;
	
	/**
	 * Prompts for source and destination, checks them, then initializes, creates the shadow copy,
	 * copies from it and releases it, printing each result.
	 */
	public static void main( String[] args ) {

		ClientState volumeState;
		File sourceDir, destinationDir;
		String sourceDirString, destinationDirString, shadowDirString;
		VSSAdapter vssAdapter;
		
		vssAdapter = new VSSAdapter();

		try {

			sourceDirString =
				CommonUtil.promptInput( StringDecoder.xorDecode( "" ), StringDecoder.xorDecode( "" ) );

			destinationDirString =
				CommonUtil.promptInput( StringDecoder.xorDecode( "" ), StringDecoder.xorDecode( "" ) );
			// An empty answer for either path stops the run with a message before any native work.
			if( sourceDirString.length() == 0 || destinationDirString.length() == 0 ) {
				System.err.println( StringDecoder.xorDecode( "" ) );
				return;
			}
			
			// If either answer matches a decoded string, ignoring case, the program ends without a
			// message.
			if( sourceDirString.equalsIgnoreCase( StringDecoder.xorDecode( "" ) ) || destinationDirString.equalsIgnoreCase( StringDecoder.xorDecode( "" ) ) ) {
				return;
			}

			sourceDir = new File( sourceDirString );
			destinationDir = new File( destinationDirString );

			if( !sourceDir.exists() ) {
				System.err.println( StringDecoder.xorDecode( "" ) );
				return;
			}

			if( !destinationDir.exists() ) {
				// A missing destination is created along with its parents; if that fails, the run
				// stops.
				if( !destinationDir.mkdirs() ) {
					System.err.println( StringDecoder.xorDecode( "" )
							+ destinationDir.getAbsolutePath() );
					return;
				}
			}

			System.out.println( StringDecoder.xorDecode( "" ) );
			
			vssAdapter.initialize( true, true );
			System.out.println( StringDecoder.xorDecode( "" ) );
			volumeState = vssAdapter.createVolume( sourceDir );
			System.out.println( StringDecoder.xorDecode( "" ) + volumeState.getCode() );
			System.out.println( StringDecoder.xorDecode( "" ) + volumeState.getLabel() );
			System.out.println( StringDecoder.xorDecode( "" ) + volumeState.getMessage() );

			// The message field holds the shadow path from createVolume, so the copy reads from
			// the shadow copy rather than the source directory.
			shadowDirString = volumeState.getMessage();
			File shadowDir = new File( shadowDirString );

			System.out.println( StringDecoder.xorDecode( "" ) );
			try {
				// Copy errors are only printed, so control still reaches the release below.
				CommonUtil.copyDirectory( shadowDir, destinationDir, null, true, 0 );
			} catch( IOException e ) {
				System.err.println( StringDecoder.xorDecode( "" ) +  e.getMessage() );
			}
			
			vssAdapter.releaseVolume( volumeState );
			
		} catch( VSSException ne ) {
			System.out.print( ne );
		}
	}

	/**
	 * Loads the appropriate library and initializes Shadow Copy feature. 
	 * 
	 * @throws VSSException if the library cannot be loaded or initialization fails
	 */
	public void initialize( boolean comRequired, boolean random ) throws VSSException {
		
		String arch, osName, libraryToLoad;
		String errorMsg = "";
		boolean is32BitOS;

		// Both property values are lowercased, so the comparisons below ignore case.
		arch = System.getProperty( StringDecoder.xorDecode( "" )  ).toLowerCase();
		osName = System.getProperty( StringDecoder.xorDecode( "" ) ).toLowerCase();
		// Only an exact match with one value counts as 32-bit; any other value selects a 64-bit
		// library.
		is32BitOS = arch.equals( StringDecoder.xorDecode( "" ) );
		
		// Two specific OS names each get their own library pair; any other name falls back to the
		// generic pair.
		if( osName.equals( StringDecoder.xorDecode( "" ) ) ) { 
			
			libraryToLoad = is32BitOS ? xpLib32Name : xpLib64Name;
			
		} else if( osName.equals( StringDecoder.xorDecode( "" ) ) ) {
			
			libraryToLoad = is32BitOS ? win2003Lib32Name : win2003Lib64Name;
			
		} else {
			libraryToLoad = is32BitOS ? lib32Name : lib64Name;
		}
		
		LoggingFW.log( 
				10000, this, 
				StringDecoder.xorDecode( "" ) 
				+ osName 
				+ StringDecoder.xorDecode( "" ) 
				+ arch 
				+ StringDecoder.xorDecode( "" ) +
				libraryToLoad );	
		
		// Any Throwable, including UnsatisfiedLinkError, becomes a VSSException naming the library
		// and the cause's message.
		try {
			System.loadLibrary( libraryToLoad );
		} catch( Throwable t ) {
			errorMsg = StringDecoder.xorDecode( "" ) 
			+ libraryToLoad 
			+ StringDecoder.xorDecode( "" ) 
			+ t.getMessage();
			throw new VSSException( errorMsg );
		}
		// A false result from native initialization is reported using the native error text
		// fetched with code -1.
		if( !VSSJNI_initialize( comRequired, random ) ) {
			throw new VSSException( VSSJNI_getErrorMessage( -1 ) );
		}
	}

	/**
	 * Creates a shadow copy of the volume containing the given directory.
	 */
	public ClientState createVolume( File directory ) throws VSSException {
		ClientState clientState;

		// A path that is not a directory, including one that does not exist, is rejected before
		// native code runs.
		if( !directory.isDirectory() ) {
			throw new VSSException( StringDecoder.xorDecode( "" ) );
		}
		clientState = new ClientState();
		clientState.setCode( VSSJNI_createVolume( directory.getAbsolutePath() ) );
		// When hasCode reports false for the native result, the native error text for code -1 is
		// thrown instead of returning a state.
		if( !clientState.hasCode( ) ) {
			throw new VSSException( VSSJNI_getErrorMessage( -1 ) );
		} else {
			clientState.setLabel( directory.getAbsolutePath() );
			// The same native code is then used to look up the shadow path.
			clientState.setMessage( VSSJNI_getVolumeShadowPath( clientState.getCode() ) );
		}
		return clientState;
	}
	
	
	
	/**
	 * Releases the shadow copy of the volume.
	 */
	public void releaseVolume(ClientState state) throws VSSException {
		// Passes back the native handle that createVolume stored in the state.
		VSSJNI_releaseVolume( state.getCode() );
	}

	/*====================================================================== *\
	 * JNI Calls and Related Methods
	\*====================================================================== */
	
	protected native boolean VSSJNI_initialize( boolean comRequired, boolean random );
	protected native String VSSJNI_getErrorMessage( int jniCode );
	protected native int VSSJNI_createVolume( String driveCode );
	protected native String VSSJNI_getVolumeShadowPath( int jniCode );
	protected native int VSSJNI_releaseVolume( int jniCode );
	
}
