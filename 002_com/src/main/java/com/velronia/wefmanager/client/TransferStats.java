/*
 * Tracks byte counts and timing for a transfer: a running total since construction, plus a window
 * count and interval start that reset clears for each new action. Percent, speed and remaining
 * time are derived from the running total and the time since construction, with bytes below
 * startOffset left out of speed and estimate.
 */
package com.velronia.wefmanager.client;

import com.velronia.util.FileUtils;

public class TransferStats
{
	private long intervalStart = System.currentTimeMillis();
	private long startTime;
	private long totalSize;
	private String label;
	private int kind;
	private long maxSize;
	private long windowBytes;
	private long transferredBytes;
	private int status;
	
	// Byte offset from which the current action started; excluded from speed and
	// remaining time calculations.
	private long startOffset;

	public TransferStats()
	{
		startTime = System.currentTimeMillis();
		windowBytes = transferredBytes = 0;
	}

	public long getIntervalTime() 
	{
		return ( System.currentTimeMillis() - intervalStart );
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public long getTotalSize() 
	{
		return totalSize;
	}

	public long getTransferredBytes()
	{
		return transferredBytes;
	}

	/**
	 * For example, 250 of 1000 bytes gives 25; a total size of 0 yields 0 instead of dividing.
	 */
	public int getPercent()
	{
		int percent = 0;
		if( totalSize > 0 )
			percent =  (int) ( 100. * transferredBytes / totalSize );

		return percent;
	}

	public void setStartOffset( long startOffset ) 
	{
		this.startOffset = startOffset;
	}

   /**
    * Clears the window counter and offset but keeps transferredBytes and startTime, so totals span
    * all actions.
    */
   public void reset( int kind, String label, long maxSize )
   {
      this.kind = kind;
      this.label = label;
      this.maxSize = maxSize;

      this.intervalStart = System.currentTimeMillis();
      windowBytes = 0;
      startOffset = 0;
   }

	public void setTotalSize( long totalSize ) 
	{
		this.totalSize = totalSize;
	}

	public long getWindowBytes()
	{
		return windowBytes;
	}

	public void addBytes( long bytes )
	{
		windowBytes += bytes;
		transferredBytes += bytes;
	}

	public long getTotalTime() 
	{
		return System.currentTimeMillis() - startTime;
	}

	public long getEstimatedRemaining() 
	{
		if( transferredBytes == 0 )
			return 0;

		long completedTime = getTotalTime();
		// Scales elapsed time by total size over bytes counted since startOffset: after 10 s with
		// 200 of 1000 bytes and offset 0, the projection is 50 s, leaving 40 s.
		long totalTime = (long) ( ( completedTime * totalSize * 1.0 ) / ( transferredBytes - startOffset ));
		return totalTime - completedTime;
	}

	public String getLabel()
	{
		return label;
	}

	public String getSpeedText() 
	{
		long ms = getTotalTime();
		double bps = ( transferredBytes - startOffset ) * 1000. / ms;
		return FileUtils.formatBytes((long) bps ) + unnamed.b.g("");
	}

	public int getStatus() 
	{
		return status;
	}

	public int getKind() 
	{
		return kind;
	}
}
