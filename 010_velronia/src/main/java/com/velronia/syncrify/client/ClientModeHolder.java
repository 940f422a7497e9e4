package com.velronia.syncrify.client;

public class ClientModeHolder {

	private static ClientModeHolder instance = null;
	
	/** A private instance available to store the mode the client is running in */
	private byte mode = MODE_NONE;
	
	/** Client is running in mode one */
	public static final byte MODE_ONE  = 1, 
							   /** Client is running in mode two*/
							   MODE_TWO  = 2,
							   /** Client is running in mode three */
							   MODE_THREE = 3,
							   MODE_NONE = 0;
	
	/**
	 * Sets the private instance that holds the value of client mode.
	 *  
	 * @param mode - client mode
	 */
	public void setMode(byte mode){
		this.mode = mode;
	}

	/**
	 * Returns true or false depending on the mode the client is running in. True is 
	 * returned if the client is running in mode three.
	 *  
	 * @return true or false
	 */	
	public boolean isModeThree(){
		if (mode == MODE_THREE)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns true or false depending on the mode the client is running in. True is 
	 * returned if the client is running in mode two.
	 *  
	 * @return true or false
	 */
	public boolean isModeTwo(){
		if (mode == MODE_TWO)
			return true;
		else
			return false;
	}
	
	/**
	 * This method returns a singleton instance of the ClientModeHolder.
	 * 
	 * @return single instance of ClientModeHolder.
	 */
	public static ClientModeHolder getInstance(){
		if (instance == null)
			instance = new ClientModeHolder();

		return instance;
	}

	
	private ClientModeHolder (){
	}
	
	
	/**
	 * Returns true or false depending on the mode the client is running in. True is 
	 * returned if the client is running in mode one.
	 *  
	 * @return true or false
	 */  
	public boolean isModeOne(){
		if (mode == MODE_ONE)
			return true;
		else
			return false;
	}
	
}
