/*
 * Counts hits per id and period in a process-wide map and compares each count with a limit taken
 * from the RecordStore listener. recordHit creates or bumps an entry and mirrors the count to the
 * listener with replace; tryRecordHit only bumps an existing entry that has already reached the
 * limit, and passes it on with store. getInstance runs a cleanup at most every ten minutes that
 * drops entries idle longer than the listener's lifespan in minutes. Callers are expected to call
 * setListener before using the limit checks.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Sample use: 
 * <pre>
 * if (HitCounter.getInstance().tryRecordHit("abc", ip, from, HitCounter.PERIOD_FIVE)) {
 * }
 * </pre>
 */
public class HitCounter {
	
	private static HitCounter		instance = null;
	/**
	 * Keys are built by makeKey from an id and a period. Each Hit holds creation time, last use
	 * and count.
	 */
	private Hashtable<String, Hit>	hitCounts = new Hashtable<String, Hit>();
	
	public final static byte PERIOD_ONE	 = 1;
	public final static byte PERIOD_TWO	 = 2;
	public final static byte PERIOD_THREE= 3;
	public final static byte PERIOD_FOUR = 4;
	public final static byte PERIOD_FIVE = 5;
	
	private RecordStore 	listener;
	
	/**
	 * Starts at 0, so the first getInstance call always runs a cleanup.
	 */
	long 				lastCleanup = 0;
	
	public void setListener(RecordStore l) {
		listener = l;
	}
	
	public String describePeriod(byte p) {
		String sToReturn = "";
		switch (p) {
		case PERIOD_ONE:
			sToReturn = StringDecoder.decode("");
			break;
		case PERIOD_TWO:
			sToReturn = StringDecoder.decode("");
			break;
		case PERIOD_THREE:
			sToReturn = StringDecoder.decode("");
			break;
		case PERIOD_FOUR:
			sToReturn = StringDecoder.decode("");
			break;
		case PERIOD_FIVE:
		default:
			sToReturn = "";
			break;
		}
		
		return sToReturn;
	}
	
	
	/**
	 * Takes the text after the last '-' as the period number. A missing '-' gives -1, and
	 * FileUtil.toInt is given -1 as its fallback. Either way describePeriod then falls to its
	 * default. For "box-3" this gives describePeriod(3).
	 */
	String periodOf(String sWithPeriod) {
		if (sWithPeriod == null) return "";
		
		int idx = sWithPeriod.lastIndexOf('-');
		
		if (idx == -1) {
			return describePeriod((byte)-1);
		}
		
		return describePeriod((byte)FileUtil.toInt(sWithPeriod.substring(idx + 1), -1));
	}
	
	/**
	 * The inverse of periodOf: "box-3" gives "box", and a key without '-' is returned unchanged.
	 */
	String stripPeriod(String sWithPeriod) {
		if (sWithPeriod == null) return "";
		
		int idx = sWithPeriod.lastIndexOf('-');
		
		if (idx == -1) {
			return sWithPeriod;
		}
		
		return sWithPeriod.substring(0, idx);
	}
	
	
	private HitCounter() {
	}
	
	/**
	 * Reaching the limit counts: with a limit of 5, a count of 5 returns true. It reads listener
	 * directly, so the listener must be set.
	 */
	private boolean exceedsLimit(int iNumericToCheck) {
		boolean bReturn = false;
		
		if (iNumericToCheck >= listener.getCount()) {
			bReturn = true;
		}
		
		return bReturn;
	}
	
	private static class Hit {

		long created 	= System.currentTimeMillis();
		long lastUsed 	= created;
		int  count		= 0;
		
		public String toString() {
			return created + "" + lastUsed + "" + count;
		}
	}
	
	
	public void clear() {
		hitCounts.clear();
	}
	
