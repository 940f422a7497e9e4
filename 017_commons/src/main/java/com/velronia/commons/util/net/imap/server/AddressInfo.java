package com.velronia.commons.util.net.imap.server;

/**
 * One parsed address. original is always set by AddressParser. When the text splits into a single
 * token on @, personal, userId and domain stay null. Otherwise personal is trimmed and may be
 * empty.
 */
class AddressInfo
{
	private String original;
	private String personal;
	private String userId;
	private String domain;
	/**
	 * Returns the personal.
	 * @return String
	 */
	public String getPersonal()
	{
		return personal;
	}

	/**
	 * Returns the userId.
	 * @return String
	 */
	public String getUserId()
	{
		return userId;
	}

	/**
	 * Returns the domain.
	 * @return String
	 */
	public String getDomain()
	{
		return domain;
	}

	/**
	 * Returns the original.
	 * @return String
	 */
	public String getOriginal()
	{
		return original;
	}

	/**
	 * Sets the personal.
	 * @param personal The personal to set
	 */
	public void setPersonal(String personal)
	{
		this.personal = personal;
	}

	/**
	 * Sets the userId.
	 * @param userId The userId to set
	 */
	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	/**
	 * Sets the domain.
	 * @param domain The domain to set
	 */
	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	/**
	 * Sets the original.
	 * @param original The original to set
	 */
	public void setOriginal(String original)
	{
		this.original = original;
	}

}
