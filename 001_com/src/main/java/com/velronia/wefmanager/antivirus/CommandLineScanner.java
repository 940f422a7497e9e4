/*
 * Runs an external scanner program on a file and reads a virus name out of its standard output
 * with a regular expression. Configuration is the binary path, an argument array, the regex and a
 * vendor name, given either directly or through an XML string whose keys writeConfig emits again.
 * scan builds the command as the binary followed by the arguments, substituting the file's
 * absolute path for each $SINGLE_FILE entry. It then runs the command and marks the result
 * infected when the regex's first match is non-empty. The process exit code is printed but does
 * not decide the outcome.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.MultiCommandRunner;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that makes it possible to invoke a command line interface where the result
 * is in the standard out.
 */
public class CommandLineScanner extends ScannerBase implements Scanner{

	/** Binary for the scanner */
	String scannerPath;
	
	/** Regular expression applied to the output */
	String resultRegex;
	
	/** Arguments for the command; $SINGLE_FILE is replaced by the path of the scanned file */
	String arguments[];
	
	/** Can be used in the arguments to perform single file scanning */
	public static final String SINGLE_FILE_PLACEHOLDER= "$SINGLE_FILE"; 
	
	private static final String VENDOR_NAME_KEY = "vendorName";
	private static final String SCANNER_PATH_KEY ="scannerPath";
	private static final String RESULT_REGEX_KEY = "resultRegex";
	private static final String ARGUMENTS_KEY = "arguments";
	private static final String ARG_KEY = "arg";  
	public void setArguments(String[] arguments) {
		this.arguments = arguments;
	}
	
	public void setResultRegex(String resultRegex) {
		this.resultRegex = resultRegex;
	}
	
	@Override
	public void writeConfig(Document doc, Element containerElement, String elementName) {
		XmlWriter xmlWriter = new XmlWriter( doc, containerElement, elementName);
		
		xmlWriter.addCDataElement( SCANNER_PATH_KEY, scannerPath);		
		xmlWriter.addCDataElement( RESULT_REGEX_KEY, resultRegex);
		xmlWriter.addTextElement( VENDOR_NAME_KEY, vendorName);
		
		// Arguments 
		xmlWriter.addElements( ARGUMENTS_KEY, ARG_KEY, Arrays.asList( arguments));		
	}
	
	/** Sets the arguments by splitting the given string */
	public void parseArguments( String inValue) {
		// Splitting is delegated to FileUtil.splitArguments, and the resulting array replaces the
		// previous arguments entirely.
		String resultArr[] = FileUtil.splitArguments( inValue);
		this.arguments = resultArr;
	}

	@Override
	public int getType(){
		// Type code 3; the test selects this scanner by passing this number to findProvider.
		return 3;
	}

	@Override
	public ScanResult scan( File file) {

		// A null or non-existent file yields null instead of a result object; scan does not
		// consult the enabled flag.
		if( file == null || file.exists() == false) return null;
		
		ScanResult result = new ScanResult();

		File scannerBinary = new File(scannerPath);
		// A missing binary is reported as an error message with infected left false, before any
		// process is started.
		if( scannerBinary.exists() == false){
			result.setErrorMessage (unnamed.I.C("") + scannerPath + unnamed.I.C(""));
			return result;
		}
		
		// Prepare arguments for the command
		String command[] = new String [ arguments.length + 1];
		command[0] = scannerPath;
		for( int i=0, j=0; i<arguments.length; i++ ){				
			String val = arguments[j++];
			// The match must be exact, so a placeholder embedded inside a longer argument is
			// passed through unchanged.
			if(val.equals("$SINGLE_FILE") ){
				val = file.getAbsolutePath();
			}
			command[i+1] = val;
		}
				
		// Run the command and parse the result
		MultiCommandRunner mcr = new MultiCommandRunner();
		StringBuffer outBuffer = new StringBuffer();
		// Standard error goes into a buffer that is discarded; only standard output is searched
		// with the regex.
		int exitCode = mcr.execute( command, outBuffer, new StringBuffer());
		System.out.println( unnamed.I.C("") + exitCode);
		String virusName = RegexUtils.firstMatch(outBuffer.toString(), resultRegex);
		
		// No match, or an empty match, leaves the result uninfected with no error, the same as for
		// a clean file.
		if( virusName != null && virusName.length() > 0){
			result.setInfected(true);			
			result.setResult(virusName);
		} 
		return result;
	}
	
	/**
	 * This constructor leaves enabled at its default of false, so isEnabled reports false until
	 * setEnabled is called.
	 */
	public CommandLineScanner(String vendorName, String scannerPath, String arguments[], String resultRegex) {
		this.name = "Command Line Scanner";
		this.scannerPath = scannerPath;
		this.arguments = arguments;
		this.resultRegex = resultRegex;   
		this.vendorName = vendorName;
	}
	
	public String getScannerPath() {
		return scannerPath;
	}

	public String[] getArguments() {
		return arguments;
	}

	public void setScannerPath(String scannerPath) {
		this.scannerPath = scannerPath;
	}

	public String getResultRegex() {
		return resultRegex;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}
	
	public CommandLineScanner(String xmlDocument, String name, boolean enabled) throws InvalidInputException {

		XmlConfig xc = new XmlConfig(xmlDocument);
		if( xc.isLoaded()==false) throw new InvalidInputException(unnamed.I.C(""));

		this.scannerPath = xc.getValue(SCANNER_PATH_KEY);
		this.vendorName = xc.getValue(VENDOR_NAME_KEY);
		this.resultRegex = xc.getValue( RESULT_REGEX_KEY);
		List argsList = xc.getChildValues( ARGUMENTS_KEY, ARG_KEY);
		if( argsList != null  ){
			// The one-element array supplies the element type. A one-entry list fills it, and a
			// longer list gets a newly allocated array. When argsList is null, arguments keeps its
			// previous value.
			arguments = (String[])argsList.toArray( new String[]{unnamed.I.C("")});
		}
		
		this.name = name;
		this.enabled=enabled;
	}

	String vendorName; 
	public String getVendorName() {
		return vendorName;
	}
}
