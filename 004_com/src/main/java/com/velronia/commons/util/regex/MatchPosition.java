/*
 * Holds the start and end offsets of the last match that RegexUtil.extractChained picked, with -1
 * for both meaning nothing has been recorded yet.
 */
package com.velronia.commons.util.regex;

/**
 * Used by RegexUtil.extractWithParam and RegexUtil.extractChained
 */
public class MatchPosition
{
    private int start=-1;
    private int end = -1;

    public MatchPosition()
    {
    }

    public void setStart( int n)
    {
        start = n;
    }

    public void setEnd( int n)
    {
        end = n;
    }

    public int getEnd()
    {
        return end;
    }

    public int getStart()
    {
        return start;
    }

    public String toString()
    {
        final StringBuffer buffer = new StringBuffer();
        buffer.append( unnamed.h.k("")).append( start).append( unnamed.h.k("")).append( end);
        return buffer.toString();
    }

    /**
     * True when start is at least 0 and end is not before it. For example, 3..3 (an empty match)
     * and 3..7 count as matched, while -1..-1 or 5..2 do not.
     */
    public boolean isMatched()
    {
        if ( end == start && start >= 0)
            return true;
        if ( start >= 0 && end > start)
            return true;
        return false;
    }
}
