package com.velronia.commons.etld;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.TempFileManager;
import unnamed.StringDecoder;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Downloads the raw rule list and builds the serialized rule file that 
 * {@link EffectiveTldLookup} reads.
 */
class RuleFileBuilder {
	
    private static void insertRule( HashMap<String, HashMap> pMap, LinkedList<String> pLabels ) {
		
		final String label = pLabels.removeLast();
		HashMap<String, HashMap> sub;
		boolean prefixed = false;
		final boolean last;
		
		// the label for this rule is the last on the list
		String l;
		if ( label.startsWith( StringDecoder.xorDecode( "" ) ) ) {
			// prefixed entry, the first character is dropped
			l = label.substring( 1 );
			prefixed = true;
		} else {
			// exact entry
			l = label;
		}
		
		sub = pMap.get( l );
		
		// does the relevant sub-rule exist?
		if ( sub == null ) {
			sub = new HashMap<String, HashMap>();
			
			if ( prefixed ) {
				// insert the marker entry for a prefixed rule
				sub.put( StringDecoder.xorDecode( "" ), new HashMap<String, HashMap>( 0 ) );				
			}
			
			// save a reference to this new entry into the current map
			pMap.put( l, sub );
		}
		
		// do more labels exist?
		if ( prefixed ) {
			// a prefixed rule gets no inner rules
			last = true;
		} else {
			last = pLabels.size() <= 0;
		}

		if ( !last ) {
			// insert the remaining labels as sub-rules of this rule
			insertRule(sub, pLabels);					
		}
		
	}
	
	public static void main( String[] pArgs ) throws Exception {
		StringDecoder.xorDecode( "" );
		final String source = StringDecoder.xorDecode( "" );
		final HttpClient httpHelper = new HttpClient();
		final String content = httpHelper.fetchWithCharset( source, Charset.forName( "" ) );

		String incomingLine;
		final BufferedReader in = new BufferedReader( new StringReader( content ) );
		/* Create the rule tree */
		final HashMap<String, HashMap> ruleTree = new HashMap<String, HashMap>();
		
		/* We process every line, and look for a rule */
		while ( ( incomingLine = in.readLine() ) != null ) {
			if ( incomingLine.startsWith( "" ) ) continue;
			if ( incomingLine.isEmpty() ) continue; // ignore empty lines
			final LinkedList<String> labels = new LinkedList<String>( Arrays.asList( incomingLine.split( StringDecoder.xorDecode( "" ) ) ) );
			insertRule( ruleTree, labels );
		}
		
		in.close();

		final File xmlFile = new File( TempFileManager.getInstance().getBaseDirectory(), StringDecoder.xorDecode( "" ) );
		FileOutputStream fos = new FileOutputStream( xmlFile );
		final XMLEncoder xmlEncoder = new XMLEncoder( new BufferedOutputStream( fos ) );
		xmlEncoder.writeObject( ruleTree );
		xmlEncoder.close();
		
		System.out.println( StringDecoder.xorDecode( "" ) + xmlFile );
		System.out.println( StringDecoder.xorDecode( "" ) );
	}

}
