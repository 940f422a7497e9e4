package com.velronia.syncrify.client;

public class ResourceLocalizer 
{
	/**
	 * Returns the resource name with the locale code inserted before the extension, or the
	 * given name when there is no locale code, no extension or no such resource.
	 * 
	 * @param resource the resource name
	 * @return the localized resource name or the given one
	 */
		public String localizeResource( String resource){
		String lc = Localizer.getInstance().getLocaleCode( false);
		if( lc == null || lc.trim().length() == 0){
			return resource;
		}else{
			int extLoc;
			if( ( extLoc = resource.lastIndexOf( '.')) == -1){
				return resource;
			}
			
			String localized = resource.substring( 0, extLoc) + lc + resource.substring( extLoc);
			if( this.getClass().getResource( localized) == null){
				return resource;
			}else{
				return localized;
			}
		}
	}
}
