/*
 * Builds the about and license page. After setting the title and breadcrumbs and running the
 * parent handler, it does one of two things. A maintenance-status query gets the bare task status
 * as text. Any other request has its attributes filled from the configured key, the edition, a
 * license evaluation and renewal data, and is then forwarded to a JSP. An overridden license
 * returns early with its own attributes and JSP. Otherwise the key's length, the license status
 * and the tier string keyTier decide the attributes, and setUpdateStatus adds maintenance-expiry
 * and popup attributes for editions 2 and above.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.licensing.LicenseService;
import com.velronia.wefmanager.z.LicenseRenewal;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.LicenseManager2;
import com.velronia.wefmanager.util.MaintenanceTask;

import unnamed.StringDecoder;

/**
 * The Class About.
 */
public class About extends SynaManHandler {

	/* (non-Javadoc)
	 * @see com.velronia.wefmanager.handler.SynaManHandler#handle()
	 */
	@Override
	public boolean handle() {
		setDeeperPageTitle( StringDecoder.decode("") );
		setBreadcrumbs( new String [][] {{ "" , "app"}, {StringDecoder.decode(""), StringDecoder.decode("")}});	
		
		super.handle();		

		// A status query is answered with the plain value only
		String query = request.getParameter( StringDecoder.decode("") );
		if ( query != null && query.equals( StringDecoder.decode("") ) ){
			int taskStatus = MaintenanceTask.getInstance().getStatus();
			// The status number is appended to a prefix and written directly, so no JSP is
			// dispatched and the license setup below is skipped.
			displayText( StringDecoder.decode("") + taskStatus );
			return true;
		}
		
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
		
		// The trimmed key is reused for the edition-2 attribute, the expiry lookups,
		// setUpdateStatus and the length checks at the end.
		String key = AppConfig.getInstance().getStringValue( "", StringDecoder.decode("")).trim();
		request.setAttribute( "", AppConfig.getInstance().getStringValue( "", StringDecoder.decode("")).trim() );
		String product_title = worker.getProductTitle();
		
		if ( product_title == null ){ product_title = "";}
		
		int gender = worker.getEdition();


		// Only edition exactly 2 exposes the key as an attribute; higher editions do not.
		if ( gender == 2 ){
			request.setAttribute( StringDecoder.decode(""), key);
		} 
		
		LicenseManager2 lm = new LicenseManager2();
		// Evaluated once; lic_status later decides both the paid legend flag s2 and whether
		// keyTier is demoted.
		int lic_status = lm.evaluateLicenseStatus(true);
		LicenseRenewal lr = new LicenseRenewal();
		boolean renewed = lr.isPaidLicense();
		
		// The override path sets its own four attributes and forwards to a separate JSP, skipping
		// renewal, update-status and key-shape handling.
		if ( lm.isLicenseOverridden() ) {
			request.setAttribute( StringDecoder.decode("") , ""); 
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") ); 
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
			request.setAttribute( StringDecoder.decode(""), "" );
			dispatchToJsp( StringDecoder.decode("") );
			return true;
		} else {
			if ( renewed ) {
				if ( renewed ){
					request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") + lr.getSeatCount() + StringDecoder.decode("") );
					// An expiry of 0 gets a fixed attribute instead of a formatted time; otherwise
					// the expiry is looked up again for formatting.
					if ( lm.getKeyExpiryTime(key, false) == 0 ){
						request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					} else {
						request.setAttribute( StringDecoder.decode(""), FileUtils.formatTime( lm.getKeyExpiryTime(key, false)));
						request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
					}
				} else {
					request.setAttribute(StringDecoder.decode(""), "");
				}
			} 
		}
		
		// keyTier starts as "2" for edition 2 or higher and "1" below; it may later be demoted to
		// "0" or forced back to "2" by a fallback key.
		String keyTier = worker.getEdition() >= 2 ? "2" : "1";
		if ( lr.getLicenseStatus() == 2 && keyTier.equals( "2") ) { 
			if (( LicenseService.getInstance().isEnabled())){
				request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
			}
			// The attribute is empty when auto-renew is on, and a decoded value when it is off.
			String autoRenewal = lr.isAutoRenewEnabled() ? "" : StringDecoder.decode("");
			request.setAttribute( StringDecoder.decode(""), autoRenewal); 
		}

		// False is passed for the override flag because the overridden case has already returned
		// above.
		setUpdateStatus( key, false, renewed);
		
		boolean s2 = false;

		// A 31-character key is judged by its character at index 15, and a 41-character key must
		// split into exactly six tokens, of which the second (index 1) selects the license
		// message.
		if ( key.length() == 31 || key.length() == 41 ){
			if ( key.length() == 31 ){	// Num31
				request.setAttribute( StringDecoder.decode(""), key.toCharArray()[15] == '2' ? StringDecoder.decode("") : StringDecoder.decode(""));
			} else {
				Tokenizer st = new Tokenizer(key, "");
				if ( st.countTokens() == 6){
					request.setAttribute( StringDecoder.decode(""), lm.getLicenseMessage(st.getToken(1)) );
					
					// a valid license on the higher edition also shows the paid legend
					if ( (lic_status == 2) && (keyTier.equals("2")) ){
						s2 = true;
					}
				} else {
					request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
				}
			}
			if ( lic_status >1 && lic_status  <= 10) {
				keyTier = "0";
			}			
		} else { 
			// Keys of any other length, including an empty key, get a fixed attribute.
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		}

		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
		// The attribute is only set when true, so its absence means renewal status is not 2.
		boolean s2IsAuthorized = lr.getLicenseStatus()==2; 
		if ( s2IsAuthorized ){
			request.setAttribute( StringDecoder.decode(""), s2IsAuthorized+"");
		}
		
		if ( lm.isFallbackKeyUsed()){
			keyTier = "2";
		}
		// Tier "2" takes priority over s2, so only one of the two legends is set.
		if (  keyTier.equals("2")) {
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		} else if ( s2){
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		dispatchToJsp( StringDecoder.decode(""));
		return true;
	}

	/**
	 * Sets the update status.
	 *
	 * @param license_key the license_key
	 * @param isLicenseOverridden the is license overridden
	 * @param renewed the renewed
	 */
	private void setUpdateStatus( String license_key, boolean isLicenseOverridden, boolean renewed){
		// Below edition 2 no update attributes are set at all.
		if ( worker.getEdition() >= 2 ){
			if ( renewed ){
				request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
				request.setAttribute( StringDecoder.decode(""), "" );
			} else if ( isLicenseOverridden  ){
				// Skip performing updatecheck
				request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
				request.setAttribute( StringDecoder.decode(""), "" );
			} else {
				boolean b6 = false;
				
				if (LicenseManager.getInstance().getLastCheckTime() < System.currentTimeMillis() - 60*5*1000 ){	// force a check if it has been 5 minutes or more since the last one
					b6 = true;
					LoggingFW.log(10000, this, StringDecoder.decode(""));
				}
				// b6 forces a fresh lookup. The result is read as a code below 1000, a code at
				// exactly 1000, an expiry already past (formatted inside extra text), or a future
				// expiry (formatted as is).
				long t = LicenseManager.getInstance().getMaintenanceExpiry(b6);
				boolean upgradeRenewPopupDisabled = false;
				try {
					upgradeRenewPopupDisabled = LicenseManager.getInstance().isUpgradePopupDisabled(false);
				} catch ( VelroniaException se ){
					boolean popupDisabled = true;
					request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
					request.setAttribute( StringDecoder.decode(""), popupDisabled+"" );
					return;
				}
				if ( t < 1000 ){
					request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
				}
				else if ( t == 1000 ){
					request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
				}
				else if ( t < System.currentTimeMillis() ){
					request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") + FileUtils.formatDateTime(t) +StringDecoder.decode("") );
				}
				else if ( t > 0 ){
					request.setAttribute( StringDecoder.decode(""), FileUtils.formatDateTime(t) );
				}
				else  {
					request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
				}
				request.setAttribute( StringDecoder.decode(""), upgradeRenewPopupDisabled+"" );
				request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
				
				// A renewal within the last month suppresses this extra attribute.
				if ( ! new LicenseRenewal().isRenewedWithinMonth() ){
					request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
				}
			}
		}
	}
}
