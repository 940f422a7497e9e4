package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.backup.WebSiteManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Reads the editorCSS file from the corresponding location 
 * and displays its contents.
 * 
 *
 */
public class EditorCSS extends ServletHelperBase {

	public static final String EDITOR_STYLE_FILENAME = "";

	public EditorCSS(){
	}
	
	
	/**
	 * Returns the site specific editor CSS file. If it does not exist yet and
	 * a site name is known, it is written from the base CSS file of the site.
	 * Otherwise a file in the config folder is returned.
	 *  
	 * @param request	The current request
	 * @return			The editor CSS file
	 */
	public File getCssFileName(HttpServletRequest request){
		String siteName = WebSiteManager.getInstance().getSiteId(request);
		StringBuffer buff = new StringBuffer("");
		buff.append(WebSiteManager.getInstance().getResourcesUrl(request)).append(FileUtil.FILE_SEPARATOR);		
		
		String fName = buff.toString();
		buff.append("");
		
		File file = new File(buff.toString());
		//If the file exists, return it
		if (file.exists()){
			return file;
		}
		
		try {
			if (siteName != null && siteName.length()>0){

				// Write the contents of the base file to the final destination
				FileUtil.writeFile(file, 
								   modifyStyleSheet(FileUtil.readFile(fName + StringDecoder.decode("")))
								   );
				return file;
			}
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return new File(StaticConfig.getInstance().getConfigFolder() + "");
	}//getCssFileName

	/**
	 * Blanks out all the comments in the style sheet. The positions of
	 * all other characters are kept.
	 * 
	 * @param cc	The original style sheet; the comments are blanked in place
	 * 				The size of the array remains the same
	 * @return		The new no comment style sheet
	 */
	private String stripComments(char cc[]){
		
		// A '/' followed by a '*' enters a comment, a '*' followed by a '/'
		// leaves it. The characters of a comment are replaced by blanks.
		int outsideComment = 0;
		int slash = 1;
		int star = 2;
		int lastStar = 3;
		
		int state = outsideComment;
		
		for (int i=0; i<cc.length; i++){
			
			switch(cc[i]){
				
			case '/':
				if (state == outsideComment){
					state = slash;
				} else 
					
				if (state == slash){

					state = outsideComment;
					
				} else 

				if (state == lastStar){
					state = outsideComment;

					cc[i-1] = ' ';
					cc[i] = ' ';
				}
				break;

			case '*':
				if (state == slash){
					state = star;
					cc[i-1] = ' ';
					cc[i] = ' ';					
				} else 
					
				if (state == star){
					state = lastStar;
				}
				break;
			
			default:
				if (state == star){
					cc[i] = ' ';
				} else 
				if (state == lastStar){
					state = star;
					cc[i-1] = ' ';
					cc[i] = ' ';
				}
			break;
			}//switch
			
		}//for
		
		return new String(cc);
	}//stripComments
	
	public static void main(String[] args) {

		EditorCSS printer = new EditorCSS();
		
		String filename = StringDecoder.decode("");
		
		try {
			String content = FileUtil.readResource(StringDecoder.decode(""));

			System.out.println(printer.modifyStyleSheet(content));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}//main
	
	class OneStyleLine {
		String name;
		String value;
		
		OneStyleLine(String name, String value){
			this.name = name.trim();
			this.value = value.trim();
		}

		String toCssString(){
			return name + StringDecoder.decode("") + value + StringDecoder.decode("");
		}
	}//OneStyleLine
	
	class StyleBodyParser {
		List<OneStyleLine> lines = new ArrayList<OneStyleLine>(10);
		
		void parse(String contents){
			TokenHolder parser = new TokenHolder(contents,StringDecoder.decode(""));
			TokenHolder nameValParser;
			OneStyleLine line;
			for (int i=0; i<parser.count(); i++){
				nameValParser = new TokenHolder(parser.get(i),StringDecoder.decode(""));
				if (nameValParser.count() == 2){
					line = new OneStyleLine(nameValParser.get(0), nameValParser.get(1));
					lines.add(line);
				}
			}//for
		}//parse
		
		StyleBodyParser(String arg){
			parse(arg);
		}
	}//StyleBodyParser
	
	private String buildStyleRule(String name, String val){
		//Rules whose name matches are rebuilt declaration by declaration
		
		int startIdx = RegexUtils.findStart(name, StringDecoder.decode("")); 
		if (startIdx < 0){
			return name + StringDecoder.decode("") + val + StringDecoder.decode("");
		} else {
			StringBuffer buff = new StringBuffer();
			StyleBodyParser parser = new StyleBodyParser(val);
			for (int i=0; i<parser.lines.size(); i++){
				if (((OneStyleLine)(parser.lines.get(i))).name.equalsIgnoreCase(StringDecoder.decode(""))){
					buff.append(StringDecoder.decode(""));
					
				} else {

					buff.append(((OneStyleLine)(parser.lines.get(i))).toCssString()).append("\r\n");
				}
			}//for
			return name + StringDecoder.decode("") + buff.toString() + StringDecoder.decode("");
		}
	}//buildStyleRule
	
	public String modifyStyleSheet(String cc){
		if (cc == null){
			return "";
		}
		
		StringBuffer buff = new StringBuffer(cc.length());
		char charArray[] = cc.toCharArray();
		
		stripComments(charArray);
		//Now charArray has the content of the style sheet comments 
		//stripped away but the original position of other selector names 
		//and values are retained
		
		int outsideBrace = 0;
		int insideBrace = 1;
		
		int state = outsideBrace;
		
		StringBuffer styleName = new StringBuffer();
		StringBuffer styleValue = new StringBuffer();
		
		for (int i=0; i<charArray.length; i++){
			
			switch(charArray[i]){
			case '{':
				if (state == outsideBrace) {
					state = insideBrace;
				}
				break;
			case '}':
				if (state == insideBrace){
					state = outsideBrace;
					buff.append(buildStyleRule(styleName.toString().trim(),
											   styleValue.toString().trim()));
					styleName.setLength(0);
					styleValue.setLength(0);
				}
				break;
				
			default:
				if (state == outsideBrace){
					styleName.append(charArray[i]);
				} else 
				if (state == insideBrace){
					styleValue.append(charArray[i]);
				}
				break;
			}//switch
		
		}//for
		
		return buff.toString();
	}//modifyStyleSheet

    @Override
	public boolean handle(){
		File fileName = getCssFileName(request);
		try {
			displayText(FileUtil.readText(fileName));
		} catch(FileNotFoundException e){
			LoggingFW.log(40000, this, e.getMessage());
			displayText(StringDecoder.decode(""));
		} catch(IOException e){
			LoggingFW.log(40000, this, e.getMessage());
			displayText(StringDecoder.decode(""));
		}
		
		return true;
	}
}//EditorCSS
