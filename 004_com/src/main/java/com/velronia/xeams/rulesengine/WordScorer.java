package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public class WordScorer {

	/**
	 * Holds the lowercased, trimmed lines of the word list. It stays empty when the file is
	 * absent, in which case isSuspiciousWord returns false for every word.
	 */
	private HashSet<String> words;
	/**
	 * Indexed directly by char value, so any char is a valid index; only the 52 ASCII letters get
	 * nonzero weights, the same for upper and lower case.
	 */
	private int []	charWeights =  new int[ 65536 ];
	private static WordScorer instance = null;
	/**
	 * One accumulator per word length 0..99, indexed by length, so loaded list lines must be
	 * shorter than 100 characters after trimming.
	 */
	private  WordStats [] stats = new WordStats[ 100 ];
	
	/**
	 * Example: "cat" scores c 3 + a 1 + t 1 = 5, as does "CAT"; digits and punctuation add 0.
	 */
	public int scoreWord( String s ){
		int score = 0;
		for(int i=0; i < s.length(); i++){
			score += charWeights[ s.charAt(i)  ];
		}		
		return score;
	}
	
	public static WordScorer getInstance(){
		
		if ( instance == null ){
			instance = new WordScorer();
		}
		
		return instance;
	}
	
	/**
	 * Is Suspicious word means that the score for a given word is higher than normal
	 * and is not part of our word list
	 * Check word for englishness. If the word is not found in our dictionary and the scoring is higher than
	 * normal, then it is a suspicious word.
	 * @param word
	 * @return
	 */
	public boolean isSuspiciousWord(String word){
		if ( words.size() == 0 ){
			return false;
		}
		
		if ( word == null ){
			return false;
		}

		if ( word.length() < 3 ){
			return false;
		}
		
		// Ignore words in upper case
		if ( word.toUpperCase().equals(word)){
			// Also reached by words with no letters, such as "123", since uppercasing leaves them
			// unchanged.
			return false;
		}
		
		// Lowercased to match the stored list. The length check above ran before trimming, so " ab
		// " passes it and continues as "ab".
		word = word.toLowerCase().trim();
		if ( word.length() == 0 ){
			return false;
		}
		
		// This is a dictionary word.
		if ( words.contains(word)){
			return false;
		}
		
		if ( word.indexOf(unnamed.h.k("")) >= 0 ){
			return false;
		}
			
		
		if ( word.indexOf(unnamed.h.k("")) >= 0 ){
			return false;
		}
		
		if ( word.indexOf("") >= 0 ){
			return false;
		}
		
		if ( word.indexOf(unnamed.h.k("")) >= 0 ){
			return false;
		}
		
		if ( word.indexOf(unnamed.h.k("")) >= 0 ){
			return false;
		}
		
		// Lengths of 100 and above have no stats slot and return false; length 99 still uses
		// stats[99].
		if ( word.length() > stats.length - 1){
			return false;
		}
		
		int score = scoreWord( word );
		WordStats stat = stats[ word.length()];
		// Example: with a total of 37 over a count of 5, the integer mean is 7; with a stdDev of
		// 2.5 the threshold is 7 + 5.0 = 12.0, so a score of 13 is flagged and 12 is not. A length
		// with no list words has mean 0 and stdDev 0, so any positive score exceeds it.
		if ( score > (stat.mean() + (2 * stat.stdDev()))){
			return true;
		}
		
		return false;
	}

	
	public WordScorer(){
		initTables();
		loadWordList();
	}

	public static void main(String[] arr){
		WordScorer s = WordScorer.getInstance();
		String str = unnamed.h.k("");
		StringTokenizer tok = new StringTokenizer( str );
		int score =0; 
		
		if ( s.isObfuscatedWord(  unnamed.h.k("") ) == true ){
			System.out.println(unnamed.h.k("") );
		}
		String label = "";
		String english = unnamed.h.k("");
		String result = null;
		
		while (tok.hasMoreElements()){
			String word = tok.nextToken();
			score = s.scoreWord(word);

			if ( s.isSuspiciousWord(word)){
				result = label;
			}else{
				result = english;	
			}
			
			System.out.println(unnamed.h.k("") + word + unnamed.h.k("") + score + unnamed.h.k("") + word.length() + unnamed.h.k("") + result );
			
			if (s.isObfuscatedWord(word) == true ){
				System.out.println(word + unnamed.h.k("") );
			}
		}
		
		if (result != null){
			return;
		}
		
		System.out.println(unnamed.h.k(""));
		for(int i=0; i < s.stats.length; i++){
			WordStats ws = s.stats[i];
			if ( ws.count != 0 ){
				System.out.println( unnamed.h.k("")  + i + unnamed.h.k("") + ws.count + unnamed.h.k("") + ws.mean() + unnamed.h.k("")+ ws.max  + unnamed.h.k("") + ws.min +   unnamed.h.k("") + ws.sumOfSquares  + unnamed.h.k("") + ws.stdDev());
			}
		}
	}
	
	private void loadWordList(){
		words = new HashSet<String>(13187);
		File wordList  = new File(AppConfig.getConfigPath() + unnamed.h.k(""));
		if ( wordList.exists() == false ){
			return;
		}
		
		LineNumberReader reader;
		try {
			reader = new LineNumberReader( new FileReader(wordList) );
			
			String s = null;
			while ((s = reader.readLine()) != null){
				s = s.toLowerCase().trim();
				int score = scoreWord(s);
				// A duplicate line adds to total and count each time but occupies one set entry,
				// so computeStats sums deviations once per distinct word while dividing by the
				// full count.
				WordStats ws = stats[ s.length()];
				ws.total += score;
				ws.count ++;
				
				if ( score > ws.max){
					ws.max = score;
				}
				
				if ( score < ws.min ){
					ws.min = score;
				}
				
				words.add(s);
			}
			computeStats();
			reader.close();
		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
	
	private void initTables(){
		int i = 0;
		
		for(i=0; i < charWeights.length; i++){
			charWeights[i] = 0;
		}
		
		i = 0;
		charWeights['a'] = charWeights['A']  = 1;
		
		charWeights['b'] = charWeights['B']  = 3;
		charWeights['c'] = charWeights['C']  = 3;
		charWeights['d'] = charWeights['D']  = 3;
		
		charWeights['e'] = charWeights['E']  = 1;
		charWeights['f'] = charWeights['F']  = 4;
		charWeights['g'] = charWeights['G']  = 4;
		charWeights['h'] = charWeights['H']  = 4;
		
		charWeights['i'] = charWeights['I']  = 1;
		
		charWeights['j'] = charWeights['J']  = 8;
		charWeights['k'] = charWeights['K']  = 5;
		
		charWeights['l'] = charWeights['L']  = 1;
		charWeights['m'] = charWeights['M']  = 1;
		charWeights['n'] = charWeights['N']  = 1;
		charWeights['o'] = charWeights['O']  = 1;
		charWeights['p'] = charWeights['P']  = 3;
		
		charWeights['q'] = charWeights['Q']  = 10;
		
		charWeights['r'] = charWeights['R']  = 1;
		charWeights['s'] = charWeights['S']  = 1;
		charWeights['t'] = charWeights['T']  = 1;
		
		charWeights['u'] = charWeights['U']  = 1;
		charWeights['v'] = charWeights['V']  = 4;
		charWeights['w'] = charWeights['W']  = 4;
		charWeights['x'] = charWeights['X']  = 8;
		
		charWeights['y'] = charWeights['Y']  = 4;
		charWeights['z'] = charWeights['Z']  = 10;
		
		for(i=0; i < stats.length; i++){
			stats[i] = new WordStats();
		}
	}

	/**
	 * Checks whether a word is a dictionary word disguised by look-alike characters,
	 * for example '$' for 's', '0' for 'o' or '@' for 'a'. The check is repeated
	 * with the last character removed.
	 * @param word
	 * @return
	 */
    public boolean isObfuscatedWord(String word){
    	// Example: "p@$$" maps to "pass" and returns true when "pass" is in the list and "p@$$" is
    	// not. Words of 3 characters or fewer return false.
    	if ( word == null ){
    		return false;
    	}
    	
    	if ( word.length() <= FilterConstants.CONST_THREE){
    		return false;
    	}
    	
    	word = word.toLowerCase();

    	char [] arr = word.toCharArray();
    	int i = 0;
    	
    	
    	while ( i < arr.length ){
    		switch (arr[i]){
    		case '6': arr[i] = 'b'; break;
    		case '0': arr[i] = 'o'; break;
    		case '!':
    		case '1':
    		case ';':
    		case '|': arr[i] = 'i'; break;
    		case '9': arr[i] = 'g'; break;
    		case '$': arr[i] = 's'; break;
    		case '@': arr[i] = 'a'; break;
    		default:
    		}
    		i ++;
    	}
    	
    	String mapped = new String(arr);

    	// Requiring the unmapped word to be absent keeps real list words that contain these
    	// characters from being flagged.
    	if ( (words.contains(mapped) == true ) && (words.contains(word) == false) ){
    		return true;
    	}
    	
    	String redux = null;
    	if ( mapped.endsWith("")){
    		// Retry with the last character removed
    		redux = mapped.substring(0, mapped.length() - 1 );
        	// Both strings lose their last character, so the second test compares matching
        	// prefixes; for example, "h0use!" maps to "housei", then "house" is tested against
        	// "h0use".
        	word = word.substring(0, word.length() - 1);
        	
        	if ( (words.contains(redux) == true ) && (words.contains(word) == false) ){
        		return true;
        	}
    		
    	}
    	
    	return false;    
    }
    
    /**
     * Sums squared deviations from the integer mean over distinct list words, then divides by
     * count, leaving a variance in sumOfSquares. Example: two length-3 words scoring 5 and 7 give
     * mean 6, sum 1 + 1 = 2, variance 1, stdDev 1.
     */
    private void computeStats(){
    	Iterator iter = words.iterator();
    	String s = null;
    	int score = 0;
    	WordStats ws = null;	
    	int drilldown = 1900;
    	while ( iter.hasNext() ){
    		s = ((String) iter.next()).trim();
			score = scoreWord( s );
			ws = stats[ s.length()];
			ws.sumOfSquares = ws.sumOfSquares + ( (score - ws.mean()) * (score - ws.mean()));
			if ( s.length() == drilldown ){
				System.out.println( unnamed.h.k("") + s + unnamed.h.k("") + score  + unnamed.h.k("") + ws.sumOfSquares);
			}
    	}
    	for(int i=0; i < stats.length; i++){
    		ws = stats[ i ];
    		if ( ws.count > 0){
    		ws.sumOfSquares = ws.sumOfSquares / ws.count ;
    		} else {
    			ws.sumOfSquares = 0;
    		}
    		
    	
    		
    	}
    }
    
	 /**
	  * Per-length accumulators. min starts at 10000 so the first score replaces it, and after
	  * computeStats sumOfSquares holds the variance, not a sum.
	  */
	 static class WordStats {
		int total;
		int count = 0;
		double sumOfSquares;
		int max ,min;
		WordStats(){
			total = max = 0;
			min = 10000;
			sumOfSquares = 0;
		}
		int mean(){
			if ( count == 0 ) return 0;
			return total/count;
		}
		double stdDev(){
			return Math.sqrt(sumOfSquares);
		}
	}
}
