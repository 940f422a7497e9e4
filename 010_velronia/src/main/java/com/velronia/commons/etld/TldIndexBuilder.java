/*
 * Downloads a suffix rule list as text through HttpClient and turns it into a tree of nested
 * HashMaps. Each rule is split into labels and inserted from its rightmost label leftward. The
 * tree is written with XMLEncoder to a file in TempFileManager's base directory, and the file's
 * path is printed. EffectiveTldLookup reads this tree back with XMLDecoder.
 */
package com.velronia.commons.etld;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.TempFileManager;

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
import java.util.List;

class TldIndexBuilder {
  
	public static void main(String[] args) throws Exception {

		unnamed.G.L("");
		String urlStr = unnamed.G.L(""); //$NON-NLS-1$
		HttpClient client = new HttpClient();
		String sss = client.fetchWithCharset( urlStr, Charset.forName( ""));
		
		BufferedReader input = null;
		input = new BufferedReader(new StringReader(sss));

		String line;
		List<String> parts;
		HashMap<String, HashMap> root = new HashMap<String, HashMap>();

		while ((line = input.readLine()) != null) {
			if (line.startsWith( "")) { //$NON-NLS-1$
				continue;
			}
			// Blank lines carry no rule.
			if (line.isEmpty()) {
				continue;
			}
			// A LinkedList lets addSuffix consume labels from the right end with removeLast.
			parts = Arrays.asList(line.split(unnamed.G.L(""))); //$NON-NLS-1$
			LinkedList<String> domainParts = new LinkedList<String>(parts);
			addSuffix(root, domainParts);
		}
		input.close();
		
		File file = new File(TempFileManager.getInstance().getBaseDirectory(), 
				unnamed.G.L("")); //$NON-NLS-1$
		FileOutputStream fos = new FileOutputStream(file);
		XMLEncoder xml = new XMLEncoder(new BufferedOutputStream( fos ));
		// The whole tree is written as one object, and closing the encoder flushes and closes the
		// file.
		xml.writeObject(root);
		xml.close();
		System.out.println(unnamed.G.L("") + file.toString() ); //$NON-NLS-1$
		System.out.println(unnamed.G.L("")); //$NON-NLS-1$

	}

	private static void addSuffix(HashMap<String, HashMap> root, LinkedList<String> domainParts) {
		// Each call consumes the rightmost label and descends one level. Rules that share a suffix
		// share the path from the root.
		String domainPart = domainParts.removeLast();
		boolean prefixed = false;

		// A label with the prefix loses its first character, and its new node gets a marker child.
		// Recursion stops there, so labels to its left are not added.
		if (domainPart.startsWith( unnamed.G.L(""))) { //$NON-NLS-1$
			prefixed = true;
			domainPart = domainPart.substring(1);
		}
		HashMap<String, HashMap> childRoot;
		// An existing node is reused. The marker entry is added only when the node is created
		// here.
		if ((childRoot = root.get(domainPart)) == null) {
			childRoot = new HashMap<String, HashMap>();
			if (prefixed) {
				childRoot.put( unnamed.G.L(""), new HashMap<String, HashMap>(0)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			root.put(domainPart, childRoot);
		}
		// Recursion ends when labels run out or the label was prefixed.
		if (prefixed == false && domainParts.size() > 0) {

			addSuffix(childRoot, domainParts);
		}
	}
}
