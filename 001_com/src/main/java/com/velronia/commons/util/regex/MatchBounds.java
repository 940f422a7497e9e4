package com.velronia.commons.util.regex;

public class MatchBounds {
	private int start = -1;
	private int end = -1;

	/**
	 * @return the start
	 */
	public int getStart() {
		return start;
	}

	/**
	 * @return true if start is set and end is not before it
	 */
	public boolean isMatched() {
		if((end==start)&&(start>=0))
			return true;
		else if((start>=0)&&(end>start))
			return true;
		return false;
	}

	/**
	 * @return the end
	 */
	public int getEnd() {
		return end;
	}

	public String toString() {
		return (unnamed.I.C("") + start + unnamed.I.C("")
				+ end);
	}
	/**
	 * @param start the start to set
	 */
	public void setStart(int start) {
		this.start = start;
	}
	/**
	 * @param end the end to set
	 */
	public void setEnd(int end) {
		this.end = end;
	}
}
