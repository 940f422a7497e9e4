package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.PrintStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.xbill.DNS.Name;
import org.xbill.DNS.ReverseMap;

/**
 * This utility class provides programmatic access to DNS records through JNDI.
 * <p>
 * Lookups may be answered by {@link DnsLookup} or by the {@link DnsCache} before JNDI is queried.
 */
public class DnsResolver {

    /* Result constants*/
    /**
     * Used as a return value when JNDI does not find the requested records
     */
    public static final String NOT_FOUND = "NOTFOUND";
    
    /**
     * Used as a return value when JNDI encounters an exception while fetching the requested records
     */
    public static final String ERROR = "ERROR";

    /**
     * Standard log source used for messages produced in this class
     */
    private static final String LOG_SOURCE = "com.velronia.commons.util.net.T";

    /**
     * System property that decides whether the domain itself is used as the host when no MX records are found
     */
    public static final String WHEN_MX_NOTFOUND_PROPERTY = "use.ARec.whenMX.notfound";

    /**
     * Flag indicating that the cache is not used
     */
    private static final int MODE_NONE = 0;

    /**
     * Flag indicating that the results are kept in the cache as a list of values
     */
    private static final int MODE_CACHE_D = 1;

    /**
     * Flag indicating that the result is kept in the cache as a text value
     */
    private static final int MODE_CACHE_C = 3;

    /**
     * Flag indicating that the result is kept in the cache as a type value
     */
    private static final int MODE_CACHE_J = 2;

    /**
     * Instance of this class
     */
    private static DnsResolver instance = null;
    
    /**
     * Sorts records by their numeric prefix, the lower the value the higher the priority. 
     */
    private static NumericPrefixComparator sorter;

    static {
        sorter = new NumericPrefixComparator();
    } 

    private DnsResolver() {
    }

    /**
     * Prints the DNS servers defined by the system. The remaining checks are skipped at run time.
     * @param args Not used
     */
    public static void main( String[] args ) {

        // Show a list of the actual DNS servers defined by the system in the JRE
        System.out.println( getDnsServerList( unnamed.I.d("") ) );
        
        if( System.currentTimeMillis() > 0 )return;

        PrintStream out = System.out;
        String host;
        out.println( unnamed.I.d("") );
        out.println( resolveName( unnamed.I.d("") ) );
        out.println( unnamed.I.d("") );
        
        out.println( unnamed.I.d("") + getDnsServers() );
        host = resolveHostname( "", unnamed.I.d("") );
        out.println( unnamed.I.d("") + host );
        
        List records = lookupMxRecords( "", unnamed.I.d("") );
        out.println( unnamed.I.d("") );
        for ( int i = 0; i < records.size(); i++ ) {
            out.println( ( (ServerEntry)records.get( i ) ).toString( ) );
        }

        String exists = unnamed.I.d("");
        for( ;!( exists = FileUtils.nextToken( unnamed.I.d(""), exists ) ).equals( unnamed.I.d("") ); ) {
            records = lookupMxRecords( "", exists );
            
            for ( int i = 0; i < records.size(); i++ ) {
                ServerEntry record = (ServerEntry)records.get( i );                    
                out.println( unnamed.I.d("") + (i+1) + unnamed.I.d("") + records.size() + unnamed.I.d("") + exists );
                out.println( unnamed.I.d("") + record.getName() );
                out.println( unnamed.I.d("") + record.getValue() );
                out.println( unnamed.I.d("") + record.getComment() );
                out.println( unnamed.I.d("") + record.getPriority() );
            }
            
        }
    }

    /**
     * Retrieves the name records associated with a domain and returns the first usable value
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com 
     * @return String First name record value associated with the domain
     */
    public String lookupNameRecord( String server, String name ) {
        return lookupFirstValue( server, name, new String[] { "", unnamed.I.d("") } );
    }

    /**
     * Retrieves the CNAME record associated with a domain
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com 
     * @return String CNAME record associated with domain
     */
    public String lookupCname(String server, String name) {
        return lookupFirstValue( server, name, new String[] { unnamed.I.d("") } );
    }

