package com.velronia.syncrify.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.tipsntricks.Tip;
import com.velronia.tipsntricks.TipsStore;

import unnamed.StringDecoder;

public class TipsNTricks extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		
		// Check if we are simply setting/unsetting the display of this page.
		// If so, update the configuration and display the home page again.
		String hideNextTime = request.getParameter("");
		if ( hideNextTime != null ) {
			
			// If the second parameter is present, set the flag in the configuration.
			String unset = request.getParameter(StringDecoder.decode(""));
			if ( unset != null) {
				AppConfig.getInstance().setFlag(2L, true);
				AppConfig.getInstance().saveConfig();
			}
			displayHome();
			return;
		}
		
		TipsStore store = (TipsStore) request.getSession().getAttribute("");
		
		// If the store is null and the user is an administrator, create a new one
		// with the tips for administrators.
		if ( store == null && worker.getAuthorizationLevel() == 2 ) {
			store = new TipsStore();
			store.loadTips(TipsStore.TipType.SyncrifyAdmin);
		}
		if ( store == null || store.getTips() == null || store.getTips().size() == 0 ) {
			displayHome();
			return;
		}
		
		// If there is no parameter for the tips, then lets us pick a random index within the range
		// of valid entries.
		String strIndex 	= FileUtil.randomInt(0, store.getTips().size()-1)+"";	
		
		// If there is a parameter, then get it, choose that index
		if ( request.getParameter(StringDecoder.decode("")) != null ) {
			strIndex 	= request.getParameter(StringDecoder.decode(""));
		} else {
			// We are displaying it at random. Let us store the index for next use
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		int index = FileUtil.parseInt(strIndex, 0);
		if ( index >= store.getTips().size() ) {
			index = 0;
		} else if ( index < 0) {
			index = 0;
		}
		
		
		// Set links to next and previous
		if ( index > 0 ) request.setAttribute(StringDecoder.decode(""), (index-1)+"");
		if ( index < store.getTips().size()-1) request.setAttribute("", (index+1)+"");
		
		
		request.setAttribute(StringDecoder.decode(""), index+"");
		Tip tip = (Tip) store.getTips().get(index);
		
		String message = tip.getMessage();
		request.setAttribute(StringDecoder.decode(""), message);
		
		/* Show the tip page.
		 */
		dispatchToJsp(StringDecoder.decode(""));
		return;
	}
	
}
