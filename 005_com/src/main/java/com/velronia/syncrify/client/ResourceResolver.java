package com.velronia.syncrify.client;

import java.net.URL;

public class ResourceResolver {

	/** Incorporates the locale suffix into a file name
	 * 
	 * @param filename name of the file. Only the last '.' character is used.
	 * @return Returns the original file name unchanged OR the name with the locale suffix inserted before the last '.', if such a resource exists
	 */
	
	public String resolveLocalizedName(String filename){
		
		String locale = Messages.getInstance().getLocaleSuffix(false);
		if( locale == null || locale.trim().length() == 0 ){
			return filename;
		}
		
		int pos = filename.lastIndexOf('.');
		if( pos == -1 ){
			return filename;
		}
		
		String localized = filename.substring(0,pos) + locale + filename.substring(pos);
		
		// Use the localized name only if such a resource exists
		URL url = this.getClass().getResource(localized);
		if( url == null ){
			return filename;
		}
		else{
			return localized;
		}
	}

	/** @return the text of the client's resource of that name, in the user's language where one exists; null when there is none */
	public String loadText(String name) {
		try (java.io.InputStream in = getClass().getResourceAsStream(resolveLocalizedName(name))) {
			return in == null ? null : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			return null;
		}
	}
}
