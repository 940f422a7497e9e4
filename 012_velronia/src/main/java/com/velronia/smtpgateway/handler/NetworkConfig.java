/*
 * Moves the machine to a static IPv4 address from a web form by rewriting /etc/network/interfaces
 * and restarting networking. handle() routes on the ctype parameter. For switchToStaticIPSave it
 * validates the form, backs up the current file as interfaces.backup, writes the new file from a
 * template or fixed text, restarts, waits, and checks whether the machine took the new address.
 * For revert it moves the backup back over the file. Any other ctype, a failed validation or a
 * failed revert shows the form, prefilled from the machine's current settings, and a successful
 * change or revert passes the request to the serverStat handler.
 */
package com.velronia.smtpgateway.handler;


import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.ant.NetworkUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.net.NetUtils;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

public class NetworkConfig extends WorkerHandler
{
	/**
	 * Marker file in the config folder; handle() deletes it once the machine reports the requested
	 * static address.
	 */
	public static File getStaticIPFile()
	{
		return new File(StaticConfig.getInstance().getConfigFolder(), "switchToStaticIP.txt");
	}

	@Override
	public boolean handle()
	{
		String strCType = request.getParameter("ctype");

		if (strCType != null && strCType.equals("switchToStaticIPSave"))
		{
			String ipAddress = request.getParameter("ipAddress");
			String subnetMask = request.getParameter("subnetMask");
			String gateway = request.getParameter("gateway");
			String dnsServer = request.getParameter("dnsServer");

			// Collects every validation problem as an HTML list item so all are shown together;
			// any content at all blocks the save.
			StringBuffer errors = new StringBuffer();
			if (ipAddress == null || !(TGlob.isValidIP(ipAddress)))
				errors.append("<li>IP address must be a valid IP4 address.</li>");

			if (subnetMask == null || !(TGlob.isValidIP(subnetMask)))
				errors.append("<li>Subnet mask is invalid.</li>");
			else
			{
				// Reject masks whose last octet is above 128
				int kolon = subnetMask.lastIndexOf(".") + 1;
				int lastOctet = Integer.parseInt(subnetMask.substring(kolon));
				if (lastOctet > 128)
				{
					errors.append("<li>The last octet of your subnet mask should be less than 128. Higher values restrict the network access on the machine. A good example of subnet mask is <b>255.255.255.0</b> or <b>255.255.252.0</b>");
				}
			}

			if (gateway == null || !(TGlob.isValidIP(gateway)))
				errors.append("<li>Default gateway is invalid.</li>");

			// A blank DNS entry falls back to the gateway address. A non-blank one is only checked
			// for control characters, so it may hold several space-separated servers, as the
			// prefilled form does.
			if (dnsServer == null || dnsServer.trim().length() == 0)
				dnsServer = gateway;
			else if (!isSingleLine(dnsServer))
				errors.append("<li>DNS server is invalid.</li>");

			boolean proceedRestart = false;
			if (errors.length() > 0)
			{
				request.setAttribute("errorMsg", "<ul>" + errors.toString() + "</ul>");
				this.showStaticIPForm();
			}
			else
			{
				// Keeps the current file as interfaces.backup, replacing any older backup, so the
				// revert branch can restore it.
				File file1 = new File("/etc/network/interfaces");
				if (file1.exists())
				{
					File file2 = new File(file1.getAbsolutePath() + ".backup");
					if (file2.exists())
						file2.delete();
					file1.renameTo(file2);
				}

				// The network is restarted only when the new file was written; the wait and
				// address check below run either way.
				if (this.writeToNetworkInterfaces(ipAddress, subnetMask, gateway, dnsServer))
				{
					restartNetwork();
				}

				TGlob.sleep(5000);

				// Let's give this some time before checking
				String machineAddr = NetworkUtils.getLocalHostAddress();
				// If the local address differs from the requested one, the user gets the revert
				// page instead of continuing.
				if (!machineAddr.equals(ipAddress))
				{
					dispatchToJsp("RevertIPAddress.jsp");
				}
				else
				{
					getStaticIPFile().delete(); // This is no longer needed here
					proceedRestart = true;
				}
			}

			// Drop out of app
			if (proceedRestart)
				worker.processRequest("serverStat", request, response);
			// Returns true on both outcomes, because the response has already come from a dispatch
			// or from serverStat.
			return true;
		}
		else if (strCType != null && strCType.equals("revert"))
		{
			boolean success = false;
			File backupFile = new File("/etc/network/interfaces.backup");
			File orgFile = new File("/etc/network/interfaces");
			// With a backup present, the current file must be deleted before the rename. With no
			// backup, the delete is skipped and the rename fails, so success is false.
			if (backupFile.exists() && orgFile.delete() == false)
				LoggingFW.log(40000, this, "Wanted to revert network interface, but could not delete original or a backup file does not exist.");
			else if (backupFile.renameTo(orgFile))
			{
				success = true;
				LoggingFW.log(20000, this, "Successfully reverted a backup file.");
			}
			else
			{
				LoggingFW.log(40000, this, "Could not revert a backup file");
			}

			if (!success)
			{
				// A failed revert falls through to show the form again with this message.
				request.setAttribute("errorMsg", "Unable to revert to the original file. ");
			}
			else
			{
				// If successful, drop out of the app.
				worker.processRequest("serverStat", request, response);
				return true;
			}
		}

		this.showStaticIPForm();

		return true;
	}

