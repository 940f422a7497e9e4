/*
 * Exercises SearchRunner.transform with the test itself as the Replacer. For each of four sample
 * files, runReplacementCheck reads the file, transforms it and writes the result beside the
 * source. It then asserts that the output contains replacement. apply and revert share one
 * implementation, replaceMarker, so both directions make the same substitution.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileHelper;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ReplacementTest extends TestCase implements Replacer {
	String replacement = "";
	String marker = "";

	public void testReplacements() {
		
		File content;
		content = new File ( StringDecoder.decode("") , StringDecoder.decode("")  ) ;
		runReplacementCheck ( content );
		content = new File ( StringDecoder.decode("") , StringDecoder.decode("")  ) ;
		runReplacementCheck ( content );
		content = new File ( StringDecoder.decode("") , StringDecoder.decode("")  ) ;
		runReplacementCheck ( content );
		content = new File ( StringDecoder.decode("") , StringDecoder.decode("")  ) ;
		runReplacementCheck ( content );
	}
	
	@Override
	public String apply(String content) {
		return replaceMarker(content);
	}

	private String replaceMarker(String content) {
		if ( content.indexOf ( marker ) >= 0) {
			// replaceAll treats marker as a regular expression and replacement as a replacement
			// string, in which $ and backslash are special.
			return content.replaceAll(marker, replacement);
		}
		// Returns null rather than the unchanged content when the marker is absent.
		return null;
	}
	
	@Override
	public String revert(String content) {
		return replaceMarker(content);
	}

	private void runReplacementCheck( File file ) {
		// Any earlier output file is removed first, so a stale result cannot linger.
		File dest = new File ( file.getAbsolutePath() + StringDecoder.decode("") );
		if ( dest.exists() ) {
			dest.delete();
		}
		SearchRunner r = new SearchRunner (  );
		try {
			byte[] buff;
			// The third argument is passed as null, and the returned bytes must be non-null.
			assertNotNull(  buff = r.transform( FileHelper.readFile(file), this, null ));
			// Decoded with the platform default charset.
			String str = new String (buff );
			FileHelper.writeFile ( dest, buff );
			assertTrue( str.indexOf ( replacement ) >=0 );
			// Reached only when the assertion passes; on failure the written file remains for
			// inspection.
			dest.delete();
		} catch (IOException e) {
			// An IOException is printed, not reported as a test failure.
			e.printStackTrace();
		}	
	}
		
}
