/*
 * Wraps a JNDI directory connection and maps search results onto LdapCredentials, LdapGroup,
 * LdapConfig and LdapUser objects. The constructor seeds an environment table and subtree search
 * controls, and setUrl, setBindUser and setBindDn add the provider URL and bind values. connect()
 * then builds an InitialDirContext from that table, so those setters must run before it. Each
 * search method first overwrites the returning attributes on the shared SearchControls, then
 * passes the current searchFilter and searchBase to LdapSearcher. It walks every value of every
 * attribute, matching attribute IDs case-insensitively, so set the filter and base before each
 * search.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import unnamed.StringDecoder;

public class LdapClient2 {
	/**
	 * Shared by every search method. Each call replaces the returning attributes, while the
	 * subtree scope and time limit set in the constructor persist across calls.
	 */
	private SearchControls searchControls;
	/**
	 * Assigned by connect() and released by close().
	 */
	private DirContext dirContext;
	private String serverUrl;
	private String baseDn;
	private String searchBase;
	/**
	 * Starts as an empty string rather than null and is handed unchanged to LdapSearcher by all
	 * four search methods.
	 */
	private String searchFilter = "";
	/**
	 * JNDI environment read by connect(). setUrl, setBindUser and setBindDn write into it, and
	 * getEnvironment returns this same table rather than a copy.
	 */
	private Hashtable<String, String> environment;
	
	/**
	 * Only stores the value for getServerUrl(). Unlike setUrl it never writes to the environment,
	 * so connect() does not see it.
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl ;
		
	}



	/**
	 * Returns the user and password detail for the user(s) matching the
	 * current search filter and search base
	 * 
	 * @throws LDAPException
	 */
	public Vector<LdapCredentials> searchRecords( ) throws LDAPException {
		// Limits each result to the two attributes the loop below checks for.
		searchControls.setReturningAttributes(new String[]{"", StringDecoder.decode("")});
		Vector<LdapCredentials> vec = new Vector<LdapCredentials>();
		NamingEnumeration ne = null;
		try {
			// The loop guard tolerates a null enumeration from the searcher, which gives an empty
			// vector.
			ne = new LdapSearcher(this, searchControls).search(searchFilter, searchBase);
			NamingEnumeration ae ;
			Attribute a;
			String attrId ;
			NamingEnumeration values ;
			String value  ;
			while( ne != null && ne.hasMore() ){
				SearchResult resultSet = ( SearchResult )ne.next();
				Attributes attrs = resultSet.getAttributes();
				LdapCredentials conf = new LdapCredentials();        		
				if( attrs != null ){
					ae = attrs.getAll();
					while ( ae.hasMoreElements()){
						a = ( Attribute )ae.next();
						attrId = a.getID();
						values = a.getAll();
						// Every value of a multi-valued attribute is visited, so the setter ends
						// up with the last one. For example, values x then y leave the user set to
						// y.
						while( values.hasMoreElements()){
							value = ( String )values.nextElement();
							if( attrId.equalsIgnoreCase( "" ) ){
								conf.setUser(value);
							}
							if( attrId.equalsIgnoreCase( StringDecoder.decode("")) ){
								conf.setPassword(value);
							}
						}
					}
				// Only results whose attribute set is non-null are added. A result whose
				// attributes match neither ID still adds an empty LdapCredentials.
				vec.add(conf);
				}      	
			}
		} catch (NamingException e) {
		} catch (LDAPException e) {
			// A NamingException ends the loop and the method returns the entries collected so far.
			// An LDAPException is rethrown as a new one carrying only its message.
			throw new LDAPException( e.getMessage());
		}
		return vec;
	}

	/**
	 * Returns the groups matching the current search filter and search base
	 * 
	 * @return a vector of LdapGroup objects
	 * @throws LDAPException
	 */
	public Vector<LdapGroup> searchGroups() throws LDAPException {
		// Requests the five attributes mapped into LdapGroup fields below.
		searchControls.setReturningAttributes(new String[]{StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), "" } );
		NamingEnumeration ne = null;
		Vector<LdapGroup> vec = new Vector<LdapGroup>();
		try {
			ne = new LdapSearcher(this, searchControls).search( searchFilter, searchBase );
			NamingEnumeration ae = null;
			Attribute a = null;
			String attrId = null;
			NamingEnumeration values = null;
			String value = null;
			while( ne != null && ne.hasMore() ){
				SearchResult resultSet = ( SearchResult )ne.next();
				Attributes attrs = resultSet.getAttributes();
				LdapGroup conf = new LdapGroup();
				if( attrs != null ){
					ae = attrs.getAll();
					while ( ae.hasMoreElements()){
						a = ( Attribute )ae.next();
						attrId = a.getID();
						values = a.getAll();
						while( values.hasMoreElements()){
							value = ( String )values.nextElement();
							if( attrId.equalsIgnoreCase( StringDecoder.decode("")) ){
								conf.name = value;
							}
							if( attrId.equalsIgnoreCase( StringDecoder.decode("")) ){
								conf.dn = value;
							}
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								conf.description = value;
							}
							if( attrId.equalsIgnoreCase( ("")) ){
								conf.uid = value;
							}
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								// Aliases accumulate across all values, whereas name, dn,
								// description and uid keep the last value seen.
								conf.aliases.add(value);
							}
						}
					}
					// A group is kept only when a non-empty uid was read. For example, an entry
					// with name and dn but no uid is dropped.
					if( conf.uid != null && conf.uid.length() > 0 ){
						vec.add( conf );
					}
				}      	
			}	    	
	    } catch ( NamingException e){
	    } catch ( LDAPException e ){
	    	throw new LDAPException( e.getMessage() );
	    } 
		return vec;
	}
	
	/**
	 * Maps each result onto an LdapConfig from twelve requested attributes. Five of those fields
	 * pass through validateMail first and stay unset when it returns null.
	 */
	public Vector<LdapConfig> searchContacts() throws LDAPException {
   		searchControls.setReturningAttributes(
 				new String[]{ StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), "", 
 							  StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), 
 							  StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), }
		);
		NamingEnumeration ne = null;
		Vector<LdapConfig> vec = new Vector<LdapConfig>();
	    try {
	    	ne = new LdapSearcher(this, searchControls).search(  searchFilter, searchBase );
			NamingEnumeration ae = null;
			Attribute a = null;
			String attrId = null;
			NamingEnumeration values = null;
			String value = null;
			while( ne != null && ne.hasMore() ){
				SearchResult resultSet = ( SearchResult )ne.next();
				Attributes attrs = resultSet.getAttributes();
				LdapConfig conf = new LdapConfig();
				if( attrs != null ){
					ae = attrs.getAll();
					while ( ae.hasMoreElements()){
						a = ( Attribute )ae.next();
						attrId = a.getID();
						values = a.getAll();
						while( values.hasMoreElements()){
							value = ( String )values.nextElement();
							// Reset for each value so that a rejected address never reuses an
							// earlier result.
							String tempValue = null;
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								conf.setScope(value);
							}
          				
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								// addUrl collects every value that passes validateMail, while the
								// setters below keep only the last accepted value.
								if( (tempValue = validateMail(value)) != null ){
									conf.addUrl(tempValue);
								}
							}
          				
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								conf.setName(value);
							}
          				
							if( attrId.equalsIgnoreCase("") ){
								conf.setFilter(value);
							}
          				
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								if( (tempValue = validateMail(value)) != null ){
									conf.setAuthType(tempValue);
								}
							}
          				
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								if( (tempValue = validateMail(value)) != null ){
									conf.setPassword(tempValue);
								}
							}
							
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								if( (tempValue = validateMail(value)) != null ){
									conf.setPrincipal(tempValue);
								}
							}
          				
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								if( (tempValue = validateMail(value)) != null ){
									conf.setBase(tempValue);
								}
							}
          				
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								conf.setAlias(value);
							}
          				
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								conf.addAttribute(value);
							}
          				
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								conf.setHost(value);
							}
							
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								conf.setSocketFactory(value);
							}
						}
					}
				// Added whenever attributes were present, even if none matched, so callers can
				// receive an LdapConfig with no fields set.
				vec.add( conf );
				}      	
			}	    	
	    } catch ( NamingException e){
	    } catch ( LDAPException e ){
	    	throw new LDAPException( e.getMessage() );
	    } 
		return vec;
	}

	/**
	 * Formats the same table connect() uses, including whatever setBindUser and setBindDn stored.
	 */
	public String getEnvironmentString() {
		return TGlob.printMapToString( environment, null );
	}
	
	public Hashtable<String, String> getEnvironment(){
		return environment;
	}
	
	public List<LdapUser> searchUsers() throws LDAPException {
		// Requests the seven attributes read into LdapUser below; unlike the other searches the
		// result is an ArrayList.
		searchControls.setReturningAttributes(new String[]{StringDecoder.decode(""), "", "", StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") } );
		List<LdapUser> vec = new ArrayList<LdapUser>();
		NamingEnumeration ne = null;
		try {
			ne = new LdapSearcher(this, searchControls).search( searchFilter  , searchBase );
			NamingEnumeration ae = null;
			Attribute a = null;
			String attrId = null;
			NamingEnumeration values = null;
			String value = null;
			while ( ne != null && ne.hasMore() ){
				SearchResult resultSet = ( SearchResult )ne.next();
				Attributes attrs = resultSet.getAttributes();
				LdapUser conf = new LdapUser();
				if( attrs != null ){
					ae = attrs.getAll();
					while ( ae.hasMoreElements()){
						a = ( Attribute )ae.next();
						attrId = a.getID();
						values = a.getAll();
						while( values.hasMoreElements()){
							value = ( String )values.nextElement();
							String tempValue = null;	
							if( attrId.equalsIgnoreCase( ( "" )) ){
								conf.mail = value;
							}
          				
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								conf.setDisplayName(value);
							}
							
							if( attrId.equalsIgnoreCase(( "" )) ){
								conf.setCommonName(value);
							}
          				
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								// Non-empty values are split into pieces. Each piece whose
								// lowercase form starts with the decoded prefix loses its first
								// three characters and is trimmed before becoming an alias, so a
								// matching 12-character piece keeps its last 9 characters.
								if( value != null && !value.isEmpty() ){
									try {
										String [] strings = value.toString().split("");
										String addr = null;
										for( String strAddr : strings ){
											addr = strAddr;
											
											if( addr.toLowerCase().startsWith(StringDecoder.decode("")) ){
												conf.addAlias(addr.substring(3).trim());
											}
										}
									} catch( Throwable t ){
										LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
									}
								}
							}
          				
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								conf.addAttribute(value);
							}
							
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								conf.setDn(value);
							}
          				
							if( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								if( (tempValue = validateMail(value)) != null ){
									conf.addEmail(tempValue);
								}
							}
						}
					}
					// A user is kept if at least one of mail, commonName or displayName was set. A
					// dn, aliases or emails alone do not qualify.
					if( conf.mail != null || conf.commonName != null || conf.displayName != null ){
						vec.add( conf );
					}
				}      	
			}	    	
	    } catch ( NamingException e){
	    } catch ( LDAPException e ){
	    	throw new LDAPException( e.getMessage() );
	    } 
		return vec;
	}
 	
	/**
	 * Returns a lowercased, validated address or null. Null or blank input gives null. A value
	 * starting with the decoded prefix keeps only the text after the position indexOf finds. The
	 * rest must pass strict InternetAddress.parse and split into at least two tokens.
	 */
	private String validateMail( String email ) {
 		if( email == null || email.trim().length() == 0 ){
 			return null;
 		}
 		
 		// Lowercased before parsing, so every address this returns is lowercase.
 		email = email.toLowerCase();
 		if( email.startsWith(StringDecoder.decode("")) == true ){
 			email = email.substring( email.indexOf("") + 1 );
 		}
 		
 		try {
             InternetAddress.parse( email, true );
             StringTokenizer st = new StringTokenizer( email, StringDecoder.decode("") );
             // Fewer than two tokens is routed through AddressException so that both failure paths
             // return null.
             if( st.countTokens() < 2 ){
                 throw new AddressException();
             }
         } catch (AddressException fe) {
             return null;
         }
         return email;
     }


	/**
	 * Wraps a NamingException as an LDAPException that keeps only the message.
	 */
	public void close() throws LDAPException{
		try {
			dirContext.close();
		} catch (NamingException e) {
			throw new LDAPException( e.getMessage());
		}
	}


	public String getSearchFilter() {
		return searchFilter;
	}
	
	public void setBaseDn( String dn ){
		baseDn = dn;
	}
	
	public void setBindUser( String dn ){
		// Stored in the environment, so it only takes effect at the next connect().
		environment.put(StringDecoder.decode(""), dn);		
	}
	
	public void setBindDn( String password, String baseDnValue ){
		// Written under a decoded key into the table connect() reads.
		environment.put(StringDecoder.decode(""), password);
	}
	
	public String getSearchBase(){
		return searchBase;
	}

	/**
	 * Connects to the LDAP server
	 * 
	 * @throws LDAPException
	 */
	public void connect() throws LDAPException {
		try {
			// Each call builds a new context from the environment as it is now. A failure becomes
			// an LDAPException built from the NamingException's toString(), not just its message.
			dirContext = new InitialDirContext(environment);
		} catch (NamingException e) {
			throw new LDAPException( e.toString() );
		}
	}
	
	/**
	 * Set the search filter
	 */
	public void setSearchFilter(String filter) {
		searchFilter = filter;
	}

	/**
	 * A null URL leaves the environment unchanged.
	 */
	public void setUrl( String url ) {
        if( url == null ){
        	return;
        }
       
        // Both branches store the URL under the same decoded key. When the URL ends with the
        // decoded suffix and a system property still equals the decoded value, the environment is
        // also pointed at MySSLSocketFactory and the property is overwritten.
        if( url.endsWith(StringDecoder.decode("")) ){
        	environment.put(StringDecoder.decode(""), "" + url);
            if( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ){
            	environment.put(StringDecoder.decode(""), MySSLSocketFactory.class.getName());
                System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } else {
        	environment.put(StringDecoder.decode(""), "" + url);
        }
	}
	
	public void setSearchBase( String searchBase ){
		this.searchBase = searchBase;
		
	}
	
	public String getServerUrl(){
		return serverUrl;
	}

	/**
	 * Manual run: sets the URL and credentials, connects, lists groups under one filter, then
	 * searches users with another filter and prints per-index details.
	 */
	public static void main(String[] args) {
		LdapClient2 config = new LdapClient2();
		config.setUrl(StringDecoder.decode(""));
		config.setBindDn(StringDecoder.decode(""), "");
		config.setBindUser("");
		try {
			config.connect();
			config.setSearchBase(StringDecoder.decode(""));
			config.setSearchFilter("");
			Vector groups = config.searchGroups();
			System.out.println(StringDecoder.decode("").concat( String.valueOf(groups.size())));
			for( int i = 0; i < groups.size(); i++ ){
				System.out.println(StringDecoder.decode("") + groups.get(i));
			}
			config.setSearchFilter(StringDecoder.decode(""));
			List<LdapUser> users = config.searchUsers();
			for( int i = 0; i < groups.size(); i++ ){
				System.out.println(StringDecoder.decode("").concat( String.valueOf(groups.get(i))));
				System.out.println(StringDecoder.decode("").concat( String.valueOf(users.get(i).isActive())));
				System.out.println(StringDecoder.decode("") + users.get(i).getUidFromDn());
			}

		} catch (LDAPException e) {
			e.printStackTrace();
		}
	}

	public String getBaseDn() {
		return baseDn;
	}
	
	/**
	 * Seeds three environment entries and fixes a subtree scope with a 100 ms search time limit on
	 * the shared controls.
	 */
	public LdapClient2(){
		searchControls = new SearchControls();
		environment = new Hashtable<String, String>();
		environment.put(StringDecoder.decode(""), StringDecoder.decode(""));
		environment.put( StringDecoder.decode(""), StringDecoder.decode(""));
		environment.put( StringDecoder.decode(""), "" );
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchControls.setTimeLimit(100);
	}
}
