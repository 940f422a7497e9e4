/*
 * Runs the signed-in user's two-factor settings page. dealWithIt routes on a request parameter to
 * saving a setup, showing the current TOTP details, or showing the status page. Saving goes
 * through processTfaRequest to either the email path or the TOTP path. Both save paths read the
 * user's TFARecord from the TFAManager singleton, change it, add it if it is new, call save, set a
 * message attribute and then render through showTfaStatus or showTfaRecord. showTfaRecord also
 * computes the current code from the stored secret so the page can show it.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.tfa.TFAManager;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.tfa.GoogleTfaValidator;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import unnamed.StringDecoder;

public class TwoFactorAuth extends SyncrifyHandler {
  
  @Override
  protected void dealWithIt() {
    // Any action value other than the two matched ones, including a missing parameter, falls
    // through to the status page.
    String action = request.getParameter(StringDecoder.xorDecode(""));
    if (action != null && action.equals(StringDecoder.xorDecode(""))) {
      processTfaRequest();
    } else if (action != null && action.equals(StringDecoder.xorDecode(""))) {
      showCurrentTfa();
    } else {
      showTfaStatus();
    }
  }
  
  private void saveEmailTfa() {
    // Get the email address
    String email = request.getParameter(StringDecoder.xorDecode(""));

    // activate is true whenever the parameter is present, whatever its value. The config flag
    // checked next forces it to true, so email TFA cannot be switched off while that flag is set.
    boolean activate = request.getParameter(StringDecoder.xorDecode("")) != null;
    if (AppConfig.getInstance().getBooleanValue("")) {
      activate = true;
    }
    
    // Only an activation needs an address; a deactivation with a blank field passes both checks.
    if (activate && (email == null || email.isEmpty())) {
      request.setAttribute("", StringDecoder.xorDecode(""));
      showTfaStatus();
      return;
    }
    
    // Validate the email
    else if (activate && !EmailAddressUtil.isValid(email)) {
      request.setAttribute("", StringDecoder.xorDecode(""));
      showTfaStatus();
      return;
    }

    // Check if existing TFA is present
    TFARecord tfaRecord = TFAManager.getInstance().getRecord(worker.getCurrentUserName());
    
    // No TFA or currently uses TOTP
    boolean isNew = false;
    // Covers a missing record and a record of another type. A deactivation only marks an existing
    // record inactive and returns without turning it into an email record. An activation builds a
    // new record for the user and sets isNew, so it is added before the save.
    if (tfaRecord == null || tfaRecord.getTfaType() != TFARecord.TFAType.tfaEmail) {
      if (!activate) {
        if (tfaRecord != null) {
          tfaRecord.setActive(false);
          TFAManager.getInstance().save();
        }
        request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        showTfaStatus();
        return;
      } else {
        tfaRecord = new TFARecord();
        tfaRecord.setUserId(worker.getCurrentUserName());
        isNew = true;
      }
    }
    
    // For an existing email record, the instance returned by getRecord is changed and only save()
    // is called; addRecord is used only for new records.
    tfaRecord.setActive(activate);
    tfaRecord.setTfaData(email);
    tfaRecord.setTfaType(TFARecord.TFAType.tfaEmail);

    if (isNew) {
      TFAManager.getInstance().addRecord(tfaRecord);
    }
    // Save the TFA record
    TFAManager.getInstance().save();
    
    request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
    showTfaStatus();
  }

  /**
   * A null record is logged and falls back to the status page with an error attribute set.
   * Otherwise the page receives breadcrumbs, the uid, the stored secret and a code computed from
   * them.
   */
  private void showTfaRecord(TFARecord tfaRecord) {
    if (tfaRecord == null) {
      LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
      request.setAttribute("", StringDecoder.xorDecode(""));
      showTfaStatus();
      return;
    }
    addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
            , new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
        , StringDecoder.xorDecode("")
        );
    String tfaData = tfaRecord.getTfaData();
    // The code is computed from the record's user id and its stored secret, so the page shows the
    // value that matches the current secret.
    String code = GoogleTfaValidator.computeCode(tfaRecord.getUserId(), tfaData);

    request.setAttribute("uid", tfaRecord.getUserId());
    request.setAttribute(StringDecoder.xorDecode(""), tfaData);
    request.setAttribute(StringDecoder.xorDecode(""), code);
    dispatchToJsp(StringDecoder.xorDecode(""));
  }

  private void processTfaRequest() {
    // A null sub-action shows the status page; the two matched values pick the email or the TOTP
    // save path.
    String tfaAction = request.getParameter(StringDecoder.xorDecode(""));
    if (tfaAction == null) {
      showTfaStatus();
    }
    else if (tfaAction.equals(StringDecoder.xorDecode(""))) {
      saveEmailTfa();
    }
    else if (tfaAction.equals(StringDecoder.xorDecode(""))) {
      saveTotpTfa();
    }
  }
  
  /**
   * A secret is created only when the user has no record at all. An existing record keeps its
   * tfaData and only has its active flag and type changed.
   */
  private void saveTotpTfa() {
    TFARecord tfaRecord;
    
    String activateTfa = request.getParameter(StringDecoder.xorDecode(""));
    boolean activate = (activateTfa != null);
    boolean isNew = false;
    
    // Check if a TFA record exists
    tfaRecord = TFAManager.getInstance().getRecord(worker.getCurrentUserName());
    if (tfaRecord == null) {
      GoogleTfaValidator tfaValidator = new GoogleTfaValidator();
      StringBuffer qrFileUrl = new StringBuffer();
      // The returned secret becomes the record's tfaData and is later used by showTfaRecord to
      // compute codes.
      String tfaData = tfaValidator.createSecretKey(request, worker.getCurrentUserName(), qrFileUrl);
  
      tfaRecord = new TFARecord();
      tfaRecord.setUserId(worker.getCurrentUserName());
      tfaRecord.setTfaData(tfaData);
      isNew = true;
    }
    tfaRecord.setActive(activate);
    tfaRecord.setTfaType(TFARecord.TFAType.tfaTotp);
    
    if (isNew) {
      TFAManager.getInstance().addRecord(tfaRecord);
    }
    TFAManager.getInstance().save();
    
    // After the save, a deactivation returns to the status page. An activation shows the record's
    // secret and current code.
    if (!activate) {
      request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
      showTfaStatus();
    } else {
      request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
      showTfaRecord(tfaRecord);
    }
  }
  
  /**
   * An active record exposes its type and data. Otherwise an address is prefilled: from
   * configuration at authorization level 2, else the user name when it is itself a valid email
   * address, else the user's email recipient from the user manager. The address stays unset if the
   * user is not found.
   */
  private void showTfaStatus() {
    addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
            , StringDecoder.xorDecode(""));
    TFARecord tfaRecord = TFAManager.getInstance().getRecord(worker.getCurrentUserName());
    if (tfaRecord != null && tfaRecord.isActive()) {
      request.setAttribute(StringDecoder.xorDecode(""), tfaRecord.getTfaTypeAsString());
      request.setAttribute(StringDecoder.xorDecode(""), tfaRecord.getTfaData());
      request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
    } 
    
    // TFA is disabled
    else {
      request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
      request.setAttribute(StringDecoder.xorDecode(""), "");
      if (worker.getAuthorizationLevel() == 2) {
        request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue(""));
      } else if (EmailAddressUtil.isValid(worker.getCurrentUserName())) {
        request.setAttribute(StringDecoder.xorDecode(""), worker.getCurrentUserName());
      } else {
        DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(worker.getCurrentUserName(), null);
        if (userHolder != null) {
          request.setAttribute(StringDecoder.xorDecode(""), userHolder.getEmailRecipient());
        }
      }
    }
    
    // Check if we are restricting TFA options
    if (AppConfig.getInstance().getBooleanValue("")) {
      request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
      request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
    }

    dispatchToJsp(StringDecoder.xorDecode(""));
  }
  
  private void showCurrentTfa() {
    TFARecord tfaRecord = TFAManager.getInstance().getRecord(worker.getCurrentUserName()); 
    showTfaRecord(tfaRecord);
  }
}