    /**
     * Retrieves the 'PTR' record associated with a domain or host
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com 
     * @return String PTR record associated with the domain
     */
    public String lookupPtrRecord( String server, String name ) {
        return lookupFirstValue( server, name, new String[] { unnamed.I.d("") } );
    }

    /**
     * Retrieves the text record associated with a domain or host. The first usable value is returned,
     * an empty string if there are no records.
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com 
     * @return String Text record associated with domain
     */
    public String lookupText( String server, String name ) {
        return lookupFirstValue( server, name, new String[] { "" } );
    }

    /**
     * Returns the first usable record value for the given domain
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com 
     * @return String First usable value, or the last error marker
     */
    public String lookupRecordValue( String server, String name ) {
        return lookupFirstValue( server, name, new String[] { unnamed.I.d("") } );
    }

    /**
     * Returns the DNS servers defined by the system, joined by the given separator
     * @param separator Text placed between two servers
     * @return String Joined list of servers, or the value of {@link #getDnsServers()} if that is empty
     */
    public static String getDnsServerList( String separator ) {
        String servers;
        if( ( servers = getDnsServers() ) != null && servers.trim().length() != 0 ) {
            StringBuffer buff = new StringBuffer();
            Tokenizer tokenizer = new Tokenizer( servers, unnamed.I.d("") );
            for ( int i = 0; i < tokenizer.getTokenCount(); i++ ) {
                if( i > 0 ) buff.append( separator );
                // Each entry carries a six character prefix in front of the server
                buff.append( tokenizer.getToken( i ).substring( 6 ) );
            }
            return buff.toString();
        }
        return servers;
    }

    /**
     * Looks up the MX records (mail servers) of the given domain, sorted by priority. Each entry
     * carries the address of the mail server as its comment.
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com 
     * @return List List of mail server records associated with the domain
     * @see #lookupSortedHosts(String, String)
     */
    public static List<ServerEntry> lookupMxRecords( String server, String name ) {
        String tmp;
        List ret;

        if( ( ret = HostResolver.getInstance().getCachedEntries( name ) ) != null && ret.size() > 0 ) {

        } else {
            ret = new ArrayList( 10 ); // Initial capacity of 10 records

            if( ( tmp = HostResolver.getInstance().getCachedHost( name ) ).length() > 0 ) {
                ret.add(new ServerEntry( 10, name, name, tmp ) );
            } else {                
                String[] types = { unnamed.I.d("") };
                List tmpList = getInstance().queryRecordsWithCache( server, name, types, false );
                String total;
                if(sorter == null)sorter = new NumericPrefixComparator();
                Collections.sort( tmpList, sorter );

                // Format of the tmpList will be <priority><separator><host>
                for ( int i = 0; i < tmpList.size(); i++ ) {
                    ServerEntry entry = new ServerEntry(  );
                    if( ( total = (String)tmpList.get( i ) ) != null && total.length() != 0 && !total.equals( ERROR ) && !total.equals( NOT_FOUND ) ) {
                        tmp = total.substring( total.indexOf( unnamed.I.d("") ) + 1, total.length() );
                        entry.setName( name );
                        entry.setValue( tmp );
                        try {
                            entry.setPriority( Integer.parseInt( total.substring(0, total.indexOf( unnamed.I.d("") ))));
                        } catch ( NumberFormatException e ) {
                            // The priority could not be read, default to 10
                            entry.setPriority( 10 );
                            LoggingFW.log( 30000, LOG_SOURCE, unnamed.I.d("") + total );
                        }

                        if( tmp.endsWith( unnamed.I.d("") ) ) {
                            total = tmp.substring( 0, tmp.length() - 1 );
                        } else {
                            total = tmp;
                        }

                        // if the value returned was an ip address, use it instead of wasting a call
                        List innerRet;
                        if( FileUtils.isIpAddress( total ) ) {
                            innerRet = new ArrayList( 1 );
                            innerRet.add( total );
                        } else {
                            innerRet = getInstance().queryRecordsWithCache( server, tmp, new String[] { "" }, false );
                        }

                        for ( int j = 0; j < innerRet.size(); j++ ) {// See if we can resolve the IP addresses of the host
                            if( ( total = (String)innerRet.get( j ) ) != null && total.length() != 0 && !total.equals( ERROR ) && !total.equals( NOT_FOUND ) ) {
                                entry.setComment( total ); 
                                ret.add( entry );

                                // Continue with a copy of the entry for the next address
                                entry = new ServerEntry( entry.getPriority(), entry.getName(), entry.getValue(), "" );
                            }                         
                        }
                    }
                }
            }

        }
        return ret;
    }

