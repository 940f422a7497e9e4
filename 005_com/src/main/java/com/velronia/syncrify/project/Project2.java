/*
 * Extends the project bean with membership edits keyed on login, where logins are compared
 * case-insensitively, and keeps a list of access-log holders. Projects sort by name,
 * case-sensitively, and the project list is kept in this order before it is saved.
 */
package com.velronia.syncrify.project;

import com.velronia.syncrify.bean.ProjectBean;
import com.velronia.syncrify.bean.ProjectLogHolder;
import com.velronia.syncrify.bean.ProjectUserBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Project2 extends ProjectBean implements Comparable<Project2> {

	/**
	 * Each distinct holder is kept once; a repeated holder only refreshes the stored one.
	 */
	private List<ProjectLogHolder> logHolders  = new ArrayList<ProjectLogHolder>();
	// --------------------------------------------------------------------------------
	public File getRepositoryFile() {
		// Resolves to a folder named after the project inside the repository path.
		return new File (repostoryPath, name) ;
	}
	// --------------------------------------------------------------------------------
	public boolean removeUser(String login) {
		int i=-1;
		for (ProjectUserBean user : users) {
			i++;
			if ( user.getLogin().equalsIgnoreCase(login)) {
				// The method returns right after removing, so the for-each iterator is never
				// advanced over the changed list and no ConcurrentModificationException arises;
				// only the first matching login is removed.
				users.remove(i);
				return true;
			}
		}
		return false ;
	}
	// --------------------------------------------------------------------------------
	public void addLogHolder(ProjectLogHolder holder) {
		for (ProjectLogHolder h : logHolders) {
			// Equality comes from the holder's equals; on a match the original object stays and
			// only its last-accessed time is updated.
			if ( h.equals(holder)) {
				h.updateLastAccessed();
				return;
			}
		}
		logHolders.add(holder);	
	}
	// --------------------------------------------------------------------------------
	public List<ProjectLogHolder> getLogHolders() {
		return logHolders;
	}
	// --------------------------------------------------------------------------------
	public boolean toggleReadonly(String login) {
		for (ProjectUserBean user : users) {
			if ( user.getLogin().equalsIgnoreCase(login)) {
				user.setReadonly(!user.isReadonly()) ;
				return true;
			}
		}
		return false ;
	}
	// --------------------------------------------------------------------------------
	public boolean hasUser(String login) {
		for (ProjectUserBean user : users) {
			if ( user.getLogin().equalsIgnoreCase(login)) {
				return true;
			}
		}
		return false ;
	}
	// --------------------------------------------------------------------------------
	@Override
	public int compareTo(Project2 pb) {
		// Case-sensitive, unlike the login and project-name lookups, so names that differ only by
		// case sort apart.
		return name.compareTo(pb.name) ;
	}
	// --------------------------------------------------------------------------------
	public boolean addUser(String login, boolean readonly) {
		// Did we find one? Do not replace
		for (ProjectUserBean user : users) {
			if ( user.getLogin().equalsIgnoreCase(login)) {
				// An existing member keeps its entry but takes the new readonly flag; false tells
				// the caller that no user was added.
				user.setReadonly(readonly);
				return false ;
			}
		}
		ProjectUser newUser = new ProjectUser (login, readonly);
		users.add(newUser);	
		return true ;
	}
	// --------------------------------------------------------------------------------

}
