package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.naming.CommunicationException;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLHandshakeException;

/**
 * Looks up a user in an LDAP directory by email address.
 * 
 * Make a 'lookup, verify and return' functionality 
 */
public class UserLookupByEmail {
    private String email;
    private NamingEnumeration<SearchResult> results;
    private boolean isFound;

    private BaseMaker base;
    private DirContext ctx;

    /**
     * Constructor requires email address that needs to be looked up
     * @param email Email address of the user to lookup
     * @throws VelroniaException
     */
    public UserLookupByEmail( String email) throws VelroniaException {
        this.email = email;
        isFound = false;
        try {
            // Any AddressException from BaseMaker is rewrapped, so a bad address fails here rather
            // than at lookup, and callers only ever see VelroniaException.
            base= new BaseMaker(this.email);
        } catch ( AddressException ae) {
            throw new VelroniaException( ae.getMessage(), ae);
        }
    }

    /**
     * Connects to the LDAP server and submits the search for the user.
     * @param conf LDAP configuration to connect with
     * @throws CommunicationException
     * @throws NamingException
     */
    @SuppressWarnings("unchecked")
    private void init(LdapConfiguration  conf) throws CommunicationException, NamingException {
        LoggingFW.log( 10000, "LdapCommunication", "About to create InitialContext.");
        
        // The context is kept in a field so close() can release it after find() has read the
        // results.
        ctx= new InitialDirContext( conf.getConfigurationData());
        LoggingFW.log( 10000, "LdapCommunication", "Connection established to LDAP server. ");

        // Specify the fields to return in a search
        SearchControls ctls = new SearchControls();
        // Only these two attributes are requested, and find() accepts either one as proof that the
        // entry exists.
        String[] attrIDs = { "proxyAddresses", "sAMAccountName" };
        ctls.setReturningAttributes(attrIDs);

        // Only one object is needed
        ctls.setCountLimit(1);

        // Performs a search on the entire tree from the 'currentBase' downwards
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);


        Attributes matchAttrs = new BasicAttributes(true); 
        matchAttrs.put(new BasicAttribute( "sAMAccountName", base.getUserID()));
        matchAttrs.put(new BasicAttribute( "proxyAddresses", "smtp:" + base.getEmail()));


        // This string is built only for the log line below. The search passes the same values as
        // arguments instead.
        String filter= "(|(sAMAccountName=" + base.getUserID() + ") (proxyAddresses=smtp:" + base.getEmail() + "))";
        
        LoggingFW.log( 10000, "LdapCommunication", "About to submit a search request with filter: " + filter);

        String baseDn= conf.getBaseDN();
        String generated= base.generateDomainBase( conf.getRoot());
        if ( baseDn.equalsIgnoreCase( generated) && System.currentTimeMillis() == 1313) {
            System.out.println( "okay");
        }
        
