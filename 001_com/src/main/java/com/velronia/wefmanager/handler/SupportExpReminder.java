/*
 * Shows a support-expiry reminder to licences of type 2 or higher, and an error page to lower
 * types. A matching request parameter makes handle store a configuration value and forward; any
 * other request fills attributes from UpdateChecker's expiry and discount data and picks one of
 * two JSPs. Each shown reminder also starts a thread that forces a fresh expiry lookup twenty
 * minutes later.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.ResourceDirector;
import com.velronia.wefmanager.util.UpdateChecker;

import unnamed.StringDecoder;

public class SupportExpReminder extends SynaManHandler{

	@Override
	public boolean handle() {
		if( LicBean.getInstance().getLicType() < 2 ){
			displayError( StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		String x = request.getParameter(StringDecoder.decode(""));
		if( x != null && x.equals( StringDecoder.decode("") ) ){
			
			// Just follow through.
			saveConfigAndForward();
			
		}else{
			showReminder();			
		}
		
		return true;
	}
	
	
	private void saveConfigAndForward(){
		try{
			// When setConfigValue returns false, the same key and value are added instead; a
			// failed save is only logged, and the forward below still runs.
			if( !AppConfig.getInstance().setConfigValue( StringDecoder.decode(""),  StringDecoder.decode(""))){
				AppConfig.getInstance().addConfigValue(  StringDecoder.decode(""),  StringDecoder.decode(""), (short) 4);
			}
			
			AppConfig.getInstance().saveConfig();
		}catch( InvalidInputException e ){
			LoggingFW.log( 40000, this,  StringDecoder.decode(""));
		}
		
		worker.forward( StringDecoder.decode(""), request, response );
		
	}
	
	private void showReminder(){
		// Uses the cached expiry; the refresh thread started at the end updates it later.
		long expiration = UpdateChecker.getInstance().getExpiry( false );
		if( !UpdateChecker.getInstance().applyDiscountToRequest( request , 15) ){
			displayInternalServerError();
			return;
		}

		//Replace our URL
		request.setAttribute( StringDecoder.decode(""), (ResourceDirector.getInstance().getVendorUrlAndPath( true ) +  StringDecoder.decode("")) );
		
		if( expiration < System.currentTimeMillis() ){
			request.setAttribute(  StringDecoder.decode(""),  StringDecoder.decode(""));
		}else{
			request.setAttribute(  StringDecoder.decode(""), "");
		}


		// An attribute is read back from the request and parsed as a float; zero or a negative
		// value stops with a logged error and no page.
		if( Float.parseFloat( request.getAttribute(  StringDecoder.decode("") ).toString()) <= 0 ){
			LoggingFW.log( 40000, this,  StringDecoder.decode(""));
			displayInternalServerError();
			return;
		}
		
		request.setAttribute("", FileUtil.formatMillis( expiration ));


		request.setAttribute(  StringDecoder.decode(""),  StringDecoder.decode(""));
		

		if( request.getParameter(  StringDecoder.decode("") ) != null && request.getParameter(  StringDecoder.decode("") ).equals(  StringDecoder.decode("") )){
			dispatchToJsp( StringDecoder.decode("") );
		}else{
			dispatchToJsp( StringDecoder.decode("") );
		}

		// The early returns above start no thread.
		scheduleRefresh();
	}

	private void scheduleRefresh(){
		Runnable r = new Runnable(){
			@Override
			public void run(){
				try{
					// 20 mins.
					Thread.sleep( 20 * 60 * 1000L);
					UpdateChecker.getInstance().resetCheckTime();
					UpdateChecker.getInstance().getExpiry( true );
				}catch( InterruptedException e ){
					//nothing.
				}
			}
		};
		
		new Thread( r ).start();
	}
}
