package com.velronia.commons.net.mail;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64Codec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import unnamed.StringDecoder;

/**
 * Wraps around JavaMail. It includes common logic, to make it easier to deal
 * with messages than directly with JavaMail.
 */
public class Mailer implements MailService, MailListener {

  protected String charset;
  protected boolean connected;

  protected List<MailItem> entries;

  protected Hashtable<Integer, MimeMessage> messageCache;

  protected Store store;

  /**
   * Writes the message to a byte array. Returns <code>null</code> if the
   * message cannot be written.
   */
  public static byte[] messageToBytes(MimeMessage message)
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
    try {
      message.writeTo(bout);
      return bout.toByteArray();
    } catch (MessagingException mexc) {
      LoggingFW.log(30000, "JavaMailWrapper", mexc.getMessage());
      return null;
    } catch (IOException ioe) {
      LoggingFW.log(30000, "JavaMailWrapper", ioe.getMessage());
      return null;
    }
  }

  /**
   * Converts the text representation of email addresses to
   * <code>Address</code> objects. Entries holding several addresses are split
   * into single addresses; invalid addresses are skipped. Returns
   * <code>null</code> if no address could be converted.
   */
  public static Address[] toAddresses(String[] aAddresses)
  {
    if (aAddresses == null) {
      return null;
    }
    List<Address> list = new ArrayList<>(aAddresses.length);
    for (int i = 0; i < aAddresses.length; i++) {
      try {
        String address = aAddresses[i];
        if (address != null) {
          if (address.indexOf(StringDecoder.decode("")) > 0) {
            StringTokenizer tokenizer = new StringTokenizer(address, StringDecoder.decode(""));
            while (tokenizer.hasMoreTokens()) {
              String token = tokenizer.nextToken();
              if (token != null) {
                list.add(new InternetAddress(token.trim()));
              }
            }
          } else {
            list.add(new InternetAddress(aAddresses[i]));
          }
        }
      } catch (AddressException e) {
        // Invalid addresses are skipped
      }
    }
    if (list.size() == 0) {
      return null;
    }
    return list.toArray(new Address[1]);
  }

  /**
   * Recursively collects the parts of the given part into the vector.
   */
  public static void collectParts(Part aPart, Vector<MailMessage> aEmailMessages, boolean aAddRawTag,
      String aMessageId, String aFileName, boolean aLoadFull) throws VelroniaException
  {
    boolean addRawTag = aAddRawTag;

    if (aEmailMessages == null) {
      throw new VelroniaException(StringDecoder.decode(""));
    }
    try {
      String fileName = null;
      int base64 = 0;
      int counter = 1;

      String tempContentType = aPart.getContentType();
      String contentType = tempContentType;
      String charset = extractAddress(tempContentType, false);
      tempContentType = extractHeaderValue(tempContentType);

      Object content;
      try {
        content = aPart.getContent();
      } catch (IOException e) {
        // Fall back to the undecoded stream
        if (aPart instanceof MimeBodyPart) {
          content = ((MimeBodyPart) aPart).getRawInputStream();
        } else {
          content = aPart.getInputStream();
        }
      }

      String[] contentEncoded = aPart.getHeader("Content-Transfer-Encoding");
      if (contentEncoded != null) {
        for (int i = 0; i < contentEncoded.length; i++) {
          if (contentEncoded[i].toLowerCase().indexOf("base64") != -1) {
            base64 = 1;
          }
        }
      }

      if (content instanceof String) {
        MailMessage message = null;
        String text = (String) content;

        if (contentType != null && contentType.toLowerCase().startsWith("text/html")) {
          message = new MailMessage(MailMessage.MODE_DEFAULT, text, appendIndex(aMessageId, counter++), null);
        } else {
          message = new MailMessage(MailMessage.MODE_PLAIN, text, appendIndex(aMessageId, counter++), null);
        }
        message.setContentType(contentType);
        fileName = aPart.getFileName();
        message.setContentName(fileName);
        message.setFileName(aFileName);
        message.loadHeaders(aPart);

        // Content-ID header, if present
        String[] values;
        if ((values = aPart.getHeader("Content-ID")) != null && values.length > 0) {
          message.setSender(values[0]);
        }
        if (addRawTag) {
          message.setStatus(MailMessage.MODE_PARTIAL);
        }

        // Message is complete if encoded, and no subject
        if (contentEncoded != null) {
          for (int i = 0; i < contentEncoded.length; i++) {
            if (contentEncoded[i].toLowerCase().indexOf("base64") != -1) {
              if (message.getDecodedSubject() == null || message.getDecodedSubject().trim().length() == 0) {
                message.setComplete(true);
              }
            }
            message.setMessageId(contentEncoded[i]);
          }
        }

        aEmailMessages.addElement(message);
      } else if (content instanceof Multipart) {
        Multipart multipart = (Multipart) content;
        int totalParts = multipart.getCount();
        boolean init = multipart.getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0;
        MailMessage message = new MailMessage(MailMessage.MODE_PLAIN, "", aMessageId, null);
        message.setContentType(multipart.getContentType());
        message.setFileName(tempContentType);
        message.loadHeaders(aPart);
        aEmailMessages.addElement(message);

        for (int i = 0; i < totalParts; i++) {
          BodyPart bodyPart = multipart.getBodyPart(i);
          collectParts(bodyPart, aEmailMessages, init, appendIndex(aMessageId, counter++), tempContentType, aLoadFull);
        }
      } else if (content instanceof MimeMessage) {
        MimeMessage message = (MimeMessage) content;
        Object o = null;
        try {
          o = message.getContent();
        } catch (MessagingException mime) {
          LoggingFW.log(10000, "JavaMailWrapper",
              StringDecoder.decode("") + MessagingException.class.getName() + ", " + mime.getMessage());
          return;
        }
        LoggingFW.log(10000, "JavaMailWrapper", o.getClass().getName());
        if (o instanceof String) {
          MailMessage mt = new MailMessage(MailMessage.MODE_PLAIN, (String) o, appendIndex(aMessageId, counter++), null);
          mt.setContentType(aPart.getContentType());
          mt.setContentName(aPart.getFileName());
          mt.setFileName(aFileName);
          mt.loadHeaders(aPart);
          String[] values;
          if ((values = aPart.getHeader("Content-ID")) != null && values.length > 0) {
            mt.setSender(values[0]);
          }
          aEmailMessages.addElement(mt);
        } else if (o instanceof Multipart) {
          Multipart multipart = (Multipart) o;
          int totalParts = 0;
          try {
            totalParts = multipart.getCount();
          } catch (MessagingException mime) {
            LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mime.getClass().getName()
                + StringDecoder.decode("") + mime.getMessage());
          }
          boolean init = multipart.getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0;
          for (int i = 0; i < totalParts; i++) {
            BodyPart bodyPart = multipart.getBodyPart(i);
            String subId = appendIndex(aMessageId, counter++);
            collectParts(bodyPart, aEmailMessages, init, subId, tempContentType, aLoadFull);
          }
        }
      } else if (content instanceof InputStream) {
        if (contentType.indexOf(StringDecoder.decode("")) >= 0) {
          InputStream is = (InputStream) content;

          byte[] buffer = new byte[2048];
          StringBuffer sb = new StringBuffer();
          int len;
          try {
            while ((len = is.read(buffer)) != -1) {
              String text = "";
              String text1 = "";
              if (len < buffer.length) {
                if (charset != null && charset.length() > 0) {
                  try {
                    if (base64 != 0) {
                      text = new String(buffer, 0, len, "UTF-8");
                      text1 = text;
                    } else if (charset.equalsIgnoreCase(StringDecoder.decode(""))) {
                      com.velronia.commons.charset.ExtendedCharsetProvider coder = new com.velronia.commons.charset.ExtendedCharsetProvider();
                      Charset cs = coder.charsetForName("UTF-7");
                      text = new String(buffer, 0, len, cs);
                      text1 = text;
                    } else {
                      text = new String(buffer, 0, len, charset);
                      text1 = text;
                    }
                  } catch (UnsupportedEncodingException e) {
                    text = new String(buffer, 0, len);
                    text1 = text;
                  } catch (Throwable t) {
                    LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + t.getClass().getName()
                        + StringDecoder.decode("") + t.getMessage());
                  }
                } else {
                  text = new String(buffer, 0, len);
                  text1 = text;
                }
                if (text.length() != len) {
                  LoggingFW.log(10000, "JavaMailWrapper",
                      StringDecoder.decode("") + text1.length() + StringDecoder.decode("") + buffer.length);
                }
                sb.append(text1);
                break;
              } else {
                if (charset != null && charset.length() > 0) {
                  try {
                    if (base64 != 0) {
                      text = new String(buffer, "UTF-8");
                    } else if (charset.equalsIgnoreCase(StringDecoder.decode(""))) {
                      com.velronia.commons.charset.ExtendedCharsetProvider coder = new com.velronia.commons.charset.ExtendedCharsetProvider();
                      Charset cs = coder.charsetForName("UTF-7");
                      text = new String(buffer, cs);
                    } else {
                      text = new String(buffer, charset);
                    }
                  } catch (UnsupportedEncodingException e) {
                    text = new String(buffer);
                  } catch (Throwable t) {
                    LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + t.getClass().getName()
                        + StringDecoder.decode("") + t.getMessage());
                  }
                } else {
                  text = new String(buffer);
                }
                sb.append(text);
              }
            }
          } catch (IOException ioerr) {
            LoggingFW.log(30000, "JavaMailWrapper", ioerr.getMessage());
          }
          byte[] data = null;

          // Base64 content: decode the collected text and read it again in the
          // charset of the part
          if (base64 != 0) {
            data = Base64Codec.decode(sb.toString().toCharArray());
            try {
              if (charset.equalsIgnoreCase(StringDecoder.decode(""))) {
                sb = new StringBuffer();
                com.velronia.commons.charset.ExtendedCharsetProvider coder = new com.velronia.commons.charset.ExtendedCharsetProvider();
                Charset cs = coder.charsetForName("UTF-7");
                sb.append(new String(data, cs));
              } else {
                sb = new StringBuffer();
                sb.append(new String(data, charset));
              }
            } catch (Throwable t) {
              LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + t.getMessage());
              try {
                sb.append(new String(data, "UTF-8"));
              } catch (Throwable t1) {
                LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + t1.getMessage());
              }
            }
          }
          MailMessage mtemp = new MailMessage(MailMessage.MODE_PLAIN, sb.toString(), appendIndex(aMessageId, counter++),
              data);
          mtemp.setContentType(contentType);
          mtemp.setContentName(aPart.getFileName());
          mtemp.setFileName(aFileName);
          mtemp.loadHeaders(aPart);
          String[] values;
          if ((values = aPart.getHeader("Content-ID")) != null && values.length > 0) {
            mtemp.setSender(values[0]);
          }
          if (base64 != 0) {
            if (mtemp.getDecodedSubject() == null || mtemp.getDecodedSubject().trim().length() == 0) {
              mtemp.setComplete(true);
            }
          }
          aEmailMessages.addElement(mtemp);
        } else {
          MailMessage message = new MailMessage(MailMessage.MODE_FULL, "", appendIndex(aMessageId, counter++), null);
          message.setContentType(contentType);
          fileName = getAttachmentFileName(aPart);
          message.setContentName(fileName);
          message.setFileName(aFileName);
          message.loadHeaders(aPart);
          String[] values;
          if ((values = aPart.getHeader("Content-ID")) != null && values.length > 0) {
            message.setSender(values[0]);
          }

          // Content is not loaded: keep the part itself
          if (!aLoadFull) {
            message.setBody("");
            message.setPart(aPart);
            aEmailMessages.addElement(message);
            return;
          }

          if (aPart.getSize() >= 0) {
            byte[] data = message.allocateContent(aPart.getSize());
            InputStream is = (InputStream) aPart.getContent();
            int len = FileUtils.readBytes(is, data);
            if (len == -1) {
              // Read the stream again without decoding it
              aPart.removeHeader("Content-Transfer-Encoding");
              is = aPart.getInputStream();
              len = FileUtils.readBytes(is, data);
              message.setFlagged(true);
            }
            if (len != -1 && len != data.length) {
              System.arraycopy(data, 0, message.allocateContent(len), 0, len);
            }
            if (contentType != null && contentType.toLowerCase().startsWith("text")) {
              message.setBody(new String(data));
            }
            aEmailMessages.addElement(message);
          } else {
            LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode(""));
          }
        }
      }
    } catch (IOException eio) {
      throw new VelroniaException(eio.getMessage(), eio);
    } catch (MessagingException mexc) {
      throw new VelroniaException(mexc.getMessage(), mexc);
    }
  }

  public boolean connect(String aFolderName, boolean aFetch) throws VelroniaException
  {
    boolean loggedon = true;
    try {
      entries = null;
      if (messageCache != null) {
        messageCache.clear();
      }
      store.connect();
      loadDefaultFolder();
      if (aFetch) {
        fetchMessages(aFolderName);
      }
    } catch (AuthenticationFailedException uox) {
      String err = StringDecoder.decode("") + uox.getMessage();
      throw new VelroniaException(err, uox);
    } catch (MessagingException mex) {
      throw new VelroniaException(mex.getMessage(), mex);
    } catch (Exception mex) {
      throw new VelroniaException(mex.getMessage(), mex);
    }
    return loggedon;
  }

  /**
   * Parses a list of email addresses and returns the plain addresses.
   */
  public static String[] parseAddressList(String aEmailAddress)
  {
    InternetAddress[] args;
    String[] addresses;
    try {
      if ((args = InternetAddress.parse(aEmailAddress, true)) == null) {
        return null;
      }
      addresses = new String[args.length];
      for (int i = 0; i < args.length; i++) {
        addresses[i] = args[i].getAddress();
      }
    } catch (AddressException mexc) {
      LoggingFW.log(10000, "JavaMailWrapper", mexc.getMessage());
      return null;
    }
    return addresses;
  }

  /**
   * This method converts the email message to a <code>String</code>
   * representation.
   */
  public static String messageToString(MimeMessage message)
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);
    try {
      message.writeTo(bout);
      byte[] bytes = bout.toByteArray();
      String contentType = "";
      try {
        if ((contentType = extractCharset(message.getContentType())) == null || contentType.trim().length() == 0) {
          LoggingFW
              .log(10000, "JavaMailWrapper", StringDecoder.decode("") + message.getContentType());
          return new String(bytes);
        } else {
          return new String(bytes, contentType);
        }
      } catch (Exception uee) {
        // The charset is not supported
        LoggingFW.log(30000, "JavaMailWrapper", StringDecoder.decode("") + message.getEncoding()
            + StringDecoder.decode("") + message.getContentType());
        return new String(bytes);
      }
    } catch (MessagingException mexc) {
      LoggingFW.log(30000, "JavaMailWrapper", mexc.getMessage());
    } catch (IOException ioe) {
      LoggingFW.log(30000, "JavaMailWrapper", ioe.getMessage());
    }
    return "";
  }

  public void setFetchContent(boolean aFetchOnToggle)
  {
    this.connected = aFetchOnToggle;
  }

  /**
   * This method builds email object representation from a
   * <code>Message</code> object. Returns the number of collected parts, or -1
   * if the parts of a multipart message cannot be read.
   */
  public static int collectMessage(Message aMessage, Vector<MailMessage> aEmailMessages, boolean aFetchComplete)
      throws VelroniaException
  {
    boolean forcedContentReload = false;
    int count = 1;

    if (aEmailMessages == null) {
      throw new VelroniaException(StringDecoder.decode(""));
    }
    try {
      Object content = null;
      try {
        content = aMessage.getContent();
      } catch (IOException ioe) {
        LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + ioe.getMessage());
        aMessage.setHeader("Content-Transfer-Encoding", "");
        String contentType = aMessage.getContentType();
        if (contentType != null && contentType.indexOf(StringDecoder.decode("")) > 0) {
          aMessage.setHeader("Content-Type", contentType.substring(0, contentType.indexOf(StringDecoder.decode(""))));
        }
        forcedContentReload = true;
        content = aMessage.getContent();
      }

      if (content instanceof Multipart) {
        Multipart mp = (Multipart) content;
        boolean init = mp.getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0;
        String contentType = extractHeaderValue(mp.getContentType());
        try {
          for (int i = 0; i < mp.getCount(); i++) {
            try {
              BodyPart bodyPart = mp.getBodyPart(i);
              String subId = appendIndex("", count++);
              collectParts(bodyPart, aEmailMessages, init, subId, contentType, aFetchComplete);
            } catch (VelroniaException sme) {
              LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + sme.getMessage());

              // Placeholder for the part that could not be processed
              MailMessage mt = new MailMessage(MailMessage.MODE_FULL, "", "", null);
              mt.setContentType("application/octet-stream");
              mt.setContentName("TRICKY_FILE_NAME.BAD");
              mt.setFileName(contentType);
              mt.setRawHeaders(StringDecoder.decode(""));
              aEmailMessages.add(mt);
            }
          }
        } catch (MessagingException mex) {
          LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mp.getContentType()
              + StringDecoder.decode("") + mex.getMessage());
          return -1;
        }
      } else {
        String subId = appendIndex("", count++);
        collectParts(aMessage, aEmailMessages, false, subId, "", aFetchComplete);
      }

      // Flag all parts if the content had to be reloaded
      if (forcedContentReload) {
        Iterator<MailMessage> it = aEmailMessages.iterator();
        MailMessage mt;
        while (it.hasNext()) {
          mt = (MailMessage) it.next();
          mt.setFlagged(true);
        }
      }
    } catch (IOException eio) {
      throw new VelroniaException(eio.getMessage(), eio);
    } catch (MessagingException mexc) {
      throw new VelroniaException(mexc.getMessage(), mexc);
    }
    return aEmailMessages.size();
  }
}
