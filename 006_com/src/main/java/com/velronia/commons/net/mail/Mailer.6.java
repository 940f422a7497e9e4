/*
 * Declares one class that acts as both a mail sender and a mail receiver and keeps its message
 * entries in a single list.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.RelaySmtpClient;
import com.velronia.commons.util.net.smtp.SmtpClient;
import com.velronia.commons.util.net.smtp.SmtpReplyCode;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import unnamed.StringDecoder;

/**
 * Because it implements both interfaces, one instance can be passed wherever either a sender or a
 * receiver is expected.
 */
public class Mailer implements MailSender, MailReceiver {
	/**
	 * Nothing here initializes this list, so it stays null until assigned; being protected,
	 * subclasses and same-package classes can read or replace it.
	 */
	protected List<MessageEntry> entries;
}
