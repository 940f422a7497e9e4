package com.velronia.xeams.contract;

import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.rulesengine.RulesEngine;

/**
 * A rule that the engine runs on a message once its checks are done (e.g. to forward some of its
 * attachments), in order of priority.
 */
public interface TransportRule {

	enum ProcessingResults { noProcessingRequired, processedSuccessfully, ranIntoErrors }

	int getPriority();

	ProcessingResults process(MailMessage message, EmailCheckResult result, RulesEngine engine);
}
