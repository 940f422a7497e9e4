package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Tokenizer;
import com.velronia.text.regex.RegexUtils;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.auth.RequestHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class TemplateLoader extends RequestHandler {

	public static final String EMPTY = "";

	/**
	 * Expands the directive blocks enclosed in braces. Block comments are blanked out first;
	 * the text preceding each block and the block's entries are combined by appendEntries.
	 */
	public String expandDirectives(String data){
		if(data == null){
			return EMPTY;
		}
		
		StringBuffer sb = new StringBuffer(data.length());
		char[] chs = data.toCharArray();
		blankComments(chs);		
		final int festart = 0, INTENT_ACKNOWLEDGED = 1;
		int state = festart;
		StringBuffer deBuf = new StringBuffer(); 
		StringBuffer dvBuff = new StringBuffer();
		
		
		for(int a=0; a < chs.length; a++){
			switch(chs[a]){
			
			case '{':
				if(state == festart){
					state = INTENT_ACKNOWLEDGED;
				}
				break;

			case '}':
				if(state == INTENT_ACKNOWLEDGED){
					state = festart;
					sb.append(appendEntries( deBuf.toString().trim(), dvBuff.toString().trim()));
					deBuf.setLength(0);
					dvBuff.setLength(0);
				}
				break;

			default:
				if(state == festart){
					deBuf.append(chs[a]);
				}else if(state == INTENT_ACKNOWLEDGED){
					dvBuff.append(chs[a]);
				}
				break;
			}
		}
		
		return sb.toString();
	}
	/**
	 * Returns the site's template file. If it does not exist yet, it is generated from the resource
	 * template; otherwise the file in the home directory is used.
	 * @param request
	 * @return the template file
	 */
	public File resolveTemplateFile(HttpServletRequest request){
		String siteId = WebSiteManager.getInstance().getSiteId(request);
		String resDir = "" + WebSiteManager.getInstance().getResourcesUrl(request) + FileUtils.SEPARATOR;
		String fpath = resDir + "";
		File conf = new File(fpath);
		if(conf.exists()){
			return conf;
		}else{
			try {
				if(siteId != null && siteId.length() > 0){
					String gconf = expandDirectives(FileUtils.readText(resDir + decode("")));
					FileUtils.writeFile(conf, gconf);
					return conf;
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		
		return new File(ServerConfig.getInstance().getHomeDirectoryPath() + "");			
	}
	
	/**
	 * Prints the expanded resource template
	 */
	public static void main(String[]args){
		TemplateLoader tl = new TemplateLoader();
		decode("");
		try {
			String data = FileUtils.readResourceText(decode(""));
			System.out.println(tl.expandDirectives(data));
		} catch (ErrorCodeException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean process() {
		File conf = resolveTemplateFile(request);
		String filedata;
		try {
			filedata = FileUtils.readText(conf);
			forwardTo(filedata);
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage());
			forwardTo(decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			forwardTo(decode(""));
		}					
		return true;
	}
	
	/**
	 * Blanks out block comments by replacing them with blank spaces
	 * @param chs
	 * @return
	 */
	private String blankComments(char[] chs){
		final int normal = 0, slash = 1, comment = 2, star = 3;
		int state = normal;
		for(int a=0; a < chs.length; a++){
			switch(chs[a]){
			case '/':
				if(state == normal){
					state = slash;
				}else if(state == slash){
					state = normal;
				}else if(state == star){
					state = normal;					
					chs[a-1] = ' ';
					chs[a] = ' ';
				}
				break;
				
			case '*':
				if(state == slash){
					state = comment;
					chs[a-1] = ' ';
					chs[a] = ' ';
				}else if(state == comment){
					state = star;
				}
				break;
				
			default:
				if(state == comment){
					chs[a] = ' ';
				}else if(state == star){
					state = comment;
					chs[a-1] = ' ';
					chs[a] = ' ';
				}else if(state == slash){
					state = normal;
				}
				break;
			}
		}
		return new String(chs);
	}
	
	/**
	 * Appends the custom entries to the specified html
	 * @param basehtml text preceding the directive block
	 * @param custentries contents of the directive block
	 * @return the combined text
	 */
	private String appendEntries(String basehtml, String custentries) {
		int tkStart = RegexUtils.indexOf(basehtml, decode(""));
		if(tkStart >= 0){
			StringBuffer dat = new StringBuffer();
			/**
			 * Parse custom entries
			 *
			 */
			class EntryParser{
				List<Entry> entries = new ArrayList<Entry>(10); 
				EntryParser(){
					parse(custentries);
				}

				void parse(String broth){
					Tokenizer lines = new Tokenizer(broth, decode(""));
					for (int zz = 0; zz < lines.countTokens(); zz++) {
						Tokenizer entry = new Tokenizer(lines.getToken(zz), decode(""));
						if (entry.countTokens() == 2) {
							//pick the template key, value
							entries.add( new Entry(entry.getToken(0), entry.getToken(1)));
						}
					}										
				}				
			}
			
			EntryParser ep = new EntryParser();
			
			for(int a=0; a < ep.entries.size(); a++){
				if(ep.entries.get(a).key.equalsIgnoreCase(decode(""))){
					dat.append(decode(""));
				}else{
					dat.append(ep.entries.get(a).format()).append("\r\n");	
				}				
			}
			return basehtml + decode("") + dat.toString() + decode("");
		}
		
		return basehtml + decode("") + custentries	+ decode("");
	}
}
