/*
 * Holds one order line, its name, description, cost, priority and sequence number, behind plain
 * setters and getters, and compares lines by priority alone.
 */
package com.velronia.licensing;

public class LineItem
   implements
   	Comparable<LineItem>
{
	
	public float getCost()
	{
		return cost;
	}
	public void setSequence( int pSeq ){
		sequence = pSeq;
	}

	public int getPriority()
	{
		return priority;
	}
	public String getName()
	{
		return name;
	}
	public String getDescription()
	{
		return description;
	}
	public void setPriority( int pPriority )
	{
		priority = pPriority;
	}
	public void setDescription( String pDescription )
	{
		description = pDescription;
	}
	public void setCost( float pCost )
	{
		cost = pCost;
	}
	private int sequence;
	private String name;
	private String description;
	private int priority;
	private float cost;
	public int getSequence(){
		return sequence;
	}
	
	// higher priority sorts first
	@Override
	public int compareTo( LineItem o ){
		// Direct comparison rather than subtraction; e.g. priority 2 against 7 returns 1, so this
		// line sorts after the other; equal priorities return 0 whatever the other fields hold.
		if ( this.priority < o.priority ){
			return 1;
		}else if ( this.priority > o.priority ){
			return -1;
		}else{
			return 0;
		}
	}
	
	public void setName( String pName )
	{
		name = pName;
		
	}
	
}