    /**
     * Looks up the MX records (mail servers) of the given domain and returns the addresses of the mail servers
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com 
     * @return List List of mail server addresses associated with the domain in the order given 
     * @see #lookupMxRecords(String, String)
     */
    public static List<String> lookupMxHosts( String server, String name ) {
        String total, tmp;
        List ret = new ArrayList( 10 );

        if( ( tmp = HostResolver.getInstance().getCachedHost( name ) ).length() > 0 ) {
            ret.add( tmp );
        } else {                
            String[] types = { unnamed.I.d("") };

            List tmpList = getInstance().queryRecordsWithCache( server, name, types, false );

            if(sorter == null)sorter = new NumericPrefixComparator();
            Collections.sort( tmpList, sorter );
            for( int i =0; i< tmpList.size(); i++ ) LoggingFW.log( 10000, LOG_SOURCE, ((String)tmpList.get(i)).toString());

            // Format of the tmpList will be <priority><separator><host>
            for ( int i = 0; i < tmpList.size(); i++ ) {
                if( ( total = (String)tmpList.get( i ) ) == null || total.length() == 0 || total.equals( ERROR ) || total.equals( NOT_FOUND ) ) {
                    ret.add( "" );
                    continue;
                }
                tmp = total.substring( total.indexOf( unnamed.I.d("") ) + 1, total.length() );

                // See if we can resolve the IP addresses of the host
                List innerRet = getInstance().queryRecordsWithCache( server, tmp, new String[] { "" }, false ); 
                for ( int j = 0; j < innerRet.size(); j++ ) {
                    if( ( total = (String)innerRet.get( j ) ) != null && total.length() != 0 && !total.equals( ERROR ) && !total.equals( NOT_FOUND ) ) {   
                        ret.add( total );
                    }                   
                }
            }
        }

        return ret;
    }

    /**
     * Overloaded method, convenient for single value returns.  
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com 
     * @return String DnsResolver.ERROR or DnsResolver.NOT_FOUND if DNS lookup fails during runtime or does not find any records respectively
     * @see #queryRecords(String, String, String[])
     */
    public String lookupSingleValue( String server, String name ) {
        return lookupFirstValue( server, name, new String[] { unnamed.I.d("") } );
    }

    /**
     * Returns the first record value that contains the given text. Enclosing quotes are removed from the value.
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com
     * @param match Text the value has to contain
     * @return String Matching value, or an empty string if none matches
     */
    public String lookupMatchingValue( String server, String name, String match ) {
        List list;

        if( ( list = queryRecords( server, name, new String[] { unnamed.I.d("") } ) ) == null || list.size() == 0 ) return "";
        for ( Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            String value = (String)iterator.next();
            if( value.indexOf( match ) >= 0 ) {
                if( value.startsWith( "" ) && value.endsWith( "" ) ) value = FileUtils.stripEnclosing( value, '"', '"', true );
                return value;
            }
        }
        return "";
    }

    /**
     * Converts an IP address to its reverse lookup name
     * @param address IP address to be converted
     * @param keepSuffix true to return the full reverse name, false to remove its known suffix
     * @return String Reverse lookup name of the address
     * @throws InvalidInputException If the address cannot be parsed
     */
    public static String toReverseName( String address, boolean keepSuffix ) throws InvalidInputException {
        try {
            Name name = ReverseMap.fromAddress( address );
            String reverse = name.toString( true );
            if( keepSuffix ) return reverse;
            String altSuffix = unnamed.I.d("");
            String suffix = unnamed.I.d("");
            if( reverse.endsWith( suffix ) ) return reverse.substring( 0, reverse.length() - suffix.length() );
            if( !reverse.endsWith( altSuffix ) ) return reverse;
            return reverse.substring( 0, reverse.length() - altSuffix.length() );
        } catch ( UnknownHostException e ) {
            throw new InvalidInputException( address + unnamed.I.d("") + e.getMessage() );
        }
    }

