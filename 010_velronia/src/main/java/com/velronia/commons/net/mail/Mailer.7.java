package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.ConfigLookup;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import unnamed.StringDecoder;

public class Mailer implements MailSender, MailListener {

	protected Store store;
	protected Session session;
	protected List<ArchiveEntryInfo> messageEntries;
	protected String folderName;
	protected Folder folder;
	protected Hashtable<Integer, MimeMessage> messageCache;
	protected String authMethod;
	protected boolean enabled;
	public static final int DEFAULT_BATCH = 8;
	protected int timeout;

	protected static byte[] findAttachmentBytes(Part p, String tofind, int depth) throws Exception {
		String filename = p.getFileName();
		byte[] imgdata;

		if (p.getContent() instanceof InputStream) {
			int size = p.getSize();
			boolean b = false;
			if (size == -1) {
				size = (5 * 1024 * 1024);
				b = true;
			}
			imgdata = new byte[size];
			int n = FileUtil.readInto((InputStream) p.getContent(), imgdata);
			if (b) {
				byte[] temp = new byte[n];
				System.arraycopy(imgdata, 0, temp, 0, n);
				imgdata = temp;
			}
			return imgdata;
		}

		if (p.isMimeType(StringDecoder.decode(""))) {
			++depth;
			Multipart mp = (Multipart) p.getContent();
			int count = mp.getCount();
			for (int i = 0; i < count; ++i) {
				imgdata = findAttachmentBytes(mp.getBodyPart(i), tofind, depth);
				if (imgdata != null) {
					return imgdata;
				}
			}
			--depth;
		} else if (p.isMimeType("message/rfc822")) {
			++depth;
			imgdata = findAttachmentBytes((Part) p.getContent(), tofind, depth);
			if (imgdata != null)
				return imgdata;
		}

		if (filename == null) {
			return null;
		}
		if (tofind == null || filename.equalsIgnoreCase(tofind)) {
			if (depth == 0) {
				return null;
			}
			if (p.isMimeType(StringDecoder.decode(""))) {
				return null;
			}

			String disposition = p.getDisposition();
			if (disposition == null
					|| (disposition != null
							&& (disposition.equalsIgnoreCase("attachment") || disposition.equalsIgnoreCase("inline")))) {
				int i;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				OutputStream os = new BufferedOutputStream(bos);
				InputStream is = p.getInputStream();

				while ((i = is.read()) != -1) {
					os.write(i);
				}
				os.close();
				imgdata = bos.toByteArray();
				return imgdata;
			}
		}
		return null;
	}

