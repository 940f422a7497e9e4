package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends HttpClient with a retry on connection errors and cached URL resolution.
 */
public class ProxyAwareHttpConnector extends com.velronia.commons.net.HttpClient {
	
	private static final String EMPTY_STRING="";
	
	/** Durations in milliseconds. */
	public final static int ONE_DAY_MS  		  = 24 * 60 * 60 * 1000,
							ONE_HOUR_MS 		  = 60 * 60 * 1000,
							ONE_MINUTE_MS     	  = 60 * 1000,
							TEN_MINUTES_MS    	  = 10 * 60 * 1000,

							TEN_HOURS_MS = 10 * 60 * 60* 1000;
	
	
	
	public HttpURLConnection openConnection3(String url, int connTimeout, int readTimeout) 
		throws IOException { 
		HttpURLConnection  conn;
		try{
			conn = super.openConnection2(url, connTimeout);
			if( ClientSettings2.getInstance().getBandwidthLimit() > 0){
				conn.connect();
			}
		} catch( IOException ioe){
			if( !  retryAfterNetworkChange()){
				throw ioe;
			}
			// Retry after a slight wait
			conn = super.openConnection2(url, connTimeout);
		}
		
		if( readTimeout > 0) {
			conn.setReadTimeout(readTimeout);
		}
		ClientStatusManager.getInstance().incrementWarningCount();
		return  conn;
	}


	@Override
	protected String getProxyPassword(){
		return ClientSettings2.getInstance().getEncodedKey();
	}


	/**
	 * Waits before a retry when a bandwidth limit is set.
	 * 
	 * @return false if no bandwidth limit is set, true after waiting
	 */
	private boolean retryAfterNetworkChange() {
		int bwLimit; 
		if( (bwLimit = ClientSettings2.getInstance().getBandwidthLimit()) <= 0){
			return false;
		} 
		LoggingFW.log(20000, this, 
		       	 unnamed.G.L("")+bwLimit+unnamed.G.L("")
		       	 +bwLimit);			       
		FileUtil.sleep(bwLimit);
		return true;
	}


	@Override
	protected String getProxyHost() {
		return ClientSettings2.getInstance().getServerUrl();
	}


	
	
	
	/** Resolves the given URL by asking its host. The resolved base of each URL prefix
	 * is cached and reused.
	 * 
	 * @param current the URL to resolve
	 * @return the resolved URL, or the given one if it cannot be resolved
	 */
	@Override
	public String resolveUrl (String current ){
		try{
			URL url = new URL(current);
			String host = url.getHost();
				
			if( ! host.toLowerCase().endsWith(unnamed.G.L(""))){
				return current;
			}
			String uncahcedFile = url.getFile();
			String uncachedAll =  current;		// reference to entire url
 			if( uncahcedFile != null && !uncahcedFile.isEmpty()){
				if( uncahcedFile.equals(EMPTY_STRING)){
					uncachedAll = current.substring(0, current.length() - 1);
				} else {
					uncachedAll = current.substring(0, current.indexOf(uncahcedFile));
				}
			}
			
			if( ResolvedUrlCache.getInstance().getResolvedUrls().containsKey(uncachedAll)){
				// Cached URL resolution of this domain exists in the cache
				String outputUrl = ResolvedUrlCache.getInstance().getResolvedUrls().get(uncachedAll) + uncahcedFile;
				if( LoggingFW.isDebugEnabled(EMPTY_STRING) ){
					LoggingFW.log(10000, EMPTY_STRING, unnamed.G.L("") +current+ unnamed.G.L("") +outputUrl);
				}
				return outputUrl;				
			}
			
			if( url.getRef() != null){
				// Keep the reference part of the URL
				uncahcedFile +=unnamed.G.L("")+url.getRef();
			}
			String resolvedUrl = readHeaderValue(host, uncahcedFile);
			if( resolvedUrl == null){
				return current;
			}
			if( resolvedUrl.toLowerCase().endsWith(unnamed.G.L(""))){
				return current;
			}
			if( current.endsWith(host)){
				return resolvedUrl.substring(0, resolvedUrl.length() - 4);
			}  else if( current.endsWith(host+"")){
				return resolvedUrl.substring(0, resolvedUrl.length() - 3);
			}
			int locOfFile = resolvedUrl.indexOf(uncahcedFile);
			if( locOfFile == -1){
				return current;
			}
			String outputUrl =  resolvedUrl.substring(0, locOfFile);
			ResolvedUrlCache.getInstance().getResolvedUrls().put(uncachedAll,outputUrl);
			return resolvedUrl;
		} catch( MalformedURLException mue){
				// do nothing
		} 
		return current;
	}


	@Override
	protected String getProxyUser() {
		return ClientSettings2.getInstance().getDomain();
	}


	
	/**
	 * Connects to port 80 of the given host, sends a request for the given file and 
	 * reads the response header.
	 * 
	 * @param host - host name for the URL
	 * @param File - File for the URL,
	 * @return the value of the matching header line, or an empty string if the host could 
	 * not be reached or no such line was received
	 */
	
	private String readHeaderValue( String host, String File){
		Socket socket;
		String headerValue = EMPTY_STRING;
		try{
			socket = new Socket (host, 80 );  
			PrintStream pout = new PrintStream( socket.getOutputStream());  
			BufferedReader bin = new BufferedReader(new InputStreamReader( socket.getInputStream()));  
			if( File == null || File.isEmpty() || File.equals(EMPTY_STRING)){
				File = unnamed.G.L("");
			}
			File = unnamed.G.L("")+File+unnamed.G.L("");
			pout.print(File);  
			pout.print(unnamed.G.L("")+host+"\r\n");  
			pout.print("\r\n");  
			pout.flush();  

			// Read up the entire header  
			List<String> headerList = new ArrayList<String>();  
			String headerLine;  
			while ((headerLine= bin.readLine()) !=  null)  {  
				headerList.add(headerLine);  
				if (headerLine.trim().length() == 0){
					break;  
				}
				if( headerLine.toLowerCase().startsWith(  unnamed.G.L(""))){
					headerValue = headerLine.substring(  unnamed.G.L("").length()).trim(); 
				}
			} 
			bin.close();
			socket.close();
		} catch( IOException ioe){
			System.out.println(unnamed.G.L("")+ioe);
		}catch(Exception ex) {  		
			ex.printStackTrace();  
			System.out.println(unnamed.G.L("")+ex);
		}
		return headerValue;
	 }


	/**
	 * This method is a convenience method that employs the extended version of the openConnection2() method
	 * with readTimeout equal to zero.
	 */
	@Override
	public HttpURLConnection openConnection2 (String url, int connTimeout) throws MalformedURLException, IOException{
		return openConnection3(url, connTimeout, 0 /* read timeout */);
	}
	

}
