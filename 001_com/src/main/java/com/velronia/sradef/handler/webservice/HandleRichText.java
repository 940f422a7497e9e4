package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class HandleRichText extends ServletHelperBase {

	
	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
	 */
	@Override
	public boolean handle() {


		String data = request.getParameter(StringDecoder.decode(""));
		String view = request.getParameter(StringDecoder.decode(""));
		String protocol = request.getParameter(StringDecoder.decode(""));

		if ((data==null||view==null||protocol==null)||view.isEmpty()){
			getParsedData(StringDecoder.decode(""),"","");
			return true;	
		}
		getParsedData(data, view, protocol);
		
		
		return true;
	}


	
	
	
	
	/**
	 * Replaces every embedded rich text block in the data and prints the result
	 * 
	 * @param data
	 * @param pageShortName
	 * @param protocol
	 */
	protected void getParsedData(PrintWriter pw, String data, String pageShortName, String protocol){
		
		while(true){
			if (data.indexOf(StringDecoder.decode(""))==-1) break;
		
			// let's find where the message starts
			int pos = data.indexOf(StringDecoder.decode(""));
			pos = pos + 27;
			
			int posEnd = data.toLowerCase().indexOf(StringDecoder.decode(""), pos);
			if (posEnd==-1){
				posEnd = data.toLowerCase().indexOf(StringDecoder.decode(""), pos);
			}
			// at this point, pos and posEnd denote the message
			String innerMsg = data.substring(pos, posEnd);
			
			
			// start back from pos until you encounter '<'
			int opData, cldData;
			opData = 0;
			cldData = pos;
			char []dataA = data.toCharArray();
			int posRepeatTo = pos - 1;
			while (posRepeatTo>=0){
				if (dataA[posRepeatTo]=='<') { 
					opData=posRepeatTo;
					break;
				}
				--posRepeatTo;
			}
			
			// lets see the offsets
			int posBegin = opData;
			posEnd = cldData + (innerMsg.length()-1) + 4; posEnd = posEnd + 1;
			
			String toBeReplaced = data.substring(posBegin, posEnd);

			String regExpression = 	StringDecoder.decode("") + 	toBeReplaced.toString() 	;
			
			// this is the replacement text
			String link = "";
			if (protocol!=null && protocol.equalsIgnoreCase(StringDecoder.decode(""))) link = StringDecoder.decode("");
			
			String content = StringDecoder.decode("") + pageShortName + 
							link + StringDecoder.decode("") +
							escapeDollars(innerMsg) +
							StringDecoder.decode("");
			
			// and call regular replace
			data = data.replaceAll(regExpression, content);
			
		}
		
		
		pw.println(data);
		
		return;
	}
	
	/**
	 * Puts a marker string in front of every '$' of the input
	 * @param input
	 * @return the marked text
	 */
	private String escapeDollars(String input){
		char []array = input.toCharArray();
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<array.length;i++){
			if (array[i]=='$') sb.append(StringDecoder.decode(""));
			sb.append(array[i]);
		}
		return sb.toString();
	}
	
	
	protected void getParsedData(String data, String pageShortName, String protocol){	
		response.setContentType("");
		try {
			ServletOutputStream outform = this.response.getOutputStream();
			PrintWriter pw = new PrintWriter(outform);
			getParsedData(pw, data, pageShortName, protocol);
			pw.flush();
		} catch (IOException e){
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	
	

}
