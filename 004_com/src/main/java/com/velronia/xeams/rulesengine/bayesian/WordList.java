package com.velronia.xeams.rulesengine.bayesian;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.remote.SlaveFacade;
import com.velronia.xeams.rulesengine.MailParser;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class WordList implements Serializable {
	private static final String LOG_STR = "";

	// Profile Id and spamList identify a word list.
	private int profileId;
	private boolean spamList;
	
	// The key is a string and the value is the count of the number if times the word was found
	// in different documents
	private HashMap<String, OccurrenceCount> words;
	private long corpusCount = 1;
	private int minStringLength = 3;
	private int maxStringLength = 30;

	/**
	 * Creates an empty word list with default limits.
	 */
	public WordList(int profileId, boolean spamList) {
		super();
		this.words = new HashMap <String, OccurrenceCount>( 1000, .8f);
		this.profileId = profileId;
		this.spamList = spamList;
	}

	public void setMaxStringLength(int maxStringLength) {
		this.maxStringLength = maxStringLength;
	}
	
	/**
	 * Splits the document into words, updates the count of every word that is long enough and increments the corpus count.
	 *
	 * @param document
	 */
	public void updateDatabase(String document) {
		if ( document == null || document.length() == 0) { return; }
		
		String[] strings = document.split( StringDecoder.decode(""));
		if ( strings == null) { return; }

		for (int i = 0; i < strings.length; i++) {
			String word = strings[ i].trim();
			
			// Update word and its occurrence
				if ( word.length() >= minStringLength) {						
						updateWordCount( word, 1);
				}
		}
		this.corpusCount++;	
	}

	
	/**
	 * Returns the top limit words, from the list, along with their number of occurrences. Example, if argument passed is 5, then an object 2-D array of size 5x2 is returned back. The first
	 * column is the word and the second column is the number of occurrences.
	 */
	public Object[][] topWords( int limit) {
		Object[][] array = new Object[ limit][ 2];
		TreeSet t = new TreeSet( new OccurenceSorter());
		if ( this.words == null) { 
			LoggingFW.log(30000, this, StringDecoder.decode("")); 
			return array;
		}
	    t.addAll( this.words.entrySet());

	    // Extract the top limit elements from the set
	    Iterator iter = t.iterator();
	    for (int i = 0; i < limit && iter.hasNext(); i++) {
	    	Map.Entry entry = (Map.Entry)iter.next();
	    	String word = (String)entry.getKey();
	    	OccurrenceCount count = (OccurrenceCount)entry.getValue();
	    	Integer b = new Integer( count.getValue());
	    	array[i][0] = word;
	    	array[i][1] = b;
	    }
				
		return array;
	}

	/**
	 * This method is supplied with a string containing an update and sends it to the cluster master.
	 * Returns false if this node is not a cluster slave, in which case the caller
	 * may save the update locally; otherwise returns true.
	 */
	public boolean sendUpdateToMaster(String statement) {
		LoggingFW.log(10000, this, StringDecoder.decode(""));
		if ( AppConfig.getInstance().isClusterSlaveEnabledOld() == false) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
		SlaveFacade.getInstance().sendBayesianUpdate( this.profileId, this.spamList, statement);
		
		return true;
	}
	
	/**
	 * Reads in a list of words from a file on disk. The header lines are read up to the first blank line,
	 * followed by one "count TAB word" entry per line.
	 */
	public int readWordList( File fileName) { 
		int countOfWordsRead = 0;
		InputStream is = null;
		InputStreamReader isr = null;
		LineNumberReader r = null;
		
		try {
			// If a backup copy exists, use it when it is larger than the list file or the list file is missing
			File tmpFile = new File( fileName.getAbsolutePath() + StringDecoder.decode(""));
			if ( tmpFile.exists()) {
				if ( fileName.exists() && tmpFile.length() > fileName.length()) // If both exist, take the bigger file
					fileName = tmpFile;
				else if ( fileName.exists() == false) // If only the backup exist
					fileName = tmpFile;
			}
			is = new FileInputStream( fileName);
			Charset charset = java.nio.charset.Charset.forName( "");
			isr = new InputStreamReader( is, charset.newDecoder());
			r = new LineNumberReader( isr);
			String sA;
			boolean firstPartCompleted = false;
			while( (sA=r.readLine()) != null) { 

				// If you have been unable to parse the header, keep doing it
				if ( firstPartCompleted == false) {
					if ( sA.startsWith( StringDecoder.decode("")))
						this.corpusCount = Integer.parseInt( sA.substring(13));
					if ( sA.startsWith( StringDecoder.decode("")))
						this.minStringLength = Integer.parseInt( sA.substring(11));
					if ( sA.trim().length() == 0) {
						firstPartCompleted = true;
					}
					continue; // Either way, since we are either in the header, or we have found a blank line (the break between header and body), either way,
								// we want to go back to next loop instead of continuing with the body parsing
				}

				// From this point on, parse the body
				int n = sA.indexOf( "\t");
				if ( n <= 0)
					continue;
				OccurrenceCount ol = new OccurrenceCount();
				try {
					ol.value = Integer.parseInt(sA.substring( 0, n));
				} catch ( NumberFormatException e) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + sA + StringDecoder.decode(""));
					ol.value = Integer.MAX_VALUE;
				}
				addAWordInList(sA.substring( n+1), ol);
			}
		} catch ( IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + fileName.getAbsolutePath() + StringDecoder.decode("") + words.size());
		} catch ( NumberFormatException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		} finally {
			try {
				if ( r != null) { r.close(); }
				if ( isr != null) { isr.close(); }
			} catch ( Exception e) { }
		}
		return countOfWordsRead;
	}
	
	/**
	 * Saves the wordlist to disk so that it may be used later in a different instance of the JVM. That is, words found from a previous
	 * use of the word list may be reused by saving the words to a disk file and reading it back in a different execution.
	 */
	public synchronized void saveWordList( File listFile) { 

		if (AppConfig.CURRENT_PROG == 5 || AppConfig.CURRENT_PROG == 4 )
			return;		
		
		try {
			LoggingFW.log(10000, "", StringDecoder.decode("") + listFile.getAbsolutePath());

			// Step 1 - Rename the existing file to a backup copy, so that a copy of the list of words is around
			// if writing gets interrupted. An older backup is overwritten.
			File fromListFile = new File( listFile.getAbsolutePath());
			File backUpCopy = new File( fromListFile.getAbsolutePath() + StringDecoder.decode(""));
			if ( backUpCopy.exists())
				backUpCopy.delete();
			
			// Ok, if there is no file on disk, we will skip this step.
						
			if ( fromListFile.renameTo( backUpCopy) == false) {
				if ( listFile.exists()) {
					LoggingFW.log( 40000, this, StringDecoder.decode("") + fromListFile.getAbsolutePath() + StringDecoder.decode(""));
					return;
				}
			}
			
			// Step 2 - Write the file now
			FileOutputStream os = new FileOutputStream( listFile);
			Charset charset = java.nio.charset.Charset.forName( "");
			OutputStreamWriter osw = new OutputStreamWriter( os, charset.newEncoder());
			PrintWriter o = new PrintWriter( osw);
			o.println( StringDecoder.decode(""));
			o.println( StringDecoder.decode("") + this.corpusCount);
			o.println( StringDecoder.decode("") + this.minStringLength);
			o.println( "");
			Iterator iter = this.words.keySet().iterator();
			int count = 0;
			while ( iter.hasNext()) { 
				String key = (String)iter.next();
				OccurrenceCount ol = (OccurrenceCount)this.words.get( key);
				
				try {
					o.println( ol.getValue() + "\t" + key);
					count++;
				} catch ( Exception e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
				}
			}
			o.close();
			osw.close();
			LoggingFW.log(10000, "", StringDecoder.decode("") + count + StringDecoder.decode("") + listFile.getAbsolutePath() );
			// Step 3 - If you have been able to write the entire list without interruption, delete the backup, as that is no longer needed
			backUpCopy.delete();

		} catch ( IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
		}
	}

	/**
	 * Supply a word and a delta. This method will increase the word's count by delta. If such a word is not yet in the
	 * list, it will be added with a count of delta.	 
	 * @param delta
	 */
	private void updateWordCount( String word, int delta) {
		OccurrenceCount ol = (OccurrenceCount)this.words.get( word);
		if ( ol == null) {
			ol = new OccurrenceCount();
			addAWordInList( word, ol);
		}	
		if ( ol.getValue() < Integer.MAX_VALUE - 1000) {
			ol.incBy( delta);
		}
	}

	/**
	 * Prepares a Wordlist object with the known values. Note that this will not create the map of words.
	 * So, if you really want to recreate a word list from disk, you should use the readWordList() method after this method
	 * has been called. Also, be sure to supply max char limits that you want to be used.
	 *
	 * @param spamList
	 * @param countOfWordsUsedBuildList
	 * @param minStringLength
	 * @param maxStringLength
	 */
	public WordList( int profileId, boolean spamList, long countOfWordsUsedBuildList, int minStringLength, int maxStringLength) {
		super();
		this.corpusCount = countOfWordsUsedBuildList;
		this.minStringLength = minStringLength;
		this.maxStringLength = maxStringLength;
		this.profileId = profileId;
		this.spamList = spamList;
	}
	
	// Words longer than the maximum length are only added if they look like an e-mail address.
	// We will return false if the word is not added to the list.
	private boolean addAWordInList( String word, OccurrenceCount freq) {
	
		if ( word.length() > this.maxStringLength) {
			
			if ( isEmailAddress( word) == false)
				return false;
		}
		this.words.put( word, freq);
		return true;
	}
	
	/**
	 * Removes any word in the list that has a word count of boundary or lower. Will return the number of words that got
	 * removed. If supplied with boundary 1, that means delete all words with counts of one or less (ie, all words with
	 * a value of 1 and all words with count of 0)
	 */
	public synchronized int purgeList( int boundary) {
	
		if ( this.words == null || this.words.size() == 0) { return 0; }
		int countOfWordsPurged = 0;
		ArrayList listOfWordsToDelete = new ArrayList( this.words.size()/2);
		Iterator iter = this.words.keySet().iterator();
		while ( iter.hasNext()) { 
			String word = (String)iter.next();
			OccurrenceCount value = (OccurrenceCount)this.words.get( word);
			if ( value.value <= boundary)
				listOfWordsToDelete.add( word);
		}
		for ( int i = 0; i < listOfWordsToDelete.size(); i++) {
			String word = (String)listOfWordsToDelete.get( i);
			countOfWordsPurged++;
			this.words.remove( word);
		}
		return countOfWordsPurged;
	}

	/**
	 * Parses the raw RFC822 message and updates the list with its text.
	 */
	public void updateRFC822(byte[] message) {
		update( new MailParser( message).toFullText());
	}
	
	
	/**
	 * Reads in the full list of words in the array to the existing list. Duplicate words are handled at by increasing
	 * their counter. Note that the segment list (seg) should be a good reflection of word count and other stats. 
	 * If the segment indicates that this is a 'clean' list, you should pass an integer count of the number of words
	 * used to build this segment using the second variable; if not, pass a -1 for this method to ignore that parameter
	 * @param seg
	 */
	public synchronized void mergeList( WordList seg, int countOfWordsUsedBuildList, int minStringLength, boolean mergeWithoutCharmCheck ) {
		if ( countOfWordsUsedBuildList >= 0)
			this.corpusCount = countOfWordsUsedBuildList;
		if ( this.minStringLength >= 0)
			this.minStringLength = minStringLength;
	
		long startTime = System.currentTimeMillis();
		if ( mergeWithoutCharmCheck) { 
			this.words.clear();
			this.words.putAll( seg.words);
			LoggingFW.log(10000, this, StringDecoder.decode("") + ( System.currentTimeMillis() - startTime) + StringDecoder.decode("") + profileId);
			return;
		}
		Iterator iter = seg.words.keySet().iterator();
		while ( iter.hasNext()) { 
			String key = (String)iter.next();
			OccurrenceCount ol = (OccurrenceCount)seg.words.get( key);
			updateWordCount( key, ol.getValue());
		}
		LoggingFW.log(10000, this, StringDecoder.decode("") + ( System.currentTimeMillis() - startTime) + StringDecoder.decode("") + profileId);
	}
	
	/**
	 * Returns the number of words in the wordlist
	 */
	public int getWordCount() {
		if ( this.words == null) { return 0; }
		return this.words.size();
	}

	/**
	 * Sets the minimum length of a word
	 */
	public void setMinStringLength( int len) {
		this.minStringLength = len;
	}
	
	/**
	 * If n is 5, an array of size [5][2] will be returned. Row i holds the count value i+1 in
	 * column 0 and the number of words having that count in column 1.
	 * @param n
	 * @return
	 */
	public int[][] bottomWordCount( int n) {
		int[][] a = new int[n][2];
		for (int i = 0; i < n; i++) {
			a[i][0] = i+1;
			a[i][1] = 0;
		}
		
		Iterator iter = this.words.keySet().iterator();
		while (iter.hasNext()) {
			String word = (String)iter.next();
			OccurrenceCount ol = (OccurrenceCount)this.words.get( word);
			if ( ol.getValue() > n)
				continue;
			if ( ol.getValue() < 0) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				continue;
			}
			a[ ol.getValue() - 1][1] = a[ ol.getValue() - 1][1] + 1; 
		}
		return a;
	}
	
	
	/**
	 * Will read the contents of the file using the supplied path name. This method is callable
	 * whether or not this is a good or spam list.
	 */
	public int readWordList( String path) { 
		File listFile = new File( path);
		return readWordList( listFile);
	}	
	
	/**
	 * 
	 * @param path
	 */
	public void saveWordList(String path) { 
		File listFile = new File( path);
		saveWordList( listFile);
	}
	
	/**
	 * Returns the number of contribution that went in building the wordlist
	 * @return
	 */
	public long getCorpusCount() {
		return this.corpusCount;
	}
	
	public synchronized void update( String statement) { 
	
		// Step 1 - If the cluster slave has been configured, we need to try sending the update to the master before even comsidering putting it on disk if
		// the master is offline
		if ( AppConfig.getInstance().isClusterSlaveEnabledOld()) {
			if ( this.sendUpdateToMaster( statement) == true) 
				return;
		}

		if ( AppConfig.getInstance().isClusterMasterEnabledOld()) {
			BayesianUpdateManager.getInstance().recordUpdate( this.profileId, this.spamList, statement);
		}
	
		// At this stage, we either are a stand alone object, or we are a master, so we should perform an update
		updateDatabase( statement);
	}
	
	/**
	 * Will return the frequency of the word supplied as an argument
	 * @param word
	 * @return
	 */
	public double getWord( String word) {
		OccurrenceCount ol = (OccurrenceCount)this.words.get( word);
		if ( ol == null)
			return 0;
		return ol.getValue();
	}
	
	public int getMinStringLength() {
		return this.minStringLength;
	}
	
	public boolean isEmailAddress(String word) { 
		if ( word.length() > 100)
			return false;
		char[] chars = word.toCharArray();
		int countOfAtSigns = 0;
		for ( char c : chars) {
			if ( c == '@')
				countOfAtSigns++;
			if ( c == '&' || c == ';' || c == '?' || c == '(' || c == ')' || c == '#' || c == '!') 
				return false;
		}
		if ( countOfAtSigns == 1)
			return true;
		else
			return false;
	}
}
