package com.velronia.syncrify.handler;

import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.tipsntricks.ExpirableValue;
import com.velronia.tipsntricks.TipCollection;

import unnamed.StringDecoder;

public class TipsNTricks extends SyncrifyHandler {
	
	@Override
	protected void dealWithIt() {
		String httpValue = null;
		httpValue = request.getParameter( "" );
		if(httpValue != null) {
			httpValue = request.getParameter( StringDecoder.decode("") );
			if(httpValue != null) {
				AppConfig.getInstance().setFlag( 
					2L, true);

				// After changing it, save it in config file. 
				AppConfig.getInstance().saveConfig();
			}

			displayHome();
			return;
		}
		
		TipCollection tips = (TipCollection)request.getSession().getAttribute( "" );
		if(tips == null) {
			if(worker.getAuthorizationLevel() == 2) {				
				// Create the tips for system administrators i.e. admin
				tips = new TipCollection();
				tips.load(TipCollection.TipType.SyncrifyAdmin);
			}
		}
		if(tips == null || tips.getTips() == null || tips.getTips().size() == 0) {			
			// There is no more tips to display
			displayHome();
			return;
		}
		
		// Now randomly select one message and show it
		int 
			index = CommonUtil.randomIntInRange(0, tips.getTips().size() - 1),
			codedTipIndex;
	
		// If an index was sent with the request, it is used instead of the random one
		if(request.getParameter(StringDecoder.decode("")) != null) {
			index = 
			codedTipIndex = CommonUtil.parseIntOrDefault(
					request.getParameter(StringDecoder.decode(""))
					, 0);
		} else {
			// A random message shall be displayed
			request.setAttribute( 
					StringDecoder.decode(""), 
					StringDecoder.decode("") 
					);
			
			codedTipIndex = index;
		}
		
		if(codedTipIndex >= tips.getTips().size()) {
			index = 0;
		} else if(index < 0) {
			index = 0;
		}

		// Set the previous button only if there is a previous message
		if(index > 0) {
			request.setAttribute(
					StringDecoder.decode(""), 
					"" + 
					(index - 1)
					);
		}
		
		// Set the next button only if there is one
		if(index < tips.getTips().size() - 1) {
			request.setAttribute(
					"", 
					"" + 
					(index + 1)
					);
		}
		
		request.setAttribute( 
				StringDecoder.decode(""), 
				"" 
				+ index
				);
		ExpirableValue currTip = (ExpirableValue) tips.getTips().get(index);
		request.setAttribute(
				StringDecoder.decode(""), 
				currTip.getValue()
				);
	
		dispatchToJsp(StringDecoder.decode("")); 
	}
}
