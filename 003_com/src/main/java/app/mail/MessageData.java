package app.mail;

/**
 * The message a failover send was asked for; MailSender.buildMessageWithFailover takes it but does
 * not read it.
 */
public class MessageData {
}
