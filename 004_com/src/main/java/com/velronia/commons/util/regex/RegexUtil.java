package com.velronia.commons.util.regex;

import com.velronia.commons.util.TraceRegistry;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexUtil
{
    private static final String sourceName = "com.velronia.commons.util.regex.K";
    
    /**
     * Searches case-insensitively for all matches of the regular expression.
     *
     * @param mailbox Text being scanned
     * @param regex Regular expression to be used
     * @param[out] matches The mutable list contains all the matches as a list.
     * @retval On success, will return the number of matches found
     * @retval On failure, will return -1
     */

    public static int findAll( String mailbox, String regex, List<RegexMatch> matches)
    {
        int i = 0;
        
        if ( matches == null)
        {
            LoggingFW.log( 40000, sourceName, unnamed.h.k(""));
            return -1;
        }

        String id = TraceRegistry.getInstance().register( unnamed.h.k("") + regex, false);
        try
        {
            Pattern p = Pattern.compile( regex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher( mailbox);

            while ( m.find())
            {
                RegexMatch rs = new RegexMatch( m.start(), m.end(), mailbox.substring( m.start(), m.end()));
                int x = 0;
                for (int x2 = x; x2 < m.groupCount(); ++x)
                {
                    String group = m.group( x2);
                    rs.addGroup( group);
                    ++x2;
                }
                i++;
                matches.add( rs);
            }
            return i;
        }
        catch ( PatternSyntaxException pe)
        {
            if ( System.getProperty( unnamed.h.k(""), "false").equals( unnamed.h.k("")))
            {
                LoggingFW.log( 30000, sourceName, "" +regex +unnamed.h.k(""), pe);
            }
            else
                LoggingFW.log( 30000, sourceName, "" +regex +unnamed.h.k(""));
            return -1;
        }
        finally
        {
            TraceRegistry.getInstance().unregister( id);
        }
    }
    
    /**
     * Searches for the first match of the given regular expression.
     *
     * @return Returns the matching value and empty string if no match can be found
     */
    public static String findFirstText( String text, String regex)
    {
        String id = TraceRegistry.getInstance().register( unnamed.h.k("") + regex, false);
        String result = findNthMatch( text, regex, 1);
        TraceRegistry.getInstance().unregister( id);
        return result;
    }
    
    /**
     * Checks whether the provided regex pattern exists in the text.
     */
    public static boolean matchesPattern( String text, String regex, boolean caseSensitive)
    {
        String id = TraceRegistry.getInstance().register( unnamed.h.k("") + regex, false);
        
        try
        {
            Pattern p;
            if ( caseSensitive)
                p = Pattern.compile( regex);
            else
                p = Pattern.compile( regex, Pattern.CASE_INSENSITIVE);

            Matcher m = p.matcher( text);
            return m.find();
        }
        catch ( PatternSyntaxException pe)
        {
            if ( System.getProperty( unnamed.h.k(""), "false").equals( unnamed.h.k("")))
            {
                LoggingFW.log( 30000, sourceName, "" +regex +unnamed.h.k(""), pe);
            }
            else
                LoggingFW.log( 30000, sourceName, "" +regex +unnamed.h.k(""));
            return false;
        }
        finally
        {
            TraceRegistry.getInstance().unregister( id);
        }
    }
    
    
    /**
     * @param wholeText
     * @param searchString
     * @param instance
     * @param returnGroupNumber If the regex has more than one group pattern, you
     *        specify the group whose value will be returned or the group arrangement number.
     * @return the value of the specified group and instance
     */
    public static String extractWithParam( String wholeText, String searchString, int instance,
            int returnGroupNumber)
    {
        RegexSearchParam[] rsp = new RegexSearchParam[ 1];
        rsp[ 0] = new RegexSearchParam( searchString, instance, returnGroupNumber);
        MatchPosition extractPosition = new MatchPosition();
        return RegexUtil.extractChained( wholeText, rsp, extractPosition);
    }
    
    /**
     * Given several regular expressions, this method attempts to find a match sequentially where the
     * second regex pattern is used against the first captured value of the first regex pattern, so on
     * @param text
     * @param regexStrings
     * @param[out] matches On success, will return the first regex matched
     * @return true if the all chained pattern matched successfully and false otherwise
     */
    public static boolean findChained( String text, String[] regexStrings, List<RegexMatch> matches)
    {
        String mailbox = text;
        for ( int i = 0; i < regexStrings.length; i++)
        {
            matches.clear();
            
            if ( RegexUtil.findAll( mailbox, regexStrings[ i], matches) > 0)
            {
                if ( i == regexStrings.length -1)
                    return true;
                else
                    mailbox = matches.get( 0).getText();
            }
        }
        return false;
    }

    /**
     * Given several regular expressions, this method attempts to find a match sequentially where the second
     * regex pattern is used against the captured value of the first regex pattern, so on... 
     *
     * @param text Text to be extracted
     * @param regexParams An array of RegexSearchParams each containing the regex pattern to search and its
     *        instance number and return group.
     * @param[out] extractPosition If successful, it will contain the start and end of the last matched
     *        regex pattern
     * @return The text of the captured group where the chain has reached the end or a null or empty
     *         pattern; and empty string if any pattern of the chain failed to match.
     */
    
    public static String extractChained( String text, RegexSearchParam[] regexParams,
            MatchPosition extractPosition)
    {
        String extract = text;
        int validPatternPos = -1;
        
        List<RegexMatch> list = new ArrayList<RegexMatch>();
        int numParams = regexParams.length;
        if ( numParams == 0)
            return "";
        
        for ( int i = 0; i < numParams; i++)
        {
            String patternSearchString = regexParams[ i].getRegexString();
            if ( patternSearchString == null)
                break;
            if ( patternSearchString.length() == 0)
                break;
            
            validPatternPos = i;
            list.clear();
            int noFound = RegexUtil.findAll( extract, patternSearchString, list);
            if ( noFound <=0)
                return "";

            int instanceNo = regexParams[ i].getInstanceNumber();
            int returnGroupNo = regexParams[ i].getGroupNumber();
            int targetIndex = -1;
            if ( noFound >= instanceNo)
                targetIndex = instanceNo;
            else
                // If didn't find the desired number of instances of the pattern list,
                // choose the last one.
                targetIndex = noFound;
            RegexMatch rs = list.get( targetIndex -1);
            if ( rs.getGroupCount() == 0)
            {
                // Regular expression didn't have any groups. Get the entire matched text
                extract = rs.getText();
            }
            else if ( rs.getGroupCount() < returnGroupNo)
            {
                // If the regex didn't have that group, select the last group
                int lastGroupIndex = rs.getGroupCount() -1;
                extract = rs.getGroup( lastGroupIndex);
            }
            else
                // Return the desired group
                extract = rs.getGroup( returnGroupNo -1);

            extractPosition.setStart( rs.getStart());
            extractPosition.setEnd( rs.getEnd());
        }

        if ( validPatternPos != -1) 
            // At least one pattern was used. Maintain the last successful find.
            return extract;
        else
            return "";
    }
    
    /**
     *
     * @param text
     * @param instance Index of the instance to find. A value of 1, means find the first instance,
     *                 2 means the second instance, etc...
     * @param searchString
     * @return the matching value or empty string if no match can be found
     */
    public static String findNthMatch( String text, String searchString, int instance)
    {
        Pattern p;
        try
        {
            p = Pattern.compile( searchString, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher( text);
            while ( m.find())
            {
                instance--;
                if ( instance == 0)
                    return text.substring( m.start(), m.end());
            }
            return "";
        }
        catch ( PatternSyntaxException pe)
        {
            if ( System.getProperty( unnamed.h.k(""), "false").equals( unnamed.h.k("")))
            {
                LoggingFW.log( 30000, sourceName, "" +searchString +unnamed.h.k(""), pe);
            }
            else
                LoggingFW.log( 30000, sourceName, "" +searchString +unnamed.h.k(""));
        }
        return "";
    }
    
    /**
     * Checks whether the provided regex pattern exists in the text.
     *
     * @see RegexUtil#matchesPattern(String, String, boolean)
     */
    public static boolean containsPattern( String text, String regexPattern)
    {
        return matchesPattern( text, regexPattern, false);
    }
    
    public static int indexOfPattern( String text, String regexPattern)
    {
        int noOfTimesToRepeatSearch = 5;
        List<RegexMatch> matches = new ArrayList<RegexMatch>( noOfTimesToRepeatSearch);
        int size = RegexUtil.findAll( text, regexPattern, matches);
        if ( size <= 0 || matches.size() == 0)
            return -1;
        RegexMatch match = matches.get( 0);
        if ( match == null)
            return -1;
        return match.getStart();
    }
    
    public static int indexOfPatternFrom( String text, String regexPattern, int fromIndex)
    {
        if ( fromIndex <=0)
            return indexOfPattern( text, regexPattern);

        if ( fromIndex > text.length())
            return -1;

        int actualIndex = indexOfPattern( text.substring( fromIndex), regexPattern);
        if ( actualIndex >= 0)
            return fromIndex + actualIndex;
        return -1;
    }

    // ---- the names the callers of part 004 use for the members above (they called this class RegexHelper) ----

    public static int findMatches( String text, String regex, List<RegexMatch> matches)
    {
        return findAll( text, regex, matches);
    }

    /** @return the text of the first match, "" if none */
    public static String firstMatch( String text, String regex)
    {
        return findFirstText( text, regex);
    }

    public static String findFirstMatch( String text, String regex)
    {
        return findFirstText( text, regex);
    }

    public static String extract( String text, String regex)
    {
        return findFirstText( text, regex);
    }

    /** @return the group of the given match (both counted from 1) */
    public static String extract( String text, String regex, int instance, int group)
    {
        return extractWithParam( text, regex, instance, group);
    }

    public static String extractGroup( String text, String regex, int instance, int group)
    {
        return extractWithParam( text, regex, instance, group);
    }

    /** @return the first group of the first match */
    public static String findFirstGroup( String text, String regex)
    {
        return extractWithParam( text, regex, 1, 1);
    }

    /** @return true if the pattern is found in the text, case ignored */
    public static boolean matches( String text, String regex)
    {
        return matchesPattern( text, regex, false);
    }

    /** @return the text with every match of the pattern removed (the text itself if the pattern is invalid) */
    public static String stripPattern( String text, String regex)
    {
        try
        {
            return Pattern.compile( regex, Pattern.CASE_INSENSITIVE).matcher( text).replaceAll( "");
        }
        catch ( PatternSyntaxException pe)
        {
            return text;
        }
    }
}
