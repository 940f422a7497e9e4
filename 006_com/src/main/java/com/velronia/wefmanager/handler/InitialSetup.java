/*
 * Drives a multi-step initial-setup wizard inside a servlet request handler. handle() forwards
 * elsewhere once a configuration flag is set; otherwise it picks one step from a request
 * parameter. Each step reads request parameters, writes them into the AppConfig singleton, sets
 * request attributes and dispatches a JSP. Some steps chain into others: saveSettings ends in
 * choosePorts, saveAccountSettings in checkServiceStatus, and on some platforms that runs
 * runSetupStep, which calls writeSessionConfig before dispatching. The request, response and
 * worker objects come from BaseRequestHandler, and the configuration and firewall state are
 * process-wide singletons shared by every step.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.RemoteConfig;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.PortAvailability;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.MxHost;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.wefmanager.util.SchedulerHelper;
import com.velronia.wefmanager.util.firewall.FirewallManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class InitialSetup extends BaseRequestHandler {
   
   /**
    * Stands in for a null mail domain in testMailServer and fills reportError's last attribute
    * when a caller has nothing to put there.
    */
   private static final String EMPTY_VALUE = "";
   
   // Port availability check delegated to shared com.velronia.commons.util.net.PortAvailability utility
   private boolean isPortAvailable(final int port) {
      // Builds a new PortAvailability for each check; choosePorts and logElapsedTime rely on this
      // method.
      return new com.velronia.commons.util.net.PortAvailability().isPortAvailable(port);
   }

   public InitialSetup() {}

   // Checks whether the outgoing SMTP ports 587 or 25 can be used for the given e-mail address.
   private void testMailServer(final String email, final boolean timeOutAlso) {
      String p = Mailer.getDomain(email);
      String h = Mailer.getHost(email);
      // Replacing a null domain lets the equalsIgnoreCase calls below run without a
      // NullPointerException on p.
      if (p == null) {
         p = EMPTY_VALUE;
      }
      
      // Certain domains are matched against decoded constants before any DNS work and report port
      // 587 with isExplicit true. The third branch reports the host h rather than the whole
      // address.
      if (p.equalsIgnoreCase(StringDecoder.decode("")) || p.equalsIgnoreCase(StringDecoder.decode(""))) {
         reportError(587, StringDecoder.decode(""), email, true);
         return;
      }

      if (p.equalsIgnoreCase(StringDecoder.decode(""))) {
         reportError(587, StringDecoder.decode(""), email, true);
         return;
      }
      if (p.equalsIgnoreCase(StringDecoder.decode(""))) {
         reportError(587, StringDecoder.decode(""), h, true);
         return;
      }

      // If not, get and check for the MX host
      final List<MxHost> mxhosts = DnsResolver.lookupMxRecords(null, p);
      // An empty MX list means nothing is reported, so the summary page gets none of reportError's
      // attributes.
      if (mxhosts.size() > 0) {

         // Report only the very first host
         if (timeOutAlso) {
            // With timeOutAlso set, no connection is attempted: the first MX host is reported on
            // port 25 with isExplicit false.
            reportError(25, ((MxHost) mxhosts.get(0)).getHostName(), EMPTY_VALUE, false);
            return;
         }

         // Otherwise, iterate and try for all hosts
         final Iterator<MxHost> iterator = mxhosts.iterator();
         // Tries 587 and then 25 on each host in list order. supportsPort records the first
         // success and returns true, so the search stops at the first working host and port pair.
         // If nothing succeeds, no attributes are set.
         while (iterator.hasNext()) {
            final MxHost host = (MxHost) iterator.next();
            if (supportsPort(host, 587)) {
               return;
            }
            if (supportsPort(host, 25)) {
               return;
            }
         }
      }
   }

   private void showSetupPage() {
      if (AppConfig.getInstance().getBooleanValue("")) {
    	  // The 16-character random string is attached only while the configuration flag is on,
    	  // before the setup page renders.
    	  request.setAttribute(StringDecoder.decode(""), FileUtils.randomString(16));
      }
      dispatchToJsp(StringDecoder.decode(""));
   }

   private void saveHost() {
      // Only the presence of the parameter counts, not its value.
      final boolean timeOutAlso = request.getParameter(StringDecoder.decode("")) == null ? false : true;
      String email = request.getParameter("");
      // A missing or invalid address redisplays a page with an error attribute and skips both
      // saving and the mail test.
      if (email == null || !Mailer.isValidEmail(email)) {
         request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
         dispatchToJsp(StringDecoder.decode(""));
         return;
      }
      try {
         // When setConfigValue reports false, the value is added with type code 1 instead. Later
         // steps repeat this set-then-add pattern.
         if (!AppConfig.getInstance().setConfigValue("", "" + email)) {
            AppConfig.getInstance().addConfigValue("", "" + email, (short) 1);
         }
      } catch (final InvalidInputException e) {
         LoggingFW.log(40000, this, e.getMessage(), e);
      }
      // The address is already stored before the test runs, so a failed mail probe does not undo
      // the save.
      testMailServer(email, timeOutAlso);
      // Display summary page
      dispatchToJsp(StringDecoder.decode(""));
      return;
   }

   private void checkServiceStatus() {

      // On platforms outside family A the firewall page is skipped and runSetupStep renders its
      // own page.
      if (!PlatformDetector.isOsFamilyA()) {
         runSetupStep();
         return;
      }

      // The checkFirewallEnabled result selects one of three attribute values: 1, 200, or anything
      // else. The same JSP follows in every case.
      final int i = FirewallManager.getInstance().checkFirewallEnabled();
      if (i == 1) {
         request.setAttribute(StringDecoder.decode(""), "");
      }
      else if (i == 200) {
         request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
      }
      else {
         request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
      }

      dispatchToJsp(StringDecoder.decode(""));
   }

   private void choosePorts() {
      // Prefers the standard ports and falls back to probing upward. For example, if 443 and 14443
      // are busy but 14444 is free, https becomes 14444. The 21000 value is not probed, and it is
      // set as an Integer while the other two are set as Strings.
      final int https = isPortAvailable(443) ? 443 : findFreePort(14443);
      final int http = isPortAvailable(80) ? 80 : findFreePort(8888);

      final int ssl = 21000;

      request.setAttribute("", "" + https);
      request.setAttribute("", "" + http);
      request.setAttribute("", ssl);
      dispatchToJsp(StringDecoder.decode(""));
   }

   private void detectInstallPath() {
      String ip = null;
      if (PlatformDetector.isOsFamilyA()) {
         // Family A uses an environment variable as the base directory, joined with a decoded
         // subpath, when the variable is set and non-empty. Otherwise, and on other platforms, a
         // fixed decoded path is used.
         final String s1 = (String) System.getenv().get(StringDecoder.decode(""));
         if (s1 != null && !s1.isEmpty()) {
            final String s2 = new File(s1, StringDecoder.decode("")).getAbsolutePath();
            ip = s2;
         }
         else {
            ip = StringDecoder.decode("");
         }
      }
      else if (PlatformDetector.isOsFamilyC() || PlatformDetector.isOsFamilyD()) {
         ip = StringDecoder.decode("");
      }
      else {
         ip = StringDecoder.decode("");
      }

      try {
         // If fetching the latest version fails, the error is logged at level 30000 and the page
         // still renders without that attribute.
         final String vStr = RemoteConfig.getInstance().getLatestVersion();
         request.setAttribute(StringDecoder.decode(""), vStr);
      }
      catch (VelroniaException e) {
         LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
      }
      request.setAttribute(StringDecoder.decode(""), ip);
      dispatchToJsp(StringDecoder.decode(""));
   }

   // What ever information was entered on the ports selection page, now record that
   private void saveSettings() {
      final String https = request.getParameter(StringDecoder.decode(""));
      final String ssl = request.getParameter(""); // even if null, cool
      final String http = request.getParameter(""); // even if null, cool
      final String ssl_cert_path = request.getParameter(StringDecoder.decode(""));
      int install_mode = FileUtils.parseInt(request.getParameter(StringDecoder.decode("")), 0);

      // Nothing is stored unless the https value is non-blank after trimming; the other four
      // values are saved only alongside it.
      if (https != null && https.trim().length() > 0) {
         try {
            if (!AppConfig.getInstance().setConfigValue("", https)) {
               AppConfig.getInstance().addConfigValue("", https, (short) 1);
            }
            if (!AppConfig.getInstance().setConfigValue("", ssl == null ? EMPTY_VALUE : ssl)) {
               AppConfig.getInstance().addConfigValue("", ssl, (short) 1);
            }
            if (!AppConfig.getInstance().setConfigValue("", http == null ? EMPTY_VALUE : http)) {
               AppConfig.getInstance().addConfigValue("", http, (short) 1);
            }

            if (!AppConfig.getInstance().setConfigValue("", install_mode + "")) {
               // install_mode is stored with type code 2, unlike the code 1 used for the other
               // values here.
               AppConfig.getInstance().addConfigValue("", install_mode + "", (short) 2);
            }

            if (!AppConfig.getInstance().setConfigValue("", ssl_cert_path)) {
               AppConfig.getInstance().addConfigValue("", ssl_cert_path, (short) 1);
            }
         }
         catch (final InvalidInputException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
         }
      }

      // The ports page is shown again after any submission, with freshly probed suggestions,
      // whether or not anything was saved.
      choosePorts();
      
   }
   
   private void writeSessionConfig() {
      
      boolean isSoc = false;
      // isSoc is true only when the session attribute exists and its string form equals the
      // decoded constant.
      if (request.getSession().getAttribute("") != null && request.getSession().getAttribute("").toString().equals(StringDecoder.decode(""))) {
         isSoc = true;
      }
      
      String port_str = request.getHeader(StringDecoder.decode(""));
      String port_suffix = "";
      // Keeps the colon and everything after it. "host:8443" yields ":8443", while "host" yields
      // an empty suffix. A colon at index 0 also yields no suffix, because the check is > 0.
      if(port_str.indexOf(':') > 0) {
         port_suffix = port_str.substring(port_str.indexOf(':'));
      } 
      String ip = StringDecoder.decode("") + NetworkUtils.getFirstValidAddress() + port_suffix;

      if (AppConfig.getInstance().isConfigured("")) {
         // Built only when the configuration key is configured; the stored value and port suffix
         // appear twice in the resulting attribute.
         String full_list = StringDecoder.decode("") + AppConfig.getInstance().getStringValue("") + port_suffix; 
         String http_to_install = StringDecoder.decode("") + full_list + StringDecoder.decode("") + full_list + StringDecoder.decode("");
         request.setAttribute(StringDecoder.decode(""), http_to_install);
      }

      final String host_name = StringDecoder.decode("") + NetworkUtils.getFirstValidAddress();
      String session_config = "";
      
      try {
         // Tries add first and falls back to set, the reverse of the order used elsewhere in this
         // class.
         if (!AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), StringDecoder.decode(""), (short) 4)) {
            AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), StringDecoder.decode(""));
         }
         if (isSoc) {
            AppConfig.getInstance().setConfigValue("", "");
            // The isSoc block clears a configuration value and builds text that contains host_name
            // twice. Because it is built first, it comes before the block appended below.
            session_config = StringDecoder.decode("") + host_name + StringDecoder.decode("") + host_name + StringDecoder.decode("");
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
         }
         // Reached only when no InvalidInputException occurs; after an exception the edits are
         // logged but not saved here. session_config is still completed afterwards.
         AppConfig.getInstance().saveConfig();
      }
      catch (final InvalidInputException e) {
    	  LoggingFW.log(40000, this, e.getMessage());   	  
      }
      
      session_config = session_config + StringDecoder.decode("") + ip + StringDecoder.decode("") + ip + StringDecoder.decode("");
      request.setAttribute(StringDecoder.decode(""), session_config);
   }

   private void saveAccountSettings() {
      String email = request.getParameter(StringDecoder.decode(""));
      String pwd = request.getParameter(StringDecoder.decode(""));

      try {

         // Null fields are stored as empty strings, and exceptions are ignored, so the flow always
         // continues to checkServiceStatus.
         if (pwd == null) pwd = "";
         if (!AppConfig.getInstance().setConfigValue("", pwd)) {
            AppConfig.getInstance().addConfigValue("", pwd, (short) 1);
         }

         if (email == null) email = "";
         if (!AppConfig.getInstance().setConfigValue("", email)) {
            AppConfig.getInstance().addConfigValue("", email, (short) 1);
         }

      }
      catch (final InvalidInputException e) {
      }

      checkServiceStatus();
   }

   private void finalizeSetup() {

      try {
         // Uses the three-argument setter with type code 2 and no add fallback. If any setter
         // throws, the flag and install-path steps are skipped.
         AppConfig.getInstance().setConfigValue("", request.getParameter(""), (short) 2);

         AppConfig.getInstance().setConfigValue("", request.getParameter(""), (short) 2);

         AppConfig.getInstance().setConfigValue("", request.getParameter(""), (short) 2);
         AppConfig.getInstance().setFlag(4096L, true);

         detectInstallPath();

      }
      catch (final InvalidInputException e) {
         // On invalid input, the exception message is attached as an error and the ports page is
         // shown again.
         request.setAttribute("", StringDecoder.decode("") + e.getMessage());
         choosePorts();
         return;
      }

   }

   private void runSetupStep() {
      // Both flags test only whether the parameter is present. Ports are opened only when
      // configure is present and ap equals the expected value.
      final boolean install = request.getParameter(StringDecoder.decode("")) == null ? false : true;
      final boolean configure = request.getParameter(StringDecoder.decode("")) == null ? false : true;
      final String ap = request.getParameter(StringDecoder.decode(""));
      if (configure && ap != null && ap.equals("")) {
         FirewallManager.getInstance().openConfiguredPorts();
      }
      if (install) {
         try {
            // A thrown InvalidInputException is ignored, and deploy() is then skipped because it
            // follows the config write in the same try.
            if (!AppConfig.getInstance().setConfigValue("", StringDecoder.decode(""))) {
               AppConfig.getInstance().addConfigValue("", StringDecoder.decode(""), (short) 4);
            }
            new SchedulerHelper().deploy();
         }
         catch (final InvalidInputException e) {
         }
      }
      // writeSessionConfig only fills request attributes; the JSP dispatched next is what shows
      // them.
      writeSessionConfig();
      dispatchToJsp(StringDecoder.decode(""));
   }

   private void showWelcomePage() {
      dispatchToJsp(StringDecoder.decode(""));
   }

   @Override
   public boolean handle() {

      // Once this configuration flag is true, the whole wizard is bypassed by forwarding.
      if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
         worker.forward("", request, response);
         return true;
      }

      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

      // Branches are tested in order and the first match wins. Two different menu values both lead
      // to saveHost, and a missing or unmatched value shows the welcome page. The method returns
      // true on every path.
      final String menu = request.getParameter(StringDecoder.decode(""));
      if (menu != null && menu.equals(StringDecoder.decode(""))) {
         showSetupPage();
         // Runs after the setup page has already been dispatched, so it can change only session
         // state and the log.
         logElapsedTime();
      }
      else if (menu != null && menu.equals(StringDecoder.decode(""))) {
         createAdminUser();
      }
      else if (menu != null && menu.equals(StringDecoder.decode(""))) {
         saveHost();
      }
      else if (menu != null && menu.equals(StringDecoder.decode(""))) {
         saveHost();
      }
      else if (menu != null && menu.equals(StringDecoder.decode(""))) {
         saveSettings();
      }
      else if (menu != null && menu.equals(StringDecoder.decode(""))) {
         runSetupStep();
      }
      else if (menu != null && menu.equals(StringDecoder.decode(""))) {
         finalizeSetup();
      }
      else if (menu != null && menu.equals(StringDecoder.decode(""))) {
         choosePorts();
      }
      else if (menu != null && menu.equals(StringDecoder.decode(""))) {
         saveAccountSettings();
      }
      else {
         showWelcomePage();
      }

      return true;
   }

   private boolean supportsPort(final MxHost mxhost, final int port) {
      final String host = mxhost.getHostName();
      final Mailer mailer = new Mailer();
      // Uses a new Mailer for each probe.
      final int status = mailer.probePort(host, port);
      // Status 0 means failure. Otherwise only the bit with value 4 counts: status 5 reports and
      // returns true, while status 2 returns false without reporting.
      if (status == 0) return false;
      if ((status & 4) == 4) {
         reportError(port, host, EMPTY_VALUE, true);
         return true;
      }
      return false;
   }

   // When a port is not available, we want to choose another free port on the
   // same server, checking ports from additional_port up to additional_port + max_probe_count
   private int findFreePort(final int additional_port) {
      final com.velronia.commons.util.net.PortAvailability pa = new com.velronia.commons.util.net.PortAvailability();
      // Starting at 14443, ports 14443 through 14452 are checked. If none is free, 14453 is
      // returned without being checked.
      int max_probe_count = 10; // Keep checking next 10 ports
      int probe_count = 0;
      int ap = additional_port;
      while (probe_count < max_probe_count) {
         if (pa.isPortAvailable(ap)) {
            return ap;
         }
         ap++;
         probe_count++;
      }
      return additional_port + max_probe_count;
   }

   private void reportError(final int port, final String smtp_server_invalid, final String NA, final boolean isExplicit) {
      request.setAttribute(StringDecoder.decode(""), port);
      request.setAttribute(StringDecoder.decode(""), smtp_server_invalid);
      // isExplicit is stored as the string "true" or "false", not as a Boolean.
      request.setAttribute(StringDecoder.decode(""), isExplicit + "");
      request.setAttribute("", NA);
   }

   private void createAdminUser() {
      final String pwd = request.getParameter(StringDecoder.decode(""));
      final String re = request.getParameter(StringDecoder.decode(""));
      final String admin_email = request.getParameter(StringDecoder.decode(""));

      // Both fields must be non-blank after trimming. The equality check below compares the
      // untrimmed values, so " a" and "a" do not match.
      if (pwd == null || pwd.trim().length() == 0
            || re == null || re.trim().length() == 0) {
         request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
         showSetupPage();
         return;
      }

      // Confirm that retyped password matches
      if (!pwd.equals(re)) {
         request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
         showSetupPage();
         return;
      }

      final com.velronia.sradef.config.SecurityManager sm = com.velronia.sradef.config.SecurityManager.getInstance();
      // admin_email is passed through without validation. saveConfig runs right after addUser, so
      // the user is saved before the confirmation page renders.
      sm.addUser(request, "", pwd, admin_email, 2, true);
      sm.saveConfig();

      dispatchToJsp(StringDecoder.decode(""));

   }

   private void logElapsedTime() {
      boolean has_set_time = false;
      final long current_uptime_ms = System.currentTimeMillis();
      // The session attribute is set, and the method returns whenever the timestamp is positive.
      if (current_uptime_ms > 0) {
         request.getSession().setAttribute("", "");
         return;
      }
      if (isPortAvailable(80)) {
         request.getSession().setAttribute("", "");
         has_set_time = false;
      }
      else {
         request.getSession().setAttribute("", StringDecoder.decode(""));
         has_set_time = true;
      }
      // Logs at level 20000 the chosen branch and the milliseconds elapsed since current_uptime_ms
      // was taken.
      LoggingFW.log(1000 * 20, this, StringDecoder.decode("") + (has_set_time ? StringDecoder.decode("") : StringDecoder.decode("")) + StringDecoder.decode("") + (System.currentTimeMillis() - current_uptime_ms) + StringDecoder.decode(""));
   }

}
