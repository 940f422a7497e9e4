/*
 * Holds one HTML string parsed by Jsoup into a Document and edits that tree in place, emptying,
 * removing or rewriting elements and attributes chosen by tag and attribute name. Callers run the
 * editing methods first and then read the result through getHtml, getSafeHtml, getText or
 * getElementHtmlList. The unparsed input stays in html: when the read methods or emptyElements
 * fail, they log the error and call backup to write that input under the temp base directory. The
 * modified flag carries state from rebaseLinks to getSafeHtml.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

import unnamed.StringDecoder;

/*
 * Wraps an HTML document parsed with Jsoup and offers helpers to clean it up.
 */
@SuppressWarnings("unused")
public class HtmlDocument2{
	
	/**
	 * Parses the given html; initialized tells whether parsing succeeded.
	 */
	public HtmlDocument2(String html) {
		// If parsing throws, document stays null and initialized is false; no method here checks
		// initialized, so later calls end in their catch blocks or, where there is none, throw to
		// the caller.
		try{
			// Assigned before parsing so that backup and getText still have the input even when
			// parsing fails.
			this.html = html;
			document = Jsoup.parse(html);
			initialized = true;	
		}catch(Exception e){
			initialized = false;
		}
	}

	
	// ****************************************************************
	// Variables
	// ****************************************************************
	protected boolean initialized;
	protected Document document;
	/**
	 * Set only by rebaseLinks when normalizing the URL changed it; getSafeHtml then runs an extra
	 * replacement on its output.
	 */
	protected boolean modified = false;
	private static final String EMPTY = "";
	
	/**
	 * The original html. It is returned by getText() and written out by backup()
	 * when processing the document fails.
	 */ 
	protected String html;
	
	
	// ****************************************************************
	// Methods
	// ****************************************************************
	/**
	 * Empties the content of every element with a certain tag.
	 */
	public void emptyElements(){
		try{
			Elements list = document.getElementsByTag(StringDecoder.decode(""));
			Iterator<Element> it = list.iterator();
			while(it.hasNext()){
				Element ele = it.next();
				// html with an empty string drops all children but keeps the element itself and
				// its attributes.
				ele.html(EMPTY);
			}
		}catch(Throwable e){
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") +e.getClass().getName());
			backup();
		}
	}

	
	
	
	
	
	/**
	 * Points matching links at replaceWith, keeping the original value in two other attributes,
	 * then removes attributes whose values contain certain markers.
	 */
	public void rewriteLinks(String replaceWith) {

		// Three passes. The first looks at elements of one tag, and when their link attribute
		// starts with either of two prefixes (compared in lower case), it sets it to replaceWith
		// and copies the old value into two other attributes. The second and third go over all
		// elements and remove attributes whose lower-cased value contains either of two markers.
		try{
			Elements list = document.getElementsByTag(StringDecoder.decode(""));
			Iterator< Element> it = list.iterator();
			while( it.hasNext()){
				Element ele = it.next();
				String replaceThis = ele.attr(StringDecoder.decode(""));
				// Jsoup's attr returns an empty string for a missing attribute, so such elements
				// reach the prefix test with an empty value.
				if( replaceThis == null){
					continue;
				}
				if( replaceThis.toLowerCase().startsWith(StringDecoder.decode(""))
						|| replaceThis.toLowerCase().startsWith(StringDecoder.decode(""))){
					ele.attr(StringDecoder.decode(""), replaceWith);
					ele.attr(StringDecoder.decode(""), replaceThis);
					ele.attr(StringDecoder.decode(""), replaceThis);
				}
			}
			
			list = document.getAllElements();
			it = list.iterator();
			while( it.hasNext()){
				Element ele = it.next();
				String attr = ele.attr(StringDecoder.decode(""));
				if( attr == null){
					continue;
				}
				if( attr.isEmpty() ){
					continue;
				}
				if( attr.toLowerCase().indexOf(StringDecoder.decode("")) >= 0
						|| attr.toLowerCase().indexOf(StringDecoder.decode("")) >= 0){
					ele.removeAttr(StringDecoder.decode(""));
				}

				// A second attribute is read and tested independently of whether the first was
				// removed.
				attr = ele.attr(StringDecoder.decode(""));
				if( attr == null){
					continue;
				}
				if( attr.isEmpty()){
					continue;
				}
				if( attr.toLowerCase().indexOf(StringDecoder.decode("")) >= 0
						|| attr.toLowerCase().indexOf(StringDecoder.decode("")) >= 0){
					ele.removeAttr(StringDecoder.decode(""));
				}

			}
			// Reuses the getAllElements list; removing attributes does not change which elements
			// it holds.
			it = list.iterator();
			while( it.hasNext()){
				Element ele = it.next();
				String attr = ele.attr(StringDecoder.decode(""));
				if( attr == null){
					continue;
				}
				if( attr.isEmpty() ){
					continue;
				}
				if( attr.toLowerCase().indexOf(StringDecoder.decode("")) >= 0
						|| attr.toLowerCase().indexOf(StringDecoder.decode("")) >= 0){
					ele.removeAttr(StringDecoder.decode(""));
				}


			}
		}catch( Throwable e ){
			
			// Logs at a different level than the read methods, with the whole original html, and
			// does not call backup.
			LoggingFW.log(40000,
					this,
					StringDecoder.decode("")
					+ html
					+ StringDecoder.decode("")
					+ e.getMessage() + StringDecoder.decode("") 
					+ e.getClass().getName() );
			
		}
	}
	
	
	
