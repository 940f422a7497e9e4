/*
 * Turns an address header value into an array of AddressInfo objects. parse turns semicolons into
 * commas, splits on commas and joins pieces without '@' to the next piece that has one, so a
 * display name holding a comma stays with its address. parseAddress then splits each entry at its
 * last '@': the last space-separated word before it is the user id, the first word after it is the
 * domain, and the earlier words form the personal name, each with one angle bracket or quote
 * stripped from its ends by removeEnds. main parses a set of sample lines and prints the fields of
 * each result.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TokenHolder;

import java.util.ArrayList;

public class AddressParser
{
	/**
	 * Every character ';' is replaced, including one inside a quoted display name, which then acts
	 * as a separator like any comma.
	 */
	public AddressInfo[] parse (String emailLine) {
		// Accept semicolons as address separators, same as commas
				if (emailLine.indexOf(";") != -1) 
					emailLine = emailLine.replaceAll(";", ",");
		ArrayList emailList = new ArrayList();
		TokenHolder th = new TokenHolder(emailLine, ",");
        // lastToken collects pieces with no '@'; several such pieces are concatenated with no
        // comma between them, and only one comma is put back when they are joined to the next
        // piece that has an '@'.
        String lastToken = "";
        boolean containsLastToken = false;
		// Pieces after the last one containing '@' are never added, so trailing text with no
		// address is dropped.
		for (int i=0; i < th.getTokenCount(); i++) {
			String currentToken = th.getTokenAt(i);
			if (currentToken.indexOf("@") == -1) {
				lastToken += currentToken;
				containsLastToken = true;
			}
			else {
				if (containsLastToken) 
					emailList.add(lastToken + "," + currentToken);
				else 
					emailList.add(currentToken);
				lastToken = "";
				containsLastToken = false;
			}
		}
		
		// Parse addresses individually
		AddressInfo allParsedAddresses[] = new AddressInfo[emailList.size()];
		for (int i=0; i < emailList.size(); i++) {
			AddressInfo one = parseAddress(emailList.get(i).toString());
			allParsedAddresses[i] = one;
		}
		return allParsedAddresses;
	}

	/**
	 * Parses a single address; the last @ sign separates the user id from the domain
	 * @param oneEmail
	 * @return AddressInfo
	 */
	private AddressInfo parseAddress (String oneEmail) {
		AddressInfo ai = new AddressInfo();
		TokenHolder th = new TokenHolder(oneEmail, "@");
		// An entry with no '@' gets only its original text; userId, domain and personal stay null.
		if (th.getTokenCount() == 1) {
			ai.setOriginal(oneEmail);
			return ai;
		}
		String beforeATSign = "";
		String afterAtSign = th.getTokenAt(th.getTokenCount()-1);
		for (int i=0; i<th.getTokenCount()-1; i++) {
			if (i == 0) 
				beforeATSign += th.getTokenAt(i);
			else 
				beforeATSign += "@"+th.getTokenAt(i);
		}
		TokenHolder beforeAt = new TokenHolder(beforeATSign, " ");
		TokenHolder afterAt = new TokenHolder(afterAtSign, " ");
		
		// Parse user id
		String userId = removeEnds(beforeAt.getTokenAt(beforeAt.getTokenCount()-1),"<");
		userId = removeEnds(userId,">");
		userId = removeEnds(userId,"\"");
		ai.setUserId(userId);

		// Parse domain name
		String domain = removeEnds(afterAt.getTokenAt(0),">");
		domain = removeEnds(domain,"<");
		domain = removeEnds(domain,"\"");
		ai.setDomain(domain);

		// Parse personal name
		String personal = "";
		for (int i=0; i<beforeAt.getTokenCount()-1; i++) 
			personal += " " + beforeAt.getTokenAt(i);
		personal = removeEnds(personal,">");
		personal = removeEnds(personal,"<");
		personal = removeEnds(personal,"\"");
		// removeEnds already trims the outside; this trim also removes spaces left just inside a
		// stripped quote.
		ai.setPersonal(personal.trim());
		
		ai.setOriginal(oneEmail);
		return ai;
	}
		
	
	/**
	 * A manual check with no assertions: each sample line is parsed and the original, personal,
	 * user id and domain of every result are printed for inspection.
	 */
	public static void main(String[] args)
	{
		AddressParser obj = new AddressParser();
		String emailLine = "\"Doe, Jane\" <Jane.Doe@company.example>,\"Roe, Richard\" <Richard.Roe@company.example>";
		AddressInfo a1[] = obj.parse(emailLine);
		System.out.println("Complete: "+emailLine);
		for (int i=0; i<a1.length; i++) {
			AddressInfo one = a1[i];
			System.out.println("Original: " + one.getOriginal());
			System.out.println("Personal: " + one.getPersonal());
			System.out.println("UserId: " + one.getUserId());
			System.out.println("Domain: " + one.getDomain());
			System.out.println("==========================================");
		}
		System.out.println("=========================================");
		
		emailLine = "=?iso-8859-2?Q?Sample_N=E1me?= <sample.name@mail.example>";
		AddressInfo a2[] = obj.parse(emailLine);
		System.out.println("Complete: "+emailLine);
		for (int i=0; i<a2.length; i++) {
			AddressInfo one = a2[i];
			System.out.println("Original: " + one.getOriginal());
			System.out.println("Personal: " + one.getPersonal());
			System.out.println("UserId: " + one.getUserId());
			System.out.println("Domain: " + one.getDomain());
			System.out.println("==========================================");
		}
		System.out.println("=========================================");
		
		emailLine = "postmaster@host01.example";
		AddressInfo a3[] = obj.parse(emailLine);
		System.out.println("Complete: "+emailLine);
		for (int i=0; i<a3.length; i++) {
			AddressInfo one = a3[i];
			System.out.println("Original: " + one.getOriginal());
			System.out.println("Personal: " + one.getPersonal());
			System.out.println("UserId: " + one.getUserId());
			System.out.println("Domain: " + one.getDomain());
			System.out.println("==========================================");
		}
		System.out.println("=========================================");
		
		emailLine = "\"Sample\" <sample@mail.example>";
		AddressInfo a4[] = obj.parse(emailLine);
		System.out.println("Complete: "+emailLine);
		for (int i=0; i<a4.length; i++) {
			AddressInfo one = a4[i];
			System.out.println("Original: " + one.getOriginal());
			System.out.println("Personal: " + one.getPersonal());
			System.out.println("UserId: " + one.getUserId());
			System.out.println("Domain: " + one.getDomain());
			System.out.println("==========================================");
		}
		System.out.println("=========================================");

		// Has a semicolon and nested quotes inside a display name, which the semicolon rule turns
		// into an extra separator.
		emailLine = "<boss@nil.test>, \"Giant; \"Big\" Box\" <sysservices@example.net>";
		AddressInfo a5[] = obj.parse(emailLine);
		System.out.println("Complete: "+emailLine);
		for (int i=0; i<a5.length; i++) {
			AddressInfo one = a5[i];
			System.out.println("Original: " + one.getOriginal());
			System.out.println("Personal: " + one.getPersonal());
			System.out.println("UserId: " + one.getUserId());
			System.out.println("Domain: " + one.getDomain());
			System.out.println("==========================================");
		}
		System.out.println("=========================================");
		
		emailLine = "Mary Smith <mary@x.test>, jdoe@example.org, Who? <one@y.test>";
		AddressInfo a6[] = obj.parse(emailLine);
		System.out.println("Complete: "+emailLine);
		for (int i=0; i<a6.length; i++) {
			AddressInfo one = a6[i];
			System.out.println("Original: " + one.getOriginal());
			System.out.println("Personal: " + one.getPersonal());
			System.out.println("UserId: " + one.getUserId());
			System.out.println("Domain: " + one.getDomain());
			System.out.println("==========================================");
		}
		System.out.println("=========================================");
		
		emailLine = "\"Public, John Q\" <John_Q_Public@bank.example>";
		AddressInfo a7[] = obj.parse(emailLine);
		System.out.println("Complete: "+emailLine);
		for (int i=0; i<a7.length; i++) {
			AddressInfo one = a7[i];
			System.out.println("Original: " + one.getOriginal());
			System.out.println("Personal: " + one.getPersonal());
			System.out.println("UserId: " + one.getUserId());
			System.out.println("Domain: " + one.getDomain());
			System.out.println("==========================================");
		}
		System.out.println("=========================================");
		
		// The encoded display name is not decoded; it is kept as the personal name exactly as
		// written.
		emailLine = "=?EUC-KR?Q?=B8=DE=C0=CF_=C0=FC=B4=DE_=BC=AD=BA=F1=BD=BA?= <postmaster@nate.com>";
		AddressInfo a8[] = obj.parse(emailLine);
		System.out.println("Complete: "+emailLine);
		for (int i=0; i<a8.length; i++) {
			AddressInfo one = a8[i];
			System.out.println("Original: " + one.getOriginal());
			System.out.println("Personal: " + one.getPersonal());
			System.out.println("UserId: " + one.getUserId());
			System.out.println("Domain: " + one.getDomain());
			System.out.println("==========================================");
		}
		System.out.println("=========================================");
		
		// The parenthesized text after the domain is dropped by the first-word rule.
		emailLine = "MAILER-DAEMON@mx.uol.com.br (Mail Delivery System)";
		AddressInfo a9[] = obj.parse(emailLine);
		System.out.println("Complete: "+emailLine);
		for (int i=0; i<a9.length; i++) {
			AddressInfo one = a9[i];
			System.out.println("Original: " + one.getOriginal());
			System.out.println("Personal: " + one.getPersonal());
			System.out.println("UserId: " + one.getUserId());
			System.out.println("Domain: " + one.getDomain());
			System.out.println("==========================================");
		}
		System.out.println("=========================================");

		// Several bracketed addresses, with and without a space after each comma.
		emailLine = "<user1@vendor.example>, <user2@vendor.example>,<autoresponder@vendor.example>, <sales@vendor.example>";
		AddressInfo a10[] = obj.parse(emailLine);
		System.out.println("Complete: "+emailLine);
		for (int i=0; i<a10.length; i++) {
			AddressInfo one = a10[i];
			System.out.println("Original: " + one.getOriginal());
			System.out.println("Personal: " + one.getPersonal());
			System.out.println("UserId: " + one.getUserId());
			System.out.println("Domain: " + one.getDomain());
			System.out.println("==========================================");
		}
		System.out.println("=========================================");
		
		// An '@' inside the quoted name; the split at the last '@' keeps it in the personal name.
		emailLine = "\"First@Last\" <first@mail.example>";
		AddressInfo a11[] = obj.parse(emailLine);
		System.out.println("Complete: "+emailLine);
		for (int i=0; i<a11.length; i++) {
			AddressInfo one = a11[i];
			System.out.println("Original: " + one.getOriginal());
			System.out.println("Personal: " + one.getPersonal());
			System.out.println("UserId: " + one.getUserId());
			System.out.println("Domain: " + one.getDomain());
			System.out.println("==========================================");
		}
		System.out.println("=========================================");

		
	}

	/**
	 * Trims, then drops one leading and one trailing occurrence if present; substring removes a
	 * single character, so characterToRemove is expected to be one character long. removeEnds("
	 * <a> ", "<") gives "a>", and a lone "<" gives "".
	 */
	public String removeEnds(String actualData, String characterToRemove) {
		String result = actualData.trim();
		if (result.startsWith(characterToRemove)) result = result.substring(1);
		if (result.endsWith(characterToRemove)) result = result.substring(0, result.length()-1);
		return result;
	}
}
