/*
 * Builds the kind of label tree that EffectiveTldLookup decodes. main downloads the suffix list,
 * splits each kept line into labels and hands them to insertSuffix, which threads them into nested
 * HashMaps from the last label inward. The finished map is written with XMLEncoder to a file in
 * the TempFileManager base directory.
 */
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
import java.util.List;

class TldTreeBuilder {

   // An anchored label gets a marker child and ends the branch.
   private static void insertSuffix(HashMap<String, HashMap> tree, LinkedList<String> labels) {
      // removeLast throws on an empty list, so callers must pass at least one label.
      final String removedLabel = labels.removeLast();
      
      boolean hasAnchor = false;
      String label = removedLabel;
      if (label.startsWith(StringDecoder.decode(""))) {
         hasAnchor = true;
         // The first character is dropped so the key is stored without the anchor prefix.
         label = label.substring(1);
      }

      HashMap<String, HashMap> node = tree.get(label);
      // An existing node is reused, so the marker is added only when an anchored label creates its
      // node.
      if (node == null) {
         node = new HashMap<String, HashMap>();
         if (hasAnchor)
            node.put(StringDecoder.decode(""), new HashMap(0));
         tree.put(label, node);
      }
      
      // Example: the labels [x, y] create y mapped to an empty map, then recurse with [x], which
      // creates x under it; the list is now empty, so the recursion stops.
      if (!hasAnchor && labels.size() > 0)
         insertSuffix(node, labels);
   }

   public static void main(String[] args) throws Exception {
        final String DATA_FILE = StringDecoder.decode("");
        final String SOURCE = StringDecoder.decode("");
        
   // Fetch the suffix list, build the label tree and
   // write it as XML to the base directory.
   //
   
        HttpClient client = new HttpClient();
        String content = client.fetchWithCharset(SOURCE, Charset.forName(""));
           
        BufferedReader f = new BufferedReader(new StringReader(content));
        String c;
        HashMap<String, HashMap> tree = new HashMap<String, HashMap>();
        while ((c = f.readLine()) != null) {
           if (c.startsWith(""))
              continue;
           
           if (c.isEmpty())
              continue;
           
           List<String> slist = Arrays.asList(c.split(StringDecoder.decode("")));
           LinkedList<String> labels = new LinkedList<String>(slist);
           insertSuffix(tree, labels);
        }
        
        f.close();
      
        File dataFile = new File(TempFileManager.getInstance().getBaseDirectory(), DATA_FILE);
        FileOutputStream fout = new FileOutputStream(dataFile);
        BufferedOutputStream fbuf = new BufferedOutputStream (fout);
        XMLEncoder encoder = new XMLEncoder (fbuf);
        encoder.writeObject(tree);
        // Closing the encoder writes the remaining XML and closes the buffered file stream beneath
        // it.
        encoder.close();
        
        System.out.println(StringDecoder.decode("") + dataFile);
        System.out.println(StringDecoder.decode(""));
   }
}
