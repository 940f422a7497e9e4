/*
 * Requests translations from a JSON web service, rewrites text through fixed chains of
 * replacements and extracts two-character codes from a matched pattern. requestTranslation builds
 * a query URL, fetches the response with FileUtil and takes a string from the first entry of a
 * nested array. translate and translateBatch each pipe text through a sequence of
 * FileUtil.replaceText calls. main drives an interactive loop that reads lines from input and
 * prints several translations of each one until a stop word is entered.
 */
package com.velronia.commons.translation;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.commons.util.FileUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringDecoder;

public class Translator {

  private static final String translatorConst55 = "";

  /**
   * Returns the translated text for one input; JSON and encoding failures are rethrown as
   * VelroniaException with the original as cause, while failures inside FileUtil.fetchBytes are
   * not caught here.
   */
  public String requestTranslation(String english, final String languageCode,
      final boolean isHtml) throws VelroniaException {
    final String url = StringDecoder
        .decode("");
    final String key = StringDecoder.decode("");
    try {
      // If encoding fails the raw text is kept and appended to the URL as it is.
      english = URLEncoder.encode(english, "");
    } catch (final UnsupportedEncodingException e) {
      // the text is sent without encoding
    }
    // The URL is plain concatenation: the encoded text and the language code sit between decoded
    // fragments, and the language code is appended without encoding.
    final String wsURL = "" + url + StringDecoder.decode("") + english
        + StringDecoder.decode("") + languageCode;

    try {
      // The whole response body is read into memory before parsing.
      final byte[] content = FileUtil.fetchBytes(wsURL);
      final String jsonString = new String(content, "");
      // The raw response is logged before parsing, so a malformed reply can still be inspected.
      LoggingFW.log(10000, this, jsonString);
      final JSONObject jo = new JSONObject(jsonString);
      final JSONObject joResponseData = jo
          .getJSONObject(StringDecoder.decode(""));
      final JSONArray arrMatches = joResponseData
          .getJSONArray(StringDecoder.decode(""));
      // Only the first array entry is used; an empty array makes getJSONObject throw
      // JSONException, which is wrapped below.
      final JSONObject joMatches = arrMatches.getJSONObject(0);
      final String match = joMatches.getString(StringDecoder.decode(""));

      // For HTML output, entities in the match are turned back into characters before returning.
      if (isHtml) {
        return StringEscapeUtils.unescapeHtml(match);
      }

      return match;

    } catch (final JSONException e) {
      // The JSON message is kept as the VelroniaException message and the exception as its cause.
      throw new VelroniaException(e.getMessage(), e);
    } catch (final UnsupportedEncodingException e) {
      throw new VelroniaException(e.getMessage(), e);
    }

  }

  public static final String translatorConst01 = "";
  public static final String translatorConst02 = "";
  public static final String translatorConst03 = "";
  public static final String translatorConst04 = "";
  public static final String translatorConst05 = "";
  public static final String translatorConst06 = "";
  public static final String translatorConst07 = "";
  public static final String translatorConst08 = "";
  public static final String translatorConst09 = "";
  public static final String translatorConst10 = "";
  public static final String translatorConst11 = "";
  public static final String translatorConst12 = "";
  public static final String translatorConst13 = "";
  public static final String translatorConst14 = "";
  public static final String translatorConst15 = "";
  public static final String translatorConst16 = "";
  public static final String translatorConst17 = "";
  public static final String translatorConst18 = "";
  public static final String translatorConst19 = "";
  public static final String translatorConst20 = "";
  public static final String translatorConst21 = "";
  public static final String translatorConst22 = "";
  public static final String translatorConst23 = "";
  public static final String translatorConst24 = "";
  public static final String translatorConst25 = "";
  public static final String translatorConst26 = "";
  public static final String translatorConst27 = "";
  public static final String translatorConst28 = "";
  public static final String translatorConst29 = "";

  public static final String translatorConst30 = "";
  public static final String translatorConst31 = "";
  public static final String translatorConst32 = "";

