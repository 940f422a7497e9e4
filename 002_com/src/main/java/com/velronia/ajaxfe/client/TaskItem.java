/*
 * Serializable name and status pair tracked inside a TaskBatch; a new item starts as pending.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TaskItem implements Serializable
{
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_DONE = 2;
	public static final int STATUS_SKIPPED = 3;
	public static final int STATUS_FAILED = 4;
	/**
	 * Shares the value 4 with STATUS_FAILED, so reading a status cannot tell a cancelled item from
	 * a failed one.
	 */
	public static final int STATUS_CANCELLED = STATUS_FAILED;
	
	private String name;
	private int status = STATUS_PENDING;
	
	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}
}
