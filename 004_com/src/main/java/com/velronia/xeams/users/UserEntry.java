/*
 * Holds a user's email, an optional display name and an int kind that picks which type check
 * answers true and which suffix toString appends; entries sort by email.
 */
package com.velronia.xeams.users;

public class UserEntry implements Comparable<UserEntry> {

	/*
	 * The kind of the entry, a number from 1 to 5
	 */
	private int type;

	public int getType() {
		return type;
	}

	public boolean isTypeOne() {
		if (type == 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTypeFive() {
		if (type == 5) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTypeFour() {
		if (type == 4) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTypeThree() {
		if (type == 3) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTypeTwo() {
		if (type == 2) {
			return true;
		} else {
			return false;
		}
	}

	private String email;
	private String displayName;

	/**
	 * Falls back to the email when no display name is set or it is empty, so callers get a label
	 * whenever the email is set.
	 */
	public String getDisplayName() {
		if (displayName == null || displayName.isEmpty()) {
			return email;
		} else {
			return displayName;
		}
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public UserEntry(String email, int type) {
		super();
		this.email = email;
		this.type = type;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int compareTo(UserEntry e2) {
		// Uses String.compareTo, so ordering is case-sensitive: "Bob@x" sorts before "alice@x"
		// because uppercase letters have lower code points.
		return email.compareTo(e2.email);
	}

	@Override
	public String toString() {
		if (type == 4) {
			return email + unnamed.h.k("");
		} else if (type == 3) {
			return email + unnamed.h.k("");
		} else if (type == 2) {
			return email + unnamed.h.k("");
		} else if (type == 1) {
			return email + unnamed.h.k("");
		} else if (type == 5) {
			return email  + unnamed.h.k("");
		}
		
		// Any type outside 1 to 5 falls through here and prints the bare email.
		return email;
	}
}// End::UserEntry
