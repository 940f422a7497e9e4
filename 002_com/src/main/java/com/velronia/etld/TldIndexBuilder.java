package com.velronia.etld;

import com.velronia.http.HttpClient;
import com.velronia.util.TempFileManager;
import unnamed.StringDecoder;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
* Builds the effective TLD rules map from a fetched rule list and saves it
* as an XML file.
*/
class TldIndexBuilder {
	/**
	 * Adds the labels of one rule to the rules map, starting with the last
	 * label. A label carrying the marker prefix gets a marker entry and ends
	 * the rule.
	 * 
	 * @param rules  The rules map to add the entries to
	 * @param labels The labels of one rule line, processed from last to first.
	 */
    private static void insertRule(HashMap<String, HashMap> rules, LinkedList<String> labels) {
        String label;
        boolean isPrefixed = false;

        label = labels.removeLast();
        if (label.startsWith(StringDecoder.decode(""))) {
            label = label.substring(1);
            isPrefixed = true;
        }

        /*
         * Try to get the label from the rules and if not there, add it.
         */
        HashMap next_rules;
        if ((next_rules = rules.get(label)) == null) {
            next_rules = new HashMap();
            if (isPrefixed) {
                next_rules.put(StringDecoder.decode(""), new HashMap(0));
            }
            rules.put(label, next_rules);
        }

        /*
         * Make a recursive call as long as the labels array has at least one
         * element.
         */
        if (!isPrefixed && labels.size() > 0) {
            insertRule(next_rules, labels);
        }
        return;
    }



    public static void main(String[] args) throws Exception {

      String METHOD_NAME = StringDecoder.decode("");
      String url = StringDecoder.decode("");
      HttpClient http = new HttpClient();
      String html = http.fetchTextWithCharset(url, Charset.forName(""));
      BufferedReader ins = new BufferedReader(new StringReader(html));

      String line;
      HashMap rules = new HashMap();
      while ((line = ins.readLine()) != null) {
          if (line.startsWith("")) {
              continue;
          }
          if (line.isEmpty()) {
              continue;
          }

          List<String> labels = Arrays.asList(line.split(StringDecoder.decode("")));
          insertRule(rules, new LinkedList(labels));
      }
      ins.close();

      File file = new File(TempFileManager.getInstance().getDirectory(), StringDecoder.decode(""));
      FileOutputStream fos = new FileOutputStream(file);
      XMLEncoder decoder = new XMLEncoder(new BufferedOutputStream(fos));
      decoder.writeObject(rules);
      decoder.close();

      System.out.println(new StringBuilder(StringDecoder.decode("")).append(file).toString());
      System.out.println(StringDecoder.decode(""));

  }

}
