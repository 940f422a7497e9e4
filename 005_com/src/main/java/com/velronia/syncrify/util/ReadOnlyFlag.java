package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.users.DefaultUserHolder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ReadOnlyFlag {

	private DefaultUserHolder user; // User holder identiying the user being acted upon
	private String repoName;    // Name of the repository
	private final static String READONLY_EXT = ".readonly";

	public ReadOnlyFlag ( DefaultUserHolder user, String repository ) {
		this.user     = user;
		repoName = repository;
	}

	public boolean clearFlag() {
		File rof = new File ( user.getFullRepositoryPath(), repoName + READONLY_EXT );

		if ( rof.exists() == false ) {
			return true; }

		LoggingFW.log( 20000, this, unnamed.F.c("") + repoName + unnamed.F.c("") + user.getLogin() );
		return rof.delete();
	}


	public List<String> readEntries() {
		File rof = new File ( user.getFullRepositoryPath(), repoName + READONLY_EXT );

		if ( rof.exists() == false ) {
			return null; }

		List<String>lines = new ArrayList<String>();

		// Read data if it is not empty
		if ( rof.length() == 0 ) {
			return lines;
		}

		try {
			FileReader fr = new FileReader ( rof );
			LineNumberReader ln = new LineNumberReader ( fr );

			for ( String line; (line = ln.readLine() ) != null;  ) {
				if ( line.startsWith( unnamed.F.c("") ) ) {
					continue; }

				lines.add( line.trim() );
			}

			fr.close();
			return lines;

		} catch ( IOException ex ) {
			LoggingFW.log(40000, this, unnamed.F.c("") + rof + unnamed.F.c(""));
		}

		return lines;
	}

	/**
	 * Returns true if the locker file exists. It does not take into consideration the content of locker file.
	 *
	 * @return
	 */

	public boolean isReadOnly() {
		File rofm = new File ( user.getFullRepositoryPath(), repoName + READONLY_EXT );
		return rofm.exists();
	}

	public boolean writeEntries( List<String> list ) {
		File rofm = new File ( user.getFullRepositoryPath(), repoName + READONLY_EXT );

		// Remove old file, if any
		if ( rofm.exists() ) {
			rofm.delete(); }

		CommonUtil.writeFile( rofm, CommonUtil.join(list, "\r\n") );

		return false;
	}

	/**
	 * Checks if the blocking file exists.
	 *
	 * If the file does not exist, it returns false.
	 *
	 * If the file is empty, it returns true.
	 *
	 * Otherwise, if one of its lines matches the IP address of the caller, it returns false;
	 * if none matches, it returns true.
	 * @param req
	 * @return
	 */
	public boolean isDenied( HttpServletRequest req ) {

		File locker = new File ( user.getFullRepositoryPath(), repoName + READONLY_EXT );

		if ( locker.exists() == false ) {
			// No lock file, not_denied.
			return false; }

		// Lock file is empty, its deny all
		if ( locker.length() == 0 ) {
			return true;
		}

		try {
			FileReader fr = new FileReader ( locker );
			LineNumberReader ln = new LineNumberReader ( fr );

			for ( String line; (line = ln.readLine() ) != null;  ) {
				if(line.trim().equals( ClientIpResolver.getClientIp( req ) ) ) {
					fr.close();
					ln.close();
					return false;
				}
			}

			fr.close();
			return true;

		} catch ( IOException ex ) {
			LoggingFW.log(40000, this, unnamed.F.c("") + locker + unnamed.F.c(""));
		}

		return true;
	}

	/**
	 * Creates a write protect file
	 */
	public void setReadOnly() {
		File fileReadOnly = new File ( user.getFullRepositoryPath(), repoName + READONLY_EXT );

		try {
			LoggingFW.log( 20000, this, unnamed.F.c("") + repoName + unnamed.F.c("") + user.getLogin() );
			fileReadOnly.createNewFile();
		} catch ( IOException ex ) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + repoName + unnamed.F.c("") + ex.getMessage() );
		}
	}
}