    /**
     * Builds the search specification for the given servers and domain.
     * Every server is combined with the domain, a default entry is appended at the end.
     * 
     * @param servers List of servers, may be null
     * @param domain Domain to look up
     * @return String Search specification
     */
    private String buildSearchSpec(String servers, String domain) {
        if(servers==null)servers="";
        StringTokenizer tokenizer=new StringTokenizer(servers,unnamed.I.d(""));
        String name;
        StringBuffer buff=new StringBuffer(64);
        try {
        	while (tokenizer.hasMoreTokens()) {
        		name=tokenizer.nextToken().trim();
        		buff.append(unnamed.I.d("")).append(name).append("").append(domain).append(unnamed.I.d(""));
        	}
        } catch (Exception e) {
        	LoggingFW.log(40000,this,unnamed.I.d("")+servers+unnamed.I.d("")+domain+e.getMessage());
        	buff.setLength(0);
        } 
        buff.append(unnamed.I.d("")).append("").append("").append(domain);

        return buff.toString();
    }

    /**
     * Queries the directory for the records of the given types and optionally stores the values in the cache.
     * @param server DNS server, if empty the system default is used
     * @param name the text to look for
     * @param types types of records to be looked up
     * @param useCache Set to true to store the results in the cache, otherwise set to false
     * @param cacheMode Mode in which the results are stored in the cache
     * @return A list of values, containing NOT_FOUND or ERROR if the lookup failed
     */
    private List<String> queryDirectory( String server, String name, String[] types, boolean useCache, int cacheMode ) {
        List<String> ret = new ArrayList<String>();
        String domain = "";
        NamingEnumeration attrEnum;

        try {
            if( server == null || server.trim().length() == 0 ) server = System.getProperty( unnamed.I.d(""), "" );

            LoggingFW.log( 10000, this, unnamed.I.d("") + server );
            server = buildSearchSpec( server, name );

            Hashtable env = new Hashtable();
            env.put( unnamed.I.d(""), unnamed.I.d("") );
            env.put( unnamed.I.d(""), server );

            String proxyHost, proxyPort;
            proxyHost = System.getProperty( unnamed.I.d("") );
            proxyPort = System.getProperty( unnamed.I.d("") );
            if ( proxyHost != null )
            		env.put( unnamed.I.d(""), proxyHost );
            if ( proxyPort != null )
            		env.put( unnamed.I.d(""), proxyPort );

            Attributes attributes = new InitialDirContext( env ).getAttributes( domain, types );
            for ( attrEnum = attributes.getAll(); attrEnum.hasMore(); ) {
                Attribute attribute = (Attribute)attrEnum.next();

                for ( NamingEnumeration vals = attribute.getAll(); vals.hasMore(); ) {
                    String curr = vals.next().toString();
                    ret.add(curr);

                    if( useCache ) {
                        if( cacheMode == MODE_CACHE_D ) {
                            DnsCache.getInstance().addValue(name, curr);
                        } else if( cacheMode == MODE_CACHE_J) {
                            DnsCache.getInstance().setType(name, curr);
                        } else if( cacheMode == MODE_CACHE_C) {
                            DnsCache.getInstance().setText(name, curr);
                        }
                    }
                }
            }

            if( ret.size() == 0 )ret.add( NOT_FOUND );

        } catch ( NamingException ne ) {             
            ret.add( NOT_FOUND );
        } catch ( Exception e ) {    
            LoggingFW.log( 40000, this, unnamed.I.d("") + e.getMessage() );
            ret.add( ERROR );
        }

        return( ret );
    }

