package com.velronia.sradef.util;

/*
 * An extra check on whether the supplied words/keywords are valid.
 * An implementation that always returns true accepts everything.
 */

public interface TextFilter {
	public boolean accept( String wordsOrKeywords );
}
