package com.velronia.xeams.graphs;

public class SnapShot
{
	/**
	 * Time at which this snapshot is taken. 
	 */
	protected long snapShotTime = System.currentTimeMillis();
	
	public void setSnapShotTime( long time )
	{
		snapShotTime = time;
	}
	public long getSnapShotTime()
	{
		return snapShotTime;
	}
}
