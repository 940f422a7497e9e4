package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;

import java.security.SecureRandom;

/**
 * A public-link package: the user it belongs to, its folder below the registry's base folder, the key its link
 * carries, when it was made and when it expires, and whether the link takes uploads. PbHolderRegistry keeps one
 * line of {@link #toStateString()} per holder.
 */
public class PbHolder {
	public enum PbHolderType {
		regular, manualUpdateZip, syncrifyClientJar
	}

	private static final String SEP = "\t";
	private static final SecureRandom random = new SecureRandom();

	private String login;
	private String holderId;
	private String holderKey = "";
	private long createdTime;
	private long expiryTime;
	private boolean uploadMode;
	private PbHolderType type = PbHolderType.regular;

	public PbHolder(String login, String holderId, long expiryTime, boolean uploadMode) {
		this.login = login;
		this.holderId = holderId;
		this.expiryTime = expiryTime;
		this.uploadMode = uploadMode;
		this.createdTime = System.currentTimeMillis();
	}

	/**
	 * Reads a holder back from a line of {@link #toStateString()}.
	 */
	public PbHolder(String state) throws VelroniaException {
		String[] f = state.split(SEP, -1);
		if (f.length != 7)
			throw new VelroniaException(state);
		try {
			login = f[0];
			holderId = f[1];
			holderKey = f[2];
			createdTime = Long.parseLong(f[3]);
			expiryTime = Long.parseLong(f[4]);
			uploadMode = Boolean.parseBoolean(f[5]);
			type = PbHolderType.valueOf(f[6]);
		} catch (IllegalArgumentException e) {
			throw new VelroniaException(state, e);
		}
	}

	/**
	 * Gives the holder a new random key for its link.
	 */
	public void initialize() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder(32);
		for (byte x : b)
			sb.append(String.format("%02x", x));
		holderKey = sb.toString();
		createdTime = System.currentTimeMillis();
	}

	public String toStateString() {
		return login + SEP + holderId + SEP + holderKey + SEP + createdTime + SEP + expiryTime + SEP + uploadMode + SEP + type.name();
	}

	public String getLogin() {
		return login;
	}

	public String getHolderId() {
		return holderId;
	}

	public String getHolderKey() {
		return holderKey;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public boolean isUploadMode() {
		return uploadMode;
	}

	public PbHolderType getType() {
		return type;
	}

	public void setType(PbHolderType type) {
		this.type = type;
	}
}
