package com.velronia.commons.util.net;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.util.CacheRegistry;
import com.velronia.commons.util.TGlob;
import unnamed.StringDecoder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DataCache implements CacheContract {
	private Hashtable<String, NameList> entries = new Hashtable<String, NameList>(997);

	public String getValue(String name) {
		NameList lst = (NameList) entries.get(name);
		if (lst == null) {
			return null;
		}
		return lst.getTitle();
	}

	public List<String> getValues(String name) {
		NameList lst = (NameList) entries.get(name);
		if (lst == null) {
			return null;
		}
		return lst.getLines();
	}

	/** Drops the cached values of the domain and of the names under it. */
	public void removeDomain(String domain) {
		String d = domain.toLowerCase();
		for (String name : new java.util.ArrayList<String>(entries.keySet())) {
			String n = name.toLowerCase();
			if (n.equals(d) || n.endsWith("." + d)) {
				entries.remove(name);
			}
		}
	}

	public void addValue(String name, String value) {
		NameList lst = (NameList) entries.get(name);
		if (lst == null) {
			lst = new NameList(name);
			lst.addLine(value);
			entries.put(name, lst);
		} else {
			lst.addLine(value);
		}
	}

	public String printCachedData() {
		StringBuffer b = new StringBuffer(32768);
		Enumeration lst = entries.elements();
		int cachedEntries = 0;
		int cachedValues = 0;
		while (lst.hasMoreElements()) {
			NameList list = (NameList) lst.nextElement();
			b.append(list.getName()).append(StringDecoder.decode("")).append(list.getTitle()).append(TGlob.LINE_SEP);
			b.append(TGlob.padString("", list.getName().length(), ' ')).append(StringDecoder.decode("")).append(list.getDescription()).append(TGlob.LINE_SEP);
			if (list.getLines() != null) {
				for (int t = 0; t < list.getLines().size(); t++) {
					b.append(TGlob.padString("", list.getName().length(), ' ')).append(StringDecoder.decode(""));
					b.append((list.getLines().get(t)).toString()).append(TGlob.LINE_SEP);
				}
			} else {
				b.append(TGlob.padString("", list.getName().length(), ' ')).append(StringDecoder.decode(""));
			}
			b.append(TGlob.LINE_SEP);

			if (list.getLines() != null) {
				cachedValues += list.getLines().size();
			}
			cachedEntries++;
		}
		b.append(TGlob.LINE_SEP).append(StringDecoder.decode("")).append(TGlob.LINE_SEP).append(StringDecoder.decode("")).append(cachedEntries).append(StringDecoder.decode("")).append(cachedValues);
		return b.toString();
	}

	/****************************************************************************
     *  C A C H E    M A N A G E R   I N T E R F A C E   M E T H O D S
	 ****************************************************************************/
	public boolean isCacheClearable() {
		return true;
	}

	private String creationStack = null;
	public String getCreationStack() {
		if (creationStack == null) {
			return "";
		}
		return creationStack;
	}

	public void trimCache() {
		clearCache();
	}

	public void removeFromCacheManager() {
		CacheRegistry.getInstance().unregister(this);
	}

	public String getDescription(String name) {
		NameList lst = (NameList) entries.get(name);
		if (lst == null) {
			return null;
		}
		return lst.getDescription();
	}

	private static DataCache instance = null;

	public static DataCache getInstance() {
		if (instance == null) {
			instance = new DataCache();
		}
		return instance;
	}

	public String getCacheName() {
		return StringDecoder.decode("");
	}

	public void setValue(String name, String value) {
		NameList lst = (NameList) entries.get(name);
		if (lst == null) {
			lst = new NameList(name);
			lst.setTitle(value);
			entries.put(name, lst);
		} else {
			lst.setTitle(value);
		}
	}

	public void setDescription(String name, String value) {
		NameList lst = (NameList) entries.get(name);
		if (lst == null) {
			lst = new NameList(name);
			lst.setDescription(value);
			entries.put(name, lst);
		} else {
			lst.setDescription(value);
		}
	}

	public String printCachedSize() {
		Enumeration lst = entries.elements();
		int cachedEntries = 0;
		int cachedValues = 0;
		while (lst.hasMoreElements()) {
			NameList list = (NameList) lst.nextElement();
			if (list.getLines() != null) {
				cachedValues += list.getLines().size();
			}
			cachedEntries++;
		}
		return new StringBuilder(StringDecoder.decode("")).append(cachedEntries).append(StringDecoder.decode("")).append(cachedValues).toString();
	}

	public void registerWithCacheManager() {
		creationStack = TGlob.getStackTrace(new Throwable());
		CacheRegistry.getInstance().register(this);
	}

	public void putEntry(NameList entry) {
		entries.put(entry.toString(), entry);
	}

	public int getCacheSize() {
		return entries.size();
	}

	private DataCache() {
		super();
		this.registerWithCacheManager();
	}

	public boolean clearCache() {
		entries.clear();
		entries = new Hashtable<String, NameList>(997);
		return true;
	}
}
