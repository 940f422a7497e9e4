/*
 * Resolves a host name to its registrable part using a label tree decoded from a bundled XML
 * resource. getInstance creates one shared instance, and its constructor loads the tree and sets
 * loaded only on success, so after a failed load every lookup returns null. getRegistrableDomain
 * splits the lowercased name, and matchSuffix consumes the labels from the end, going down one
 * tree level per label.
 */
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
import java.util.List;

/**
 * 
 * This class looks up names in the bundled list of Effective_TLDs.
 * 
 */
public class EffectiveTldLookup {

   /**
    * Nested maps keyed by label; each value is the child level for the next label to the left.
    */
   private HashMap<String, HashMap> tldTree;
   
   private static final String RESOURCE_PATH = "/com/velronia/commons/etld/effectiveTLDs.xml";
   
   private static EffectiveTldLookup instance = null;

   private boolean loaded;
   
   public void setLoaded(boolean isLoaded) {
      this.loaded = isLoaded;
   }

   private EffectiveTldLookup() {
      try {
         loadTldTree();
      } catch (IOException e) {
         LoggingFW.log(40000, this, StringDecoder.decode(""));
      }
   }
   
   public static void main(String[] args) throws Exception {
      if (args.length < 1) {
         System.err.println(StringDecoder.decode(""));
         return;
      }
      EffectiveTldLookup fetcher = new EffectiveTldLookup();
      System.out.println(fetcher.getRegistrableDomain(args[0]));
}



   public boolean isLoaded() {
      return this.loaded;
   }

   public String getRegistrableDomain(String domainName) {
      if (!loaded) {
         return null;
      }
      domainName = domainName.toLowerCase();
      final List<String> slist = Arrays.asList(domainName.split(StringDecoder.decode("")));
      // Copied into a LinkedList because the fixed-size list from Arrays.asList does not support
      // removeLast.
      final LinkedList<String> labels = new LinkedList<String>(slist);
      return matchSuffix(labels, tldTree);
   }

   /*
    * Walks the tree from the last label towards the first one; returns null
    * when no label is left beyond a listed suffix.
    */
   private String matchSuffix(LinkedList<String> labels, HashMap<String, HashMap> tree) {
      if (labels.size() == 0)
         return null;

      final String removedLabel = labels.removeLast();
      if (tree.get(StringDecoder.decode("")) != null)
         return "";

      String retr = null;
      // Example: with a tree holding only c mapped to an empty map, the labels [a, b, c] remove c
      // and descend, then remove b, which has no child there and is returned, giving b, the
      // separator, then c.
      if (tree.get(removedLabel) != null) {
         retr = matchSuffix(labels, tree.get(removedLabel));
      } else if (tree.get(StringDecoder.decode("")) != null) {
         retr = matchSuffix(labels, tree.get(StringDecoder.decode("")));
      } else
         return removedLabel;
      
      // A null from a deeper level means the labels ran out, so the whole lookup fails rather than
      // returning a partial name.
      if (retr == null) {
         return null;
      } else if (retr.equals(""))
         return removedLabel;
      else
         return retr + StringDecoder.decode("") + removedLabel;
   }   
   
   private void loadTldTree() throws IOException {
      try {      
         URL url = getClass().getResource(RESOURCE_PATH);
         InputStream inputStream = url.openStream();

         XMLDecoder decoder = new XMLDecoder (new BufferedInputStream(inputStream)); 
         this.tldTree = (HashMap<String, HashMap>)decoder.readObject();          
         // Set only after readObject returns, so any failure in opening or decoding leaves loaded
         // false.
         this.loaded = true;
      } catch (Throwable t) {
         LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
      } 
   }
   
   public static EffectiveTldLookup getInstance() {
      if (instance == null)
         instance = new EffectiveTldLookup();
      
      return instance;
   }
   
}
