/*
 * Scores messages whose sender display name contains a recipient's domain. The check returns 0
 * when the display name or recipient list is empty, or when the sender may relay, is authenticated
 * or is whitelisted. One header value, when present, is added as one more address to check. Each
 * domain is tested against the lowercased display name, first as a whole substring and then by its
 * first label against the name's words. The first hit scores the weight and stops the loop.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.Arrays;
import java.util.List;

import unnamed.h;

public class MisleadingSender extends CustomFilter {

    //=========================================================================================
    
    @Override
	public String getFilterDescription() {
        return h.k("");
    }

    //=========================================================================================

    @Override
	public String getFilterName() {
        return h.k("");
    }
    
    //=========================================================================================
    
    @Override
	public int parseMessage(EmailMessage message, StringBuffer scoreBuffer, SMProfile profile,
            MessageDetail detail) {
        
        String[] allRecipients = message.getAllRecipients();
        final String fromPhraseOnly; 
        if( ( fromPhraseOnly = ( ( MailParser ) message).getFromPersonal() ) == null || fromPhraseOnly.isEmpty() ) 
            return 0;
        
        if( allRecipients == null || allRecipients.length == 0 )
            return 0;
        
        if( detail.isSenderAllowedToRelay() || detail.isSenderIsAuthenticated() || detail.isSenderIPWhiteListed() )
            return 0;
        
        final String fromPhraseInLowerCase = fromPhraseOnly.toLowerCase();
        
        // Add all sources
        String headerValue;
        // The header value is appended to a copy of the recipient array, one element longer, so
        // the loop checks it like a recipient.
        if( ( headerValue = message.getHeader("", "") ) != null ){
            if( Arrays.binarySearch(allRecipients, headerValue ) < 0 ){
                allRecipients = Arrays.copyOf( allRecipients, allRecipients.length + 1 );
                allRecipients[ allRecipients.length - 1 ] = headerValue;
            }
        }

        // The words of the lowercased name are computed once and reused for every recipient's
        // first-label test.
        List words = CommonUtil.splitWords( fromPhraseInLowerCase, false );

        for( int i=0; i < allRecipients.length; i++ ){

            String email = EmailAddressUtil.getDomain( allRecipients[ i ] );

            // This is a plain substring test, so a domain found anywhere in the name matches, even
            // inside a longer word.
            if( fromPhraseInLowerCase.contains( email.toLowerCase() ) ){ // from contains whole name on recipient
                printScoreString(scoreBuffer, weight, 
                         h.k("")
                        + email + h.k(""));
                return weight;
            }
            else{   // Matches the part before the first dot against the words of the display name
                int index;
                // index must be above 0, so a domain with no dot, or one starting with a dot,
                // skips this test. For a domain whose first label is L, L must appear as a whole
                // word of the display name.
                if( ( index = email.indexOf( '.' ) ) > 0 ){
                    final String partOfEmail =  email.substring( 0, index );
                    if( words.contains( partOfEmail ) ){
                        printScoreString(scoreBuffer, weight, 
                                 h.k("")
                                + partOfEmail + h.k(""));
                        return weight;
                    }
                }
            }

        }
        
        return 0;
        
    }
    
    //=========================================================================================
    
}