	/**
	 * Rejects any ISO control character such as CR, LF or tab, since one would start a new line in
	 * the written interfaces file; an empty string passes.
	 */
	private static boolean isSingleLine(String value)
	{
		for (int i = 0; i < value.length(); i++)
		{
			if (Character.isISOControl(value.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Restarts the networking service and logs its output.
	 */
	private void restartNetwork()
	{
		String[] command = {"/etc/init.d/networking", "restart"};
		ProcessRunner runner = new ProcessRunner();
		StringBuffer stdOut = new StringBuffer();
		StringBuffer stdErr = new StringBuffer();
		int returnCode;
		// On Windows no command runs and the return code is set to 0, so only the informational
		// message is logged.
		if (NetworkUtils.isWindows())
		{
			returnCode = 0;
			stdOut.append("Nothing saved. You are running this on Windows");
		}
		else
			returnCode = runner.runCapture(command, stdOut, stdErr);

		// A non-zero exit logs both captured streams as an error; otherwise the same output is
		// logged as an attempt.
		if (returnCode != 0)
			LoggingFW.log(40000, this, "Return code for network restart is NOT 0. It is " + returnCode + ".\r\n\r\nSTDOUT: " + stdOut.toString() + "\r\n\r\nSTDERR: " + stdErr.toString());
		else
			LoggingFW.log(20000, this, "Attempting to restart network..\r\n\r\nSTDOUT: " + stdOut.toString() + "\r\n\r\nSTDERR: " + stdErr.toString());
	}

	private void showStaticIPForm()
	{
		// Set the default values
		List subnetList = NetworkUtils.getSubnetMasks();
		String machineAddr = NetworkUtils.getLocalHostAddress();
		request.setAttribute("ipAddress", machineAddr);
		// Only the first subnet mask and the first gateway found are offered; when none are found,
		// the field is left empty.
		if (subnetList != null && subnetList.size() != 0)
			request.setAttribute("subnetMask", subnetList.get(0));
		else
			request.setAttribute("subnetMask", "");

		List gateways = NetworkUtils.getDefaultGateways();
		if (gateways != null && gateways.size() != 0)
			request.setAttribute("gateway", gateways.get(0));
		else
			request.setAttribute("gateway", "");

		// Fill up DNS servers
		request.setAttribute("dnsServer", NetUtils.getDnsServers(" "));

		dispatchToJsp("SwitchToStaticIP.jsp");
	}

	/**
	 * Takes the provided template and updates the /etc/network/interfaces file
	 */
	private boolean writeTemplateToInterfaces(File templateFile, String ipAddress, String subnetMask, String gateway, String dnsServer)
	{
		try
		{
			// The IPADDRESS, SUBNET, GATEWAY and DNS tokens, delimited by ##, are replaced with
			// the form values, and the result overwrites /etc/network/interfaces. A read or write
			// failure is logged and returns false.
			String config = TGlob.getFileContents(templateFile);

			Hashtable params = new Hashtable();
			params.put("IPADDRESS", ipAddress);
			params.put("SUBNET", subnetMask);
			params.put("GATEWAY", gateway);
			params.put("DNS", dnsServer);

			config = TGlob.replaceToken(config, params, "##");

			File nic = new File("/etc/network/interfaces");
			TGlob.saveToFile(nic, config);
		}
		catch (IOException ex)
		{
			LoggingFW.log(40000, this, ex.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Writes to Network Interfaces configuration file.
	 */
	public boolean writeToNetworkInterfaces(String ipAddress, String subnetMask, String gateway, String dnsServer)
	{
		// Check if interface.template exists
		File templateFile = new File(StaticConfig.getInstance().getConfigFolder(), "interfaces.template");
		// A template in the config folder takes precedence; without one, the file is rebuilt from
		// fixed text for loopback and a static eth0.
		if (templateFile.exists())
		{
			return writeTemplateToInterfaces(templateFile, ipAddress, subnetMask, gateway, dnsServer);
		}

		// See if we can handle this programmatically
		try
		{
			// The false flag overwrites the existing content instead of appending to it.
			FileWriter fWriter = new FileWriter("/etc/network/interfaces", false);
			BufferedWriter namesFile = new BufferedWriter(fWriter);

			StringBuilder sb = new StringBuilder();

			sb.append("# UNCONFIGURED INTERFACES \n");
			sb.append("# and how to activate them. For more information, see interfaces(5)\n");
			sb.append("# The loopback network interface\n");
			sb.append("auto lo\n");
			sb.append("iface lo inet loopback\n");
			sb.append("# The primary network interface\n");
			sb.append("auto eth0\n");
			sb.append("iface eth0 inet static \n");
			sb.append("address ").append(ipAddress).append("\n");
			sb.append("netmask ").append(subnetMask).append("\n");
			sb.append("gateway ").append(gateway).append("\n");
			sb.append("dns-nameservers ").append(dnsServer).append("\n");

			namesFile.write(sb.toString());
			namesFile.close();
			return true;
		}
		catch (IOException ex)
		{
			// A write failure returns false, so handle() skips the network restart.
			LoggingFW.log(40000, this, "Unable to write to " + "/etc/network/interfaces");
		}

		return false;
	}
}
