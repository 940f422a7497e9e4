/*
 * Scores a message when its subject holds at least one word that the shared SpellChecker instance
 * marks as misspelled. parseMessage skips messages without a subject and otherwise calls
 * countMisspelledWords. countMisspelledWords splits the subject with a fixed pattern, skips blank
 * pieces, and logs and counts each flagged word.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.SpellChecker;

import unnamed.h;

public class MisspelledWordInSubject extends CustomFilter {

    //=========================================================================================
    
    @Override
	public String getFilterDescription() {
        return h.k("");
    }

    //=========================================================================================
    
    @Override
	public int parseMessage(EmailMessage message, StringBuffer scoreBuffer, SMProfile profile, MessageDetail detail) {
        
        String subject;
        if( ( subject = ( (MailParser) message ).getSubject() ) == null )
            return 0;
    
        // Any positive count gives the full weight. The score does not grow with the number of
        // misspelled words.
        if( countMisspelledWords( subject ) > 0 ){
            printScoreString(scoreBuffer, weight, h.k(""));
            return weight;
        }
        
        return 0;
    }

    //=========================================================================================

    @Override
	public String getFilterName() {
        return h.k("");
    }
    
    //=========================================================================================
    
    private int countMisspelledWords( String subject ){
        // raw words
        
        String[] words = subject.split( h.k("") );
        
        int violations = 0;
        for( int i=0; i < words.length; i++ ){
            
            // Don't worry about empty words
            String word;
            // Pieces that are empty after trimming, such as those between adjacent separators, are
            // not sent to the spell checker.
            if( ( word = words[ i ].trim() ).length() == 0 )
                continue;
            
            if( SpellChecker.getInstance().isMisspelled( word ) ){
            	// The loop keeps going after a hit, so every misspelled word is logged and
            	// counted, not only the first.
            	LoggingFW.log(10000, this, word + h.k(""));
                violations++;
            }
        }
        
        return violations;
    }
    
    //=========================================================================================
    
}
