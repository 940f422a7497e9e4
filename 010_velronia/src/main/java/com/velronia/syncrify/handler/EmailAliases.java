/*
 * Admin page handler that adds, removes and lists email aliases in the shared EmailAliasRegistry.
 * dealWithIt chooses the action from a request parameter, and an absent or unknown action only
 * lists. Both changes end by re-rendering the list, so the page always shows the registry's
 * current state.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.util.EmailAliasRegistry;

import unnamed.StringDecoder;

public class EmailAliases extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		String action = request.getParameter(StringDecoder.decode(""));
		if (action != null && action.equals(StringDecoder.decode(""))) {
			saveAliasPair();
		} else if (action != null && action.equals("")) {
			deleteAlias();
		} else {
			showAliases();
		}
	}

	private void saveAliasPair() {
		String alias = request.getParameter(StringDecoder.decode(""));
		String forwardTo = request.getParameter(StringDecoder.decode(""));
		// A refused alias sets an error attribute and is not saved; only a successful add persists
		// the registry.
		if (!EmailAliasRegistry.getInstance().addAlias(alias, forwardTo)) {
			request.setAttribute("", StringDecoder.decode(""));
		} else {
			EmailAliasRegistry.getInstance().saveAliases();
		}
		showAliases();
	}

	private void deleteAlias() {
		String alias = request.getParameter(StringDecoder.decode(""));
		// The error message names the alias that could not be removed; the registry is saved only
		// after a successful removal.
		if (!EmailAliasRegistry.getInstance().removeAlias(alias)) {
			request.setAttribute("", StringDecoder.decode("") + alias + StringDecoder.decode(""));
		} else {
			EmailAliasRegistry.getInstance().saveAliases();
		}
		showAliases();
	}

	private void showAliases() {
		// Publishes the current alias list, sets the breadcrumb and renders the JSP.
		request.setAttribute(StringDecoder.decode(""), EmailAliasRegistry.getInstance().getAliases());
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

}
