/*
 * Orders message holders by ascending score, returning -1, 0 or 1; for example, scores 3 and 7
 * compare as -1.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.xeams.bean.MessageFileHolder;

import java.util.Comparator;

public class ScoreComparator implements Comparator<MessageFileHolder> {
	
	@Override
	public int compare(MessageFileHolder o1, MessageFileHolder o2) {

		if (o1.getScore()==o2.getScore()) return 0;
		
		if (o1.getScore()>o2.getScore()) return 1;
		
		return -1;
	}

}
