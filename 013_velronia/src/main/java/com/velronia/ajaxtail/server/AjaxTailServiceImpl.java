package com.velronia.ajaxtail.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxtail.client.AjaxTailService;
import com.velronia.ajaxtail.client.InitialParamHolder;
import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.client.TailDataHolder;

import javax.servlet.http.HttpServletRequest;

/**
 * The server side implementation of the RPC service.
 */
public class AjaxTailServiceImpl extends RemoteServiceServlet implements  AjaxTailService {

  /**
   * Uses the folder of the incoming request URL as the module base URL when the request URL
   * does not start with the module base URL sent by the client.
   **/
  @Override
  protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
	String hostedOURL = request.getRequestURL().toString();
	// Only the exact value "true" turns the rewrite off; any other value leaves it on.
	boolean skipSerialPolicyChanged = System.getProperty("velronia.skipSerialPolicyModification", "false").equals("true");

	// Only the request URL is lower-cased before the prefix test.
	if (skipSerialPolicyChanged == false && hostedOURL.toLowerCase().startsWith(moduleBaseURL) == false) {
		// Adjust the moduleBaseURL to the folder of the incoming request URL.
		int idx = hostedOURL.lastIndexOf('/');
		if (idx < hostedOURL.length()) {
			hostedOURL = hostedOURL.substring(0, idx + 1);
		}
		SerializationPolicy policy = super.doGetSerializationPolicy(request, hostedOURL, strongName);
		return policy;
	} else {
		// Fall back to default behavior.
		SerializationPolicy serializationPolicy = super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
		return serializationPolicy;
	}
}

  public LogFileHolder[] fetchFileList(){
	  // The thread-local request is valid only while this RPC call runs.
	  return TailManager.getInstance().fetchFileList(this.getThreadLocalRequest());
  }

  public InitialParamHolder fetchInitialParameters(){
	  return TailManager.getInstance().fetchInitialParameters(this.getThreadLocalRequest());
  }
  
  public String greetServer(String input) {

    String serverInfo = getServletContext().getServerInfo();
    String userAgent = getThreadLocalRequest().getHeader("User-Agent");

    // Escape data from the client to avoid cross-site script vulnerabilities.
    input = escapeHtml(input);
    // The User-Agent header may be absent; escapeHtml passes null through unchanged.
    userAgent = escapeHtml(userAgent);

    return "Hello, " + input + "!<br><br>I am running " + serverInfo
        + ".<br><br>It looks like you are using:<br>" + userAgent;
  }

  /**
   * Escape an html string. Escaping data received from the client helps to
   * prevent cross-site script vulnerabilities.
   * 
   * @param html the html string to escape
   * @return the escaped string
   */
  private String escapeHtml(String html) {
    if (html == null) {
      return null;
    }
    // "&" is replaced first so the ampersands in "&lt;" and "&gt;" are not escaped again.
    return html.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(
        ">", "&gt;");
  }

@Override
public TailDataHolder watchFile(String sessionKey, String fileKey, String filterText, int linesToDisplay, String highlightPattern) {
	return TailManager.getInstance().watchFile(this.getThreadLocalRequest(),sessionKey, fileKey, filterText, linesToDisplay, highlightPattern);
}
  
}
