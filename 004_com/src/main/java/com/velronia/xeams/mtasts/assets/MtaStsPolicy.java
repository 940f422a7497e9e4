/*
 * Holds one policy, either fetched from a URL derived from a StsPolicyRecord or supplied as text.
 * parseText turns the text into valid key/value lines, applies mode, MX patterns, max age and
 * domain, and builds a policy record from the same lines when none exists. Max age is clamped
 * against FetchConfig limits, and each problem goes into errors, where any header line makes
 * isUsable false. The inherited config is read while parsing, so setConfig must come first.
 */
package com.velronia.xeams.mtasts.assets;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.mtasts.report.KeyValuePair;
import com.velronia.xeams.mtasts.config.Configurable;
import com.velronia.xeams.mtasts.config.FetchConfig;
import unnamed.StringDecoder;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.security.InvalidParameterException;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public final class MtaStsPolicy extends Configurable
{
	private TlsRptRecord tlsRptRecord;

	/**
	 * Wraps the given value in a fixed prefix and suffix, appending it as is without any check.
	 */
	public static String buildPolicyUrl(String policyUrl)
	{
		StringBuilder b = new StringBuilder(StringDecoder.decode(""));
		b.append(policyUrl).append(StringDecoder.decode(""));
		return b.toString();
	}
	
	public boolean isRefreshed()
	{
		return refreshed;
	}

	public void setRefreshed(boolean refreshed)
	{
		this.refreshed = refreshed;
	}
	
	private List<Certificate> certificates;
	private final List<String> mxPatterns = new ArrayList<String>();
	private StsMode mode = StsMode.NONE;
	/**
	 * Lifetime in seconds: isExpired adds it to fetchTime and compares the sum with the current
	 * epoch second.
	 */
	private int maxAge;
	/**
	 * Epoch seconds; it stays zero until the URL constructor stamps it or buildRecord reads it
	 * from the text.
	 */
	private long fetchTime = 0L;
	private String domain;
	private String policyText;
	
	private StsPolicyRecord policyRecord;
	private boolean modeParsed = false;
	private boolean refreshed;
	
	private final TextSection errors = new TextSection();
	
	public boolean isUsable()
	{
		// All four must hold: no header errors, a mode other than NONE, a positive max age and at
		// least one MX pattern; body errors do not count.
		if (errors.getHeaderLines().isEmpty() && mode != StsMode.NONE && maxAge > 0 && ! mxPatterns.isEmpty())
			return true;
		return false;
	}
	
	public TextSection getErrors()
	{
		return errors;
	}
	
	public List<String> getMxPatterns()
	{
		return mxPatterns;
	}

	public String getDomain()
	{
		return domain;
	}

	public StsMode getMode()
	{
		return mode;
	}

	/**
	 * Runs after applyRecords, so domain is already set when it goes into the record string; the
	 * last pair for each key wins and a blank id is ignored. A missing URL or id, or a fetch time
	 * not above zero, throws the unchecked InvalidParameterException out of parseText.
	 */
	private void buildRecord(List<KeyValuePair> pairs)
	{
		String policyUrl = null;
		String policyId = null;
		for (KeyValuePair pair : pairs)
		{
			String key = pair.getKey();
			if (key.equals(""))
			{
				policyUrl = pair.getValue();
			}
			else if (key.equals(StringDecoder.decode("")))
			{
				if (pair.getValue().trim().length() > 0)
					policyId = pair.getValue();
			}
			else if (key.equals(StringDecoder.decode("")))
			{
				try
				{
					this.fetchTime = Long.parseLong(pair.getValue());
				}
				catch (NumberFormatException e)
				{
					// an unparsable value leaves fetchTime unchanged
				}
			}
		}

		if (policyUrl != null && policyId != null && fetchTime > 0)
		{
			policyRecord = new StsPolicyRecord(policyUrl, new StringBuilder(StringDecoder.decode("")).append(domain).append(StringDecoder.decode("")).append(policyId).append(StringDecoder.decode("")).toString());
		}
		else
		{
			throw new InvalidParameterException(StringDecoder.decode(""));
		}

	}
	
	/**
	 * On failure the error is only logged and policyText stays null, so parseText later changes
	 * nothing and the policy stays unusable.
	 */
	private void fetchPolicy()
	{
		String urlString = buildPolicyUrl(policyRecord.getPolicyUrl());
		try
		{
			policyText = TGlob.fetchUrl(urlString);
		}
		catch (VelroniaException e)
		{
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(urlString).toString());
		}
	}

	public String getPolicyText()
	{
		return policyText;
	}

	public boolean isExpired()
	{
		// Inclusive bound: with fetchTime 1000 and maxAge 600, the policy counts as expired from
		// epoch second 1600 on.
		if (fetchTime + maxAge <= Instant.now().getEpochSecond())
			return true;
		return false;
	}

	/**
	 * Returns this for chaining; null text leaves every field untouched.
	 */
	public MtaStsPolicy parseText()
	{
		if (policyText != null)
		{
			List<KeyValuePair> records = readRecords();
			applyRecords(records);

			if (policyRecord == null)
			{
				buildRecord(records);
			}
		}
		return this;
	}

	/**
	 * Each pattern is rewritten by one string replacement and then used as a regular expression
	 * that must match the whole host name; a rewrite that is not valid regex throws
	 * PatternSyntaxException.
	 */
	public boolean matchesHost(String hostName)
	{
		// testing mode accepts every host
		if (mode.equals(StsMode.TESTING))
		{
			return true;
		}
		for (String pattern : mxPatterns)
		{
			if (hostName.matches(pattern.replace(StringDecoder.decode(""), StringDecoder.decode(""))))
				return true;
		}
		return false;
	}

	public int getMaxAge()
	{
		return maxAge;
	}
	
	public List<Certificate> getCertificates()
	{
		return certificates;
	}

	/**
	 * The fetch time is stamped even when the fetch failed; nothing is parsed here, so callers
	 * still need setConfig and parseText.
	 */
	public MtaStsPolicy(StsPolicyRecord policyRecord)
	{
		this.policyRecord = policyRecord;
		fetchPolicy();
		this.fetchTime = Instant.now().getEpochSecond();
	}
	
	public MtaStsPolicy(String policyText)
	{
		this.policyText = policyText;	
	}

	private void applyRecords(List<KeyValuePair> pairs)
	{
		for (KeyValuePair pair : pairs)
		{
			String key = pair.getKey();
			if (key.equals(StringDecoder.decode("")))
			{
				// only the first mode entry counts; later ones are reported
				if (!modeParsed)
					mode = StsMode.get(pair.getValue()).orElse(StsMode.NONE);
				else
					errors.addBodyLine(new StringBuilder(StringDecoder.decode("")).append(pair.getValue()).toString());
				modeParsed = true;
			}
			else if (key.equals(StringDecoder.decode("")))
			{
				mxPatterns.add(pair.getValue());
			}
			else if (key.equals(StringDecoder.decode("")))
			{
				try
				{
					maxAge = Integer.parseInt(pair.getValue());
				}
				catch (NumberFormatException e)
				{
					// An unparsable value keeps the previous max age, zero at first, and blocks
					// usability only when certificate verification is configured.
					String s = new StringBuilder(StringDecoder.decode("")).append(pair.getValue()).toString();
					if (config.isVerifyCertificates())
						errors.addHeaderLine(s);
					else 
						errors.addBodyLine(s);
				}
				// Caps the value: 900000 against a configured limit of 604800 becomes 604800, with
				// a body note.
				if (maxAge > config.getMaxAge())
				{
					errors.addBodyLine(new StringBuilder(StringDecoder.decode("")).append(maxAge).append(StringDecoder.decode("")).append(config.getMaxAge()).toString());
					maxAge = Math.min(maxAge, config.getMaxAge());
				}
			}
			else if (key.equals(StringDecoder.decode("")))
			{
				domain = pair.getValue();
			}
		}
		// Floors apply after all pairs: an ENFORCE policy with max age 3600 and cache TTL 86400 is
		// raised to 86400; a TESTING policy is raised to the refresh interval instead.
		if (mode == StsMode.ENFORCE && maxAge < config.getCacheTtl())
		{
			errors.addBodyLine(new StringBuilder(StringDecoder.decode("")).append(maxAge).append(StringDecoder.decode("")).append(config.getCacheTtl()).toString());
			maxAge = Math.max(maxAge, config.getCacheTtl());
		}
		else if (mode == StsMode.TESTING && maxAge < config.getRefreshInterval())
		{
			errors.addBodyLine(new StringBuilder(StringDecoder.decode("")).append(maxAge).append(StringDecoder.decode("")).append(config.getRefreshInterval()).toString());
			maxAge = Math.max(maxAge, config.getRefreshInterval());
		}
	}

	public long getFetchTime()
	{
		return fetchTime;
	}

	/**
	 * Never returns null: blank lines are skipped, invalid pairs dropped, and a read failure logs
	 * the whole text and keeps what was read so far.
	 */
	private List<KeyValuePair> readRecords()
	{
		List<KeyValuePair> list = new ArrayList<KeyValuePair>();

		if (policyText != null)
		{
			LineNumberReader lnr = new LineNumberReader(new StringReader(policyText));
			try
			{
				String s;
				while ((s = lnr.readLine()) != null)
				{
					if (s.isEmpty())
						continue;

					KeyValuePair kvp = new KeyValuePair(s);
					if (kvp.isValid())
						list.add(kvp);
				}
			}
			catch (IOException e)
			{
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(policyText).toString());
			}
		}
		return list;
	}

	public MtaStsPolicy setTlsRptRecord(TlsRptRecord rec)
	{
		this.tlsRptRecord = rec;
		return this;
	}
	
	public TlsRptRecord getTlsRptRecord()
	{
		return tlsRptRecord;
	}

	/**
	 * Lines end in CRLF; policyRecord is dereferenced, so a text-built policy must have parsed
	 * successfully first or this throws NullPointerException.
	 */
	public String describe()
	{
		StringBuilder s = new StringBuilder();
		s.append(StringDecoder.decode("")).append(domain).append("\r\n");
		s.append(StringDecoder.decode("")).append(mode).append("\r\n");
		for (String p : mxPatterns)
		{
			s.append(StringDecoder.decode("")).append(p).append("\r\n");
		}
		s.append(StringDecoder.decode("")).append(maxAge).append("\r\n");
		s.append(StringDecoder.decode("")).append(fetchTime).append("\r\n");

		s.append(StringDecoder.decode("")).append(policyRecord.getPolicyUrl()).append("\r\n");
		s.append(StringDecoder.decode("")).append(policyRecord.getPolicyId()).append("\r\n");

		return s.toString();
	}

	public StsPolicyRecord getPolicyRecord()
	{
		return policyRecord;
	}

	@Override
	public MtaStsPolicy setConfig(FetchConfig config)
	{
		super.setConfig(config);
		return this;
	}

	@Override
	public String toString()
	{
		return policyText;
	}

}
