package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * TrackingManager keeps the registered mail handlers and builds and parses tracking tags.
 * The structure of a tag is 'smTrack=id_sender-domain', where '@' in the sender address is replaced by a back-quote.
 */
public class TrackingManager {

    private List<MailAuthorizer> handlers = new ArrayList<MailAuthorizer>(10);
    private static final String FIELD_SEPARATOR = "_";
    private static final String TAG_PREFIX = "smTrack=";
    private static TrackingManager instance = null;
    private String domainOverride;

    /**
     * Defines the domain override. If set, it replaces the host part of addresses passed to applyDomainOverride.
     * The domain name must be given without '@' sign.
     * @param a The name of the override domain.
     */
    public void setDomainOverride(String a) {
        domainOverride = a;
    }

    /**
     * Passes each recipient, together with the mail's Subject header, to dispatchToHandlers.
     * @return boolean Returns true if any handler authorized the mail for any recipient, otherwise, false.
     */
    public boolean dispatchForRecipients( List<String> recipients, byte[] mailBuffer, String subject )
    {
        String to;

        if( recipients == null || recipients.size() == 0 )
            return false;

        String header = (new MailMessage2(mailBuffer)).getHeaderBlock();
        String subj = MailMessage2.getFirstHeader( header, "Subject");
        boolean q = false;

        for( int i = 0; i < recipients.size(); i++ ) {
            to = recipients.get(i);

            if (dispatchToHandlers(to, mailBuffer, subject, subj))
                q = true;
        }

        return q;
    }

    public String getDomainOverride() {
        return domainOverride;
    }

    /**
     * Replaces the host portion of the given address with the domain override, if one is set.
     * @param address The full address, e.g. "user@mail.example" to become "user@other.example"
     * @return Returns the address after applying the override.
     */
    public String applyDomainOverride( String address )
    {
        try {
            if (domainOverride == null || domainOverride.isEmpty())
                return address;

            int x = address.indexOf('@');

            if (x == -1)
                return address;

            return new StringBuilder(String.valueOf(address.substring(0, x + 1)))
                    .append(domainOverride).toString();
        }
        catch( Throwable e )
        {
            LoggingFW.log( 30000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());

            return address;
        }
    }

    public static TrackingManager getInstance() {
        if( instance == null )
            instance = new TrackingManager();

        return instance;
    }

    private TrackingManager() {
    }

    public void addHandler( MailAuthorizer mp ) {
        handlers.add(mp);

        LoggingFW.log( 10000, this, StringDecoder.decode(""));
    }

    /**
     * Builds the tag that is used for tracking the message.
     * @param a The sequence or unique identifier for this message. It should contain neither '-' nor '@'.
     * @param domain The domain part of the tag; the domain override is applied to it.
     * @param sender The sender of the original outbound message.
     * @return The tracking tag, or the given domain if it is null or blank.
     */
    public String buildTrackingTag( String a, String domain, String sender )
    {
        if( a.indexOf('-') >= 0 || a.indexOf('@') >= 0 )
            LoggingFW.log( 40000, this, StringDecoder.decode(""),
                    new Throwable());

        if( domain == null || domain.trim().length() == 0)
            return domain;

        domain = applyDomainOverride( domain );

        if( sender == null )
            sender = "";

        sender = sender.replace('@', '`');

        StringBuilder buf = new StringBuilder(64);

        buf.append( TAG_PREFIX ).append( a ).append( FIELD_SEPARATOR ).append(sender)
            .append('-').append( domain );

        return buf.toString();
    }

    /**
     * Parses the tracking tag in the given address and passes its parts to every registered handler.
     * @return Returns true if any handler authorized the message.
     */
    public boolean dispatchToHandlers( String to, byte[] mailBuffer, String from, String subject )
    {
        if( to == null || to.toLowerCase().startsWith( TAG_PREFIX.toLowerCase() ) == false )
            return false;

        String id, net, sender;

        int x = to.indexOf('-');
        int y = to.indexOf( FIELD_SEPARATOR );

        if( x < TAG_PREFIX.length() )
            return false;

        if( y < TAG_PREFIX.length() )
            return false;

        id = to.substring( TAG_PREFIX.length(), y );

        net = to.substring( x + 1 );
        sender = to.substring( y + 1, x );
        sender = sender.replace('`', '@');

        boolean q = false;

        for( int i = 0; i < handlers.size(); i++ )
        {
            try
            {
                q = handlers.get(i).authorize(id, net, from, sender, subject) ? true : q;
            }
            catch( Exception e )
            {
                LoggingFW.log( 40000, this, e.getMessage() );
            }
        }

        return q;
    }
}
