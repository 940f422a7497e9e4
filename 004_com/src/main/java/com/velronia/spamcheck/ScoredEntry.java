/*
 * One scored item, with score, hit count, weight, reason and address. Its natural order is by
 * score alone, which lets ScanResult.getEntries put the highest score first.
 */
package com.velronia.spamcheck;

public class ScoredEntry implements Comparable<ScoredEntry> {
	private int score, hits;
	private float weight;
	private String reason, address;

	public int getScore() {
		return score;
	}

	// sorts entries by descending score
	@Override
	public int compareTo(ScoredEntry org) {
		// A lower score returns 1 and so sorts after the other entry: with scores 5 and 9, the 9
		// comes first. Equal scores compare as 0 whatever the hits, weight, reason or address.
		if (this.score < org.score) {
			return 1;
		} else if (this.score > org.score) {
			return -1;
		} else {
			return 0;
		}
	}

	public String getReason() {
		return reason;
	}

	public String getAddress() {
		return address;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public float getWeight() {
		return weight;
	}

	public void setHits(int hits) {
		this.hits = hits;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public int getHits() {
		return hits;
	}

	public void setScore(int score) {
		this.score = score;
	}

}
