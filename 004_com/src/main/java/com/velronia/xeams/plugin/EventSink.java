package com.velronia.xeams.plugin;

public interface EventSink 
{	
	/** Hook called on exit from message processing. */
	int handleExit(EmailMessage msg, int ehv, SMProfile profile, int currentGlobalVal);

	/** Hook called on entry to message processing. */
	int handleEntry(EmailMessage msg, SMProfile profile, int ehv);
}
