/*
 * Rewrites a key=value config file: each value goes through the translator, has non-ASCII
 * characters escaped, and the rebuilt text is printed. The target file comes from a property via
 * resolveConfigFile, and the text is written there only when a second property matches. Blank
 * lines, comment lines and lines without '=' are copied unchanged.
 */
package com.velronia.syncrify.tools2;

import com.velronia.commons.translation.Translator;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;

import unnamed.G;

public class ConfigRewriter {

	private static final String defaultKey = "";
	private static final String defaultValue = "";

	/**
	 * Maps the property value case-insensitively to a fixed file; with no match it returns null,
	 * and the later getAbsolutePath call throws inside rewriteConfigFile's try, so only the error
	 * message is printed.
	 */
	private File resolveConfigFile(String endodedPath){
		
		
		if( endodedPath.equalsIgnoreCase(defaultKey)){
			return new File(G.L(""));
		}

		if( endodedPath.equalsIgnoreCase("")){
			return new File(G.L(""));
		}

		if( endodedPath.equalsIgnoreCase("")){
			return new File(G.L(""));
		}

		if( endodedPath.equalsIgnoreCase("")){
			return new File(G.L(""));
		}

		if( endodedPath.equalsIgnoreCase("")){
			return new File(G.L(""));
			
		}
		
		if( endodedPath.equalsIgnoreCase("")){
			return new File(G.L(""));			
			
		}

		return null;
	}  	
	
	public static void main(String[] args) {
		System.out.println( G.L(""));
		System.out.println( G.L(""));
		System.out.println( G.L(""));
		System.out.println( G.L(""));
		
		new ConfigRewriter().rewriteConfigFile();
	}
	
	/**
	 * Reads the key-value entries of the config file, converts each value and
	 * writes the result to the file resolved from the configured setting.
	 */
	private void rewriteConfigFile() {
		File configFile = new File(G.L(""));
		// A missing file is only reported; the FileReader below then throws, and the catch block
		// prints the message.
		if( !configFile.exists() ){
			System.err.println( G.L("") + configFile.getAbsolutePath() + G.L(""));
		}
		
		String endodedPath = FileUtil.getProperty(G.L(""), defaultValue);
		if( endodedPath == null || endodedPath.equalsIgnoreCase(G.L(""))){
			System.out.println( G.L(""));
			return;

		}
		
		File tmpFile = resolveConfigFile(endodedPath);
		
		Translator translator = new Translator();
				
		try{
			String lineSeparator = "\r\n";
			
			StringBuffer sb = new StringBuffer();
			

			LineNumberReader lrdr = new LineNumberReader(new FileReader(configFile));
			String line;
			int equalsAt ;
			String sKey ;
			String sValue;
			while ( (line = lrdr.readLine()) != null){
				// Copy empty lines, comments and lines without '=' as they are
				
				equalsAt = line.indexOf('=');
				if( line.trim().length() == 0 ||line.startsWith( G.L("") ) || equalsAt == -1){
					sb.append( line + lineSeparator);
					continue;
				}
	
				// Splits at the first '=', so "a = b=c" gives key "a" and value "b=c".
				sKey = line.substring(0, equalsAt).trim();			
				sValue = line.substring(equalsAt+1).trim();
				
				sValue = translator.translate(sValue);

				sValue= translator.requestTranslation(sValue, endodedPath, true);
				
				// Replace Unicode characters with "escapes"
				sValue= escapeNonAscii(sValue);

				sValue= translator.translateBatch(sValue);
				
				// Store the entry
				sb.append(sKey + G.L("") + sValue + lineSeparator);
			}
			
			lrdr.close();
			System.out.println(sb.toString());
			System.out.println( G.L("") + tmpFile.getAbsolutePath());
			// Without the matching property the run only prints the result.
			if( FileUtil.getProperty(G.L(""), G.L("")).equals( G.L(""))) {
				FileUtil.writeFileBytes(tmpFile, sb.toString().getBytes());
			}						
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		System.out.println( G.L(""));
	}
	
	/**
	 * Characters below 127 are copied; others, including 127, become a prefix plus four
	 * zero-padded lowercase hex digits of the UTF-16 unit, so 'é' (0xE9) ends in "00e9".
	 */
	private String escapeNonAscii(String inputText ){
		StringBuffer sb = new StringBuffer(inputText.length() + 100);
		char ci[] = inputText.toCharArray();
		for( int i = 0 ; i < ci.length ; i++){
			if( ci[i] < 127){
				sb.append(ci[i]);
			} else {
				sb.append(G.L("")).append(FileUtil.padLeft(Integer.toHexString(ci[i]), 4, '0'));
			}
		}
		
		return sb.toString();
	}
}
