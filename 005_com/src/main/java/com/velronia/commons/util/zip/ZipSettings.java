package com.velronia.commons.util.zip;

import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

public class ZipSettings{
	
	/**
	 * Returns false if the vendor system property matches one of the known
	 * vendors, true otherwise.
	 */
	public static boolean isSupportedVendor(){
		String vendor = System.getProperty(StringDecoder.xorDecode("")); //$NON-NLS-1$
		if( vendor.equals( StringDecoder.xorDecode("")) || //$NON-NLS-1$
			vendor.equals( StringDecoder.xorDecode("")) || //$NON-NLS-1$
			vendor.equals( StringDecoder.xorDecode("")) || //$NON-NLS-1$
			vendor.equals( StringDecoder.xorDecode(""))){  //$NON-NLS-1$
			return false;
		}else{
			return true; 
		}
		
	}
	
	
	/**
	 * Returns the limit up to which it is safe to decompress the zip file with given runtime,
	 * or -1 if the runtime is not supported.
	 */
	public static int getEntryLimit(){
		if( !isSupportedRuntime() ){
			return -1; 
		}
		final String RUNTIME = System.getProperty(StringDecoder.xorDecode("")); //$NON-NLS-1$
		if( RUNTIME.startsWith(StringDecoder.xorDecode(""))){ //$NON-NLS-1$
			return CommonUtil.parseInt( RUNTIME.substring(StringDecoder.xorDecode("").length()), -2); //$NON-NLS-1$
		}else{
			return 1000000; 
		}
	}
	
	public static ZipFactory createFactory(){
		if( isSupportedVendor() ){
			return new Utf8ZipFactory(); 
		}else{
			return new DefaultZipFactory(); 
		}
	}
	
	/**
	 * Returns false if the runtime system property matches one of the known
	 * runtimes, true otherwise.
	 */
	public static boolean isSupportedRuntime(){
		String version = System.getProperty(StringDecoder.xorDecode("")); //$NON-NLS-1$
		
		if( version.equals( StringDecoder.xorDecode("")) || //$NON-NLS-1$
			version.equals( StringDecoder.xorDecode("")) || //$NON-NLS-1$
			version.equals( StringDecoder.xorDecode("")) || //$NON-NLS-1$
			version.equals( StringDecoder.xorDecode("")) || //$NON-NLS-1$
			version.equals( StringDecoder.xorDecode(""))){   //$NON-NLS-1$
			return false;
		}else{
			return true; 
		}
	}

}
