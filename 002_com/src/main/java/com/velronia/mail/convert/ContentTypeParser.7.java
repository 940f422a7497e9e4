package com.velronia.mail.convert;

import com.velronia.core.charset.CharsetLookup;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import unnamed.StringDecoder;

public class ContentTypeParser implements ConnectionValidator, MailHeaders
{

	protected String serverHost;
	protected List<MessageInfo> messages;
	protected boolean connected2;
	protected String lastError = null;
	protected String folderName;
	protected Folder folder;
	protected int port;
	
	
	/**
	 * Marks the messages at the given indices as deleted. After the last one the
	 * folder is expunged if requested.
	 * 
	 * @param vIndices indices of the messages to delete
	 * @param pExpunge whether to expunge the folder after the last message
	 */
	public void deleteMessages (List<Integer> vIndices, boolean pExpunge)
	{
		Message msg = null;
		for (int i=0; i<vIndices.size (); i++)
		{
			try
			{
				msg = getMessage2 (vIndices.get (i), false);
				msg.setFlag (Flags.Flag.DELETED, true);
				if(i==(vIndices.size()-1) && pExpunge)
				{
					folder.expunge();
				}				
			}
			catch (Exception ex)
			{
				LoggingFW.log (40000, this, ex.getMessage ());
			}
		}
	}


	public static String[] parseAddresses2(String pAddresses)
	{
		InternetAddress addrs[] = null;
		try
		{
			addrs = InternetAddress.parse(pAddresses, true);
			if (addrs == null)
			{
				return null;
			}
			String retValue[] = new String[addrs.length];
			for (int i = 0; i < addrs.length; i++)
			{
				retValue[i] = addrs[i].getAddress();
			}
			return retValue;
		}
		catch (AddressException ex)
		{
			LoggingFW.log (10000, "JavaMailWrapper", ex.getMessage ());
		}
		return null;
	}
	
