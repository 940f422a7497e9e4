/*
 * Lets the signed-in user change their password. dealWithIt shows the form unless the change
 * action is requested. changePassword checks, in order, that all three fields are non-blank, that
 * the new password equals the confirmation, and that it passes PasswordPolicy. It then fetches the
 * user with the old password as proof, stores the new password through UserManager and redirects;
 * each failure sets a message attribute and shows the form again.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.PasswordPolicy;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.IOException;

import unnamed.StringDecoder;

public class UserPasswordChanger extends SyncrifyHandler {

  @Override
  protected void dealWithIt() {
    String action = request.getParameter(StringDecoder.xorDecode(""));
    if (action != null && action.equals(StringDecoder.xorDecode(""))) {
      changePassword();
    } else {
      showPasswordForm();
    }
  }

  private void changePassword() {
    
    String oldPassword = request.getParameter(StringDecoder.xorDecode(""));
    String newPassword = request.getParameter(StringDecoder.xorDecode(""));
    String confirmPassword = request.getParameter(StringDecoder.xorDecode(""));
    
    // Blankness is tested on trimmed values, but the passwords are used untrimmed afterwards.
    if (oldPassword == null || newPassword == null || confirmPassword == null || oldPassword.trim().length() == 0 || newPassword.trim().length() == 0 || confirmPassword.trim().length() == 0) {
      request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
      showPasswordForm();
      return;
    }
    if (!newPassword.equals(confirmPassword)) {
      request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
      showPasswordForm();
      return;
    }
    
    PasswordPolicy passwordValidator = new PasswordPolicy();    
    String errorMsg = passwordValidator.validatePassword(newPassword);
    if (errorMsg != null) {
      request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + errorMsg);
      showPasswordForm();
      return;
    }
    
    String userId = worker.getCurrentUserName(); 
    
    UserManager um = UserManagerFactory.getInstance().createUserManager();
    DefaultUserHolder userHolder = um.fetchUserHolder(userId, oldPassword);
    // A null holder from the lookup with the old password is reported as a failed check, and the
    // password stays unchanged.
    if (userHolder == null) {
      request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
      showPasswordForm();
      return;
    }
    userHolder.setPassword(newPassword);
    // The change is applied with modifyUser, and then save is called on the same manager.
    um.modifyUser(userHolder);
    um.save();
    
    try {
      // A failed redirect is only logged, and no view is rendered in that case.
      response.sendRedirect(StringDecoder.xorDecode(""));
    } catch (IOException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    }
    return;
  }
  
  private void showPasswordForm() {
    dispatchToJsp(StringDecoder.xorDecode(""));
  }
}
