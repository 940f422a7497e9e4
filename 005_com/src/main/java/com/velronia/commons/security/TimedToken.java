package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.StringCodec;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class TimedToken {
	private int ttlSeconds=300;
	
	public TimedToken() {
		super();
	}

	public boolean isValid(String token) {
		
		try {
			token = StringCodec.decode(token);
			
			DelimitedString braked = new DelimitedString(token, "");
			if (braked.getTokenCount()!=2) {
				return false;
			}
			
			// Check the time
			long ts = CommonUtil.parseLong(braked.getToken(0), 0);
			
			if (!braked.getToken(1).equals(StringDecoder.xorDecode("")) || Math.abs(System.currentTimeMillis()-ts) >= ttlSeconds * 1000) {
				return false;
			}
		} catch (VelroniaException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the timed token
	 * @return String
	 */
	public String generateToken() {
		String token = System.currentTimeMillis() + "" + StringDecoder.xorDecode("");
		try {
			return StringCodec.encode(token);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
		}
		return null;
	}

	/**
	 * Default token expiration time is 5 minutes (300 seconds). If the time skew
	 * between the client and the server machine exceeds this value, then this method
	 * can be used to adjust the valid time.
	 * @param ttlSeconds The validity window in seconds
	 */
	public void setTtlSeconds(int ttlSeconds) {
		this.ttlSeconds = ttlSeconds;
	}
	public int getTtlSeconds() {
		return ttlSeconds;
	}
}
