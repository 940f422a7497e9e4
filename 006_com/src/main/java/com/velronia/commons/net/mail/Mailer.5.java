/*
 * Declares Mailer as a type that can be used wherever a StrictHeaderFilter or a MailListener is
 * expected, and keeps its MailItem objects in a single protected list.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mail wrapper around JavaMail API that simplifies many useful operations.
 */
public class Mailer implements StrictHeaderFilter, MailListener {
	/**
	 * This field has no initializer, so it stays null until some code assigns a list. Being
	 * protected, it can be read and replaced by subclasses and by classes in the same package.
	 */
	protected List<MailItem> entries;
}
