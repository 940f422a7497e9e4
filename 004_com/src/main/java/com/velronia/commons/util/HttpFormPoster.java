package com.velronia.commons.util;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class HttpFormPoster {

	String magicWord=null;
	/**
	 * This method is used post the given information as a form to the given URL.
	 * 
	 * @param url url where the form needs to be posted
	 * @param source source system from where the form is originating
	 * @param phone mobile number of the reporter
	 * @param email email address of the reporter
	 * @param nature nature of the log
	 * @param msg message body
	 * @param isUrgent Flag indicating whether this is an urgent message
	 * @return
	 */
	public String postForm(String url, String source, String phone, String email, String nature, String msg, boolean isUrgent, boolean fileIncluded, List<File> files) {
		try {
			URL chickOutURL = new URL(url);
			// rebuild the target from the protocol, host and port of the given URL
			url = chickOutURL.getProtocol()  //$NON-NLS-1$
					+ StringDecoder.decode("") //$NON-NLS-1$
					+ chickOutURL.getHost();
			if (chickOutURL.getPort() > 0) {
				url += "" //$NON-NLS-1$
						+ chickOutURL.getPort();
			}
			url += StringDecoder.decode(""); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("")
							); //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}

		HttpClient client = new HttpClient();

		Map<String, String> fields = new HashMap<String, String>();
		fields.put(StringDecoder.decode(""), magicWord == null ? TGlob.createMagicWord() : magicWord);
		fields.put("", System.currentTimeMillis()+""); //$NON-NLS-1$
		fields.put(StringDecoder.decode(""), source); //$NON-NLS-1$
		fields.put("", phone); //$NON-NLS-1$
		fields.put("", email); //$NON-NLS-1$
		fields.put("", nature); //$NON-NLS-1$

		fields.put(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$
		if (fileIncluded){
			fields.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		if (files!=null && files.size()>0){
			fields.put(StringDecoder.decode(""), files.size()+"");
			for (int i=0; i<files.size(); i++){
				fields.put(StringDecoder.decode("")+i, Base64FileUtils.readFileBase64(files.get(i)));
				fields.put(StringDecoder.decode("")+i, files.get(i).getName());
			}
		}
		
		byte ary[]=msg.getBytes();
		msg=new String(Base64FileUtils.encode(ary)); 
        fields.put("" //$NON-NLS-1$
				, msg); 
		fields.put(StringDecoder.decode(""), isUrgent + ""); //$NON-NLS-1$
		fields
				.put(
						StringDecoder.decode(""), //$NON-NLS-1$
						StringDecoder.decode(""));

		try {
			return client.postTextEncoded(url, fields, "", //$NON-NLS-1$
					60000);
		} catch (IOException e) {
			LoggingFW
					.log(
							40000,
							this,
							new StringBuilder(StringDecoder.decode("")).append(e.getMessage()) //$NON-NLS-1$
									.append(StringDecoder.decode("")) //$NON-NLS-1$
									.append(email).append(StringDecoder.decode("")) //$NON-NLS-1$
									.append(phone).append(StringDecoder.decode("")) //$NON-NLS-1$
									.append(nature).toString());
		}
		return ""; //$NON-NLS-1$
	}
	public String postForm(String url, String source, String phone, String email, String nature, String msg, boolean isUrgent){
		return postForm(url, source, phone, email, nature, msg, isUrgent, false, null);
	}
	public void setMagicWord(String magicWord) {
		this.magicWord = magicWord;
	}
}
