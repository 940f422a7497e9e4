package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Properties;

import unnamed.StringDecoder;

public class MailSessionConfig {
	
	// Does nothing by default; sub-classes may override this method to customize properties
	public void applyProperties(Properties props){}
	
	public MailSessionConfig (){
		LoggingFW.log(20000, this, StringDecoder.xor_decode(""));
	}	
}
