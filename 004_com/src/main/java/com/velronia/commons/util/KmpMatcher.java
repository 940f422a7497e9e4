package com.velronia.commons.util;

/**
 * <b>Class description</b>
 * <p>
 * Class <code>KmpMatcher</code> exposes a simple function <code>indexOf</code>
 * which can be compared to the conventioal <code>indexOf(String)</code>
 * of the <code>String</code> class.
 * <p>
 * The code <code>indexOf(byte[], byte[])</code> finds the index of the second byte
 * array in the first. 
 * <p>
 * The implementation uses Knuth-Morris-Pratt string searching algorithm.
 * 
 */
public class KmpMatcher
{
	/**
	 * Builds the failure table required for the <code>indexOf</code> algorithm
	 */
	private int[] buildFailureTable(byte[] b)
	{
		int[] table = new int[b.length];
		int j = 0;
		for (int i=1; i < b.length; i++)
		{
			while (j > 0 && b[j] != b[i])
			{
				j = table[j-1];
			}
			if (b[j] == b[i]) j++;
			
			// Length of the longest proper prefix that is also a suffix up to i
			table[i] = j;
		}
		return table;
	}
	
	/**
	 * Finds the location of the search byte array in the target array.
	 * The function returns an <code>int</code> that represents the
	 * index, or location, at which the search byte array was first
	 * found.  The return value of <code>-1</code> denotes in inability
	 * to find the search byte array in the target array.
	 * 
	 * @param target array of bytes that is to be searched
	 * @param src array of bytes to search for
	 */
	public int indexOf(byte[] target, byte[] src)
	{
		// Build the table
		int[] table = buildFailureTable(src);
		
		// Store the number that tells u how many characters we matched
		int m = 0;
		
		if (target.length == 0) return -1;
		
		for (int cx=0; cx < target.length; cx++)
		{
			// Check for a mismatch
			while (m > 0 && src[m] != target[cx])
				m = table[m-1];		// Get the previous number from the failure table
			
			// Check for a match
			if (src[m] == target[cx]) m++;
			
			// Check if we have a match
			if (m == src.length)
				return cx-src.length+1;
		}
		return -1;
	}

}