	/**
	 * Returns the cleaned html of the body.
	 * <br>If the call fails with an exception, null is returned and the original html is backed up.  
	 */
	public String getSafeHtml(){
		try{
			// Only the body's inner html is used, so head content never reaches the result;
			// Jsoup.clean keeps just the tags and attributes allowed by basicWithImages.
			String h = document.body().html();
			h = Jsoup.clean(h, Whitelist.basicWithImages());
			
			if( modified ){	
				h = FileUtil.replace(h, "", StringDecoder.decode(""));
			}
			
			return h;
		}catch(Throwable e){
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") +e.getClass().getName());
			backup();			
			return null;
		}
	}
	
	
	/**
	 * Depth-first walk. index advances only when a child is kept, because remove shifts the next
	 * sibling into the same slot. Example: children [a, x, b] with x matching: index 0 keeps a and
	 * recurses, index 1 removes x, and index 1 then holds b.
	 */
	private void stripNodes(Node node){
		for(int index = 0; index < node.childNodeSize(); ){
			Node child = node.childNode(index);		
			
			if( child.nodeName().equals(StringDecoder.decode(""))){
				child.remove();
			}
			else{
				index ++;
				stripNodes(child);
			}
			
		}
	}
	
	/**
	 * Returns html of the the entire document
	 */
	public String getHtml(){
		try{
			return document.outerHtml();
		}catch( Throwable e ){
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") +e.getClass().getName());
			backup();	
			return null;
		}
	}
	
	/**
	 * Returns plain text from body
	 */
	public String getText(){
		try{
			return document.body().text();
		}catch(Throwable e){
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") +e.getClass().getName());
			backup();
			// Falls back to the raw input, markup included, instead of null.
			return html;
		}
	}
	
	/**
	 * Writes the original html to a file in the base directory
	 */
	protected void backup(){
		// The content is the unparsed input, not the edited tree.
		FileUtil.writeFile(new File(TempFileManager.getInstance().getBaseDirectory(), StringDecoder.decode("")), html);
	}

	/**
	 * No try block, so errors here, such as a null document after failed parsing, reach the
	 * caller.
	 */
	public void removeBlankAttributes(){
		Iterator<Element> it = document.getAllElements().iterator();
		while( it.hasNext()){
			Element ele = it.next();
			if( ele.hasAttr("")){
				ele.removeAttr("");
			}
		}
	}

	

	
	
