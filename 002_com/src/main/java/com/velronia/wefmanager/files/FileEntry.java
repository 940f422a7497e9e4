/*
 * Models one named entry, such as a user or folder, with its description, storage path, size, time
 * text and a list of FileLink permissions on shared folders. Several answers come from shared
 * singletons keyed by the entry's name rather than from fields: UserFlags holds its flags and
 * timestamps, and CacheManager holds its cache record. Access checks and HTML rendering combine
 * each link with a shared-folder lookup in LicenseCatalog. Size and time work as a pair: the
 * parsed time text decides whether the stored size is shown, refreshed or compared.
 */
package com.velronia.wefmanager.files;

import com.velronia.cache.CacheManager;
import com.velronia.cache.CacheRecord;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.sradef.access.AccessType;
import com.velronia.sradef.settings.CacheState;
import com.velronia.util.BitMath;
import com.velronia.util.FileChecksum;
import com.velronia.util.FileUtils;
import com.velronia.wefmanager.branding.LicenseLimits;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class FileEntry implements Comparable<FileEntry> {

	/**
	 * KIND_ROOT and KIND_DIRECTORY share the value 1, so a kind check against either matches the
	 * same entries.
	 */
	public static final int KIND_FILE = 0;
	public static final int KIND_ROOT = 1;
	public static final int KIND_DIRECTORY = 1;
	public static final int KIND_LINK = 2;

	/** What is the name of this item? */
	private String name;

	private String description;

	/**
	 * Holds at most one link per key as long as links are added only through setLink, which
	 * updates a matching key in place.
	 */
	private List<FileLink> links = new ArrayList<FileLink>();

	private boolean flagged;

	/** What is the alternative name of this item? */
	private String alias;

	/**
	 * Parsed again on every call to getTimeMillis; when it parses to -1, getSize, getSizeLabel and
	 * getTimeTextOrEmpty hide the size or text.
	 */
	private String timeText;

	/**
	 * -2 is the initial value and the value dispose restores; refreshSize sets -1 when the time is
	 * not positive.
	 */
	private long size = -2L;

	/* One of the KIND_ constants */
	private int kind;

	private boolean readOnly;

	/** Path to the local storage where this is stored */
	private String path;

	private int score = 0;

	public int getKind() {
		return kind;
	}

	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * A null or blank word matches every entry; otherwise it is a case-insensitive substring test
	 * on name, then on description. For example, "ab" matches the name "Tab". The name must be
	 * non-null here, because it is lowercased without a check.
	 */
	public boolean matches(String word) {
		if (word == null || word.trim().length() == 0) {
			return true;
		}

		// The word is not trimmed, so " ab" searches with its leading space.
		word = word.toLowerCase();
		if (name.toLowerCase().indexOf(word) >= 0) {
			return true;
		}

		if (description != null && description.toLowerCase().indexOf(word) >= 0) {
			return true;
		}

		return false;
	}

	public void setTimeText(String text) {
		this.timeText = text;
	}

	/**
	 * A cache record whose expiry is still in the future reports WAITING whatever its state. After
	 * expiry, DONE, READY and ERROR map to the same statuses and any other state gives NONE.
	 */
	public EntryStatus getStatus() {
		CacheRecord cr = CacheManager.getInstance().getRecord(name);

		if (cr == null) {
			return EntryStatus.NONE;
		}

		long base = cr.getExpiryTime();

		if (base > System.currentTimeMillis()) {
			return EntryStatus.WAITING;
		}

		if (cr.getState() == CacheState.DONE) {
			return EntryStatus.DONE;
		}
		if (cr.getState() == CacheState.READY) {
			return EntryStatus.READY;
		}
		if (cr.getState() == CacheState.ERROR) {
			return EntryStatus.ERROR;
		}

		return EntryStatus.NONE;
	}

	/**
	 * Does the specified key have access to this entry?
	 */
	public boolean hasAccess(String key, AccessType at) {

		// Removes the trailing marker so that a key with it compares equal to the same key without
		// it.
		if (key.endsWith(StringDecoder.decode(""))) {
			key = FileUtils.dropLast(key, 1);
		}

		// An empty key grants any access type without looking at links.
		if (key.equals("")) {
			return true;
		}

		for (FileLink fl : getLinks()) {

			if (!fl.getKey().equals(key)) {
				continue;
			}

			// A null result is not an error; the loop falls through to this link's own flag bits.
			FileInfo fi = LicenseCatalog.getInstance().findSharedFolderByName(fl.getKey());

			if (fi != null && fi.isWritable()) {
				return true;
			}

			/** Take the specific permission specified by the user */
			int f = fl.getFlags();
			if (at == AccessType.READ
					&& BitMath.containsInt(f, 16)) {
				return true;
			}

			if (at == AccessType.LIST
					&& BitMath.containsInt(f, 32)) {
				return true;
			}

			if (at == AccessType.VISIBLE
					&& BitMath.containsInt(f, 4)) {
				return true;
			}

			if (at == AccessType.ENABLE
					&& BitMath.containsInt(f, 1)) {
				return true;
			}

			if (at == AccessType.WRITE
					&& BitMath.containsInt(f, 2)) {
				return true;
			}

			if (at == AccessType.SHARED
					&& BitMath.containsInt(f, 64)) {
				return true;
			}
		}

		// Also reached when there are no links or no link key matches.
		return false;
	}

	/**
	 * Returns -2 while the size has not been computed.
	 */
	public long getSize() {
		if (this.getTimeMillis() == -1) {
			return -1;
		}

		return this.size;
	}

	public int getScore() {
		return score;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * Always false below license level 3. Otherwise it needs positive time and size: time 1000
	 * with size 1500 gives true, and size 0 gives false.
	 */
	public boolean isOutdated() {

		LicenseLimits ll = LicenseLimits.getInstance();

		if (ll.getLevel() < 3) {
			return false;
		}

		long ti = this.getTimeMillis();

		if (ti > 0 && this.size > 0) {
			return this.size > ti ? true : false;
		} else {
			return false;
		}
	}

	public String getTimeText() {
		return this.timeText;
	}

	/**
	 * Uses case-sensitive String ordering by name; a null name on either side throws.
	 */
	@Override
	public int compareTo(FileEntry de2) {
		/** Sort by name */
		return this.name.compareTo(de2.name);
	}

	/**
	 * Timestamps 0 and 1 are markers with fixed texts; any other value is formatted as a time.
	 */
	public String getAgeText() {
		long ts = getTimestamp();

		if (ts == 0) {
			return StringDecoder.decode("");
		} else if (ts == 1) {
			return StringDecoder.decode("");
		} else {
			return FileUtils.formatTime(ts);
		}

	}

	/**
	 * With a non-positive time, no file is read and the size becomes -1. Otherwise the
	 * FileChecksum result for the file, with no filter, is stored as the size, or 0 when there is
	 * no file.
	 */
	public void refreshSize() {

		if (this.getTimeMillis() <= 0) {
			this.size = -1;
			return;
		}

		File f1 = getFile();
		if (f1 != null && f1.exists()) {
			this.size = FileChecksum.checksum(f1, (FilenameFilter) null);
		} else {
			this.size = 0;
		}
	}

	public boolean isArchived() {
		return this.archived;
	}

	/**
	 * Returns a new File on each call, and null for a blank path or a path that does not exist.
	 */
	public File getFile() {
		if (path == null || path.trim().length() == 0)
			return null;

		File f1 = new File(path);
		if (f1.exists() == false) {
			return null;
		} else {
			return f1;
		}
	}

	/**
	 * Builds one block per link, addressed by its list index i and the entry name, so requests
	 * refer to a link by position. Each block holds a label cell, eight toggles and a closing
	 * cell. An empty links list yields a single fixed fragment instead.
	 */
	public String buildHtml(HttpServletResponse response) {

		StringBuffer sb = new StringBuffer();
		/** First.. for Links column */
		if (links.size() != 0) {
			
			for (int i = 0; i < links.size(); i++) {
	
				String my;
				
				// encodeURL lets the servlet container add session data to the URL when it needs
				// to.
				String baseUrl = StringDecoder.decode("")+ response.encodeURL(StringDecoder.decode(""));
	
				String localUrl = "" + baseUrl
						+ StringDecoder.decode("") + i + StringDecoder.decode("") + name + StringDecoder.decode("");
	
				// Catching Throwable also covers a null folder from the lookup, so the row still
				// renders with the fallback root text.
				try {
					String key = this.links.get(i).getKey();
					FileInfo fi = LicenseCatalog.getInstance().findSharedFolderByName(key);
					my = fi.getRoot();
				} catch (Throwable th) {
					my = StringDecoder.decode("");
				}
	
				sb.append(StringDecoder.decode("") + my + StringDecoder.decode("")
						+ links.get(i).getDisplayName() + StringDecoder.decode(""));
				sb.append(StringDecoder.decode(""));
	
				// Each toggle pairs the same URL with one of two fixed fragments chosen by the
				// link's current state. The order is selected, visible, writable, locked, enabled,
				// readable, shared, favorite.
				if (links.get(i).isSelected()) {
					sb.append(localUrl + StringDecoder.decode("") + StringDecoder.decode(""));
				} else {
					sb.append(localUrl + StringDecoder.decode("") + StringDecoder.decode(""));
				}
	
				String link1 = "" + baseUrl + StringDecoder.decode("") + i
						+ StringDecoder.decode("") + name + StringDecoder.decode("");
				if (links.get(i).isVisible()) {
					sb.append(link1 + StringDecoder.decode("") + StringDecoder.decode(""));
				} else {
					sb.append(link1 + StringDecoder.decode("") + StringDecoder.decode(""));
				}
	
				String link2 = "" + baseUrl + StringDecoder.decode("") + i
						+ StringDecoder.decode("") + name + StringDecoder.decode("");
				if (links.get(i).isWritable()) {
					sb.append(link2 + StringDecoder.decode("") + StringDecoder.decode(""));
				} else {
					sb.append(link2 + StringDecoder.decode("") + StringDecoder.decode(""));
				}
	
				String link3 = "" + baseUrl + StringDecoder.decode("") + i
						+ StringDecoder.decode("") + name + StringDecoder.decode("");
				if (links.get(i).isLocked()) {
					sb.append(link3 + StringDecoder.decode("") + StringDecoder.decode(""));
				} else {
					sb.append(link3 + StringDecoder.decode("") + StringDecoder.decode(""));
				}
	
				String link4 = "" + baseUrl + StringDecoder.decode("") + i
						+ StringDecoder.decode("") + name + StringDecoder.decode("");
				if (links.get(i).isEnabled()) {
					sb.append(link4 + StringDecoder.decode("") + StringDecoder.decode(""));
				} else {
					sb.append(link4 + StringDecoder.decode("") + StringDecoder.decode(""));
				}
	
				String link6 = "" + baseUrl + StringDecoder.decode("") + i
						+ StringDecoder.decode("") + name + StringDecoder.decode("");
				if (links.get(i).isReadable()) {
					sb.append(link6 + StringDecoder.decode("") + StringDecoder.decode(""));
				} else {
					sb.append(link6 + StringDecoder.decode("") + StringDecoder.decode(""));
				}
	
				String link7 = "" + baseUrl + StringDecoder.decode("") + i
						+ StringDecoder.decode("") + name + StringDecoder.decode("");
				if (links.get(i).isShared()) {
					sb.append(link7 + StringDecoder.decode("") + StringDecoder.decode(""));
				} else {
					sb.append(link7 + StringDecoder.decode("") + StringDecoder.decode(""));
				}
	
				String link8 = "" + baseUrl + StringDecoder.decode("") + i
						+ StringDecoder.decode("") + name + StringDecoder.decode("");
	
				if (links.get(i).isFavorite()) {
					sb.append(link8 + StringDecoder.decode("") + StringDecoder.decode(""));
				} else {
					sb.append(link8 + StringDecoder.decode("") + StringDecoder.decode(""));
				}
	
				sb
						.append(StringDecoder.decode("") + baseUrl + StringDecoder.decode("") + i
								+ StringDecoder.decode("") + name + StringDecoder.decode("") + links.get(i).getDisplayName()
								+ StringDecoder.decode("") + name + StringDecoder.decode("")
								+ StringDecoder.decode("") + StringDecoder.decode(""));
				sb.append(StringDecoder.decode(""));
	
				
				sb.append(StringDecoder.decode(""));
			}// End For Loop
		}
		else {
			
			sb.append(StringDecoder.decode(""));
		}
		
		
		return sb.toString();
	}

	/**
	 * Returns 2 when the entry is older than the configured number of days,
	 * -1 when its timestamp is 1, otherwise 0 or 1.
	 */
	public int getAgeState() {

		// The day threshold comes from a system property, with 182 passed as the fallback to
		// parseIntOrDefault.
		int olderThan = FileUtils.parseIntOrDefault(System.getProperty("",
				StringDecoder.decode("")), 182);
		// The long literal keeps this product from overflowing: 182 days is 15,724,800,000 ms
		// before now.
		long old = System.currentTimeMillis() - 86400000L * olderThan;
		long ts = getTimestamp();

		if (ts == 0) {
			// Timestamp 0 uses the UserFlags creation time instead and yields 2 or 0.
			return UserFlags.getInstance().getCreationTime() < old ? 2 : 0;
		} else if (ts == 1) {
			return -1;
		} else {
			return ts < old ? 2 : 1;
		}

	}

	/**
	 * The parameters map as v visible, w writable, s selected, l locked, k enabled, r readable, sh
	 * shared and fav favorite. Every call overwrites all eight settings and sets the label to this
	 * entry's name.
	 */
	public void setLink(FileInfo fi, boolean v, boolean w, boolean s, boolean l,
			boolean k, boolean r, boolean sh, boolean fav) {

		FileLink ff = null;

		for (int i = 0; i < links.size(); i++) {
			if (links.get(i).getKey().equals(fi.resolveKey())) {
				ff = links.get(i);
				break;
			}
		}

		// A key with no link yet gets a new one appended, so the link's index in later buildHtml
		// output is its position in this list.
		if (ff == null) {
			ff = new FileLink();
			links.add(ff);
		}

		ff.setSelected(s);
		ff.setLocked(l);
		ff.setEnabled(k);
		ff.setReadable(r);
		ff.setVisible(v);
		ff.setShared(sh);
		ff.setWritable(w);
		ff.setFavorite(fav);
		ff.setKey(fi.resolveKey());
		ff.setLabel(name);
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * NONE maps to 0, WAITING to -1, and DONE, READY and ERROR to 1.
	 */
	public int getStatusValue() {
		EntryStatus er = getStatus();

		if (er == EntryStatus.NONE) {
			return 0;
		} else if (er == EntryStatus.WAITING) {
			return -1;
		} else {
			return 1; // Done, ready, and something else
		}
	}

	private boolean archived;

	public String getName() {
		return name;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A size or time of -1 gives one fixed text and size -2 gives another. Otherwise the size is
	 * formatted, and wrapped in extra text when it exceeds the time, as in isOutdated but without
	 * the license or positivity checks.
	 */
	public String getSizeLabel() {

		long ti = this.getTimeMillis();

		if (size == -1 || ti == -1) {
			return StringDecoder.decode("");
		} else if (size == -2) {
			return StringDecoder.decode("");
		} else {
			if (size > ti) {
				return StringDecoder.decode("")
						+ FileUtils.formatDuration(size)
						+ StringDecoder.decode("");
			} else {
				return FileUtils.formatDuration(size);
			}
		}
	}

	/**
	 * Because getAlias may first copy an email-valid name into a blank alias, such an entry
	 * returns true.
	 */
	public boolean isAliasOfName() {
		String a = this.getAlias();
		if (a == null) {
			return false;
		}

		if (!ContentTypeParser.isValidEmailAddress(a)) {
			return false;
		}

		return a.equalsIgnoreCase(this.name);
	}

	/**
	 * Flags are stored under the entry name, so entries with the same name share them.
	 */
	public void setFlag(long flag, boolean value) {
		UserFlags.getInstance().setFlag(this.name, flag, value);
	}

	public boolean isMarked(long flag) {
		return UserFlags.getInstance().hasFlag(this.name, 1L);
	}

	/** Whether the user is enabled: the first of the user's flags (UserFlags), which SettingsServlet2 sets. */
	public boolean isEnabled() {
		return isMarked(ENABLED_FLAG);
	}

	public void setEnabled(boolean enabled) {
		setFlag(ENABLED_FLAG, enabled);
	}

	/**
	 * The bit that isEnabled and setEnabled pass to UserFlags.
	 */
	private static final long ENABLED_FLAG = 1L;

	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * Returns the raw text, which may be null, unless it parses to -1.
	 */
	public String getTimeTextOrEmpty() {

		long ti = this.getTimeMillis();
		if (ti == -1) {
			return "";
		}

		return timeText;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * A non-empty description wins; a null name gives "". Otherwise KIND_LINK entries get a fixed
	 * text and every other kind gets "".
	 */
	public String getDisplayDescription() {
		if (description != null && description.length() > 0) {
			return description;
		} else if (name == null) {
			return "";
		} else {

			if (kind == KIND_LINK) {
				return StringDecoder.decode("");
			} else {
				return "";
			}
		}
	}

	private String email;

	private int access;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/** The user's level in the user store. */
	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	/** Drops what the entry keeps cached (its home folder's size). */
	public void dispose() {
		this.size = -2L;
	}

	public FileEntry() {
	}

	/**
	 * The getter has a side effect: a blank alias is replaced by the name when the name passes the
	 * email check, and setAlias can later override it.
	 */
	public String getAlias() {

		if ((this.alias == null || this.alias.trim().length() == 0)
				&& ContentTypeParser.isValidEmailAddress(this.name)) {
			this.alias = this.name;
		}

		return alias;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	/**
	 * Returns null for a blank path; otherwise a writable, visible FileInfo rooted at the path,
	 * with an empty key and name.
	 */
	public FileInfo toFileInfo() {

		FileInfo fi = new FileInfo();
		if (this.path == null || this.path.trim().length() == 0) {
			return null;
		}

		fi.setTimestamp(172800000000L);
		fi.setRoot(this.path);
		fi.setKey("");
		fi.setWritable(true);
		fi.setVisible(true);
		fi.setName("");

		return fi;
	}

	/**
	 * Returns the live list, so changes made by callers change this entry.
	 */
	public List<FileLink> getLinks() {
		return links;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public String getPath() {
		return path;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Values 0 and 1 are markers that getAgeText and getAgeState treat apart from real times.
	 */
	public long getTimestamp() {
		return UserFlags.getInstance().getTimestamp(this.name);
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public String getDescription() {
		return description;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public long getTimeMillis() {
		return FileUtils.parseDuration(timeText);
	}
}
