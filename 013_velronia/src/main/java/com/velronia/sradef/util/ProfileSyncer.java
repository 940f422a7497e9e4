/*
 * Copies files out of the ROOT web application into a per-profile folder named after the ExSITE
 * folder name. The config/sync.dat entries decide which files are copied and whether existing
 * copies are replaced.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.Tokenizer;
import com.velronia.sradef.db.ExSITE;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class ProfileSyncer
{
	public final void syncProfiles(ExSITE parameters) throws IOException
	{
		String source = parameters.getFolderName();
		// A trailing slash is added so entry paths join directly, e.g. folder "alpha" gives
		// htdocs/webapps/ROOT/profiles/alpha/.
		if( !source.endsWith("/") ){ source = source + "/"; }
		
		File file;
		
		String destination = "htdocs/webapps/ROOT/";
		String profiles = "htdocs/webapps/ROOT/profiles/" + source;
		file = new File(profiles);
		if( !file.exists() ){ file.mkdirs(); }
		
		
		
		// Load the contents of sync.dat file. Each line holds: source|destination|overwrite
		ArrayList lines = new ArrayList(20);
		TimeFormatter.readLines(lines, new File("config/sync.dat"));
		
		for(int i=0; i<lines.size(); i++)
		{
			Tokenizer parts = new Tokenizer((String) lines.get(i), "|");
			
			// Extract token from the current line
			if( parts.countTokens()!=3 ){ 
				// Lines without exactly three "|"-separated tokens are skipped.
				continue; 
			}
			File source1 = new File(destination + parts.getToken(0));
			File dest1 = new File(profiles + parts.getToken(1));
			// parseBoolean is true only for "true" in any case; any other text keeps an existing
			// file.
			boolean overwrite = Boolean.parseBoolean(parts.getToken(2));
			
			// Net effect: copy when the destination is missing, or when it exists and overwrite is
			// set.
			if( dest1.exists() && overwrite )
			{
				TimeFormatter.copyFile(source1, dest1);
			}
			
			else if( !dest1.exists() )
			{
				TimeFormatter.copyFile(source1, dest1);
			}

		}
	}
}
