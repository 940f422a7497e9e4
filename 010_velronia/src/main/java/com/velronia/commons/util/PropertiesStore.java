package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import unnamed.StringDecoder;

public class PropertiesStore {
	

	private static File file =  new File(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
	
	public static void setFile(File f) {
		file = f;
	}
	
	public String readProperty(String prop){
		Properties props = new Properties();
		if (!fileExists()) return null;
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			props.load(is);
			is.close();
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		return props.getProperty(prop);
	}
	
	public boolean writeProperty(String key, String value, boolean setSystemProperty){
		// Load this file
		Properties props = new Properties();
		if (fileExists()) {
			try {
				InputStream is = new BufferedInputStream(new FileInputStream(file));
				props.load(is);
				is.close();
			} catch (Throwable e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
		}
		
		// Set the property and store it back
		props.setProperty(key, value);
        
        if (setSystemProperty){
            System.setProperty(key, value);
        }
        
		try {
			OutputStream os = new FileOutputStream(file);
			props.store(os, StringDecoder.decode("")); //$NON-NLS-1$
			os.close();
			return true;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}
	
	
	public boolean fileExists(){
		return file.exists();
	}
	
	public void loadSystemProperties() {
		if (!fileExists()) {
			File f = new File(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			if (f.exists()){
				LoggingFW.log(30000, this, StringDecoder.decode("")); //$NON-NLS-1$
			}
			return;
		} else {
			try {
				InputStream is = new BufferedInputStream(new FileInputStream(file));
				System.getProperties().load(is);
				is.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("")); //$NON-NLS-1$
			}
		}
	}
	
	public static File getFile() {
		return file;
	}
	
}
