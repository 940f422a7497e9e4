/*
 * Command-line lookup that parses flag arguments, checks that a user name and, where required, a
 * base DN are present, optionally turns on console debug logging, and then runs one directory
 * lookup. runLookup picks a directory service from DirectoryFactory by type and prints the user's
 * groups. It defaults the group to the first one found and, when a search user is given, looks up
 * that account and prints its display name. A VelroniaException caused by a CommunicationException
 * is reported with the connection error message; any other is reported with its own message.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

import javax.naming.CommunicationException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * <h3>Description</h3><blockquote><p>
 * This is utility program which can be given a user name and other configuration
 * parameters and  it looks up the LDAP server to see if it can find that user or not.
 * </p></blockquote>
 */
public class LdapTool {


	private static void printUsage(){

		System.out.println( unnamed.G.L( "" ) );
		System.out.println( unnamed.G.L( "" ) );
		System.out.println( unnamed.G.L( "" ) );
		System.out.println();
		System.out.println( unnamed.G.L( "" ) );
		System.out.println( unnamed.G.L( "" ) );
		System.out.println( unnamed.G.L( "" ) );
		System.out.println( unnamed.G.L( "" ) );
		System.out.println( unnamed.G.L( "" ) );
		System.out.println( unnamed.G.L( "" ) );
		System.out.println( unnamed.G.L( "" ) );
		System.out.println( unnamed.G.L( "" ) );
		System.out.println( unnamed.G.L( "" ) );

	}

	/**
	 * A null type selects the Exchange service; any unrecognised type falls to the generic client,
	 * which is cast and configured to match users by uid with any group.
	 */
	private static void runLookup(String userName, String baseDn, String group,
			String ldapType, String searchUser, String password) throws VelroniaException {

		LdapService ldap;

		if ( ldapType == null || ldapType.equalsIgnoreCase( unnamed.G.L( "" ) ) ){
			ldap = DirectoryFactory.getInstance().create( DirectoryFactory.LdapType.ltExchange );
			System.out.println( unnamed.G.L( "" ) );
		}
		else if ( ldapType.equalsIgnoreCase( unnamed.G.L( "" ) ) ){
			ldap = DirectoryFactory.getInstance().create( DirectoryFactory.LdapType.ltZimbra );
			System.out.println( unnamed.G.L( "" ) );
		}
		else{

			ldap = DirectoryFactory.getInstance().create( DirectoryFactory.LdapType.ltGeneric );
			System.out.println( unnamed.G.L( "" ) );
			
	        // Constraint: User Id = uid, Group = Any
	        ((LdapDirectoryClient)ldap).configure( "uid", "", "" );
	
		}

		List<String> groups = null;
		
		// Groups are listed whenever either the group or the search user is missing, so supplying
		// both skips the group query entirely.
		if ( group == null || searchUser == null ){
			groups = ldap.getUserGroups( userName );
			for( String groupName : groups )
				System.out.println( groupName );
		}
		
		if ( group == null ){
			if( groups == null || groups.size() == 0 ){
				System.out.println( unnamed.G.L( "" ) );
				System.out.println( unnamed.G.L( "" ) );
				return;
			}
			else{
				group = groups.get( 0 );
			}
		}
		
		// Without a search user the run ends after listing groups, so findAccount is never called.
		if ( searchUser == null )
			return;
		
		LdapAccount acct = ldap.findAccount( searchUser, password, baseDn, userName, group );
		if ( acct == null ){
			System.out.println( unnamed.G.L( "" ) );
			System.out.println( unnamed.G.L( "" ) );	
			return;
		}
		System.out.println( unnamed.G.L( "" ) );
		System.out.println( unnamed.G.L( "" ) );
		System.out.println( unnamed.G.L( "" ) + acct.getDisplayName() );
		
	}

	public static void main(String[] args){

		String userName = null;
		String group = null;
		String ldapType = null;
		String searchUser = null;
		String password = null;
		String baseDn = null;
		boolean debug = false;

		// -----------------------------------------------
		// Line-arg processing here
		// -----------------------------------------------
		for ( int i = 0; i < args.length ; i++ ){
			if ( args[ i ].equalsIgnoreCase( unnamed.G.L( "" ) ) ){
				userName = args[ ++i ];
			}
			if ( args[ i ].equalsIgnoreCase( unnamed.G.L( "" ) ) ){
				group = args[ ++i ];
			}
			if ( args[ i ].equalsIgnoreCase( unnamed.G.L( "" ) ) ){
				ldapType = args[ ++i ];
			}
			if ( args[ i ].equalsIgnoreCase( unnamed.G.L( "" ) ) ){
				searchUser = args[ ++i ];
			}
			if ( args[ i ].equalsIgnoreCase( unnamed.G.L( "" ) ) ){
				password = args[ ++i ];
			}
			if ( args[ i ].equalsIgnoreCase( unnamed.G.L( "" ) ) ){
				baseDn = args[ ++i ];
			}
			if ( args[ i ].equalsIgnoreCase( unnamed.G.L( "" ) ) ){
				debug = true;
			}
		}

		if ( userName == null ){
			System.out.println( unnamed.G.L( "" ) );
			printUsage();
			System.exit( -1 );
		}

		// Any explicit type other than the one compared here blanks baseDn, so the check below
		// stops only runs with no type or with that type.
		if ( ldapType != null && !ldapType.equalsIgnoreCase( unnamed.G.L( "" ) ) )
			baseDn = "";
		
		if ( baseDn == null ){
			System.out.println( unnamed.G.L( "" ) );
			printUsage();
			System.exit( -1 );
		}

		try{
			
			
			if ( debug )
				configureLogging();
				
			runLookup( userName, baseDn, group, ldapType, searchUser, password );
				
		} catch ( VelroniaException se ){
			if ( se.getCause() != null && se.getCause() instanceof CommunicationException ){
				CommunicationException ce = (CommunicationException)se.getCause();
				System.out.println( unnamed.G.L( "" ) + ce.getMessage() );
			}
			else
				System.out.println( unnamed.G.L( "" ) + se.getMessage() );
		}

		
	}

	/**
	 * Sets DEBUG on the logger, disables additivity so events are not also passed to parent
	 * appenders, and attaches a console appender; each call adds another appender, so repeated
	 * calls print each line again.
	 */
	public static void configureLogging(){
		Logger.getLogger("").setLevel(Level.DEBUG);			
		Logger.getLogger("").setAdditivity( false );
		PatternLayout layout1 = new PatternLayout( unnamed.G.L( "" ) );
		ConsoleAppender cAppender = new ConsoleAppender( layout1 );
		Logger.getLogger("").addAppender( cAppender );	
		
	}

}
