/*
 * Runs an external scanner program on one file and decides infection by matching a regular
 * expression against the program's standard output. The program path, vendor name, argument list
 * and result regex come either from an XML config or from a direct constructor, and writeConfig
 * writes them back under the same keys. When the command line is built, any argument equal to
 * SINGLE_FILE_PLACEHOLDER is replaced by the absolute path of the file being scanned.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandRunner;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.lookup.XmlBuilder;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.commons.util.regex.RegexMatcher;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.StringDecoder;

/**
 * Client class for running a command line virus scanner from within Java.
 */
public class CommandLineScanner extends ScannerBase implements Scanner2 {

	public void writeConfig(Document doc, Element root, String name) {
		XmlBuilder builder = new XmlBuilder(doc, root, name);
		builder.addCData(SCANNER_PATH_KEY, scannerPath);
		builder.addCData(RESULT_REGEX_KEY, resultRegex);
		builder.addText(VENDOR_NAME_KEY, vendorName);
		builder.addList(ARGUMENTS_KEY, ARG_KEY, Arrays.asList(arguments));
	}

	private static final String SCANNER_PATH_KEY = "scannerPath";
	private static final String VENDOR_NAME_KEY = "vendorName";
	private static final String ARG_KEY = "arg";
	private static final String ARGUMENTS_KEY = "arguments";
	private static final String RESULT_REGEX_KEY = "resultRegex";
	String scannerPath;
	String vendorName;
	String[] arguments;
	String resultRegex;
	
	/**
	 * Only an argument that equals this text exactly is replaced; an argument that merely contains
	 * it is passed through unchanged.
	 */
	public static final String SINGLE_FILE_PLACEHOLDER = "$SINGLE_FILE";


	public CommandLineScanner(String path, String name, boolean enabled) throws InvalidInputException {
		XmlConfig x = new XmlConfig(path);
		if (!x.isLoaded()) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		scannerPath = x.getValue(SCANNER_PATH_KEY);
		vendorName = x.getValue(VENDOR_NAME_KEY);
		resultRegex = x.getValue(RESULT_REGEX_KEY);
		// The config lists each argument as an arg element inside an arguments element. When
		// getNodeValues returns null, arguments is left unset.
		List<String> v = x.getNodeValues(ARGUMENTS_KEY, ARG_KEY);
		if (v != null) {
			this.arguments = v.toArray(new String[] { StringDecoder.decode("") });
		}

		this.name = name;
		this.enabled = enabled;
	}

	public String getResultRegex() {
		return resultRegex;
	}

	public void setResultRegex(String resultRegex) {
		this.resultRegex = resultRegex;
	}

	public String getVendorName() {
		return vendorName;
	}

	public String getScannerPath() {
		return scannerPath;
	}


	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	/**
	 * Replaces the whole argument array with the pieces that FileUtils.splitArgs makes of the
	 * string.
	 */
	public void setArgumentsFromString(String param) {
		arguments = FileUtils.splitArgs(param);
	}

	public void setArguments(String[] arguments) {
		this.arguments = arguments;
	}

	public CommandLineScanner(String vendorName, String scannerPath, String[] arguments, String resultRegex) {
		name = "Command Line Scanner";
		this.scannerPath = scannerPath;
		this.arguments = arguments;
		this.resultRegex = resultRegex;
		this.vendorName = vendorName;
	}

	public int getScannerType() {
		return 3;
	}

	/**
	 * Returns null for a null or missing file. A missing scanner program instead produces a result
	 * that carries an error message.
	 */
	public ScanResult scan(File f) {
		if (f==null || !f.exists()) {
			return null;
		}
		ScanResult scanResult  = new ScanResult();
		File file = new File(scannerPath);
		if (!file.exists()) {
			scanResult.setErrorMessage(StringDecoder.decode("") + scannerPath + StringDecoder.decode(""));
			return scanResult;
		}
		// Slot 0 holds the program path, so j runs one ahead of i. For example, arguments {"-r",
		// "$SINGLE_FILE"} and file /tmp/a.txt give {scannerPath, "-r", "/tmp/a.txt"}.
		String[] args = new String[arguments.length+1];
		args[0] = scannerPath;
		for (int i=0,j=1; i<arguments.length; i++) {
			String arg = arguments[i];
			if (arg.equals(SINGLE_FILE_PLACEHOLDER)) {
				arg = f.getAbsolutePath();
			}
			args[j++] = arg;
		}
		CommandRunner runner = new CommandRunner();
		StringBuffer output = new StringBuffer();
		StringBuffer errors = new StringBuffer();
		// The return code is only printed and the error stream is never read, so the outcome rests
		// on standard output alone.
		int rc = runner.run(args, output, errors);
		System.out.println(StringDecoder.decode("") + rc);
		String virusName = RegexMatcher.firstMatch(output.toString(), resultRegex);
		// A null or empty match leaves the result not infected and without an error message.
		if (virusName != null && virusName.length() > 0) {
			scanResult.setInfected(true);
			scanResult.setVirusName(virusName);
		}
		return scanResult;
	}

	public void setScannerPath(String scannerPath) {
		this.scannerPath = scannerPath;
	}

	public String[] getArguments() {
		return arguments;
	}

}
