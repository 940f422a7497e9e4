package com.velronia.xeams.rulesengine.bayesian;

import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

/**
 * The Bayesian word lists of one user, kept in the user's mailbox folder: a message the user moves out of or into the
 * junk folder teaches them that it is good or junk.
 */
public class BayesianFilter {

	private final BayesianStore store;

	public BayesianFilter(String email) {
		User user = UserRepository.getInstance().getUser(email);
		String dir = user == null ? AppConfig.getConfigPath() : user.getFolders().getRootPath();
		store = BayesianStore.getShared(dir, email);
	}

	public void learnGood(byte[] message) {
		store.getHamCorpus().updateRFC822(message);
		store.save();
	}

	public void learnBad(byte[] message) {
		store.getSpamCorpus().updateRFC822(message);
		store.save();
	}
}
