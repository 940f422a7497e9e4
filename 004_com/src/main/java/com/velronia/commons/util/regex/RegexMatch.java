/*
 * Records one match found by RegexUtil.findAll: its start and end offsets, the matched text, and
 * the captured group strings. The groups are appended in order through addGroup, so list index 0
 * holds the first captured group.
 */
package com.velronia.commons.util.regex;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a single match as a result of a search for a regular expression pattern.
 */
public class RegexMatch
{
    private int start=-1;
    private int end = -1;
    private String text;
    private List<String> groups;

    public RegexMatch( int start, int end, String text)
    {
        this.start = start;
        this.end = end;
        this.text = text;
        this.groups = new ArrayList<String>( 5);
    }

    public void setStart( int n)
    {
        start = n;
    }

    public void setEnd( int n)
    {
        end = n;
    }

    public void setText( String s)
    {
        text = s;
    }

    public int getEnd()
    {
        return end;
    }

    public int getStart()
    {
        return start;
    }

    public String getText()
    {
        return text;
    }

    /**
     *
     * @return the number of matched groups or 0 if there were no grouping in the regex pattern
     */
    public int getGroupCount()
    {
        return groups.size();
    }

    public List<String> getGroups()
    {
        // Returns the internal list itself, so a caller that changes it also changes this match.
        return groups;
    }

    /**
     * An index at or past the group count yields "" rather than an exception. With two groups,
     * index 2 returns "".
     */
    public String getGroup( int index)
    {
        if ( index >= groups.size())
            return "";
        return groups.get( index);
    }

    /**
     * Returns the new group count, so the first call returns 1.
     */
    public int addGroup( String s)
    {
        groups.add( s);
        return groups.size();
    }

    public String toString()
    {
        final StringBuffer buffer = new StringBuffer();
        buffer.append( unnamed.h.k("")).append( start).append( unnamed.h.k("")).append( end).append( unnamed.h.k("")).append( text);
        return buffer.toString();
    }

    /**
     * Same value as getGroupCount.
     */
    public int groupCount()
    {
        return getGroupCount();
    }
}
