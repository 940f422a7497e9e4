package com.velronia.commons.etld;

import com.velronia.commons.util.logging.LoggingFW;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EffectiveTldLookup {

	private static EffectiveTldLookup instance = null;
	
	/**
	 * Classpath location of the suffix tree saved as XML by TldIndexBuilder.
	 */
	private static final String RESOURCE_PATH =  "/com/velronia/commons/etld/effectiveTLDs.xml";  
	private HashMap<String, HashMap> rules;
	private boolean loaded;

	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	private EffectiveTldLookup(){
		try{
			loadRules();
		}catch( IOException ioE ){
			LoggingFW.log( 40000, this, 
					unnamed.G.L("") );
		}
	}
	  


	/**
	 * Loads the suffix tree that was written with XMLEncoder from the
	 * bundled resource.
	 */
	private void loadRules() throws IOException{
		try {
			URL url = EffectiveTldLookup.class.getResource(RESOURCE_PATH);
			InputStream is = url.openStream();
			rules = (HashMap) (new XMLDecoder( new BufferedInputStream(is) )).readObject();
			loaded = true;
		}catch( Throwable th ){
			LoggingFW.log( 40000, this, unnamed.G.L("") + th.getMessage() );
		}
	}

	
	public static EffectiveTldLookup getInstance(){
		if( instance == null ){
			instance = new EffectiveTldLookup();
		}
		return instance;
	}

	
	/**
	 * Matches the host against the loaded suffix tree. Returns null when the
	 * rules are not loaded or the host cannot be matched.
	 */
	public String getRegistrableDomain(String host){
		if( !loaded ){
			return null;
		}
		host = host.toLowerCase();
		List<String> parts = Arrays.asList(host.split(unnamed.G.L("")));
		LinkedList<String> domainParts = new LinkedList<String>(parts);
		return matchSuffix(domainParts, rules);
	}

	private String matchSuffix(LinkedList<String> domainParts, HashMap<String, HashMap> node) {

		// If no more parts, then this can't be a match
		if (domainParts.size() == 0) {
			return null;
		}

		String foundMatch = null;
		String foundSuffix = null;

		String domainPart = (String) domainParts.removeLast();
		String terminalKey = unnamed.G.L("");
		String fallbackKey = unnamed.G.L("");

		if (node.get(terminalKey) != null) {
			return ""; //$NON-NLS-1$
		} else if (node.get(domainPart) != null) {
			foundSuffix = matchSuffix(domainParts, node.get(domainPart));
			foundMatch = foundSuffix;
		} else if( node.get(fallbackKey) != null ){
			foundSuffix = matchSuffix(domainParts, node.get(fallbackKey));
			foundMatch = foundSuffix;
		} else {		
			return domainPart;
		}

		if (foundMatch == null) {
			return null;
		} else if (foundSuffix.equals("")) { //$NON-NLS-1$
			return domainPart;
		} else {
			return foundSuffix + unnamed.G.L("") + domainPart; //$NON-NLS-1$
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println( unnamed.G.L("")); //$NON-NLS-1$
			return;
		}

		EffectiveTldLookup t =  new EffectiveTldLookup();
		System.out.println(t.getRegistrableDomain(args[0]));
	}
	
	public boolean isLoaded(){
		return this.loaded;
	}
	
}