	public char getFolderSeparator(String folderName) {
		Folder f;
		if ((f = getFolder(folderName)) == null) {
			return (char) 0;
		}
		try {
			return f.getSeparator();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + folderName);
		}
		return (char) 0;
	}

	public static List<MailPartInfo> collectParts(MimeMessage _m, boolean excludeInline, boolean loadBytes)
			throws VelroniaException {
		List<MailPartInfo> list = new ArrayList<MailPartInfo>(5);

		if (_m != null) {
			Vector<MailPartInfo> vec = new Vector<MailPartInfo>(20, 20);
			int c = collectPartsRecursive(_m, vec, loadBytes);
			LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + c);

			for (int i = 0; i < vec.size(); ++i) {
				MailPartInfo mpi = (MailPartInfo) vec.elementAt(i);
				LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mpi.getContentType());

				if (mpi.getDecodedValue() != null && mpi.getDecodedValue().length() > 0) {
					if (excludeInline) {
						try {

							byte buffer[] = mpi.getHeaders();
							InternetHeaders headers = new InternetHeaders(FileUtil.toInputStream(buffer));

							boolean inline = false;
							String disposition;
							if ((disposition = headers.getHeader("Content-Disposition", StringDecoder.decode(""))) != null) {
								ContentDisposition cd = new ContentDisposition(disposition);
								String value = cd.getDisposition();
								if (value.equalsIgnoreCase("inline")) {
									inline = true;
								}
							} else {
								if (headers.getHeader("Content-ID", "") != null) {
									inline = true;
								}
							}

							// inline parts are not listed
							if (inline) {
								continue;
							}

							if (loadBytes) {
								mpi.setSize(-1);
								if ((buffer = mpi.getData()) != null) {
									mpi.setSize(buffer.length);
								}
							}

						} catch (Throwable e) {
							// a part whose headers cannot be read is still listed
						}
					}
					list.add(mpi);
					LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mpi.getDecodedValue());
				}
			}
		}
		return list;
	}

	/**
	 * Builds and sends an email from the specified parameters.
	 */
	public boolean send(String _from, String _to, String _cc, String _body, String _subject, boolean _format,
			List<?> _files) throws VelroniaException {
		if (_subject == null) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		/*--------------------------------------------------------------
		 * Build a Message
		 ---------------------------------------------------------------*/
		Message m = buildMessage(_from, _to, _cc, _body, _subject, _format, _files);

		/*--------------------------------------------------------------
		 * Send the Message
		 ---------------------------------------------------------------*/
		matchesRecipients(m);

		return true;
	}

	public String getFolderName() {
		if (folderName == null) {
			return "";
		}
		return folderName;
	}

	public static boolean isValidAddress(String _address) {
		if (_address == null || _address.indexOf(StringDecoder.decode("")) == -1) {
			return false;
		}
		try {
			InternetAddress.parse(_address, true);
			return true;
		} catch (AddressException e) {
			return false;
		}
	}

	public boolean connect(String end, boolean b) throws VelroniaException {
		try {
			messageEntries = null;
			if (messageCache != null) {
				messageCache.clear();
			}
			store.connect();
			loadDefaultFolder();
			if (b) {
				countMessagesInFolder(end);
			}
			return true;
		} catch (AuthenticationFailedException e) {
			String temp = StringDecoder.decode("") + e.getMessage();

			throw new VelroniaException(temp, e);
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public String getFolderFullName() {
		return folder.getFullName();
	}

	public String joinRecipients(MimeMessage m, String delim) {

		Address[] ra = null;
		StringBuffer sb = new StringBuffer(512);

		try {
			ra = m.getAllRecipients();
			if (ra == null) {
				return "";
			}
			for (int i = 0; i < ra.length; ++i) {
				if (i == 0) {
					sb.append(ra[i].toString());
				} else {
					sb.append(delim).append(ra[i].toString());
				}
			}
		} catch (MessagingException e) {
			return "";
		}
		return sb.toString();
	}

	/**
	 * Returns only the TO addresses for the specified message
	 */
	public String getToAddresses(int _mindex) {
		return getRecipientsByType(_mindex, Message.RecipientType.TO);
	}

	private void setBodyAndAttachments(MimeMessage _m, String _body, List<?> _fnames, boolean _format, boolean _related)
			throws MessagingException {
		MimeMultipart mp = new MimeMultipart();

		// Set the message body parts
		try {
			Object content = null;
			if ((content = _m.getContent()) != null) {
				if (content instanceof String) {
					if (_body == null) {
						_body = (String) content;
						_format = _m.getContentType() != null
								&& _m.getContentType().toLowerCase().contains(StringDecoder.decode(""));
					}
					MimeBodyPart bodyPart = new MimeBodyPart();
					if (_format) {
						bodyPart.setText(_body, "UTF-8", StringDecoder.decode(""));
					} else {
						bodyPart.setText(_body, "UTF-8");
					}
					if (_related) {
						mp.setSubType(StringDecoder.decode(""));
					}
					mp.addBodyPart(bodyPart);
					_m.setContent(mp);
				} else if (content instanceof MimeMultipart) {
					MimeMultipart m1 = (MimeMultipart) content;
					MimeBodyPart bodyPart = new MimeBodyPart();
					bodyPart.setContent(m1);
					mp.addBodyPart(bodyPart);
					_m.setContent(mp);
				}
			} else {
				LoggingFW.log(20000, this, StringDecoder.decode(""));
			}
		} catch (IOException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		}

		// Set the message attachments
		for (int i = 0; i < _fnames.size(); ++i) {
			File f = null;
			if (_fnames.get(i) instanceof MailAttachment) {
				MailAttachment ma = (MailAttachment) _fnames.get(i);
				MimeBodyPart attachhPart = new MimeBodyPart();
				ByteArrayDataSource bds = new ByteArrayDataSource(ma.getData(), ma.getDescription());
				attachhPart.setDataHandler(new DataHandler(bds));
				attachhPart.setFileName(ma.getMimeType());
				attachhPart.setContentID(ma.getName());
				attachhPart.setDisposition("inline");
				mp.addBodyPart(attachhPart);
				continue;
			} else if (_fnames.get(i) instanceof File) {
				f = (File) _fnames.get(i);
			} else if (_fnames.get(i) instanceof String) {
				f = new File(_fnames.get(i).toString());
			}
			if (f != null && f.exists()) {
				MimeBodyPart attachhPart = new MimeBodyPart();
				FileDataSource fds = new FileDataSource(f);
				attachhPart.setDataHandler(new DataHandler(fds));
				attachhPart.setFileName(fds.getName());
				mp.addBodyPart(attachhPart);
				continue;
			}
		}

	}

	protected MimeMessage createMessage(String _from, String _to, String _cc, String _body, String _subject)
			throws VelroniaException {
		return createMessage(_from, _to, _cc, _body, _subject, false);
	}

	public MimeMessage fetchMessage(String eml, String user, String pass) throws VelroniaException {
		return forwardMessage(parseMessage(eml), user, pass);
	}

	public static String extractValue(String _propertyFileName, boolean _lookup) {
		// read the property value
		if (_propertyFileName == null) {
			return "";
		}
		try {
			String temp = RegexUtils.findGroup(_propertyFileName,
					StringDecoder.decode(""),
					1, 2);

			if (temp == null || temp.length() <= 0) {
				return "";
			}

			if (_lookup) {
				return ConfigLookup.lookupValue(temp);
			} else {
				return temp;
			}

		} catch (Exception e) {
			return "";
		}
	}

	public void setDebug(boolean _enabled) {
		enabled = _enabled;
	}

	public Session getSession() {
		return session;
	}

	public static boolean verify(MailCredentials _m, String _user, String _password)
			throws VelroniaException {
		return checkCredentials(null, _m, _user, _password);
	}

}
