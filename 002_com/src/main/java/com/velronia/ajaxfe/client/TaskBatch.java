/*
 * Serializable batch of TaskItem entries, with a type code and an accumulated message, sent
 * through updateTask and shown by TaskReportDialog.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class TaskBatch implements Serializable
{
	public static final int TYPE_NONE = 0;
	public static final int TYPE_FILE = 1;
	public static final int TYPE_FOLDER = 2;
	public static final int TYPE_LINK = 3;
	
	private int type = TYPE_NONE;
	private String message;
	private TaskItem[] items;
	
	public void setType(int type)
	{
		this.type = type;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setItems(TaskItem[] items)
	{
		this.items = items;
	}

	/**
	 * Joins messages with CRLF. Because the constructor starts the message at "", appending "b"
	 * first gives "\r\nb". The null branch applies only after setMessage(null).
	 */
	public void appendMessage(String message){
		if (this.message == null){
			this.message = message;
			return;
		}
		this.message = this.message + "\r\n" + message;
	}
	
	public int getType()
	{
		return type;
	}

	public String getMessage()
	{
		return message;
	}

	public TaskItem[] getItems()
	{
		return items;
	}

	public TaskBatch()
	{
		message = "";
	}
	
	/**
	 * Linear scan by exact, case-sensitive name that returns the first match or null. Items must
	 * already be set, and each name non-null.
	 */
	public TaskItem findItem(String name){
		
		for (int i=0; i < items.length; i++){
			if (items[i].getName().equals(name))
				return items[i];
		}
		return null;
		
	}
	
}
