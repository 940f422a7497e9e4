package com.velronia.commons.util.logging;

import java.util.Hashtable;

/**
 * Sequence is used to generate sequential values. It is kind of like Oracle sequence. Only difference is
 * that the sequence values are available within the scope of a JVM
 */
public class Sequence
	{
	/**
	 * One table shared by the whole JVM, keyed by sequence name. Values live only in memory and
	 * start over when the JVM restarts. A null name throws NullPointerException, since Hashtable
	 * takes no null keys.
	 */
	private static Hashtable sequences;

	static
		{
		sequences = new Hashtable ();
		}
		
	//===========================================================================
	/**
	* This is kind of like CURVAL method of Oracle. The sequence, represented by sequenceName will be created if it does not exists
	*
	* @param sequenceName, String, which represents the sequence for which current value is requested
	* @return long, contains the current value
	*/
	public static long getCurVal (String sequenceName)
		{
		// Creates the sequence on first use without advancing it. Later getNextVal calls continue
		// from the same SequenceValue.
		SequenceValue curVal = (SequenceValue)sequences.get (sequenceName);
		if (curVal == null)
			{
			curVal = new SequenceValue ();
			sequences.put (sequenceName, curVal);
			}
		return (curVal.getValue ());
		}

	//===========================================================================
	/**
	* This is kind of like NEXTVAL method of Oracle. The sequence, represented by sequenceName will be created if it does not exists
	*
	* @param sequenceName, String, which represents the sequence for which next value is requested
	* @return long, contains the next value
	*/
	public static long getNextVal (String sequenceName)
		{
		// Same lazy creation as getCurVal, so either method may be the first call for a name.
		SequenceValue curVal = (SequenceValue)sequences.get (sequenceName);
		if (curVal == null)
			{
			curVal = new SequenceValue ();
			sequences.put (sequenceName, curVal);
			}
		return (curVal.incValue ());
		}
	}
