package com.velronia.commons.etld;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Computes the registered domain name of a host from a tree of effective TLD rules.
 */
public class EffectiveTldLookup {

	/*
		The host name is split into labels and walked from the last label inwards through
		the nested rule maps; each level either matches the label exactly, falls back to a
		marker entry, or ends the lookup.
	 */

	/* The rule tree, loaded from the bundled XML resource. */
	private HashMap<String, HashMap> ruleTree;
	private static EffectiveTldLookup instance = null;
	private static final String RULES_RESOURCE = "/com/velronia/commons/etld/effectiveTLDs.xml";

	private boolean loaded = false;
	public boolean isLoaded() { return this.loaded; }

	/**
	 * Resolve the domain for the given label list and tree.  This is recursively processed 
	 * from the root.
	 * @param pLabels The labels to be resolved (this will start removing the last from the list 
	 * and hence reduce the list).
	 * @param pMap The mapping of labels to rule tree objects.
	 * @return The resolved domain.
	 */
	private String resolveDomain( LinkedList<String> pLabels, HashMap<String, HashMap> pMap ) {
	
		/* no labels left to resolve */
		if ( pLabels.size() == 0 ) return null;
		
		final String literal = pLabels.removeLast();
		HashMap<String, HashMap> sub = null;
	
		/* a marker entry at this level ends the match */
		if ( pMap.get( StringDecoder.xorDecode( "" ) ) != null ) {
	
			return "";
	
		} else if ( ( sub = pMap.get( literal ) ) != null ) {
	
			/* exact label found */
			final String result = resolveDomain( pLabels, sub );
			if ( result == null ) {
				return null;
			} else if ( result.equals( "" ) ) {
				/* if the result is empty, the label itself is the longest suffix this rule knows about */
				return literal;
			} else {
				/* append label to result */
				return result + StringDecoder.xorDecode( "" ) + literal;
			}
	
		} else if ( ( sub = pMap.get( StringDecoder.xorDecode( "" ) ) ) != null ) {
	
			/* fallback entry at this level, used when no exact label matches */
			final String result = resolveDomain( pLabels, sub );
			if ( result == null ) {
				return null;
			} else if ( result.equals( "" ) ) {
				/* if the result is empty, the label itself is the longest suffix this rule knows about */
				return literal;
			} else {
				/* append label to result */
				return result + StringDecoder.xorDecode( "" ) + literal;
			}
	
		} else {
			/* no rule at this level, the label itself is returned */
			return literal;
		}
		
	}

	/**
	 * Get an instance of the object.  This will load the rules from the 
	 * bundled resource.  This is an expensive lookup.
	 * @return An instance of the object.
	 */
	public static EffectiveTldLookup getInstance() {
		if ( instance == null ) {
			instance = new EffectiveTldLookup();
		}
		return instance;
	}

	/**
	 * Acquire the registerable domain.
	 * @param pFQDN The fully qualified domain name.
	 * @return The registerable domain.
	 */
	public String getRegistrableDomain( String pFQDN ) {
		if ( !loaded ) return null;
		pFQDN = pFQDN.toLowerCase();
		final LinkedList<String> labels = new LinkedList<String>( Arrays.asList( pFQDN.split( StringDecoder.xorDecode( "" ) ) ) );
		return resolveDomain( labels, ruleTree );
	}

	/**
	 * Load all of the rules from the resource file.
	 */
	@SuppressWarnings("unchecked")
	private void loadRules() throws IOException {
		try {
			/* deserialize the rule tree from the bundled resource */
			URL url = getClass().getResource( RULES_RESOURCE );
			InputStream is = url.openStream();
			ruleTree = (HashMap<String, HashMap>) new XMLDecoder( new BufferedInputStream( is ) ).readObject();
			loaded = true;
		} catch ( Throwable ex ) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode( "" ) + ex.getMessage() );
		}

	}

	/**
	 * Main test routine.
	 * @param pArgs The domain names.  The first is assumed to be a fully qualified domain 
	 * name and is considered to be the domain by which the registered domain shall be 
	 * computed.  All others will be ignored.
	 */
	public static void main( String[] pArgs ) 
	throws Exception {
		if ( pArgs.length < 1 ) {
			System.err.println( StringDecoder.xorDecode( "" ) );
			return;
		}
		EffectiveTldLookup uniqueDomain = new EffectiveTldLookup();
		System.out.println( uniqueDomain.getRegistrableDomain( pArgs[ 0 ] ) );
	}
	
	private EffectiveTldLookup() {
		try {
			loadRules();
		} catch ( IOException ioe ) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode( "" ) );
		}
	}

	public void setLoaded( boolean pLoaded ) {
		loaded = pLoaded;
	}
}
