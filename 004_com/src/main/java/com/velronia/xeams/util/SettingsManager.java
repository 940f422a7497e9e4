/*
 * Reads and writes a per-theme colour-scheme file in a data directory named by a system property,
 * and passes its values to servlet requests. loadSettingsIntoRequest sets default attributes, then
 * overrides them from prefixed lines in the current theme's file. saveColorScheme validates five
 * colours from request parameters and derives tints, an inversion and gradient steps with
 * ColorTools. It fills a template fetched from a remote URL and writes the result over that same
 * theme file, keeping one earlier value via readFirstValue. migrateConfigFiles copies setup files
 * from the config path into the data directory, and getSchemeFile ties every scheme-file access to
 * getDataDirectory.
 */
package com.velronia.xeams.util;

import com.velronia.commons.color.ColorTools;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SettingsManager
{
	private static final String EMPTY_TEXT = "";
	 
	private String fetchRemoteText() throws VelroniaException
	{
		// The template is fetched with a 10-second timeout (10*1000 ms); any VelroniaException
		// passes straight out of saveColorScheme, which fetches before it writes any file.
		return TGlob.fetchUrl (unnamed.h.k(""), 10*1000);
	}
				
	/**
	 * The data directory is read from a system property.
	 */
	public File getDataDirectory ()
	{
		// The property is read again on each call, so every caller gets whatever value is set at
		// that moment.
		String dataDir = System.getProperty( unnamed.h.k(""), unnamed.h.k("") );
		return new File( dataDir );
	}
	
	public void loadSettingsIntoRequest (HttpServletRequest request)
	{	
		String theme = BrandingSettings.getInstance().getTheme();
		try
		{
			// Defaults are set first, so each attribute exists even when the scheme file lacks its
			// line or cannot be read and the IOException is only logged.
			request.setAttribute( unnamed.h.k(""), EMPTY_TEXT);
			request.setAttribute( unnamed.h.k(""), EMPTY_TEXT);
			request.setAttribute( unnamed.h.k(""), EMPTY_TEXT);
			request.setAttribute( unnamed.h.k(""), EMPTY_TEXT);
			request.setAttribute( unnamed.h.k(""),  unnamed.h.k(""));			
					
  		    List<String> v = TGlob.fileToList(getSchemeFile( theme ));
  		    for (String line:v)
  		    {
  		    	// Each line is tested against all five prefixes; the value is the text after the
  		    	// first four characters, trimmed, and a later line with the same prefix replaces
  		    	// an earlier one.
  		    	if (line.trim().startsWith(unnamed.h.k("")))
  		    		request.setAttribute( unnamed.h.k(""), line.substring(4).trim());
  		    	if (line.trim().startsWith(unnamed.h.k("")))
  		    		request.setAttribute( unnamed.h.k(""), line.substring(4).trim());
  		    	if (line.trim().startsWith(unnamed.h.k("")))
  		    		request.setAttribute( unnamed.h.k(""), line.substring(4).trim());
  		    	if (line.trim().startsWith(unnamed.h.k("")))
  		    		request.setAttribute( unnamed.h.k(""), line.substring(4).trim());
  		    	if (line.trim().startsWith(unnamed.h.k("")))
  		    		request.setAttribute( unnamed.h.k(""), line.substring(4).trim());
  		    }	
		}
		catch (IOException e)
		{
			LoggingFW.log (40000, this, unnamed.h.k(""));
 		}
	}

	public String readFirstValue (File f)
	{
		try
		{
		    List<String> v = TGlob.fileToList(f);
  		    for (String line:v)
  		    {
  		    	// Only the first matching line counts, with its first six characters dropped; with
  		    	// no match or an unreadable file, control falls through to the fallback return.
  		    	if (line.trim().startsWith(unnamed.h.k("")))
  		    		return line.substring(6).trim();
  		    }
		}	
		catch (IOException e)
		{
			LoggingFW.log (40000, this, unnamed.h.k("") + f);

 		}
		return unnamed.h.k("");
	}
	
	/**
	 * @return true once the file is saved
	 */
	public boolean saveColorScheme (HttpServletRequest request) throws VelroniaException
	{
		String theme = BrandingSettings.getInstance().getTheme();

		// refuse to save for this theme
		if (theme.equalsIgnoreCase(unnamed.h.k("")))
			throw new VelroniaException(unnamed.h.k(""));

		String mainColor = request.getParameter (unnamed.h.k(""));
		String authColor = request.getParameter (unnamed.h.k(""));
		String sumColor = request.getParameter (unnamed.h.k(""));
		String linkColor = request.getParameter (unnamed.h.k(""));
		String backgroundColor = request.getParameter (unnamed.h.k(""));
		// Only the background may be omitted and given a default; the other four parameters are
		// used directly.
		if (backgroundColor == null)
			backgroundColor = unnamed.h.k("");
		
		// The prefix is added only when missing, so input is accepted with or without it.
		if (!mainColor.startsWith(unnamed.h.k("")))		mainColor  		= unnamed.h.k("")+mainColor;
		if (!authColor.startsWith(unnamed.h.k("")))		authColor  		= unnamed.h.k("")+authColor;
		if (!sumColor.startsWith(unnamed.h.k("")))		sumColor  		= unnamed.h.k("")+sumColor;
		if (!linkColor.startsWith(unnamed.h.k("")))		linkColor  		= unnamed.h.k("")+linkColor;		
		if (!backgroundColor.startsWith(unnamed.h.k("")))		backgroundColor  		= unnamed.h.k("")+backgroundColor;

		
		// Validate colors
		ColorTools col = new ColorTools();
		// All five colours are checked before any derivation or fetch, and the first invalid one
		// throws, so nothing is written.
		if (col.parseHex(mainColor) == null)  		
			throw new VelroniaException(unnamed.h.k(""));
		if (col.parseHex(authColor) == null)  
			throw new VelroniaException(unnamed.h.k(""));
		if (col.parseHex(sumColor) == null)  
			throw new VelroniaException(unnamed.h.k(""));
		if (col.parseHex(linkColor) == null)  
			throw new VelroniaException(unnamed.h.k(""));	
		if (col.parseHex(backgroundColor) == null)  
			throw new VelroniaException(unnamed.h.k(""));	

	
		// Compute a bunch of colors	
		float ratio = 0.80f;
		// The 0.80 ratio is shared by the main and author tints, whose boolean argument picks the
		// two variants; the three gradients use the rising ratios 0.9, 0.95 and 0.975.
		String xQuotedMainColor =  col.toHex( col.tint( mainColor, ratio, true));
		String quotedMainColor =  col.toHex( col.tint( mainColor, ratio, false));
		String xQuotedAuthColor =  col.toHex( col.tint( authColor, ratio, true));
		String quotedAuthColor =  col.toHex( col.tint( authColor, ratio, false));
		String popupSumm =  col.toHex( col.invert( col.parseHex( backgroundColor )));
		String chartMini =  col.toHex( col.tint( backgroundColor, ratio, false));
		String barGradient1 =  col.toHex( col.tint( backgroundColor, (float)0.9, false));
		String barGradient2 =  col.toHex( col.tint( backgroundColor, (float)0.95, false));
 		String barGradient3 =  col.toHex( col.tint( backgroundColor, (float)0.975, false));
 		
 		
    	String template = fetchRemoteText();				
    	// the foreground depends on how dark the main color is
    	String foregroundColor = unnamed.h.k("");
    	// The foreground keeps its first value when the main colour is dark and is replaced
    	// otherwise.
    	if (!col.isDark(col.parseHex(mainColor)))
    		foregroundColor = unnamed.h.k("");

    	Hashtable item = new Hashtable();
    	item.put( unnamed.h.k(""),			mainColor );							
   		item.put( unnamed.h.k(""), 	xQuotedMainColor  );					
   		item.put( unnamed.h.k(""),		quotedMainColor  );						
   		item.put( unnamed.h.k(""), 			authColor  );
   		item.put( unnamed.h.k(""), 	quotedAuthColor  );
   		item.put( unnamed.h.k(""), 	xQuotedAuthColor  );	
    	item.put( unnamed.h.k(""), 			linkColor  );	
    	item.put( unnamed.h.k(""), 			sumColor  );						
     	item.put( unnamed.h.k(""), 				foregroundColor  );					
    	item.put( unnamed.h.k(""), 	backgroundColor  );	
    	item.put( unnamed.h.k(""), 					popupSumm  );				
   		item.put( unnamed.h.k(""), 		chartMini  );						
   		item.put( unnamed.h.k(""), 	barGradient1  );	
   		item.put( unnamed.h.k(""), 	barGradient2  );	
   		item.put( unnamed.h.k(""), 	barGradient3  );	
    	 
    	
    	// The old file's first value is read here, before the save overwrites it, so it carries
    	// over into the new content.
    	File originalControlFile = getSchemeFile(theme);
    	String cf = readFirstValue( originalControlFile );		
     	item.put( unnamed.h.k(""), cf  );					
     	
     	
    	// Each key in item is replaced in the template by its computed colour.
    	String myContent = TGlob.replaceToken (template, item, unnamed.h.k(""));
 
    	// Save the new color-scheme file to the data directory
    	TGlob.saveToFile( originalControlFile, myContent );

    	// Also keep a copy in the config path for this theme
    	if (theme.equalsIgnoreCase( "" ))
    	{
    		// The copy keeps the data file's name but goes into the config path.
    		File controlFileCopy = new File (AppConfig.getConfigPath(), originalControlFile.getName());
        	FileInfoTool.createDefault().copyFile( originalControlFile, controlFileCopy);
    	}

    	return true;
	}
	
	private File getSchemeFile( String theme )
	{
		// The scheme file name is the theme name plus a fixed suffix, always inside the data
		// directory.
		return new File (getDataDirectory(), theme + unnamed.h.k(""));
	}
	
	/**
	 * Copies the settings files found in the config folder over to the data
	 * directory.
	 */
 	public void migrateConfigFiles ()
	{
		try
		{
			// if file is in config folder, copy it to the data folder
				String fileName = unnamed.h.k("");
				// A missing source file is simply skipped; one try block covers both copies, so a
				// failure on the first also skips the second and is only logged.
				File configFile = new File (AppConfig.getConfigPath(), fileName);
				
				if (configFile.exists())
				{			
		           	File myFile2 = new File( getDataDirectory(), fileName );	    		
		           	FileInfoTool.createDefault().copyFile( configFile, myFile2 );
				}		
				
				configFile = new File (AppConfig.getConfigPath(), unnamed.h.k(""));

				if (configFile.exists())
				{			
					File myFile2 = new File( getDataDirectory(), unnamed.h.k("")  );		
		           	FileInfoTool.createDefault().copyFile( configFile, myFile2 );
				}					
		}
		catch (Throwable tt)
		{
			LoggingFW.log (40000, this, unnamed.h.k("") + tt.getMessage());
		}	
	}
}
