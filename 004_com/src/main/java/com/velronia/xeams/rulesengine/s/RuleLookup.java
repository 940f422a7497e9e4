package com.velronia.xeams.rulesengine.s;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Hashes;
import com.velronia.xeams.util.MailPart;

import java.util.Enumeration;

import unnamed.StringDecoder;

/**
 * Looks up the entry matching the digest of a mail part's body in the cached entry list.
 * 
 */
public class RuleLookup {

	/**
	 * Returns the entry matching the digest of the given part's body, or null if none matches.
	 * 
	 * @param mailPart
	 * @return
	 */
	public static RuleEntry loadEntryFor(MailPart mailPart) {
		RuleEntry result = null;
		result = findEntry(Hashes.toHex(Hashes.digestWithDefault(mailPart.getBody())));
		return result;
	}

	/**
	 * Looks up the cached entries for the given key, ignoring case.
	 * 
	 * @param value
	 * @return
	 */
	protected static RuleEntry findEntry(String value) {
		RuleEntry result = null;
		Enumeration en = null;
		for (en = FileEntryCache.getInstance().getEntries(); en.hasMoreElements();) {
			String str = (String) en.nextElement();
			
			//	Each entry holds a key followed by a space and a description
			String[] parts = str.split(" ");
			String key =  parts[0];
			
			String description = null;
			try {
				description = parts[1];
			}  catch (ArrayIndexOutOfBoundsException x) {
				description = StringDecoder.decode("");
			}
				
			if (key.equalsIgnoreCase(value)) {
				result = new RuleEntry(description, key);
				break;
			}
		}
		return result;
	}

	public static void main(String[] arr) {
		String sample = StringDecoder.decode("");
		System.out.println( sample.split(" ")[0] );
		System.out.println( sample.split(" ")[1] );
	}
	
	/**
	 * Returns the hash for the given file path.
	 * 
	 * @param filepath java.lang.String
	 * @return String
	 * @throws VelroniaException 
	 */
	protected static String decodeValue(String filepath) throws VelroniaException {
		return Hashes.hashFilePath(filepath);
	}	
}
