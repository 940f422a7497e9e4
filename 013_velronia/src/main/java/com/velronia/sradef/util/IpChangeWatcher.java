package com.velronia.sradef.util;

import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;

final class IpChangeWatcher implements Runnable
{
	private DailyTaskRunner owner;

	IpChangeWatcher(DailyTaskRunner taskRunner)
	{
		this.owner = taskRunner;
	}

	/**
	 * Polls the local address every ten minutes without end. Only an interrupt stops the loop.
	 */
	public final void run()
	{
		while(true)
		{
			// The address is reread on each pass, so a change that reverts within one ten-minute
			// window goes unseen.
			String ipOld = TimeFormatter.getLocalAddress();
			try
			{
				Long tenMinutes = 1000L * 60 * 10;
				Thread.sleep(tenMinutes);
				String ipNew = TimeFormatter.getLocalAddress();
				
				// Old and new IP addresses are not the same. IP address has just been changed. Run one-time end-of-day tasks. 
				if( !ipOld.equals(ipNew))
				{
					LoggingFW.log(20000, owner, "Running end-of-day tasks. Total tasks: " + owner.tasks.size());
					// Tasks run on this thread in registration order. A runtime exception from a
					// task is not caught and ends the watcher.
					for(int i=0; i<owner.tasks.size(); i++)
					{
						EndOfDayTask task = (EndOfDayTask) owner.tasks.get(i);
						task.runEndOfDay();
					}
				}
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

}
