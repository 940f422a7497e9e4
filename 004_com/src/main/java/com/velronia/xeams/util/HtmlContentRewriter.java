package com.velronia.xeams.util;

import com.steadystate.css.dom.CSSStyleRuleImpl;
import com.steadystate.css.dom.CSSStyleSheetImpl;
import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.SACParserCSS21;
import com.steadystate.css.parser.SelectorListImpl;
import com.velronia.commons.util.HtmlCleaner;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.Selector;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

public class HtmlContentRewriter extends HtmlCleaner {
	
	public void filterStyleBlocks() {
		try {
			Elements elements = doc.getElementsByTag(unnamed.h.k(""));
			
			for (Element element : elements) {
				element.html(filterCssRules(element.html(), unnamed.h.k("")));
			}
		} catch (Throwable t) {
			LoggingFW.log(30000, this, new StringBuilder(unnamed.h.k("")).append(t.getMessage()).append(unnamed.h.k("")).append(t.getClass().getName()).toString());
			writeToTemp();
		}
	}

	/**
	 * Replaces matching src attributes with the absolute path of the
	 * attachment file in uploadDir whose name contains the rest of the src.
	 * If no attachment matches, the default value is used.
	 */
	public void rewriteImageSources(List<MailPart> attachments, File uploadDir) {
		try {
			Elements elements = doc.getElementsByTag(unnamed.h.k(""));
			for (Element element : elements) {
				String src = element.attr("src");
				if(src==null) {
					continue;
				}
				if (src.toLowerCase().startsWith(unnamed.h.k(""))) {
					String srcName = src.substring(4);
					String updatedPath = unnamed.h.k("");
					for (MailPart mailPart : attachments) {
						File f = new File(uploadDir, mailPart.getDecodedText(false));
						if(f.exists()) {
							String name = mailPart.getName();
							if (name != null && name.indexOf(srcName) >= 0) {
								updatedPath = new StringBuilder(unnamed.h.k("")).append(f.getAbsolutePath()).toString();
								break;
							}
						} else {
							LoggingFW.log(40000, this, new StringBuilder(unnamed.h.k("")).append(f.getAbsolutePath()).append(unnamed.h.k("")).toString());
						}
					}
					element.attr("src", updatedPath);
				}
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, new StringBuilder(unnamed.h.k("")).append(original).append(unnamed.h.k("")).append(t.getMessage()).toString());
		}
	}
	
	public HtmlContentRewriter(String html) {
		super(html);
	}

	@Override	
	public void rewriteImageSources(String webUrl) {
		try {
			Elements elements = doc.getElementsByTag(unnamed.h.k(""));
			for (Element element : elements) {
				String src = element.attr("src");
				if(src==null) {
					continue;
				}
				if (src.toLowerCase().startsWith(unnamed.h.k(""))) {
					String srcName = src.substring(4);
					String updatedPath = new StringBuilder(String.valueOf(webUrl)).append(srcName).toString();
					element.attr("src", updatedPath);
				}
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, new StringBuilder(unnamed.h.k("")).append(original).append(unnamed.h.k("")).append(t.getMessage()).toString());
		}
	}

	/**
	 * Deletes every rule that is not a style rule, and every style rule none
	 * of whose selectors starts with an accepted prefix. The remaining style
	 * rules keep only their accepted selectors.
	 * */
	private String filterCssRules(String cssContent, String stripOutTags) throws IOException {

		CSSOMParser parser = new CSSOMParser(new SACParserCSS21());
		parser.setErrorHandler(new CssErrorCollector());
		InputSource source = new InputSource(new StringReader(cssContent));

		// Parse CSS
		CSSStyleSheetImpl styleSheet = (CSSStyleSheetImpl) parser.parseStyleSheet(source, null, "");
		CSSRuleList rules = styleSheet.getCssRules();

		short type;
		SelectorListImpl selectors;
		String text;
		int indexToDelete;
		List<Integer> purgeList = new ArrayList<Integer>();
		for (int ii = 0; ii < rules.getLength(); ii++) {
			type = rules.item(ii).getType();

			if (type == CSSRule.STYLE_RULE) {
				// CSSSelectorList is not exposed, so cast as its implementation
				// class
				selectors = ((SelectorListImpl) ((CSSStyleRuleImpl) rules.item(ii)).getSelectors());

				// Go through selectors in this rule. Keep the ones that start
				// with an accepted prefix
				List<Integer> removeList = new ArrayList<Integer>();
				List<Selector> newSelectorList = new ArrayList<Selector>();
				for (int jj = 0; jj < selectors.getLength(); jj++) {
					text = selectors.item(jj).toString();
					if (text == null) {
						removeList.add(jj);
						continue;
					}
					if (text.startsWith("") || text.startsWith(unnamed.h.k("")) || text.startsWith(unnamed.h.k(""))) {
						newSelectorList.add(selectors.item(jj));
						continue;
					}
					removeList.add(jj);
				}

				// the whole css rule needs to be deleted
				if (removeList.size() == selectors.getLength()) {
					purgeList.add(ii);
					continue;
				}
				//선택된 해당룰(style rule)을 삭제하지 않고 Selectors만 업데이트 한다.
				selectors.setSelectors(newSelectorList);

			} else {
				purgeList.add(ii);
			}
		}
		// a. iteration의 바닥에서 삭제해 참조문제해결 가능하다.
		for (int ii = purgeList.size() - 1; ii >= 0; ii--) {
			indexToDelete = purgeList.get(ii);
			// remove (Deletes) base on rule index
			styleSheet.deleteRule(indexToDelete);
		}

		String newCss = styleSheet.toString();
		return newCss;
	}

}