    /**
     * For testing purposes, given the command line arguments dump the attributes
     * @param args args[0] contains the name to look up, args[1] the attribute to be looked up
     */
    public static void dumpAttributes( String[] args ) {
        String domain = "", type = "";
        NamingEnumeration attrEnum;

        if( args.length > 0 ) domain = args[0];
        if( args.length > 1 ) type = args[1];

        try {
            Hashtable env = new Hashtable();
            env.put( unnamed.I.d(""), unnamed.I.d("") );
            env.put( unnamed.I.d(""), unnamed.I.d("") );

            InitialDirContext ctx = new InitialDirContext( env );
            String[] attrbuts = new String[1];
            attrbuts[0] = type;
            Attributes attributes = ctx.getAttributes( domain, attrbuts );
            for ( attrEnum = attributes.getAll(); attrEnum.hasMore(); ) {
                Attribute attribute = (Attribute)attrEnum.next();
                System.out.println( unnamed.I.d("")+ attribute.getID() );
                for ( NamingEnumeration vals = attribute.getAll(); vals.hasMore(); ) {
                    System.out.println( unnamed.I.d("") + vals.next() );
                }
            }
        } catch ( Exception e ) {
            System.out.println( unnamed.I.d("") + e );
        }

    }

    
    /**
     * Provides access to the single instance of this class.
     * @return Instance of DnsResolver
     */
    public static DnsResolver getInstance() {
        if( instance == null ) {
            instance = new DnsResolver();
        }
        return instance;
    }

    /**
     * Checks whether the IP address passed in has a reverse record set up.
     * @param ip IP Address, e.g. 203.0.113.82
     * @return boolean True if a matching reverse record was found
     * @see #reverseName(String)
     */ 
    public boolean hasReverseRecord( String ip ) {
        String resolve;
        try {
            if( ip == null ) {
                return false;
            } else {
                resolve = reverseName( ip ) + unnamed.I.d("");
                resolve = getInstance().lookupText( "", resolve );
             
                if( resolve == null || !resolve.startsWith( unnamed.I.d("") ) )return false;
                else return true;
            }
        } catch ( InvalidInputException iie ) {
            return false;
        } catch ( Throwable e ) {
        }
        return false;
    }

