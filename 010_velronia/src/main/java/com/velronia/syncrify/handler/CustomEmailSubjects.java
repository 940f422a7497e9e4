/*
 * Shows and updates three notification subjects stored in AppConfig under the keys CesSuccess,
 * CesSuccessWithErrors and CesFailure. A caller with authorization level 0 gets the current
 * subjects as an XML document and nothing is changed. Any other caller may submit any of the three
 * subjects. Each one sent is stored, and the config is saved once if at least one was stored. The
 * page is then built from the stored values.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.config.ConfigBuilder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Shows and updates the custom subjects of notification e-mails.
 */
public class CustomEmailSubjects extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		// Level 0 callers get the XML export and never reach the update code below.
		if (getAuthorizationLevel() == 0) 
		{
			exportSubjectsXml();
			return;
		}

		boolean modified = false;
		String successSubject = request.getParameter(StringDecoder.decode(""));
		String successWithErrorSubject = request.getParameter(StringDecoder.decode(""));
		String failureSubject = request.getParameter(StringDecoder.decode(""));

		try {
			// A parameter that was not sent leaves its stored value unchanged.
			if (successSubject != null) {
				// A false result from setConfigValue makes the code add the key as a new value;
				// modified is set only if neither call throws.
				if( AppConfig.getInstance().setConfigValue("CesSuccess", successSubject)==false)
					AppConfig.getInstance().addConfigValue("CesSuccess", successSubject, (short) 1);
				modified = true;
			}
		} catch (InvalidInputException e) {
			LoggingFW.log( 40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

		// Each subject has its own try, so invalid input in one does not stop the others from
		// being stored.
		try {
			if (successWithErrorSubject != null) {
				if( AppConfig.getInstance().setConfigValue("CesSuccessWithErrors", successWithErrorSubject)==false)
					AppConfig.getInstance().addConfigValue("CesSuccessWithErrors", successWithErrorSubject, (short) 1);
				modified = true;
			}
		} catch (InvalidInputException e) {
			LoggingFW.log( 40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

		try {
			if (failureSubject != null) {
				if( AppConfig.getInstance().setConfigValue("CesFailure", failureSubject)==false)
					AppConfig.getInstance().addConfigValue("CesFailure", failureSubject, (short) 1);
				modified = true;
			}
		} catch (InvalidInputException e) {
			LoggingFW.log( 40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

		// The config is written once for all changes, and not at all when nothing was stored.
		if (modified)
			AppConfig.getInstance().saveConfig();

		// Values are read back from AppConfig, so the page shows what is stored, including
		// subjects that were not submitted.
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("CesSuccess"));
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("CesSuccessWithErrors"));
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("CesFailure"));

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void exportSubjectsXml() {
		ConfigBuilder cBuilder = new ConfigBuilder(StringDecoder.decode(""));
		cBuilder.addElement(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("CesSuccess"));
		cBuilder.addElement(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("CesSuccessWithErrors"));
		cBuilder.addElement(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("CesFailure"));

		try {
			// If writing fails, the IOException is only logged; nothing else is sent from this
			// method.
			displayXML(cBuilder.toXmlString(), "UTF-8");
		} catch (IOException e) {
			LoggingFW.log( 40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}
}
