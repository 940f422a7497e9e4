package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.ExternalToolConfigReader;
import com.velronia.xeams.util.MailPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This is custom filter written to call an external tool.<br>
 * It has access to the entire message. The tool can be run against the entire message or against one attachment at a time.<br> 
 * The tool can take one or more parameters.<br>
 * Each parameter can have a variable to represent the entire message, the sender or the attachment.<br>
 * <br>
 *     
 */
public class ExternalTool extends CustomFilter {

	public static final String LOG_STR = "ExternalTool";
	public static final String VAR_SINGLE_ATTACHMENT = "$SINGLE_ATTACHMENT";
	public static final String VAR_ENTIRE_EMAIL = "$ENTIRE_EMAIL";
	public static final String VAR_SENDER = "$SENDER";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int parseMessage(EmailMessage msg, StringBuffer res, SMProfile profile, MessageDetail detail) {

		// Big picture here:
		// 1) Parse the definition file. If it doesn't exist, return
		// 2) For each definition, replace the variables in its arguments
		// 3) For each attachment write those to the disk and, replace with location on the disk
		// 4) Call process runner and check the return code and the stdout and stderr

		File def = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
		if (!def.exists()) return 0;
		ExternalToolConfigReader etcr;
		try{
			etcr = new ExternalToolConfigReader(def);
		} catch (VelroniaException slow){
			LoggingFW.log(40000, this,  slow.getMessage());
			return 0;
		}
		MailParser mp = (MailParser)msg; 
		   		
		List parses = mp.getAttachmentInfos();
	        
		if (etcr.getExternalTools().size() == 0) return 0;
		
		int total = 0;

		for (ExternalToolConfigReader.ExternalTool tool: etcr.getExternalTools()){
			try{
				File entireEmailTmpFile = File.createTempFile(StringDecoder.decode(""), null);
				TGlob.saveBytesToFile(entireEmailTmpFile, mp.getOriginalRawMessage());
				if (hasSingleAttachmentVar(tool)){
					// Copy the attachment over to the temporary location and hand over the control to the external program
					for (int i=0,len=parses.size();i<len;i++){
						File attTempFile = File.createTempFile(StringDecoder.decode(""), null);
						TGlob.saveBytesToFile(attTempFile, ((MailPart)parses.get(i)).getBody());
						substituteVariables(tool, entireEmailTmpFile, attTempFile, mp.getFromEmail());
						total += runExternalProgram(tool, mp, res);
						substituteAttachment(tool, attTempFile);
						attTempFile.delete();
					}
				} else { // No attachment
					substituteVariables(tool, entireEmailTmpFile, null, mp.getFromEmail());

					total += runExternalProgram(tool, mp, res);
				}

				entireEmailTmpFile.delete();
				
			} catch (Throwable e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
		return total;
	}

	/**
	 * Substitute the attachment file by the variable <code>{@link #VAR_SINGLE_ATTACHMENT}</code>
	 * @param tool
	 * @param name
	 */
	private void substituteAttachment(ExternalToolConfigReader.ExternalTool tool, File name) {
		for (int i=0;i<tool.getNameList().size();i++){
			if (((String)tool.getNameList().get(i)).equals(name.getAbsolutePath()))
				tool.getNameList().set(i, VAR_SINGLE_ATTACHMENT);
		}
	}

	/**
	 * Substitute variables with values.
	 * @param tool
	 * @param fullContentTmpFile
	 * @param attTempFile
	 * @param sender
	 */
	private void substituteVariables(ExternalToolConfigReader.ExternalTool tool, File fullContentTmpFile, File attTempFile, String sender) {
		for (int i=0;i<tool.getNameList().size();i++){
			if (((String)tool.getNameList().get(i)).equals(VAR_ENTIRE_EMAIL))
				tool.getNameList().set(i, fullContentTmpFile.getAbsolutePath());
			else if (((String)tool.getNameList().get(i)).equals(VAR_SENDER))
				tool.getNameList().set(i, sender);
			else if (((String)tool.getNameList().get(i)).equals(VAR_SINGLE_ATTACHMENT))
				tool.getNameList().set(i, attTempFile.getAbsolutePath());				
		}
	}

	/**
	 * Has single attachment variable
	 * @param tool
	 * @return
	 */
	private boolean hasSingleAttachmentVar(ExternalToolConfigReader.ExternalTool tool) {
		for (String s: tool.getNameList())
			if (s.trim().equalsIgnoreCase(VAR_SINGLE_ATTACHMENT))
				return true;
		return false;
	}




	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFilterDescription() {
		return  StringDecoder.decode("");
	}

	/**
	 * Run external program and get the status code. The output is matched against the pattern only if the status code is not one of the scoring codes.
	 * @param tool
	 * @param parsedMessage
	 * @param selectFilterBuffer
	 */
	private int runExternalProgram(ExternalToolConfigReader.ExternalTool tool, MailParser parsedMessage, StringBuffer selectFilterBuffer) {
		
		File file = new File(tool.getPath());
		if (!file.exists()) return 0;
		
		ProcessRunner pr = new ProcessRunner();
		String [] argv = new String[tool.getNameList().size()+1]; // have the set of arguments + the path to the executable
		int i=0;
		argv[i++] = tool.getPath();
		for (String str: tool.getNameList())
			argv[i++] = str;

		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		
		LoggingFW.log(10000, LOG_STR,  StringDecoder.decode("") + TGlob.arrayToStr(argv, " ") + StringDecoder.decode(""));
		int status = pr.run2(argv, stdout, stderr, null, 0);
		
		LoggingFW.log(10000, LOG_STR,  StringDecoder.decode("") + status);
		
		if (tool.getNumbers().contains(status)){
			printScoreString(selectFilterBuffer, weight, file.getName() + StringDecoder.decode("") + status);
			return weight;
		}
		
		try {
			
			String res = stdout.toString("UTF-8") + stderr.toString("UTF-8");
			LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + res);
			
			if (RegexUtil.containsPattern(res, tool.getName())){
				printScoreString(selectFilterBuffer, weight, file.getName() + StringDecoder.decode("") + res);
				return weight;
			}
		} catch (UnsupportedEncodingException ignore) {}
        
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}
}
