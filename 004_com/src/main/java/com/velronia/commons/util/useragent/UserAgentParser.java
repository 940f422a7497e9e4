/*
 * Turns a mail client header string into a UserAgentInfo. First it picks a leading token with a
 * regex. Then it tests the string against a fixed sequence of markers, and the first branch that
 * matches sets family and version. If no marker matches, the last space-separated word is used.
 * Any exception along the way is logged and the partly filled result is returned. isMailAgent
 * reruns parse and checks the resulting agent text.
 */
package com.velronia.commons.util.useragent;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.useragent.UserAgentInfo;

public class UserAgentParser
{
    private String userAgent;
    
    public UserAgentParser( String userAgent)
    {
        this.userAgent = userAgent;
    }

    /**
     * This method will parse the user agent and tries to figure out the client
     * (agent/browser) used to send the email. It will set the agent, version and
     * client fields.
     *
     */
    public UserAgentInfo parse()
    {
        UserAgentInfo parsedMail = new UserAgentInfo( userAgent);
        if ( userAgent == null)
            return parsedMail;

        String tokenContainingAgentString = RegexUtil.findFirstText( userAgent, unnamed.h.k(""));
        // A match longer than two characters loses its first character. For example, a 6-character
        // match keeps its last 5. Matches of two characters or fewer are kept whole.
        if ( tokenContainingAgentString != null && tokenContainingAgentString.length() > 2)
            tokenContainingAgentString = tokenContainingAgentString.substring(1);
        // Set before the branches so that this value survives even if a branch throws.
        parsedMail.userAgent = tokenContainingAgentString;
        try
        {
            if ( userAgent.contains( unnamed.h.k("")))
            {
                String newUserAgent = userAgent.substring( userAgent.indexOf( unnamed.h.k("")));
                // Takes the text from the marker onward, cuts it at the first separator, then
                // splits it on spaces. The first word becomes family and the second becomes
                // version. If there is only one word, reading elements[1] throws, and the catch
                // below keeps the family already set.
                String[] elements = newUserAgent.split( unnamed.h.k(""))[0].split( " ");
                parsedMail.family = elements[0];
                parsedMail.version = elements[1];
            }
            else if ( userAgent.contains( "Microsoft Outlook"))
            {
                // Limit the agent to everything before the second semicolon (if any)
                int pos = tokenContainingAgentString.indexOf( ';');
                // Keeps everything before the second semicolon. For "A; B; C", the first ';' is at
                // 1 and the second is at 4, so the agent becomes "A; B". findFirstText returns ""
                // rather than null when nothing matches, so indexOf gives -1 and the text is kept.
                if ( pos > 0)
                {
                    pos = tokenContainingAgentString.indexOf( ';', pos +1);
                    if ( pos > 0)
                        tokenContainingAgentString = tokenContainingAgentString.substring( 0, pos);
                }
                parsedMail.userAgent = tokenContainingAgentString;

                parsedMail.family = "Microsoft Outlook";

                tokenContainingAgentString = RegexUtil.findFirstText( userAgent, unnamed.h.k(""));
                // The version is whatever follows a prefix of the literal's length. If the match
                // is no longer than that prefix, the version becomes "Unknown".
                if ( tokenContainingAgentString != null && tokenContainingAgentString.length() > unnamed.h.k("").length())
                    parsedMail.version = tokenContainingAgentString.substring( unnamed.h.k("").length());
                else
                    parsedMail.version = "Unknown";
            }
            else if ( userAgent.contains( "MSOffice"))
            {
                // Plain MSOffice headers get fixed values and an empty version.
                parsedMail.userAgent = "MSOffice";
                parsedMail.family = "Microsoft Outlook";
                parsedMail.version = "";
            }
            else if ( userAgent.contains( unnamed.h.k("")))
            {
                String newUserAgent = userAgent.substring( userAgent.indexOf( unnamed.h.k("")));
                String[] elements = newUserAgent.split( " ")[0].split( "");
                parsedMail.family = "MS Edge";
                parsedMail.version = elements[1];
            }
            else if ( userAgent.contains( unnamed.h.k("")))
            {
                String newUserAgent = userAgent.substring( userAgent.indexOf( unnamed.h.k("")));
                String[] elements = newUserAgent.split( " ")[0].split( "");
                parsedMail.family = elements[0];
                parsedMail.version = elements[1];
            }
            else if ( userAgent.contains( unnamed.h.k("")))
            {
                String newUserAgent = userAgent.substring( userAgent.indexOf( unnamed.h.k("")));
                String[] elements = newUserAgent.split( " ")[0].split( "");
                parsedMail.family = elements[0];
                parsedMail.version = elements[1];
            }
            else if ( userAgent.contains( unnamed.h.k("")))
            {
                String newUserAgent = userAgent.substring( userAgent.indexOf( unnamed.h.k("")));
                String[] elements = newUserAgent.split( " ")[0].split( "");
                parsedMail.family = elements[0];
                parsedMail.version = elements[1];
            }
            else if ( userAgent.contains( unnamed.h.k("")))
            {
                String newUserAgent = userAgent.substring( userAgent.indexOf( unnamed.h.k("")));
                String[] elements = newUserAgent.split( " ")[0].split( "");
                parsedMail.family = elements[0];
                parsedMail.version = elements[1];
            }
            else if ( userAgent.contains( unnamed.h.k("")))
            {
                String newUserAgent = userAgent.substring( userAgent.indexOf( unnamed.h.k("")));
                String[] elements = newUserAgent.split( " ")[0].split( "");
                parsedMail.family = elements[0];
                parsedMail.version = elements[1];
            }
            else
            {
                // Fallback: the last space-separated word is taken as the agent. For "Foo Bar/2",
                // that is "Bar/2". A header made only of spaces splits into an empty array, so
                // s[-1] throws and is caught below.
                String[] s = userAgent.split( " ");
                int nElements = s.length;
                String agent = s[ nElements -1];

                if ( agent.contains( ""))
                {
                    String[] elements = agent.split( "");
                    // With fewer than two pieces, the whole word becomes family and version is
                    // left empty.
                    if ( elements.length >= 2)
                    {
                        parsedMail.family = elements[0];
                        parsedMail.version = elements[1];
                    }
                    else
                    {
                        parsedMail.family = agent;
                        parsedMail.version = "";
                    }
                }
                else
                {
                    parsedMail.family = agent;
                    parsedMail.version = "";
                }
            }
        }
        catch ( Throwable t)
        {
            // Any failure, including index errors from the splits above, is logged at level 30000
            // together with the raw header. Fields set before the failure are kept in the returned
            // object.
            LoggingFW.log( 30000, this, unnamed.h.k("") + userAgent);
        }

        return parsedMail;
    }

    /**
     * Looks at the agent and attempts to figure out whether the agent is a mail agent.
     * @return true or false to indicate whether or not this entity in agent or not
     */
    public boolean isMailAgent()
    {
        // Each call parses the header again. The result is false when the parsed info has no
        // userAgent value.
        UserAgentInfo pm = parse();
        if ( pm.userAgent == null)
            return false;

        // Lowercased once here, so the check below is case-insensitive. The further toLowerCase
        // calls repeat the same conversion.
        String clientAgent = pm.userAgent.toLowerCase();
        if ( clientAgent.toLowerCase().contains( unnamed.h.k("")) || clientAgent.toLowerCase().contains( unnamed.h.k("")))
            return true;
        return false;
    }


}
