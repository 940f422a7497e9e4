/*
 * Project2 extends the project bean with in-memory session logging and edits to the user list.
 * Login lookups, read-only changes and removals each scan the inherited users list and match
 * logins case-insensitively. Log holders live only in this object, and projects order by name so
 * the manager can sort them.
 */
package com.velronia.syncrify.project;

import com.velronia.syncrify.bean.ProjectBean;
import com.velronia.syncrify.bean.ProjectLogHolder;
import com.velronia.syncrify.bean.ProjectUserBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Project2 extends ProjectBean implements Comparable<Project2> {

	private List<ProjectLogHolder> logHolders = new ArrayList<ProjectLogHolder>(); 	// Not persisted

	public Project2 (){}
	
	public boolean hasUser(String login){
		for(ProjectUserBean user : users){
			if(user.getLogin().equalsIgnoreCase(login))
				return true;
		}
		return false;
	}

	/**
	 * Keeps one holder per equal key: a holder equal to an existing one only refreshes that
	 * entry's last-access time and is itself dropped.
	 */
	public void addLogHolder(ProjectLogHolder logHolder){
		for(ProjectLogHolder h : logHolders) {
			if (h.equals(logHolder)){
				h.updateLastAccessed();
				return;
			}
			
		}
		logHolders.add(logHolder);
	}
	
	public List<ProjectLogHolder> getLogHolders(){
		return this.logHolders;
	}
	
	public File getRepositoryFile(){
		return new File (repostoryPath, this.name);
	}

	public boolean toggleReadonly(String login){
		for(ProjectUserBean user : users){
			if(user.getLogin().equalsIgnoreCase(login)){
				user.setReadonly(!user.isReadonly());
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when login was absent and a new user was appended; updating an existing
	 * user returns false.
	 */
	public boolean setUserReadonly(String login, boolean readonly){
		for(ProjectUserBean user : users){
			if(user.getLogin().equalsIgnoreCase(login)){
				user.setReadonly(readonly);
				return false;
			}
		}
		
		// If we have reached here, then the user is a new user
		ProjectUser user = new ProjectUser(login, readonly);
		users.add(user);
		return true;
	}
	@Override
	public int compareTo(Project2 o) {
		return name.compareTo(o.name);
	}

	public boolean removeUser(String login){
		int index = -1;
		for(ProjectUserBean user : users){
			index ++;
			if(user.getLogin().equalsIgnoreCase(login)){
				// index equals the matched user's position, and returning at once means the loop
				// never continues over the changed list.
				users.remove(index);
				return true;
			}
		}
		return false;
	}
}
