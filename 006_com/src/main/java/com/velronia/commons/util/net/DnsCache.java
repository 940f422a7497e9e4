/*
 * Keeps one process-wide table of CacheEntry objects keyed by host, reached through getInstance.
 * The setters create an entry the first time a host is used. The FileTransferControl methods
 * expose and manage this table. getSource and getStatus summarise it, getPriority returns its
 * size, isRunning and resume empty it, and pause and cancel register it with ListenerRegistry or
 * unregister it. The constructor calls pause, so the instance is registered as soon as it exists.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.callback.FileTransferControl;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ListenerRegistry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DnsCache implements FileTransferControl {
	/**
	 * Call stack recorded by the last pause call, which getTarget returns.
	 */
	private String trace;
	private static DnsCache instance = null;

	private Hashtable<String, CacheEntry> entries;
	
	private DnsCache(){
		entries = new Hashtable<String, CacheEntry>(997);

		// Record the creation trace and register this cache
		pause();
	}
	
	
	public static DnsCache getInstance(){
		if( instance == null ){
			instance = new DnsCache();
		}
		return instance;
	}
	
	public String getText(String host){
		CacheEntry e = entries.get(host);
		if( e == null ){
			return null;
		}
		return e.getText();
	}

	/**
	 * Creates the entry on first use, so setting text for an unknown host adds a host with a null
	 * type and no values.
	 */
	public void setText(String host, String text){
		CacheEntry e = entries.get(host);
		if( e == null ){
			e = new CacheEntry(host);
			e.setText(text);
			entries.put(host, e);
		}else{
			e.setText(text);
		}
	}

	public String getType(String host){
		CacheEntry e = entries.get(host);
		if( e == null ){
			return null;
		}
		return e.getType();
	}

	public void setType(String host, String type){
		CacheEntry e = entries.get(host);
		if( e == null ){
			e = new CacheEntry(host);
			e.setType(type);
			entries.put(host, e);
		}else{
			e.setType(type);
		}
	}

	public void addValue(String host, String value){
		CacheEntry e = entries.get(host);
		if( e == null ){
			e = new CacheEntry(host);
			e.addValue(value);
			entries.put(host, e);
		}else{
			e.addValue(value);
		}
	}

	public List<String> getValues(String host){
		CacheEntry e = entries.get(host);
		if( e == null ){
			return null;
		}
		return e.getValues();
	}

	@Override
	public String getSource() {
		// Counts hosts and the values under them. Hosts without values add nothing, because
		// getValues returns null for an empty list; for example, hosts holding 3 and 0 values give
		// 2 rows and 3 children.
		Enumeration<CacheEntry> elements = entries.elements();
		CacheEntry entry;
		int rows = 0;
		int children = 0;
		for( ;elements.hasMoreElements(); ){
			entry = elements.nextElement();
			if( entry.getValues() != null ) {
				children += entry.getValues().size();
			}
			rows++;
		}
		return unnamed.I.d("") + rows + unnamed.I.d("") + children;
	}


	@Override
	public String getName3() {
		return unnamed.I.d("");
	}


	@Override
	public String getTarget() {
		if( trace == null ) {
			return "";
		}
		return trace;
	}


	@Override
	public int getPriority() {
		return entries.size();
	}


	/**
	 * Empties the cache by replacing the table and always returns true; resume depends on this.
	 */
	@Override
	public boolean isRunning() {
		entries.clear();
		entries = new Hashtable<String, CacheEntry>(997);
		return true;
	}


	@Override
	public void cancel() {
		ListenerRegistry.getInstance().unregister(this);		
	}


	@Override
	public void pause() {
		trace = FileUtils.getStackTrace(new Throwable() );
		ListenerRegistry.getInstance().register(this);
	}
	/**
	 * Stores the entry under its toString, which is its host, replacing any existing entry for
	 * that host.
	 */
	public void put(CacheEntry entry) {
		entries.put(entry.toString(), entry);		
	}

	@Override
	public void resume() {
		isRunning();		
	}

	@Override
	public String getStatus() {
		StringBuffer sb = new StringBuffer( 32768 );
		Enumeration<CacheEntry> elements = entries.elements();
		CacheEntry entry;
		int entries = 0;
		int children = 0;
		int len = 0;
		for( ;elements.hasMoreElements(); ){
			entry = elements.nextElement();
			sb.append( entry.getHost() ).append( unnamed.I.d("") ).append( entry.getType()).append( FileUtils.LINE_SEPARATOR );
			len = entry.getHost().length();
			sb.append( FileUtils.pad("", len, ' ' ) ).append( unnamed.I.d("") ).append( entry.getText()).append( FileUtils.LINE_SEPARATOR );
			if( entry.getValues() != null ){
				for(int i = 0; i < entry.getValues().size(); i++ ){
					sb.append( FileUtils.pad("", len, ' ') ).append( unnamed.I.d("")).append( entry.getValues().get(i).toString() ).append( FileUtils.LINE_SEPARATOR );
				}
			}else{
				sb.append( FileUtils.pad("", len, ' ') ).append( unnamed.I.d("") );
			}
			sb.append(FileUtils.LINE_SEPARATOR);
			
			if( entry.getValues() != null ) {
				children += entry.getValues().size();
			}
			entries++;
		}
		sb.append( FileUtils.LINE_SEPARATOR ).append( unnamed.I.d("")).append( FileUtils.LINE_SEPARATOR ).append( unnamed.I.d("") + entries + unnamed.I.d("") + children );
		return sb.toString();
	}

	@Override
	public boolean isPaused() {
		return true;
	}
}
