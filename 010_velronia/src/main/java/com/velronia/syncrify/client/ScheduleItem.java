/*
 * A plain data holder with no validation or behaviour. Priority starts as PRIORITY_LOW, the flags
 * start false, the timestamp starts at 0, and name and command start null until their setters are
 * called.
 */
package com.velronia.syncrify.client;

/**
 * Holds the name, command, timestamp, priority and state flags of one entry.
 */
public class ScheduleItem
{

	/**
	 * setPriority accepts any short, not only these two values.
	 */
	public final static short PRIORITY_LOW  = 1;
	public final static short PRIORITY_HIGH = 2;
	private short  priority = ScheduleItem.PRIORITY_LOW;

	private boolean enabled;
	private boolean active;
	private boolean scheduled;
	private boolean repeating;
	

	public void    setPriority(        short  priority){ this.priority      = priority;      }
	public short   getPriority(                      ){ return this.priority;               };
	
	public void    setName(       String  name)        { this.name         = name;         }
	public String  getName(                    )        { return this.name;         }

	public long    getTimestamp()                       { return this.timestamp;        }
	public void    setTimestamp(       long   timestamp){ this.timestamp    = timestamp;    }

	public String  getCommand()                         { return this.command;          }
	public void    setCommand(       String command)    { this.command      = command;      }

	public boolean isEnabled()                         { return this.enabled;          }
	public void    setEnabled(       boolean enabled)   { this.enabled      = enabled;      }
	
	public boolean isActive()                          { return this.active;           }
	public void    setActive(        boolean active)    { this.active       = active;       }

	public boolean isScheduled()                       { return this.scheduled;        }
	public void    setScheduled(        boolean scheduled){this.scheduled  = scheduled;    }
	
	public void    setRepeating(      boolean repeating){ this.repeating  = repeating;    }
	public boolean isRepeating(                       )  { return this.repeating;    }

	
	private String name;
	private long   timestamp;
	private String command;
}
