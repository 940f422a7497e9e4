/*
 * Process-wide registry of CertificateListener callbacks, reached through the lazily created
 * instance from getInstance.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class CertificateNotifier
{

	/**
	 * Duplicates are kept, so a listener added twice is notified twice; removeListener drops one
	 * occurrence.
	 */
	private List<CertificateListener> listeners = new ArrayList<CertificateListener>();
	private static CertificateNotifier instance = null;

	private CertificateNotifier()
	{
	}

	public void addListener(CertificateListener list)
	{
		listeners.add(list);
	}

	public void removeListener(CertificateListener list)
	{
		listeners.remove(list);
	}

	public void notifyListeners(String cipher, String ipAddress, CertificateInfo info)
	{
		// The try wraps the whole loop, so a Throwable from one listener skips all later ones;
		// only its message is logged, at level 40000.
		try
		{
			for (CertificateListener listener: listeners)
			{
				listener.onCertificates(cipher, ipAddress, info);
			}
		}
		catch (java.lang.Throwable e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	public static CertificateNotifier getInstance()
	{
		if (instance == null)
		{
			instance = new CertificateNotifier();
		}
		return instance;
	}
}
