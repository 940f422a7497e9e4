package com.velronia.xeams.rulesengine.reports;

import com.velronia.xeams.users.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Holder implements Serializable {
	static final long serialVersionUID = -7701317753109483512L;

	protected List<User> users = new ArrayList<User>();

	public synchronized void addUser(final User user) {
		users.add(user);
	}

	public synchronized void deleteUser(final String userId) {
		final int i = getIndex(userId);
		users.remove(i);
	}

	public int usersCount() {
		return users.size();
	}

	public List<User> getUsers() {
		return users;
	}

	/**
	 * @param userId
	 * @return index of user or -1 if not found
	 */
	private int getIndex(final String userId) {
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getEmail().equalsIgnoreCase(userId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the user if found, else null
	 *
	 * @param userId
	 * @return if user found then return the user object, else null
	 */
	public User getUser(final String userId) {
		final int i = getIndex(userId);
		if (i == -1) {
			return null;
		} else {
			return users.get(i);
		}
	}

	public void deleteUser(final int i) {
		users.remove(i);
	}

	public boolean isUserExist(final String userId) {
		if (getIndex(userId) > -1) {
			return true;
		} else {
			return false;
		}
	}

	public String getUserId(final int k) {
		return users.get(k).getEmail();
	}

}
