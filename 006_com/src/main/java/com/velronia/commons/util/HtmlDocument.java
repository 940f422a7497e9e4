/*
 * Wraps a string of HTML and answers queries on it with jsoup, parsing the stored markup afresh on
 * every call. selectTextWhere and selectAttributes build a CSS selector from their arguments
 * around fixed pieces and read each match's attribute, while getSrcs and getHrefs are fixed calls
 * to selectAttributes. getComments gathers comment nodes, and fillFormValues scans the tokens of
 * those comments to set the values of caller-supplied name/value pairs in place.
 */
package com.velronia.commons.util;

import com.velronia.commons.net.httpclient.NameValuePair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class HtmlDocument {
        protected String html = null;

        /**
         * The directive test looks only at the attribute value, never at the text, so a matching
         * element gives all of its direct text-node children or none; text inside nested elements
         * is not taken. Case is ignored on both sides: value "Nav-Main" with directive "main"
         * matches. A null directive throws NullPointerException once such an element is reached.
         */
        public List<String> selectTextWhere (String p_parens, String attrib, String directive){
                List<String> list = new ArrayList<String>();
                Document doc = Jsoup.parse(html);

                String css = p_parens + unnamed.I.d("") + attrib + unnamed.I.d("");

                Elements attribs = doc.select(css);

                // Go over each matching element with a non-empty attribute value and collect its text
                // children when the attribute value contains the directive.
                for (int i=0; i < attribs.size(); i++) {
                        Element ele = attribs.get(i);
                        String val = ele.attr(attrib);
                        if (val == null || val.length() <= 0) continue;
                        List<Node> children = ele.childNodes();
                        for (Iterator<Node> iter = children.iterator(); iter.hasNext();){
                                Node node = iter.next();
                                if (node instanceof TextNode){
                                        TextNode tn = (TextNode) node;
                                        String text = tn.text();
                                        if (val.toLowerCase().contains(directive.toLowerCase()))
                                                list.add (text);
                                }
                        }
                }
                return list;
        }

        public HtmlDocument (String h){
                html = h;
        }

        /**
         * Values come back in the order jsoup lists the matches, with duplicates kept; an empty
         * list means no match had a non-empty value.
         */
        public List<String> selectAttributes (String p_parens, String p_attrib){
                List<String> values = new ArrayList<String>();
                Document doc = Jsoup.parse(html);
                String css = p_parens + unnamed.I.d("") + p_attrib + unnamed.I.d("");

                Elements attribs = doc.select(css);

                // Collect the non-empty values of the attribute from each matching element.
                for (int i=0; i < attribs.size(); i++) {
                        Element ele = attribs.get(i);
                        String attrToAdd = ele.attr(p_attrib);
                        if (attrToAdd == null || attrToAdd.length() <= 0) continue;

                        values.add (attrToAdd);
                }
                return values;
        }
        
        public List<String> getComments(){
                List<String> list = new ArrayList<String>();
                // Prefix the document before parsing so that the comments can be selected from the body
                Document doc = Jsoup.parse(unnamed.I.d("") + html);
                Elements comments = doc.body().select(unnamed.I.d(""));
                for (Element comState : comments){
                        List<Node> children = comState.childNodes();
                        for (Iterator<Node> iter = children.iterator(); iter.hasNext();){
                                Node node = iter.next();
                                // Only direct Comment children of each selected element are taken,
                                // each in its toString() form; a comment is reached only if its
                                // parent element is itself selected.
                                if (node instanceof Comment)
                                        list.add ( node.toString());
                        }
                }
                return list;
        }
        
        /**
         * Each pair is changed in place. The token is lower-cased but the pair name is not, so
         * only a name written in lower case can match. The value keeps the token's own case: name
         * "id:" and token "ID: 42" give "42". When several tokens match one name, the last one
         * scanned wins; pairs with no match keep their value.
         */
        public void fillFormValues (List<NameValuePair> formValues){
                List<String> comments = getComments();
                for (String comment : comments){
                        String[] tokens = FileUtils.splitTokens(comment);
                        for (String token : tokens){
                                for (NameValuePair pair : formValues){
                                        if (token.toLowerCase().startsWith(pair.getName())){
                                                pair.setValue(token.substring(pair.getName().length()).trim());
                                        }
                                }
                        }
                }
        }
        
        /**
         * Both getters delegate to selectAttributes with fixed arguments, so they return only
         * non-empty values.
         */
        public List<String> getSrcs(){
                return selectAttributes(unnamed.I.d(""), unnamed.I.d(""));
        }

        public List<String> getHrefs(){
                return selectAttributes(unnamed.I.d(""), unnamed.I.d(""));
        }


}
