package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * This class parses content that is enclosed in pseudo rich text tags.
 * The code works by finding tags that enclose the inner data and replacing
 * each occurrence with the formatted data between the tags.
 */
public class HandleRichText extends BaseRequestHandler {

	/**
	 * This method starts the process of sending out the response.
	 */
	protected void getParsedData(String src, String siteName, String fontColor) {
		response.setContentType("");
		try {
			ServletOutputStream out = response.getOutputStream ();
			PrintWriter wtr = new PrintWriter ( out );
			getParsedData (wtr, src, siteName, fontColor);
			wtr.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * This method escapes each $ sign so that it's not treated as a group reference
	 * when used inside replaceAll() method.
	 */
	private String escapeDollars (String input) {
		char[] chAry = input.toCharArray();
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<chAry.length; i++) {
			if ( chAry[i]=='$' ) {
				sb.append(StringDecoder.decode(""));
			}
			sb.append(chAry[i]);
		}
		return sb.toString ();
	}

	/**
	 * This method does the actual parsing of the HTML and find the start and end pseudo RichText tags.
	 * 
	 * @param wtr PrintWriter that will be used to print out the final result.
	 * @param src Source HTML that needs to be parsed.
	 * @param siteName Site name where the page exists.
	 * @param fontColor Font color to be used.
	 */
	protected void getParsedData(PrintWriter wtr, String src, String siteName, String fontColor) {
		int startCount = 0;
		String innerRichText = null;
		int tmpPos = 0;
		for (String htmlData=src; htmlData.indexOf(StringDecoder.decode("")) != -1; ) {
			tmpPos = htmlData.indexOf(StringDecoder.decode(""));
			tmpPos += 27;
			startCount = tmpPos;
			int endCount = htmlData.toLowerCase().indexOf(StringDecoder.decode(""), startCount);
			if ( endCount == -1 ) {
				// fall back to the alternative end tag
				endCount = htmlData.toLowerCase().indexOf(StringDecoder.decode(""), startCount);
			}
			innerRichText = htmlData.substring(startCount, endCount);
			// now find the start point
			char[] chAry = htmlData.toCharArray();
			int i = tmpPos - 1;
			int endIdx = tmpPos;
			startCount = 0;
			for (; i>=0; i--) {
				if ( chAry[i]=='<' ) {
					startCount = i;
					break;
				}
			}
			endIdx += (innerRichText.length() - 1);
			endIdx += (8 - 4);
			endIdx += 1;
			String completeRichText = htmlData.substring (startCount, endIdx);
			String toReplace = StringDecoder.decode("") + completeRichText;
			String htmlTag = "";
			if ( fontColor!=null && fontColor.equalsIgnoreCase(StringDecoder.decode("")) ) {
				htmlTag = StringDecoder.decode("");
			} 

			htmlData = htmlData.replaceAll (toReplace, StringDecoder.decode("") + siteName + htmlTag + StringDecoder.decode("") + escapeDollars(innerRichText) + StringDecoder.decode(""));
			src = htmlData;
		}

		wtr.println(src);
	}

	/**
	 * This is the implementation of the method defined in the base class.
	 * @see BaseRequestHandler#handle()
	 */
  @Override
  public boolean handle() {
		String src = request.getParameter(StringDecoder.decode(""));
		String siteName = request.getParameter(StringDecoder.decode(""));
		String fontColor = request.getParameter(StringDecoder.decode(""));
		if ( !((src==null)||(siteName==null)||(fontColor==null)||(siteName.isEmpty())) ) {
			getParsedData(src, siteName, fontColor);
		} else {
			getParsedData(StringDecoder.decode(""), "", "");
		}
		return true;
	}
}
