package com.velronia.sradef.handler;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexMatcher;
import com.velronia.sradef.draft.ParsedEntry;
import com.velronia.sradef.draft.RecordHeader;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.SiteManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ModifySiteMenu extends BaseRequestHandler {

	public static final String MENU_START_STRING = "";
	public static final String MENU_SEPERATOR_STRING = "";
	public static final String MENU_END_STRING = "";
	String siteName = "";

	private void setEntryAttributes() {

		String number = request.getParameter("");
		String onmenupage = request.getParameter("");

		ParsedEntry pm;

		if ((pm = findItem(Integer.parseInt(number), onmenupage)) == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return;
		}

		request.setAttribute(StringDecoder.decode(""), pm.getNumber() + "");
		request.setAttribute(StringDecoder.decode(""), pm.getLabel() + "");
		request.setAttribute(StringDecoder.decode(""), pm.getTitle() + "");
	}

	/**
	 * Builds the start marker of a menu section by inserting the
	 * specified prefix into a fixed template
	 * @param s prefix of the menu section
	 * @return the start marker
	 */
	private String quoteRegex(String s) {
		return "".replaceAll(StringDecoder.decode(""), s);
	}

	/**
	 * Writes the stored link of a menu section back into the header of
	 * the site or, if the section is not in the header, into the footer.
	 * Afterwards the user is forwarded back to the menu page.
	 */
	private void updateEntry() {

		boolean a = false; // true when header was change and need to be written back
		boolean b = false; // true when footer was change and need to be written back
		
		String h = SiteManager.getInstance().readHeader(siteName); // the current header
		String f = SiteManager.getInstance().readFooter(siteName); // the current footer
		
		String onmenupage = request.getParameter("");

		RecordHeader rh = findEntry(onmenupage); // find matching entry
		String prefix = quoteRegex(onmenupage); // start marker of the section
		String myPrefix = quoteRegexReplacement(onmenupage); // end marker of the section
		String s = rh.getLink(); // this is the complete string

		// ----------------------------------------------------------
		// The following logic assumes that matching text is well
		// within the header, not spreading across footer.
		// If not, there would be no match. But just in case if there
		// is a match across header and footer blocks, then it would 
		// be caught on if block itself and no other processing will happen
		// ----------------------------------------------------------
		
		if (h.indexOf(prefix) != -1) {
			String regex = StringDecoder.decode("") + prefix + StringDecoder.decode("") + myPrefix
					+ StringDecoder.decode("") + myPrefix;
			String replace = s;
			h = h.replaceAll(regex, replace);
			a = true;
		} else {
			
			if (f.indexOf(prefix) != -1) {

				String regex = StringDecoder.decode("") + prefix + StringDecoder.decode("")
						+ myPrefix + StringDecoder.decode("") + myPrefix;
				String replace = s;
				f = f.replaceAll(regex, replace);

				b = true;
			}
		}

		if (a) {
			SiteManager.getInstance().writeHeader(h, siteName);
		}

		if (b) {
			SiteManager.getInstance().writeFooter(f, siteName);
		}

		forwardToPage();
	}

	/**
	 * Removes an entry from the list of menu entries, writes the menu
	 * back and forwards the user back to the menu page
	 */
	private void removeEntry() {

		int number = Integer.parseInt(request.getParameter(""));

		List<ParsedEntry> list;

		RecordHeader rh = findEntry(request.getParameter(""));

		if ((list = rh.getEntries()) != null) {

			for (int j = 0; j < list.size(); j++) {
				if (list.get(j).getNumber() == number) {
					list.remove(j);
					break;
				}
			}
			saveEntries();
		}

		forwardToPage();
	}

	/**
	 * Adds a new entry to the menu and then the user is forwarded back to the menu page
	 */
	private void addEntry() {

		String onMenuPage = request.getParameter(StringDecoder.decode(""));
		String label = request.getParameter(StringDecoder.decode(""));
		String title = request.getParameter(StringDecoder.decode(""));

		if (label == null || title == null || label.isEmpty()
				|| title.isEmpty()) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		List<ParsedEntry> list = findEntry(onMenuPage).getEntries();

		if (list == null) {
			list = new ArrayList<ParsedEntry>();

		}

		int id = nextId(list);
		list.add(new ParsedEntry(label, title, id));
		saveEntries();
		forwardToPage();
	}

	/**
	 * Forwards the user back to the menu page
	 */
	private void forwardToPage() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	

	/**
	 * Returns the menu sections declared in the template metadata of the site.
	 * @return list of the valid sections, or null if there are none
	 */
	private List<RecordHeader> loadEntries() {

		String meta;
		meta = SiteManager.getInstance().readTemplateMeta(siteName);

		if (meta == null) {
			return null;
		}

		List<RecordHeader> list = new ArrayList<RecordHeader>();

		Tokenizer t = new Tokenizer(meta, "\r\n");

		for (int j = 0; j < t.getTokenCount(); j++) {

			if (t.getToken(j).startsWith(StringDecoder.decode(""))) {
				RecordHeader rh = new RecordHeader(t.getToken(j));

				if (rh.isValid()) {
					list.add(rh);
				}
			}
		}

		if (list.size() > 0) {
			return list;
		} else {
			return null;
		}
	}

	/**
	 * Finds the section of the header of the site, or else of its footer,
	 * that runs from start up to and including stop.
	 * @param start start marker of the section
	 * @param stop end marker of the section
	 * @return the section, or null if it is not found
	 */
	private String findSection(String start, String stop) {
		String s;
		s = SiteManager.getInstance().readHeader(siteName);

		if (s.indexOf(start) == -1) {
			s = SiteManager.getInstance().readFooter(siteName);
		}

		if (s.indexOf(start) == -1) {
			LoggingFW
					.log(30000,
							this,
							StringDecoder.decode("") + siteName
									+ StringDecoder.decode("") + start);
			return null;
		}

		int i = s.indexOf(start);
		int i2 = s.indexOf(stop, i);
		int l = stop.length();

		if (i == -1 || i2 == -1) {
			LoggingFW
					.log(30000,
							this,
							StringDecoder.decode("") + siteName
									+ StringDecoder.decode("") + start + StringDecoder.decode("") + stop);
			return null;
		}

		return s.substring(i, i2 + l);

	}

	/**
	 * Renders the menu section of the specified entry
	 * @param rh entry to render
	 * @return the rendered section, or null if the region cannot be split
	 */
	private String renderEntry(RecordHeader rh) {

		List<ParsedEntry> thisList = rh.getEntries();

		if (thisList == null) {
			return "";
		}

		if (!rh.isActive()) {			
			return renderWithSubstitutions(rh);
		}

		String m = rh.getRegion();

		String sep = rh.getKind();

		String region, regionFooter;
		region = regionFooter = "";

		if (!m.equals("")) {

			try {
				region = m.substring(0, m.indexOf(StringDecoder.decode("")));
				regionFooter = m.substring(m.indexOf(StringDecoder.decode("")) + 18);
			} catch (Exception lint_ex) {
				LoggingFW.log(40000, this, StringDecoder.decode(""), lint_ex);
				return null;
			}
		}

		String s = rh.getPrefix();
		String myPrefix = quoteRegex(s); // start marker of the section
		String myPrefixOriginal = quoteRegexReplacement(s); // end marker of the section

		StringBuilder sb = new StringBuilder();
		sb.append(myPrefix);

		for (int j = 0; j < thisList.size(); j++) {

			if (j > 0) {
				sb.append(sep);
			}

			sb.append(region);

			String name;
			name = (rh.getName() != null && !rh.getName().equals("") ? StringDecoder.decode("") + rh.getName() + "" : "");

			sb.append(StringDecoder.decode("") + thisList.get(j).getTitle() + "" + name + StringDecoder.decode("") + thisList.get(j).getLabel() + StringDecoder.decode(""));

			sb.append(regionFooter);
		}

		sb.append(myPrefixOriginal);

		return sb.toString();
	}

	/**
	 * Return the next id to be assigned to the new menu entry
	 * @param list current entries
	 * @return the number of the last entry plus one, or 1 for an empty list
	 */
	private int nextId(List<ParsedEntry> list) {
		if (list == null) {
			return 1;
		}

		if (list.size() == 0) {
			return 1;
		}

		return list.get(list.size() - 1).getNumber() + 1;
	}

	/**
	 * Builds the end marker of a menu section by inserting the
	 * specified prefix into a fixed template
	 * @param s prefix of the menu section
	 * @return the end marker
	 */
	private String quoteRegexReplacement(String s) {
		return "".replaceAll(StringDecoder.decode(""), s);
	}

	/**
	 * Finds the section of every menu entry in the header or footer of the
	 * site and stores the entries in the user's session. Entries whose
	 * section is not found are dropped.
	 * @return false when no entry could be loaded
	 */
	private boolean loadEntriesIntoSession() {

		String s = SiteManager.getInstance().readTemplateMeta(siteName);

		if (s == null) {
			LoggingFW.log(30000, this,
					StringDecoder.decode("") + siteName);
			return false;
		}

		List<RecordHeader> list = loadEntries();

		if (list == null) {
			LoggingFW.log(30000, this,
					StringDecoder.decode("") + siteName);
			return false;
		}

		// if there are more than one onMenuPage, then the entires for all
		// those pages must be extracted and stored in the RecordHeader

		for (int j = list.size() - 1; j >= 0; j--) {

			// STEP 1.  Get the onMenuPage portion of the header
			
			RecordHeader rh = list.get(j);

			String prefix = rh.getPrefix();
			String prefixEnclosed = quoteRegex(prefix);
			String prefixEnclosedReplacement = quoteRegexReplacement(prefix);
			String regEx = findSection(prefixEnclosed, prefixEnclosedReplacement);

			if (regEx != null) {

				rh.setLink(regEx);
				List<ParsedEntry> listParsedEntry = extractParams(rh);
				rh.setEntries(listParsedEntry);

			} else {
				list.remove(j); // remove the entry so that it does not get
								// processed

				LoggingFW.log(
						30000,
						this,
						StringDecoder.decode("") + siteName
								+ StringDecoder.decode("") + prefix);
			}
		}

		if (list.size() == 0) {
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));
			return false;
		}

		request.getSession(true).setAttribute(StringDecoder.decode(""), list);
		return true;
	}

	private void editEntry() {

		String onMenuPage = request.getParameter(StringDecoder.decode(""));
		String label = request.getParameter(StringDecoder.decode(""));
		String title = request.getParameter(StringDecoder.decode(""));

		int number = Integer.parseInt(request.getParameter(""));

		if (label == null || title == null || label.isEmpty()
				|| title.isEmpty()) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		List<ParsedEntry> list = findEntry(onMenuPage).getEntries();

		for (int j = 0; j < list.size(); j++) {
			if (list.get(j).getNumber() == number) {
				list.get(j).setLabel(label);
				list.get(j).setTitle(title);
			}
		}
		saveEntries();
		forwardToPage();
	}

	/**
	 * Puts the entries from the user's session back into the header or
	 * footer of the site. This is the point where changes are persisted.
	 */
	@SuppressWarnings("unchecked")
	private void saveEntries() {

		boolean a = false; // true when header was change and need to be
							// written back
		boolean b = false; // true when footer was change and need to be
							// written back

		String h = SiteManager.getInstance().readHeader(siteName); // the current header
		String f = SiteManager.getInstance().readFooter(siteName); // the current footer
		
		String myEntries = StringDecoder.decode("");

		List<RecordHeader> list = (ArrayList<RecordHeader>) request
				.getSession().getAttribute(myEntries);

		for (int j = list.size() - 1; j >= 0; j--) {

			RecordHeader rh = list.get(j);

			String sourceX = rh.getPrefix();
			String source = quoteRegex(sourceX);
			String target = quoteRegexReplacement(sourceX);

			String s = renderEntry(rh);

			if (s != null) {
				if (h.indexOf(source) != -1) {
					String regex = StringDecoder.decode("") + source + StringDecoder.decode("") + target + StringDecoder.decode("")
							+ target;
					String replace = s;
					h = h.replaceAll(regex, replace);
					a = true;
				} else if (f.indexOf(source) != -1) {
					String regex = StringDecoder.decode("") + source + StringDecoder.decode("") + target + StringDecoder.decode("")
							+ target;
					String replace = s;
					f = f.replaceAll(regex, replace);
					b = true;
				}
			}
		}

		if (a) {
			SiteManager.getInstance().writeHeader(h, siteName);
		}

		if (b) {
			SiteManager.getInstance().writeFooter(f, siteName);
		}	

	}

	@Override
	public boolean handle() {
		
		siteName = SiteManager.getInstance().getSiteName(request);		
		if (SiteManager.getInstance().isDefaultSite2(request)) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		String action = request.getParameter(StringDecoder.decode("")); // action name

		if (!hasSession() || action == null) {

			if (!loadEntriesIntoSession()) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				forwardToPage();
			}

		} else {

			if (action.equals(StringDecoder.decode(""))) {
				showPageOptions();
			} else if (action.equals(StringDecoder.decode(""))) {
				setEntryAttributes();
				showPageOptions();
			} else if (action.equals(StringDecoder.decode(""))) {
				removeEntry();
			} else if (action.equals(StringDecoder.decode(""))) {
				addEntry();
			} else if (action.equals(StringDecoder.decode(""))) {
				editEntry();
			} else if (action.equals(StringDecoder.decode(""))) {
				updateEntry();
			} else if (action.equals(StringDecoder.decode(""))) {
				moveItem();
			} else if (action.equals(StringDecoder.decode(""))) {
				forwardToPage();
			} 

		}

		return true;
	}

	private boolean hasSession() {

		if (request.getSession(true).getAttribute(StringDecoder.decode("")) == null) {
			return false;
		}

		return true;
	}

	/**
	 * Takes the default menu entry without substitutions and replaces all the
	 * variable substitution characters with real values
	 * @param rh entry to render
	 * @return the link of the entry with all matches replaced
	 */
	private String renderWithSubstitutions(RecordHeader rh) {

		String regEx = rh.getLink();
		List<RegexMatch> matches = new ArrayList<RegexMatch>();
		RegexMatcher.findMatches(regEx, StringDecoder.decode(""), matches);

		for (int j = 0; j < matches.size(); j++) {
			String match = matches.get(j).getText();
			String name = (rh.getName() != null && !rh.getName().equals("") ? StringDecoder.decode("") + rh.getName() + "" : "");
			String replace = StringDecoder.decode("") + rh.getEntries().get(j).getTitle() + "" + name + StringDecoder.decode("") + rh.getEntries().get(j).getLabel() + StringDecoder.decode("");
			regEx = regEx.replaceFirst(match, replace);
		}

		return regEx;
	}

	/**
	 * Searches the entries stored in the session for the one whose prefix
	 * equals the specified value. There can be only one such entry.
	 * @param enclosingRE prefix to look for
	 * @return the matching entry, or null if there is none
	 */
	@SuppressWarnings("unchecked")
	private RecordHeader findEntry(String enclosingRE) { // find the proper
															// entyType using
															// the enclosingRE

		// Initialization
		List<RecordHeader> list = (ArrayList<RecordHeader>) request.getSession(
				true).getAttribute(StringDecoder.decode(""));
		RecordHeader rh;

		// Find the matching entry based on the enclosingRE
		for (int j = 0; j < list.size(); j++) {
			if (list.get(j).getPrefix().equals(enclosingRE)) {
				rh = list.get(j);
				return rh;
			}
		}

		return null;
	}

	/**
	 * Transforms the link stored in rh into a list of ParsedEntry. The link
	 * is searched with the code of the entry, or with a default pattern when
	 * the code is empty.
	 * @param rh entry to parse
	 * @return the parsed entries
	 */
	private List<ParsedEntry> extractParams(RecordHeader rh) {

		String code = rh.getCode();
		List<RegexMatch> rml = new ArrayList<RegexMatch>();
		List<ParsedEntry> list = new ArrayList<ParsedEntry>();

		if (code.equals("")) { // when code is empty
			RegexMatcher.findMatches(rh.getLink(), StringDecoder.decode(""), rml);

		} else {
			RegexMatcher.findMatches(rh.getLink(), code, rml);
		}

		for (int j = 0; j < rml.size(); j++) {

			String s = rml.get(j).getText();
			if (s.indexOf(StringDecoder.decode("")) != -1) {
				s = s.substring(s.indexOf(StringDecoder.decode("")),
						s.indexOf(StringDecoder.decode("")) + 4);
				list.add(new ParsedEntry(j, s));
			}
		}

		return list;

	}

	/**
	 * Find the Entry in the menu
	 * @param id number of the entry
	 * @param onMenuPage prefix of the menu section
	 * @return the entry, or null if it is not found
	 */
	private ParsedEntry findItem(int id, String onMenuPage) {

		RecordHeader rh = findEntry(onMenuPage);

		if (rh == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("")
					+ onMenuPage + StringDecoder.decode("") + siteName);
			return null;
		}

		List<ParsedEntry> list = rh.getEntries();

		if (list == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + onMenuPage
					+ StringDecoder.decode("") + siteName);
			return null;
		}

		for (int j = 0; j < list.size(); j++) {

			if (list.get(j).getNumber() == id) {
				return list.get(j);
			}
		}

		return null;

	}
	

	private void moveItem() {

		String onMenuPage = request.getParameter("");
		int number = Integer.parseInt(request.getParameter(""));
		String UpDown = request.getParameter(StringDecoder.decode("")); // direction of the move
		
		RecordHeader rh = findEntry(onMenuPage); // list of all the entries
		List<ParsedEntry> list = rh.getEntries();

		if (list.size() == 0 || list.size() == 1) {
			return;
		}

		// Iterate and see which one is true. When true find the one UP or DOWN
		// and swap
		for (int j = 0; j < list.size(); j++) {
			if (list.get(j).getNumber() == number) {

				if (UpDown.equals(StringDecoder.decode(""))) {
					ParsedEntry pm = list.get(j - 1);
					list.set(j - 1, list.get(j));
					list.set(j, pm);
				} else {
					ParsedEntry pm = list.get(j + 1);
					list.set(j + 1, list.get(j));
					list.set(j, pm);
				}
				break;
			}
		}

		saveEntries();
		forwardToPage();
	}

	private void showPageOptions() {
		StringBuffer sb = new StringBuffer();

		String site = SiteManager.getInstance().getSiteName(request);
		sb.append(StringDecoder.decode(""));
		fillPageOptions(site, sb, 0, 3, true);
		request.setAttribute(StringDecoder.decode(""), sb.toString());
		dispatchToJsp(StringDecoder.decode(""));
	}

}
