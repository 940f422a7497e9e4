package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.common.util.ImageDimensionReader;
import com.velronia.commons.util.CacheRegistry;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TraceRegistry;
import com.velronia.commons.util.HtmlAttributeExtractor;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.UrlFetcher;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Scores HTML messages whose linked images are large compared to the amount of text in the message.
 * 
 * It keeps a cache of image URLs found to exceed the area threshold and a cache of URLs that could not be fetched.
 */
public class ExternalHtmlLinkFilter extends CustomFilter implements CacheContract{

	/** Stack trace captured when registering with the cache manager **/
	private static String creationStack;

	private static      Set skippedUrls                 = Collections.synchronizedSet(new HashSet(5999));
	private static      Set oversizedImageUrls          = Collections.synchronizedSet(new HashSet(5999));


	private static final int AREA_LIMIT = 325*325;

	private static final int MIN_TEXT_RATIO         = 40;
	private static final int MIN_VOWEL_PERCENT      = 30;

	static {
		new ExternalHtmlLinkFilter().registerWithCacheManager();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void trimCache() {
		clearCache();
	}

	/**
	 * Get information about the size of the Cache
	 * @return
	 */
	public String printCachedSize(){
		StringBuilder sb = new StringBuilder();
		sb.append(StringDecoder.decode(""));
		sb.append(oversizedImageUrls.size());
		sb.append(StringDecoder.decode(""));
		sb.append(skippedUrls.size());
		sb.append(StringDecoder.decode(""));

		return sb.toString();
	}

	/**
	 * Get back the stack trace collected at the time of registration
	 */
	public String getCreationStack()                  {if (creationStack == null) return ""; return creationStack;}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}


