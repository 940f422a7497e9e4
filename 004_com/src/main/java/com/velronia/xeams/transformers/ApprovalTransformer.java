/*
 * Diverts messages that match a registered approval holder. It stores the original through the
 * holder, then replaces the content with a new message for the holder's forwardTo addresses. The
 * new message is built from a text template with links and the original body filled in, and it
 * carries the original attachments. The template comes from a local file or, failing that, from a
 * URL fetch whose text is cached to that file. doTransform also rewrites the caller's recipient
 * list so that delivery goes to the approvers.
 */
package com.velronia.xeams.transformers;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.ApprovalDataBean;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.RuleContext;
import com.velronia.xeams.util.MailPart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

public class ApprovalTransformer extends BaseTransformer {

	/**
	 * This reads the configuration file. If not found locally, fetches it from the server
	 */
	String loadConfigText() {
		File configFile = 
				new File(AppConfig.getConfigPath(), StringDecoder.decode("")); 
		if ( configFile.exists() ) {
			try {
				return TGlob.getFileContents( configFile );
			} catch (IOException e1) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(configFile).toString() );
			}
		}
		String url = StringDecoder.decode(""); 
		
		try {
			String configText = TGlob.fetchUrl( url, 10000 );
			TGlob.saveToFile( configFile, configText );
			return configText;
		} catch (VelroniaException e1) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(url).append(StringDecoder.decode(""))
					.append(e1.getMessage() ).toString());
			StringBuffer b = new StringBuffer();
			b.append(StringDecoder.decode(""));
			b.append(StringDecoder.decode(""));
			b.append(StringDecoder.decode(""));
			return b.toString();
		}
	}
	
	
	
	/**
	 * Builds the approval message.
	 * @param content the message containing the approval data
	 * @param recipients list of recipients
	 * @param bean {@link ApprovalDataBean}
	 * @return a message content which is to be sent to the approver
	 */
	byte[] buildApprovalMessage(byte[] content, List<String>recipients, ApprovalDataBean bean) {
		// Starting from the original bytes means that a failed message build returns the message
		// unchanged.
		byte result[] = content;
		
		// The template is loaded on every call, so without a local file each message triggers a
		// fetch.
		String configText = loadConfigText();

		String mainBody;
		MailParser parser = new MailParser( content );
		// An HTML body is used as it is, while a plain body gets a StringDecoder prefix.
		if ( parser.isBodyInHtml()) {
			mainBody = parser.getHtmlBody();
		} else {
			mainBody = StringDecoder.decode("") + parser.getMainBody();
		}
		
		List<File > attachments = new ArrayList<File>();
		List<MailPart> mailAttachments = parser.getAttachmentInfos();
		
		/*
		 * See if there are any attachments. If there are, then they are populated in the list
		 */
		File parentDir = null;  // this is where we will hold the temp files
		if ( mailAttachments != null && mailAttachments.size() > 0 ) {
			for ( MailPart part : mailAttachments ) {
				
				// Each attachment gets a fresh directory named from the current millis plus 10
				// random letters.
				parentDir = new File( TempFileManager2.getInstance().getTempDir(), System.currentTimeMillis() + "" +
						TGlob.getARandomCharsOnly( 10 ) );
				parentDir.mkdirs();
				
				// Taking getName() drops any directory part of the attachment name, and
				// isInDirectory then checks that the path still resolves inside parentDir.
				// Example: a name of "../../x.txt" becomes "x.txt" and is kept, while ".."
				// resolves to the parent of parentDir and is skipped.
				File tmpFile = new File( parentDir, new File( part.getName()).getName());
				if ( !isInDirectory( parentDir, tmpFile )) {
					continue;
				}
				TGlob.saveBytesToFile( tmpFile, part.getBody());
				attachments.add( tmpFile );
			}
		}
		
		String subject = StringDecoder.decode("") + parser.getSubject();
		// Only the first forwardTo address becomes the To of the new message. An empty list throws
		// here, which doTransform catches, so the message is passed through.
		String forwardTo = TGlob.csvToList( bean.forwardTo).get( 0 );
		Hashtable<String, String> fields = new Hashtable<String, String>();
		String tmp = AppConfig.getInstance().getPreferredUrlWithFrontController()//gets url or IP
			+ StringDecoder.decode(""); //$NON-NLS-1$
		// The link base is the front-controller URL plus the bean's file name. Two template fields
		// get variants of it, and a third gets the body.
		String emailBeanUrl = tmp + bean.getFileName()
			+ StringDecoder.decode(""); //$NON-NLS-1$
		fields.put(StringDecoder.decode(""), emailBeanUrl + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		
		fields.put(StringDecoder.decode(""), emailBeanUrl + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		fields.put(StringDecoder.decode(""), mainBody);
		
		
		String text = TGlob.replaceToken(configText, fields, StringDecoder.decode("")); //$NON-NLS-1$
		
		MimeMessage message;
		try {
			// The sender of the new message is the original sender. On VelroniaException the error
			// is logged and result stays as the original content.
			message = EmailAddressUtil.buildMessage(text,subject, forwardTo, "", "", 
					parser.getFromPersonal(), parser.getFromEmail(), true, false, false, "", null, attachments
					);
			result = EmailAddressUtil.toBytes( message );
		} catch (VelroniaException e1) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append( e1.getMessage()).toString());
		} finally {
			// Runs whether or not the build succeeded, so the temp directory named by parentDir is
			// removed after the message is built.
			if ( parentDir != null ) {
				FileUtil.deleteDirectory(parentDir);
			}
		}
	
		return result;
	}



	private static boolean isInDirectory( File dir, File file ) {
		try {
			// Appending the separator stops a sibling with a shared prefix from passing: /tmp/ab/x
			// starts with /tmp/ab, but /tmp/abc/x does not start with /tmp/ab/. Any IOException
			// counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith( base );
		} catch ( IOException e ) {
			return false;
		}
	}



	@Override
	protected TransformResult doTransform( MessageSource source,  String envFromEmail, String fromEmail, 
			List<String>recipients, byte [] content ) {
		
		try{
			String subject = source.extractSubject( content );
			
			// The subject is normalized through RuleContext before matching, so holders are
			// compared against the normalized form.
			subject = RuleContext.normalize( subject, "");
			ApprovalDataBean holder = 
				ApprovalHolderRegistry.getInstance().findMatching( subject, fromEmail, recipients );

			if ( holder == null ) {
				return null;   // not interested if no data bean is found.
			}
			
			/*
			 * Once the originals are saved, we will send the content of this message
			 * to the approver.
			 */
			holder.saveOriginal( source, fromEmail, recipients, content );  
			TransformResult result = new TransformResult();
			result.toAddress = "";
			result.fromAddress = fromEmail;
			result.transformed = true;
			result.content = buildApprovalMessage( content, recipients, holder );
			result.transformId = holder.getTransformHeader();
			// The caller's list object is cleared and refilled with every forwardTo address, so
			// the caller sees the new recipients.
			List<String> changedRecipients = TGlob.csvToList( holder.forwardTo );
			recipients.clear();
			recipients.addAll( changedRecipients );
			
			return result;
		} catch ( Throwable e ) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append( e.getMessage()).toString(), e);
			return null;
		}
	}



	@Override
	public String findBypassHeader(String header) {
		if ( ApprovalTransformBase.isBypassHeaderFound( header ) ) {
			return StringDecoder.decode("");
		}
		return null;
	}
}
