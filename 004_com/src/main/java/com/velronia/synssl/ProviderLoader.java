package com.velronia.synssl;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.security.Provider;

public class ProviderLoader {

	// Attempts to load the Provider
	// Returns a provider object on success. "null" on failure
	public Provider loadProvider() {

		// Attempt 1 to load the providers
		try {
			return (Provider) Class.forName(StringDecoder.decode( "nkXuKoMT6QWbLf5xombu3WFB2bl4omdyoywhZGpQsuZM=" )).newInstance();

			// Attempt 2
		} catch (Throwable t) {

			try {
				return (Provider) Class.forName(StringDecoder.decode( "y9tzVUrmc4hB5CQB1tA9EKRa8P31n8u6xAU110+RFs0=" )).newInstance();

			} catch (Throwable t1) {
				LoggingFW.log(40000, this, new StringBuilder( StringDecoder.decode( "hwe8kBehdusKBb9KqfYCJ1PUrXRfsxgLpxu+3YIYwzaTnP3C1S3PavjU635AVdaq" ) ).append(t1.getClass().getName()).append( StringDecoder.decode( "7VDokhKOFfY6CH8/AfRAE2NP1tql6LJzElIp9fFMmnmA67e6RBbkDj6Q18gNBd9Z90YoI0aLsKgmS8YLq9LhPQ==" ) ).append(t1.getMessage()).toString());
			}
			return null;
		}
	}
}
