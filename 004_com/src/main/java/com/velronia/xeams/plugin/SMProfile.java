package com.velronia.xeams.plugin;

/**	Gives access to the settings of the profile under whose context the filters run.	*/
public interface SMProfile 
{
	int getScoreThreshold();
	int getGreyAreaThreshold();
	int getDeletionThreshold();
	int getProfileId();
	boolean isConfigFlagSet(long whichFlag);
}
