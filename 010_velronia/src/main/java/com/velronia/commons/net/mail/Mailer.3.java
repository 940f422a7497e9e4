package com.velronia.commons.net.mail;

import com.velronia.commons.charset.CharsetResolver;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public class Mailer implements MailSender, MailHeaders {

  protected Session session;

  protected String host2;
  protected String userName;
  protected boolean connected2;
  protected List<LabeledMessage> messageEntries;
  protected boolean deleteAfterFetch;
  protected String folderName;
  protected boolean enabled;
  public static final int DEFAULT_COUNT = 8;
  protected int mode;
  protected boolean option;

  protected MimeMessage currentMessage;

  public boolean send(Message message, Address[] recipients) throws VelroniaException {

    try {

        if (deleteAfterFetch) {
            try {
                folderName = messageToString((MimeMessage) message);
            }catch(Exception ex){
                LoggingFW.log(40000, this, unnamed.G.L("") + ex.getMessage());
            }
        }

        Transport transport = session.getTransport(connected2 ? unnamed.G.L("") : unnamed.G.L(""));
        if (!transport.isConnected()) {
           try {
              transport.connect();
           } catch (MessagingException ex1) {
              throw new VelroniaException(unnamed.G.L("") + ex1.getMessage(), 1);
           }
        }

        message.saveChanges();
        currentMessage = (MimeMessage) message;

        // Without recipients the message is only logged, not sent
        if (recipients == null){
           LoggingFW.log(30000, this, unnamed.G.L("") + message.toString());
           transport.close();
           return true;
        }

        MailEventLogger mailEvent = new MailEventLogger();
        mailEvent.logMessage(host2, userName);
        transport.addTransportListener(mailEvent);
        transport.addConnectionListener(mailEvent);

        transport.sendMessage(message, recipients);

        transport.close();

        return true;
    } catch (MessagingException e) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("" + e.getMessage());
        if (e.getNextException() != null) {
           buffer.append(unnamed.G.L("") + e.getNextException().getMessage());
        }
       throw new VelroniaException(buffer.toString(), e);
    }
 }

 /**
  * Loads an email message from an EML file
  *
  * @param emlFile EML file
  * @return Mime Message object
 * @throws MessagingException
 * @throws IOException
  * @throws NullPointerException if file object is null
  */
 public MimeMessage loadMessage(File emlFile, List<File> attachments) throws MessagingException, IOException {

    FileInputStream fis = new FileInputStream(emlFile);
    MimeMessage message = buildMessageWithAttachments(fis, attachments);
    fis.close();
    return message;
 }

  public static InternetAddress[] parseAddresses2(final String addresses) {
     InternetAddress[] recipients;

     try {
        recipients = InternetAddress.parse(addresses, true);
     } catch (Exception x) {
        recipients = null;
     }
     return recipients;
  }

  /**
   * Given a binary array of data, this method parses and returns it into a MimeMessage object.
   * Returns null if the data cannot be parsed.
   */
  public MimeMessage parseMessage(byte[] data) {
     ByteArrayInputStream bis = new ByteArrayInputStream(data);
     MimeMessage message = null;
     try {
        message = new MimeMessage(session, bis);
     } catch (MessagingException me) {
        LoggingFW.log(40000, this, me.getMessage(), me);
     }
     return message;
  }

  /** Used only for testing */
  public static void main(String[] args) {
     try {
        byte[] data = FileUtil.readFileBytes(unnamed.G.L(""));
        MimeMessage msg = new Mailer().parseMessage(data);
        StringBuffer buffer = new StringBuffer(1024);
        if (writeMessage(msg, buffer)) {
           System.out.println(buffer.toString());
        }else{
           System.out.println(unnamed.G.L("") + buffer.toString() + unnamed.G.L(""));
        }
     } catch (FileNotFoundException e) {
        e.printStackTrace();
     } catch (IOException e) {
        e.printStackTrace();
     }
  }

  /** Get the size in bytes of the specified message */
  public int getMessageSize(final int index) throws VelroniaException {

     if (index >= messageEntries.size()){
        LoggingFW.log(30000, this, unnamed.G.L(""));
        return -1;
     }

     try {
        return getMessage3(index, false).getSize();
     } catch (MessagingException me) {
        throw new VelroniaException(me.getMessage());
     }
  }

  public static String parseUriPart(final String uri) {
     try {
        URI uri1 = new URI(uri);
        String tmp1 = uri1.getSchemeSpecificPart();
        if (tmp1 == null) {
           return "";
        }
        int indx = tmp1.indexOf('!');
        if (indx < 0) {
           return tmp1;
        } else {
           return tmp1.substring(0, indx);
        }
     } catch (URISyntaxException ex) {
        LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + uri);
     }
     return "";
  }

  public static MessageBody findAttachment(MimeMessage msg, String refId, final String fileName) throws VelroniaException {

      final String API_NAME = "JavaMailWrapper";
      if (msg == null) {
         return null;
      }
      MessageBody mb = new MessageBody();

      Vector<MailPartInfo> list = new Vector<MailPartInfo>(20, 20);
      int num = collectPartsRecursive(msg, list, false);
      LoggingFW.log(10000, API_NAME, unnamed.G.L("") + num);

      String bt;
      String bnInc;
      String fn;
      for (int i = 0; i < list.size(); i++) {
         MailPartInfo mpi = list.elementAt(i);
         LoggingFW.log(10000, API_NAME, unnamed.G.L("") + mpi.getContentType());
         fn = mpi.getDecodedValue();
         if (fn == null) {
           fn = unnamed.G.L("");
         }
         bt = mpi.getTextBody();
         if (bt == null) {
           bt = unnamed.G.L("");
         }
         bnInc = unnamed.G.L("") + refId + unnamed.G.L("");
         if (bt.equals(refId) || bt.equals(bnInc) || fn.equals(fileName)) {
           try {

              byte[] data = null;
              if (mpi.getPart() != null) {
                 data = FileUtil.readAllBytes(mpi.getPart().getInputStream());
              } else {
                 data = mpi.getData();
              }

              mb.setContent(data);
           } catch (Exception ex) {
             LoggingFW.log(40000, API_NAME, unnamed.G.L("") + ex.getMessage());
             continue;
           }
           mb.setCharset(mpi.getContentType());
           mb.setName(mpi.getDecodedValue());
           return mb;
         } else {
           LoggingFW.log(10000, API_NAME, unnamed.G.L("") + mpi.getDecodedValue());
         }
      }
      return null;
   }

  /**
   * Writes the email message into the given buffer.
   * Returns false if the message could not be written.
   */
  public static boolean writeMessage( Message msg, final StringBuffer writer) {
     return appendMessageContent( msg, writer, "");
  }

  public static boolean isValidBlockSize(String blockSpec) {

     if (blockSpec == null) {
        return false;
     }

     CommandLine cmd;
     int limit;
     try {
        cmd = new CommandLine(blockSpec, '.', true);
        if (cmd.getTokenCount() == 1) {
           limit = Integer.parseInt(blockSpec);
           if (limit % CONFIGURED_INT == 0) {
              return true;
           } else {
              return false;
           }
        } else if (cmd.getTokenCount() == 2) {
           int a = Integer.parseInt(cmd.getToken(0));
           int b = Integer.parseInt(cmd.getToken(1));
           if (a % CONFIGURED_INT != 0 || (a / b) != CONFIGURED_INT) {
              return false;
           }
        } else {
           return false;
        }
     } catch (NumberFormatException nfe) {
        return false;
     }
     return true;

  }

  // Takes a MessagePart and figures out all the good stuff and separates each part for our inspection
  // Call with an empty vector
  public static void collectParts(Part part, Vector<MailPartInfo> parts, boolean parentIsHtml, String key, String parentDecodedValue, boolean parseEmbedded) throws VelroniaException {

     boolean htmlContents = parentIsHtml;
     String parentBoundary;

     if (parts == null) {
        throw new VelroniaException(unnamed.G.L(""));
     }

     try {
        Object content;
        String values[];
        boolean isBase64 = false;

        String contentType = part.getContentType();
        String charset = extractValue(contentType, false);
        parentBoundary = extractBoundary(contentType);

        // Convert contents to appropriate object
        try {
           content = part.getContent();
        } catch (java.io.IOException ioe) {
           if (part instanceof MimeBodyPart) {
               MimeBodyPart mpb = (MimeBodyPart) part;
              content = mpb.getRawInputStream();
           } else {
            content = part.getInputStream();
           }
        }

        values = part.getHeader("Content-Transfer-Encoding");
        if (values != null) {
          for (int i = 0; i < values.length; i++) {
             if (values[i].toLowerCase().indexOf("base64") != -1) {
               isBase64 = true;
             }
          }
        }

        int nextPartIndex = 1;

        // A String is returned when a part is text
        if (content instanceof String) {

           MailPartInfo mpi;
              if (contentType != null && contentType.toLowerCase().startsWith("text/html")){
              mpi = new MailPartInfo(MailPartInfo.KIND_TEXT, (String) content, buildKey(key, nextPartIndex ), null);
              nextPartIndex++;
           } else {
              mpi = new MailPartInfo(MailPartInfo.KIND_UNSET, (String) content, buildKey(key, nextPartIndex ), null);
              nextPartIndex++;
           }

           mpi.setContentType(contentType);
           mpi.setDecodedValue(part.getFileName());
           mpi.setFileName(parentDecodedValue);
           mpi.loadHeaders(part);

           String[] contentIds = part.getHeader( "Content-ID" );
           if (contentIds != null && contentIds.length > 0) {
             mpi.setTextBody(contentIds[0]);
           }

           if (htmlContents) {
             mpi.setKind(MailPartInfo.KIND_HTML);
           }
           if (values != null) {
              for (int i = 0; i < values.length; i++) {
                 if (values[i].toLowerCase().indexOf("base64") != -1) {
                    if (mpi.getDecodedValue() == null || mpi.getDecodedValue().trim().length() == 0) {
                       mpi.setFlag(true);
                    }
                 }
                 mpi.setDisposition(values[i]);
              }
           }
           parts.addElement(mpi);
           return;

        } else if (content instanceof Multipart) {
           // Process all of its body parts
           Multipart mp = (Multipart) content;
           int count = mp.getCount();

           boolean altEmail = (mp.getContentType().toLowerCase().indexOf(unnamed.G.L("")) >= 0);

           MailPartInfo mpi;
           mpi = new MailPartInfo(MailPartInfo.KIND_UNSET, "", key, null);
           mpi.setContentType(mp.getContentType());
           mpi.setFileName(parentBoundary);
           mpi.loadHeaders(part);

           parts.addElement(mpi);
           for (int i=0; i < count; i++) {
              collectParts(mp.getBodyPart(i), parts, altEmail, buildKey(key, nextPartIndex ), parentBoundary, parseEmbedded);
              nextPartIndex++;
           }
           return;

        } else if (content instanceof MimeMessage) {
           // Embedded email. So treat it like a String above
           MimeMessage mmsg = (MimeMessage) content;
           Object innercontent;

           try {
              innercontent = mmsg.getContent();
           } catch (javax.mail.MessagingException esuc) {
              LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + javax.mail.MessagingException.class.getName() + unnamed.G.L("") + esuc.getMessage());
              return;
           }

           LoggingFW.log(10000, "JavaMailWrapper", innercontent.getClass().getName());

           if (innercontent instanceof String) {
              MailPartInfo mpi;
              mpi = new MailPartInfo(MailPartInfo.KIND_UNSET, (String) innercontent, buildKey(key, nextPartIndex ), null);
              nextPartIndex++;

              mpi.setContentType(part.getContentType());
              mpi.setDecodedValue(part.getFileName());
              mpi.setFileName(parentDecodedValue);
              mpi.loadHeaders(part);

              values = part.getHeader( "Content-ID" );
              if (values != null && values.length > 0) {
                mpi.setTextBody(values[0]);
              }
              parts.addElement(mpi);
              return;

           } else if (innercontent instanceof Multipart) {
              Multipart mp = (Multipart)innercontent;
              int count = 0;
              try {
                 count = mp.getCount();
              } catch (javax.mail.MessagingException exc) {
                 LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + exc.getClass().getName() + unnamed.G.L("") + exc.getMessage());
              }

              boolean altEmail = (mp.getContentType().toLowerCase().indexOf(unnamed.G.L("")) >= 0);

              for (int i=0; i < count; i++ ) {
                 BodyPart bp = mp.getBodyPart( i );
                 collectParts( bp, parts, altEmail, buildKey( key, nextPartIndex ), parentBoundary, parseEmbedded );
                 nextPartIndex++;
              }
              return;
           }
        } else if (content instanceof InputStream) {
           // Attachment
           byte[] data = null;
           StringBuffer sb = null;
           String tmp = null;

           if (contentType.indexOf(unnamed.G.L("")) < 0){
                MailPartInfo mpi;
                mpi = new MailPartInfo(MailPartInfo.KIND_MIXED, "", buildKey(key, nextPartIndex ), null);
                nextPartIndex++;

                mpi.setContentType(contentType);
                mpi.setDecodedValue(getAttachmentFileName(part));
                mpi.setFileName(parentDecodedValue);
                mpi.loadHeaders(part);

                values = part.getHeader("Content-ID");
                if (values != null && values.length > 0) {
                    mpi.setTextBody(values[0]);
                }
                // Don't read the contents; keep a reference to the part instead
                if ( ! parseEmbedded) {
                    mpi.setContent( "" );
                    mpi.setPart( part );
                    parts.addElement( mpi );
                    return;
                }

                int bytesRead = 0;

                if (part.getSize() >= 0){

                    data = mpi.allocateData(part.getSize());

                    bytesRead = FileUtil.readInto((InputStream) part.getContent(), data);
                    if (bytesRead == -1){
                        // Decoding failed: drop the transfer encoding and read the raw data
                        part.removeHeader("Content-Transfer-Encoding");
                        bytesRead = FileUtil.readInto((InputStream) part.getInputStream(), data);
                        mpi.setAttachment(true);
                    }
                    if (bytesRead != -1 && bytesRead != data.length ){
                        byte[] tmpData = mpi.allocateData( bytesRead );
                        System.arraycopy( data, 0, tmpData, 0, bytesRead );
                    }
                    // Text attachments also keep their content as a string
                    if (contentType != null && contentType.toLowerCase().startsWith("text")){
                        mpi.setContent(new String(data));
                    }
                    parts.addElement( mpi );
                    return;
                }else{
                    LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L(""));
                }

            }else{
                InputStream is = (InputStream) content;

                byte[] subData = new byte[2048];
                int buffSize = subData.length;
                // Read the byte stream 2048 bytes at a time and append the decoded text
                sb = new StringBuffer(); // hold the entire thing in the string buffer
                int readLen = 0;
                try {
                    while ((readLen = is.read(subData)) != -1) {
                        if (readLen < buffSize){
                            // Last, partial chunk
                           if (charset != null && charset.length() > 0) {
                               try {
                                   if (isBase64){
                                        tmp = new String(subData, 0, readLen, "UTF-8");
                                   }else if (charset.equalsIgnoreCase(unnamed.G.L(""))){
                                       tmp = new String(subData, 0, readLen, new CharsetResolver().charsetForName("UTF-7"));
                                   }else{
                                       tmp = new String(subData, 0, readLen, charset);
                                   }
                               } catch (UnsupportedEncodingException uee) {
                                   tmp = new String(subData, 0, readLen);
                               }catch(Throwable t){
                                   tmp = "";
                                   LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + t.getClass().getName() + unnamed.G.L("") + t.getMessage());
                               }
                           }else{
                               tmp = new String(subData, 0, readLen);
                           }

                           if (tmp.length() != readLen){
                               LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + tmp.length() + unnamed.G.L("") + subData.length );
                           }

                            sb.append( tmp );
                            break;
                        }

                        // Convert the bytes using the charset of the part
                        if (charset != null && charset.length() > 0) {
                            try {
                                if (isBase64){
                                    tmp = new String(subData, "UTF-8");
                                }else if (charset.equalsIgnoreCase(unnamed.G.L(""))){
                                    tmp = new String(subData, new CharsetResolver().charsetForName("UTF-7"));
                                }else{
                                    tmp = new String(subData, charset);
                                }
                            } catch (UnsupportedEncodingException uee) {
                                tmp = new String(subData);
                            }catch(Throwable t){
                                tmp = "";
                                LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + t.getClass().getName() + unnamed.G.L("") + t.getMessage());
                            }
                        } else {
                           tmp = new String(subData);
                        }

                        sb.append(tmp);
                    }
                } catch (IOException ioe) {
                   LoggingFW.log(30000, "JavaMailWrapper", ioe.getMessage());
                }

                data = null;
                if (isBase64){
                    data = Base64Codec.decode(sb.toString().toCharArray());
                    try{
                        if (charset.equalsIgnoreCase(unnamed.G.L(""))){
                            sb = new StringBuffer();
                            sb.append(new String(data, new CharsetResolver().charsetForName("UTF-7") ));
                        }else{
                            sb = new StringBuffer();
                            sb.append(new String(data, charset));
                        }
                    }catch(Throwable t){
                        LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + t.getMessage());
                        try {
                            sb.append(new String(data, "UTF-8"));
                        }catch(Throwable tt){
                            LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + tt.getMessage());
                        }
                    }
                }

                MailPartInfo mpi;
                mpi = new MailPartInfo(MailPartInfo.KIND_UNSET, sb.toString(), buildKey(key, nextPartIndex ), data);
                nextPartIndex++;

                mpi.setContentType(contentType);
                mpi.setDecodedValue(part.getFileName());
                mpi.setFileName(parentDecodedValue);
                mpi.loadHeaders(part);

                values = part.getHeader( "Content-ID" );
                if (values != null && values.length > 0) {
                    mpi.setTextBody(values[0]);
                }

                if (isBase64){
                    if (mpi.getDecodedValue() == null || mpi.getDecodedValue().trim().length() == 0){
                        mpi.setFlag(true);
                    }
                }
                parts.addElement(mpi);
                return;
            }
        }
     } catch (IOException ioex) {
        throw new VelroniaException(ioex.getMessage(), ioex);
     } catch (MessagingException msx) {
        throw new VelroniaException(msx.getMessage(), msx);
     }
  }

}
