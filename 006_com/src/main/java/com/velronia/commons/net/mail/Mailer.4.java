/*
 * Declares Mailer, which implements both MailService and MailListener and keeps its state in a
 * single protected list of MailItem entries.
 */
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

  /**
   * Protected, so subclasses and classes in this package can read or replace it; no initializer
   * sets it, so it stays null until some code assigns a list, and any use before then must check
   * for null first.
   */
  protected List<MailItem> entries;
}