	/**
	 * Recursively collects the parts of the given part into vParts.
	 */
	public static void collectParts(Part pPart, Vector<MailPart> vParts, boolean pIsAlternative,
			String pParentIdentifier, String pParentDisposition, boolean fetchContent) throws ErrorCodeException
	{
		int partIdentifier = 1;
		if (vParts == null)
		{
			throw new ErrorCodeException(StringDecoder.decode(""));
		}
		try
		{
			Object obj = null;
			String vContentType = pPart.getContentType();
			String charset = normalizeText(vContentType, false);
			String vCurrentDisposition = extractBoundary(vContentType);

			try
			{
				obj = pPart.getContent();
			}
			catch (IOException ioe)
			{
				if (pPart instanceof MimeBodyPart)
				{
					obj = ((MimeBodyPart) pPart).getRawInputStream();
				}
				else
					obj = pPart.getInputStream();
			}

			String transferEncoding[] = pPart.getHeader("Content-Transfer-Encoding");
			boolean isBase64 = false;
			if (transferEncoding != null)
			{
				for (int i = 0; i < transferEncoding.length; i++)
				{
					if (transferEncoding[i].toLowerCase().indexOf("base64") != -1)
					{
						isBase64 = true;
					}
				}
			}

			if (obj instanceof String)
			{
				MailPart mailPart = null;
				if (vContentType != null && vContentType.toLowerCase().startsWith("text/html"))
				{
					mailPart = new MailPart(MailPart.MAIL_ATTACHMENT, (String) obj, appendNumber(pParentIdentifier, partIdentifier++), null);
				}
				else
				{
					mailPart = new MailPart(MailPart.MAIL_TEXT, (String) obj, appendNumber(pParentIdentifier, partIdentifier++), null);
				}

				mailPart.setRawContentType(vContentType);
				mailPart.setDecodedName(pPart.getFileName());
				mailPart.setDisposition(pParentDisposition);
				mailPart.readHeaders(pPart);

				// Sometimes the Content-ID appears as a header element
				String contentIdentifier[] = pPart.getHeader("Content-ID");
				if (contentIdentifier != null && contentIdentifier.length > 0)
				{
					mailPart.setFileName(contentIdentifier[0]);
				}

				if (pIsAlternative)
				{
					mailPart.setMode(MailPart.MAIL_UNKNOWN);
				}

				if (transferEncoding != null)
				{
					for (int i = 0; i < transferEncoding.length; i++)
					{
						if (transferEncoding[i].toLowerCase().indexOf("base64") != -1)
						{
							// Base64 part without a decoded name gets flagged
							if (mailPart.getDecodedName() == null || mailPart.getDecodedName().trim().length() == 0)
							{
								mailPart.setFlagged(true);
							}
						}
						mailPart.setDescription(transferEncoding[i]);
					}
				}

				vParts.addElement(mailPart);
			}
			else if (obj instanceof Multipart)
			{
				Multipart mp = (Multipart) obj;
				int mpCount = mp.getCount();
				boolean alternative = false;

				if (mp.getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0)
				{
					alternative = true;
				}

				MailPart mailPart = new MailPart(MailPart.MAIL_TEXT, "", pParentIdentifier, null);
				mailPart.setRawContentType(mp.getContentType());
				mailPart.setDisposition(vCurrentDisposition);
				mailPart.readHeaders(pPart);
				vParts.addElement(mailPart);

				for (int i = 0; i < mpCount; i++)
				{
					BodyPart bp = mp.getBodyPart(i);

					collectParts(bp, vParts, alternative, appendNumber(pParentIdentifier, partIdentifier++), vCurrentDisposition, fetchContent);
				}
			}
			else if (obj instanceof MimeMessage)
			{
				try
				{
					obj = ((MimeMessage) obj).getContent();
				}
				catch (MessagingException ex)
				{
					LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + MessagingException.class.getName () + StringDecoder.decode ("") + ex.getMessage ());
					return;
				}
				LoggingFW.log (10000, "JavaMailWrapper", obj.getClass ().getName ());
				
				if (obj instanceof String)
				{
					MailPart mailPart = new MailPart(MailPart.MAIL_TEXT, (String) obj, appendNumber(pParentIdentifier, partIdentifier++), null);
					mailPart.setRawContentType(pPart.getContentType());
					mailPart.setDecodedName(pPart.getFileName());
					mailPart.setDisposition(pParentDisposition);
					mailPart.readHeaders(pPart);

					// Sometimes the Content-ID appears as a header element
					String contentIdentifier[] = pPart.getHeader("Content-ID");
					if (contentIdentifier != null && contentIdentifier.length > 0)
					{
						mailPart.setFileName(contentIdentifier[0]);
					}

					vParts.addElement(mailPart);
				}
				else if (obj instanceof Multipart)
				{
					Multipart mp = (Multipart) obj;
					int mpCount = 0;
					try
					{
						mpCount = mp.getCount();
					}
					catch (MessagingException ex)
					{
						LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + ex.getClass ().getName () + StringDecoder.decode ("") + ex.getMessage ());
					}
					boolean alternative = false;
					if (mp.getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0)
					{
						alternative = true;
					}

					for (int i = 0; i < mpCount; i++)
					{
						BodyPart bp = mp.getBodyPart(i);

						collectParts(bp, vParts, alternative, appendNumber(pParentIdentifier, partIdentifier++), vCurrentDisposition, fetchContent);
					}
				}
			}
			else if(obj instanceof InputStream)
			{
				// Matching content types are read and decoded into a string
				if(vContentType.indexOf (StringDecoder.decode (""))>=0)
				{
					InputStream is = (InputStream)obj;
					
					// Read at most 2048 bytes at a time
					byte []buf = new byte[2048];
					
					// Read the stream up to the end
					StringBuffer sb = new StringBuffer ();
					String block = null;
					while(true)
					{
						try
						{
							int read = is.read (buf);
							if(read==-1)
							{
								break;
							}
							else if(read<buf.length)
							{
								try
								{
									if(charset!=null && charset.length ()>0)
									{
										if(isBase64)
										{
											block = new String(buf, 0, read, "UTF-8");
										}
										else if (charset.equalsIgnoreCase (StringDecoder.decode ("")))
										{
											block = new String (buf, 0, read, new CharsetLookup ().charsetForName("UTF-7"));
										}
										else
										{
											block = new String(buf, 0, read, charset);
										}
									}
									else
									{
										block = new String(buf, 0, read);
									}
								}
								catch(UnsupportedEncodingException ex)
								{
									block = new String(buf, 0, read);
								}
								catch (Throwable ex)
								{
									LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + ex.getClass ().getName () + StringDecoder.decode ("") + ex.getMessage ());
									block = "";
								}
								if(block.length ()!=read)
								{
									LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("")+block.length ()+StringDecoder.decode ("")+buf.length);
								}
								sb.append (block);
								break;
							}
							else
							{
								try
								{
									if(charset!=null && charset.length ()>0)
									{
										if(isBase64)
										{
											block = new String(buf, "UTF-8");
										}
										else if (charset.equalsIgnoreCase (StringDecoder.decode ("")))
										{
											block = new String (buf, new CharsetLookup ().charsetForName("UTF-7"));
										}
										else
										{
											block = new String(buf, charset);
										}
									}
									else
									{
										block = new String(buf);
									}
								}
								catch(UnsupportedEncodingException ex)
								{
									block = new String(buf);
								}
								catch (Throwable ex)
								{
									LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + ex.getClass ().getName () + StringDecoder.decode ("") + ex.getMessage ());
									block = "";
								}
								sb.append (block);
							}
						}
						catch(IOException ex)
						{
							LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage ());
							break;
						}
					}
					
					byte[] dataBuffer = null;
					if(isBase64)
					{
						dataBuffer = Base64Files.decode(sb.toString ().toCharArray());
						try
						{
							if (charset.equalsIgnoreCase (StringDecoder.decode ("")))
							{
								sb = new StringBuffer ();
								sb.append (new String(dataBuffer, new CharsetLookup().charsetForName("UTF-7")));
							}
							else
							{
								sb = new StringBuffer ();
								sb.append (new String(dataBuffer, charset));
							}
						}
						catch(Throwable ex)
						{
							LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + ex.getMessage ());
							try
							{
								sb.append (new String(dataBuffer, "UTF-8"));
							}
							catch(Throwable ex2)
							{
								LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + ex2.getMessage ());
							}				
						}
					}
					
					MailPart mailPart = new MailPart(MailPart.MAIL_TEXT, sb.toString (), appendNumber(pParentIdentifier, partIdentifier++), dataBuffer);
					mailPart.setRawContentType(vContentType);
					mailPart.setDecodedName(pPart.getFileName());
					mailPart.setDisposition(pParentDisposition);
					mailPart.readHeaders(pPart);

					// Sometimes the Content-ID appears as a header element
					String contentIdentifier[] = pPart.getHeader("Content-ID");
					if (contentIdentifier != null && contentIdentifier.length > 0)
					{
						mailPart.setFileName(contentIdentifier[0]);
					}
					if(isBase64)
					{
						// Base64 part without a decoded name gets flagged
						if (mailPart.getDecodedName() == null || mailPart.getDecodedName().trim().length() == 0)
						{
							mailPart.setFlagged(true);
						}
					}
					vParts.addElement(mailPart);
				}
				else
				{
					MailPart mailPart = new MailPart(MailPart.MAIL_INLINE, "", appendNumber(pParentIdentifier, partIdentifier++), null);
					mailPart.setRawContentType(vContentType);
					String decodedName = getAttachmentFileName (pPart);
					mailPart.setDecodedName(decodedName);
					mailPart.setDisposition(pParentDisposition);
					mailPart.readHeaders(pPart);

					// Sometimes the Content-ID appears as a header element
					String contentIdentifier[] = pPart.getHeader("Content-ID");
					if (contentIdentifier != null && contentIdentifier.length > 0)
					{
						mailPart.setFileName(contentIdentifier[0]);						
					}
					
					if(!fetchContent)
					{
						mailPart.setText ("");
						mailPart.setPart (pPart);
						vParts.addElement(mailPart);
					}
					else
					{
						if(pPart.getSize ()>=0)
						{
							byte[] buf = mailPart.allocateData (pPart.getSize ());
							
							InputStream is = (InputStream)pPart.getContent ();
							
							int read = FileUtils.readFully(is, buf);
							
							if(read==-1)
							{
								// Need to delete the 'Content-Transfer-Encoding'
								// header because otherwise, when the file is read out
								// from this part, the Base64 decoder converts
								// the data even if it wasn't encoded to begin
								// with.
								pPart.removeHeader ("Content-Transfer-Encoding");
								is = pPart.getInputStream ();
								
								read = FileUtils.readFully(is, buf);
								mailPart.setInline (true);
							}
							
							if(read!=-1 && read!=buf.length)
							{
								byte[] newBuf = mailPart.allocateData (read);
								System.arraycopy (buf, 0, newBuf, 0, read);
							}
							
			
							if(vContentType!=null && vContentType.toLowerCase ().startsWith ("text"))
							{
								mailPart.setText (new String(buf));
							}
			
							vParts.addElement(mailPart);
						}
						else
						{
							LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode (""));
						}						
					}
				}
			}
		}
		catch (java.io.IOException e)
		{
			throw new ErrorCodeException(e.getMessage(), e);
		}
		catch (MessagingException mex2)
		{
			throw new ErrorCodeException(mex2.getMessage(), mex2);
		}
	}


	public boolean isConnected2 ()
	{
		return connected2;
	}

	public MimeMessage buildMessage (String pMessage, String pPopperHackerMessage, String pUserAgent) throws MessagingException, UnsupportedEncodingException
	{
		MimeMessage msgFromOriginal = parseMessage(pMessage);		
		MimeMessage newMimeMessage = buildForwardMessage (msgFromOriginal, pPopperHackerMessage, pUserAgent);
		return newMimeMessage;
	}

	public static String getDomain(String sender)
	{
		if (sender != null && sender.trim().length() != 0)
		{
			InternetAddress addr2 = null;
			try
			{
				addr2 = new InternetAddress(sender);
				sender = addr2.getAddress();
			}
			catch (AddressException ex)
			{
			}
			int i = 0;
			if ((i = sender.indexOf (StringDecoder.decode (""))) < 0)
			{
				return "";
			}
			sender = sender.substring(i + 1, sender.length());
			return sender;
		}
		else
		{
			return "";
		}
	}
	
	
	/**
	 * This method returns the received date of the message if one is available,
	 * else it defaults to a fixed date in 1970.
	 * 
	 * @param index index of the message
	 * @return the received date, or <code>null</code> if the index is out of range
	 * @throws ErrorCodeException
	 */
	public Date getReceivedDate2 (int index) throws ErrorCodeException
	{
		if (index >= messages.size ())
		{
			LoggingFW.log (30000, this, StringDecoder.decode (""));
			return null;
		}
		
		try
		{
			Date date = getMessage2 (index, false).getReceivedDate ();
			if (date != null)
			{
				return date;
			}
			else
			{
				return new GregorianCalendar (1970, 1, 1).getTime ();
			}
		}
		catch (MessagingException ex)
		{
			return new GregorianCalendar (1970, 1, 1).getTime ();
		}
		catch (Exception ex)
		{
			throw new ErrorCodeException (ex.getMessage ());
		}
	}

	
	public static String getLocalPart(String sender)
	{
		if (sender != null && sender.trim().length() != 0)
		{
			int i = 0;
			if ((i = sender.indexOf (StringDecoder.decode (""))) < 0)
			{
				return sender;
			}
			sender = sender.substring(0, i);
			return sender;
		}
		else
		{
			return "";
		}
	}

	public static void runSelfTest(String[] args)
	{
		new ContentTypeParser (StringDecoder.decode (""), StringDecoder.decode (""), "uid", "", StringDecoder.decode (""),
				StringDecoder.decode (""), StringDecoder.decode (""), "", "", false);
		try
		{
			ContentTypeParser parser = new ContentTypeParser (StringDecoder.decode (""), "", "", false);

			List <String> attachments = new ArrayList <String> (4);
			attachments.add (StringDecoder.decode (""));
			attachments.add (StringDecoder.decode (""));

			parser.sendMessageTo ("", "", "", StringDecoder.decode (""), StringDecoder.decode (""), false, attachments);
		}
		catch (ErrorCodeException ex)
		{
			LoggingFW.log(40000, "JavaMailWrapper", ex.getMessage ());
		}
		
	}

	public static String messageToString (MimeMessage message)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream (2048);
		try
		{
			message.writeTo (os);
			byte[] buf = os.toByteArray ();
			try
			{
				String enc = normalizeFolderName (message.getContentType ());
				if (enc != null && enc.trim ().length () > 0)
				{
					return new String (buf, enc);
				}
				else
				{
					LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + message.getContentType ());
					return new String (buf);
				}
			}
			catch (Exception ex)
			{
				LoggingFW.log (30000, "JavaMailWrapper", StringDecoder.decode ("") + message.getEncoding () + StringDecoder.decode ("") + message.getContentType ());
				return new String(buf);
			}
		}
		catch (MessagingException e)
		{
			LoggingFW.log (30000, "JavaMailWrapper", e.getMessage ());
			return "";
		}
		catch (IOException e)
		{
			LoggingFW.log (30000, "JavaMailWrapper", e.getMessage ());
			return "";
		}
	}
	
	
	/**
	 * Copies the message at the given index to the named folder.
	 * 
	 * @param message index of the message
	 * @param destinationFolderName name of the destination folder
	 * @param deleteFromSource whether the message is removed from the source folder
	 */
	public boolean deleteMessage (int message, String destinationFolderName, boolean deleteFromSource)
			throws ErrorCodeException
	{
		Message msgToDelete = getMessage2(message, false);
		return copyMessages (new Message[] { msgToDelete }, destinationFolderName, deleteFromSource);
	}
	
	public static String buildHeaders (String text, String sender, String toAddress, String carbonCopyList,
			String blindCarbonCopyList, String subject, String messageID, boolean requestReceipt) throws ErrorCodeException
	{
		final String CRLF = "\r\n";
		
		if (text == null)
		{
			return "";
		}

		int bufSize = text.length () + 2048;
		MailDateFormat mdf = new MailDateFormat ();

		StringBuffer sb = new StringBuffer (bufSize);

		sb.append (StringDecoder.decode ("")).append ("").append (subject).append (StringDecoder.decode ("")).append(messageID).append(StringDecoder.decode ("")).append(CRLF); 

		sb.append(StringDecoder.decode ("")).append (sender).append (CRLF);
		sb.append(StringDecoder.decode ("")).append (toAddress).append (CRLF);
		sb.append(StringDecoder.decode ("")).append (mdf.format (new Date (System.currentTimeMillis ()))).append (CRLF);
		
		if (carbonCopyList != null && carbonCopyList.trim ().length () > 0)
		{
			sb.append(StringDecoder.decode ("")).append (carbonCopyList).append (CRLF);
		}
		if (blindCarbonCopyList != null && blindCarbonCopyList.trim ().length () > 0)
		{
			sb.append(StringDecoder.decode ("")).append (blindCarbonCopyList).append (CRLF);
		}
		
		if (requestReceipt)
		{
			sb.append(StringDecoder.decode ("")).append(CRLF);
		}
		else
		{
			sb.append(StringDecoder.decode ("")).append(CRLF);
		}
		
		sb.append(StringDecoder.decode ("")).append(CRLF);
		sb.append(StringDecoder.decode ("")).append(CRLF);

		// Empty Line
		sb.append(CRLF);
		
		// Finally, the body of the message.
		sb.append(text);
		
		return sb.toString ();
	}


}
