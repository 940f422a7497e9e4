package com.velronia.syncrify.handler;

/**
 * Runs the Let's Encrypt handler with the request, worker and settings of this handler.
 */
public class SyncrifyLetsEncryptFacade extends SyncrifyHandler {
	
	@Override
	protected void dealWithIt() {
		SyncrifyLetsEncrypt letsEnc = new SyncrifyLetsEncrypt();
		letsEnc.setRequest( request );
		letsEnc.setAuthorizationLevel( getAuthorizationLevel() );
		letsEnc.setDbConnection( getDbConnection() );
		letsEnc.setResponse( response );
		letsEnc.setWorker( worker );
		
		letsEnc.handle();
	}

}
