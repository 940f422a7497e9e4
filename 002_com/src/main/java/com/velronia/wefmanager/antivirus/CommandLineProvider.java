/*
 * Runs an external scanner program on one file and treats the first regex match in its standard
 * output as the threat text. Its settings are the program path, an argument list with a file
 * placeholder, a vendor name and a result pattern. They are set either directly by
 * AntivirusManager or from a stored payload, and writeConfig writes them back under the provider
 * element for the manager's saveConfig.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.crypto.AppCheckedException;
import com.velronia.util.FileUtils;
import com.velronia.util.ProcessRunner;
import com.velronia.text.regex.RegexUtils;
import com.velronia.xml.JsonResponse;
import com.velronia.xml.LicenseBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.StringDecoder;

public class CommandLineProvider extends ProviderBase implements ScanProvider {
	/**
	 * An argument equal to this token is replaced by the scanned file's absolute path; all other
	 * arguments pass through unchanged.
	 */
	public static final String SINGLE_FILE_PLACEHOLDER = "$SINGLE_FILE";
	/**
	 * These fields are package-private so that AntivirusManager can reassign them directly when it
	 * reconfigures an existing provider.
	 */
	String   scannerPath;
	String[] arguments;
	String   vendorName;
	String   resultRegex;
	
	private static final String ARG_TAG= "arg";
	private static final String ARGUMENTS_TAG = "arguments";
	private static final String SCANNER_PATH_TAG = "scannerPath";
	private static final String VENDOR_NAME_TAG = "vendorName";
	private static final String RESULT_REGEX_TAG = "resultRegex";

	@Override
	public int getType() {
		return AntivirusManager.COMMAND_LINE_TYPE;
	}
	
	public void setScannerPath(String path) {
        this.scannerPath = path;
    }
	
	public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }
	
	public String getVendorName() {
		return vendorName;
	}
	
	@Override
	public void writeConfig(Document document, Element element, String name) {
		LicenseBuilder b = new LicenseBuilder(document, element, name);
		b.putText(SCANNER_PATH_TAG, scannerPath);
		b.putText(RESULT_REGEX_TAG, resultRegex);
		b.putValue(VENDOR_NAME_TAG, vendorName);
	    b.putList(ARGUMENTS_TAG, ARG_TAG, Arrays.asList(arguments));
	}
	
	public CommandLineProvider(String vendorName, String scannerPath, String[] arguments, String resultRegex) {
		displayName = "Command Line Scanner";
		this.scannerPath  = scannerPath;
		this.arguments    = arguments;
		this.resultRegex  = resultRegex;
		this.vendorName   = vendorName;
	}
	
	public void setArguments(String[] arguments) {
        this.arguments = arguments;
    }
	
	public String getResultRegex() {
		return resultRegex;
	}
	
	public String[] getArguments() {
		return arguments;
	}
	
	/**
	 * Splits one string into the argument array, which replaces the previous array.
	 */
	public void setArguments(String argumentsAsOneString) {
		this.arguments = com.velronia.commons.util.FileUtil.splitArguments(argumentsAsOneString).toArray(new String[0]);
	}
	
	public String getScannerPath() {
		return scannerPath;
	}
	
	public void setResultRegex(String resultRegex) {
		this.resultRegex = resultRegex;
	}
	
	 
	/**
	 * Returns null for a null or missing file, and a result with only an error message when the
	 * scanner program is absent. Otherwise it runs the program and marks the file infected only
	 * when the pattern matches non-empty text in stdout. The exit code is printed but not checked,
	 * so a failed run with no match reads as clean.
	 */
	@Override
	public ScanResult scan(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		  
		ScanResult result = new ScanResult();
		
		if (!new File(scannerPath).exists()) {
			result.setErrorMessage(StringDecoder.decode("") + scannerPath + StringDecoder.decode(""));
			return result;
		}
		 
		// Example: arguments {"-a", "$SINGLE_FILE"} applied to /tmp/x give the command
		// {scannerPath, "-a", "/tmp/x"}.
		String[] command = new String[this.arguments.length + 1];
		command[0] = scannerPath;
		for (int i = 0; i < this.arguments.length; i++) {
			String s = this.arguments[i];
			if (s.equals(SINGLE_FILE_PLACEHOLDER)) {
				s = file.getAbsolutePath();
			}
			command[i + 1] = s;
		}
		
		ProcessRunner processRunner = new ProcessRunner();
		StringBuffer stdout = new StringBuffer(); 
		StringBuffer stderr = new StringBuffer(); 

		int rc = processRunner.executeCapture(command, stdout, stderr);
		System.out.println(StringDecoder.decode("") + rc);

		String s = RegexUtils.firstMatch(stdout.toString(), this.resultRegex);

		if (s != null && s.length() > 0) {
			result.setInfected(true);
			result.setResult(s);
		}
		return result;
	}
	
	/**
	 * Rebuilds a provider from a stored payload. It throws AppCheckedException when the payload is
	 * not valid, and loadConfig turns that into a skipped provider. If the payload has no argument
	 * list, arguments stays null.
	 */
	public CommandLineProvider(String xml, String scannerName, boolean enabled) throws AppCheckedException  {
		JsonResponse jsonResponse = new JsonResponse(xml);
		if (!jsonResponse.isValid()) {
			throw new AppCheckedException(StringDecoder.decode(""));
		}
		this.scannerPath = jsonResponse.getString(SCANNER_PATH_TAG);
		vendorName = jsonResponse.getString(VENDOR_NAME_TAG);
		this.resultRegex = jsonResponse.getString(RESULT_REGEX_TAG);

		List<String> s = jsonResponse.getList(ARGUMENTS_TAG, ARG_TAG);
		if (s != null) {
			this.arguments = s.toArray(new String[] {StringDecoder.decode("")});
		}
		displayName = scannerName;
		this.enabled = enabled;
	}
}