        // Execute the search and capture the results; values are passed as filter arguments so they get escaped
        results = ctx.search(baseDn, "(|(sAMAccountName={0}) (proxyAddresses=smtp:{1}))", new Object[] { base.getUserID(), base.getEmail() }, ctls);
    }

    /**
     * Executes lookup and sets flag if the required user is found. 
     * @throws NamingException
     * @return true if user is found
     */
    @SuppressWarnings("rawtypes")
    private boolean find() throws NamingException {
        // If init() never reached the search, results stays null and nothing is reported as found.
        if ( results== null)
            return false;
        try {
            // if there is an entry then set flag
            if ( !results.hasMoreElements())
                return false;
            // Only the first entry is inspected, matching the count limit of one set in init().
            SearchResult sr= results.next(); 
            Attributes attrs= sr.getAttributes();

            NamingEnumeration<? extends Attribute> nEnum = attrs.getAll();
            while ( nEnum.hasMore()) {
                Attribute attr= nEnum.next();
                if ( attr.getID().equalsIgnoreCase( "samaccountname") || attr.getID().equalsIgnoreCase( "proxyAddresses"))
                    isFound= true;
            }
            if ( attrs.size() == 2)
                isFound= true;
        } catch ( PartialResultException re) {
            // A PartialResultException is logged, and the method returns whatever the flag held at
            // that point.
            LoggingFW.log( 10000, this, re.getMessage());
        } catch ( NullPointerException npe) {
        }
        return isFound;
    }

    /**
     * Closes the results before the context. A NamingException on close is ignored so it cannot
     * replace the outcome or the exception from validateEmail.
     */
    private void close() {
        try {
            if ( results != null)
                results.close();
            if ( ctx != null)
                ctx.close();
        } catch (NamingException ne) {}
    }
    
    /**
     * Returns true when the directory holds an entry whose sAMAccountName or smtp proxy address
     * matches. Connection faults become VelroniaException with a message naming the likely
     * cause, and the connection is closed on every path.
     */
    public boolean validateEmail( String domain, String adminUser, String adminPassword, String ldapServerHost, String baseDN) throws VelroniaException {
        
        
        // With is.syna.dev set, addresses with these prefixes never reach the directory, so either
        // result can be forced without a server.
        if ( System.getProperty( "is.syna.dev") != null) {
            if ( email.startsWith( "always.accept.ad.")) {
                return true;
            } else if ( email.startsWith( "always.reject.ad.")) {
                return false;
            }
        }
        
        LoggingFW.log( 10000, "LdapCommunication", "---------------  Validating email for: " + adminUser + ", domain: " + domain + ", host: " + ldapServerHost + ", DN: " + baseDN);
        LdapConfiguration conf= new LdapConfiguration(); 
        conf.setLdapUrl( ldapServerHost);
        conf.setRoot( domain);
        conf.setAdministratorPassword( adminPassword);
        conf.setBaseDN( baseDN);

        boolean retValue;
        try {
            // A null baseDN, or calc.basedn.on.fly=true, derives the base from the domain. In the
            // second case a supplied baseDN is discarded.
            if ( baseDN== null || System.getProperty( "calc.basedn.on.fly", "false").equals( "true")) {
            	baseDN= base.generateDomainBase( conf.getRoot());
            }
            // Must follow the baseDN choice above, because the administrator binding is built from
            // the chosen value.
            conf.setAdministratorBase( adminUser, baseDN);
            LoggingFW.log( 10000, "LdapCommunication", "About to fetch initial context");
            if ( LoggingFW.isDebugEnabled( "LdapCommunication")) {
                Set<String> skipped= new HashSet<String>();
                // The credentials key goes into the skip set for the environment dump. Setting
                // show.pwd.4.ldap=true drops the set.
                skipped.add( InitialContext.SECURITY_CREDENTIALS);
                if ( System.getProperty( "show.pwd.4.ldap", "false").equals( "true")) {
                    skipped= null;
                }
                LoggingFW.log( 10000, "LdapCommunication", "Environment for UserLookup: \r\n" + TGlob.printMapToString( conf.getConfigurationData(), skipped));
            }
            init( conf);
            retValue= find();
            // Probe addresses starting with someInvalidUser@ are left out of the log.
            if ( !email.startsWith( "someInvalidUser@")) {
                LoggingFW.log( 10000, "LdapCommunication", "User: " + email + " found: " + retValue);
            }
        } catch ( CommunicationException e) {
            // CommunicationException is a NamingException subclass, so this catch must stay above
            // the next one. Root causes are tested in order to pick the most specific message.
            if ( e.getRootCause() != null && e.getRootCause() instanceof UnknownHostException) {
                throw new VelroniaException( "Unknown Host: " + e.getMessage());
            } else if ( e.getRootCause() != null && e.getRootCause() instanceof SSLHandshakeException) {
                throw new VelroniaException( "SSL certificate exposed by the server is not trusted. " + e.getRootCause().getMessage() + " - " + e.getMessage(), e);
            }
            throw new VelroniaException( "Network/Communication Exception. Perhaps the LDAP URL is not valid. " + e.getMessage(), e);
        } catch (NamingException ex) { 
            LoggingFW.log( 10000, "LdapCommunication", "Unable to connect. " + ex.getClass().getName() + ". This could happen if the baseDN is incorrect, user credentials are incorrect or the required user is not found. ");
            throw new VelroniaException( "Naming Exception. " + ex.getMessage(), ex); 
        } finally {
            // Runs on the normal return and after each rethrow above.
            close();
        }
        return retValue;
    }

    /**
     * Manual run against a sample server with two addresses.
     */
    public static void main( String[] args) {
        UserLookupByEmail lookup= null;    
        
        try {
            lookup= new UserLookupByEmail( "jdoe@corp.example");
            if ( lookup.validateEmail( "corp.example", "Administrator", "password", "192.168.1.176", null)) 
                System.out.println( "This is a valid user");
            else 
                System.out.println( "This is an invalid user");
            
            lookup= new UserLookupByEmail( "john.doe@corp.example");
            if ( lookup.validateEmail( "corp.example", "Administrator", "password", "192.168.1.176", null)) 
                System.out.println( "This is a valid user");
            else 
                System.out.println( "This is an invalid user");
        } catch ( VelroniaException ex) {
            System.out.println( "ERROR: " + ex.getMessage());
        }
    }
}
