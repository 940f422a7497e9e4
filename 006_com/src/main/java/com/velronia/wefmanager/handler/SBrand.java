package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.BrandingManager;

import unnamed.StringDecoder;

/**
 * A handler to deal with all the branding requests
 * 
 */
public class SBrand extends SynaManHandler {

	/** The main logic is placed in this one */
	protected void dealWithIt() {

		String state = request.getParameter(StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		// Save the branding when requested
		if (state != null && state.equals(StringDecoder.decode(""))) {
			saveBranding();

		} else {

			// Let's display the current status of the branding
			request.setAttribute(StringDecoder.decode(""),
					Brander.getInstance().getBrandingFolder().getAbsolutePath());
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	@Override
	public boolean handle() {
		super.handle();
		dealWithIt();
		return true;
	}

	/** Save the branding customizations */
	private void saveBranding() {

		// Let's find out what we need to do

		String meOrOthers = request.getParameter(StringDecoder.decode(""));

		String copyrightLine1 = "", copyrightLine2 = "", name = "", url = "";
		if (meOrOthers.equals(StringDecoder.decode(""))) {
			copyrightLine1 = request.getParameter(StringDecoder.decode(""));
			copyrightLine2 = request.getParameter(StringDecoder.decode(""));
		} else {
			name = request.getParameter(StringDecoder.decode(""));
			url = request.getParameter(StringDecoder.decode(""));
		}

		String newTemplate = request.getParameter(StringDecoder.decode(""));

		// Lower license types always get a blank template
		if (LicBean.getInstance().getLicType() <= 2) {
			newTemplate = "";
		}

		// If the template has changed, the image has to be initialized again
		boolean reloadImage = false;
		if (!Brander.getInstance().getCustomTemplateUrl().equals(newTemplate)) {
			reloadImage = true;
		}

		Brander.getInstance().createBrandingFile(copyrightLine1, copyrightLine2, name, url, "",
				request.getParameter(StringDecoder.decode("")),
				newTemplate);

		// Reload the branding into Jvms memory
		Brander.getInstance().init(true);
		Brander.getInstance();

		if (reloadImage) {
			Brander.getInstance().initializeImage();
			BrandingManager.getInstance().refresh();
		}

		// Let's look at the last parameter and see if that check box is checked.
		boolean openWeather = request
				.getParameter(StringDecoder.decode("")) != null;
		try {

			// Try to set the config value. If it won't set that means it wasn't
			// like this before, so go ahead and add the entry
			if (!AppConfig.getInstance().setConfigValue(
					"", openWeather + "")) {
				AppConfig.getInstance().addConfigValue(
						"", openWeather + "",
						(short) 4);
			}

			// Save the configuration
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

		// Report the branding status
		if (BrandingManager.getInstance().getStatus() != null) {
			request.setAttribute(
					StringDecoder.decode(""), ""
							+ BrandingManager.getInstance().getStatus());
		} else {
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
		}
		worker.forwardToJsp(StringDecoder.decode(""), request, response);
	}
}
