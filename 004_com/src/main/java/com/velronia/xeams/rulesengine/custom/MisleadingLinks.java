/*
 * Scores HTML messages whose anchors look deceptive. parseMessage first turns the raw anchors into
 * LinkTag objects via parseLinks and applies countMisleadingLinks. That check flags anchors whose
 * visible text is itself a URL with a different protocol or host than the real link, and any hit
 * scores the weight at once. Otherwise countRepeatedLinks finds the link with the largest surplus
 * of repeated text. The weight then applies only when that surplus exceeds 3 and the remaining
 * links number at most 10. Both helpers write the offending link or text into a buffer that
 * becomes part of the score string.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.VelroniaException;
import org.apache.commons.lang.StringEscapeUtils;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.LinkTag;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import unnamed.h;

public class MisleadingLinks extends CustomFilter {

    //=========================================================================================

    @Override
	public String getFilterName() {
        return h.k("");
    }

    //=========================================================================================

    @Override
	public String getFilterDescription() {
        return h.k("");
    }

    //=========================================================================================

    private int countRepeatedLinks( List< LinkTag > anchors, StringBuffer result) {
        // Anchors are grouped by link, compared case-insensitively through indexOfLink. The method
        // returns the largest linkCount minus textCount over the groups and appends that group's
        // link to result. hashSet holds the text of the first anchor of each group, and a later
        // anchor raises textCount only when its text is already in that set. For example, three
        // anchors to one link with texts A, A and B give linkCount 3 and textCount 2, so the
        // result is 1.
        HashSet< String > hashSet = new HashSet<String>();
        ArrayList< AnchorCountHolder > arrayList = new ArrayList();

        int i = 0;
        while( i < anchors.size() ){  // Iterate over all anchors

            int i2;
            if( ( i2 = indexOfLink( anchors.get( i ).getLink(), arrayList ) ) == -1 ){
                // Not found, create new
                AnchorCountHolder ach = new AnchorCountHolder();
                ach.linkCount = 1;                                  // First occurrence
                ach.textCount = 1;                                  // First occurrence
                ach.link = anchors.get( i ).getLink(); // Set the link
                hashSet.add( anchors.get( i ).getText() );
                arrayList.add( ach );  // Add to Array
            }
            else{

                AnchorCountHolder ach = arrayList.get( i2 );
                if( hashSet.contains( anchors.get( i ).getText() ) ){
                    ach.textCount ++;                                // Increase the counter, we already know this text, no need to add
                }
                ach.linkCount ++;                                  // Link occurence
            }
            i++;

        }

        // The search starts at 0 and uses a strict comparison, so only a positive difference is
        // reported and ties keep the earlier group. When no group exceeds 0, nothing is appended
        // and 0 is returned.
        int largDifferencecSoFar = 0;
        String largestDiffString = null;
        int i2 = 0;
        while( i2 < arrayList.size() ){
            int diff;

            if( largDifferencecSoFar < ( diff = arrayList.get( i2 ).linkCount - arrayList.get( i2 ).textCount ) ){
                largestDiffString = arrayList.get( i2 ).link;
                largDifferencecSoFar = diff;
            }

            i2++;
        }
        if( largestDiffString != null )
            result.append( largestDiffString );
        return largDifferencecSoFar;
    }

    //=========================================================================================

    private int indexOfLink( String link, ArrayList< AnchorCountHolder > holders ){
        // This is a linear, case-insensitive search. A return of -1 tells countRepeatedLinks to
        // start a new group.
        int i=0;
        while( i < holders.size() ){
            if( holders.get( i ).link.equalsIgnoreCase( link ))
                return i;
            i++;
        }
        return -1;
    }

    //=========================================================================================

    @Override
	public int parseMessage( EmailMessage message, StringBuffer scoreBuffer, SMProfile profile, MessageDetail detail ) {

        // A plain-text body has no anchors to compare, so it scores 0 without any parsing.
        if( !message.isBodyInHtml() )
            return 0;

        List< LinkTag > list = parseLinks( ( (MailParser)message ).getLinksFromHtml() );

        StringBuffer buffer = new StringBuffer();

        // A misleading anchor takes precedence over the repeated-link check. The buffer then holds
        // every offending link or text, appended back to back.
        if( countMisleadingLinks( list, buffer ) > 0 ){
            printScoreString(scoreBuffer, weight, h.k("") + buffer.toString() + h.k(""));
            return weight;
        }

        // A fresh buffer keeps the link from countRepeatedLinks apart from the text appended by
        // the previous check.
        buffer = new StringBuffer();

        int valueSum  = countRepeatedLinks( list, buffer );

        // For example, 20 links with a surplus of 4 leave 16 other links, which is more than 10,
        // so the message scores 0. With 12 links and the same surplus, 8 remain and the surplus
        // test follows.
        if( list.size() - valueSum > 10 /* magic number */){  // If most of the links in this email are not misleading.
            return 0;
        }

        if( valueSum > 3 /* another magic number */ ) {

            String temp;

            // The reported link is shortened to keep the score string brief. substring(0, 49)
            // keeps the first 49 characters before the suffix is added.
            if( ( temp = buffer.toString() ).length() > 50/* same magic number as last*/) {
                String str = buffer.substring( 0, 50/* this magic number again*/ -1 );
                temp = str+h.k("");

            }

            printScoreString(scoreBuffer, weight, h.k("") + temp + h.k(""));

            return  weight;
        }
        return 0;
    }

    //=========================================================================================

    private List<LinkTag> parseLinks( List<String> anchors ){

        // Only anchors that parse, and whose lowercased link starts with a fixed prefix, are kept.
        // An anchor that throws VelroniaException is dropped silently, so one bad tag does not
        // stop the rest.
        List<LinkTag> list = new ArrayList();

        int i=0;
        while( i < anchors.size() ){
            try{
                LinkTag lt;
                if( ( lt = LinkTag.parse( anchors.get( i ) ) ).getLink().toLowerCase().startsWith( h.k("") ))
                    list.add( lt );
            }catch( VelroniaException e ){ /**/ }
            i++;
        }

        return list;
    }

    //=========================================================================================

    private int countMisleadingLinks( List< LinkTag> anchors, StringBuffer result){

        // Number of occurrences when the link text is a URL and is different
        int occurrence = 0;

        // This counts anchors whose visible text begins with one of two fixed prefixes and parses
        // as a URL, but whose real link either fails to parse or differs in protocol or host.
        // Anchors missing either the text or the link are skipped.
        Iterator<LinkTag> iterator = anchors.iterator();
        while( iterator.hasNext() ){

            LinkTag lt = iterator.next();

            String text = lt.getText();
            String link = lt.getLink();

            if( text == null || link == null )
                continue;

            if( !text.trim().toLowerCase().startsWith( h.k("") ) && !text.trim().toLowerCase().startsWith( h.k("") ) )
                continue;

            URL textURL, linkURL;
            try{
                // The text is lowercased before parsing, while the link is parsed as given.
                // Protocol and host are compared ignoring case in either case.
                textURL = new URL( text.trim().toLowerCase() );
            }catch( MalformedURLException e ){
                continue; // Ignore these cases
            }

            try{
                linkURL = new URL( link );
            }catch( MalformedURLException e ){
                // Here the raw link goes into result unescaped, unlike the text that is
                // HTML-escaped in the two other cases.
                occurrence++; // Add to occurrence because this is not valid
                result.append( link );
                continue;
            }

            // A protocol mismatch is counted and skips the host test, so no anchor adds more than
            // one to the count.
            if( !textURL.getProtocol().equalsIgnoreCase( linkURL.getProtocol() ) ){
                occurrence++;
                result.append( StringEscapeUtils.escapeHtml( text ) );
                continue;
            }

            // For example, text naming host a over a link to host b with the same protocol counts
            // once here.
            if( !textURL.getHost().equalsIgnoreCase( linkURL.getHost() ) ){
                occurrence++;
                result.append( StringEscapeUtils.escapeHtml( text ) );
            }
        }

        return occurrence;
    }

    //=========================================================================================

    private class AnchorCountHolder{
    	
    	/**
    	 * linkCount counts every anchor with this link. textCount starts at 1 and grows only for
    	 * anchors whose text was already seen.
    	 */
    	int linkCount;
        int textCount;
        String link;
        
        /**
         * Another holder or a String counts as equal when its link matches this link ignoring
         * case. Any other type is unequal.
         */
        @Override
        public boolean equals( Object other ){
            if( other instanceof AnchorCountHolder )
                return ( (AnchorCountHolder) other ).link.equalsIgnoreCase( link );
            if( other instanceof String )
                return link.equalsIgnoreCase( ( String ) other.toString() );
            return false;
        }
    }

    //=========================================================================================
}
