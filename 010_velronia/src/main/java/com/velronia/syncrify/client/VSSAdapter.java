package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

/**
 * Interface layer between Java and the Volume Shadow Copy API 
 */

public class VSSAdapter {
	
	public static void main(String[] args) {
		
		
		VSSAdapter vxa = new VSSAdapter();
		
		FolderSetting fsAdd = null;
		
			File source;
			File target;
		
			String sSource;
			String sTarget;
 	
		try {
			
			
			 sSource = FileUtil.prompt(unnamed.G.L(""), unnamed.G.L(""));
			 sTarget = FileUtil.prompt(unnamed.G.L(""), unnamed.G.L(""));
			
			
			if ( sSource.length() == 0 || sTarget.length() == 0 ) {
				System.err.println(unnamed.G.L(""));
				return;
			}
			
			if ( sSource.equalsIgnoreCase(unnamed.G.L("")) || sTarget.equalsIgnoreCase(unnamed.G.L(""))   ) {
				return;
			}
			
			 source = new File( sSource);
			 
			 target = new File( sTarget);
			 
			 if ( source.exists() == false ) {
				 
				 System.err.println(unnamed.G.L(""));
				 
				 return;
			 }
			 
			 if ( target.exists() == false && target.mkdirs() == false ) {
				 System.err.println(unnamed.G.L("") + target.getAbsolutePath() );
				 return;
			 }
			
			
			 System.out.println(unnamed.G.L(""));
			vxa.loadNative(true, true);
			
			 System.out.println(unnamed.G.L(""));
			fsAdd = vxa.createVolume(source);
			
			System.out.println( unnamed.G.L("") + fsAdd.getIndex());
			System.out.println( unnamed.G.L("") + fsAdd.getFolder());
			System.out.println( unnamed.G.L("") + fsAdd.getLabel() );
			
			 File fLabel = new File(fsAdd.getLabel());
			
			
			System.out.println(unnamed.G.L(""));
			try {
				FileUtil.copyDirectory(fLabel, target, null, true);
			} catch (IOException e) {
				
				System.err.println(unnamed.G.L("") + e.getMessage());
				
				
			}
			
 			
 			// Release the volume
			vxa.releaseVolume(fsAdd);
			
		} catch (VSSException e) {
			System.out.print(e);
		}
	}
	
	private final String lib64 = "VSSAdapterLib64";
	private final String libXp32 = "VSSAdapterLibXP32";
	
	private final String libXp64 = "VSSAdapterLibXP64";
	private final String libW2003_32 = "VSSAdapterLibW200332";
	
	private final String libW2003_64 = "VSSAdapterLibW200364";
	private final String lib32 = "VSSAdapterLib32";
	
	public static boolean 	loaded = false;

	/**
	 * Loads the native adapter library matching the OS name and architecture
	 * and initializes it.
	 * @throws VSSException 
	 */
	public void loadNative(boolean loadAs64, boolean load32All) throws VSSException {
		
		final String OS_Arch = System.getProperty(unnamed.G.L("")).toLowerCase();
		final String OS_Name = System.getProperty(unnamed.G.L("")).toLowerCase();
		String lib = "";
		
		boolean is32 =  OS_Arch.equals(unnamed.G.L("")); 
		
		if ( OS_Name.equals(unnamed.G.L("")) ) {
			lib =  is32 ? libXp32 : libXp64 ;
		} else if ( OS_Name.equals(unnamed.G.L("")) ) {
			lib =  is32 ? libW2003_32 : libW2003_64 ;			
		} else
			lib = is32 ? lib32: lib64 ;
		
		
		LoggingFW.log(10000, this, unnamed.G.L("") + OS_Name + unnamed.G.L("") + OS_Arch + unnamed.G.L("") + lib);
		
		try {
			
			//////////////////////////////////////////////////////////////
			// This loads VSSAdapterLibXP32, VSSAdapterLibW200332, etc
			//////////////////////////////////////////////////////////////
			
			
			System.loadLibrary(lib);
			
		} catch (Throwable t) {
			throw new VSSException(unnamed.G.L("") + lib + unnamed.G.L("") + t.getMessage());
		}
				
		 if (  VSSJNI_initialize(loadAs64, load32All) == false )
			 throw new VSSException(VSSJNI_getErrorMessage(-1));
	}
	
	
	protected native boolean VSSJNI_initialize(boolean loadAs64, boolean load32All);
	
	protected native String VSSJNI_getErrorMessage(int errNo); 
	
	/**
	 * Create a shadow copy volume for the given folder.
	 * @param sourceFolder Source folder for snapshot
	 * @return  new FolderSetting object holding the snapshot handle, the folder and its shadow path.
	 * @throws VSSException
	 */
	public FolderSetting createVolume(File sourceFolder) throws VSSException {
		
		
		if ( sourceFolder.isDirectory() == false )
			throw new VSSException(unnamed.G.L(""));
		
		FolderSetting fsvssAdd = new FolderSetting();
		
		fsvssAdd.setIndex( VSSJNI_createVolume(sourceFolder.getAbsolutePath()));
		if ( fsvssAdd.hasIndex() == false  )    
			throw new VSSException(VSSJNI_getErrorMessage(-1));
		
		fsvssAdd.setFolder( sourceFolder.getAbsolutePath());
		fsvssAdd.setLabel( VSSJNI_getVolumeShadowPath(fsvssAdd.getIndex()) );
		
		
		
  		return fsvssAdd;

       }
	
	/**
	 * 
	 * @param szSrcFolder Source folder for snapshot
	 * @return Returns the snapshot handle
	 */
	protected native int VSSJNI_createVolume(String szSrcFolder);
	
	public void  releaseVolume(FolderSetting fsAdd) throws VSSException {
		
		VSSJNI_releaseVolume( fsAdd.getIndex());
		
	}
	
	/**
	 * Dispose the indicated shadow copy and release resources associated with the snapshot. 
	 * @param hSnapshot : The snapshot handle.
	 */
	protected native int VSSJNI_releaseVolume( int hSnapshot );
	
	/**
	 * Retrieve shadow copy path for a given volume.
	 * @param hSnapshot : The snapshot handle
	 */
	protected native String VSSJNI_getVolumeShadowPath( int hSnapshot ); 
	
}
