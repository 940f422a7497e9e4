/*
 * Serves an invitation page and, on submission, emails each listed recipient a personal link whose
 * payload is encrypted. handle checks the license level, then either shows the form or runs
 * processBulkInvites. processBulkInvites reads the mail template through getConfigFile, splits the
 * submitted text into lines, parses each line into addresses and calls sendInvitation for each
 * address. sendInvitation builds the link with createInviteLink, fills the template and mails it,
 * and each outcome is added to a list the result page reads. When the template file is absent,
 * refreshFile creates it on first use.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.InvitationBean;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.PathUtil;
import com.velronia.wefmanager.util.EmailSender;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

/**
 * Sends out invitation emails containing an encrypted self-registration link.
 */
public class InviteHandler extends SynaManHandler{
	
	private final static String emptyString = ""; 
			
	/**
	 * Writes the template file once, using the built-in text unless the remote fetch returns
	 * non-empty content; a failed or empty fetch still leaves a file behind.
	 */
	private void refreshFile(File f){
		String s = StringDecoder.decode(""); 
		String url = StringDecoder.decode("");
		try{
			String downloaded;
			if((downloaded = FileUtil.fetchUrl(url, 3000, null)) != null && downloaded.length() > 0){
				s = downloaded; 
			}
		}catch(VelroniaException e){
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); 
		}
		// Runs after the try block, so the file is written even when the fetch threw.
		FileUtil.writeFile(f, s, emptyString);   
	}
	
	private void dispatchFormPage( ){
		request.setAttribute( emptyString, AppConfig.getInstance().getStringValue( emptyString )); 
		request.setAttribute(StringDecoder.decode(""), getConfigFile().getAbsolutePath() ); 
		dispatchToJsp( StringDecoder.decode("") ); 
	}
	
	/**
	 * Builds the encrypted invitation link for the given address.
	 * @param dest
	 * @return The invitation link. 
	 * @throws VelroniaException 
	 */
	private String createInviteLink( String dest ) throws VelroniaException{
		int i = 0; 
		long i2 = 0L; 
		// The parameter gives a lifetime in days; zero or a negative value means a link that
		// effectively does not expire.
		if((i = Integer.parseInt(request.getParameter( StringDecoder.decode("") ))) <= 0) {
			// 3,153,600,000,000 ms is 36,500 days of 86,400,000 ms each.
			i2 = System.currentTimeMillis() + 3153600000000L; // 100 years
		}else {
			// For example, 7 days adds 604,800,000 ms to the current time.
			i2 = System.currentTimeMillis() + (86400000L * i); 
		}
		
		// Only the parameter's presence is tested; its value is never read.
		boolean b = request.getParameter( StringDecoder.decode("") ) == null ? false : true;  
		String s = AppConfig.getInstance().getStringValue( emptyString ) + emptyString + i2 + emptyString + (b ? emptyString: emptyString) 
				+ emptyString + dest; 
		
		// The config value, absolute expiry time, flag and address are joined into one plain
		// string before encryption.
		s = AesFileCipher.encryptString( s, emptyString ); 
		
		try {
			s = new String( FileUtil.encode(s.getBytes(emptyString)));
		}catch( UnsupportedEncodingException ex ){
			LoggingFW.log( 40000, this, StringDecoder.decode("") );
			// The fallback encodes with the platform default charset when the named charset is
			// unsupported.
			s = new String( FileUtil.encode(s.getBytes())); 
		}
		return PathUtil.getBaseUrl(true) + StringDecoder.decode("") + s; 
	}
	
	private void processBulkInvites(){
		String s = null; 
		if( (s = request.getParameter( StringDecoder.decode("") )) == null || s.trim().length() == 0 ){
			displayError( StringDecoder.decode(""), StringDecoder.decode("") ); 
			return; 
		}

		List<InvitationBean> list = new ArrayList<InvitationBean>(); 
		// The list is stored before processing, so the result page sees every entry added below.
		request.setAttribute( StringDecoder.decode(""), list); 

		LineNumberReader reader = new LineNumberReader( new StringReader(s) );
		
		try{
			// The template is read once and reused for every address; sendInvitation reassigns
			// only its own copy, so each mail starts from the unfilled text.
			String template = FileUtil.readFile( getConfigFile() ); 
			if( template == null || template.trim().length() == 0 ){
				displayError( StringDecoder.decode(""), StringDecoder.decode("") ); 
				return; 
			}
			while(( s = reader.readLine() ) != null){
				if( s.trim().length() == 0 ){
					continue; 
				}
				
				// Returns null when the line cannot be parsed; one line may yield several
				// addresses.
				InternetAddress[] addrs = MailUtils.parseAddresses( replaceTokens( s ) );
				if( addrs == null ){
					// Status 1 records an unparsable line, as opposed to 2 for a sent mail and 3
					// for a send failure.
					list.add( new InvitationBean(s , 1 ));
					continue; 
				}else{
					for( InternetAddress addr: addrs ){
						try{
							list.add(sendInvitation(addr, template)); 
						}catch( VelroniaException ex ){
							LoggingFW.log( 40000, this, StringDecoder.decode("") + ex.getMessage() );
							// A failure is logged and recorded against the whole input line, then
							// the loop goes on with the next address.
							list.add( new InvitationBean(s , 3 ));
						}
					}
				}
			}
			dispatchToJsp( StringDecoder.decode("") ); 
		}catch( IOException ex ){
			LoggingFW.log( 40000, this, StringDecoder.decode("") + ex.getMessage() ); 
			displayInternalServerError(); 
			return; 
		}
	}

	/**
	 * Sends the invitation email to a single address
	 * @param addr
	 * @param template
	 * @return The result of the invitation for this address. 
	 * @throws VelroniaException 
	 */
	private InvitationBean sendInvitation( InternetAddress addr, String template ) throws VelroniaException{
		// Falls back to the constant when the address carries no personal name.
		String s = addr.getPersonal(); 
		if( s == null || s.isEmpty() ){
			s = emptyString; 
		}
		String links = createInviteLink(addr.getAddress()); 
		Hashtable<String, Object> hash = new Hashtable<String, Object>(); 
		hash.put( StringDecoder.decode(""), s ); 
		hash.put( StringDecoder.decode(""), links ); 
		template = FileUtil.fillTemplate( template, hash, StringDecoder.decode("") );
		String subject = request.getParameter( StringDecoder.decode("") ); 
		new EmailSender().sendAdminMail(addr.getAddress(), subject, template, true );  
		return new InvitationBean( addr.getAddress(), 2 );
	}
	
	
	/**
	 * Creates the template file on first access, so the caller never receives a missing file.
	 */
	private File getConfigFile(){
		File f = new File(StaticConfig.getInstance().getConfigFolder(), emptyString); 
		if( f.exists() == false ){
			refreshFile(f); 
		}
		return f; 
	}
	
	private String replaceTokens( String s ){
		s = FileUtil.replace(s, StringDecoder.decode(""), StringDecoder.decode(""));
		s = FileUtil.replace(s, StringDecoder.decode(""), StringDecoder.decode("")); 
		return s; 
	}
	
	
    /**
     * Handle invitation form
     */
	@Override
	public boolean handle() { 
		super.handle(); 

		// Set browser caption
		setDeeperPageTitle( StringDecoder.decode("") );
		setBreadcrumbs(new String[][]{
				{ emptyString, "app" }, 
				{ StringDecoder.decode(""), response.encodeURL(StringDecoder.decode(""))},
				{ StringDecoder.decode(""), StringDecoder.decode("") }
		});
		
		// Verify if the feature is available in user's license 
		if( LicBean.getInstance().getLicType() < 3 ){
			// Installations whose license type is below 3 see this page and never reach the form
			// or sending logic.
			dispatchToJsp( StringDecoder.decode("") ); 
			return true; 
		}
		
		// A missing, empty or unrecognised command shows the form; only the one matching value
		// sends mail.
		String cmd = request.getParameter( StringDecoder.decode("") ); 
		if( cmd == null || cmd.isEmpty() == true ){
			dispatchFormPage();  
		}else if( cmd.equals( StringDecoder.decode("") ) == true ){
			// Process the invitations as submitted by the form and send out email
			processBulkInvites(); 
		}else{
			// Present the invitation form
			dispatchFormPage(); 
		}
    	return true; 
	}
}
