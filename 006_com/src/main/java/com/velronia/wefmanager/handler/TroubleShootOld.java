/*
 * Asks a discovery host which configured client ports it can reach, and sends the answer to a
 * view. handle sends one command value to checkPorts and any other value to showForm. checkPorts
 * builds a request from up to two positive port settings, fetches the reply and parses it as a
 * list of integers. If any entry is negative, it reports the closed ports instead of the open
 * ones.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.IntegerListConfig;

import java.util.List;

import unnamed.StringDecoder;

/**
 * This class is responsible for verifying that client port that is open on our
 * server is accessible to the client.
 * 
 */
public class TroubleShootOld extends SynaManHandler {

	private void showForm() {
		dispatchToJsp(StringDecoder.decode(""));
	}

	public boolean handle() {
		super.handle();

		String sCmd = request.getParameter(StringDecoder.decode(""));
		if (sCmd != null && sCmd.equals(StringDecoder.decode(""))) {
			checkPorts();
		} else {
			showForm();
		}
		// Returns false on both branches.
		return false;
	}

	private void checkPorts() {
		// Check if the client can reach our client directory or not ...
		int clientPort2 = AppConfig.getInstance().getIntValue("", 0);
		int clientPort2Secure = AppConfig.getInstance().getIntValue("", 0);
		String sRq = "";
		// A port of zero or below, including the default 0 when the setting is missing, is left
		// out of the request. If both are left out, the request ends with no port numbers.
		if (clientPort2 > 0) {
			sRq = clientPort2 + "";
		}
		if (clientPort2Secure > 0) {
			if (sRq.length() > 0) {
				sRq += StringDecoder.decode("");
			}
			sRq += clientPort2Secure + "";
		}

		String sResourceName = Discovery.getDiscoveryHost() + StringDecoder.decode("") + sRq;

		try {
			String sResult = FileUtils.getUrlContent(sResourceName);

			try {
				IntegerListConfig textListConfig = new IntegerListConfig(sResult);
				List<Integer> l = textListConfig.getIntegers();

				boolean bAllAllowed = true;
				String sOpenPortsList = "", sClosedPortsList = "";
				for (int i = 0; i < l.size(); i++) {
					// A negative entry marks a port that could not be reached, and its absolute
					// value is listed. For example, -8080 adds 8080 to the closed list, and one
					// negative entry is enough to send the closed view.
					if (l.get(i).intValue() < 0) {
						bAllAllowed = false;
						if (sClosedPortsList.trim().length() == 0) {
							sClosedPortsList = (-1 * l.get(i).intValue()) + "";

						} else {
							sClosedPortsList += StringDecoder.decode("") + (-1 * l.get(i).intValue());
						}
					} else {
						if (sOpenPortsList.trim().length() == 0) {
							sOpenPortsList = l.get(i).intValue() + "";
						} else {
							sOpenPortsList += StringDecoder.decode("") + l.get(i).intValue();
						}

					}
				}

				if (bAllAllowed) {
					request.setAttribute(StringDecoder.decode(""), sOpenPortsList);
					dispatchToJsp(StringDecoder.decode(""));
				} else {
					request.setAttribute(StringDecoder.decode(""), sClosedPortsList);
					dispatchToJsp(StringDecoder.decode(""));
				}
			} catch (InvalidInputException iie) {
				LoggingFW.log(40000, this, iie.getMessage(), iie);
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));

			}

		} catch (VelroniaException e) {
			// A failed fetch skips parsing and goes to its own view. A reply that fails to parse
			// is logged and shown through displayError instead.
			dispatchToJsp(StringDecoder.decode(""));
		}

	}

}