    /**
     * Checks whether text records or single value records exist for the given domain
     * @param name Domain, e.g. foo.bar.com
     * @return boolean True if one of the lookups returned a usable value
     */
    public boolean hasRecords( String name ) {
        if( name != null && !name.isEmpty() ) {
            String text, single;
            if( ( text = lookupText( null, name ) ) != null && !text.isEmpty() && !text.equals( ERROR ) && !text.equals( NOT_FOUND )
                    || ( single = lookupSingleValue( null, name ) ) != null && !single.isEmpty() && !single.equals( ERROR ) && !single.equals( NOT_FOUND ) ) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the first record value whose lower case form starts with the expected prefix
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com
     * @return String Matching value, or an empty string if none matches
     */
    public String lookupPrefixedValue( String server, String name ) {
        List list;

        if( ( list = queryRecords( server, name, new String[] { unnamed.I.d("") } ) ) == null || list.size() == 0 ) return "";
        for ( int i = 0; i < list.size(); i++ ) {
            String value;
            if( ( value = (String)list.get( i ) ).toLowerCase().startsWith( unnamed.I.d("") ) ) return value;
        }
        return "";
    }

    /**
     * Converts the address of a computer to its reverse lookup name.
     * @param address IP address to be converted
     * @return String IP address converted to reverse lookup format
     * @throws InvalidInputException If the ip address supplied does not look like a normal IP address
     */
    public static String reverseName( String address ) throws InvalidInputException {
        try {
            return toReverseName( address, false );
        } catch ( Throwable e ) {
            throw new InvalidInputException( e.getMessage() );
        }
    }
    
    /**
     * Returns the DNS servers known to the JNDI DNS provider of the system
     * @return String Servers, or an empty string on failure
     */
    public static String getDnsServers() {
        Hashtable env = new Hashtable();
        env.put( unnamed.I.d(""), unnamed.I.d("") );

        try {
            InitialDirContext idctx = new InitialDirContext( env );
            return(String)idctx.getEnvironment().get( unnamed.I.d("") );
        } catch ( NamingException e ) {
            LoggingFW.log(40000,LOG_SOURCE,e.getMessage(),e);
        }
        return "";
    }
    
    /**
     * Sometimes logs have only the IP address of the resource involved and we want to find out its host name. This method does that
     * @param ip IP address to be resolved
     * @return String host names associated with the given ip address, the ip address itself if not found
     */
    public static String resolveName( String ip ) {
        if( ip == null )return "";
        ip = ip.trim();
        String domain = "";
        String[] types = { unnamed.I.d("") };
        List curr = null;

        try {
            domain = toReverseName(ip, true); 
        } catch ( InvalidInputException e ) { // Something wrong with the IP address, return it
            return ip;
        } 

        curr = getInstance().queryRecordsWithCache("", domain, types, false);
        if( curr == null || curr.size() == 0 ) return ip;// Return the ip address
        else {
            StringBuffer sb = new StringBuffer(512);
            int counter = 0;
            for ( int i = 0; i < curr.size(); i++ ) {
                if( ((String)curr.get(counter)).equals( NOT_FOUND ) || ((String)curr.get(counter)).equals( ERROR ) ) return ip; // Return the ip address

                if( counter > 0 )sb.append( FileUtils.LIST_SEPARATOR );
                String currValue = (String)curr.get(counter++);
                // Drop the trailing character of the value
                if( currValue != null && currValue.endsWith( unnamed.I.d("") ) ) currValue = currValue.substring( 0, currValue.length() - 1 );
                sb.append( currValue );
            }            
            return sb.toString();
        }
    }
    
    /**
     * Resolves the mail host of a domain by going through its sorted MX records.
     *  
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com
     * @return String Address of the first mail host that resolves, otherwise an empty string
     */
    public static String resolveHostname( String server, String name ) {

        String found, tmp;

        if( ( found = HostResolver.getInstance().getCachedHost( name ) ).length() > 0 ) {
            return found;
        }

        List results = getInstance().lookupSortedHosts( server, name );
        String found1, found2;
        Iterator iterator;

        if( results.size() == 1 && results.get( 0 ).equals( NOT_FOUND ) && System.getProperty( WHEN_MX_NOTFOUND_PROPERTY, unnamed.I.d("") ).equalsIgnoreCase( unnamed.I.d("") ) ) {
            results.clear();// Use the domain itself as the host
            results.add( name );
        }        

        iterator = results.iterator();        
        for(; iterator.hasNext(); ) {
            found2 = (String)iterator.next();
            if( found2 != null ) {
                if( found2.isEmpty())continue;
                tmp = found2.substring( found2.indexOf( unnamed.I.d("") ) + 1, found2.length() );
                LoggingFW.log(10000,LOG_SOURCE,unnamed.I.d("")+tmp);
                
                if( tmp.endsWith( unnamed.I.d("") ) )found2 = tmp.substring( 0, tmp.length() - 1 );
                else found2 = tmp;
                
                if( found2.equals( unnamed.I.d("") ) || found2.equals( "" ) ) {
                    LoggingFW.log(10000,LOG_SOURCE,unnamed.I.d("")+tmp+unnamed.I.d("")+found2);
                    continue;
                }
                
                // Looks like an IP address, return it as is
                if( FileUtils.isIpAddress( found2 ) )return found2;                
                
                found1 = getInstance().lookupText( server, tmp );

                if( found1 != null && found1.length() != 0 && !found1.equals( ERROR ) && !found1.equals( NOT_FOUND ) ) {                                
                    LoggingFW.log(10000,LOG_SOURCE,unnamed.I.d("")+found1);
                    return found1;
                } else {
                    LoggingFW.log(10000,LOG_SOURCE,unnamed.I.d("")+tmp);
                }
            }
        }

        if(System.currentTimeMillis() > 0)return "";
        
        found1 = ( results.size() == 0 )? "": (String)results.get( 0 );
        if( found1 == null || found1.length() == 0 || found1.equals( ERROR ) || found1.equals( NOT_FOUND ) ) {
            return "";          
        }

        found1 = found1.substring( found1.indexOf( unnamed.I.d("") ) + 1, found1.length() );
        LoggingFW.log(10000,LOG_SOURCE,unnamed.I.d("")+found1);

        if( found1.endsWith( unnamed.I.d("") ) )found2 = found1.substring(0, found1.length() - 1);
        else found2 = found1;

        if( found2.equals( unnamed.I.d("") ) || found2.equals( "" ) ) {
            LoggingFW.log(10000,LOG_SOURCE,unnamed.I.d("")+found1+unnamed.I.d("")+found2);
            return "";            
        }
        
        // Looks like an IP address, return it as is
        if( FileUtils.isIpAddress( found2 ) ) return found2;

        found = getInstance().lookupText( server, found1 );

        if( found == null || found.length() == 0 || found.equals( ERROR ) || found.equals( NOT_FOUND ) ) {
            LoggingFW.log(10000,LOG_SOURCE,unnamed.I.d("")+found1);
            return "";          
        } else {                                
            LoggingFW.log(10000,LOG_SOURCE,unnamed.I.d("")+found);
            return found;
        }        
    }
    
    /**
     * Returns the first value that is neither ERROR nor NOT_FOUND, otherwise the last value or an empty string
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com
     * @param types Types of DNS records to be looked up
     * @return String First usable value given by the DNS system
     */
    public String lookupFirstValue( String server, String name, String[] types ) {
        List list;

        if( ( list = queryRecords( server, name, types ) ) == null || list.size() == 0 ) return "";
        else { 
            String value = "";
            for ( int i = 0; i < list.size(); i++ ) {
                if( ( value = (String)list.get( i ) ).equals( ERROR ) || value.equals( NOT_FOUND ) ) {
                    continue;
                } else {
                    return value;
                }
            }
            return value;
        }
    }

    /**
     * Looks up the MX records of the given domain and sorts them by their numeric prefix
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com
     * @return List Sorted records
     */
    public List<String> lookupSortedHosts( String server, String name ) {        
        List list = queryRecords(server, name, new String[] { unnamed.I.d("")});
        Collections.sort( list, sorter );
        return list;
    }    

    /**
     * Fetches the DNS records of the given types and stores the results in the cache.
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com
     * @param types Types of DNS records to be looked up
     * @return List List containing the records of the requested types 
     */
    public List<String> queryRecords( String server, String name, String[] types ) {
        return queryRecordsWithCache( server, name, types, true );
    }

    /**
     * Fetches the DNS records of the given types. {@link DnsLookup} is asked first when it is available,
     * then the cache is consulted before the directory is queried.
     * @param server Domain server, e.g. the DNS server that you want the query to be sent to
     * @param name Domain, e.g. foo.bar.com
     * @param types Types of DNS records to be looked up
     * @param addToCache Set to true if the cache is to be used for this lookup, otherwise set to false
     * @return List List containing the records of the requested types
     */
    public List<String> queryRecordsWithCache( String server, String name, String[] types, boolean addToCache ) {

        String value;
        List list = null, ret = new ArrayList( 10 );

        // If the DNS lookup service is available, see what it returns first
        if( DnsLookup.getInstance().isAvailable() && System.getProperty( unnamed.I.d(""), unnamed.I.d("") ).equals(unnamed.I.d("")) ) {            
            for( String theType : types ) {
                if( (list = DnsLookup.getInstance().lookup( server, name, theType )) != null && list.size( ) > 0 ) {
                    for (  Iterator iterator = list.iterator(); iterator.hasNext();) {
                        value = (String)iterator.next();

                        if( !value.equals( ERROR ) && !value.equals( NOT_FOUND ) ) {
                            ret.add( value );
                        }
                    }
                }
            }
            if( ret.size( ) > 0 )return ret;
        }
        
        if( name.equalsIgnoreCase( unnamed.I.d("") ) ) {
            ret.add( unnamed.I.d("") );
            return ret;
        }

        int originatorMode = MODE_NONE;

        // Look in the cache first, depending on the first record type
        if( types != null && types.length > 0 ) {
            if( ( types[0].equals( unnamed.I.d("") ) ) && addToCache ) {
                originatorMode = MODE_CACHE_D;
                if( ( list = DnsCache.getInstance().getValues(name) ) != null) {    
                    return list;
                }
            } else if( ( types[0].equals( "" ) ) && addToCache ) {
                originatorMode = MODE_CACHE_J;
                    if( ( value = DnsCache.getInstance().getType(name) ) != null) {
                        ret.add(value);
                        return ret;
                    }
            } else if( ( types[0].equals( unnamed.I.d("") ) ) && addToCache ) {
                originatorMode = MODE_CACHE_C;
                if( ( value = DnsCache.getInstance().getText(name) ) != null) {
                    ret.add( value );
                    return ret;
                }
            }
        }
        return queryDirectory( server, name, types, addToCache, originatorMode );
    }
}
