package com.velronia.commons.t.x;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Records the progress of named entries, either for a single current entry or per entry in detailed mode.
 */
public class HitCounter {
	private String label;
	private int total;
	private int completed;
	private int covered;  // progress of the current entry in simple mode
	private int changes; // counts how often the recorded entry name changed
	
	private int passes;
	private Hashtable<String, Entry> entries;
	private String currentName; // Used to remember the name of the previous entry used to record the status in simple mode
	private boolean finished=false;
	private boolean detailed = false;
	
	private static HitCounter instance = null;

	private HitCounter() {
		entries = new Hashtable<String, Entry>(5);
		reset();
	}

	public static HitCounter getInstance() {
		if (instance == null) {
			instance = new HitCounter();
		}
		return instance;
	}

	public String getLabel() {
		return label;
	}

	public String getCurrentName() {
		return currentName;
	}
	
	public synchronized void setLabel(String label) {
		this.label = label;
	}

	public void markFinished() {
		this.finished = true;
	}
	
	public int getChanges() {
		return changes;
	}
	
	public float getPercent(String name) {
		if (detailed) {
			Entry f = entries.get(name);
			if (f == null) {
				return -1f;
			}
			return (float)f.covered/(float)f.total*100;
		} else {
			if (covered > 0 && total > 0) {
				return (float)covered/(float)total*100;
			} else {
				return 0f;
			}
		}
	}
	
	public int getTotal() {
		return total;
	}

	public int getCompleted() {
		return completed;
	}

	public int getPasses() {
		return passes;
	}

	public int getCovered() {
		return covered;
	}

	public synchronized void recordPass() {
		passes++;
	}

	/**
	 * Clears the recorded state; in detailed mode only the entries are cleared.
	 */
	public void reset() {
		if (detailed) {
			entries = new Hashtable<String, Entry>(5);
		} else {
			finished = false;
			currentName = "";
			covered = -1;
			total = -1;
			changes = 0;
			passes = 0;
		}
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	public List<String> getEntryNames() {
		if (detailed) {
			Enumeration<String> it = entries.keys();
			List<String> ns = new ArrayList<String>(entries.size());
			while (it.hasMoreElements()) {
				ns.add((String)it.nextElement());
			}
			return ns;
		}
		return null;
	}
	
	public void removeEntry(String name) {
		if (entries.get(name) != null) {
			entries.remove(name);
		}
		if (!detailed) {
			covered = total;
		}
		completed++;
	}
	
	public void recordEntry(String name, int covered, int total) {
		if (!name.equals(currentName)) {
			changes++;
		}
		
		if (detailed) {    // Detailed recording
			Entry f = entries.get(name);
			if (f == null) {
				f = new Entry();
				f.name = name;
				f.total = total;
				entries.put(name, f);
			}
			f.covered = covered;
		} else {           // Single purpose recording 
			currentName = name;
			this.covered = covered;
			this.total = total;
		}
	}
	
	
	public boolean isFinished() {
		return finished;
	}

	public String formatPercent(String name) {
		float p = getPercent(name);
		if (p <= 0) {
			return "";
		}
		NumberFormat f = NumberFormat.getNumberInstance();
		f.setMaximumFractionDigits(1);
		f.setMinimumFractionDigits(1);
		
		return f.format(p) + StringDecoder.decode("");
	}
	

	private static class Entry {
		int total;
		int covered;
		String name;
	}
	
	
}