  public static final String translatorConst33 = "";
  public static final String translatorConst34 = "";
  public static final String translatorConst35 = "";
  public static final String translatorConst36 = "";
  public static final String translatorConst37 = "";
  public static final String translatorConst38 = "";
  public static final String translatorConst39 = "";
  public static final String translatorConst40 = "";
  public static final String translatorConst42 = "";
  public static final String translatorConst43 = "";
  public static final String translatorConst44 = "";
  public static final String translatorConst45 = "";
  public static final String translatorConst46 = "";
  public static final String translatorConst47 = "";
  public static final String translatorConst48 = "";
  public static final String translatorConst49 = "";
  public static final String translatorConst50 = "";
  public static final String translatorConst51 = "";
  public static final String translatorConst52 = "";
  public static final String translatorConst53 = "";
  public static final String translatorConst54 = "";

  // Applies a fixed series of text replacements
  public String translateBatch(String output) {
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);

    return output;
  }

  // Applies a fixed series of text replacements
  public String translate(String output) {
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);
    output = FileUtil.replaceText(output, StringDecoder.decode(""), StringDecoder.decode(""), true);

    return output;
  }

  /**
   * Takes the first match of a pattern in the text and returns its characters at indices 4 and 5;
   * any match shorter than six characters gives an empty string.
   */
  public String getLanguageCode(final String translatedOutput) {
    final String langDir = RegexUtils.firstMatch(translatedOutput, StringDecoder.decode(""));
    if (langDir.length() < 6) {
      return "";
    }
    // Example: a match abcdef returns ef.
    return langDir.substring(4, 6);
  }

  /**
   * Uses the same kind of first match as getLanguageCode but returns the characters at indices 1
   * and 2, again requiring at least six characters.
   */
  public String getRegionCode(final String translatedOutput) {
    final String langDir = RegexUtils.firstMatch(translatedOutput, StringDecoder.decode(""));
    if (langDir.length() < 6) {
      return "";
    }
    // Example: a match abcdef returns bc.
    return langDir.substring(1, 3);
  }

  /**
   * Entry point for interactive use; it only starts the read and print loop.
   */
  public static void main(final String[] args) {
    final Translator translator = new Translator();
    translator.printTranslations();
  }

  /**
   * Reads one line at a time and prints it with its translations, leaving the loop when the input
   * equals a decoded stop word, compared ignoring case.
   */
  private void printTranslations() {
    final String languageCode = StringDecoder.decode("");

    String english;
    // The read and the stop test happen in the loop condition, so the stop word itself is never
    // translated.
    while (!(english = FileUtil.readInput(StringDecoder.decode(""), StringDecoder.decode(""))).equalsIgnoreCase(StringDecoder.decode(""))) {
      try {
        // Six separate requests are made for each line, all with HTML unescaping on.
        final String karnataka = requestTranslation(english, "", true);
        final String tamilnadu = requestTranslation(english, "", true);
        final String punjab = requestTranslation(english, "", true);
        final String maharashtra = requestTranslation(english, "", true);
        final String gujrat = requestTranslation(english, "", true);
        final String westbengal = requestTranslation(english, "", true);

        // The original text is printed first, then the language code, then each translation.
        System.out.println(StringDecoder.decode("") + english);

        System.out.println(StringDecoder.decode("") + languageCode);// Language code
        // Print order differs from request order: tamilnadu is printed before karnataka.
        System.out.println(StringDecoder.decode("") + tamilnadu);
        System.out.println(StringDecoder.decode("") + karnataka);
        System.out.println(StringDecoder.decode("") + punjab);
        System.out.println(StringDecoder.decode("") + maharashtra);
        System.out.println(StringDecoder.decode("") + gujrat);
        System.out.println(StringDecoder.decode("") + westbengal);
        System.out.println(StringDecoder.decode(""));
      } catch (final VelroniaException e) {
        e.printStackTrace();
      }
    }
  }
}
