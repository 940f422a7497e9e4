package com.velronia.xeams.rulesengine.dmarc;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.LocalDomain;
import com.velronia.xeams.stagingserver.StagingServerConfig;

/**
 * The daily DMARC status check of the server's own domains: each local domain should publish a DMARC record
 * (its own or its organizational domain's); the ones that do not are logged as warnings.
 */
public class DmarcStatusChecker {

	/** @return the number of local domains that publish no DMARC record */
	public int check() {
		int missing = 0;
		for (LocalDomain d : StagingServerConfig.getInstance().getLocalDomains()) {
			String domain = d.getLocalHostName();
			if (domain == null || domain.length() == 0) {
				continue;
			}
			if (!new DmarcChecker(domain).hasRecord()) {
				missing++;
				LoggingFW.log(30000, this, "No DMARC record published for " + domain);
			}
		}
		return missing;
	}
}
