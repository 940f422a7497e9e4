/*
 * Scores a short message that an ExternalWebReference check has already flagged, by adding points
 * for a decoded regex pattern and a set of decoded phrases found in its lower-cased subject plus
 * plain body. Every match of the pattern must carry the same digit string, otherwise the message
 * scores 0. The pattern in the last non-empty line adds a point, the first match adds one or two
 * depending on its symbols, and each phrase adds one or two; a total of 3 or more returns the
 * weight.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import unnamed.StringDecoder;

public class UniversityDegree extends CustomFilter {

    @Override
    public String getFilterDescription() {
        return StringDecoder.decode(""); 
    }

    @Override
    public String getFilterName() {
        return StringDecoder.decode("");
    }

    /**
     * Keeps only characters Character.isDigit accepts, in order, so a match such as "ab1c2" yields
     * "12" and a match without digits yields an empty string.
     */
    private String extractDigits( String payload ) {

        StringBuffer sb = new StringBuffer( 30 );
        char[] chars = payload.toCharArray();
        for (int i = 0; i < chars.length; i++ ) {
            if ( Character.isDigit(chars[i] )) {
                sb.append(chars[i]);
            }
        }
        
        return sb.toString();
    }
    
	@Override
	public int parseMessage( EmailMessage mail, StringBuffer results, SMProfile profile, MessageDetail messageDetail ) {

        // Only continue when the external web reference filter flags the message
        ExternalWebReference ext = new ExternalWebReference();
        // Weight 1 makes any nonzero return from the inner filter mean it fired; its score text
        // goes to a throwaway buffer so it never reaches results.
        ext.setWeight( 1 );
        if( ext.parseMessage( mail, new StringBuffer(), profile, messageDetail ) == 0) {
            return 0;
        }
        
        MailParser parser = (MailParser)mail;
        String bestBody = parser.getBestBody(true);
        // For HTML mail the best body is passed through extractPlainText before any counting or
        // matching.
        if( mail.isBodyInHtml() )
            bestBody = parser.extractPlainText( bestBody );
        
        if( bestBody == null )
            return 0;
        
        // Combine the subject with the body
        String payload = new StringBuilder( String.valueOf( mail.getSubject() )).append(" ").append( bestBody.trim() ).toString();
        if( payload == null || payload.length() == 0 )
            return 0;

        payload = payload.toLowerCase(); // Lower case this for pattern matching

        // Receives the last non-empty line from countLinesAppendLast, which is later tested
        // against the same pattern.
        StringBuffer sb = new StringBuffer( 64 );
        
        // If there are more than 20 lines, don't bother.
        if( countLinesAppendLast(payload, sb) > 20 )
            return 0;

        int total = 0;
        String pattern = StringDecoder.decode(""); 
        ArrayList<RegexMatch> matches = new ArrayList<RegexMatch>();
        RegexUtil.findAll( payload, pattern, matches );
        // Collecting each match's digits in a set means two matches with different digit strings,
        // for example "1" and "2", give size 2 and end the check with 0; matches without digits
        // all add the same empty string.
        Set<String> digitSet = new HashSet<String>();
        for( int i=0; i < matches.size(); i++ ) {
            RegexMatch match = (RegexMatch)matches.get(i);
            digitSet.add( extractDigits( match.getText() ));
        }
        if( digitSet.size() > 1 )
            return 0;
        
        // The pattern also appears in the last non-empty line
        if( RegexUtil.containsPattern( sb.toString(), pattern ))
            total++;
        // Only the first match is graded: containing any of ~, _, * or ^ earns 2 points, any other
        // match earns 1.
        if( matches.size() >= 1 ) {
            RegexMatch match = (RegexMatch)matches.get(0);
            String wavyText = match.getText();
            if( wavyText.indexOf('~') >=0 || wavyText.indexOf('_') >=0 || wavyText.indexOf('*') >=0 || wavyText.indexOf('^') >=0) // This must have non alphanum
                total += 2;
            else
                total ++; // This may have alphanum
        }
        // Each phrase found anywhere in the payload adds its fixed points: the next eleven add 1
        // and the last two add 2, so phrases alone can give up to 15.
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total++;
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total++;
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total++;
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total++;
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total++;
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total++;
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total++;
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total++;
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total++;
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total++;
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total++;
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total += 2;
        if( payload.indexOf(StringDecoder.decode("")) >=0 ) total += 2;
        
        // Example: a first match containing ~ (2) plus one 1-point phrase (1) reaches 3 and
        // returns the weight; a plain first match with one such phrase reaches only 2 and scores
        // 0.
        if( total >= 3 ) {
            printScoreString(results, weight, StringDecoder.decode(""));
            return weight;
        }
        
        return 0;
	}

    /**
     * Appends the last non-empty line read to the string buffer and returns the number of total
     * lines read.
     */
    private int countLinesAppendLast( String payload, StringBuffer sb ){
        String last = ""; 
        LineNumberReader reader = new LineNumberReader( new StringReader( payload ));
        String line = null;
        int count = 0;
        try {
            while( ( line = reader.readLine()) != null ) {
                if( line.trim().length() > 0 )
                    last = line;
                // Blank lines still count toward the total, so the 20-line limit in parseMessage
                // includes them; only non-blank lines can become the last line.
                count++;
            }
        } catch (IOException e) {
            // Keep what was read so far
        }
        sb.append( last );
        return count;
    }
    
}
