/*
 * Reads exclusion entries from XML, either from text given to the constructor or from a fixed file
 * in the static config folder, and exposes them as DialogOptions. loadExclusions reads the whole
 * file into a string and passes it to parseExclusions, which replaces the list with one entry per
 * child element of the DynamicExclusions node. Each entry takes its mode from AdditionalDepth,
 * defaulting to 1, and its title from SelFilter. getExclusions hands back an empty list, not null,
 * before anything has been parsed.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class ExclusionConfig extends XmlConfigFile {

	// =================================================================================
	// CONSTANTS
	// =================================================================================

    private static final String DYNAMIC_EXCLUSIONS = "DynamicExclusions";
    private static final String SEL_FILTER = "SelFilter";
    private static final String ADDITIONAL_DEPTH = "AdditionalDepth";

    private static final String EMPTY = "";
	// =================================================================================
	// DATA MEMBERS
	// =================================================================================

    private List<DialogOptions> exclusions;


	// =================================================================================
	// UTILITY METHODS
	// =================================================================================

    public String loadExclusions() {
        String json = EMPTY ;
        File file = getConfigFile();

        if ( !file.exists()) {
            return json;
        }
        else {
            try {

                // Parsing runs only after the whole file has been read, so a read failure skips
                // it.
                json = CommonUtil.readFileToString(file);
                parseExclusions(json);

            } catch (IOException e) {
                LoggingFW.log(40000, this, StringDecoder.xorDecode("") + file + StringDecoder.xorDecode("") + e.getMessage());
            }

            return json;
        }
    }

    public List<DialogOptions> getExclusions() {
        // Created lazily so callers can iterate without a null check.
        if ( exclusions == null ){
            exclusions = new ArrayList<DialogOptions>();
        }
        return exclusions;
    }

    private void parseExclusions( String s ) {

        InputStream is = CommonUtil.toInputStream(s);
        // Reset before parsing, so text that fails to parse leaves an empty list rather than the
        // old entries.
        exclusions = new ArrayList<DialogOptions>();
        NodeList children;
        int i;

        if (readConfig(is)) {
            // The 4 is passed to goDeepAndGetElementNode as its limit when looking for the
            // DynamicExclusions node; a null result leaves the list empty.
            Node node = goDeepAndGetElementNode( DYNAMIC_EXCLUSIONS, 4);
            if ( node != null ){
                children = node.getChildNodes();

                for(i=0; i< children.getLength(); i++ ){
                    Node child = children.item(i);
                    // Skips text and whitespace nodes between the child elements.
                    if ( child.getNodeType() == Node.ELEMENT_NODE ){
                        DialogOptions dialogOptions = new DialogOptions();
                        dialogOptions.setMessage(getEmbeddedNodeValue(child, EMPTY, EMPTY));
                        dialogOptions.setMode( getEmbeddedNodeValueInt(child, ADDITIONAL_DEPTH,1));
                        dialogOptions.setTitle( getEmbeddedNodeValue(child, SEL_FILTER));
                        exclusions.add(dialogOptions);
                    }
                }
            }
        }

        // The stream is closed whether or not parsing succeeded, and a failure to close is
        // ignored.
        try{
            is.close();
        }
        catch( IOException e ){
            // Do Nothing
        }
    }

    // =================================================================================
	// Constructor
	// =================================================================================

    public ExclusionConfig(String s) {
        super();
        // Parses the given text only; no file is read.
        parseExclusions(s);
    }

    private File getConfigFile(){
        return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));
    }

    public ExclusionConfig(boolean ignored) {
        super();
        // Reads and parses the config file at construction.
        loadExclusions();
    }

}
