/*
 * Reduces a mail address string to its bare address, using JavaMail's InternetAddress parser, and
 * returns an empty string when the input is empty or fails to parse.
 */
package com.velronia.commons.net.mail;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DirectoryCleaner;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.HostResolver;
import com.velronia.commons.util.net.ServerEntry;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexMatcher;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;
import unnamed.StringDecoder;

/**
 * The <code>Mailer</code>, a wrapper on top of JavaMail.
 */
public class Mailer implements StrictHeaderFilter, MailHeaderNames {

	/**
	 * Any display name or angle brackets are dropped, so input with a name followed by an address
	 * in angle brackets yields only the text inside the brackets.
	 */
	public static String extractAddress(String from) {
		// Empty input returns at once, without parsing or logging; callers must not pass null,
		// since length() would throw.
		if (from.length() == 0) {
			return "";
		}
		try {
			// The constructor throws AddressException on malformed syntax, which sends control to
			// the catch below.
			InternetAddress ia = new InternetAddress(from);
			return ia.getAddress();
		} catch (AddressException e1) {
			// The rejected input is logged so the caller need not handle the exception.
			LoggingFW.log(30000, "JavaMailWrapper", from + StringDecoder.d(""));
			// A parse failure gives the same result as empty input, so callers cannot tell the two
			// apart.
			return "";
		}
	}
}