	public String dump() {
		StringBuffer sb 	= new StringBuffer();
		
		Enumeration e  		= hitCounts.keys();
		while (e.hasMoreElements()) {
			String sBox = (String)e.nextElement();
			Hit h = hitCounts.get(sBox);
			sb.append(sBox).append("").append(h.toString()).append("\r\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the count that was dropped, or 0 when the id had no entry for that period.
	 */
	private int removeHits(String sWhich, byte b) {
		String sTmpKey = makeKey(sWhich, b);
		Hit h = hitCounts.get(sTmpKey);
		if (h == null) {
			return 0;
		}
		
		hitCounts.remove(sTmpKey);
		return h.count;
	}
	
	public List<String[]> snapshotRows() {
		List<String[]> retVal = new ArrayList<>();
		
		
		String[] ts;
		Enumeration e  		= hitCounts.keys();
		while (e.hasMoreElements()) {
			String sBox = (String)e.nextElement();
			Hit h = hitCounts.get(sBox);
			
			ts = new String[7];
			ts[0] = stripPeriod(sBox); //box ID
			ts[1] = periodOf(sBox); //period
			ts[2] = FileUtil.formatDateTime(h.created);
			ts[3] = FileUtil.formatDateTime(h.lastUsed);
			ts[4] = h.count + "";
			// Uses exceedsLimit, so rows can only be built once a listener is set.
			ts[5] = "" + exceedsLimit(h.count);
			// Keeps the raw map key so a row can be passed back to removeKey.
			ts[6] = sBox; //need this when deleting the key
			
			retVal.add(ts);
		}
		
		return retVal;
	}
	
	
	public int recordOrRemove(	String boxID,
							String ip, 
							String from, byte b, boolean bRemove) {
		int iReturn = 0;
		
		
		if (bRemove) {
			iReturn = removeHits(boxID, b);
		} else {
			iReturn = recordHit(boxID, ip, from, b);
		}
		
		return iReturn;
	}
	
	public void removeKey(String key) {
		if (key == null) return;
		hitCounts.remove(key);
	}
	
	private void removeStaleEntries() {
		Enumeration 	e 			= hitCounts.keys();
		List<String> 	keysToRemove 	= new ArrayList<String>();
		String 			key;
		Hit 			h;
		int 			listLifeSpan; 
		
		// Without a listener, the lifespan comes from a system property. A non-numeric value
		// throws here and is logged by cleanupIfDue.
		if (listener == null) {
			listLifeSpan = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		} else {
			listLifeSpan = listener.getSize();
		}
		
		while (e.hasMoreElements()) {
			key = (String)e.nextElement();
			h = hitCounts.get(key);
			// The lifespan is in minutes. With 30, an entry last used more than 1,800,000 ms ago
			// is removed.
			if (h.lastUsed < System.currentTimeMillis() - (60000L * listLifeSpan)) {
				keysToRemove.add(key);
			}
		}
		
		// Removal happens after the walk, so the map is not changed while its keys are being
		// enumerated.
		for (Iterator i = keysToRemove.iterator(); i.hasNext();) {
			key = (String)i.next();
			hitCounts.remove(key);
		}
	}
	
	/**
	 * Every call may trigger cleanup, so callers that reach the counter only through getInstance
	 * keep it pruned.
	 */
	public static HitCounter getInstance() {
		if (instance == null) {
			instance = new HitCounter();
		}
		
		instance.cleanupIfDue();
		
		return instance;
	}
	
	/**
	 * 
	 * @param boxID
	 * @param ip
	 * @param from
	 * @param period
	 * @return			true if the existing hit count for the key has reached the limit; the hit is then
	 * 					recorded and passed on to the listener
	 */
	public boolean tryRecordHit(String boxID, String ip, String from, byte period) {
		boolean bTried = false;
		
		if (listener == null) {
			//cannot record a hit if the listener is not set
			return bTried;
		}
		
		String sTmpKey = makeKey(boxID, period);

		Hit h = hitCounts.get(sTmpKey);
		if (h == null) {
			return bTried;
		}
		
		// Only a count already at or above the limit is bumped and stored. With a limit of 5 and a
		// count of 4, nothing changes and false is returned. Ids never passed through recordHit
		// always return false.
		bTried = exceedsLimit(h.count);
		if (bTried) {
			h.count++;
			h.lastUsed = System.currentTimeMillis();
					
			listener.store(boxID, ip, from, h.count, period);
		}			
		
		//other wise just return false
		return bTried;
	}
	
	public int countOverLimit() {
		int iOver = 0;
		
		if (listener == null) {
			return iOver;
		}
		
		int iLimit 	= listener.getCount();
		int c 		= 0;

		for (Iterator<Hit> i = hitCounts.values().iterator(); i.hasNext();) {
			c = i.next().count;
			// Uses a strict comparison, unlike exceedsLimit: with a limit of 5, a count of 5 is
			// not counted here.
			if (c > iLimit) {
				iOver++;
			}
		}
		
		return iOver;
	}
	
	/**
	 * 
	 * @param key
	 * @param ip
	 * @param from
	 * @param period
	 * @return			the number of hits recorded; 0 when the key is on the allow list
	 */
	private int recordHit(String key, String ip, String from, byte period) {
		int iReturn;
		
		// Allowed ids are never counted. The listener is told their count is 0.
		if (AllowList.getInstance().isListed(key)) {
			if (listener != null) {
				listener.replace(key, ip, from, 0, period);
			}
			return 0;
		}
		
		String sTmpKey = makeKey(key, period);
		
		Hit h = hitCounts.get(sTmpKey);
		
		if (h == null) {
			h = new Hit();
			hitCounts.put(sTmpKey, h);
		}
		
		h.lastUsed = System.currentTimeMillis();
		h.count++;
		
		if (listener != null) {
			listener.replace(key, ip, from, h.count, period);
		}
		
		iReturn = h.count;
		
		return iReturn;
	}
	
	private String makeKey(String key, byte period) {
		return key + "" + period;
	}
	/**
	 * Called from getInstance(), so stale entries are removed as the counter is used.
	 * 
	 */
	private void cleanupIfDue() {
		// 600,000 ms, ten minutes. lastCleanup is set before the cleanup runs, so a failing
		// cleanup is not retried until the next interval.
		if (lastCleanup + (1000 * 60 * 10) < System.currentTimeMillis()) {
			//cleanup every 10 minutes;
			lastCleanup = System.currentTimeMillis();
	
			try {
				removeStaleEntries();
			} catch (Throwable t) {
				LoggingFW.log(40000, this, 
					StringDecoder.decode("") + t.getMessage());
			}
		}
	}
	
	/**
	 * @return the listener
	 */
	public RecordStore getListener() {
		return listener;
	}
}
