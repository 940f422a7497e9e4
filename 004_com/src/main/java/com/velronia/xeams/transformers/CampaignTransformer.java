package com.velronia.xeams.transformers;

import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.obcampaign.CampaignThrottle;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Campaign transformer built on CampaignThrottle; it needs neither sender nor
 * recipients and keeps its state in a file under the config path.
 *
 */
public class CampaignTransformer extends CampaignThrottle {
	
	@Override
	protected String getCampaignId() {
		return StringDecoder.k("");
	}

	@Override
	protected boolean requiresRecipients() {
		return false;
	}

	@Override
	protected File getStateFile() {

		return new File(AppConfig.getConfigPath(), StringDecoder
				.k(""));
	}

	@Override
	protected boolean requiresSender() {
		return false;
	}

}
