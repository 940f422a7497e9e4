package com.velronia.syncrify.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.syncrify.client.ExclusionConfig;

import unnamed.StringDecoder;

/*
 * Displays the XML loaded by ExclusionConfig, or a default document.
 */
public class FetchXmlHandler extends BaseRequestHandler {

    private String defaultXml() {
        return StringDecoder.xorDecode("");
    }//~

    @Override
    public boolean handle() {

        String sp = request.getParameter(StringDecoder.xorDecode(""));

        // Request condition indicates the command we are expected to execute.
        if (sp == null || sp.equals("") == false) {
            displayXML(defaultXml());
        } else {
            ExclusionConfig clc = new ExclusionConfig(true);
            String xml = clc.loadExclusions();

            if (xml.length() <= 0) {
                displayXML(defaultXml());
            } else {
                displayXML(xml);
            }
        }

        return true;

    }//~

}//~
