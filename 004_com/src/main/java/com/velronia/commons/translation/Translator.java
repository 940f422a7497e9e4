/*
 * Builds a request URL from decoded fragments around URL-encoded input text, fetches it through
 * TGlob, parses the JSON reply and pulls a single string out of it, optionally unescaping HTML
 * entities. Two replacement methods run fixed sequences of TGlob.replaceStr calls over a string.
 * Two parse methods cut two-character codes out of the first regex match. main drives a console
 * loop that calls translateText six times per entered line. All fields are static constants, so
 * instances hold no state and can be created freely.
 */
package com.velronia.commons.translation;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import unnamed.StringDecoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Translator {

    public static final String UNUSED_TEXT_01 = "";
    public static final String UNUSED_TEXT_02 = "";
    public static final String UNUSED_TEXT_03 = "";
    public static final String UNUSED_TEXT_04 = "";
    public static final String UNUSED_TEXT_05 = "";
    public static final String UNUSED_TEXT_06 = "";
    public static final String UNUSED_TEXT_07 = "";
    public static final String UNUSED_TEXT_08 = "";
    public static final String UNUSED_TEXT_09 = "";
    public static final String UNUSED_TEXT_10 = "";
    public static final String UNUSED_TEXT_11 = "";
    public static final String UNUSED_TEXT_12 = "";
    public static final String UNUSED_TEXT_13 = "";
    public static final String UNUSED_TEXT_14 = "";
    public static final String UNUSED_TEXT_15 = "";
    public static final String UNUSED_TEXT_16 = "";
    public static final String UNUSED_TEXT_17 = "";
    public static final String UNUSED_TEXT_18 = "";
    private static final String UNUSED_TEXT_55 = "";
    public static final String UNUSED_TEXT_20 = "";
    public static final String UNUSED_TEXT_21 = "";
    public static final String UNUSED_TEXT_22 = "";
    public static final String UNUSED_TEXT_23 = "";
    public static final String UNUSED_TEXT_24 = "";
    public static final String UNUSED_TEXT_25 = "";
    public static final String UNUSED_TEXT_26 = "";
    public static final String UNUSED_TEXT_27 = "";
    public static final String UNUSED_TEXT_28 = "";
    public static final String UNUSED_TEXT_29 = "";
    public static final String UNUSED_TEXT_30 = "";
    public static final String UNUSED_TEXT_31 = "";
    public static final String UNUSED_TEXT_32 = "";
    public static final String UNUSED_TEXT_33 = "";
    public static final String UNUSED_TEXT_34 = "";
    public static final String UNUSED_TEXT_35 = "";
    public static final String UNUSED_TEXT_36 = "";
    public static final String UNUSED_TEXT_37 = "";
    public static final String UNUSED_TEXT_38 = "";
    public static final String UNUSED_TEXT_39 = "";
    public static final String UNUSED_TEXT_40 = "";
    public static final String UNUSED_TEXT_41 = "";
    public static final String UNUSED_TEXT_42 = "";
    public static final String UNUSED_TEXT_43 = "";
    public static final String UNUSED_TEXT_44 = "";
    public static final String UNUSED_TEXT_45 = "";
    public static final String UNUSED_TEXT_46 = "";
    public static final String UNUSED_TEXT_47 = "";
    public static final String UNUSED_TEXT_48 = "";
    public static final String UNUSED_TEXT_49 = "";
    public static final String UNUSED_TEXT_50 = "";
    public static final String UNUSED_TEXT_51 = "";
    public static final String UNUSED_TEXT_52 = "";
    public static final String UNUSED_TEXT_53 = "";
    public static final String UNUSED_TEXT_54 = "";

    /**
     * Get the translated text
     * @param textToTranslate String
     * @param fromLanguage String
     * @param fixEncoding boolean - whether HTML entities in the result are unescaped
     * @return String the translated text
     */
    public String translateText(final String textToTranslate, String fromLanguage, boolean fixEncoding) throws VelroniaException {
        // The decoded value kept in na is spliced into the request URL below. It comes right after
        // the leading literal.
        final String na = StringDecoder.decode("");
        StringDecoder.decode("");
        // Defaults to the raw text so that the request still goes out, unencoded, if the encode
        // call rejects its charset name.
        String textToTranslateEncoded = textToTranslate;
        try {
            // Form-encoding stops spaces and reserved characters from breaking the query string.
            // For example, "a b&c" becomes "a+b%26c".
            textToTranslateEncoded = URLEncoder.encode(textToTranslate, "");
        } catch (final UnsupportedEncodingException e2) {
            // the text is sent unencoded
        }
        // The encoded text sits between fixed pieces, and fromLanguage is appended last without
        // encoding, so any reserved characters in it reach the URL as they are.
        final String reqUrl = "" + na + StringDecoder.decode("") + textToTranslateEncoded + StringDecoder.decode("") + fromLanguage;

        String resp = null;
        try {
            // The whole response body is read into memory before conversion. If the charset name
            // is not supported, the UnsupportedEncodingException is wrapped in the catch below.
            String rs = new String(TGlob.fetchUrlAsBytes(reqUrl), "");
            // The raw reply is logged before parsing, so it is recorded even when the JSON steps
            // below fail.
            LoggingFW.log(10000, this, rs);
            final JSONObject jsobj = new JSONObject(rs);
            // Walks object, then array, then element 0, then a string. A missing key, an empty
            // array or a wrong type throws JSONException, and any array elements after the first
            // are ignored.
            rs = jsobj.getJSONObject(StringDecoder.decode("")).getJSONArray(StringDecoder.decode("")).getJSONObject(0).getString(StringDecoder.decode(""));
            // With fixEncoding set, entities are turned back into characters; for example "Tom
            // &amp; Jerry" becomes "Tom & Jerry".
            if (fixEncoding) {
                resp = StringEscapeUtils.unescapeHtml(rs);
            } else {
                resp = rs;
            }
        } catch (final JSONException e1) {
            // Keeps the original message and cause, so callers deal only with VelroniaException
            // for parse and charset failures.
            throw new VelroniaException(e1.getMessage(), e1);
        } catch (final UnsupportedEncodingException e) {
            throw new VelroniaException(e.getMessage(), e);
        }

        // Both branches assign resp from the string getString returned, so a normal return never
        // yields the initial null.
        return resp;
    }

    /**
     * Console entry point; it returns only after the prompt loop sees its exit input.
     */
    public static void main(String[] args) {
        Translator translator = new Translator();
        translator.runPromptLoop();
    }

    /**
     * Applies 21 fixed search and replacement pairs in order, each working on the previous result.
     * Reordering them can change the output whenever one replacement produces text that a later
     * search string matches.
     */
    public String replaceAllTokens(String text) {
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        return text;
    }

    /**
     * Same shape as replaceAllTokens but with its own 21 pairs; neither method calls the other, so
     * a caller wanting both must chain them.
     */
    public String replaceAllPatterns(String text) {
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        text = TGlob.replaceStr(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
        return text;
    }

    private void runPromptLoop() {
        String txt;
        // Computed once before the loop and printed again on every round.
        final String enc = StringDecoder.decode("");
        // The prompt and the exit value are decoded afresh on every pass. The loop ends when the
        // entered line equals the exit value, ignoring case.
        while (! (txt = TGlob.prompt(StringDecoder.decode(""),StringDecoder.decode("")) ).equalsIgnoreCase(StringDecoder.decode(""))) {
            try {
                // Six remote fetches run for each entered line, all with the same text and
                // arguments. Printing starts only after all six return, so one failure suppresses
                // the whole round's output.
                String firstTranslation = translateText(txt, "", true);
                String secondTranslation = translateText(txt, "", true);
                String thirdTranslation = translateText(txt, "", true);
                String fourthTranslation = translateText(txt, "", true);
                String fifthTranslation = translateText(txt, "", true);
                String sixthTranslation = translateText(txt, "", true);
                System.out.println(StringDecoder.decode("") + txt);
                System.out.println(StringDecoder.decode("") + enc);
                // The printed order is the input, enc, then the second result before the first,
                // then the third through sixth; moving these lines changes what the user sees.
                System.out.println(StringDecoder.decode("") + secondTranslation);
                System.out.println(StringDecoder.decode("") + firstTranslation);
                System.out.println(StringDecoder.decode("") + thirdTranslation);
                System.out.println(StringDecoder.decode("") + fourthTranslation);
                System.out.println(StringDecoder.decode("") + fifthTranslation);
                System.out.println(StringDecoder.decode("") + sixthTranslation);
                System.out.println(StringDecoder.decode(""));


            } catch (VelroniaException e) {
                // The failure is reported and the loop moves on to the next prompt instead of
                // exiting.
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the first regex match and returns its characters at indexes 1 and 2. For example,
     * "[ab-cd]" gives "ab".
     */
    public String parseLeadingCode(String text) {
        text = RegexUtil.findFirstText(text, StringDecoder.decode(""));
        // The length of 6 is more than this method's substring needs. It mirrors
        // parseTrailingCode, where 6 is the smallest length for which substring(4,6) stays in
        // range.
        if (text.length() < 6) {
            return "";
        }
        return text.substring(1,3);
    }

    /**
     * Takes the first regex match and returns its characters at indexes 4 and 5. For example,
     * "(ab/cd)" gives "cd", and a match of five characters or fewer gives "".
     */
    public String parseTrailingCode(String text) {
        text = RegexUtil.findFirstText(text, StringDecoder.decode(""));
        if (text.length() < 6) {
            return "";
        }
        return text.substring(4,6);
    }
}
