/*
 * Manages e-mail aliases in the shared EmailAliasRegistry. dealWithIt picks update or remove from
 * the action parameter and otherwise just shows the list. Both changes call saveAliases only when
 * the registry reports success and set an error attribute otherwise. They always end by rendering
 * the aliases page with the current list.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.util.EmailAliasRegistry;

import unnamed.StringDecoder;

/**
 * Handles listing, updating and removing of e-mail aliases.
 */
public class EmailAliases extends SyncrifyHandler {
	/**
	 * Passes both the value to be removed and the one to be added to a single addAlias call; on
	 * false, nothing is saved.
	 */
	private void updateAlias() {
		String toBeRemoved = request.getParameter(StringDecoder.xorDecode(""));
		String toBeAdded   = request.getParameter(StringDecoder.xorDecode(""));
		if (!EmailAliasRegistry.getInstance().addAlias(toBeRemoved, toBeAdded)) {
			request.setAttribute("", StringDecoder.xorDecode(""));
		} else {
			EmailAliasRegistry.getInstance().saveAliases();
		}
		
		showAliasesPage();
	}

	@Override
	protected void dealWithIt() {
		String action = request.getParameter(StringDecoder.xorDecode(""));
		if (action != null && action.equals(StringDecoder.xorDecode(""))){
			updateAlias();
		} else if (action != null && action.equals("")){
			removeAlias();
		} else {
			showAliasesPage();
		}
		
	}

	/**
	 * The list attribute and breadcrumb must be set before dispatching, since the page reads them
	 * from the request.
	 */
	private void showAliasesPage(){
		request.setAttribute(StringDecoder.xorDecode(""), EmailAliasRegistry.getInstance().getAliases());
		addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), 
				StringDecoder.xorDecode(""));

		dispatchToJsp(StringDecoder.xorDecode(""));
	}

	private void removeAlias() {
		String aliasName = request.getParameter(StringDecoder.xorDecode(""));

		if (!EmailAliasRegistry.getInstance().removeAlias(aliasName)){
			request.setAttribute("", new StringBuilder().append(StringDecoder.xorDecode(""))
					.append(aliasName)
					.append( StringDecoder.xorDecode("")).toString());
		} else {
			EmailAliasRegistry.getInstance().saveAliases();
		}
		
		showAliasesPage();
	}
}
