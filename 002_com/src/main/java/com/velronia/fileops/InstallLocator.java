package com.velronia.fileops;

import java.io.File;

public class InstallLocator {

	/**
	 * Given the location specification, return the location from where it is to be loaded
	 * 
	 * @param pLocation
	 * @return
	 */
	public File locate (InstallLocation pLocation) {
		
		String root = System.getProperty(unnamed.b.g("")); //$NON-NLS-1$
		
		if (pLocation == InstallLocation.ROOT) {
			File fileRoot = new File (root);
			if (fileRoot.exists()) {
				return fileRoot;
			}
			return null;
		}
		
		File fileInstalled = new File (root, getFileName(pLocation));
		if (fileInstalled.exists()) {
			return fileInstalled;
		}
		
		File fileRelative = new File (root, getSubdirectory(pLocation));
		if (fileRelative.exists()) {
			return fileRelative;
		}
		
		return null;
	}
	
	private String getSubdirectory(InstallLocation location) {
		
		if (location == InstallLocation.PRIMARY) {
			return unnamed.b.g(""); //$NON-NLS-1$
		}
		else if (location == InstallLocation.SECONDARY) {
			return unnamed.b.g(""); //$NON-NLS-1$
		}
		else if (location == InstallLocation.TERTIARY) {
			return unnamed.b.g(""); //$NON-NLS-1$
		}
		else if (location == InstallLocation.QUATERNARY) {
			return unnamed.b.g(""); //$NON-NLS-1$
		}
		else if (location == InstallLocation.QUINARY) {
			return unnamed.b.g(""); //$NON-NLS-1$
		}
		else {
			return unnamed.b.g(""); //$NON-NLS-1$
		}
	}
	
	private String getFileName(InstallLocation location) {
		
		if (location == InstallLocation.PRIMARY) {
			return unnamed.b.g(""); //$NON-NLS-1$
		}
		else if (location == InstallLocation.SECONDARY) {
			return unnamed.b.g(""); //$NON-NLS-1$
		}
		else if (location == InstallLocation.TERTIARY) {
			return unnamed.b.g(""); //$NON-NLS-1$
		}
		else if (location == InstallLocation.QUATERNARY) {
			return unnamed.b.g(""); //$NON-NLS-1$
		}
		else if (location == InstallLocation.QUINARY) {
			return unnamed.b.g(""); //$NON-NLS-1$
		}
		else {
			return unnamed.b.g(""); //$NON-NLS-1$
		}
	}
	
	/**
	 * Given the location specification, return the location from where it is to be loaded.
	 * In case the location does not exist, return the directory named by a system property.
	 * 
	 * @param pLocation
	 * @return
	 */
	public File locateOrDefault(InstallLocation pLocation) {
		
		File dir = locate(pLocation);
		
		if (dir == null || !dir.exists()) {
			return new File (System.getProperty(unnamed.b.g("")));
		}
		else {
			return dir;
		}
	}
}
