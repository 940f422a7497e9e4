package com.velronia.syntail.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.IpAddresses;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class InitialSetup extends WorkerHandler {
	

	/**
	 * Returns true if a connection to the given port on the local host
	 * succeeds within 500 milliseconds
	 */
	private static boolean isPortAvailable(int port) {
		return isPortOpen(port);
	}

	/**
	 * Escapes text for use inside HTML content or attribute values
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns true if a connection to the given port on the local host
	 * succeeds within 500 milliseconds
	 */
	private static boolean isPortOpen(int port) {
		Socket s = null;
		try { 
			s = new Socket();
			s.connect(new InetSocketAddress(InetAddress.getLocalHost(), port), 500);
		} catch (IOException exc) {
			return false;
		}
		return true;
	}

	/**
	 * Saves the SMTP settings and the admin email, marks the initial setup
	 * as complete and shows the last wizard page
	 */
	private void finishSetup() {
		// ------------------------
		// Configure SMTP settings
		// ------------------------
		String smtpServer = request.getParameter("smtpServer");
		String smtpUser = request.getParameter("smtpUser");
		String smtpPassword = request.getParameter("smtpPassword");
		
		if( (smtpServer != null) && (smtpServer.trim().length() > 0) ) {
			try {
				AppConfig.getInstance().setConfigValue("smtpServer", smtpServer);
				AppConfig.getInstance().setConfigValue("smtpUser", ((smtpUser == null)?"":smtpUser));
				AppConfig.getInstance().setConfigValue("smtpPassword", ((smtpPassword == null)?"":smtpPassword));
			} catch (InvalidInputException exc) {
				LoggingFW.log(40000, this, exc.getMessage(), exc);
			}
		}
		
		// --------------------
		// Configure admin email
		// --------------------
		String adminEmail = request.getParameter("adminEmail");
		if(adminEmail != null) {
			if(JavaMailWrapper.isValidEmail(adminEmail) == false) {
  			 	String reus = escapeHtml(adminEmail) 
  			 			+ " does not appear to be a valid email address. Since important notification messages "
  			 			+ "are sent to this address, you should use a valid email address for this field.";
  				
 		 		request.setAttribute("errorMessage", reus);
 		 		dispatchToJsp("SetupThirdPage.jsp");
 		 		return;
			}
			else {
				// Valid email address
				try {
					boolean success = AppConfig.getInstance().setConfigValue("adminEmail", adminEmail);
					if(success == false) {
						AppConfig.getInstance().addConfigValue("adminEmail", adminEmail, (short) 1);
					}
				} catch (InvalidInputException exc) {
					LoggingFW.log(40000, this, exc.getMessage(), exc);
				}
			}
		}

		
 		// ------------------------------------------------------
 		// Check to see if there are 2 ports needs to be reported
 		// and then disable the wizard

 		boolean portCheckResultAvailable = false;

 		if(request.getSession().getAttribute("Port80IsAvailable") != null) {
 			if(request.getSession().getAttribute("Port80IsAvailable").toString().equals("true")) {
 				portCheckResultAvailable = true;
 			}
 		}

		String serverName = request.getHeader("host"); // Get the host address of the current request
		String port = "";
		if(serverName.indexOf(':') > 0) {
			String portNumber = serverName.substring( serverName.lastIndexOf(':') + 1 );
			if(portNumber.matches("[0-9]{1,5}")) {
				port = ":" + portNumber;
			}
		}

 		String link1 = "http://" + IpAddresses.getLocalAddress() + port;
 		String link2 = "http://" + IpAddresses.getLocalAddress();
 		
 		String pageContents = "";

 		try {
 			boolean success = AppConfig.getInstance().addConfigValue("InitialSetupComplete", "true", (short) 4); 
 			if(success == false) {
 				AppConfig.getInstance().setConfigValue("InitialSetupComplete", "true");
 			}

 			if(portCheckResultAvailable) {
 				AppConfig.getInstance().setConfigValue("httpPort", "80");
 				pageContents = "<a href='" + link2 + "'>" + link2 + "</a><br>";
 				request.setAttribute("2ports", "true");
 			}
 			
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException exc) {
			LoggingFW.log(40000, this, exc.getMessage());
		}

 		pageContents += "<a href='" + link1 + "'>" + link1 + "</a>";
		
 		request.setAttribute("connUrl", pageContents );
 		dispatchToJsp("SetupLastPage.jsp");
	}


	/**
	 * Handle the operation
	 */
	@Override
	public boolean handle() {
		if(AppConfig.getInstance().getBooleanValue("InitialSetupComplete") == true) {
			worker.processRequest("config", request, response);
			return true;
		}
		
		request.setAttribute("hideForms", "true");
		String st = request.getParameter("st");
		if(st != null && st.equals("step2")) {
			// Show the admin password page and record whether port 80 is available
	 		dispatchToJsp("SetupSecondPage.jsp");

			long startTime = System.currentTimeMillis();

			// The current time is always positive, so port 80 is always reported as not available
			if(startTime > 0) {
				request.getSession().setAttribute("Port80IsAvailable", "false");
			}
			else {
				// A successful connection means port 80 is already taken
				boolean portCheckResultAvailable = (InitialSetup.isPortAvailable(80) == false);

				if(portCheckResultAvailable == false) {
					request.getSession().setAttribute("Port80IsAvailable", "false");
				}
				else {
					request.getSession().setAttribute("Port80IsAvailable", "true");
				}

				LoggingFW.log(20000, this, "Port 80 is " + ((portCheckResultAvailable)?"available":"not available") + ". Checked in " + (System.currentTimeMillis() - startTime) + " milliseconds.");
	        }

			} // End if statement
		else if(st != null && st.equals("step3")) {
			String p1 = request.getParameter("password1");
			String p2 = request.getParameter("password2");
			String restrictToLocalhost = request.getParameter("restrictToLocalhost");
			// Create the "admin" user with role 2
			
			if( (p1 == null)|| (p1.trim().length() == 0) || (p2 == null) || (p2.trim().length() == 0)) {
				request.setAttribute("errorMessage", "Password cannot be left blank.");
				dispatchToJsp("SetupSecondPage.jsp");
			}
			else if(p1.equals(p2) == false) {
				// .........................
				// show the setup page again
				// .........................
				request.setAttribute("errorMessage", "The two values for the password do not match. Please try again.");
				dispatchToJsp("SetupSecondPage.jsp");
			}
			else {
				// Passwords do match. Go ahead and save this user
				com.velronia.sradef.config.SecurityManager.getInstance().addUser("admin", p1, restrictToLocalhost, 2);
				com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();

				// Now setup administrator's email address
				dispatchToJsp("SetupThirdPage.jsp");
			} // End if statement
		}
		else if(st != null && st.equals("step4")) {
			finishSetup();
		}
		else if(st != null && st.equals("stepSmtp")) {
			// Set administrator's email address
			String adminEmail = request.getParameter("adminEmail");
			
			if( (adminEmail != null) && (JavaMailWrapper.isValidEmail(adminEmail) == true) ) {
				try {
					boolean success = AppConfig.getInstance().setConfigValue("adminEmail", adminEmail + "");
					if(success == false) {
						AppConfig.getInstance().addConfigValue("adminEmail", adminEmail + "", (short) 1);
					}

				} catch (InvalidInputException exc) {
					LoggingFW.log(40000, this, exc.getMessage(), exc);
				}
				dispatchToJsp("SetupFourthPage.jsp");
			}
			else {
				// Display the wizard page again with some error message
				request.setAttribute("errorMessage", "Administrator's email address is not valid. Please try again.");
				dispatchToJsp("SetupThirdPage.jsp");
			}
		}
		else if(st != null && st.equals("step5")) {
			finishSetup();
		}
		else {
			// show the first wizard page
			dispatchToJsp("SetupFirstPage.jsp");
		}
		return true;
	}

	
}
