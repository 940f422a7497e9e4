package com.velronia.etld;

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
* Effective Top Level Domain class. This class is useful when one needs to
* determine the "public" domain that a host belongs to. <p/>
* The rules are a tree of nested maps keyed by domain labels, walked from the
* last label of the host towards the first.
*/
public class EffectiveTld {

  // Class path location of the XML holding the rules
  private static final String RESOURCE_PATH = "/com/velronia/commons/etld/effectiveTLDs.xml";

  /*
   * This class uses a static instance to keep only one instance of the tldList    */
  private static EffectiveTld instance = null;

  /*
   * In instance of this object, the rules are cached after they are read from
   * the XML file.    */
  private HashMap<String, HashMap> rules;

  /*
   * Whether or not the rules have been fully loaded    */
  private boolean loaded;

  public boolean isLoaded() {
    return loaded;
  }

  ;

  /**
* We'll use a singleton pattern here so that the rules are only loaded
* once.    */
  private EffectiveTld() {
    /*
* At this point we only want to load the TLD rules from the XML file into
* the rules hash map. */
    try {
      loadRules();
    } catch (IOException ex) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
    }
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  /**
* Returns the registrable domain name of the given host name, or null if
* the rules are not loaded or the host yields no domain.
* 
* @param host
* @return
*/
  public String getRegistrableDomain(String host) {
    if (!loaded) {
      return null;
    }

    host = host.toLowerCase();

    String[] parts = host.split(StringDecoder.decode(""));
    return matchSuffix(new LinkedList(Arrays.asList(parts)), rules);
  }

  /**
* This method loads the rules cached in the XML resource. Any failure is
* logged and leaves the rules unloaded.
* 
* @throws IOException
*/
  private void loadRules() throws IOException {
    try {
      /*
* Load the rules from the XML resource on the class path. */
      URL u = getClass().getResource(RESOURCE_PATH);
      InputStream in = u.openStream();
      XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(in));
      rules = (HashMap) decoder.readObject();
      loaded = true;

    } catch (Throwable t) {
      LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
          .append(t.getMessage()).toString());
    }
  }


  /**
* Command line test: prints the registrable domain of the host given as the
* first argument.
* 
* @param args
* @throws Exception
*/
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println(StringDecoder.decode(""));
      return;
    }

    EffectiveTld etld = new EffectiveTld();
    System.out.println(etld.getRegistrableDomain(args[0]));
    return;
  }

  /**
* Given the rules, will match the rule and return the portion of the host
* that matched the requested level.
* 
* @return
*/
  private String matchSuffix(LinkedList<String> hostParts,
                             HashMap<String, HashMap> rules) {
    if (hostParts.size() == 0) {
      return null;
    }

    String hostLabel = hostParts.removeLast();
    String returnValue = null;

    /*
* A marker entry at this level ends the match with an empty result. */
    HashMap next_rules;
    if ((next_rules = rules.get(StringDecoder.decode(""))) != null) {
      return "";
    }

    String ret;
    if ((next_rules = rules.get(hostLabel)) != null) {
      ret = matchSuffix(hostParts, next_rules);
    } else if ((next_rules = rules.get(StringDecoder.decode(""))) != null) {
      ret = matchSuffix(hostParts, next_rules);

    } else {
      /*
* No rule continues at this level; this label is the result. */
      return hostLabel;
    }

    if (ret == null) {
      /*
* the lower level didn't find a match, pass it on to parent */
      returnValue = null;

      /*
* the lower level returned an empty string */
    } else if (ret.equals("")) {
      returnValue = hostLabel;

    } else {
      /*
* join the lower level result with the current host label */
      returnValue = new StringBuilder().append(ret).append(StringDecoder.decode("")).append(hostLabel)
          .toString();

    }

    return returnValue;
  }

  public static EffectiveTld getInstance() {
    if (instance == null) {
      instance = new EffectiveTld();
    }
    return instance;
  }

}