	/**
	 * Clear both URL caches
	 * @see com.velronia.commons.contract.CacheContract#clearCache()
	 */
	public boolean clearCache(){
		oversizedImageUrls.clear();
		skippedUrls.clear();
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCacheName() {
		return getFilterName();  
	}

	/**
	 * This cache can always be cleared.
	 */
	public boolean isCacheClearable(){
		return true;
	}
	

	/**
	 * Sums the integer values of the given attribute found in the html. Returns the sum collected so far if a value can't be parsed.
	 * @param html
	 * @param attr
	 * @return
	 */
	private int sumIntValues(String html, String attr){
		int total = 0;
		HtmlAttributeExtractor htmlAttrExtr = new HtmlAttributeExtractor();
		try {
			List values = htmlAttrExtr.extractAttributeValues(html, StringDecoder.decode(""), attr);
			if (values != null && values.size() >0){
				for (int i=0;i<values.size();i++){
					String val = (String)values.get(i);
					total += Integer.parseInt(val);
				}
			}
		} catch (Exception e) {}
		return total;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCacheSize() {
		return oversizedImageUrls.size() + skippedUrls.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeFromCacheManager() {
		CacheRegistry.getInstance().unregister(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	/**
	 * Get the vowel percentage
	 * @param input
	 * @return
	 */
	public int getVowelPercentage(String input){
		if (input == null || input.length() == 0) return 0;
		int score = 0;
		int vowelScore = 1;
		int consonantScore = -1;
		char[] ch = input.toLowerCase().toCharArray();
		for (int i=0,len=ch.length;i<len;i++){
			switch (ch[i]){
			case 'a' : // Vowels
			case 'e' :
			case 'i' :
			case 'o' :
			case 'u' : score += vowelScore; break;

			case 'q' : // Rare
			case 'z' :
			case 'x' :
			case 'j' : score += consonantScore*2; break;
			}
		}
		if (score < 0) {
			LoggingFW.log(10000, this,  StringDecoder.decode("") + score);
			return 0;
		}
		return (int)((score*100)/(ch.length));
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public int parseMessage(EmailMessage msg, StringBuffer res, SMProfile profile, MessageDetail detail) {
		MailParser mapMessage = (MailParser)msg;

		if (!mapMessage.isBodyInHtml()) return 0;// only HTML content is inspected

		String msgDescr = StringDecoder.decode("");

		int mainBodySize           = mapMessage.getMainBody().length();
		String trimmedBody         = mapMessage.getTrimmedBody(); 
		String collapsedText       = mapMessage.getCollapsedText();
		int textLength             = trimmedBody.length();


		List links  = mapMessage.getLinksFromHtml();

		if (LoggingFW.isDebugEnabled(StringDecoder.decode(""))){
			for (int i=0,len=links.size();i<len;i++)
				LoggingFW.log(10000, StringDecoder.decode(""),  StringDecoder.decode("") + ((String)links.get(i)));
		}
		int linkCount = links.size();
		if (linkCount == 0 || linkCount > 10) return 0;
		int totalHeight = 0;
		int totalWidth = 0;
		int imageCounter = 0;
		for (int i=0;i<linkCount;i++){

			try {
				String link = (String)links.get(i);

				int anchorStart = link.indexOf(StringDecoder.decode(""));
				int anchorEnd   = link.indexOf(StringDecoder.decode(""));
				if (anchorStart > 0 || anchorEnd > 0)  continue;

				// Notice we are adding up the values
				totalHeight   += sumIntValues(link, StringDecoder.decode(""));
				totalWidth    += sumIntValues(link, StringDecoder.decode(""));

				if (totalHeight * totalWidth > AREA_LIMIT) {
					printScoreString(res, weight, msgDescr);
					return weight;
				}

			

				if (containsOversizedImage(link)){
					printScoreString(res, weight, msgDescr);
					return weight;
				}

				if (link.indexOf(StringDecoder.decode("")) >= 0 || link.indexOf(StringDecoder.decode("")) >= 0 ){
					imageCounter++;
				}

			} catch (NullPointerException ignore){
				// skip links that cause null values
			}
		}




		if (textLength > 500)       return 0;
		if (mainBodySize > 3000)    return 0;

		if (imageCounter == 0)      return 0;

		int textRatio = (int)((textLength*100)/mainBodySize);

		// More than two images that make up at least half of the links
		if (imageCounter > 2){
			if (((imageCounter * 100) / linkCount) >= 50){ 
				printScoreString(res, weight, msgDescr);
				return weight;
			}
		}
		if (imageCounter >= 1 && collapsedText.length() < 20){
			printScoreString(res, weight, StringDecoder.decode(""));
			return weight;                          
		}

		if (textRatio >= 0) return 0;
		int bboxIndx = mapMessage.getMainBody().indexOf(StringDecoder.decode(""));

		if (bboxIndx == -1) return 0;
		// No body
		if (mainBodySize == 0) return 0;
		// Images and no text
		if (textLength == 0) {
			printScoreString(res, weight, msgDescr);
			return weight;
		}
		if (textLength > 500) return 0;

		if (LoggingFW.isDebugEnabled(this)) LoggingFW.log(10000, this,  StringDecoder.decode("") + mainBodySize + StringDecoder.decode("") + textLength + StringDecoder.decode("") + textRatio + StringDecoder.decode(""));

		if (textRatio < MIN_TEXT_RATIO){
			int vowelPercent = getVowelPercentage(mapMessage.getTrimmedBody());

			// Text ratio under 20%
			if (textRatio < 20) {
				printScoreString(res, weight, msgDescr);
				return weight;
			}
			LoggingFW.log(10000, this,  StringDecoder.decode("") + vowelPercent);

			if (vowelPercent < MIN_VOWEL_PERCENT ) {
				res.append(msgDescr);
				return weight;       
			}
		}

		return 0;
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerWithCacheManager() {
		creationStack = TGlob.getStackTrace(new Throwable());
		CacheRegistry.getInstance().register(this);
	}


	/**
	 * Checks whether the images in the given link are oversized, either one by one or by their total area.
	 * @param link
	 * @return true if an image or the total image area exceeds the limit
	 */
	private boolean containsOversizedImage(String link){
		List links = new ArrayList(5);
		String traceId = TraceRegistry.getInstance().register(StringDecoder.decode(""), false);
		int count = RegexUtil.findAll(link, StringDecoder.decode(""), links);
		TraceRegistry.getInstance().unregister(traceId);

		if (count == 1) return isOversizedImage(link, new Point());
		if (count == 0) return false;

		int totalImageErea = 0;
		Point p = new Point(); 
		for (int i=0;i<links.size();i++){
			RegexMatch match = (RegexMatch)links.get(i);
			if (LoggingFW.isDebugEnabled(this)){
				LoggingFW.log(10000, this,  StringDecoder.decode("") + match.getText() + StringDecoder.decode("") + match.getStart() + StringDecoder.decode("") + match.getEnd());
			}
			if (isOversizedImage(match.getText(), p)) return true;
			totalImageErea += p.x * p.y;
		}
		if (totalImageErea > AREA_LIMIT) return true;

		return false;
	}


	/**
	 * Print the contents of both caches.
	 * @return
	 */
	public String printCachedData(){
		Iterator it1 = oversizedImageUrls.iterator();
		Iterator it2 = skippedUrls.iterator();
		StringBuffer sb = new StringBuffer(1024000);
		sb.append(StringDecoder.decode("") + oversizedImageUrls.size());
		while (it1.hasNext()){
			String url = (String)it1.next();
			sb.append(url).append("\r\n");
		}

		sb.append(StringDecoder.decode("") + skippedUrls.size());
		while (it2.hasNext()){
			String url = (String)it2.next();
			sb.append(url).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Is it oversized image
	 * 
	 * Uses the size attributes of the link; if none are given, the image is fetched and measured.
	 * URLs that can't be fetched go to the skip list, oversized ones to the oversized list.
	 * 
	 * @param link
	 * @return true if it's oversized and false otherwise
	 */
	private boolean isOversizedImage(String link, Point p) {
		p.x = sumIntValues(link, StringDecoder.decode(""));
		p.y = sumIntValues(link, StringDecoder.decode(""));
		long area = p.x*p.y;

		if (area > AREA_LIMIT) return true;
		// Don't fetch the image if either width or height value is specified in the attribute
		if (p.x > 0 || p.y > 0) return false;               

		boolean disableURLRemoteAccess = System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase("");
		if (disableURLRemoteAccess) return false;			

		String site = null;
		p.x = 0;
		p.y = 0;
		site = RegexUtil.findFirstText(link, StringDecoder.decode(""));
		if (site == null || site.length() == 0) return false;
		int gif = site.toLowerCase().indexOf(StringDecoder.decode(""));
		if (gif == -1) gif = site.indexOf(StringDecoder.decode(""));
		if (gif >= 0){
			site = site.substring(gif);
			int spaceIndx = site.indexOf(" ");
			if (spaceIndx > 0){
				LoggingFW.log(10000, this,  site + StringDecoder.decode(""));
				site = site.substring(0,spaceIndx);
				if (site.endsWith("")) site = site.substring(0,spaceIndx - 1);
			}
			try {

				if (oversizedImageUrls.contains(site)) return true;
				if (skippedUrls.contains(site))        return false;

				String url = site;

				byte img[]  = UrlFetcher.fetchBytes(url);

				if (img  == null) {
					if (skippedUrls.size() > 10000) skippedUrls = Collections.synchronizedSet(new HashSet(5999)); // clean this ever growing list
					skippedUrls.add(url);
					return false;
				}

				ImageDimensionReader idr = new ImageDimensionReader();
				idr.setLenient(true);

				idr.load(new ByteArrayInputStream(img));

				if (idr.isValid() == false){
					LoggingFW.log(10000, this,  StringDecoder.decode("") + site);
					return false;
				}
				p.x = idr.getWidth();
				p.y = idr.getHeight();
				LoggingFW.log(10000, this,  StringDecoder.decode("") + p.y + StringDecoder.decode("") + p.x);

				area = p.x*p.y;
				if (area <= AREA_LIMIT) return false;
				LoggingFW.log(10000, this,  StringDecoder.decode(""));
				// Reset the cache once it grows too large
				
				if (oversizedImageUrls.size() > 50000){
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					oversizedImageUrls = Collections.synchronizedSet(new HashSet(5999));
				}
				oversizedImageUrls.add(url);
				return true;
			} catch (VelroniaException slow) {
				LoggingFW.log(10000, this,  StringDecoder.decode("") + site);
			} 
		}

		return false;
	}


}