	/**
	 * Five passes, each collecting elements of one tag and removing them with their descendants;
	 * the collected Elements list is separate from the tree, so removing does not disturb the
	 * iteration.
	 */
	public void removeUnsafeTags() {
		try{
			Elements list = document.getElementsByTag(StringDecoder.decode(""));	
			Iterator<Element> it = list.iterator();
			while( it.hasNext() ){
				Element ele = it.next();
				ele.remove();
			}
			
			list = document.getElementsByTag(StringDecoder.decode(""));
			it = list.iterator();
			while( it.hasNext() ){
				Element ele = it.next();
				ele.remove();
			}

			list = document.getElementsByTag(StringDecoder.decode(""));
			it = list.iterator();
			while( it.hasNext() ){
				Element ele = it.next();
				ele.remove();
			}

			list = document.getElementsByTag(StringDecoder.decode(""));
			it = list.iterator();
			while( it.hasNext() ){
				Element ele = it.next();
				ele.remove();
			}
			
			list = document.getElementsByTag(StringDecoder.decode(""));
			it = list.iterator();
			while( it.hasNext() ){
				Element ele = it.next();
				ele.remove();
			}
			
			
		}catch( Throwable e ){
			
			LoggingFW.log(40000,
					this,
					StringDecoder.decode("")
					+ html
					+ StringDecoder.decode("")
					+ e.getMessage() + StringDecoder.decode("") 
					+ e.getClass().getName() );
		
		}
		
	}
	
	
	
	/**
	 * Sanitizes the html by recursively removing nodes with a certain name
	 */
	public void sanitize() {
		// The Document is itself a Node, so the walk starts at the root and covers head and body.
		stripNodes(document);
	}
	
	
	/**
	 * Returns the outer html of each element of one tag in document order, or null after a backup
	 * on failure.
	 */
	public List<String> getElementHtmlList() {
		try{
			List<String> list = new ArrayList<String>();
			Elements eles = document.getElementsByTag(StringDecoder.decode(""));
			Iterator<Element> it = eles.iterator();
			while( it.hasNext()){
				Element ele = it.next();
				list.add(ele.outerHtml());
			}
			return list;
		}catch(Throwable t){
			LoggingFW.log(30000, this, StringDecoder.decode("") + t.getMessage() + StringDecoder.decode("") +t.getClass().getName());
			backup();
			return null;
		}
	}
	
	
	
	

	/**
	 * Normalizes url first; if that changed it, modified is set for getSafeHtml. Then each
	 * matching attribute that starts with a prefix gets the prefix cut off and url put in front.
	 */
	public void rebaseLinks(String url) {
		try{
			String standard = FileUtil.replace(url, StringDecoder.decode(""), "");
			if( !standard.equals(url)){
				url = standard;
				modified = true;	
			}
			
			Iterator<Element> it = document.getElementsByTag(StringDecoder.decode("")).iterator();
			while( it.hasNext()){
				Element ele = it.next();
				String replaceThis = ele.attr(StringDecoder.decode(""));
				if( replaceThis == null ){
					continue;
				}
				if( replaceThis.toLowerCase().startsWith(StringDecoder.decode(""))){
					// The prefix test is case-insensitive, but the cut uses only the prefix
					// length, so the rest keeps its casing; with a two-character prefix, 'Ab/page'
					// becomes url + '/page'.
					replaceThis = url + replaceThis.substring(StringDecoder.decode("").length());
					ele.attr(StringDecoder.decode(""), replaceThis);
				}
			}
		}catch(Throwable e ){
			LoggingFW.log(40000,
					this,
					StringDecoder.decode( "") + html + StringDecoder.decode("") 
					+ e.getMessage() );
		}
	}
}
