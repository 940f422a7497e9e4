package com.velronia.commons.publicsuffix;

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

public class PublicSuffixList {

    private static PublicSuffixList instance = null;
    
    private final static String RESOURCE_PATH = "/com/velronia/commons/etld/effectiveTLDs.xml";

    private HashMap<String, HashMap> rules;

    private boolean loaded;

    /**
     * Loads the serialized rule tree from the bundled resource.
     * 
     * @throws IOException
     */
    @SuppressWarnings("unchecked") 
    private void loadRules() throws IOException {
        try {
            URL fileURL = getClass().getResource(RESOURCE_PATH);
            InputStream input = fileURL.openStream();
            XMLDecoder xmlDecoder = new XMLDecoder(new BufferedInputStream(input));
            rules = (HashMap<String, HashMap>) xmlDecoder.readObject();
            loaded = true;
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Walks the rule tree from the last host label backwards.
     * 
     * @param parts host labels; consumed from the end
     * @param rules current level of the rule tree
     * @return the matched part, an empty string at a marked level, or null
     */
    private String matchSuffix(LinkedList<String> parts, HashMap<String, HashMap> rules) {
        if (parts.size() == 0) {
            return null;
        }
        String last = parts.removeLast();
        String result = null;

        if (rules.get(StringDecoder.decode("")) != null) {
            return "";
        }

        if (rules.get(last) != null) {
            result = matchSuffix(parts, rules.get(last));
        } else if (rules.get(StringDecoder.decode("")) != null) {
            result = matchSuffix(parts, rules.get(StringDecoder.decode("")));
        } else {
            return last;
        }
        if (result == null) {
            return null;
        }
        if (result.equals("")) {
            return last;
        }
        return result + "" + last;
    }

    /**
     * Given a host name, returns the domain part, excluding any subdomains.
     * <b>Note:</b> The method relies on an external caller to collect
     * the host. If there is a host format violation, or the URL protocol has not
     * been extracted prior to the call to this method, then the method might
     * just return null.
     * 
     * @param host
     * @return a clean domain or null if the domain could not be identified.
     */
    public String getDomain(String host) {
        if (!loaded) {
            return null;
        }
        host = host.toLowerCase();
        List<String> tmp = Arrays.asList(host.split(StringDecoder.decode("")));
        LinkedList<String> hostParts = new LinkedList<String>(tmp);
        String suffix = matchSuffix(hostParts, rules);
        if (suffix != null) {
            return suffix;
        }
        return null;
    }

    /**
     * @return Returns the loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * @param loaded The loaded to set.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * @return a database of public suffixes
     */
    public static PublicSuffixList getInstance() {
        if (instance == null) {
            instance = new PublicSuffixList();
        }
        return instance;
    }

    private PublicSuffixList() {
        try {
            loadRules();
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
        }
    }

    /**
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
    	if (args.length < 1) {
    		System.err.println(StringDecoder.decode(""));
    		return;
    	}
        PublicSuffixList suffix = new PublicSuffixList();
        System.out.println(suffix.getDomain(args[0]));

    }

}
