/*
 * Reads and edits three custom e-mail subjects kept in AppConfig under CesSuccess,
 * CesSuccessWithErrors and CesFailure. A caller whose authorization level is 0 only receives the
 * current values as UTF-8 XML. Any other caller may send new values, which are written to the
 * configuration and saved once before the editing JSP shows the stored values.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * The handler for editing custom e-mail subjects: success, failure and success
 * with errors.
 */
public class CustomEmailSubjects extends SyncrifyHandler {

    /**
     * Writes one text element per subject, in the order success, success with errors, failure. An
     * IOException while sending the XML is only logged, so the response may be left incomplete.
     */
    private void renderSubjectsXml() {
        XmlWriter writer = new XmlWriter(StringDecoder.XOR(""));
        String tagName = StringDecoder.XOR("");
        writer.addTextElement(tagName, AppConfig.getInstance().getStringValue("CesSuccess"));
        tagName = StringDecoder.XOR("");
        writer.addTextElement(tagName, AppConfig.getInstance().getStringValue("CesSuccessWithErrors"));
        tagName = StringDecoder.XOR("");
        writer.addTextElement(tagName, AppConfig.getInstance().getStringValue("CesFailure"));

        try {
            displayXML(writer.toXmlString(), "UTF-8");
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.XOR("") + e.getMessage());
        }
    }

    @Override
    protected void dealWithIt() {
        // Level 0 ends after the XML response, so such callers never reach the code that writes
        // values.
        int authorizationLevel = getAuthorizationLevel();
        if (authorizationLevel == 0) {
            renderSubjectsXml();
            return;
        }
        String success = request.getParameter(StringDecoder.XOR(""));
        String successWideErrors = request.getParameter(StringDecoder.XOR(""));
        String failure = request.getParameter(StringDecoder.XOR(""));
        boolean saveConfig = false;
        // A null parameter leaves that subject unchanged. When setConfigValue returns false the
        // key is added instead, and a rejected value is logged without stopping the other two
        // subjects.
        if (success != null) {
            try {
                if (!AppConfig.getInstance().setConfigValue("CesSuccess", success)) {
                    AppConfig.getInstance().addConfigValue("CesSuccess", success, (short) 1);
                }
                saveConfig = true;
            } catch (InvalidInputException ex) {
                LoggingFW.log(40000, this, StringDecoder.XOR("") + ex.getMessage());
            }
        }
        if (successWideErrors != null) {
            try {
                if (!AppConfig.getInstance().setConfigValue("CesSuccessWithErrors", successWideErrors)) {
                    AppConfig.getInstance().addConfigValue("CesSuccessWithErrors", successWideErrors, (short) 1);
                }
                saveConfig = true;
            } catch (InvalidInputException ex) {
                LoggingFW.log(40000, this, StringDecoder.XOR("") + ex.getMessage());
            }
        }
        if (failure != null) {
            try {
                if (!AppConfig.getInstance().setConfigValue("CesFailure", failure)) {
                    AppConfig.getInstance().addConfigValue("CesFailure", failure, (short) 1);
                }
                saveConfig = true;
            } catch (InvalidInputException ex) {
                LoggingFW.log(40000, this, StringDecoder.XOR("") + ex.getMessage());
            }
        }
        // Saving happens once, and only if at least one subject was written. For example, a
        // request carrying only the success subject saves once, and one carrying none saves
        // nothing.
        if (saveConfig) {
            AppConfig.getInstance().saveConfig();
        }
        // The attributes are read back from AppConfig rather than from the request, so the page
        // shows what the configuration actually holds.
        request.setAttribute(StringDecoder.XOR(""), AppConfig.getInstance().getStringValue("CesSuccess"));
        request.setAttribute(StringDecoder.XOR(""), AppConfig.getInstance().getStringValue("CesSuccessWithErrors"));
        request.setAttribute(StringDecoder.XOR(""), AppConfig.getInstance().getStringValue("CesFailure"));
        addBreadcrum(new BreadcrumbHolder(StringDecoder.XOR(""), StringDecoder.XOR(""), StringDecoder.XOR("")), StringDecoder.XOR(""));
        dispatchToJsp(StringDecoder.XOR(""));
    }
}
