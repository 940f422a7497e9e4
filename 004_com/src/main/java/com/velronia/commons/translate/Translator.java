/*
 * Provides a console tool and helpers around a remote translation service whose request and
 * response formats come from decoded strings. translate URL-encodes the text, appends it and a
 * target code to a decoded base address, fetches the reply and walks its JSON down to one string,
 * optionally HTML-unescaped. runPromptLoop, started from main, feeds each console line through
 * translate and prints the results. unscramble and sanitize rewrite text through fixed chains of
 * replacements, and the two extract methods pull two-character codes from a cleaned string. The
 * class keeps no instance state, so its methods can be called in any order.
 */
package com.velronia.commons.translate;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringDecoder;

public class Translator {

	// Reads text from the console and prints its translations until the exit word is entered.
	private void runPromptLoop() {
		// Decoded once before the loop, so the same value is printed for every input.
		String top = StringDecoder.decode("");
		String in;
		// The assignment inside the condition reads a new line each pass, and the loop ends when
		// that line matches the decoded exit word, ignoring case.
		while (!(in = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""))).equalsIgnoreCase(StringDecoder.decode(""))) {
			try {
				// All six translations run before anything is printed, so if any call throws,
				// nothing is printed for this input and the loop moves on to the next prompt.
				String res = translate(in, "", true);
				String bot = translate(in, "", true);
				String bot2 = translate(in, "", true);
				String bot3 = translate(in, "", true);
				String bot4 = translate(in, "", true);
				String bot5 = translate(in, "", true);
				System.out.println(StringDecoder.decode("") + in);
				System.out.println(StringDecoder.decode("") + top);
				System.out.println(StringDecoder.decode("") + bot);
				System.out.println(StringDecoder.decode("") + res);
				System.out.println(StringDecoder.decode("") + bot2);
				System.out.println(StringDecoder.decode("") + bot3);
				System.out.println(StringDecoder.decode("") + bot4);
				System.out.println(StringDecoder.decode("") + bot5);
				System.out.println(StringDecoder.decode(""));
			} catch (VelroniaException e) {
				// A failed translation is only reported on standard error and does not end the
				// loop.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies a fixed series of replacements, each working on the output of the one before it.
	 * Reordering the calls can change the result, because a later pattern may match text that an
	 * earlier replacement produced.
	 */
	public String unscramble(String str) {
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		return str;
	}
	
	/**
	 * Removes every match of a decoded pattern, then returns the characters at indexes 4 and 5 of
	 * what is left. For a stripped value of "abcdefg" the result is "ef". Any stripped value
	 * shorter than six characters gives an empty string rather than an index error.
	 */
	public String extractTailCode(String source) {
		source = RegexUtil.stripPattern(source, StringDecoder.decode(""));
		
		if (source.length() < 6) {
			return "";
		}
		
		return source.substring(4, 6);
	}
	
	/**
	 * Builds one instance and hands control to the prompt loop, returning when the user enters the
	 * exit word.
	 */
	public static void main(String[] args) {
		Translator ttt = new Translator();
		ttt.runPromptLoop();
	}
	
	/**
	 * Same cleaning and six-character minimum as extractTailCode, but returns indexes 1 and 2. For
	 * "abcdefg" that is "bc". A five-character value gives an empty string even though these
	 * indexes would exist.
	 */
	public String extractHeadCode(String source) {
		source = RegexUtil.stripPattern(source, StringDecoder.decode(""));
		
		if (source.length() < 6) {
			return "";
		}
		
		return source.substring(1, 3);
	}

	/**
	 * Builds the request URL from the encoded text and the target code, fetches and decodes the
	 * body, and reads a single field from it. JSON structure errors and unsupported charsets are
	 * rethrown as VelroniaException with the cause attached, so callers need to handle only that
	 * one checked type.
	 */
	public String translate(String inputText, String toCode, boolean unescapeHtml) throws VelroniaException {
		String url = StringDecoder.decode("");
		
		StringDecoder.decode("");
		
		try {
			inputText = URLEncoder.encode(inputText, "");
		} catch (UnsupportedEncodingException uex) {
			// falls back to the unencoded text
		}
		
		// The input must already be encoded at this point, or spaces and reserved characters would
		// break the query string.
		url = "" + url + StringDecoder.decode("") + inputText + StringDecoder.decode("") + toCode;
		
		try {
			// An unsupported charset name here makes the String constructor throw
			// UnsupportedEncodingException, which the second catch wraps.
			String ss =  new String(TGlob.fetchUrlAsBytes(url), "");
			
			// The raw reply is logged before parsing, so it is recorded even when the JSON steps
			// below fail.
			LoggingFW.log(10000, this, ss);
			
			// the translated text sits in the first entry of the response's result array
			JSONObject json = new JSONObject(ss);
			json = json.getJSONObject(StringDecoder.decode(""));
			JSONArray s = json.getJSONArray(StringDecoder.decode(""));
			// Only index 0 is read. Any further entries are ignored, and an empty array throws
			// JSONException.
			json = s.getJSONObject(0);
			ss = json.getString(StringDecoder.decode(""));
			// When the flag is set, HTML entities in the returned text are converted back to plain
			// characters. Otherwise the text is returned exactly as the service sent it.
			if (unescapeHtml) {
				return StringEscapeUtils.unescapeHtml(ss);
			}
			return ss;
		} catch (JSONException jex) {
			throw new VelroniaException(jex.getMessage(), jex);
		} catch (UnsupportedEncodingException uex) {
			throw new VelroniaException(uex.getMessage(), uex);
		}
	}
	
	/**
	 * Like unscramble, this runs an ordered chain of replacements, each fed by the previous
	 * result. The two methods use separate chains, so changing one does not affect the other.
	 */
	public String sanitize(String str) {
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		return str;
	}
	
	public static final String ALPHA = "";
	public static final String BRAVO = "";
	public static final String CHARLIE = "";
	public static final String DELTA = "";
	public static final String ECHO = "";
	public static final String FOXTROT = "";
	public static final String GOLF = "";
	public static final String HOTEL = "";
	public static final String INDIA = "";
	public static final String JULIETT = "";
	public static final String KILO = "";
	public static final String LIMA = "";
	public static final String MIKE = "";
	public static final String NOVEMBER = "";
	public static final String OSCAR = "";
	public static final String PAPA = "";
	public static final String QUEBEC = "";
	public static final String ROMEO = "";
	public static final String SIERRA = "";
	public static final String TANGO = "";
	public static final String UNIFORM = "";
	public static final String VICTOR = "";
	public static final String WHISKEY = "";
	public static final String XRAY = "";
	public static final String YANKEE = "";
	public static final String ZULU = "";
	public static final String BETA = "";
	public static final String GAMMA = "";
	public static final String EPSILON = "";
	public static final String ZETA = "";
	public static final String ETA = "";
	public static final String THETA = "";
	/**
	 * IOTA is private while all the others are public, so only code inside this class can read it.
	 */
	private static final String IOTA = "";
	public static final String KAPPA = "";
	public static final String LAMBDA = "";
	public static final String MU = "";
	public static final String NU = "";
	public static final String XI = "";
	public static final String OMICRON = "";
	public static final String PI = "";
	public static final String RHO = "";
	public static final String SIGMA = "";
	public static final String TAU = "";
	public static final String UPSILON = "";
	public static final String PHI = "";
	public static final String CHI = "";
	public static final String PSI = "";
	public static final String OMEGA = "";
	public static final String MERCURY = "";
	public static final String VENUS = "";
	public static final String EARTH = "";
	public static final String MARS = "";
	public static final String JUPITER = "";
	public static final String SATURN = "";
}
