/*
 * Orders map entries by their OccurrenceCount values from highest to lowest, so a sort puts the
 * most frequent entries first.
 */
package com.velronia.xeams.rulesengine.bayesian;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

class OccurenceSorter implements Comparator, Serializable {
	static final long serialVersionUID = -3617989990606557480L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object obj1, Object obj2) {
		final Map.Entry e1 = (Map.Entry) obj1;
		final Map.Entry e2 = (Map.Entry) obj2;
		final OccurrenceCount t1 = (OccurrenceCount) e1.getValue();
		final OccurrenceCount t2 = (OccurrenceCount) e2.getValue();
		final int value1 = t1.getValue();
		final int value2 = t2.getValue();

		// Subtracting the first count from the second makes the larger count sort first: counts 7
		// and 3 give -4, so 7 goes ahead.
		return value2 - value1;
	}

}
