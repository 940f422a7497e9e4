/*
 * Downloads a text rule list over HTTP, merges each rule's labels into one tree of nested HashMaps
 * with the rightmost label at the root, and writes that tree with XMLEncoder to a file in the
 * temporary directory. The result has the nested-map shape that PublicSuffixList decodes with
 * XMLDecoder.
 */
package com.velronia.commons.publicsuffix;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.TempFileManager2;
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
import java.util.List;

class SuffixTableBuilder {

    /**
     * Consumes path from its end, so labels x, y, z become root key z, then y, then x. An existing
     * child is reused, so rules that share a suffix share nodes and a repeated rule adds nothing.
     * Path must be non-empty, or removeLast throws.
     */
    private static void addPath(HashMap<String, HashMap> current, LinkedList<String> path) {
        String node = path.removeLast();
        boolean optionalLevel = false;
        if (node.startsWith(StringDecoder.decode(""))) {
            optionalLevel = true;
            node = node.substring(1);
        }
        HashMap child = current.get(node);
        if (child == null) {
            child = new HashMap();
            // A marked label gets the same marker key that matchSuffix looks up, mapped to an
            // empty map, and the recursion below stops at that level.
            if (optionalLevel) {
                child.put(StringDecoder.decode(""), new HashMap(0));
            }
            current.put(node, child);
        }
        if (!optionalLevel && path.size() > 0) {
            addPath(child, path);
        }
    }

    public static void main(String[] args) throws Exception {
        BufferedReader buf = null;
        String line;
        HttpClient client;
        StringDecoder.decode("");
        String suffixListURL = StringDecoder.decode("");
        String suffixesWithrules = null;
        client = new HttpClient();
        suffixesWithrules = client.fetchWithCharset(suffixListURL, Charset.forName(""));
        buf = new BufferedReader(new StringReader(suffixesWithrules));

        HashMap<String, HashMap> hashmap = new HashMap<String, HashMap>();
        while ((line = buf.readLine()) != null) {
            // Each remaining line is a single rule.
            if (line.startsWith("")) {
                continue;
            }
            if (line.isEmpty()) {
                continue;
            }

            List<String> parts = Arrays.asList(line.split(StringDecoder.decode("")));
            LinkedList<String> path = new LinkedList<String>(parts);
            addPath(hashmap, path);
        }
        buf.close();

        File outputFile = new File(TempFileManager2.getInstance().getTempDir(), StringDecoder.decode(""));
        FileOutputStream fos = new FileOutputStream(outputFile);
        XMLEncoder xmlEncoder = new XMLEncoder(new BufferedOutputStream(fos));
        xmlEncoder.writeObject(hashmap);
        // Closing flushes the buffered XML, so skipping it can leave the output file incomplete.
        xmlEncoder.close();

        System.out.println(StringDecoder.decode("") + outputFile);
        System.out.println(StringDecoder.decode(""));

    }

}
