/*
 * Runs a console loop that reads queries, looks each one up several times on a remote JSON service
 * and prints the answers. queryRemote builds the request URL from a base string, the encoded query
 * and a tag, then downloads and logs the response. It then walks a fixed path of nested JSON to
 * the first array element's string field and can unescape HTML entities in it. transformPrimary
 * and transformSecondary rewrite text through fixed chains of replacements. extractMonth and
 * extractPrefix cut fixed positions out of the first regex match.
 */
package com.velronia.commons.lookup;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLookup {

 public static final String placeholderText01 = "";
 public static final String placeholderText02 = "";
 public static final String placeholderText03 = "";
 public static final String placeholderText04 = "";
 public static final String placeholderText05 = "";
 public static final String placeholderText06 = "";
 public static final String placeholderText07 = "";
 public static final String placeholderText08 = "";
 public static final String placeholderText09 = "";
 /**
  * Unlike the other constants, this one is private.
  */
 private static final String placeholderText10 = "";
 public static final String placeholderText11 = "";
 public static final String placeholderText12 = "";
 public static final String placeholderText13 = "";
 public static final String placeholderText14 = "";
 public static final String placeholderText15 = "";
 public static final String placeholderText16 = "";
 public static final String placeholderText17 = "";
 public static final String placeholderText18 = "";
 public static final String placeholderText19 = "";
 public static final String placeholderText20 = "";
 public static final String placeholderText21 = "";
 public static final String placeholderText22 = "";
 public static final String placeholderText23 = "";
 public static final String placeholderText24 = "";
 public static final String placeholderText25 = "";
 public static final String placeholderText26 = "";
 public static final String placeholderText27 = "";
 public static final String placeholderText28 = "";
 public static final String placeholderText29 = "";
 public static final String placeholderText30 = "";
 public static final String placeholderText31 = "";
 public static final String placeholderText32 = "";
 public static final String placeholderText33 = "";
 public static final String placeholderText34 = "";
 public static final String placeholderText35 = "";
 public static final String placeholderText36 = "";
 public static final String placeholderText37 = "";
 public static final String placeholderText38 = "";
 public static final String placeholderText39 = "";
 public static final String placeholderText40 = "";
 public static final String placeholderText41 = "";
 public static final String placeholderText42 = "";
 public static final String placeholderText43 = "";
 public static final String placeholderText44 = "";
 public static final String placeholderText45 = "";
 public static final String placeholderText46 = "";
 public static final String placeholderText47 = "";
 public static final String placeholderText48 = "";
 public static final String placeholderText49 = "";
 public static final String placeholderText50 = "";
 public static final String placeholderText51 = "";
 public static final String placeholderText52 = "";
 public static final String placeholderText53 = "";
 public static final String placeholderText54 = "";

 /**
  * Applies 21 replacements in sequence, each on the previous result. Text produced by an early
  * replacement can be matched again by a later one, so reordering the calls changes the output.
  */
 public String transformPrimary(String text) {
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  return text;
 }

 /**
  * Same pattern as transformPrimary: 21 chained replacements whose order determines the result.
  */
 public String transformSecondary(String text) {
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  text = FileUtil.replace(text, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), true);
  return text;
 }

 /**
  * Blocks in the prompt loop until the exit word is entered.
  */
 public static void main(String[] args) {
  new RemoteLookup().runLookupLoop();
 }
 
 /**
  * primary is decoded once and printed unchanged for every query. Each pass prompts, and a
  * case-insensitive match of the exit word ends the loop.
  */
 private void runLookupLoop() {
  String primary = unnamed.StringDecoder.decode("");
  do {
   String query = FileUtil.promptInput( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
   if ( query.equalsIgnoreCase(unnamed.StringDecoder.decode(""))) {
    break;
   }
   // The six queryRemote calls pass identical arguments, so each one is a separate request for the
   // same URL. Output order differs from call order: stage is printed before month.
   try {
    String month = queryRemote( query, "", true);
    String stage = queryRemote( query, "", true);
    String area = queryRemote( query, "", true);
    String status = queryRemote( query, "", true);
    String progress = queryRemote( query, "", true);
    String dueDate = queryRemote( query, "", true);
    System.out.println(unnamed.StringDecoder.decode("") + query);
    System.out.println(unnamed.StringDecoder.decode("") + primary);
    System.out.println(unnamed.StringDecoder.decode("") + stage);
    System.out.println(unnamed.StringDecoder.decode("") + month);
    System.out.println(unnamed.StringDecoder.decode("") + area);
    System.out.println(unnamed.StringDecoder.decode("") + status);
    System.out.println(unnamed.StringDecoder.decode("") + progress);
    System.out.println(unnamed.StringDecoder.decode("") + dueDate);
    System.out.println( unnamed.StringDecoder.decode(""));
   } catch (VelroniaException e) {
     e.printStackTrace();
   }
  } while ( true);
 }
 
 /**
  * Returns characters 4–5 of the first match, e.g. "20230415" gives "04". Matches shorter than 6
  * characters give an empty string.
  */
 public String extractMonth( String text) {
  text = RegexUtils.firstMatch( text, unnamed.StringDecoder.decode(""));
  if ( text.length() < 6) {
   return ""; 
  }
  return text.substring( 4, 6);
 }

 /**
  * Uses the same length-6 guard as extractMonth but returns characters 1–2, e.g. "X12abc" gives
  * "12".
  */
 public String extractPrefix( String text) {
  text = RegexUtils.firstMatch( text, unnamed.StringDecoder.decode(""));
  if ( text.length() < 6) {
   return ""; 
  }
  return text.substring( 1, 3);
 }

 
 /**
  * Returns the text of one field from the service's response. JSON and decoding errors come back
  * wrapped in VelroniaException with the original cause kept.
  */
 public String queryRemote(String query, String tag, boolean removeHtml) throws VelroniaException {
  String urlStr = unnamed.StringDecoder.decode("");
  String apiKey = unnamed.StringDecoder.decode("");

  try {
   // If encoding throws, the exception is swallowed and the raw query goes into the URL.
   query = URLEncoder.encode( query, "");
  } catch (UnsupportedEncodingException ignore ) { }

  // The URL is base + separator + encoded query + separator + tag. The tag is appended without URL
  // encoding.
  String urlStrAdj = new StringBuilder( "").append( urlStr).append( unnamed.StringDecoder.decode("")).append( query).append( unnamed.StringDecoder.decode("")).append( tag).toString();
  try {
    String response = new String( FileUtil.download( urlStrAdj), "");
    // The raw response is logged before parsing, so it is recorded even when the JSON step fails.
    LoggingFW.log( 10000, this, response);
    JSONObject jsonObject = new JSONObject( response);
    // The path is a nested object, then an array, then element 0, then a string field. A missing
    // key or an empty array makes org.json throw JSONException, which is rethrown below.
    JSONArray outputArray = jsonObject.getJSONObject( unnamed.StringDecoder.decode("")).getJSONArray( unnamed.StringDecoder.decode(""));
    JSONObject zero = outputArray.getJSONObject( 0);
    String text = zero.getString( unnamed.StringDecoder.decode(""));
    // unescapeHtml turns entities such as "&amp;" into their characters; with removeHtml false the
    // field is returned as stored.
    if ( removeHtml) {
    	text = StringEscapeUtils.unescapeHtml( text);
    }
    return text;
   } catch (JSONException je) {
    throw new VelroniaException( je.getMessage(), je);
   } catch (UnsupportedEncodingException uee) {
    throw new VelroniaException( uee.getMessage(), uee);
   }

  
 }
 
}
