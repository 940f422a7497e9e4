/*
 * Translates text through a web service and offers string-rewriting helpers. translate builds a
 * request URL from the URL-encoded text and a target code, fetches it through CommonUtil.fetchUrl
 * and pulls the result out of nested JSON, optionally undoing HTML escapes, with failures
 * surfacing as VelroniaException. runLoop is a console driver that translates each input line six
 * times and prints the results. chainTranslate and chainTranslateAlt apply fixed sequences of
 * replacements, and the two extract methods cut two-character codes out of a regex match.
 */
package com.velronia.commons.translate;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringDecoder;

public class Translator {
	public static final String STRING_54 = "";
	public static final String STRING_53 = "";
	public static final String STRING_52 = "";
	public static final String STRING_51 = "";
	public static final String STRING_50 = "";
	public static final String STRING_49 = "";
	public static final String STRING_48 = "";
	public static final String STRING_47 = "";
	public static final String STRING_46 = "";
	public static final String STRING_45 = "";
	public static final String STRING_44 = "";
	public static final String STRING_43 = "";
	public static final String STRING_42 = "";
	public static final String STRING_41 = "";
	public static final String STRING_40 = "";
	public static final String STRING_39 = "";
	public static final String STRING_38 = "";
	public static final String STRING_37 = "";
	public static final String STRING_36 = "";
	public static final String STRING_35 = "";
	public static final String STRING_34 = "";
	public static final String STRING_33 = "";
	public static final String STRING_32 = "";
	public static final String STRING_31 = "";
	public static final String STRING_30 = "";
	public static final String STRING_29 = "";
	public static final String STRING_28 = "";
	public static final String STRING_27 = "";
	public static final String STRING_26 = "";
	public static final String STRING_25 = "";
	public static final String STRING_24 = "";
	public static final String STRING_23 = "";
	public static final String STRING_22 = "";
	public static final String STRING_21 = "";
	public static final String STRING_20 = "";
	public static final String STRING_19 = "";
	public static final String STRING_18 = "";
	public static final String STRING_17 = "";
	public static final String STRING_16 = "";
	public static final String STRING_15 = "";
	public static final String STRING_14 = "";
	public static final String STRING_13 = "";
	public static final String STRING_12 = "";
	public static final String STRING_11 = "";
	public static final String STRING_10 = "";
	public static final String STRING_09 = "";
	public static final String STRING_08 = "";
	public static final String STRING_07 = "";
	public static final String STRING_06 = "";
	public static final String STRING_05 = "";
	public static final String STRING_04 = "";
	public static final String STRING_03 = "";
	/**
	 * STRING_02 is the only one of these constants kept private.
	 */
	private static final String STRING_02 = "";
	public static final String STRING_01 = "";
	
	/**
	 * Console entry point; it returns once runLoop breaks out of its loop.
	 */
	public static void main(String [] args) {
		new Translator().runLoop();
	}
	
	private void runLoop() {
		// Built once before the loop and printed unchanged with every line.
		String conversion = StringDecoder.xorDecode("");
		while (true) {
			String line = CommonUtil.readInput(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			
			// A case-insensitive match against the stop text ends the loop, and with it main.
			if (line.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				break;
			}
			
			try {				
				// Six separate requests run per line before anything prints, so a failure in any
				// of them skips all output for that line.
				String res0 = translate(line, "", true);
				String res1 = translate(line, "", true);
				String res2 = translate(line, "", true);
				String res3 = translate(line, "", true);
				String res4 = translate(line, "", true);
				String res5 = translate(line, "", true);
	
				System.out.println(StringDecoder.xorDecode("") + line);
				System.out.println(StringDecoder.xorDecode("") + conversion);
				// Results print in the order res1, res0, then res2 to res5, each after its own
				// label.
				System.out.println(StringDecoder.xorDecode("") + res1);
				System.out.println(StringDecoder.xorDecode("") + res0);
				System.out.println(StringDecoder.xorDecode("") + res2);
				System.out.println(StringDecoder.xorDecode("") + res3);
				System.out.println(StringDecoder.xorDecode("") + res4);
				System.out.println(StringDecoder.xorDecode("") + res5);
				System.out.println(StringDecoder.xorDecode(""));
			} catch (VelroniaException e) {
				// The trace is printed and the loop moves on to the next line.
				e.printStackTrace();
			}
		} 
		
	}
	
	/**
	 * Applies 21 replacements in a fixed order, each working on the output of the previous one, so
	 * a later pattern can match text an earlier step inserted; reordering them can change the
	 * result. Every step passes true as the last argument of CommonUtil.replace.
	 */
	public String chainTranslateAlt(String s) {
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);	
		
		return s;
	}
	/**
	 * Same shape as chainTranslateAlt, with its own 21 replacement pairs; the same ordering rule
	 * holds.
	 */
	public String chainTranslate(String s) {
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);		
		s = CommonUtil.replace(s, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);		
		
		return s;
	}
	
	/**
	 * Takes the first regex match in response; a match shorter than 6 characters gives an empty
	 * result, otherwise characters 1..2 are returned, so the match ?ab?cd yields ab.
	 */
	public String extractSourceLang(String response) {
		response = RegexUtil.findFirstText(response, StringDecoder.xorDecode(""));
		
		if (response.length() < 6) {
			return "";
		}
		response = response.substring(1,3);
		return response;
	}
	
	/**
	 * Uses the same match as extractSourceLang but returns characters 4..5, so ?ab?cd yields cd.
	 */
	public String extractTargetLang(String response) {
		response = RegexUtil.findFirstText(response, StringDecoder.xorDecode(""));
		
		// Indices 4..5 need at least 6 characters, which this check guarantees.
		if (response.length() < 6) {
			return "";
		}
		response = response.substring(4,6);
		return response;
	}
	
	/**
	 * Returns the translation of s into target code tl. The request URL joins a base, the encoded
	 * text and tl with fixed separators. The reply is logged at level 10000 and parsed as a JSON
	 * object, and the method returns a string field from the first element of an array inside a
	 * nested object.
	 */
	public String translate(String s, String tl, boolean unescape) throws VelroniaException {
		String urlStr = StringDecoder.xorDecode("");
		StringDecoder.xorDecode("");
		try {
			// If encoding throws UnsupportedEncodingException, it is swallowed and s is sent as
			// given.
			s = URLEncoder.encode(s, "");
		} catch (UnsupportedEncodingException e) {}
		
		String url = urlStr + StringDecoder.xorDecode("") + s + StringDecoder.xorDecode("") + tl;
		
		
		try {
			// The fetched bytes are decoded with a named charset; an unsupported name raises the
			// UnsupportedEncodingException handled below.
			String json = new String(CommonUtil.fetchUrl(url), "");
			
			LoggingFW.log(10000, this, json);
			JSONObject jsonResponse = new JSONObject(json);
			// A missing key or an empty array makes org.json throw JSONException, which is
			// rewrapped below.
			JSONArray array = jsonResponse.getJSONObject(StringDecoder.xorDecode("")).getJSONArray(StringDecoder.xorDecode(""));
			String translated = array.getJSONObject(0).getString(StringDecoder.xorDecode(""));
			
			if (unescape) {
				// Turns HTML entities back into characters, e.g. &amp; becomes &.
				translated = StringEscapeUtils.unescapeHtml(translated);
			}
			
			return translated;
			
		} catch (JSONException e) {
			// Both checked failures are rewrapped with the original message and cause kept.
			throw new VelroniaException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new VelroniaException(e.getMessage(), e);
		} 
		
	}
}
